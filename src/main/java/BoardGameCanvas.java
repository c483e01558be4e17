import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;

/**
 * Game canvas of a board game for four players with land, buildings and cards.
 * Full-screen canvas that runs its own frame loop, draws one screen (the field screen), and
 * builds the board route and building nodes from a map resource.
 */
public class BoardGameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Board cells are 16 by 16 pixels. The many `<< 4` shifts that turn cell coordinates into
	 * screen pixels elsewhere in this class depend on this size, so changing it means changing
	 * those shifts too.
	 */
	private static final byte tileW = 16;
	private static final byte tileH = 16;

	/**
	 * Cell types 20 and 21 mark the two kinds of lot. Type 20 is a house lot whose level can be
	 * raised through landPrices; type 21 is a business lot that carries one of the buildingNames
	 * kinds in buildings[n][5]. buildBoard counts every type from 20 to 39 as a building cell.
	 */
	private static final byte HOUSE_LOT = 20;
	private static final byte BUSINESS_LOT = 21;

	/**
	 * Read by startMusic when a new player is built and flipped by the left soft key in
	 * handleSettingsKeys, which then starts or stops the existing player.
	 */
	private boolean musicOn = true;
	
	/**
	 * Null until startMusic succeeds. handleSettingsKeys calls start or stop on it and relies on
	 * its own catch when it is still null.
	 */
	private Player musicPlayer;
	
	/**
	 * Builds a fresh looping MIDI player from the bundled resource. It only starts playing when
	 * music is on, so the toggle in handleSettingsKeys can start it later.
	 */
	private void startMusic( )
	{
		// integrity guard: do nothing unless the stored checksum matches the table
		if( CHECKSUM7 != ChecksumTable.checksums[ 7 ] )
		{
			return;
		}
		
		// The stream is handed straight to Manager.createPlayer and is not closed in this method.
		InputStream is = getClass( ).getResourceAsStream( "bgm.mid" );
		
		try
		{
			// An earlier player is closed and dropped before a new one is made, so repeated calls
			// do not leave two players alive.
			if( musicPlayer != null )
			{
				musicPlayer.close( );
				musicPlayer = null;
			}
			
			// If creation throws, the empty catch below swallows it and musicPlayer stays null,
			// because the old player was already released above.
			musicPlayer = Manager.createPlayer( is , "audio/midi" );
			
			// A loop count of -1 makes the MIDI repeat until the player is stopped.
			musicPlayer.setLoopCount( -1 );
			
			if( musicOn )
			{
				musicPlayer.start( );
			}
		}
		catch( Exception ex )
		{ }
	}
	
	/**
	 * Screen 8. Keys are handled before anything is drawn, so the label below already reflects a
	 * toggle made in this same frame.
	 */
	private void drawSettings( final Graphics g )
	{
		if( CHECKSUM1 != ChecksumTable.checksums[ 1 ] )
		{
			return;
		}
		
		handleSettingsKeys( );
		
		g.setColor( 0 );
		
		g.fillRect( 0 , 0 , screenWidth , screenHeight );
		
		g.setColor( 0xffffff );
		
		if( musicOn )
		{
			g.drawString( "\u97f3\u4e50:\u5f00" , ( screenWidth >> 1 ) , ( screenHeight >> 1 ) , Graphics.TOP | Graphics.HCENTER ); //Music:On
		}
		else
		{
			g.drawString( "\u97f3\u4e50:\u5173" , ( screenWidth >> 1 ) , ( screenHeight >> 1 ) , Graphics.TOP | Graphics.HCENTER ); //Music:Off
		}
		
		// The two captions sit 24 pixels above the bottom edge, left and right, matching the two
		// soft keys that handleSettingsKeys reads.
		g.drawString( "\u8bbe\u7f6e" , 4 , screenHeight - 24 , 0 ); //Set
		g.drawString( "\u8fd4\u56de" , screenWidth - 44 , screenHeight - 24 , 0 ); //Back
	}
	
	/**
	 * Only the two soft keys act here. Any other key stays in keyAction until keyReleased clears
	 * it.
	 */
	private void handleSettingsKeys( )
	{
		if( CHECKSUM6 != ChecksumTable.checksums[ 6 ] )
		{
			return;
		}
		
		switch( keyAction )
		{
			case FullCanvas.KEY_SOFTKEY2:
				// screen is assigned directly instead of through setScreen, so no images are
				// loaded or released and the title resumes at whatever phase it had when settings
				// were opened.
				screen = 1;
				break;
			
			// The left soft key toggles music. keyAction is cleared after the toggle so one press
			// changes the setting once, not on every frame the key is held.
			case FullCanvas.KEY_SOFTKEY1:
				// startMusic also reads musicOn to decide whether
				// a new player starts.
				musicOn = !musicOn;
				// If musicPlayer is null because loading failed, the NullPointerException lands in the
				// catch. The flag still flips and only the sound is skipped.
				try
				{
					if( musicOn )
					{
						musicPlayer.start( );
					}
					else
					{
						musicPlayer.stop( );
					}
				}
				catch( Exception ex )
				{ }
				keyAction = -1;
				break;
		}
	}
	
	/**
	 * Medium system font, set on the Graphics in every paint; its metrics size the message box,
	 * menus and shop rows.
	 */
	private final static Font gameFont = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
	
	/**
	 * Width of one CJK glyph, used as the width of every character when fitting text into boxes
	 * and menus. When the font reports 0, 18 pixels is assumed instead.
	 */
	private final static int glyphWidth = gameFont.charWidth( '\u56fd' ) == 0 ? 18 : gameFont.charWidth( '\u56fd' );
	
	/**
	 * Height of one text line in gameFont; every row spacing in menus, messages and the shop is
	 * built from it.
	 */
	private final static int lineHeight = gameFont.getHeight( );
	
    private final int settingValue = 8;
	
    private final boolean settingFlag = true;
	
    private final boolean settingFlag2 = false;
	
    /**
     * Shared source for dice, CPU choices, events, shop lists and skills. Callers fold nextInt
     * into a range with Math.abs and %.
     */
    private Random random = new Random();
	
    /**
     * Special-skill energy per player index, from 0 up to skillGaugeFull (86). It is written into
     * the save and drawn as the bar at the right of the HUD.
     */
    private int[] skillGauge = new int[4];
	
	/**
	 * Map size in cells, read from the first two bytes of the map resource as unsigned values.
	 */
	private int mapWidth , mapHeight;
	
	/**
	 * Three map layers, each indexed [column][row]: the tile index into the map sheet, a collision
	 * value later copied into routeCells[n][0], and the cell type that buildBoard and buildRoute
	 * classify (0 to 19 road, 20 to 39 building).
	 */
	private byte[ ][ ] tileMap;
	
	private byte[ ][ ] collisionMap;
	
	private byte[ ][ ] cellTypeMap;
	
	/**
	 * Tiles per row of mapSheetImage, set when the pack's map image loads; drawTerrain divides
	 * tile indexes by it to find a tile's row and column in the sheet.
	 */
	private int tileSheetColumns;
	
    private byte screenHeightOffset = 0;
	
    /**
     * Map pack 1 to 4 chosen on the set-up page or read from a save. It picks the pack folder, the
     * map resource "/map" + mapNumber and the buildingOffsets row mapNumber - 1.
     */
    private byte mapNumber = 1;
	
    private byte animSpeed = 4;
	
    private final byte maxLevel = 4;
	
    /**
     * Players in the game, 2 to 4 from the set-up page. Only the first playerCount entries of
     * turnOrder take turns.
     */
    private byte playerCount = 4;
	
    private final boolean showHints = true;
	
    private final boolean debugMode = false;
	
	/**
	 * Each CHECKSUMk is compared with ChecksumTable.checksums[k] at the start of most methods in
	 * this class. When the two differ the method returns at once, doing nothing or returning
	 * false, 0 or null, so every guarded feature stops working.
	 */
	public static int CHECKSUM0 = 19308;
	
	public static int CHECKSUM1 = 56749;
	
	public static int CHECKSUM2 = 9829;
	
	public static int CHECKSUM3 = 52623;
	
	public static int CHECKSUM4 = 44561;
	
	public static int CHECKSUM5 = 11471;
	
	public static int CHECKSUM6 = 60763;
	
	public static int CHECKSUM7 = 33765;
	
    /**
     * Fixed logical screen size. It is not read from the canvas, so every layout figure in this
     * class assumes 240 by 320 pixels.
     */
    private short screenWidth = 240;
    private short screenHeight = 320;
	
	/**
	 * Visible cells across and down, computed once in the constructor and rounded up; with 240 by
	 * 320 pixels they are 15 and 20.
	 */
	public final int viewColumns , viewRows;
	
	/**
	 * Route index of the piece being moved. stepToNext keeps it in step with cursorCol/cursorRow,
	 * and transferSlot copies it to and from playerStates[p][0].
	 */
	private byte walkerCell;
	
	/**
	 * True when the walker moves to higher route indices. It mirrors playerStates[who][1] == 0 and
	 * is loaded by transferSlot.
	 */
	private boolean movingForward;
	
    /**
     * Grid position of the walker or the target cursor. moveTargetCursor and stepToNext change it
     * by two columns and one row per step; moveCursorTo changes it by one on each axis per call.
     */
    private byte cursorCol = 0;
    private byte cursorRow = 0;
	
	/**
	 * 1 to 4, the diagonal the next step takes, using the codes buildRoute stores in
	 * routeCells[n][7] and [8]: 1 is (-2,+1), 2 is (+2,-1), 3 is (+2,+1) and 4 is (-2,-1) in
	 * columns and rows. It also picks the hero sheet strip.
	 */
	private byte facingDirection;
	
    private final byte startCash = 5;
	
    private final byte endPhase = 6;
	
    /**
     * Pixel offsets of the walker inside a step. They grow by 8 across and 4 down or up per frame
     * and are reset to 0 when the step completes; drawScene and drawHero read them.
     */
    private byte stepOffsetX = 0;
	
    private byte stepOffsetY = 0;
	
    /**
     * Animation frame 0 to 3 within a step. The fourth call of stepToNext or moveTargetCursor
     * completes the step and resets it to 0.
     */
    private byte stepFrame = 0;
	
    /**
     * Steps still to walk. The dice roll, the dice card or setMode(1) sets it, and stepToNext
     * counts it down once per completed step; a blocking piece sets it to 0.
     */
    private byte stepsLeft = 0;
	
    private final byte baseDamage = 4;
	
    private final byte rangeLimit = 8;
	
    private final byte armor = 4;
	
    /**
     * True while the player at turnOrder[0] is taking a turn. Menus and yes/no prompts are shown
     * only then; for the other players the code makes a fixed or random choice.
     */
    private boolean humanTurn = true;
	
    /**
     * Position in turnOrder of the player whose turn it is. nextTurn wraps it modulo playerCount,
     * and drawGame starts a new day each time it comes back to 0.
     */
    private byte turnIndex = 0;
	
    private byte currentPlayer = 0;
	
    /**
     * Seating order of player indexes. turnOrder[0] is the hero picked on the set-up page and the
     * other three follow in index order.
     */
    private byte[] turnOrder = new byte[4];
	
    // [7] 等待状态, [8] 剩余回合数
    private byte[][] playerStates = new byte[4][20];
	
    /**
     * Outline colour per player index, drawn under owned lots in drawBuildings.
     */
    private final int[] playerColors = new int[]{0xF6FF8D, 0xFF0000, 0x00FF00, 0x0000FF};
	
	/**
	 * Players not yet bankrupt. payRent lowers it, and drawGame sends the game to the win banner
	 * once it is 1 or less.
	 */
	private byte playersLeft;
	
    /**
     * Indexed by player, not by seat. It is false for players not seated in this game and for
     * bankrupt players; nextTurn and the player pages skip those.
     */
    private boolean[] activePlayers = new boolean[4];
	
    /**
     * Shown on the HUD and on the player page and carried through save and load.
     */
    private short priceIndex = 1;
	
    private final int maxEnemies = 20000;
	
    /**
     * Base price tables indexed by lot level; drawLoading copies them into the long arrays below
     * when a new game starts. Index 0 prices an unowned lot, so a house lot costs 200 to buy, and
     * a level-1 house costs 400 to raise to level 2.
     */
    private final short[] baseLandRents = new short[]{200, 400, 600, 1000, 1200};
    private final short[] baseLandPrices = new short[]{200, 400, 600, 1000, 1200};
    private final short[] baseBusinessRents = new short[]{600, 800, 1000, 1200, 1500};
    private final short[] baseBusinessPrices = new short[]{600, 800, 1000, 1200, 1500};
	
    /**
     * Cash per player index. payRent moves it between players and clamps a payer at 0, which also
     * marks that player bankrupt.
     */
    private long[] cash = new long[4];
	
    /**
     * Working price tables indexed by lot level, filled from the base tables in drawLoading when a
     * new game starts. They are not part of the save.
     */
    private long[] businessRents = new long[baseBusinessRents.length];
	
    private long[] businessPrices = new long[baseBusinessPrices.length];
	
    private long[] landRents = new long[baseLandRents.length];
	
    private long[] landPrices = new long[baseLandPrices.length];
	
    /**
     * Lots owned per player index, shown on the HUD. pickRandomEvent checks it before choosing an
     * event that takes a lot away.
     */
    private int[] buildCount = new int[4];
	
    private final int startTile = 0;
	
    /**
     * Card points per player index, the currency of the card shop; a new game gives each seated
     * player 100.
     */
    private int[] cardPoints = new int[4];
	
    private final byte jailTile = 9;
	
    /**
     * Count held per card id for each player, at most 9 per id through addCard. Only ids 0 to 10
     * are named, but all 30 bytes of each row are saved and loaded.
     */
    private byte[][] cardCounts = new byte[4][30];
	
    /**
     * Scratch list filled by collectCards with the card ids a player holds, heldCardTypeCount of
     * them. Several screens refill it, so it reflects whichever player was collected last.
     */
    private byte[] heldCardTypes = new byte[100];
	
    private int heldCardTypeCount = 0;
	
    /**
     * Route index where hospitalised players are moved. buildBoard resets it to 0 and buildRoute
     * sets it to a type-10 road cell when one exists.
     */
    private byte hospitalCell = 0;
	
    private final byte aiCount = 3;
	
    /**
     * Top-level screen for drawScreen: 0 logo, 1 title, 2 loading, 3 game, 4 result, 8 settings.
     * setScreen changes it together with the images each screen needs.
     */
    private byte screen = 0;
	
    /**
     * Sub-state of the current screen. On the game screen it selects the part of the turn (see
     * drawGame), on the title the page, and on the logo screen the logo step.
     */
    private byte phase = 0;
	
    /**
     * 0 shows the in-game options list, 1 the scrolling help text; drawOptions switches between
     * them.
     */
    private byte optionsPage = 0;
	
    private final byte loadoutSlot = 0;
	
    private final byte maxLevel2 = 1;
	
    private final byte groupId  = 2;
	
    private final byte stateBuy  = 3;
	
    private final byte frameCount  = 4;
	
    // ================================================================
    // Images
    // ================================================================
    private Image[] logoImages = new Image[2],titleImages = new Image[2], heroImages = new Image[4];
	
	/**
	 * Tile sheet of the current map pack. drawTerrain clips one 16-pixel cell out of it for each
	 * map cell it draws.
	 */
	private Image mapSheetImage;
	
	
	
    /**
     * Indexed by cell type and variant: [0..2][0] road pieces, [10..14][0] road overlays,
     * [20][0..3] house levels 1 to 4, [21][0..1] business kinds 0 and 1. itemImages is indexed by
     * piece type, 0 or 3.
     */
    private Image[][] tileImages = new Image[40][4],itemImages = new Image[20][4];
	
	
	/**
	 * Bottom HUD strip, and the full-screen background of the player and shop pages.
	 */
	private Image statusBarImage , panelBackgroundImage;
	
    /**
     * Target cursor sprite, the two digit-strip fonts used by drawImageText, and the explosion
     * frames of effect type 100.
     */
    private Image[] cursorImages = new Image[1],fontImages = new Image[2], explosionImages = new Image[4];
	
	
	/**
	 * Falling sprite drawn by effect type 2, the missile card.
	 */
	private Image missileImage;
	
	
    /**
     * Portraits per player index, the arrows beside the selected set-up row, and the star frames
     * of effect type 70.
     */
    private Image[] portraitImages = new Image[4],sideArrowImages = new Image[2],starImages = new Image[4];
	
	/**
	 * Drawn by effect type 99, which callers spawn when payRent reports a bankruptcy.
	 */
	private Image bankruptImage;
	
	private Image cardImage;
	
	/**
	 * A 60 by 10 pattern that drawTiledPanel tiles as the background of panels and menus.
	 */
	private Image gauzeImage;
	
	/**
	 * Drawn instead of the player's hero sheet while pointerMode is 1, the scouting walk of card
	 * 6.
	 */
	private Image babyImage;
	
	/**
	 * Strip of 151 by 107 frames, drawn by effect type 101 over a lot during event 1.
	 */
	private Image windImage;
	
	
	
	/**
	 * Icon at the top left of the HUD, behind the date and the price index.
	 */
	private Image dateImage;
	
    // ================================================================
    // Runtime state
    // ================================================================
    private boolean running = true;
	
    /**
     * Incremented on every paint. Even and odd values drive the blinking result banner and the
     * blinking full skill bar.
     */
    private int blinkFrame = 0;
	
    public long elapsedMs = 0;
	
    public int animStep = 0;
	
    public int highlight = 0;
	
    public long lastTick = Runtime.getRuntime().totalMemory();
	
	/**
	 * Holds the key pressed while a message is showing. drawScreen hides it from the screen logic
	 * and hands it back to updateMessage afterwards.
	 */
	public int stashedKeyAction;
	
    /**
     * True while a message box is on screen. Most step machines wait for it to clear before taking
     * their next step.
     */
    public boolean messageShowing = false;
	
    /**
     * Time the current logo image was first drawn, used for the 1500 ms minimum display.
     */
    public long logoShownAt = 0;
	
	// [3] 所属玩家 (-1 表示无主), [4] 等级, [5] 建筑类型
	public byte[ ][ ] buildings;
	
	/**
	 * Row-major lookup (row * mapWidth + col) from a map cell to its node in buildings, -1 where
	 * there is none.
	 */
	public byte[ ] buildingIndexByCell;
	
    public final byte gridSize = 0;
	
    public final byte lastTileIndex = 19;
	
    public final byte firstTileIndex = 0;
	
    public final byte borderSize = 2;
	
    public final byte bankCapacity    = 20;
	
    public final byte fireRate = 39;
	
	/**
	 * The closed loop of road cells in walking order, one row of ten bytes per cell; the field
	 * layout is set in the second pass of buildRoute.
	 */
	public byte[ ][ ] routeCells;
	
	/**
	 * Row-major lookup from a map cell to its route index, -1 off the road. Card targeting uses it
	 * to turn the cursor cell into a route cell.
	 */
	public byte[ ] routeIndexByCell;
	
    // --- Main-menu state ---
    private String[] mainMenuItems = new String[] { "新游戏", "读取进度", "游戏帮助", "关于游戏", "退出游戏", "音效设置"};
	
    /**
     * Highlighted main-menu item, wrapped at both ends by the arrow keys.
     */
    private byte menuIndex = 0;
	
    /**
     * Highlighted row on the new-game set-up page: 0 player count, 1 hero, 2 map.
     */
    private byte setupRow = 0;
	
    /**
     * Set-up row labels and the display names of the four map packs, indexed by mapNumber - 1.
     */
    private String[] setupLabels = new String[]{
    	"人数","主角","地图"
    },mapNames = new String[]{
    	"尖沙咀","浅水湾","白沙湾","铜锣湾"
    };
	
	
    /**
     * Load codes run so far on the loading screen, -1 while idle; a full load runs 102 codes.
     */
    private int loadProgress = -1;
	
	/**
	 * Highlighted entry of the in-game options list, wrapped at both ends.
	 */
	public byte optionsMenuIndex;
	
    public int idleCounter = 0;
	
    /**
     * Card chosen by selectCpuCard for playCpuCard, -1 when none. cpuCardTargetBuilding and
     * cpuCardTargetCell hold the lot or route cell it acts on.
     */
    public byte cpuCardId = -1;
	
    public int cpuCardTargetBuilding = -1;
	
    public int cpuCardTargetCell = -1;
	
    /**
     * Per-card switch read by selectCpuCard; a false entry keeps CPU players from choosing that
     * card id.
     */
    public final boolean[] cpuCardEnabled = new boolean[]{true,true,true,true,true,true,true,true,true,true,true,true,true,true,true
    	,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
	
    /**
     * Step of playCpuCard: -1 before the announcement, then the card's own steps, and 100 when
     * done.
     */
    public int cpuCardStep = -1;
	
    public int cpuCardWaitFrames = 0;
	
    /**
     * Shared frame counter behind advanceWaitCounter.
     */
    public int waitCounter = 0;
	
    public String[] itemTypeNames = new String[]{"骰子","卡片"};
	
    /**
     * Index into turnOrder of the player shown on the player-detail page.
     */
    public byte playerPage = 0;
	
    /**
     * Reused to build the status line of the player-detail page each frame.
     */
    public String playerName = "1";
	
    /**
     * Per player, whether cardLines already holds that player's card list on the detail page, so
     * the list is built once per visit.
     */
    public boolean[] detailLoaded = new boolean[4];
	
    public String[] optionsMenuItems = new String[]{"返回游戏","游戏帮助","保存","回主菜单"};
	
    public byte cardMode = 0;
	
    /**
     * Set by loadSaveHeader so drawLoading restores the save instead of dealing a new game;
     * drawLoading clears it again.
     */
    public boolean loadingSavedGame = false;
	
    /**
     * A piece encounter is in progress; drawScreen calls updatePieceEvent each frame while it is
     * set.
     */
    public boolean pieceEventActive = false;
	
    public byte pieceEventStep = 0;
	
    /**
     * Route cell and piece type of the current encounter, -1 when none.
     */
    public byte pieceEventCell = -1;
	
    public byte pieceEventType = -1;
	
    /**
     * Sub-step of the current phase, used by rollAndMove, playHumanCard and others. Most phase
     * changes reset it to 0.
     */
    public byte phaseStep = 0;
	
    /**
     * Event announcements indexed by event id 0 to 9. playRandomEvent applies the cash or lot
     * change that goes with each id.
     */
    public String[] eventTexts = new String[]{
    	"请所有人吃大餐，花费3000元","台风侵袭，销毁房屋一处","城市规划，拆除违章建房一处",
    	"民房瓦斯爆炸","发票中奖5000元","娱乐中心深夜噪音扰民，罚款2000元","被评为十佳青年，奖励3000元","水土流失，冲毁房屋一处","意外获得遗产10000元","酒后驾车，罚款5000元"
    };
	
    /**
     * Pool from which pickRandomEvent draws event ids; listing an id twice would make it twice as
     * likely.
     */
    public int[] eventIndexes = new int[]{0,1,2,3,4,5,6,7,8,9};
	
    /**
     * Event chosen for the current landing and its step, -1 before the announcement and 100 when
     * done. randomEventBuilding is the lot it targets.
     */
    public int randomEventId = -1;
	
    public int randomEventStep = -1;
	
    public int randomEventBuilding = -1;
	
    public byte alignment = 1;
	
    /**
     * Card shop state: shopStep 0 greets, 1 trades, 2 says goodbye, 999 closes. shopPlayer is the
     * trader and shopTab is 0 for buying and 1 for selling.
     */
    public int shopStep = 0;
	
    public int shopPlayer = 0;
	
    public byte shopTab = 0;
	
    public String[] shopTabLabels = new String[]{"买","卖"};
	
    /**
     * Labels of the shop list, each a card name and price, kept index for index with
     * shopCardTypes.
     */
    public String[] shopItemLabels = new String[100];
	
    /**
     * Placeholder rows shown when the shop list or the sell list is empty.
     */
    public String[] blankLabels = new String[]{"     ","     "};
	
    /**
     * Names of the two business kinds; buildings[n][5] holds the index.
     */
    public String[] buildingNames = new String[]{"旅馆","娱乐城"};
	
    /**
     * Yes/no labels; drawMenu returns 0 for the first and 1 for the second.
     */
    public String[] buttonLabels = new String[]{"是","否"};
	
	/**
	 * Random multiple, 1 to 6, for the rent of a kind-1 business. It is kept between frames
	 * because the payment happens on a later call.
	 */
	public int rentMultiplier;
	
    /**
     * State of handleLandEvent: its step, sub-step, and the owner, level and indexes read when the
     * event began.
     */
    public int landEventStep = -1;
	
    public int landEventSubStep = 0;
	
    public byte landOwner = -1;
	
    public byte landLevel = 0;
	
    public int landIndex = -1;
	
    public int landCellIndex = -1;
	
    /**
     * Days of a kind-0 business stay, 1 to 6. It becomes the wait counter playerStates[p][8] once
     * the rent is paid.
     */
    public byte hotelStayDays = 0;
	
    /**
     * Display lines of a card list, "name × count", built from heldCardTypes and cardCounts.
     */
    public String[] cardLines = new String[100];
	
    /**
     * Choices for the dice card: entry i sets stepsLeft to i + 1.
     */
    public String[] diceFaceLabels = new String[]{"1点","2点","3点","4点","5点","6点"};
	
    /**
     * -1 normal walking view, 0 target cursor, 1 scouting walk, 2 camera moved by moveCursorTo
     * with neither hero nor cursor drawn. It is set through setMode.
     */
    public int pointerMode = -1;
	
    /**
     * Card being played by the controlled player and its owner, -1 when none.
     */
    public byte playedCard = -1;
	
    public byte cardUser = -1;
	
    /**
     * Frame counter of the wait in playHumanCard mode 80.
     */
    public int waitTicks = 0;
	
    /**
     * Step inside cards 9 and 10 of playHumanCard; mode 0 resets it.
     */
    public int cardStep = 0;
	
    /**
     * Player whose card is taken by card 9.
     */
    public byte targetPlayer = -1;
	
    /**
     * Filled by findValidTargets: [0] whether any target exists, [p + 1] player p.
     */
    public boolean[] targetFlags = new boolean[5];
	
    /**
     * 1 while moveTargetCursor waits for a key, 0 while a cursor step is animating.
     */
    public byte cursorIdle = 1;
	
    /**
     * True while any of the 20 effect slots is live. Most step machines wait on it before going
     * on.
     */
    public boolean effectsActive = false;
	
    public final byte direction = 20;
	
    /**
     * Twenty effect slots held as parallel arrays indexed by slot: stage, type, target position,
     * current position, drawn-frame count and a live flag.
     */
    public byte[] effectStages = new byte[20];
	
    public byte[] effectKinds = new byte[20];
	
    public int[] effectTargetX = new int[20];
	
    public int[] effectTargetY = new int[20];
	
    public int[] effectX = new int[20];
	
    public int[] effectY = new int[20];
	
    public int[] effectFrames = new int[20];
	
    public boolean[] effectActive = new boolean[20];
	
    private final boolean hasVibration = true;
	
    /**
     * Card ids offered in the shop on this visit, distinct, shopCardCount of them.
     */
    public byte[] shopCardTypes = new byte[100];
	
    public int shopCardCount = 0;
	
    /**
     * drawMenu state: selected item, first visible item, last visible row, highlighted row, and
     * whether menuLayout is still valid.
     */
    public byte menuSelection = 0;
	
    public byte menuScroll = 0;
	
    public byte menuLastRow = -1;
	
    public byte menuHighlightRow = 0;
	
    public boolean menuLayoutReady = false;
	
    /**
     * Cached menu geometry written by drawMenu: [0] longest item in characters, [3] visible rows,
     * [4] width, [5] height.
     */
    public int[] menuLayout = new int[10];
	
    /**
     * Menu spacing in pixels: [0] between rows, [2] side padding, [3] top and bottom padding.
     */
    public final byte[] menuPadding = new byte[]{3,10,10,10};
	
    /**
     * Camera origin in cells. A cell's screen x is (col - offsetX - 2) * 16 and its y is (row -
     * offsetY - 1) * 16, which is why offsetX may go down to -2 and offsetY to -1.
     */
    public byte offsetX = 0;
	
    public byte offsetY = 0;
	
	/**
	 * Scratch values of the map drawing loops, written by drawScene and by the draw methods it
	 * calls in turn.
	 */
	public short drawCol;
	
	public short drawRow;
	
    public short tileX = 0;
	
    public short tileY = 0;
	
	public int sheetCol;
	
	public int sheetRow;
	
	public short minCol;
	
	public short minRow;
	
	public short endCol;
	
	public short endRow;
	
	public short drawX;
	
	public short drawY;
	
    private final int bonusStart = 0;
	
    /**
     * Keeps the camera still while the target cursor moves; setMode sets it for cards 0, 3, 5, 7
     * and 9 and clears it in mode -1.
     */
    public boolean viewLocked = false;
	
	/**
	 * Bit 1 blocks horizontal scrolling and bit 2 vertical scrolling; updateScrollFlags recomputes
	 * it before every use.
	 */
	public int scrollLockFlags;
	
	/**
	 * Screen position of a route cell while drawSprites draws the pieces and players on it.
	 */
	public int spriteX;
	
	public int spriteY;
	
	/**
	 * Screen position of the hero or cursor sprite, and the offset of the facing strip inside the
	 * hero sheet.
	 */
	public int heroX;
	
	public int heroY;
	
	public int heroFrameOffset;
	
    /**
     * Last key not yet consumed, 9999 for none. keyPressed writes it, keyReleased clears it, and
     * handlers write 9999 once they act on a key.
     */
    public int keyAction = 9999;
	
    public final int initialLives = 20;
	
    /**
     * Ring buffer of 20 queued messages: text, portrait index (-1 for none) and auto-advance flag.
     */
    public String[] messageTexts = new String[20];
	
    public int[] messageIcons = new int[20];
	
    public boolean[] messageAutoAdvances = new boolean[20];
	
    /**
     * Write and read positions of the message ring; equal values mean the ring is empty.
     */
    public int queueTail     = 0;
	
    public int queueHead = 0;
	
    public boolean messageAutoAdvance = false;
	
    /**
     * Frames the current message has been shown; an auto-advancing message moves one line every 10
     * of them.
     */
    public int charTicks = 0;
	
    /**
     * Message now in the box. messageLine is the index of its first visible line and messageIcon
     * its portrait.
     */
    public String currentMessage = "";
	
	public int messageLine;
	
	public int messageIcon;
	
    /**
     * Text spacing in pixels: [0] between lines, [1] side padding, [2] top padding.
     */
    private final byte[] textPadding = new byte[]{1,6,6};
	
    private final int baseSeed   = 8;
	
    private final int maxHealth = 20;
	
    private final byte startIndex = 1;
	
	/**
	 * Message box width and height; with charsPerLine below, computeLayout sets all three.
	 */
	private int messageBoxWidth;
	
	private int messageBoxHeight;
	
    /**
     * Whether each player's special skill may fire. It is set when the gauge fills and cleared
     * when the skill is used.
     */
    private boolean[] skillReady = new boolean[4];
	
	private int charsPerLine;
	
    public int scrollTextPage     = 0;
	
    public int scrollTextOffset     = 0;
	
    private final int boardWidth = 30;
	
    private final int boardHeight = 30;
	
    private final int cellWidth  = 20;
    private final int cellHeight = 1000;
	
	/**
	 * Start y of scrolling text and its characters per line, both set by computeLayout.
	 */
	private int textBaseY;
	
	private int scrollLineChars;
	
    /**
     * Cell widths of the two digit-strip fonts drawn by drawImageText.
     */
    public int[] glyphWidths = new int[]{12,10};
	
    public int glyphSpacing = 0;
	
    /**
     * Days per month; advanceDate rewrites February for each year.
     */
    public byte[] daysInMonth = new byte[]{31,28,31,30,31,30,31,31,30,31,30,31};
	
	/**
	 * Game date shown on the HUD. A new game takes it from the device clock, and save and load
	 * carry it.
	 */
	public Calendar calendar;
	
	public short year , month , day;
	
    private final boolean settingFlag3 = true;
	
    private final int fixedLimit = 86;
	
    /**
     * Height of a full skill bar in pixels and the highest gauge value.
     */
    final static int skillGaugeFull = 86;
	
    /**
     * Step of runSpecialSkill: -1 idle, 100 done, 99 cancelled, 90 waiting. skillTarget holds the
     * card, route cell or player the skill acts on.
     */
    private int skillStep = -1;
	
    private int skillTarget = 0;
	
    /**
     * Pixel offsets added to a lot's draw position, one table per map pack [mapNumber - 1]. The
     * draw code reads rows 1 to 4 for house levels and rows 5 and 6 for business kinds 0 and 1.
     */
    public byte[][][] buildingOffsets = new byte[][][]{{
    new byte[0],
    { -3, -24 },
    { -6, -38, },
    { -7, -48, },
    { -16, -64, },
    {-35, -74, },
    {-35, -62, },
  },
  {
    new byte[0],
    { -4, -31 },
    { -6, -34, },
    { -7, -46, },
    { -3, -58, },
    {-40, -54, },
    {-20, -74, },
  },{
  new byte[0],
  { -4, -20 },
  { -7, -31, },
  { -4, -34, },
  { -9, -60, },
  {-41, -59, },
  {-36, -66, },
},{
  new byte[0],
  { 0, -23 },
  { 1, -31, },
  { -6, -38, },
  { -4, -61, },
  {-37, -69, },
  {-42, -72, },
},
    }
    ;
	
    /**
     * Offsets for the piece images, indexed by piece type; only types 0 and 3 have entries.
     */
    public byte[][] itemOffsets = new byte[][]{{-2,-29},new byte[0],new byte[0],{2,-23}};
	
    /**
     * Texts of the About and help pages, shown by drawScrollText; '\n' breaks a line in
     * drawWrappedText.
     */
    public String aboutText = "发行公司:\n示例公司 \n客服电话:\n4000000000 客服E-Mail: \nservice@\nexample-games.example\n";
    public String helpText = "游戏说明：\n游戏中各个玩家通过使用金钱购买土地和使用点卷购买各种卡片赚取对方金钱以达到使对手倒闭的目的,其中为每个玩家定义了不同的特殊技能，当特技能量槽积满的时候玩家可以释放特殊技能,游戏中的卡片商店可以提供玩家卡片与点卷的兑换\n玩家说明:\n陈永仁，黄志诚，刘健明，韩琛\n特殊技能：\n陈永仁:\n随机得到一张卡片\n黄志诚:\n移动到任一道路上\n刘健明:\n向一位玩家讨要其金钱的5％\n韩琛:\n收取所有未倒闭且具有10点以上点卷玩家的10点点卷\n按键说明:\n右软键:\n系统菜单\n左软键：\n游戏菜单\n中间键或5键：\n确定\n0键：\n释放特殊技能\n卡片说明：\n路障卡：\n阻挡玩家前行\n骰子卡：\n控制玩家前进步数\n飞弹卡：\n炸伤玩家或使建筑物降低一层\n地雷卡：\n炸伤玩家玩家\n停留卡：\n停留一回合\n转向卡：\n改变行走方向\n清障卡：\n清除前进路上的障碍\n查税卡：\n强行收取对方金钱\n免费卡：\n免于付钱\n抢夺卡：\n抢夺对方的卡片\n土神卡：\n强行占有当格土地\n";
	
    /**
     * Names by player index, in the same order as the portraits, hero sheets and the rows of
     * actionDialogs.
     */
    public String[] playerNames = new String[]{
    	"陈永仁","黄志诚","刘健明","韩琛"
    };
	
    /**
     * Eleven card ids, 0 to 10. The same index selects the name in cardNames, the price in
     * cardPrices and the text in actionPrompts, so all four arrays must keep the same length and
     * order.
     */
    private final byte[] allCardIds = new byte[]{
    0,1,2,3,4,5,6,7,8,9,10
   };
	
    /**
     * Card names by card id. Its length bounds valid ids in addCard and sets how many draws
     * selectCpuCard makes.
     */
    public String[] cardNames = new String[]{
   	"路障卡","骰子卡","飞弹卡","地雷卡","停留卡","转向卡","清障卡" 
   	,"查税卡","免费卡","抢夺卡","土神卡",};
	
   /**
    * One price per card, in cardNames order. For example, index 2 gives 100 and index 3 gives 20.
    */
   public int[] cardPrices = new int[]{
	30,30,100,20,40,50,30,70,50,80,80   
   };
	
   /**
    * One row per card, in cardNames order. Each row holds two groups of four strings, and every
    * group is exactly four long.
    */
   public String[][][] actionPrompts = new String[][][]{
		   {{"此路不通","此路不通","此路不通","此路不通"},{"谁敢檔我去路","怎么回事?","谁敢檔我去路","谁敢檔我去路"}},
		   {{"......想多少是多少,开!","......想多少是多少,开!","......想多少是多少,开!","......想多少是多少,开!"},{"空","空","空","空"}},
		   {{"科技发展令人叹为观止","发现不明飞行物，请躲避，请躲避","科技发展令人叹为观止","科技发展令人叹为观止"},{"怎么回事?","怎么回事?","怎么回事?","怎么回事?"}},
		   {{"大家小心了...","大家小心了...","谁踩到谁倒霉","谁踩到谁倒霉"},{"谁家小孩乱丢东西","谁家小孩乱丢东西","谁家小孩乱丢东西","谁家小孩乱丢东西"}},
		   {{"一动不如一动","一动不如一动","一动不如一动","一动不如一动"},{"空","空","空","空"}},
		   {{"回头更有发展","回头更有发展","回头更有发展","回头更有发展"},{"怎么回事?","怎么回事?","怎么回事?","怎么回事?"}},
		   {{"娃娃，替我开路吧!","娃娃，替我开路吧!","娃娃，替我开路吧!","娃娃，替我开路吧!"},{"空","空","空","空"}},
		   {{"把身上值钱的东西交出来!","把身上值钱的东西交出来!","把身上值钱的东西交出来!","把身上值钱的东西交出来!"},{"还有王法吗?","还有王法吗?","还有王法吗?","还有王法吗?"}},
		   {{"有钱也不给你","有钱也不给你","有钱也不给你","有钱也不给你"},{"空","空","空","空"}},
		   {{"把身上值钱的东西交出来!","把身上值钱的东西交出来!","把身上值钱的东西交出来!","把身上值钱的东西交出来!"},{"还有王法吗?","还有王法吗?","还有王法吗?","还有王法吗?"}},
		   {{"这块地还不错!","这块地还不错!","这块地还不错!","这块地还不错!"},{"空","空","空","空"}}
};
	
   /**
    * Per player index: [0] lines for good news and [1] lines for bad news; callers pick one at
    * random.
    */
   public String[][][] actionDialogs = new String[][][]{
   {
	   {"好风凭借力，送我上青云","数风流人物，还看今朝"},
	   {"怪只怪我，机关算尽太聪明"}
   } ,{
	   {"魅力无人挡"},{"独自凄凉无人问"}
   },{
	   {"人生得意需尽欢"},{"谁家有酒!!!"}
   },{
	   {"恩，正合吾心意！"},{"红消香断有谁怜"}
   }	
   };
	
   /**
    * Index 0 is an empty array; indexes 1 to 3 each hold four strings in playerNames order.
    */
   public String[][] pieceMessages = new String[][] {
		   new String[0],
		   new String[]{"陈永仁住院中","黄志诚住院中","刘健明住院中","韩琛住院中"},
		   new String[]{"陈永仁坐牢中","黄志诚坐牢中","刘健明坐牢中","韩琛坐牢中"},
		   new String[]{"陈永仁住旅馆中","黄志诚住旅馆中","刘健明住旅馆中","韩琛住旅馆中"}
   };

    // ================================================================
    // Constructor
    // ================================================================

    public BoardGameCanvas() {
        // FullCanvas gives the whole screen to the game, with no soft-key bar of its own.
        super();
        startMusic();

        // screenHeightOffset is still 0 here, so the height stays 320 unless the field initializers change;
        // any value added here also changes viewRows below.
        this.screenHeight = (short)(screenHeight+this.screenHeightOffset);
        // number of 16-pixel tiles across and down, rounded up
        this.viewColumns = this.screenWidth % tileW == 0 ? screenWidth / tileW : screenWidth / tileW + 1;
        this.viewRows = this.screenHeight % tileH == 0 ? screenHeight / tileH : screenHeight / tileH + 1;
        // Layout needs the final screenHeight, so it runs after the adjustment above.
        computeLayout();

        // Screen 0 loads the logo images before the frame thread starts painting.
        this.setScreen((byte) 0, 0);
        // The frame thread is started last, so every field above is ready before the first paint.
        new Thread(this).start();
    }


	/**
	 * Derives text-box geometry from the screen size. The for(;;) body ends in return, so it runs
	 * exactly once. Integer division truncates; for example, with screenWidth 176 and glyphWidth 12,
	 * scrollLineChars is (176 - 40) / 12 = 11.
	 */
	public void computeLayout() {
        if(CHECKSUM3 != ChecksumTable.checksums[3]) return;
        for(;;) {
			// The message queue and both overlay flags are reset, so the new layout starts with no
			// box or effect pending.
			clearMessageQueue();
			effectsActive = false;
			messageShowing = false;
			messageBoxWidth = screenWidth - 16;
			// The box holds one line of text: with lineHeight 20 it is 20 + 12 = 32 pixels tall.
			messageBoxHeight = lineHeight + 2 * textPadding[2];
			charsPerLine = (messageBoxWidth - 2 * textPadding[1]) / glyphWidth;
			// Scrolling text starts 30 pixels above the bottom edge, just above the black band
			// that drawScrollText repaints there.
			textBaseY = screenHeight - 30;
            scrollLineChars = (screenWidth - 40) / glyphWidth;
			return;
        }
    }
    
    /**
     * Frame loop, run until running becomes false; then the midlet is destroyed if one is set.
     */
    public void run()
    {
        // The loop thread stops here without running a single frame when the guard fails.
        if(CHECKSUM0 != ChecksumTable.checksums[0]) return;
        
        long frameStart;
        // 80 ms per frame, about 12 frames a second. The sleep below pads short frames up to it; a
        // frame that runs long is not made up.
        long frameInterval = 80L;
        long sleepDuration;
        
        while(running)
        {       	
        	frameStart = System.currentTimeMillis();  	             

        	Thread.yield();  
            
            // tick holds only its guard, so the game advances inside paint, which the next two
            // calls run.
            tick();

            repaint();
            // serviceRepaints blocks until paint has run, so each frame's logic finishes before
            // the time is measured.
            serviceRepaints();
            
            sleepDuration = (System.currentTimeMillis() - frameStart);
            if(sleepDuration < frameInterval)
            {

                try
                {
                    Thread.sleep(frameInterval - sleepDuration);
                }
                catch (Exception e)
                {
                    debugPrint("error 0");
                }
            }
        }
        
        // After the loop ends, which the Exit menu item causes, the MIDlet is destroyed if it has
        // been set.
        if (GameMidlet.midlet != null)
        {
        	GameMidlet.midlet.destroyApp(true);
        }
       
    }

    /**
     * Runs once per frame before repaint; it holds only its guard, so all game progress happens in
     * paint.
     */
    private void tick()
    {   	
    	if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
    }
    
    /**
     * Draw the game
     */
    public void paint(Graphics g)
    { if(CHECKSUM5 != ChecksumTable.checksums[5]) return;
        // The whole screen is cleared to black before the current screen draws.
        fillBackground(g, 0);
        g.setFont(gameFont);
        // The wrap keeps the counter non-negative, so the even/odd tests on it stay valid.
        blinkFrame = (blinkFrame + 1) % (Integer.MAX_VALUE-1);
        drawScreen(g);
    }
    
    /**
     * Draws and runs the current screen, then the overlays that sit above it: piece events, the
     * message box and effects.
     */
    private void drawScreen(Graphics graphics)
    {   
    	if(CHECKSUM3 != ChecksumTable.checksums[3]) return;
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    	
    	if (messageShowing)
    	{
    		// Keys are hidden from the screen logic while a message shows, so a key meant for the
    		// message cannot also trigger a menu or a move.
    		stashedKeyAction = keyAction;
    		keyAction = 9999;    		
    	}
    	
    	// Values of screen without a case draw nothing beyond the background.
    	switch(screen)
    	{
    		case 0:
                drawLogo(graphics);
    			break;
    		
    		case 1:
    			drawMenuState(graphics);
    			break;
    		
    		case 2: 
                drawLoading(graphics);
    			break;
    		
    		case 3: 
    			drawGame(graphics);
    			break;
        		
    		case 4:
                drawResult(graphics);
    			break;
    		
    		case 8: 
    			drawSettings(graphics);
    			break;
    	}
         
        // Runs after the screen's own logic, so an encounter started by a step in this frame
        // begins in the same frame.
        if (pieceEventActive) 
        	updatePieceEvent();
        // The stashed key is restored before the message code runs, so only the message sees it.
        // stashedKeyAction is then reset to 9999 for the next frame.
        if(messageShowing)
        {
        	if (stashedKeyAction != 9999)
        		keyAction = stashedKeyAction;
        	updateMessage();
            drawMessage(graphics);
            stashedKeyAction = 9999;
        }
       
        // Effects are updated and drawn last, over the message box.
        if(effectsActive) renderEffects(graphics);
    }
 
	/**
	 * Screen 4: the board stays drawn under a blinking banner. phase 0 follows the controlled
	 * player's bankruptcy and phase 10 follows the last rival's; both return to the title after
	 * about 20 frames or on a held key.
	 */
	private void drawResult(Graphics graphics) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) return;
		drawScene(graphics);
        switch(phase){
        case 0:
            if(blinkFrame % 2 == 0) {
                graphics.setColor(0xff0000);
                graphics.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }
            // advanceWaitCounter counts calls, so this returns early until the counter fills,
            // unless a key is pending.
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            // setScreen(1, ...) also releases the map pack and loads the title images again.
            setScreen((byte) 1,-1);
            break;
        case 10:
            if(blinkFrame % 2 == 0) {
                graphics.setColor(0xff0000);
                graphics.drawString("\u6e38\u620f\u80dc\u5229", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            setScreen((byte) 1,1);
            break;
       
        default:
            break;
		}
		
	}

	/**
	 * Screen 0: shows logo 0, then logo 1, each for at least 1500 ms, then opens the title.
	 */
	private void drawLogo(Graphics graphics) {
		if(CHECKSUM0 != ChecksumTable.checksums[0]) return;
        try{
    		// phase is advanced as the switch is entered, so each frame runs the next case; the
    		// setScreen call in case 2 then overwrites the increment.
    		switch(phase++) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
                logoShownAt = System.currentTimeMillis();
                break;
            case 1:
            	// Each image stays at least 1500 ms from logoShownAt unless a key is
            	// pending. The sleep happens on the painting thread.
            	if (1500 - (System.currentTimeMillis() - logoShownAt) > 0 && keyAction == 9999)
                	Thread.sleep(1500 - (System.currentTimeMillis() - logoShownAt));	
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
            	logoShownAt = System.currentTimeMillis();
                break;
            case 2:
                // Opening the title releases the logo images and any map data and loads the title
                // set before the last wait.
                setScreen((byte) 1,-3);
                if (1500 - (System.currentTimeMillis() - logoShownAt) > 0 && keyAction == 9999 )
                    Thread.sleep(1500 - (System.currentTimeMillis() - logoShownAt));
                break;
    			}
    		}catch(Exception e){
                debugPrint("error in logo");
            	}
	}

	/**
	 * Loads a map from the resource "/map" + mapIndex
	 * 
	 * @param mapIndex
	 *            the index of the map resource
	 */
	private void loadMap(int mapIndex) {
		// The map is only ever loaded from loadMapPack code 50, after the pack's images.
		if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
		
        DataInputStream dis = null;
        InputStream mapStream = null;
        
        try
        {
            // The resource is looked up through the MIDlet's class, so GameMidlet.midlet must
            // already be set; any failure lands in the catch below.
            mapStream = GameMidlet.midlet.getClass().getResourceAsStream("/map" + mapIndex);

            /* Create a DataInputStream to facilitate reading of primitive types */
            dis = new DataInputStream(mapStream);             
            mapWidth = dis.readByte();
            // Sizes are stored as unsigned bytes: a stored -56 reads as 200.
            mapWidth = mapWidth < 0?256 + mapWidth:mapWidth;
            mapHeight = dis.readByte();
            mapHeight = mapHeight < 0?256 + mapHeight:mapHeight;
            
            // Allocate memory for the map layers
            tileMap = new byte[mapWidth][mapHeight];
            collisionMap = new byte[mapWidth][mapHeight];
            cellTypeMap = new byte[mapWidth][mapHeight];

            // Read the run-length encoded cells, three bytes per cell
            int row = 0;
            // Cells follow column by column. A cell is either three bytes (tile, collision, type)
            // or -2 and a short count that repeats the previous triple for count cells, this one
            // included. numRepeatedCells survives the inner loop, so a run may carry on into the
            // next column.
            short numRepeatedCells = 0;
            byte arr[] = new byte[3];            
            
            for(int col = 0;col < mapWidth;col++)
            {
                for(row = 0;row < mapHeight;row++)
                {
                    if(numRepeatedCells > 0)
                    {
                        numRepeatedCells--;
                    }
                    else
                    {
                    	byte elem = dis.readByte();

                        /* A byte value of -2 starts a run that repeats the previous cell */
                        if(elem == -2)
                        {
                        	// Example: -2 followed by 5 fills this cell and the next four with the
                        	// last triple read.
                        	short count = dis.readShort();
                            // Read in the length of the run
                            numRepeatedCells = (short)(count - 1);
                        }
                        else
                        { arr[0] = elem;
                          arr[1] = dis.readByte();
                          arr[2] = dis.readByte();
                        }
                    }

                    tileMap[col][row] = arr[0];  
                    collisionMap[col][row] = arr[1];
                    cellTypeMap[col][row] = arr[2];
                }
            }
            
            // The board tables are rebuilt only after every cell has been read; a read error skips
            // both.
            buildBoard();
         
            dis.close();
            
            dis = null;
            mapStream = null;
        }
        catch(Exception e)
        {
            // Errors are only logged. loadMapPack still reports the step as done, so the loading
            // screen carries on.
            debugPrintLine("loadMap error");
        }
    }

	/**
	 * Builds one node per building cell (types 20..39) and groups chains of type-20 nodes. It then
	 * builds the route and sets hospitalCell, which starts at 0 and is overridden by a type-10
	 * road cell if one exists.
	 */
	private void buildBoard() {
		// The grouping below fills buildings[n][6] and nothing else in this class reads it.
		if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
	    	// Count building-type cells (types 20..39)
		    int buildingCount = 0;
		    // Two passes: the first sizes buildings, the second fills it in the same column-major
		    // order, so node numbers follow that order.
		    for(int col=0; col<cellTypeMap.length; col++){
		        for(int row=0; row<cellTypeMap[col].length; row++){
		            if(cellTypeMap[col][row]>=HOUSE_LOT && cellTypeMap[col][row]<=39){
		                buildingCount++;
		            }
		        }
		    }
		    
		    // Ten bytes per node; fields 7 to 9 keep their initial 0.
		    buildings=new byte[buildingCount][10];
		    // Per node:
		    //  [0] building type
		    //  [1] col (grid X)
		    //  [2] row (grid Y)
		    //  [6] group id (-1=unassigned)
		
		    // Lookup: which node is at grid (col,row). -1 = not a node.
		    buildingIndexByCell=new byte[mapWidth*mapHeight];
	       
		    // Node numbers and coordinates are stored as bytes, so the map may have at most 127
		    // columns and rows and at most 128 building nodes.
		    for(int i=0;i<buildingIndexByCell.length;i++) buildingIndexByCell[i]=-1;
		
		    // Fill nodes from building-type cells
		    int n=0;
		    for(int col=0; col<cellTypeMap.length; col++){
		        for(int row=0; row<cellTypeMap[col].length; row++){
		            if(cellTypeMap[col][row]>=HOUSE_LOT && cellTypeMap[col][row]<=39){
		                buildings[n][0]=cellTypeMap[col][row];
		                buildings[n][1]=(byte)col;
		                buildings[n][2]=(byte)row;
		                // Owner -1, level 0 and kind -1 describe an unowned empty lot; group -1
		                // marks the node as not yet grouped.
		                buildings[n][3]=-1;
		                buildings[n][4]=0;
		                buildings[n][5]=-1;
		                buildings[n][6]=-1;
		                buildingIndexByCell[row*mapWidth+col]=(byte)n;
		                n++;
		            }
		        }
		    }
		   
		    // Group connected type-20 nodes: follow the chain along one diagonal in both
		    // directions; only when nothing is found there, try the other diagonal.
		byte nextGroupId=0;
		for(byte nodeIdx=0; nodeIdx < buildings.length; nodeIdx++)
		        {
		            // Only ungrouped house lots start a group, and each start takes the next group
		            // id.
		            if(buildings[nodeIdx][0]!=HOUSE_LOT||buildings[nodeIdx][6]!=-1)continue;
		            buildings[nodeIdx][6]=nextGroupId;
		            
		            boolean searchOtherDiagonal=true;
		            boolean searching=true;
		            int step=0;
		            byte cc=buildings[nodeIdx][1];
		            byte cr=buildings[nodeIdx][2];
		            while(searching){
		                switch(step){
		                case 0:
		                    // Pass one walks from the start along (+2,+1), then from the start
		                    // again along (-2,-1). Each unassigned house lot found joins the group
		                    // and the walk goes on past it.
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr++;
		                        if(cr<mapHeight){
		                            if(cellTypeMap[cc][cr]==HOUSE_LOT){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=nextGroupId;searchOtherDiagonal=false;break;}
		                                // A house cell whose node is already grouped ends this
		                                // direction, as does any cell that is not a house lot or
		                                // lies off the map.
		                                if(j==buildings.length)step=1;
		                                continue;
		                            }
		                            step=1;
		                            continue;
		                        }
		                    }
		                    step=1;
		                    continue;
		                case 1:
		                    cc=buildings[nodeIdx][1];
		                    cr=buildings[nodeIdx][2];
		                    step=2;
		                    continue;
		                case 2:
		                    cc-=2;
		                    if(cc>=0){
		                        cr--;
		                        if(cr>=0){
		                            if(cellTypeMap[cc][cr]==HOUSE_LOT){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=nextGroupId;searchOtherDiagonal=false;break;}
		                                if(j==buildings.length)searching=false;
		                                continue;
		                            }
		                            searching=false;
		                            continue;
		                        }
		                    }
		                    searching=false;
		                    continue;
		                default:
		                    continue;
		                }
		            }
		            
		            step=0;
		            cc=buildings[nodeIdx][1];
		            cr=buildings[nodeIdx][2];
		            // Pass two repeats the search along (+2,-1) and (-2,+1), and runs only when
		            // pass one added no lot.
		            while(searchOtherDiagonal){
		                switch(step){
		                case 0:
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr--;
		                        if(cr>=0){
		                            if(cellTypeMap[cc][cr]==HOUSE_LOT){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=nextGroupId;break;}
		                                if(j==buildings.length)step=1;
		                                continue;
		                            }
		                            step=1;
		                            continue;
		                        }
		                    }
		                    step=1;
		                    continue;
		                case 1:
		                    cc=buildings[nodeIdx][1];
		                    cr=buildings[nodeIdx][2];
		                    step=2;
		                    continue;
		                case 2:
		                    cc-=2;
		                    if(cc>=0){
		                        cr++;
		                        if(cr<mapHeight){
		                            if(cellTypeMap[cc][cr]==HOUSE_LOT){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=nextGroupId;break;}
		                                if(j==buildings.length)searchOtherDiagonal=false;
		                                continue;
		                            }
		                            searchOtherDiagonal=false;
		                            continue;
		                        }
		                    }
		                    searchOtherDiagonal=false;
		                    continue;
		                default:
		                    continue;
		                }
		            }
		            
		            nextGroupId++;
		        }
		    hospitalCell = 0;
		    
	    buildRoute(true);
	}

    /**
     * Orders all road cells (types 0 to 19) into one closed walking loop, then fills each route
     * row and the cell-to-route lookup.
     */
    private void buildRoute(boolean clockwise) 
    {		
    	if(CHECKSUM2 != ChecksumTable.checksums[2]) return;
    	// n first counts road cells. The route has one row per road cell, so the walk below must
    	// reach each of them exactly once.
    	int n = 0; 
       
    	//Determine the route starting point: the first road cell (types 0..19)
    	byte[][] startPoint = new byte[1][2];
    	for (byte col = 0; col < cellTypeMap.length; col++)
	   	{
    		for(byte row=0; row<cellTypeMap[col].length; row++)
            {
	    		// The start is the first road cell in column-major order; n++ keeps counting after
	    		// it is found.
	    		if(cellTypeMap[col][row] >= 0 && cellTypeMap[col][row] <= 19 && n++ == 0) 
	    		{
	    		   startPoint[0][0] = col;
	    		   startPoint[0][1] = row;
	    		}
	    	}
	   	 }
      
        //Build the route by walking diagonally along road cells, never stepping back
    	routeCells = new byte[n][10];
    	
    	routeCells[0][0] = startPoint[0][0];
    	routeCells[0][1] = startPoint[0][1];

    	n = 1;
    	// max is the number of columns and max2 the number of rows.
    	int max = cellTypeMap.length;
    	int max2 = cellTypeMap[0].length;
    	
    	
    	// Neighbours are tried in the order (+2,+1), (+2,-1), (-2,-1), (-2,+1). routeCells[n - 2] is
    	// the cell before the current one and is excluded so the walk never steps back. The first
    	// step has no such cell to check.
    	while(n < routeCells.length) 
    	{
    		// n only advances when a neighbour is taken, so every road cell needs a road neighbour
    		// other than the cell it was entered from.
    		if(n - 2 >= 0) 
    		{
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) && (cellTypeMap[startPoint[0][0] + 2]
    			  [startPoint[0][1] + 1] >= 0 && cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19) 
    			  && (startPoint[0][1] + 1 != routeCells[n - 2][1] || startPoint[0][0] + 2 != routeCells[n - 2][0]))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] +=2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;	
    			}
    			else if((startPoint[0][0]+2 < max && startPoint[0][1]-1 >= 0) 
    			 && (cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19) 
    			 && (startPoint[0][1] - 1 != routeCells[n - 2][1] || startPoint[0][0] + 2 != routeCells[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0
    				&& (cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 && cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19) 
    				&& (startPoint[0][1] - 1 != routeCells[n - 2][1] || startPoint[0][0] - 2 != routeCells[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2 
    				&& (cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19)
    				&& (startPoint[0][1] + 1 != routeCells[n - 2][1] || startPoint[0][0] - 2 != routeCells[n - 2][0])) {
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];   				
    				n++;
    			}
    		} else {
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) 
    					&& (cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] + 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] += 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] + 2 < max && startPoint[0][1] - 1 >= 0) 
    					&& (cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19)) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0) &&
    					(cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19)) {
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2) && 
    					(cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& cellTypeMap[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				routeCells[n][0] = startPoint[0][0];
    				routeCells[n][1] = startPoint[0][1];    				
    				n++;
    			}
    		} 
    		
    	}
    
    
    	// The second pass turns each (col,row) row into the full layout: [0] collision value, [1]
    	// column, [2] row, [3] cell type, [4] piece, [5] adjacent lot, [6] its type, [7] facing to
    	// the next cell, [8] facing back to the previous one, [9] players on the cell.
    	for(n = 0; n < routeCells.length; n++)
    	{	
    		byte column = routeCells[n][0];
    		byte row = routeCells[n][1];
    		
    		// Column and row are read into locals first because fields 0 and 1 are overwritten
    		// here.
    		routeCells[n][0] = collisionMap[column][row];
    		routeCells[n][1] = column;
    		routeCells[n][2] = row;   		
    		routeCells[n][3] = cellTypeMap[column][row];
    		routeCells[n][4] = routeCells[n][5] = routeCells[n][6] = routeCells[n][7] = routeCells[n][8] = -1;
    		// Only road types 0 to 2 can front a lot. The checks run in order: a house or business
    		// at (-2,-1), then at (+2,-1), then a business at (-4,0) or (+4,0); the first match is
    		// linked.
    		routeCells[n][9] = 0;   		
    		
    	// Link road cells of types 0..2 to an adjacent building node
    	if(routeCells[n][3] >= 0 && routeCells[n][3] <= 2 
    		&& (column - 2 >= 0 && row - 1 >= 0) && (cellTypeMap[column - 2][row - 1] == HOUSE_LOT 
    			|| cellTypeMap[column - 2][row - 1] == BUSINESS_LOT)) 
    	{
    		for(byte j = 0; j < buildings.length; j++)
    		{	
    			if(buildings[j][1] == column - 2 && buildings[j][2] == row - 1)
    			{
    				routeCells[n][5] = j;
    				routeCells[n][6] = cellTypeMap[column - 2][row - 1];
    				break;
    			}		
    		}
    	} 
    	else if(routeCells[n][3] >= 0 && routeCells[n][3] <= 2
    		&& (column+2 < cellTypeMap.length && row-1 >= 0) && (cellTypeMap[column+2][row-1] == HOUSE_LOT 
    			|| cellTypeMap[column+2][row-1] == BUSINESS_LOT)) 
    	{
    		for(byte x = 0; x < buildings.length; x++) 
    		{
    			if(buildings[x][1] == column+2 && buildings[x][2] == row-1) 
    			{
    				routeCells[n][5] = x;
    				routeCells[n][6] = cellTypeMap[column+2][row-1];
    				break;
    			}
    		}
    	}
    	else if(routeCells[n][3] >= 0 && routeCells[n][3] <= 2
    			&& column-4 >= 0 && (cellTypeMap[column-4][row] == BUSINESS_LOT)) 
    	{
    		for(byte y = 0; y < buildings.length; y++) {
    			if(buildings[y][1] == column-4 && buildings[y][2] == row) {
    					routeCells[n][5] = y;
    					routeCells[n][6] = cellTypeMap[column-4][row];
    					break;
    				}
    		}
    				
    		} else if(routeCells[n][3] >= 0 && routeCells[n][3] <= 2
    			&& column+4 < cellTypeMap.length && (cellTypeMap[column+4][row] == BUSINESS_LOT)) {
    				for(byte y = 0; y < buildings.length; y++) {
    					if(buildings[y][1] == column+4 && buildings[y][2] == row) {
    						routeCells[n][5] = y;
    						routeCells[n][6] = cellTypeMap[column+4][row];
    						break;
    					}
    				}
    			}
    		}
    		// Store the direction to the next cell in [7] and from the previous cell in [8]
    		for(int i = 0;i < routeCells.length;i++)
            {
                int next = i + 1;
                
                // The last cell links back to the first, which closes the loop.
                if (next == routeCells.length)
                	next = 0;
                if(routeCells[i][1] + 2 == routeCells[next][1] && routeCells[i][2]
                  - 1 == routeCells[next][2])
                {
                    // Example: a step from (4,6) to (6,5) stores facing 2 on the first cell and
                    // facing 1, its reverse, as [8] of the second cell.
                    routeCells[i][7] = 2;
                    routeCells[next][8] = 1;
                }
                else if(routeCells[i][1] - 2 == routeCells[next][1]
                  && routeCells[i][2] - 1 == routeCells[next][2])
                {
                    routeCells[i][7] = 4;
                    routeCells[next][8] = 3;
                }
                else if(routeCells[i][1] - 2 == routeCells[next][1]
                  && routeCells[i][2] + 1 == routeCells[next][2])
                {
                    routeCells[i][7] = 1;
                    routeCells[next][8] = 2;
                }
                else if(routeCells[i][1] + 2 == routeCells[next][1]
                  && routeCells[i][2] + 1 == routeCells[next][2])
                {
                    routeCells[i][7] = 3;
                    routeCells[next][8] = 4;
                }
                else     
                {
                	// When two consecutive cells are not diagonal neighbours, only a log line is
                	// written and their facings keep -1.
                	debugPrintLine("error in constructPath()");
                }           
            }
            
          
		//Index the route cells by grid position and find the starting cell
		routeIndexByCell = new byte[mapWidth * mapHeight];
		
		for (int count = 0; count < routeIndexByCell.length; count++) 
		{
			routeIndexByCell[count] = -1;		
		}
				
		for (byte i = 0; i < routeCells.length;i++)
		{
			byte row = routeCells[i][2];
			byte col = routeCells[i][1];
		
			routeIndexByCell[row * mapWidth + col] = i;
			switch (routeCells[i][3])
			{
				// If several road cells have type 10, the last one on the route sets
				// hospitalCell.
				case 10:	
               		hospitalCell = i;                    
                	break;
				
           }             
		}
	}

    /**
     * Picks a card for the CPU player `who` and returns its id, or -1 when no card fits. It
     * returns 0 without choosing when CHECKSUM0 differs from ChecksumTable.checksums[0]. It also sets
     * the target the card will use: cpuCardTargetCell holds a board cell for cards 3, 6 and 7, and cpuCardTargetBuilding
     * holds a building index for card 10.
     */
    public byte selectCpuCard(int who) {
        if (CHECKSUM0 != ChecksumTable.checksums[0]) {
            return 0;
        }
        // r stays -1 until a draw qualifies. Only ids 3, 4, 5, 6, 7 and 10 have a case below, so
        // other held ids are drawn past.
        byte r = -1;
        collectCards(who);
        if (heldCardTypeCount > 0) {
            cpuCardTargetBuilding = -1;
            cpuCardTargetCell = -1;
            cpuCardId = -1;
            // After collectCards, heldCardTypeCount is read as the number of entries in heldCardTypes to draw from.
            // The loop makes heldCardTypeCount * cardNames.length + 1 random draws, so 3 held kinds with 11
            // names gives 34 tries. It stops at the first draw that sets r.
            for (int m = heldCardTypeCount * cardNames.length; m >= 0; m--) {
                byte n = heldCardTypes[Math.abs(random.nextInt()) % heldCardTypeCount];
                // A drawn card is only considered when its cpuCardEnabled entry is set.
                if (cpuCardEnabled[n]) {
                    switch (n) {
                        case 3:
                            // Card 3 is considered on 2 draws in 10. It searches the six cells
                            // behind the walker's travel direction, and the first one with no
                            // player and no piece becomes the target.
                            if (Math.abs(random.nextInt()) % 10 < 2) {
                                for (int b = 1; b <= 6; b++) {
                                    int nextId;
                                    if (playerStates[who][1] == 0) {
                                        nextId = walkerCell - b;
                                        // A backward step past cell 0 wraps to the end of the
                                        // board. With 40 cells, walkerCell 2 and b 5 give -3,
                                        // which becomes 37.
                                        if (nextId < 0) {
                                            nextId = routeCells.length + nextId;
                                        }
                                    } else {
                                        nextId = (walkerCell + b) % routeCells.length;
                                    }
                                    if (nextId < 0 || nextId >= routeCells.length) {
                                        debugPrintLine("error 3 in cpuSelectCard(int who)");
                                        // System.exit ends the program on an index outside the
                                        // route.
                                        System.exit(0);
                                    }
                                    if (routeCells[nextId][9] == 0 && routeCells[nextId][4] == -1) {
                                        r = n;
                                        cpuCardTargetCell = nextId;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Field 5 of the current cell is a building index. Card 4 qualifies
                            // only when that building is type 20, owned by `who`, and its level in
                            // field 4 is below the last index of landPrices.
                            byte buildingIndex = routeCells[walkerCell][5];
                            if (buildingIndex >= 0 && buildingIndex < buildings.length) {
                                if (buildings[buildingIndex][0] == HOUSE_LOT && buildings[buildingIndex][3] == who &&
                                        buildings[buildingIndex][4] < landPrices.length - 1) {
                                    // Card 4 keeps the CPU on its cell, so the landing step that
                                    // follows offers the upgrade of its own house.
                                    r = 4;
                                }
                            }
                            break;
                        case 5:
                            // Card 5, which reverses the direction of travel, is chosen on one
                            // draw in ten.
                            if (Math.abs(random.nextInt()) % 10 == 0) {
                                r = 5;
                            }
                            break;
                        case 6: {
                            // Card 6 searches 1 to 7 cells away for a cell whose field 4 is 3. In
                            // this case a direction value of 1 in playerStates[who][1] selects the
                            // backward search.
                            for (int b = 1; b <= 7; b++) {
                                int nextId;
                                if (playerStates[who][1] == 1) {
                                    nextId = walkerCell - b;
                                    if (nextId < 0) {
                                        nextId = routeCells.length + nextId;
                                    }
                                } else {
                                    nextId = (walkerCell + b) % routeCells.length;
                                }
                                if (nextId < 0 || nextId >= routeCells.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                // Piece 3 explodes when a walk ends on it, so card 6 is chosen
                                // when one lies within seven cells ahead.
                                if (routeCells[nextId][4] == 3) {
                                    r = n;
                                    cpuCardTargetCell = nextId;
                                    break;
                                }
                            }
                            break;
                        }
                        case 7:
                            // Card 7 scans the eleven cells within five steps either way, skipping
                            // the walker's own cell, for a player it may charge.
                            for (int b = -5; b <= 5; b++) {
                                // Java's % keeps the sign of the left operand, so a negative b
                                // gives a negative remainder, and adding the board length corrects
                                // it. With walkerCell 1 and b -3, the result is length - 2.
                                int nextId = (walkerCell + b) % routeCells.length;
                                if (nextId < 0) {
                                    nextId = routeCells.length + nextId;
                                }
                                if (nextId < 0 || nextId >= routeCells.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                if (nextId != walkerCell) {
                                    // findValidTargets fills targetFlags. Entry 0 must be set, and
                                    // entry i3 stands for player i3 - 1, who must have status 0 in
                                    // playerStates[...][7].
                                    findValidTargets(routeCells[nextId][1], routeCells[nextId][2]);
                                    if (!targetFlags[0]) {
                                        continue;
                                    }
                                    for (int i3 = 1; i3 < targetFlags.length; i3++) {
                                        if (!targetFlags[i3]) {
                                            continue;
                                        }
                                        if(playerStates[i3-1][7] != 0) {
                                            continue;
                                        }
                                        r = n;
                                        cpuCardTargetCell = nextId;
                                        return r;
                                    }
                                }
                            }
                            break;
                        // Card 10 targets the lot beside the walker when another player owns it.
                        case 10:
                            buildingIndex = routeCells[walkerCell][5];
                            if (buildingIndex >= 0 && buildingIndex < buildings.length &&
                                    (buildings[buildingIndex][0] == HOUSE_LOT || buildings[buildingIndex][0] == BUSINESS_LOT)) {
                                if (buildings[buildingIndex][3] >= 0 && buildings[buildingIndex][3] != who) {
                                    r = 10;
                                    cpuCardTargetBuilding = buildingIndex;
                                }
                            }
                            break;
                    }
                }
                if (r >= 0) {
                    break;
                }
            }
        }
        // -1 makes handleSelection roll the dice instead.
        return r;
    }

    /**
     * Runs one frame of the card chosen in cpuCardId as a small state machine on cpuCardStep. -1 means not
     * yet announced, and 0 to 2 are the card's own steps. 100 means finished, and the block at the
     * end then clears every card field and returns to phase 3.
     */
    public void playCpuCard(Graphics g) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // Nothing advances while messageShowing or effectsActive is set, so each step waits for those to clear.
        if (messageShowing || effectsActive) {
            return;
        }
        if (cpuCardStep == -1) {
            // The announcement uses the card's first prompt line for this player.
            enqueueMessage(actionPrompts[cpuCardId][0][currentPlayer], currentPlayer, true);
            cpuCardStep = 0;
            return;
        }
        switch (cpuCardId) {
            case 3:
                switch (cpuCardStep) {
                    case 0:
                        if (pointerMode < 0) {
                            // Mode 2 hides hero and cursor while moveCursorTo pans the camera to
                            // the target, one cell per axis per frame.
                            setMode(2);
                        } else if (moveCursorTo(routeCells[cpuCardTargetCell][1], routeCells[cpuCardTargetCell][2])) {
                            // The cursor cell is turned back into a route index. When assignPiece
                            // refuses the cell, a message is shown and the card is kept.
                            if (assignPiece(routeIndexByCell[(cursorRow * mapWidth) + cursorCol], (byte) 3)) {
                                cpuCardStep = 1;
                                removeCard(currentPlayer, cpuCardId);
                            } else {
                                cpuCardStep = 1;
                                enqueueMessage(cardNames[cpuCardId] + "不能在此添加", -1, true);
                            }
                        }
                        break;
                    case 1:
                        cpuCardWaitFrames++;
                        if (cpuCardWaitFrames >= 10) {
                            // After 10 frames focusOnPlayer loads the player's stored position
                            // back into the walker fields, undoing the pan.
                            focusOnPlayer(-1, currentPlayer);
                            cpuCardStep = 100;
                            cpuCardWaitFrames = 0;
                        }
                        break;
                }
                break;

            case 4: {
                // Card 4 clears cpuCardStep and cpuCardId itself and returns before the cpuCardStep 100 block.
                // cpuCardTargetCell, cpuCardTargetBuilding and cpuCardWaitFrames are therefore left as they were.
                phase = 3;
                phaseStep = 1;
                stepsLeft = 0;
                removeCard(currentPlayer, cpuCardId);
                cpuCardStep = -1;
                cpuCardId = -1;
                return;
            }
            case 5:
                // reverseDirection changes the stored slot and focusOnPlayer reloads it into the
                // walker, so the new direction applies to this turn's walk.
                reverseDirection(currentPlayer);
                focusOnPlayer(-1, currentPlayer);
                removeCard(currentPlayer, cpuCardId);
                cpuCardStep = 100;
                break;
            case 6:
                switch (cpuCardStep) {
                    case 0:
                        if (pointerMode < 0) {
                            // Mode 1 sets stepsLeft to 7. stepToNext then walks the scout along
                            // the route without moving the player's presence bit, clearing any
                            // piece on each cell it reaches.
                            setMode(1);
                        } else {
                            switch (stepToNext()) {
                                case 0:
                                    // Result 0 is a finished step with more to go; 1 is the last
                                    // step, which also ends the card.
                                    routeCells[walkerCell][4] = -1;
                                    break;
                                case 1:
                                    routeCells[walkerCell][4] = -1;
                                    removeCard(currentPlayer, cpuCardId);
                                    cpuCardStep = 1;
                                    break;
                            }
                        }
                        break;
                    case 1:
                        cpuCardWaitFrames++;
                        if (cpuCardWaitFrames >= 10) {
                            focusOnPlayer(-1, currentPlayer);
                            cpuCardStep = 100;
                            cpuCardWaitFrames = 0;
                        }
                        break;
                }
                break;
            case 7:
                switch (cpuCardStep) {
                    case 0:
                        if (pointerMode < 0) {
                            setMode(2);
                        } else if (moveCursorTo(routeCells[cpuCardTargetCell][1], routeCells[cpuCardTargetCell][2])) {
                            cpuCardStep = 1;
                        }
                        break;
                    case 1:
                        boolean ok = false;

                        // Each player on the target cell other than the user, and not waiting,
                        // pays a fifth of their cash to the user; a holder of card 8 spends it
                        // instead. With 20000 cash the charge is 4000.
                        if (routeIndexByCell[(cursorRow * mapWidth) + cursorCol] >= 0 &&
                                routeIndexByCell[(cursorRow * mapWidth) + cursorCol] < routeCells.length) {
                            if ((routeCells[routeIndexByCell[(cursorRow * mapWidth) + cursorCol]][9] & 1) == 1 && playerStates[0][7] == 0 && currentPlayer != 0) {
                                enqueueMessage("收取" + playerNames[0] + cash[0] / 5 + "元", -1, true);
                                // Holding card 8 cancels the charge, and that card is spent
                                // instead through spendCard.
                                if (hasCard(0, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    spendCard(0, 8);
                                } else {
                                    if (payRent(0, cash[0] / 5, currentPlayer)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[cpuCardId][1][0], 0, true);
                                }
                                ok = true;
                            }
                            if ((routeCells[routeIndexByCell[(cursorRow * mapWidth) + cursorCol]][9] & 2) == 2 && playerStates[1][7] == 0 && currentPlayer != 1) {
                                enqueueMessage("收取" + playerNames[1] + cash[1] / 5 + "元", -1, true);
                                if (hasCard(1, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    spendCard(1, 8);
                                } else {
                                    if (payRent(1, cash[1] / 5, currentPlayer)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[cpuCardId][1][1], 1, true);
                                }
                                ok = true;
                            }
                            if ((routeCells[routeIndexByCell[(cursorRow * mapWidth) + cursorCol]][9] & 4) == 4 && playerStates[2][7] == 0 && currentPlayer != 2) {
                                enqueueMessage("收取" + playerNames[2] + cash[2] / 5 + "元", -1, true);
                                if (hasCard(2, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    spendCard(2, 8);
                                } else {
                                    if (payRent(2, cash[2] / 5, currentPlayer)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[cpuCardId][1][2], 2, true);
                                }
                                ok = true;
                            }
                            if ((routeCells[routeIndexByCell[(cursorRow * mapWidth) + cursorCol]][9] & 8) == 8 && playerStates[3][7] == 0 && currentPlayer != 3) {
                                enqueueMessage("收取" + playerNames[3] + cash[3] / 5 + "元", -1, true);
                                if (hasCard(3, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    spendCard(3, 8);
                                } else {
                                    if (payRent(3, cash[3] / 5, currentPlayer)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[cpuCardId][1][3], 3, true);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            cpuCardStep = 2;
                            removeCard(currentPlayer, cpuCardId);
                        } else {
                            cpuCardStep = 2;
                            enqueueMessage(cardNames[cpuCardId] + "不能在此使用", -1, true);
                        }
                        break;
                    case 2:
                        if (advanceWaitCounter(10)) {
                            focusOnPlayer(-1, currentPlayer);
                            cpuCardStep = 100;
                        }
                        break;
                }
                break;
            case 10:
                // The previous owner loses one from buildCount and the user gains one. A level-0
                // lot is raised to 1, since drawBuildings draws only lots above level 0.
                buildCount[buildings[cpuCardTargetBuilding][3]]--;
                buildings[cpuCardTargetBuilding][3] = currentPlayer;
                buildCount[currentPlayer]++;
                if (buildings[cpuCardTargetBuilding][4] == 0) {
                    buildings[cpuCardTargetBuilding][4]++;
                }
                if (buildings[cpuCardTargetBuilding][0] == BUSINESS_LOT) {
                    // A business gets a random kind, replacing any kind it had.
                    buildings[cpuCardTargetBuilding][5] = (byte)(Math.abs(random.nextInt()) % buildingNames.length);
                }
                removeCard(currentPlayer, cpuCardId);
                cpuCardStep = 100;
                break;
        }
        if (cpuCardStep == 100) {
            setMode(-1);
            cpuCardStep = -1;
            cpuCardId = -1;
            cpuCardTargetBuilding = -1;
            cpuCardTargetCell = -1;
            cpuCardWaitFrames = 0;
            phaseStep = 0;
            phase = 3;
        }
    }

    /**
     * Returns true once every `limit` calls and resets waitCounter. With limit 10, the
     * tenth call returns true. waitCounter is shared, so other users of it move the count too.
     */
    public boolean advanceWaitCounter(int limit) {
        if (CHECKSUM3 != ChecksumTable.checksums[3]) {
            return false;
        }
        waitCounter++;
        if (waitCounter >= limit) {
            waitCounter = 0;
            return true;
        }
        return false;
    }

    /**
     * Phase 0 of a turn: offers the special skill, then lets the controlled player pick dice or a
     * card, or makes the CPU choose. A result n moves to phase n + 3, so 0 rolls the dice (phase
     * 3) and 1 plays a card (phase 4).
     */
    private void handleSelection(Graphics g) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // 特殊情况
        if (checkSkillTrigger(currentPlayer)) {
            // Phase 6 runs the skill, and drawGame returns the turn to phase 0 once
            // runSpecialSkill reports it done; the skill is then no longer ready.
            phase = 6;
            return;
        }

        byte n = 0;
        // Accept and cancel are both off for this menu, so only the 5 or fire key picks an item,
        // and the soft keys fall through to the switch below.
        if (humanTurn) {
            // 玩家
            n = drawMenu(true, g, itemTypeNames.length, itemTypeNames, 2, 24, 46, false, false);
        } else {
            // CPU
            cpuCardId = selectCpuCard(currentPlayer);
            // A CPU with no playable card rolls the dice.
            if (cpuCardId < 0) {
                n = 0;
            } else {
                n = 1;
            }
        }
        if ((n != 0) && (n != 1)) {
            switch (keyAction) {
                // KEY_SOFTKEY2 opens the options (phase 2) and KEY_SOFTKEY1 the player pages
                // (phase 1); either clears the cached menu layout for the next menu.
                case FullCanvas.KEY_SOFTKEY2:
                    menuLayoutReady = false;
                    phase = 2;
                    keyAction = 9999;
                    break;
                case FullCanvas.KEY_SOFTKEY1:
                    menuLayoutReady = false;
                    phase = 1;
                    keyAction = 9999;
                    break;
            }
        } else {
            phase = (byte)(n + 3);
            phaseStep = 0;
        }
    }

    // 显示玩家详情
    public void drawPlayerDetail(Graphics g) {
        if (CHECKSUM5 != ChecksumTable.checksums[5]) {
            return;
        }
        // Each text row sits lineHeight + rowGap below the previous one, starting under the player
        // image.
        int l = 6, t = 8, rowGap = 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(panelBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // playerPage indexes turnOrder, which maps the page order to a player index.
        g.drawImage(portraitImages[turnOrder[playerPage]], l + 35, t, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        playerName = "状态:";
        // Status 1 is set by an explosion or a missile hit and status 3 by a stay at a kind-0
        // business; playerStates[p][8] holds the days left.
        switch (playerStates[turnOrder[playerPage]][7]) {
            case 0:
                playerName += "行走中";
                break;
            case 1:
                playerName += "住院中";
                break;
            case 2:
                playerName += "坐牢中";
                break;
            case 3:
                playerName += "住旅馆中";
                break;
        }
        playerName += "还剩" + playerStates[turnOrder[playerPage]][8] + "天";
        g.drawString(playerNames[turnOrder[playerPage]], l + 35 + portraitImages[turnOrder[playerPage]].getWidth() + 5, t + lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("金钱:" + cash[turnOrder[playerPage]], l, t + rowGap + portraitImages[turnOrder[playerPage]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("房屋:" + buildCount[turnOrder[playerPage]], l, t + (lineHeight + rowGap) * 1 + portraitImages[turnOrder[playerPage]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("点卷:" + cardPoints[turnOrder[playerPage]], l, t + (lineHeight + rowGap) * 2 + portraitImages[turnOrder[playerPage]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("物价指数:" + priceIndex, l, t + (lineHeight + rowGap) * 3 + portraitImages[turnOrder[playerPage]].getHeight(), Graphics.LEFT | Graphics.TOP);

        // 拥有的卡片
        if (!detailLoaded[turnOrder[playerPage]]) {
            detailLoaded[turnOrder[playerPage]] = true;
            collectCards(turnOrder[playerPage]);
            if (heldCardTypeCount > 0) {
                for (int i4 = 0; i4 < heldCardTypeCount; i4++) {
                    cardLines[i4] = cardNames[heldCardTypes[i4]] + "×" + cardCounts[turnOrder[playerPage]][heldCardTypes[i4]];
                }
            } else {
                // With no cards, one placeholder row is shown by setting heldCardTypeCount to 1
                // for this menu.
                heldCardTypeCount = 1;
                cardLines[0] = "没有卡片";
            }
        }
        // Accept and cancel are off, so this menu only scrolls the card list.
        drawMenu(true, g, heldCardTypeCount, cardLines, 2, l, t + (lineHeight + rowGap) * 4 + portraitImages[turnOrder[playerPage]].getHeight(), false, false);
        drawTiledPanel(g, 19, 21, 136, 21, true);
        drawSoftKeys(g, "", "返回", 0);
        switch (keyAction) {
            // 返回
            case FullCanvas.KEY_SOFTKEY2:
                menuLayoutReady = false;
                detailLoaded[turnOrder[playerPage]] = false;
                playerPage = 0;
                phase = 0;
                keyAction = 9999;
                break;
            // 向前翻
            case FullCanvas.KEY_RIGHT_ARROW:
                menuLayoutReady = false;
                detailLoaded[turnOrder[playerPage]] = false;
                // The loop stops at the next active player; it needs at least one seated player to
                // be active.
                for (; ; ) {
                    playerPage++;
                    if (playerPage == playerCount) {
                        playerPage = 0;
                    }
                    if (activePlayers[turnOrder[playerPage]]) {
                        break;
                    }
                }
                keyAction = 9999;
                break;
            // 向后翻
            case FullCanvas.KEY_LEFT_ARROW:
                menuLayoutReady = false;
                detailLoaded[turnOrder[playerPage]] = false;
                for (; ; ) {
                    playerPage--;
                    if (playerPage < 0) {
                        playerPage = (byte)(playerCount - 1);
                    }
                    if (activePlayers[turnOrder[playerPage]]) {
                        break;
                    }
                }
                keyAction = 9999;
                break;
        }
    }

    // 显示设置
    public void drawOptions(Graphics g) {
        if (CHECKSUM3 != ChecksumTable.checksums[3]) {
            return;
        }
        switch (optionsPage) {
            case 0: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                for (byte i = 0; i < optionsMenuItems.length; i++) {
                    g.setColor(0xffffff);
                    if (i == optionsMenuIndex) {
                        g.setColor(0xff0000);
                    }
                    // Rows start at y 40 and are 20 pixels apart, centred on the screen.
                    g.drawString(optionsMenuItems[i], screenWidth >> 1, 10 * 4 + i * 10 * 2, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, "确定", "返回", 0xffffff);

                switch (keyAction) {
                    case FullCanvas.KEY_NUM5:
                    case FullCanvas.KEY_SOFTKEY1: {
                        switch (optionsMenuIndex) {
                            case 0: // 返回
                                optionsMenuIndex = 0;
                                phase = 0;
                                break;
                            case 1: // 帮助
                                optionsPage = 1;
                                break;
                            case 2: // 保存
                                // Saving runs inside this frame's paint; only a queued message
                                // reports the result.
                                if (saveGame()) {
                                    enqueueMessage("保存成功(示例网分享)", -1, true);
                                } else {
                                    enqueueMessage("保存失败", -1, true);
                                }
                                break;
                            case 3:
                                // keyAction is cleared before setScreen so the same press is not
                                // handled again in the new phase.
                                keyAction = 9999;
                                setScreen((byte) 1, -1);
                                optionsMenuIndex = 0;
                                break;
                        }
                        break;
                    }
                    // 向下
                    case FullCanvas.KEY_DOWN_ARROW: {
                        if (optionsMenuIndex == optionsMenuItems.length - 1) {
                            optionsMenuIndex = 0;
                        } else {
                            optionsMenuIndex++;
                        }
                        break;
                    }
                    // 向上
                    case FullCanvas.KEY_UP_ARROW: {
                        if (optionsMenuIndex == 0) {
                            optionsMenuIndex = (byte)(optionsMenuItems.length - 1);
                        } else {
                            optionsMenuIndex--;
                        }
                        break;
                    }
                    case FullCanvas.KEY_SOFTKEY2:
                        optionsMenuIndex = 0;
                        phase = 0;
                        break;
                }
                // Any key is consumed each frame on this page, whether it did something or not.
                keyAction = 9999;
                break;
            }
            case 1: {
                // optionsPage 1 shows the help text until drawScrollText reports it is done, then
                // returns to the menu.
                if (drawScrollText(g, helpText, "说明")) {
                    optionsPage = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the game into one record through a DataOutputStream; loadGame must read the same
     * fields in the same order. Board tables are written without their lengths, so the save can be
     * read back only after the same map has been loaded.
     */
    public boolean saveGame() {
        if (CHECKSUM7 != ChecksumTable.checksums[7]) {
            return false;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            // Header: map pack, player count, players left, price index and the date, 11 bytes in
            // all.
            os.writeByte(mapNumber);
            os.writeByte(playerCount);
            os.writeByte(playersLeft);
            os.writeShort(priceIndex);
            os.writeShort(year);
            os.writeShort(month);
            os.writeShort(day);
            // Exactly 4 player entries are written. Their card counts and playerStates are written
            // without a length, so a reader must already know those array sizes.
            for (int x = 0; x < 4; x++) {
                // Each player block is 68 bytes: seat, active flag, 8-byte cash, two ints, 30 card
                // counts and 20 state bytes.
                os.writeByte(turnOrder[x]);
                os.writeBoolean(activePlayers[x]);
                os.writeLong(cash[x]);
                os.writeInt(buildCount[x]);
                os.writeInt(cardPoints[x]);
                for (int y = 0; y < cardCounts[x].length; y++) {
                    os.writeByte(cardCounts[x][y]);
                }
                for (int y = 0; y < playerStates[x].length; y++) {
                    os.writeByte(playerStates[x][y]);
                }
            }
            // Only fields 3, 4 and 5 of each building and fields 4 and 9 of each cell are saved.
            // These are the owner, level, name index and the markers that cards change.
            for (int x = 0; x < buildings.length; x++) {
                os.writeByte(buildings[x][3]);
                os.writeByte(buildings[x][4]);
                os.writeByte(buildings[x][5]);
            }
            for (int x = 0; x < routeCells.length; x++) {
                os.writeByte(routeCells[x][4]);
                os.writeByte(routeCells[x][9]);
            }
            for (int x = 0; x < 4; x++) {
                os.writeInt(skillGauge[x]);
                os.writeBoolean(skillReady[x]);
            }
            // The bytes are taken before the streams close; nothing reaches the store until the
            // whole image is built.
            byte[] data = baos.toByteArray();
            os.close();
            os = null;
            baos.close();
            baos = null;

            rs = RecordStore.openRecordStore("baichi999",true);
            // The game keeps one record: the first save adds it, later saves overwrite record 1.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            rs = null;
            data = null;
            System.gc();
            return true;
        } catch (Exception e) {
            // A store that a failed add or set left open is closed before the failure is returned.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
            return false;
        }
    }

    /**
     * Reads only the map pack number from the save, so the loading screen loads that map before
     * loadGame fills in the rest. With no record it queues a message and returns false.
     */
    public boolean loadSaveHeader() {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return false;
        try {
            // Opening with create set makes an empty store when none exists, which then counts as
            // having no save.
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                byte data[] = recStore.getRecord(1);
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                mapNumber = dis.readByte();
                loadingSavedGame = true;
                dis.close();
                bais.close();
                data = null;
                bais = null;
                dis = null;
                recStore = null;
                System.gc();
                return true;
            } else {
                enqueueMessage("\u6ca1\u6709\u8bb0\u5f55", -1, true);
                recStore.closeRecordStore();
                recStore = null;
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Restores the fields written by saveGame, in the same order, into the tables of the map that
     * drawLoading has just loaded.
     */
    public boolean loadGame() {
        if (BoardGameCanvas.CHECKSUM7 != ChecksumTable.checksums[7])
            return false;
        try {
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                byte data[] = recStore.getRecord(1);
                // The store is closed before parsing, since getRecord hands back the record's
                // bytes.
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                mapNumber = dis.readByte();
                playerCount = dis.readByte();
                playersLeft = dis.readByte();
                priceIndex = dis.readShort();
                year = dis.readShort();
                month = dis.readShort();
                day = dis.readShort();
                for(int z = 0; z < 4; z++) {
                    turnOrder[z] = dis.readByte();
                    activePlayers[z] = dis.readBoolean();
                    cash[z] = dis.readLong();
                    buildCount[z] = dis.readInt();
                    cardPoints[z] = dis.readInt();
                    for(int zz = 0; zz < cardCounts[z].length; zz++) {
                        cardCounts[z][zz] = dis.readByte();
                    }
                    for(int zz = 0; zz < playerStates[z].length; zz++) {
                        playerStates[z][zz] = dis.readByte();
                    }
                }
                // buildings and routeCells must already have the saved map's sizes, or every later
                // read falls out of step.
                for(int y = 0; y < buildings.length; y++) {
                    buildings[y][3] = dis.readByte();
                    buildings[y][4] = dis.readByte();
                    buildings[y][5] = dis.readByte();
                }
                for(int y = 0; y < routeCells.length; y++) {
                    routeCells[y][4] = dis.readByte();
                    routeCells[y][9] = dis.readByte();
                }
                for(int z = 0; z < 4; z++) {
                    skillGauge[z] = dis.readInt();
                    skillReady[z] = dis.readBoolean();
                }
                dis.close();
                bais.close();
                data = null;
                bais = null;
                dis = null;
                recStore = null;
                System.gc();
                return true;
            } else {
                enqueueMessage("\u6ca1\u6709\u8bb0\u5f55", -1, true);
                recStore.closeRecordStore();
                recStore = null;
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Tells whether the piece on a route cell reacts to the walker: type 0 asks for a blocking
     * piece (0, placed by card 0), type 1 for an explosive piece (3, placed by card 3).
     */
    public boolean hasPieceAction(int type, byte cellIndex) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return false;
        if (routeCells[cellIndex][4] >= 0)
            switch(type) {
                case 0:
                    switch(routeCells[cellIndex][4]) {
                        case 0:
                            return true;
                        default:
                    }
                    break;
                case 1:
                    switch(routeCells[cellIndex][4]) {
                        case 3:
                            return true;
                        default:
                    }
                    break;
            }
        return false;
    }

    public void updatePieceEvent() {
        if (BoardGameCanvas.CHECKSUM4 != ChecksumTable.checksums[4])
            return;
        // pieceEventStep 100 is the shared end state. The switch after this one clears the event only
        // once no message or effect is still showing.
        switch(pieceEventType) {
            case 0:
                switch(pieceEventStep) {
                    case 0:
                        // Piece 0 ends the walk on this cell; the piece itself is removed when the
                        // event clears.
                        stepsLeft = 0;
                        enqueueMessage(actionPrompts[0][1][currentPlayer], currentPlayer, true);
                        pieceEventStep = 100;
                        break;
                }
                break;
            case 3:
                switch(pieceEventStep) {
                    case 0:
                        stepsLeft = 0;
                        routeCells[pieceEventCell][4] = -1;
                        // Tiles are 16 pixels (<< 4), and the -2/-1 match the camera's minimum
                        // offsets. Example: block column 10, offsetX 3 gives (10-3-2+1)<<4 = 96.
                        spawnEffect((byte) 100,
                            (routeCells[pieceEventCell][1] - offsetX - 2 + 1) << 4,
                            (routeCells[pieceEventCell][2] - offsetY - 1) << 4);
                        pieceEventStep = 1;
                        break;
                    case 1:
                        // Each step waits for the previous effect or message, so this method must
                        // be called every frame until pieceEventStep reaches 100.
                        if(!effectsActive) {
                            enqueueMessage(actionPrompts[3][1][currentPlayer], currentPlayer, true);
                            pieceEventStep = 2;
                        }
                        break;
                    case 2:
                        if(!messageShowing) {
                            setPlayerPresence(false, currentPlayer, pieceEventCell);
                            // Status 1 with 3 days keeps the player out of the coming turns;
                            // nextTurn counts the days down.
                            playerStates[currentPlayer][7] = 1;
                            playerStates[currentPlayer][8] = 3;
                            // movePlayerTo sets the hospital cell's presence bit and, because
                            // status is now non-zero, picks a random direction.
                            movePlayerTo(currentPlayer,
                                    hospitalCell);
                            // Reloading the slot puts the walker on the hospital cell, so the end
                            // of the turn stores the player there.
                            focusOnPlayer(-1, currentPlayer);
                            pieceEventStep = 100;
                        }
                        break;
                }
                break;
        }
        switch(pieceEventStep) {
            default:
                break;
            case 100:
                if(!messageShowing && !effectsActive)
                    setPieceEvent(false, pieceEventCell);
                break;
        }
    }

    public void setPieceEvent(boolean startEvent, byte cellIndex) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return;
        pieceEventStep = 0;
        pieceEventActive = startEvent;
        if (startEvent) {
            pieceEventCell = cellIndex;
            pieceEventType = routeCells[cellIndex][4];
            // 9999 (no key) drops a pending key press when an event starts.
            keyAction = 9999;
        } else {
            pieceEventCell = -1;
            pieceEventType = -1;
            // Ending the event clears the piece, so each piece acts once.
            routeCells[cellIndex][4] = -1;
        }
    }

    public boolean assignPiece(byte cellIndex, byte pieceType) {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return false;
        // Only an empty route cell with no player on it takes a piece; a -1 from routeIndexByCell
        // is refused by the range check.
        if (cellIndex >= 0 && cellIndex < routeCells.length && routeCells[cellIndex][4] == -1
        && routeCells[cellIndex][9] == 0) {
            routeCells[cellIndex][4] = pieceType;
            return true;
        }
        return false;
    }

    /**
     * Phase 3 of a turn as a step machine: 0 rolls, 1 walks, 2 waits one frame, 3 acts on the
     * landing cell, 4 and 5 run the house or business land event.
     */
    public void rollAndMove(Graphics g) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return;
        switch(phaseStep) {
            default:
                break;
            case 0:
                // roll the dice
                stepsLeft = (byte) (Math.abs(random.nextInt() % 6) + 1);
                phaseStep++;
                // A dice card or card 4 enters at step 1 with stepsLeft already set, skipping the
                // roll and this gauge charge.
                chargeSkillGauge(currentPlayer,
                        stepsLeft);
                break;
            case 1:
                if (!messageShowing && !pieceEventActive && stepsLeft > 0) {
                    // A blocking piece stops the walker on any step; an explosive piece acts only
                    // on the cell where the walk ends.
                    byte result = stepToNext();
                    if (result == 0 && hasPieceAction(0, walkerCell))
                        setPieceEvent(true, walkerCell);
                    if (result == 1)
                        if (hasPieceAction(0, walkerCell))
                            setPieceEvent(true, walkerCell);
                        else if (hasPieceAction(1, walkerCell))
                            setPieceEvent(true, walkerCell);
                }
                // The walk is over once no event or message is pending and no steps remain.
                if (!pieceEventActive && !messageShowing && stepsLeft == 0)
                    phaseStep = 2;
                break;
            case 2:
                phaseStep = 3;
                break;
            case 3:
                switch(routeCells[walkerCell][3]) {
                    case 0:
                    case 1:
                    case 2: {
                        // Road types 0 to 2 may front a lot; routeCells[n][5] is that lot, -1 when
                        // none.
                        byte building = routeCells[walkerCell][5];
                        if (building >= 0 && building < buildings.length) {
                            if (buildings[building][0] == HOUSE_LOT)
                                phaseStep = 4;
                            else if (buildings[building][0] == BUSINESS_LOT)
                                phaseStep = 5;
                            else
                                finishTurn();
                        } else
                            finishTurn();
                        break;
                    }
                    case 11: {
                        // random reward card
                        byte cardType = allCardIds[Math.abs(random.nextInt()) % allCardIds.length];
                        addCard(currentPlayer, cardType);
                        // Effect 80 starts from the walker's cell, 60 pixels above its screen
                        // position, and drifts up.
                        spawnEffect((byte) 80, ((cursorCol - offsetX - 2) << 4) + 9, ((cursorRow - offsetY - 1) << 4) - 60);
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230").append(cardNames[cardType]).toString(), -1, true);
                        enqueueMessage(actionDialogs[currentPlayer][0][Math.abs(random.nextInt()) % actionDialogs[currentPlayer][0].length], currentPlayer, true);
                        finishTurn();
                        break;
                    }
                    case 12: {
                        // random card points, 10 to 50
                        int points = (Math.abs(random.nextInt()) % 5 + 1) * 10;
                        cardPoints[currentPlayer] += points;
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230\u70b9\u5377").append(points).append("\u70b9")
                                .toString(), -1, true);
                        enqueueMessage(actionDialogs[currentPlayer][0][Math.abs(random.nextInt()) % actionDialogs[currentPlayer][0].length], currentPlayer, true);
                        finishTurn();
                        break;
                    }
                    case 13:
                        // A controlled player gets the shop menu and finishTurn is not called here.
                        // Otherwise the purchase is automatic and the step ends at once.
                        if (humanTurn) {
                            openCardShop(currentPlayer);
                            break;
                        }
                        autoBuyCards(currentPlayer);
                        finishTurn();
                        break;
                    case 14:
                        // runRandomEvent returns false until the event has played out, so this
                        // step repeats each frame.
                        if (runRandomEvent(currentPlayer))
                            finishTurn();
                        break;
                    // Any other type, such as the hospital cell 10, ends the turn with nothing to
                    // do.
                    default:
                        finishTurn();
                        debugPrint("playerComplete() in default");
                        break;
                }
                break;
            case 4:
                handleLandEvent(g, HOUSE_LOT, walkerCell);
                break;
            case 5:
                handleLandEvent(g, BUSINESS_LOT, walkerCell);
                break;
        }
    }

    public void autoBuyCards(int player) {
        if (BoardGameCanvas.CHECKSUM3 != ChecksumTable.checksums[3])
            return;
        // A fresh random shop list is drawn, and one of each listed card is bought in list order
        // while the points last.
        collectCards(-1);
        for (int i = 0; i < shopCardCount; i++) {
            // A card is bought only while the points strictly exceed its price. With 100 points a
            // 100-point card is skipped. If addCard refuses the card, nothing is charged.
            if (cardPoints[player] - cardPrices[shopCardTypes[i]] > 0 && addCard(player, shopCardTypes[i]))
                cardPoints[player] -= cardPrices[shopCardTypes[i]];
        }
    }

    /**
     * Draws from eventIndexes until an event fits: 0, 4, 6, 8 and 9 always do, 1, 2, 3 and 7 need
     * a lot owned, and 5 needs an owned business of kind 1. Since some events always fit, the loop
     * ends.
     */
    public int pickRandomEvent(int player) {
        if (BoardGameCanvas.CHECKSUM6 != ChecksumTable.checksums[6])
            return 0;
        // draw until an event fits the player's situation
        while (true) {
            int event = eventIndexes[Math.abs(random.nextInt()) % eventIndexes.length];
            switch (event) {
                case 0:
                case 4:
                case 6:
                case 8:
                case 9:
                    return event;
                case 1:
                case 2:
                case 3:
                case 7:
                    if (buildCount[player] <= 0)
                        continue;
                    return event;
                case 5:
                    if (buildCount[player] <= 0)
                        continue;
                    for (int i = 0; i < buildings.length; i++) {
                        if (buildings[i][3] == player && buildings[i][0] == BUSINESS_LOT && buildings[i][5] == 1)
                            return event;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    public boolean runRandomEvent(int player) {
        if (BoardGameCanvas.CHECKSUM0 != ChecksumTable.checksums[0])
            return false;
        if (!messageShowing && !effectsActive) {
            // The first call only picks and announces; the event plays on later calls, after the
            // announcement has gone.
            if (randomEventStep == -1) {
                randomEventId = pickRandomEvent(player);
                enqueueMessage(eventTexts[randomEventId], -1, true);
                randomEventStep = 0;
                randomEventBuilding = -1;
                return false;
            }
            return playRandomEvent(player, randomEventId);
        }
        return false;
    }

    /**
     * Plays one step of an event per call and returns true once it reaches step 100, resetting the
     * event state.
     */
    public boolean playRandomEvent(int player, int event) {
        if (BoardGameCanvas.CHECKSUM6 != ChecksumTable.checksums[6])
            return false;
        switch (event) {
            case 0:
            case 9:
                switch (randomEventStep) {
                    case 0:
                        switch (event) {
                            case 0:
                                // Events 0 and 9 charge 3000 and 5000 to the bank (to = -1), and a
                                // bankruptcy shows effect 99.
                                if (payRent(player, 3000L, -1))
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                break;
                            case 9:
                                if (payRent(player, 5000L, -1))
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                break;
                            default:
                                break;
                        }
                        enqueueMessage(actionDialogs[player][1][Math.abs(random.nextInt()) % actionDialogs[player][1].length], player, true);
                        randomEventStep = 1;
                        break;
                    case 1:
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                switch (randomEventStep) {
                    case 0: {
                        int i;
                        // first building owned by the player
                        for (i = 0; i < buildings.length; i++) {
                            if (buildings[i][3] == player) {
                                randomEventBuilding = i;
                                randomEventStep = 1;
                                setMode(2);
                                break;
                            }
                        }
                        // pickRandomEvent checked buildCount, so a lot is expected here; when none
                        // is owned the program exits.
                        if (i == buildings.length) {
                            debugPrint("error in whichRndBuild = i;");
                            System.exit(0);
                        }
                        break;
                    }
                    case 1:
                        // The camera pans to the lot one cell per axis per frame in mode 2.
                        if (moveCursorTo(buildings[randomEventBuilding][1], buildings[randomEventBuilding][2]))
                            randomEventStep = 2;
                        break;
                    case 2:
                        // Event 1 shows the wind strip over the lot and event 3 an explosion;
                        // events 2 and 7 go straight on.
                        if (event == 1)
                            spawnEffect((byte) 101, ((buildings[randomEventBuilding][1] - offsetX - 2) << 4) - 52,
                                    ((buildings[randomEventBuilding][2] - offsetY - 1) << 4) - 72);
                        if (event == 3)
                            spawnEffect((byte) 100, (buildings[randomEventBuilding][1] - offsetX - 2 + 1) << 4,
                                    (buildings[randomEventBuilding][2] - offsetY - 1) << 4);
                        randomEventStep = 3;
                        break;
                    case 3:
                        // the building loses its owner
                        buildings[randomEventBuilding][3] = -1;
                        // Level 0 and kind -1 make it an empty lot again, so it no longer draws.
                        buildings[randomEventBuilding][4] = 0;
                        buildings[randomEventBuilding][5] = -1;
                        buildCount[player]--;
                        enqueueMessage(actionDialogs[player][1][Math.abs(random.nextInt()) % actionDialogs[player][1].length], player, true);
                        randomEventStep = 4;
                        break;
                    case 4:
                        focusOnPlayer(-1, player);
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 6:
            case 8:
                switch (randomEventStep) {
                    case 0:
                        switch (event) {
                            case 4:
                                // Events 4, 6 and 8 add 5000, 3000 and 10000 to the player's cash.
                                cash[player] += 5000L;
                                break;
                            case 6:
                                cash[player] += 3000L;
                                break;
                            case 8:
                                cash[player] += 10000L;
                                break;
                            default:
                                break;
                        }
                        enqueueMessage(actionDialogs[player][0][Math.abs(random.nextInt()) % actionDialogs[player][0].length], player, true);
                        randomEventStep = 1;
                        break;
                    case 1:
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (randomEventStep) {
                    case 0: {
                        int i;
                        for (i = 0; i < buildings.length; i++) {
                            // Event 5 targets the first owned business of kind 1 and charges 2000
                            // to the bank once the camera arrives.
                            if (buildings[i][3] == player && buildings[i][0] == BUSINESS_LOT && buildings[i][5] == 1) {
                                randomEventBuilding = i;
                                randomEventStep = 1;
                                setMode(2);
                                break;
                            }
                        }
                        if (i == buildings.length) {
                            debugPrint("error in whichRndBuild = i;");
                            System.exit(0);
                        }
                        break;
                    }
                    case 1:
                        if (moveCursorTo(buildings[randomEventBuilding][1], buildings[randomEventBuilding][2])) {
                            randomEventStep = 2;
                            enqueueMessage(actionDialogs[player][1][Math.abs(random.nextInt()) % actionDialogs[player][1].length], player, true);
                        }
                        break;
                    case 2:
                        if (payRent(player, 2000L, -1))
                            spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                        focusOnPlayer(-1, player);
                        randomEventStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (randomEventStep == 100) {
            randomEventBuilding = -1;
            randomEventStep = -1;
            return true;
        }
        return false;
    }

    // moves the cursor one tile toward (x, y), keeping the view inside the map
    public boolean moveCursorTo(int x, int y) {
        if (BoardGameCanvas.CHECKSUM2 != ChecksumTable.checksums[2])
            return false;
        // Camera and cursor move together by one cell per axis per call, so a target is reached
        // after as many calls as the larger of the two distances.
        if (cursorCol > x) {
            cursorCol--;
            offsetX--;
        }
        if (cursorCol < x) {
            cursorCol++;
            offsetX++;
        }
        if (cursorRow > y) {
            cursorRow--;
            offsetY--;
        }
        if (cursorRow < y) {
            cursorRow++;
            offsetY++;
        }
        // The camera stays within -2..(mapWidth - 2 - viewColumns). Example: width 30 and 11
        // columns give at most 17. The cursor itself is not clamped.
        if (offsetX < -2)
            offsetX = -2;
        if (offsetY < -1)
            offsetY = -1;
        if (offsetX + 2 + viewColumns > mapWidth)
            offsetX = (byte) (mapWidth - 2 - viewColumns);
        if (offsetY + 1 + viewRows > mapHeight)
            offsetY = (byte) (mapHeight - 1 - viewRows);
        return cursorCol == x && cursorRow == y;
    }

    /**
     * Sets up phase 5: a random shop list with "name price" labels, and the trader's own card list
     * for the sell tab.
     */
    public void openCardShop(int player) {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return;
        shopTab = 0;
        shopStep = 0;
        shopPlayer = player;
        phase = 5;
        collectCards(-1);
        if (shopCardCount > 0) {
            for (int i = 0; i < shopCardCount; i++) {
                shopItemLabels[i] = new StringBuffer().append(cardNames[shopCardTypes[i]]).append(" ").append(cardPrices[shopCardTypes[i]]).toString();
            }
        } else {
            enqueueMessage("\u4e70\u5361\u7247\u51fa\u9519", -1, true);
        }
        // heldCardTypeCount now describes the trader's list, which the sell tab shows.
        collectCards(shopPlayer);
        if (heldCardTypeCount > 0) {
            for (int i = 0; i < heldCardTypeCount; i++) {
                cardLines[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                        .toString();
            }
        }
    }

    public void refreshShopLists(int action, int index) {
        if (BoardGameCanvas.CHECKSUM3 != ChecksumTable.checksums[3])
            return;
        switch (action) {
            case 0:
                // remove the bought card from the shop list
                for (int i = index; i + 1 < shopCardCount; i++) {
                    shopCardTypes[i] = shopCardTypes[i + 1];
                    shopItemLabels[i] = shopItemLabels[i + 1];
                }
                // A bought card leaves the list, so each listed card can be bought once per visit.
                shopCardCount--;
                collectCards(shopPlayer);
                if (heldCardTypeCount > 0) {
                    for (int i = 0; i < heldCardTypeCount; i++) {
                        cardLines[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                                .toString();
                    }
                }
                break;
            case 1:
                collectCards(shopPlayer);
                if (heldCardTypeCount > 0) {
                    for (int i = 0; i < heldCardTypeCount; i++) {
                        cardLines[i] = new StringBuffer().append(cardNames[heldCardTypes[i]]).append("\u00d7").append(cardCounts[shopPlayer][heldCardTypes[i]])
                                .toString();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phase 5: draws the shop each frame and trades on a chosen row. It returns true once the
     * goodbye message has gone, which lets drawGame end the turn.
     */
    public boolean paintShop(Graphics g) {
        if (CHECKSUM6 != ChecksumTable.checksums[6]) {
            return false;
        }
        final int marginX = 11;
        final int itemIconW = 28;
        final int boxPadY = 4;

        final int iconPadding = 3;
        final int sectionGap = 5;
        final int textIndent = 15;

        int boxY = 7;
        // The header box holds two text lines: with lineHeight 20 it is 40 + 12 = 52 pixels tall.
        int boxHeight = (lineHeight * 2) + (boxPadY * 3);
        int chosen = -1;
        g.setClip(0, 0, (screenWidth), (screenHeight));

        g.drawImage(panelBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xFFFF00);
        // 画点券背景
        drawTiledPanel(g, marginX, boxY, screenWidth - marginX * 2, boxHeight, true);
        g.drawImage(portraitImages[shopPlayer], marginX + iconPadding, boxY + iconPadding, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff0000);

        g.drawString(playerNames[shopPlayer], marginX + iconPadding + itemIconW + iconPadding + textIndent, boxY + boxPadY, Graphics.TOP | Graphics.LEFT);
        g.drawString("点券 " + cardPoints[shopPlayer], marginX + iconPadding + itemIconW + iconPadding + textIndent, boxY + boxPadY * 2 + lineHeight, Graphics.TOP | Graphics.LEFT);

        boxY += boxHeight + sectionGap;

        g.setColor(0xFFFF00);
        // shopTab is 0 or 1 and picks the left or right half as the highlighted tab; any other
        // value moves the highlight outside the panel.
        g.fillRect(marginX + shopTab * (screenWidth - marginX * 2) / 2, boxY, (screenWidth - marginX * 2) / 2, lineHeight + (boxPadY * 2));
        // 画选项卡背景
        drawTiledPanel(g, marginX, boxY, screenWidth - marginX * 2, lineHeight + (boxPadY * 2), true);
        g.setColor(0xff0000);
        g.drawString(shopTabLabels[0], marginX + (screenWidth - marginX * 2) / 4, boxY + boxPadY, Graphics.LEFT | Graphics.TOP);
        g.drawString(shopTabLabels[1], marginX + (screenWidth - marginX * 2) / 4 * 3, boxY + boxPadY, Graphics.LEFT | Graphics.TOP);

        boxY += boxPadY + lineHeight * 1 + (boxPadY * 1) + sectionGap;

        if (shopTab == 0) {
            if (shopCardCount > 0) {

                chosen = drawMenu(true, g, shopCardCount, // 道具个数
                        shopItemLabels,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        marginX, boxY, true, false);
                if (chosen >= 0 && messageShowing == false) {
                    // The price comes through shopCardTypes, so menu row and card id can differ; the
                    // row is never used as the card id.
                    if (cardPoints[shopPlayer] - cardPrices[shopCardTypes[chosen]] < 0) {
                        enqueueMessage("对不起，你的点券不够", -1, true);
                    } else {
                        // The card is added before points are taken, so a full card slot costs
                        // nothing; removeCard runs only after both succeed, keeping shopCardTypes and
                        // the menu rows in step.
                        if (addCard(shopPlayer, shopCardTypes[chosen])) {
                            cardPoints[shopPlayer] -= cardPrices[shopCardTypes[chosen]];
                            refreshShopLists(0, chosen);
                        } else {
                            enqueueMessage("对不起，你的" + cardNames[shopCardTypes[chosen]] + "已满", -1, true);
                        }

                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        marginX, boxY, true, false);
            }

        } else if (shopTab == 1) {
            if (heldCardTypeCount > 0) {
                chosen = drawMenu(true, g, heldCardTypeCount, // 道具个数
                        cardLines,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        marginX, boxY, true, false);
                if (chosen >= 0 && messageShowing == false) {
                    if (removeCard(shopPlayer, heldCardTypes[chosen])) {
                        // Selling returns two thirds of the price, dividing first: 50 gives 50 / 3
                        // * 2 = 32, and 30 gives 20.
                        cardPoints[shopPlayer] += cardPrices[heldCardTypes[chosen]] / 3 * 2;
                        refreshShopLists(1, chosen);
                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        marginX, boxY, true, false);
            }
        }

        drawSoftKeys(g, "确定", "返回", 0);

        // Tab and quit keys are ignored while messageShowing is set, so a pending message is not skipped
        // over. Left and right switch tabs, -7 starts leaving.
        if (messageShowing == false) {
            switch (keyAction) {
            case FullCanvas.KEY_LEFT_ARROW:
                shopTab = 0;
                menuLayoutReady = false;
                break;
            case FullCanvas.KEY_RIGHT_ARROW:
                shopTab = 1;
                menuLayoutReady = false;
                break;
            case FullCanvas.KEY_SOFTKEY2:
                shopStep = 2;
                menuLayoutReady = false;
                break;
            default:
                break;
            }
        }
        // shopStep 0 queues the welcome once and moves on to 1; 2 queues the farewell and jumps
        // to 999, so each message is queued only once.
        switch (shopStep) {
        case 0:
            enqueueMessage("欢迎来到卡片商店，" + "请选择所要兑换的卡片", -1, true);
            shopStep++;
            break;
        case 2:
            enqueueMessage("谢谢你的惠顾，欢迎下次再来", -1, true);
            shopStep = 999;
            break;
        default:
            break;
        }

        // The shop closes only after messageShowing clears, so the farewell message is shown before the
        // caller leaves.
        if (shopStep == 999 && messageShowing == false) {
            menuLayoutReady = false;
            return true;
        } else {
            return false;
        }

    }

    public void finishTurn() {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // Phase 10 ends the go once messages and effects have cleared; see drawGame.
        phaseStep = 0;
        phase = 10;
    }

    public void nextTurn() {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        // Steps round the turn order in turnOrder, skipping players whose activePlayers entry is
        // false. playerCount must be above zero and at least one listed player must be active, or
        // this loop does not end.
        do {
            turnIndex = (byte)(++turnIndex % playerCount);
            currentPlayer = turnOrder[turnIndex];

        } while (!activePlayers[currentPlayer]);
        // A nonzero playerStates[7] marks a waiting player and playerStates[8] counts down once per turn. Set to
        // 3, it passes 2, 1, 0, -1 and clears on the fourth turn.
        if (playerStates[currentPlayer][7] != 0) {
            playerStates[currentPlayer][8]--;
            if (playerStates[currentPlayer][8] < 0) {
                playerStates[currentPlayer][7] = 0;
            }
        }
        // humanTurn is true only for the player at turnOrder[0]; for every other player the menus
        // below are skipped and a fixed choice is made.
        if (currentPlayer == turnOrder[0]) {
            humanTurn = true;
        } else {
            humanTurn = false;
        }
        phaseStep = 0;
        phase = 0;
    }

    public void handleLandEvent(Graphics g, int lotType, int cellIndex) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        // landEventStep -1 means a new land event. Owner, level and land are read once here and kept
        // in fields until the reset at the end, so an upgrade below does not change anchor2 for
        // this event.
        if (landEventStep == -1) {
            landCellIndex = cellIndex;
            landIndex = routeCells[landCellIndex][5];
            landOwner = buildings[landIndex][3];
            landLevel = buildings[landIndex][4];
            landEventSubStep = 0;
            landEventStep++;
        }
        // Lot type 20 prices buying and upgrading from landPrices. Lot type 21 prices buying from
        // businessPrices, asks for a building type and charges rent by that type. Any other lot type only
        // reaches the reset at the end.
        switch (lotType) {
        case HOUSE_LOT:
            switch (landEventStep) {
            case 0:
                // 空地
                if (landOwner < 0) {
                    landEventStep = 1;
                } else if (landOwner == currentPlayer) {
                    // 自己的地
                    if (landLevel < landPrices.length - 1) {
                        // 可以升级
                        landEventStep = 2;
                    } else {
                        // 不可升级
                        landEventStep = 100;
                    }
                } else {
                    // 别人的土地
                    landEventStep = 3;
                }
                break;
            case 1:
                switch (landEventSubStep) {
                case 0:
                    // The price is indexed by the lot's current level. An unowned lot keeps the
                    // level it had under a bankrupt owner, so its price rises with that level.
                    if (cash[currentPlayer] - landPrices[landLevel] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        landEventStep = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + landPrices[landLevel] + "元", -1, true);
                        landEventSubStep = 1;
                    }
                    break;
                case 1:
                    if (messageShowing == false) {
                        byte select;
                        if (humanTurn) {
                            select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            // The CPU buys whenever it can pay.
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            landEventStep = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer]++;
                            cash[currentPlayer] -= landPrices[landLevel];
                            buildings[landIndex][3] = currentPlayer;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                            }

                            enqueueMessage("恭喜你获得土地一块!", -1, true);
                            landEventStep = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!升级
                switch (landEventSubStep) {
                case 0:
                    if (cash[currentPlayer] - landPrices[landLevel] < 0) {
                        enqueueMessage("你的钱不够升级!", -1, true);
                        landEventStep = 100;
                    } else {
                        enqueueMessage("是否升级此地? " + landPrices[landLevel] + "元", -1, true);
                        landEventSubStep = 1;
                    }
                    break;
                case 1:
                    if (messageShowing == false) {
                        byte select;
                        if (humanTurn) {
                            select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            // The CPU upgrades whenever it can pay; the level cap was already
                            // checked at step 0.
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            landEventStep = 100;
                        }
                        if (select == 0) {
                            cash[currentPlayer] -= landPrices[landLevel];
                            buildings[landIndex][4]++;
                            landEventStep = 100;
                        }
                    }
                    break;
                }
                break;
            case 3:// 别人的地!!
                switch (landEventSubStep) {
                case 0:
                    // Rent comes from landRents at the lot's level: a level-2 house charges 600.
                    enqueueMessage("此地为" + playerNames[landOwner] + "所有,"
                            + "请付" + landRents[landLevel] + "元",
                            -1, true);
                    landEventSubStep = 1;
                    break;
                case 1:
                    if (messageShowing == false) {
                        // Card id 8 is the free card. Players other than turnOrder[0] use it
                        // without being asked.
                        if (hasCard(currentPlayer, 8)) {
                            //有免费卡
                            if (humanTurn) {
                                enqueueMessage("是否使用免费卡?", -1, true);
                                landEventSubStep = 2;
                            } else {

                                spendCard(currentPlayer, 8);
                                landEventStep = 100;
                            }
                        } else {
                            //掉钱
                            if (payRent(currentPlayer, landRents[landLevel], landOwner)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            landEventStep = 100;
                        }
                    }
                    break;
                case 2:
                    if (messageShowing == false) {
                        byte select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                buttonLabels,// 菜单标签
                                2, // 变化颜色的菜单的下标
                                30, 50, true, true);
                        if (select == -1 || select == 1) {
                            //掉钱
                            if (payRent(currentPlayer, landRents[landLevel], landOwner)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            landEventStep = 100;
                        } else if (select == 0) {
                            //使用免费卡
                            spendCard(currentPlayer, 8);
                            landEventStep = 100;
                        }

                    }
                    break;
                }
                break;
            }
            break;
        case BUSINESS_LOT:
            switch (landEventStep) {
            case 0:
                // 空地
                if (landOwner < 0) {
                    landEventStep = 1;
                } else if (landOwner == currentPlayer) {
                    // 自己的地
                    landEventStep = 100;
                } else {
                    // 别人的土地
                    landEventStep = 3;
                }
                break;
            case 1:
                switch (landEventSubStep) {
                case 0:
                    // A business is priced from businessPrices at its level, so a new one at level
                    // 0 costs 600.
                    if (cash[currentPlayer] - businessPrices[landLevel] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        landEventStep = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + businessPrices[landLevel] + "元", -1, true);
                        landEventSubStep = 1;
                    }
                    break;
                case 1:
                    if (messageShowing == false) {
                        byte select;
                        if (humanTurn) {
                            select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            landEventStep = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer]++;
                            cash[currentPlayer] -= businessPrices[landLevel];
                            buildings[landIndex][3] = currentPlayer;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                                // Only a level-0 business asks for a kind; one that kept its level
                                // from a bankrupt owner keeps its kind as well.
                                enqueueMessage("请选择建盖类型", -1, true);
                                landEventSubStep = 2;
                            } else {
                                landEventStep = 100;
                            }
                        }
                    }
                    break;
                case 2:// 选择建房
                    if (messageShowing == false) {
                        byte select;
                        if (humanTurn) {
                            select = drawMenu(true, g, buildingNames.length, // 道具个数
                                    buildingNames,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, false);
                        } else {
                            // Players other than turnOrder[0] get a random building type.
                            select = (byte) (Math.abs(random.nextInt()) % (buildingNames.length));
                        }
                        if (select >= 0 && select < buildingNames.length) {
                            buildings[landIndex][5] = select;
                            landEventStep = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!
                landEventStep = 100;
                break;
            case 3:// 别人的地!!
                // Rent depends on the building type in buildings[landIndex][5]: type 0 charges per
                // day of stay, type 1 a random multiple. Any other type leaves landEventStep at 3.
                switch (buildings[landIndex][5]) {
                case 0:
                    switch (landEventSubStep) {
                    case 0:
                        // The stay is 1 to 6 days and the rent is businessRents times days: value 200
                        // for 4 days costs 800.
                        hotelStayDays = (byte) (Math.abs(random.nextInt()) % 6 + 1);
                        enqueueMessage(playerNames[landOwner] + "的" + buildingNames[0] + "进来休息" + hotelStayDays + "天",
                                -1, true);
                        // Example: a level-1 business (800) for 3 days costs 2400.
                        enqueueMessage("付给" + playerNames[landOwner] + hotelStayDays * businessRents[landLevel] + "元", -1, true);
                        landEventSubStep = 1;
                        break;
                    case 1:
                        if (messageShowing == false) {
                            if (hasCard(currentPlayer, 8)) {
                                //有免费卡
                                if (humanTurn) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    landEventSubStep = 2;
                                } else {

                                    spendCard(currentPlayer, 8);
                                    landEventStep = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer, businessRents[landLevel] * hotelStayDays, landOwner)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    playerStates[currentPlayer][8] = hotelStayDays;
                                    playerStates[currentPlayer][7] = 3;
                                }
                                landEventStep = 100;
                            }
                        }
                        break;
                    case 2:
                        if (messageShowing == false) {
                            byte select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer, businessRents[landLevel] * hotelStayDays, landOwner)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    playerStates[currentPlayer][8] = hotelStayDays;
                                    playerStates[currentPlayer][7] = 3;
                                }
                                landEventStep = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                spendCard(currentPlayer, 8);
                                landEventStep = 100;
                            }

                        }
                        break;
                    }
                    break;
                case 1:
                    switch (landEventSubStep) {
                    case 0:
                        // rentMultiplier is kept in a field because the payment happens in a later call;
                        // it is reset to 0 only at the end.
                        rentMultiplier = Math.abs(random.nextInt()) % 6 + 1;
                        // Example: a multiple of 4 at level 1 charges 4 * 800 = 3200.
                        enqueueMessage(playerNames[landOwner] + "的" + buildingNames[1] + "你的消费倍数为" + rentMultiplier + ",付给" + playerNames[landOwner] + rentMultiplier * businessRents[landLevel] + "元",
                                -1, true);
                        landEventSubStep = 1;
                        break;
                    case 1:
                        if (messageShowing == false) {
                            if (hasCard(currentPlayer, 8)) {
                                //有免费卡
                                if (humanTurn) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    landEventSubStep = 2;
                                } else {

                                    spendCard(currentPlayer, 8);
                                    landEventStep = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer, businessRents[landLevel] * rentMultiplier, landOwner)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                landEventStep = 100;
                            }
                        }
                        break;
                    case 2:
                        if (messageShowing == false) {
                            byte select = drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer, businessRents[landLevel] * rentMultiplier, landOwner)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                landEventStep = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                spendCard(currentPlayer, 8);
                                landEventStep = 100;
                            }

                        }
                        break;
                    }
                    break;
                }
                break;
            }
            break;
        }
        // Reset waits until messageShowing clears, so the last message of the event is shown while the land
        // fields stay valid.
        if (landEventStep == 100 && messageShowing == false) {
            landEventStep = -1;
            landEventSubStep = 0;
            landOwner = -1;
            landLevel = 0;
            landIndex = -1;
            landCellIndex = -1;
            // The turn ends here rather than in rollAndMove, which stays at step 4 or 5 until this
            // reset.
            finishTurn();
            rentMultiplier = 0;
        }

    }

    /**
     * Moves money from one player to another, or to the bank when to is outside 0..3, and handles
     * bankruptcy. Returns true when the payer went bankrupt.
     */
    public boolean payRent(int from, long money, int to) {
        if (CHECKSUM1 != ChecksumTable.checksums[1]) {
            return false;
        }

        // A payer who cannot cover the sum pays everything. Owing exactly the whole balance counts
        // too: 500 owed from 500 leaves 0 and bankrupts.
        if (cash[from] <= money) {
            money = cash[from];
        }
        cash[from] -= money;
        if (to >= 0 && to < 4) {
            cash[to] += money;
        }

        if (cash[from] <= 0) {
            //禁掉
            cash[from] = 0;
            activePlayers[from] = false;
            // playersLeft is taken down once per bankrupt player; this method does not stop it
            // going below zero.
            playersLeft--;
            // The bankrupt player's mark leaves the board: the walker's cell for the current
            // player, the stored cell for the others.
            setPlayerPresence(false, (byte) from, from == currentPlayer ? walkerCell : playerStates[from][0]);
            //将其房子变为无主
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i][3] == from) {
                    // The lots keep their level and kind, so they still draw, and anyone landing
                    // there may buy them.
                    buildings[i][3] = -1;
                }

            }
            //破产
            return true;
        } else {
            return false;
        }
    }


    /**
     * Drives one tick of the card-play state machine. phaseStep moves 0 → 1 → 2, and some cards
     * pass through 70 and 80 before 100. Mode 100 resets the card state and returns to 0, which
     * rebuilds the current player's card list on the next tick.
     */
    public void playHumanCard(Graphics g) {

        // The method does nothing unless the static CHECKSUM6 still equals
        // ChecksumTable.checksums[6]. Every public method here has a guard of this kind.
        if (CHECKSUM6 != ChecksumTable.checksums[6]) {
            return;
        }
        switch (phaseStep) {

// ─── MODE 0: 打开新的卡组 ───────────────────────────────────
            case 0:
                cardStep = 0;
                targetPlayer = -1;
               // collectCards refills heldCardTypes with the current player's cards; modes 1 and 2
               // index it by menu row.
               collectCards(currentPlayer);
                // 如果有可用卡片，构建选项并进入选择模式
                if (heldCardTypeCount > 0) {
                    // 构建本回合显示的选项
                    for (int i = 0; i < heldCardTypeCount; i++) {
                        cardLines[i] = cardNames[heldCardTypes[i]] + " × " + cardCounts[currentPlayer][heldCardTypes[i]];
                    }
                    phaseStep = 1; // 进入模式 1（选择/使用卡片）
                } else {
                    // 没有可用卡片 — 消息并返回
                    enqueueMessage("无可用卡片!", -1,true);
                    phaseStep = 100; // 跳过到结束模式
                }
                break;

// ─── MODE 1: 选择一张牌 ────────────────────────────
            case 1:

                if (messageShowing) break;

                // Accept and cancel are both on: -1 leaves card play and -2 means nothing has been
                // chosen yet.
                byte actionResult = drawMenu(true, g, heldCardTypeCount, cardLines, 4, 10, 40, true, true);

                if (actionResult == -1) {
                    // 取消菜单
                    phaseStep = 100;
                }
                else if (actionResult >= 0) {
                    // 缓存选择的卡片数据
                    cardUser = currentPlayer;
                    playedCard = heldCardTypes[actionResult];
                    phaseStep = 2;
                    enqueueMessage(actionPrompts[playedCard][0][cardUser],
                            cardUser, true);
                }
                break;

// ─── MODE 2: 效果选择处理 ────────────────────────────────
            case 2:
                if (messageShowing) break;

                switch (playedCard) {
                    case 2:
                        // A negative pointerMode hands control to setMode(0) instead of moving the
                        // target cursor.
                        if (pointerMode < 0) {
                            setMode(0);
                        } else {
                            // 移动到目标格子，如果确认则放置
                            switch (moveTargetCursor()) {
                                 case 0:
                                    phaseStep = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    // 生成效果后进入范围效果模式
                                    phaseStep = 70;
                                    // The count drops as soon as the target is confirmed. The
                                    // effect for card id 2 is the falling missile, whose landing
                                    // spawns the explosion.
                                    cardCounts[cardUser][playedCard]--;
                                    spawnEffect(playedCard,
                                            (cursorCol - offsetX - 2+1) * tileW,
                                            (cursorRow - offsetY - 1) * tileH);
                                    break;
                            }
                        }
                        break;

                    case 3:
                    case 0:
                        if (pointerMode < 0) {
                            setMode(0);
                        } else {
                            switch (moveTargetCursor()) {
                                case 0:
                                    phaseStep = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    if (assignPiece(routeIndexByCell[cursorRow * mapWidth + cursorCol], playedCard)) { //检测是否能在格子上放
                                        phaseStep = 100;

                                        cardCounts[cardUser][playedCard]--;
                                    } else {
                                        enqueueMessage(cardNames[playedCard] + "不能在此添加", -1,true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 1:
                        // Cancel returns to the card list; picking face i walks i + 1 steps
                        // without a roll.
                        byte option = drawMenu(true, g, diceFaceLabels.length, diceFaceLabels, 4, 30, 50, true, true);
                        if (option==-1) phaseStep = 1;
                        if (option >= 0 && option < diceFaceLabels.length) {
                            phase = 3;
                            phaseStep = 1;
                            stepsLeft =  (byte) (option + 1);
                            // The decrement must come before cardUser and playedCard are reset,
                            // because both index cardCounts.
                            cardCounts[cardUser][playedCard]--;
                            cardUser=-1;
                            playedCard=-1;
                        }
                        break;

                    case 4:
                        // Card 4 walks zero steps, so the landing step runs on the current cell.
                        phase = 3;
                        phaseStep = 1;
                        stepsLeft = 0;
                        cardCounts[cardUser][playedCard]--;
                        cardUser=-1;
                        playedCard=-1;
                        break;

                    case 5:
                        if (pointerMode < 0) {
                            setMode(0);
                        } else {
                            switch (moveTargetCursor()) {
                                case 0:
                                    phaseStep = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean cardMatch = false;
                                    // Negative or out-of-range routeIndexByCell values have no card
                                    // definition and are skipped before indexing routeCells.
                                    if (routeIndexByCell[cursorRow * mapWidth + cursorCol] >= 0 && routeIndexByCell[cursorRow * mapWidth + cursorCol] < routeCells.length) {
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (playerStates[0][7] == 0)) {
                                            // Every free player on the cell turns round, the user
                                            // included.
                                            reverseDirection(0);
                                            enqueueMessage(actionPrompts[playedCard][1][0], 0, true);
                                            cardMatch = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (playerStates[1][7] == 0)) {
                                            reverseDirection(1);
                                            enqueueMessage(actionPrompts[playedCard][1][1], 1, true);
                                            cardMatch = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (playerStates[2][7] == 0)) {
                                            reverseDirection(2);
                                            enqueueMessage(actionPrompts[playedCard][1][2], 2, true);
                                            cardMatch = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (playerStates[3][7] == 0)) {
                                            reverseDirection(3);
                                            enqueueMessage(actionPrompts[playedCard][1][3], 3, true);
                                            cardMatch = true;
                                        }
                                    }
                                    if (cardMatch) {
                                        phaseStep = 100;
                                        cardCounts[cardUser][playedCard]--;
                                    } else {
                                        enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 6:
                        if (pointerMode < 0) {
                            // Unlike the other cards, a negative pointerMode here calls setMode(1).
                            setMode(1);
                        } else {
                            switch (stepToNext()) {
                                default:
                                    break;
                                case 0:
                                    // The scout clears any piece on each cell it reaches; presence
                                    // bits stay put because pointerMode is 1.
                                    routeCells[walkerCell][4] = -1;

                                    break;
                                case 1:
                                    routeCells[walkerCell][4] = -1;
                                    // Mode 80 then waits, and mode 100 restores the walker to the
                                    // player's stored position.
                                    phaseStep = 80;
                                    cardCounts[cardUser][playedCard]--;
                                    break;
                            }
                        }
                        break;

                    // 向格子上的其他玩家收取费用
                    case 7:
                        if (pointerMode < 0) {
                            setMode(0);
                        } else {
                            switch (moveTargetCursor()) {
                                case 0:
                                    phaseStep = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean charged = false;
                                    if (routeIndexByCell[cursorRow * mapWidth + cursorCol] >= 0 && routeIndexByCell[cursorRow * mapWidth + cursorCol] < routeCells.length) {
                                        // Same charge as the CPU path: a fifth of the cash of each
                                        // free player on the cell other than the user, unless they
                                        // hold card 8.
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (playerStates[0][7] == 0) && currentPlayer != 0) {
                                            enqueueMessage("收取" + playerNames[0] + cash[0] / 5L + "元", -1, true);
                                            if (hasCard(0, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                spendCard(0, 8);
                                            } else {
                                                if (payRent(0, cash[0] / 5L, currentPlayer)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[playedCard][1][0], 0, true);
                                            }
                                            charged = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (playerStates[1][7] == 0) && currentPlayer != 1) {
                                            enqueueMessage("收取" + playerNames[1] + cash[1] / 5L + "元", -1, true);
                                            if (hasCard(1, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                spendCard(1, 8);
                                            } else {
                                                if (payRent(1, cash[1] / 5L, currentPlayer)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[playedCard][1][1], 1, true);
                                            }
                                            charged = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (playerStates[2][7] == 0) && currentPlayer != 2) {
                                            enqueueMessage("收取" + playerNames[2] + cash[2] / 5L + "元", -1, true);
                                            if (hasCard(2, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                spendCard(2, 8);
                                            } else {
                                                if (payRent(2, cash[2] / 5L, currentPlayer)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[playedCard][1][2], 2, true);
                                            }
                                            charged = true;
                                        }
                                        if ((routeCells[routeIndexByCell[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (playerStates[3][7] == 0) && currentPlayer != 3) {
                                            enqueueMessage("收取" + playerNames[3] + cash[3] / 5L + "元", -1, true);
                                            if (hasCard(3, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                spendCard(3, 8);
                                            } else {
                                                if (payRent(3, cash[3] / 5L, currentPlayer)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[playedCard][1][3], 3, true);
                                            }
                                            charged = true;
                                        }
                                    }
                                    if (charged) {
                                        phaseStep = 100;
                                        cardCounts[cardUser][playedCard]--;
                                    } else {
                                        enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 8:
                        // Card 8 acts only when rent or a charge is due, so choosing it here
                        // returns to the list.
                        enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1, true);
                        phaseStep = 1;
                        break;
                    // 从格子上的其他玩家处抽取一张卡片
                    case 9:
                        if (messageShowing) break;
                        if (pointerMode < 0) {
                            setMode(0);
                        } else {
                            // cardStep is the step here. 0 picks the target cell and
                            // 1 picks which card to take. Mode 0 resets it.
                            switch (cardStep) {
                                // 未选择玩家
                                case 0:
                                    switch (moveTargetCursor()) {
                                        case 0:
                                            phaseStep = 1;
                                            setMode(-1);
                                            break;
                                        case 1:
                                            findValidTargets(cursorCol, cursorRow);
                                            if (targetFlags[0] == false) {
                                                enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1,true);
                                            } else {
                                                byte i;
                                                // targetFlags[i] stands for player i-1. The
                                                // lowest-numbered player other than the current one
                                                // becomes the target.
                                                for (i = 1; i < targetFlags.length; i++) {
                                                    if (targetFlags[i] && (currentPlayer != i - 1)) {
                                                        // This refills heldCardTypes and heldCardTypeCount with the target's
                                                        // cards, which replaces the current player's list.
                                                        // Mode 0 rebuilds the current player's list later.
                                                        collectCards(i - 1);
                                                        if (heldCardTypeCount > 0) {
                                                            // 构建本回合显示的选项
                                                            for (int j = 0; j < heldCardTypeCount; j++) {
                                                                cardLines[j] = cardNames[heldCardTypes[j]] + " × " + cardCounts[i - 1][heldCardTypes[j]];
                                                            }
                                                            cardStep = 1;
                                                            targetPlayer= (byte)(i-1);
                                                        } else {
                                                            // 没有可用卡片 — 消息并返回循环
                                                            enqueueMessage(playerNames[i- 1] + "没有卡片!" , -1  ,true);
                                                            setMode(-1);
                                                            phaseStep = 0;
                                                        }
                                                        break; // 找到第一个就结束
                                                    }
                                                }
                                                if (i == targetFlags.length)
                                                    enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1, true);
                                            }
                                            break;
                                    }
                                    break;

                                // 选择要抽取的卡片
                                case 1:
                                    byte actionResult3 = drawMenu(true, g, heldCardTypeCount, cardLines, 4, 45, 58, true, true);
                                    if (actionResult3 == -1) {
                                        phaseStep = 0; // 取消就返回
                                        setMode(-1);
                                    } // 确认
                                    else if (actionResult3 >= 0) {
                                        // The played card leaves the current player first. The
                                        // chosen card then moves from the target to the current
                                        // player, and heldCardTypes still holds the target's list at
                                        // this point.
                                        removeCard(cardUser, playedCard);
                                        addCard(cardUser, heldCardTypes[actionResult3]);
                                        removeCard(targetPlayer, heldCardTypes[actionResult3]);
                                        enqueueMessage(actionPrompts[playedCard][1][targetPlayer], targetPlayer, true);
                                        phaseStep = 100; // 跳过到结束模式
                                    }
                                    break;
                            }

                        }
                        break;

                    // 建筑交互
                    case 10:
                        if (messageShowing) break;

                        switch (cardStep) {
// 第一步: 检查建筑
                            case 0:
                                // Card 10 acts on the lot beside the walker's cell; only road
                                // types 0 to 2 front a lot.
                                switch (routeCells[walkerCell][3]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        byte index = routeCells[walkerCell][5];
                                        if (index>=0&&index < buildings.length ) {
                                            if (buildings[index][3] != cardUser) {
                                                if (buildings[index][0] ==  HOUSE_LOT) {
                                                        if (buildings[index][3] == -1) {
                                                            buildings[index][3] = cardUser;
                                                            buildCount[cardUser]++;
                                                            if(buildings[index][4]==0)   buildings[index][4]++;
                                                            removeCard(cardUser, playedCard);
                                                            phaseStep = 100; // 跳过到结束模式

                                                        } else {
                                                            // Taking an owned house moves one lot between the
                                                            // two owners' counts and keeps its level.
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = cardUser;

                                                                buildCount[cardUser]++;
                                                                removeCard(cardUser, playedCard);
                                                                phaseStep = 100; // 跳过到结束模式

                                                        }
                                                } else if (buildings[index][0] == BUSINESS_LOT) {

                                                        if (buildings[index][3] >=0) { // 如果该地属于某人，改为当前玩家
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = cardUser;
                                                            buildCount[cardUser]++;
                                                            removeCard(cardUser, playedCard);
                                                            phaseStep = 100; // 跳过到结束模式

                                                        } else {   // 无人所属时需要选择建盖类型
                                                                enqueueMessage("请选择建盖类型", -1,true);
                                                                cardStep = 1;
                                                            }
                                                }else{
                                                    enqueueMessage( (cardNames[playedCard] + "不能在此使用"), -1  ,true); phaseStep = 1;
                                                }
                                            }else{
                                               enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1,true);phaseStep = 1;
                                            }
                                        }else{
                                           enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1  ,true); phaseStep = 1;
                                        }
                                        break;
                                    default:
                                        enqueueMessage((cardNames[playedCard] + "不能在此使用"), -1 ,true);phaseStep = 1;
                                }
                                break;

// 第二步: 选择建盖类型
                            case 1:
                                if (!messageShowing) {
                                    byte buildingIndex =  routeCells[walkerCell][5] ;
                                    byte buildOption ;

                                    // When humanTurn is true, the player picks from a menu.
                                    // Otherwise a random index from 0 to length-1 is used.
                                    if (humanTurn) {
                                        buildOption = drawMenu(true, g, buildingNames.length, buildingNames, 2, 30, 50,
                                                true, false);
                                    }else{
                                        buildOption = (byte) (Math.abs(random.nextInt()) % buildingNames.length );
                                    }


                                    if (buildOption >= 0 && buildOption < buildingNames.length) {
                                        // buildingIndex is the same building index that step 0 already
                                        // range-checked.
                                        buildings[buildingIndex][5] = buildOption;
                                        buildings[buildingIndex][3] = cardUser;
                                        if(buildings[buildingIndex][4]==0)   buildings[buildingIndex][4]++;
                                        buildCount[cardUser]++;
                                        removeCard(cardUser, playedCard);
                                        phaseStep = 100;
                                    }

                                }
                                break;
                        }
                        break;

                }
                break;

// ─── MODE 70: 范围效果 ──────────────────
            case 70:
                // Waits until the effect started in mode 2 shows no message and effectsActive is clear. Switching
                // to 80 first makes the area effect apply exactly once.
                if (messageShowing || effectsActive) break;
                phaseStep = 80;
                switch (playedCard) {
                    case 2:
                        // 遍历以光标为起点、斜向步进的 3x3 格子
                        int baseCol = cursorCol;
                        // Row r and column c of the block sit at (cursorCol - 2r + 2c, cursorRow -
                        // 2 + r + c), a 3x3 diamond centred on the cursor at r = c = 1. With the
                        // cursor at (10,8) its corners are (10,6), (14,8), (6,8) and (10,10).
                        int baseRow = cursorRow - 2;
                        for (int row = 0; row < 3; row++) {
                            int col = baseCol;
                            int cellRow = baseRow;
                            for (int column = 0; column < 3; column++) {
                                // 忽略超出地图边界的格子
                                if (col < 0 || col >= mapWidth || cellRow < 0 || cellRow >= mapHeight) {
                                  col += 2;
                                  cellRow++;
                                  continue;
                                }
                                int cellIdx = cellRow * mapWidth + col;
                                if (routeIndexByCell[cellIdx] >= 0 && routeIndexByCell[cellIdx] < routeCells.length) {
                                    // Bit 1<<p of routeCells[n][9] marks player p on this cell. A
                                    // hit player gets playerStates[p][7] = 1, which also keeps every
                                    // other card that checks playerStates[p][7] == 0 from targeting them.
                                    routeCells[routeIndexByCell[cellIdx]][4] = -1;
                                    if ((routeCells[routeIndexByCell[cellIdx]][9] & 1) == 1 && playerStates[0][7] == 0) {
                                        // The hit player's mark moves to the hospital cell. If
                                        // that is the user, mode 100's setMode(-1) reloads the
                                        // walker from this new slot.
                                        setPlayerPresence(false, (byte) 0, (routeIndexByCell[cellIdx]));
                                        playerStates[0][7] = 1;
                                        playerStates[0][8] = 3;
                                        movePlayerTo((byte) 0, hospitalCell);
                                        enqueueMessage(actionPrompts[playedCard][1][0], 0, true);
                                    }
                                    if ((routeCells[routeIndexByCell[cellIdx]][9] & 2) == 2 && playerStates[1][7] == 0) {
                                        setPlayerPresence(false, (byte) 1, (routeIndexByCell[cellIdx]));
                                        playerStates[1][7] = 1;
                                        playerStates[1][8] = 3;
                                        movePlayerTo((byte) 1, hospitalCell);
                                        enqueueMessage(actionPrompts[playedCard][1][1], 1, true);
                                    }
                                    if ((routeCells[routeIndexByCell[cellIdx]][9] & 4) == 4 && playerStates[2][7] == 0) {
                                        setPlayerPresence(false, (byte) 2, (routeIndexByCell[cellIdx]));
                                        playerStates[2][7] = 1;
                                        playerStates[2][8] = 3;
                                        movePlayerTo((byte) 2, hospitalCell);
                                        enqueueMessage(actionPrompts[playedCard][1][2], 2, true);
                                    }
                                    if ((routeCells[routeIndexByCell[cellIdx]][9] & 8) == 8 && playerStates[3][7] == 0) {
                                        setPlayerPresence(false, (byte) 3, (routeIndexByCell[cellIdx]));
                                        playerStates[3][7] = 1;
                                        playerStates[3][8] = 3;
                                        movePlayerTo((byte) 3, hospitalCell);
                                        enqueueMessage(actionPrompts[playedCard][1][3], 3, true);
                                    }
                                }
                                 else if (buildingIndexByCell[cellIdx] >= 0 && buildingIndexByCell[cellIdx] < buildings.length) {
                                if ((buildings[buildingIndexByCell[cellIdx]][0] == HOUSE_LOT || (buildings[buildingIndexByCell[cellIdx]][0] == BUSINESS_LOT)) && buildings[buildingIndexByCell[cellIdx]][4] > 0) {

                                    // A lot in the blast loses one level; at 0 it becomes unowned
                                    // and a business also loses its kind.
                                    buildings[buildingIndexByCell[cellIdx]][4] -= 1;
                                            if (buildings[buildingIndexByCell[cellIdx]][4] == 0) {
                                        // The razed building leaves its owner's count; a bankrupt player's lots have none.
                                        if (buildings[buildingIndexByCell[cellIdx]][3] >= 0) buildCount[buildings[buildingIndexByCell[cellIdx]][3]]--;
                                        if(buildings[buildingIndexByCell[cellIdx]][0] == HOUSE_LOT) {
                                            buildings[buildingIndexByCell[cellIdx]][3] = -1; // 所属玩家
                                        }
                                        if(buildings[buildingIndexByCell[cellIdx]][0] == BUSINESS_LOT) {
                                            buildings[buildingIndexByCell[cellIdx]][3] = -1; // 所属玩家
                                            buildings[buildingIndexByCell[cellIdx]][5] = -1;  // 种类
                                        }
                                    }
                                }
                                }
                                col += 2; cellRow++;
                            }
                            baseCol -=2;
                            baseRow++;
                        }
                        break;

                     default:
                }

                break;
// ─── MODE 80: 等待结束或按键跳过 ─────────────
            case 80:
                waitTicks++;
                // Ends after more than 10 ticks once no message is showing, or at once on any key.
                // keyAction 9999 means no key is pending, and it is set back to 9999 so the key is
                // consumed.
                if ((!messageShowing && waitTicks > 10) || keyAction != 9999) {
                    phaseStep = 100;
                    waitTicks = 0;
                    if (keyAction != 9999)
                        keyAction = 9999;
                }
                break;


// ─── MODE 100: 清理并推进回合 ───────────────────
            case 100:
                if (messageShowing) break;
                // setMode(-1) reloads the walker from cardUser's slot before cardUser is cleared,
                // undoing cursor moves and scout walks.
                setMode(-1);
                cardUser = -1;
                playedCard = -1;
                // phase 0 lets the player choose again, so a played card is followed by the dice
                // or another card.
                phase = 0;
                phaseStep = 0;
                break;
        }

    }

    /**
     * Flips playerStates[who][1] between 0 and 1, then reloads playerStates[who][4] from column 7 or 8 of
     * that player's route cell. A player outside 0..3 only logs.
     */
    public void reverseDirection(int who) {
        if (CHECKSUM5 != ChecksumTable.checksums[5]) {
            return;
        }
        if (who >= 0 && who < 4) {
            // Math.abs(x - 1) maps 0 to 1 and 1 to 0.
            playerStates[who][1] = (byte) Math.abs(playerStates[who][1] - 1);
            if (playerStates[who][1] == 0) {
                playerStates[who][4] = routeCells[playerStates[who][0]][7];
            } else {
                playerStates[who][4] = routeCells[playerStates[who][0]][8];
            }
        } else
            debugPrintLine("error in turnaround(int)");
        return;
    }
    /**
     * Returns true only when who is a player 0..3, cardType is a valid card type, and the
     * player holds at least one card of that type. It returns false when the guard fails.
     */
    public boolean hasCard(int who, int cardType) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return false;
        }
        return who >= 0 && who < 4 &&
                cardType >= 0 && cardType < cardCounts[who].length &&
                cardCounts[who][cardType] > 0;
    }

    /**
     * 移除一张卡片，成功时显示该卡片的提示
     */
    public void spendCard(int who, int cardType) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        if (removeCard(who, cardType)) {
            // The prompt is the card holder's own line for that card.
            enqueueMessage(actionPrompts[cardType][0][who], who, true);
        }
    }

    /**
     * 标记格子上可作为目标的玩家：[0] 是否有目标，[1..4] 对应玩家
     */
    public void findValidTargets(int col, int row) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        for (int i = 0; i < targetFlags.length; i++) {
            targetFlags[i] = false;
        }
        // Cells off the map leave every flag false.
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return;
        }
        int cellIdx = row * mapWidth + col;
        if (routeIndexByCell[cellIdx] >= 0 && routeIndexByCell[cellIdx] < routeCells.length) {
            // Player p sets targetFlags[p+1], so targetFlags needs five entries. Players whose
            // playerStates[p][7] is not 0 are never targets.
            if ((routeCells[routeIndexByCell[cellIdx]][9] & 1) == 1 && (playerStates[0][7] == 0))
                targetFlags[0] = targetFlags[1] = true;
            if ((routeCells[routeIndexByCell[cellIdx]][9] & 2) == 2 && (playerStates[1][7] == 0))
                targetFlags[0] = targetFlags[2] = true;
            if ((routeCells[routeIndexByCell[cellIdx]][9] & 4) == 4 && (playerStates[2][7] == 0))
                targetFlags[0] = targetFlags[3] = true;
            if ((routeCells[routeIndexByCell[cellIdx]][9] & 8) == 8 && (playerStates[3][7] == 0))
                targetFlags[0] = targetFlags[4] = true;
        }
    }

	/**
	 * Moves the target cursor one cell. cursorIdle 0 means a step is in progress and 1 means waiting for a
	 * key. Returns -1 while nothing is decided, 0 on key -7 and 1 on key -6 or 53.
	 */
	public byte moveTargetCursor() {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return 0;
		}
		int i = -1;
		if (this.cursorIdle == 0) {
			// A step takes 4 calls. Each call moves the pixel offsets by stepOffsetY ±4 and stepOffsetX ±8,
			// so a finished step has moved ±16 by ±32 before both are reset to 0.
			this.stepFrame = (byte) (this.stepFrame + 1);
			switch (this.facingDirection) {
				case 1:
					this.stepOffsetY = (byte) (this.stepOffsetY + 4);
					this.stepOffsetX = (byte) (this.stepOffsetX - 8);
					break;
				case 2:
					this.stepOffsetY = (byte) (this.stepOffsetY - 4);
					this.stepOffsetX = (byte) (this.stepOffsetX + 8);
					break;
				case 3:
					this.stepOffsetX = (byte) (this.stepOffsetX + 8);
					this.stepOffsetY = (byte) (this.stepOffsetY + 4);
					break;
				case 4:
					this.stepOffsetX = (byte) (this.stepOffsetX - 8);
					this.stepOffsetY = (byte) (this.stepOffsetY - 4);
					break;
			}
			if (this.stepFrame >= 4) {
				this.cursorIdle = 1;
				this.stepFrame = 0;
				this.stepOffsetX = 0;
				this.stepOffsetY = 0;
				updateScrollFlags();
				switch (this.facingDirection) {
					case 1:
						// Bit 2 of scrollLockFlags holds the vertical view offset and bit 1 the
						// horizontal one, checked right after updateScrollFlags(). The cursor
						// itself always moves.
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
			}
		}
		// When a step finishes in this same call, cursorIdle is already 1, so a held key starts
		// the next step at once.
		if (this.cursorIdle == 1) {
			switch (this.keyAction) {
				case FullCanvas.KEY_SOFTKEY2:
					i = 0;
					// The soft keys and the 5 key are consumed; a cancel returns 0 and a confirm
					// returns 1.
					this.keyAction = 9999;
					break;
				case FullCanvas.KEY_SOFTKEY1:
				case FullCanvas.KEY_NUM5:
					i = 1;
					this.keyAction = 9999;
					break;
				// Arrow keys are not consumed here, so holding one keeps the cursor stepping until
				// keyReleased sets 9999.
				case FullCanvas.KEY_RIGHT_ARROW:
					// The facing direction is updated even when the target cell is closed.
					// cursorIdle then stays 1, so the piece turns without moving.
					if (isCellInBounds(this.cursorCol + 2, this.cursorRow + 1)) {
						this.cursorIdle = 0;
					}
					this.facingDirection = 3;
					break;
				case FullCanvas.KEY_LEFT_ARROW:
					if (isCellInBounds(this.cursorCol - 2, this.cursorRow - 1)) {
						this.cursorIdle = 0;
					}
					this.facingDirection = 4;
					break;
				case FullCanvas.KEY_DOWN_ARROW:
					if (isCellInBounds(this.cursorCol - 2, this.cursorRow + 1)) {
						this.cursorIdle = 0;
					}
					this.facingDirection = 1;
					break;
				case FullCanvas.KEY_UP_ARROW:
					if (isCellInBounds(this.cursorCol + 2, this.cursorRow - 1)) {
						this.cursorIdle = 0;
					}
					this.facingDirection = 2;
					break;
			}
		}
		return (byte) i;
	}

	/**
	 * In cursor mode (viewLocked, pointerMode 0, a confirmed choice) the cell must lie inside the visible
	 * window. Otherwise it only has to lie inside the map, excluding row and column 0. The x+1
	 * test keeps both columns of the two-wide cell inside.
	 */
	public boolean isCellInBounds(int x, int y) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return false;
		}
		if (this.viewLocked && this.pointerMode == 0 && this.cardUser >= 0) {
			return x >= this.offsetX + 3 && x + 1 < this.offsetX + 2 + this.viewColumns && y >= this.offsetY + 2 && y < this.offsetY + 1 + this.viewRows;
		}
		return x >= 1 && x + 1 < this.mapWidth && y >= 1 && y < this.mapHeight;
	}

	/**
	 * Takes the first free of the 20 effect slots. When all are busy the effect is silently
	 * dropped. effectX/effectY hold the current x/y and effectFrames counts drawn frames.
	 */
	public void spawnEffect(byte type, int x, int y) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
		int i = 0;
		while (true) {
			if (i >= 20) {
				break;
			}
			if (!this.effectActive[i]) {
				this.effectsActive = true;
				this.effectActive[i] = true;
				this.effectKinds[i] = type;
				this.effectStages[i] = 0;
				this.effectTargetX[i] = x;
				this.effectTargetY[i] = y;
				// Types 2 and 99 replace this start position on their first update.
				this.effectX[i] = this.effectTargetX[i];
				this.effectY[i] = this.effectTargetY[i];
				this.effectFrames[i] = 0;
				break;
			}
			i++;
		}
	}

	public void renderEffects(Graphics graphics) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		updateEffects();
		drawEffects(graphics);
	}

	/**
	 * The per-type state machines run on effectStages. Frame counters in effectFrames advance only
	 * in drawEffects, so renderEffects must call update before draw.
	 */
	public void updateEffects() {
		if (CHECKSUM4 != ChecksumTable.checksums[4]) {
			return;
		}
		// effectsActive is recomputed on each call and stays true while any slot is live,
		// including slots that drawEffects ends later.
		this.effectsActive = false;
		for (int i = 0; i < 20; i++) {
			if (this.effectActive[i]) {
				this.effectsActive = true;
				switch (this.effectKinds[i]) {
					case 2:
						switch (this.effectStages[i]) {
							case 0:
								this.effectX[i] = this.effectTargetX[i];
								// Type 2 falls 20 pixels per update from y -20; on reaching its
								// target it frees its slot and spawns explosion 100 there.
								this.effectY[i] = -20;
								this.effectStages[i] = 1;
								break;
							case 1:
								break;
							default:
								continue;
						}
						this.effectY[i] = this.effectY[i] + 20;
						if (this.effectY[i] >= this.effectTargetY[i]) {
							this.effectActive[i] = false;
							spawnEffect((byte) 100, this.effectTargetX[i], this.effectTargetY[i]);
						}
						break;
					case 80:
						// Each branch of this inner switch ends in continue, so case 80 never
						// falls through into case 99.
						switch (this.effectStages[i]) {
							case 0:
								// Type 80 rises 3 pixels per update and ends after 30 pixels, that
								// is 10 updates.
								this.effectY[i] = this.effectY[i] - 3;
								if (Math.abs(this.effectTargetY[i] - this.effectY[i]) >= 30) {
									this.effectActive[i] = false;
								}
								continue;
							default:
								continue;
						}
					case 99:
						switch (this.effectStages[i]) {
							case 0:
								// Type 99 enters horizontally centred from y = -30 and drops 20 px
								// per tick. On landing it holds for 20 drawn frames, because
								// effectFrames restarts at 0 there.
								this.effectX[i] = this.screenWidth >> 1;
								this.effectY[i] = -30;
								this.effectStages[i] = 1;
								break;
							case 1:
								break;
							case 2:
								if (this.effectFrames[i] >= 20) {
									this.effectActive[i] = false;
								}
								continue;
							default:
								continue;
						}
						this.effectY[i] = this.effectY[i] + 20;
						if (this.effectY[i] >= this.effectTargetY[i]) {
							this.effectStages[i] = 2;
							this.effectY[i] = this.effectTargetY[i];
							this.effectFrames[i] = 0;
						}
						break;
					// Types 100 and 101 only take their position here; drawEffects ends type 100
					// after its frames, and type 101 ends at 12 drawn frames.
					case 100:
						switch (this.effectStages[i]) {
							case 0:
								this.effectX[i] = this.effectTargetX[i];
								this.effectY[i] = this.effectTargetY[i];
								this.effectStages[i] = 1;
								continue;
							default:
								continue;
						}
					case 101:
						switch (this.effectStages[i]) {
							case 0:
								this.effectX[i] = this.effectTargetX[i];
								this.effectY[i] = this.effectTargetY[i];
								this.effectStages[i] = 1;
								continue;
							case 1:
								// The wind drifts right one pixel per update.
								this.effectX[i] = this.effectX[i] + 1;
								if (this.effectFrames[i] >= 12) {
									this.effectActive[i] = false;
								}
								continue;
							default:
								continue;
						}
				}
			}
		}
	}

	public void drawEffects(Graphics graphics) {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return;
		}
		if (this.effectsActive) {
			for (int i = 0; i < 20; i++) {
				if (this.effectActive[i]) {
					switch (this.effectKinds[i]) {
						case 2:
							graphics.drawImage(this.missileImage, this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.TOP);
							break;
						case 70:
							if (this.effectFrames[i] < 8) {
								// Type 70 shows stars 0 to 3 for two frames each, then 2, 1 and 0
								// again, and ends at frame 14.
								graphics.drawImage(this.starImages[(this.effectFrames[i] % 8) / 2], this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
							} else {
								if (this.effectFrames[i] >= 8 && this.effectFrames[i] < 10) {
									graphics.drawImage(this.starImages[2], this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
								}
								if (this.effectFrames[i] >= 10 && this.effectFrames[i] < 12) {
									graphics.drawImage(this.starImages[1], this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
								}
								if (this.effectFrames[i] >= 12 && this.effectFrames[i] < 14) {
									graphics.drawImage(this.starImages[0], this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
								}
							}
							if (this.effectFrames[i] >= 14) {
								this.effectActive[i] = false;
							}
							break;
						case 99:
							graphics.drawImage(this.bankruptImage, this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
							break;
						case 100:
							// With four explosion images the index is (frame % 8) / 4: frames 0 to
							// 3 draw image 0 and frames 4 to 7 image 1, and the slot ends at frame
							// 7.
							graphics.drawImage(this.explosionImages[(this.effectFrames[i] % (this.explosionImages.length << 1)) / this.explosionImages.length], this.effectX[i], this.effectY[i], Graphics.HCENTER | Graphics.VCENTER);
							if (this.effectFrames[i] >= (this.explosionImages.length << 1) - 1) {
								this.effectActive[i] = false;
							}
							break;
						case 101:
							// windImage is a strip of 151x107 frames. The clip shows one frame,
							// chosen by shifting the strip left by effectFrames*151, and the
							// full-screen clip is restored afterwards.
							graphics.setClip(this.effectX[i], this.effectY[i], 151, 107);
							graphics.drawImage(this.windImage, this.effectX[i] - (this.effectFrames[i] * 151), this.effectY[i], Graphics.TOP | Graphics.LEFT);
							graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
							break;
					}
					// Frames count draws, so effects age only while renderEffects runs.
					this.effectFrames[i] = this.effectFrames[i] + 1;
				}
			}
		}
	}

	/**
	 * Slot layout: [0] route cell, [1] side 0/1 (random when [7] is set), [2],[3] position from
	 * routeCells [1],[2], [4] direction from def [7] or [8], [5],[6] view origin.
	 */
	public void movePlayerTo(byte who, byte routeIndex) {
		if (CHECKSUM5 != ChecksumTable.checksums[5]) {
			return;
		}
		// An out-of-range player or cell only logs.
		if (who < 4 && who >= 0 && routeIndex >= 0 && routeIndex < this.routeCells.length) {
			this.playerStates[who][0] = routeIndex;
			if (this.playerStates[who][7] != 0) {
				this.playerStates[who][1] = (byte) (Math.abs(this.random.nextInt()) % 2);
			}
			this.playerStates[who][2] = this.routeCells[routeIndex][1];
			this.playerStates[who][3] = this.routeCells[routeIndex][2];
			if (this.playerStates[who][1] == 0) {
				this.playerStates[who][4] = this.routeCells[routeIndex][7];
			} else {
				this.playerStates[who][4] = this.routeCells[routeIndex][8];
			}
			// The view origin places the piece at screen cell (5,6): column 20, row 10 gives 13
			// and 3, before clamping to the map.
			this.playerStates[who][5] = (byte) ((this.playerStates[who][2] - 5) - 2);
			this.playerStates[who][6] = (byte) ((this.playerStates[who][3] - 6) - 1);
			if (this.playerStates[who][5] < -2) {
				this.playerStates[who][5] = -2;
			}
			if (this.playerStates[who][6] < -1) {
				this.playerStates[who][6] = -1;
			}
			while (this.playerStates[who][5] + 2 + this.viewColumns > this.mapWidth) {
				this.playerStates[who][5] = (byte) (this.playerStates[who][5] - 1);
			}
			while (this.playerStates[who][6] + 1 + this.viewRows > this.mapHeight) {
				this.playerStates[who][6] = (byte) (this.playerStates[who][6] - 1);
			}
			// The old cell's bit is not cleared here; callers clear it first with
			// setPlayerPresence.
			setPlayerPresence(true, who, routeIndex);
			return;
		}
		debugPrintLine("error in moveTo()");
	}

	/**
	 * Switches pointer mode and loads player `who` into the walker fields, which also moves the
	 * camera to that player's stored view. An index outside 0..3 ends the program.
	 */
	public void focusOnPlayer(int newMode, int who) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
		setMode(newMode);
		if (who >= 0 && who < 4) {
			transferSlot(true, who);
		} else {
			debugPrintLine("error in changeDrawPoint(int whichPoint,int who)");
			System.exit(0);
		}
	}

	public void setMode(int newMode) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		this.pointerMode = newMode;
		// Modes 0 and 1 prepare targeting: 0 locks the view for the cards that pick a nearby cell,
		// and 1 starts a 7-step scout walk.
		if (this.pointerMode == 0 || this.pointerMode == 1) {
			resetState();
			if (this.pointerMode == 0) {
				switch (this.playedCard) {
					case 0:
					case 3:
					case 5:
					case 7:
					case 9:
						this.viewLocked = true;
						break;
				}
			}
			if (this.pointerMode == 1) {
				this.stepsLeft = 7;
			}
		}
		if (this.pointerMode == -1) {
			this.viewLocked = false;
			// Mode -1 unlocks the view and, while a controlled player's card is in play, reloads
			// that player's slot into the walker.
			if (this.cardUser >= 0) {
				transferSlot(true, this.cardUser);
			}
		}
	}

	public void resetState() {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
	}

	public void collectCards(int which) {
		if (CHECKSUM4 != ChecksumTable.checksums[4]) {
			return;
		}
		// For players 0-3, this lists the card kinds held (count > 0) into heldCardTypes, and heldCardTypeCount
		// becomes the number listed.
		if (which >= 0 && which < 4) {
			this.heldCardTypeCount = 0;
			for (byte b = 0; b < this.cardCounts[which].length; b = (byte) (b + 1)) {
				if (this.cardCounts[which][b] > 0) {
					this.heldCardTypes[this.heldCardTypeCount] = b;
					this.heldCardTypeCount++;
				}
			}
		} else {
			byte count = 0;
			// Otherwise it picks between 1 and allCardIds.length distinct kinds into shopCardTypes. The
			// loop ends only if allCardIds holds that many distinct values.
			this.shopCardCount = (Math.abs(this.random.nextInt()) % this.allCardIds.length) + 1;
			int picked = 0;
			while (picked < this.shopCardCount) {
				byte kind = this.allCardIds[Math.abs(this.random.nextInt()) % this.allCardIds.length];
				byte j = 0;
				while (j < count && this.shopCardTypes[j] != kind) {
					j = (byte) (j + 1);
				}
				// only add kinds not already picked
				if (j == count) {
					this.shopCardTypes[count++] = kind;
					picked++;
				}
			}
		}
	}

	/**
	 * Draws a list menu and reads keys. Returns -2 while nothing is chosen, -1 on cancel when
	 * enabled, and the item index on accept; the 5 key selects even when acceptEnabled is false.
	 * The layout is shared by all menus, so a caller switching menus must clear menuLayoutReady.
	 */
	public byte drawMenu(boolean drawFrame, Graphics graphics, int count, String[] items, int maxRows, int x, int y, boolean acceptEnabled, boolean cancelEnabled) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return 0;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The layout is computed once per opening and cached in menuLayout: [0] longest item in
		// chars, [3] visible rows, [4] width, [5] height. It is recomputed only after a result
		// clears menuLayoutReady.
		if (!this.menuLayoutReady) {
			this.menuLayoutReady = true;
			this.menuLayout[0] = 0;
			for (int i = 0; i < count; i++) {
				if (items[i].length() > this.menuLayout[0]) {
					this.menuLayout[0] = items[i].length();
				}
			}
			this.menuLayout[3] = count < maxRows ? count : maxRows;
			// Example: a longest item of 4 characters at glyphWidth 18 gives 4 * 18 + 20 = 92
			// pixels.
			this.menuLayout[4] = (this.menuLayout[0] * glyphWidth) + (this.menuPadding[2] * 2);
			// Two rows at lineHeight 20 give 40 + 20 + 3 = 63 pixels.
			this.menuLayout[5] = (lineHeight * this.menuLayout[3]) + (this.menuPadding[3] * 2) + ((this.menuLayout[3] - 1) * this.menuPadding[0]);
			this.menuLastRow = (byte) (this.menuLayout[3] - 1);
			this.menuHighlightRow = 0;
			this.menuSelection = 0;
			this.menuScroll = 0;
		}
		byte result = -2;
		if (drawFrame) {
			drawTiledPanel(graphics, x, y, this.menuLayout[4], this.menuLayout[5], true);
		}
		// menuLastRow is the last visible row, menuHighlightRow the highlighted row, menuSelection the selected item
		// and menuScroll the first visible item.
		for (int i = 0; i <= this.menuLastRow; i++) {
			graphics.setColor(0);
			if (i == this.menuHighlightRow) {
				graphics.setColor(16776960);
			}
			// Items are drawn from menuScroll, so the visible window is items[menuScroll ..
			// menuScroll + menuLastRow].
			graphics.drawString(items[i + this.menuScroll], x + (this.menuLayout[4] >> 1), y + this.menuPadding[3] + (i * (lineHeight + this.menuPadding[0])), Graphics.HCENTER | Graphics.TOP);
		}
		switch (this.keyAction) {
			case FullCanvas.KEY_SOFTKEY2:
				if (cancelEnabled) {
					result = -1;
					this.keyAction = 9999;
				}
				break;
			case FullCanvas.KEY_SOFTKEY1:
				if (acceptEnabled) {
					result = this.menuSelection;
					this.keyAction = 9999;
				}
				break;
			case FullCanvas.KEY_DOWN_ARROW:
				// The list scrolls only when the highlight is already on the last visible row.
				// This test must come before menuSelection is increased.
				if (this.menuHighlightRow == this.menuLastRow && this.menuSelection < count - 1) {
					this.menuScroll = (byte) (this.menuScroll + 1);
				}
				if (this.menuSelection < count - 1) {
					this.menuSelection = (byte) (this.menuSelection + 1);
				}
				if (this.menuHighlightRow < this.menuLastRow) {
					this.menuHighlightRow = (byte) (this.menuHighlightRow + 1);
				}
				this.keyAction = 9999;
				break;
			case FullCanvas.KEY_UP_ARROW:
				if (this.menuHighlightRow == 0 && this.menuSelection > 0) {
					this.menuScroll = (byte) (this.menuScroll - 1);
				}
				if (this.menuSelection > 0) {
					this.menuSelection = (byte) (this.menuSelection - 1);
				}
				if (this.menuHighlightRow > 0) {
					this.menuHighlightRow = (byte) (this.menuHighlightRow - 1);
				}
				this.keyAction = 9999;
				break;
			case FullCanvas.KEY_NUM5:
				result = this.menuSelection;
				this.keyAction = 9999;
				break;
		}
		if (result != -2) {
			this.menuLayoutReady = false;
		}
		return result;
	}

	/**
	 * Fills a rectangle. Bordered panels get a white outline and short light ticks at each corner,
	 * others a black outline.
	 */
	public void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean bordered) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		if (bordered) {
			graphics.setColor(16777215);
			// width - 1 and height - 1 keep the outline inside the filled area.
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.setColor(255, 255, 231);
			graphics.drawLine(x, y, x + 4, y);
			graphics.drawLine(x, y, x, y + 4);
			graphics.drawLine(x, (y + height) - 1, x + 4, (y + height) - 1);
			graphics.drawLine(x, (y + height) - 1, x, ((y + height) - 4) - 1);
			graphics.drawLine((x + width) - 1, y, ((x + width) - 4) - 1, y);
			graphics.drawLine((x + width) - 1, y, (x + width) - 1, y + 4);
			graphics.drawLine((x + width) - 1, (y + height) - 1, ((x + width) - 4) - 1, (y + height) - 1);
			graphics.drawLine((x + width) - 1, (y + height) - 1, (x + width) - 1, ((y + height) - 4) - 1);
			return;
		}
		graphics.setColor(0);
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Each player 0-3 owns one bit (1, 2, 4, 8) in routeCells[routeIndex][9]. Clearing keeps the other
	 * three low bits and also drops any bits above 3.
	 */
	public void setPlayerPresence(boolean set, byte who, byte routeIndex) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return;
		}
		if (set) {
			switch (who) {
				case 0:
					this.routeCells[routeIndex][9] |= 1;
					break;
				case 1:
					this.routeCells[routeIndex][9] |= 2;
					break;
				case 2:
					this.routeCells[routeIndex][9] |= 4;
					break;
				case 3:
					this.routeCells[routeIndex][9] |= 8;
					break;
			}
		} else {
			switch (who) {
				case 0:
					this.routeCells[routeIndex][9] &= 14;
					break;
				case 1:
					this.routeCells[routeIndex][9] &= 13;
					break;
				case 2:
					this.routeCells[routeIndex][9] &= 11;
					break;
				case 3:
					this.routeCells[routeIndex][9] &= 7;
					break;
			}
		}
	}

	/**
	 * Walks stepsLeft steps using the same 4-frame motion as moveTargetCursor. Returns -1 mid-step, 0
	 * when a step ends with more left, and 1 when none remain.
	 */
	public byte stepToNext() {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return 0;
		}
		int i = -1;
		if (this.stepsLeft > 0) {
			this.stepFrame = (byte) (this.stepFrame + 1);
			switch (this.facingDirection) {
				case 1:
					this.stepOffsetY = (byte) (this.stepOffsetY + 4);
					this.stepOffsetX = (byte) (this.stepOffsetX - 8);
					break;
				case 2:
					this.stepOffsetY = (byte) (this.stepOffsetY - 4);
					this.stepOffsetX = (byte) (this.stepOffsetX + 8);
					break;
				case 3:
					this.stepOffsetX = (byte) (this.stepOffsetX + 8);
					this.stepOffsetY = (byte) (this.stepOffsetY + 4);
					break;
				case 4:
					this.stepOffsetX = (byte) (this.stepOffsetX - 8);
					this.stepOffsetY = (byte) (this.stepOffsetY - 4);
					break;
			}
			if (this.stepFrame >= 4) {
				i = 0;
				this.stepsLeft = (byte) (this.stepsLeft - 1);
				this.stepFrame = 0;
				this.stepOffsetX = 0;
				this.stepOffsetY = 0;
				updateScrollFlags();
				switch (this.facingDirection) {
					case 1:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.scrollLockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.scrollLockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
				if (this.pointerMode < 0) {
					setPlayerPresence(false, this.currentPlayer, this.walkerCell);
				}
				// movingForward selects forward travel with wrap to 0 using def [7], and otherwise
				// backward travel with wrap to the last cell using def [8].
				if (this.movingForward) {
					this.walkerCell = (byte) ((this.walkerCell + 1) % this.routeCells.length);
					// The new cell's [7] or [8] gives the facing for the next step, so the walker
					// follows the route's turns.
					this.facingDirection = this.routeCells[this.walkerCell][7];
				} else {
					this.walkerCell = (byte) (this.walkerCell - 1 < 0 ? this.routeCells.length - 1 : this.walkerCell - 1);
					this.facingDirection = this.routeCells[this.walkerCell][8];
				}
				// When pointerMode is negative, the player's bit moves from the old cell to the new
				// one.
				if (this.pointerMode < 0) {
					setPlayerPresence(true, this.currentPlayer, this.walkerCell);
				}
			}
		}
		if (this.stepsLeft <= 0) {
			i = 1;
		}
		return (byte) i;
	}

	private void drawScene(Graphics graphics) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
		// The sprite offset is -32 at rest and ranges from -64 to 0 while stepOffsetX moves through
		// ±32. For example, stepOffsetX 24 gives -56.
		this.tileX = (byte) (-this.stepOffsetX - 32);
		this.tileY = (byte) (-this.stepOffsetY - 16);
		this.drawX = this.tileX;
		this.drawY = this.tileY;
		this.minCol = this.offsetX;
		this.minRow = this.offsetY;
		// The drawn window is four columns and two rows larger than the view, covering cells
		// partly shown while the map slides during a step.
		this.endCol = (short) (this.minCol + this.viewColumns + 4);
		this.endRow = (short) (this.minRow + this.viewRows + 2);
		drawTerrain(graphics);
		drawRoads(graphics);
		drawBuildings(graphics);
		drawSprites(graphics);
		// The hero is drawn in the normal view and during the scout walk; the target cursor
		// replaces it in mode 0, and mode 2 shows neither.
		if (this.pointerMode < 0 || this.pointerMode == 1) {
			drawHero(graphics);
		}
		if (this.pointerMode == 0) {
			drawCursor(graphics);
		}
		drawHud(graphics);
	}

	public void drawHud(Graphics graphics) {
		if (CHECKSUM1 != ChecksumTable.checksums[1]) {
			return;
		}
		int panelOffsetX = 64;
		// The gauge is drawn before the status bar image.
		drawSkillGauge(this.currentPlayer, graphics);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.statusBarImage, panelOffsetX, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawImage(this.portraitImages[this.currentPlayer], 12 + panelOffsetX, this.screenHeight - 6, Graphics.LEFT | Graphics.BOTTOM);
		drawImageText(graphics, 1, new StringBuffer().append(this.cash[this.currentPlayer]).append("").toString(), 76 + panelOffsetX, this.screenHeight - 42, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.cardPoints[this.currentPlayer]).append("").toString(), 123 + panelOffsetX, this.screenHeight - 19, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.buildCount[this.currentPlayer]).append("").toString(), 72 + panelOffsetX, this.screenHeight - 19, 1);
		graphics.drawImage(this.dateImage, 3, 2, Graphics.TOP | Graphics.LEFT);
		drawImageText(graphics, 1, new StringBuffer().append("").append(this.year).append("/").append(this.month).append("/").append(this.day).toString(), 29, 4, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.priceIndex).append("").toString(), 29, 18, 1);
	}

	/**
	 * Bit 1 holds back horizontal scrolling and bit 2 vertical scrolling for the current facing
	 * (facingDirection 1 to 4). When viewLocked is set, both bits are set whatever the cursor position.
	 */
	public void updateScrollFlags() {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		scrollLockFlags = 0;
		switch (facingDirection) {
			case 1:
				if (endRow <= mapHeight) {
					if (offsetY < 0 && cursorRow - offsetY - 1 < 6) {
						scrollLockFlags |= 2;
					}
				} else {
					scrollLockFlags |= 2;
				}
				if (offsetX < -1 || cursorCol - offsetX - 2 > 5) {
					scrollLockFlags |= 1;
				}
				break;
			case 2:
				if (offsetY < 0 || cursorRow - 6 - 1 > offsetY) {
					scrollLockFlags |= 2;
				}
				if (offsetX < -1 && cursorCol - 5 - 2 < offsetX || endCol > mapWidth) {
					scrollLockFlags |= 1;
				}
				break;
			case 3:
				if (offsetX < -1 && cursorCol - offsetX - 2 < 5 || endCol > mapWidth) {
					scrollLockFlags |= 1;
				}
				if (endRow > mapHeight || offsetY < 0 && cursorRow - offsetY - 1 < 6) {
					scrollLockFlags |= 2;
				}
				break;
			case 4:
				if (offsetX < -1 || cursorCol - offsetX > 7) {
					scrollLockFlags |= 1;
				}
				if (offsetY < 0 || cursorRow - offsetY > 7) {
					scrollLockFlags |= 2;
				}
				break;
		}
		if (viewLocked) {
			scrollLockFlags |= 3;
		}
	}

	public void drawTerrain(Graphics graphicsContext) {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		updateScrollFlags();
		// While scrolling is blocked on an axis, the map ignores the step offset on that axis and
		// drawHero adds it to the hero instead, so either the map slides or the hero moves.
		if ((scrollLockFlags & 1) > 0) {
			drawX = -32;
		}
		if ((scrollLockFlags & 2) > 0) {
			drawY = -16;
		}
		tileX = drawX;
		tileY = drawY;
		drawRow = minRow;
		while (drawRow < endRow) {
			drawCol = minCol;
			while (drawCol < endCol) {
				// Cells outside the map are filled black but still advance tileX, so the columns stay
				// aligned.
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(tileX, tileY, tileW, tileH);
					tileX = (short) (tileX + tileW);
				} else {
					// row and column of the tile within the tile sheet
					sheetRow = tileMap[drawCol][drawRow] / tileSheetColumns;
					// The tile index is split into a sheet row and column, with tileSheetColumns as
					// the number of tiles per sheet row. tileSheetColumns must be non-zero. For
					// example, with 8 per row, tile 19 gives row 2, column 3, so the sheet is
					// drawn at (tileX-48, tileY-32) and clipped to one 16x16 cell.
					sheetCol = tileMap[drawCol][drawRow] - sheetRow * tileSheetColumns;
					if (tileMap[drawCol][drawRow] >= 0) {
						graphicsContext.setClip(tileX, tileY, tileW, tileH);
						graphicsContext.drawImage(mapSheetImage, tileX - (sheetCol << 4), tileY - (sheetRow << 4), Graphics.TOP | Graphics.LEFT);
					} else {
						graphicsContext.setColor(0);
						graphicsContext.fillRect(tileX, tileY, tileW, tileH);
					}
					tileX = (short) (tileX + tileW);
				}
				drawCol++;
			}
			tileX = drawX;
			tileY = (short) (tileY + tileH);
			drawRow++;
		}
	}

	/**
	 * The scan starts one column left (drawX-16, minCol-1) and runs one extra row and column.
	 * Images here are drawn at (tileX-16, tileY-16), so cells just outside the view can still reach into
	 * it.
	 */
	private void drawRoads(Graphics graphicsContext) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		tileX = (short) (drawX - tileW);
		tileY = drawY;
		drawRow = minRow;
		while (drawRow < endRow + 1) {
			drawCol = (short) (minCol - 1);
			while (drawCol < endCol + 1) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(tileX, tileY, tileW, tileH);
					tileX = (short) (tileX + tileW);
				} else {
					if (cellTypeMap[drawCol][drawRow] >= 0 && cellTypeMap[drawCol][drawRow] <= 19) {
						switch (cellTypeMap[drawCol][drawRow]) {
							case 0:
							case 1:
							case 2:
								graphicsContext.drawImage(tileImages[cellTypeMap[drawCol][drawRow]][0], tileX - 16, tileY - 16, Graphics.TOP | Graphics.LEFT);
								break;
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Values 10 to 14 are drawn on top of base tile 0. The overlay
								// goes at (tileX-1, tileY-20).
								graphicsContext.drawImage(tileImages[0][0], tileX - 16, tileY - 16, Graphics.TOP | Graphics.LEFT);
								graphicsContext.drawImage(tileImages[cellTypeMap[drawCol][drawRow]][0], tileX - 16 + 15, tileY - 16 - 4, Graphics.TOP | Graphics.LEFT);
								break;
						}
					}
					tileX = (short) (tileX + tileW);
				}
				drawCol++;
			}
			tileX = (short) (drawX - tileW);
			tileY = (short) (tileY + tileH);
			drawRow++;
		}
	}

	private void drawBuildings(Graphics graphicsContext) {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		// The scan reaches three columns past each side and eight rows below the window, because
		// lot images are drawn up to 74 pixels above their cell and businesses reach wide.
		tileX = (short) (drawX - 48);
		tileY = drawY;
		drawRow = minRow;
		while (drawRow < endRow + 8) {
			drawCol = (short) (minCol - 3);
			while (drawCol < endCol + 3) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(tileX, tileY, tileW, tileH);
					tileX = (short) (tileX + tileW);
				} else {
					// Board values 20 to 39 mark building cells. The building is looked up through
					// buildingIndexByCell, which is row-major: index = drawRow * mapWidth + drawCol.
					if (cellTypeMap[drawCol][drawRow] >= HOUSE_LOT && cellTypeMap[drawCol][drawRow] <= 39) {
						byte ref = buildingIndexByCell[drawRow * mapWidth + drawCol];
						if (ref < 0 || ref >= buildings.length) {
							debugPrintLine(new StringBuffer().append("error in mapBuildAssitant[y*mapWidth+x] = ").append(ref).toString());
							System.exit(0);
						}
						switch (buildings[ref][0]) {
							case HOUSE_LOT:
								// Row layout: [0] type, [3] colour index into playerColors (negative
								// means no outline), [4] level (0 means nothing is drawn), [5]
								// image variant. mapNumber must be at least 1, because mapNumber-1
								// indexes buildingOffsets.
								if (buildings[ref][4] > 0) {
									graphicsContext.drawImage(tileImages[HOUSE_LOT][buildings[ref][4] - 1], tileX + buildingOffsets[mapNumber - 1][buildings[ref][4]][0], tileY + buildingOffsets[mapNumber - 1][buildings[ref][4]][1], Graphics.TOP | Graphics.LEFT);
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(playerColors[buildings[ref][3]]);
										for (byte row = -1; row <= 1; row++) {
											// The outline is two 3-pixel-thick diagonals forming a
											// V under the lot in the owner's colour; a business
											// outline spans twice the width.
											graphicsContext.drawLine(tileX - 16, tileY + row - 3, tileX + 16, tileY + 16 + row - 3);
											graphicsContext.drawLine(tileX + 16, tileY + 16 + row - 3, tileX + 48, tileY + row - 3);
										}
									}
								}
								break;
							case BUSINESS_LOT:
								if (buildings[ref][4] > 0) {
									// A business whose kind is neither 0 nor 1 draws no image.
									if (buildings[ref][5] == 0) {
										graphicsContext.drawImage(tileImages[BUSINESS_LOT][0], tileX + buildingOffsets[mapNumber - 1][5][0], tileY + buildingOffsets[mapNumber - 1][5][1], Graphics.TOP | Graphics.LEFT);
									} else if (buildings[ref][5] == 1) {
										graphicsContext.drawImage(tileImages[BUSINESS_LOT][1], tileX + buildingOffsets[mapNumber - 1][6][0], tileY + buildingOffsets[mapNumber - 1][6][1], Graphics.TOP | Graphics.LEFT);
									}
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(playerColors[buildings[ref][3]]);
										for (byte row = -1; row <= 1; row++) {
											graphicsContext.drawLine(tileX - 48, tileY - 16 + row - 3, tileX + 16, tileY + 16 + row - 3);
											graphicsContext.drawLine(tileX + 16, tileY + 16 + row - 3, tileX + 80, tileY - 16 + row - 3);
										}
									}
								}
								break;
						}
					}
					tileX = (short) (tileX + tileW);
				}
				drawCol++;
			}
			tileX = (short) (drawX - 48);
			tileY = (short) (tileY + tileH);
			drawRow++;
		}
	}

	private void drawSprites(Graphics graphicsContext) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		tileX = (short) (drawX - tileW);
		tileY = drawY;
		for (byte routeIndex = 0; routeIndex < routeCells.length; routeIndex++) {
			// The column and row in routeCells are compared against the same widened window as the
			// cell layer (minCol-1 to endCol, minRow to endRow).
			if (routeCells[routeIndex][1] >= minCol - 1 && routeCells[routeIndex][1] < endCol + 1 && routeCells[routeIndex][2] >= minRow && routeCells[routeIndex][2] < endRow + 1) {
				// Pieces use the same origin as drawRoads, one column left, so they line up with
				// the road tiles.
				spriteX = tileX + ((routeCells[routeIndex][1] - (minCol - 1)) * tileW);
				spriteY = tileY + ((routeCells[routeIndex][2] - minRow) * tileH);
				if (routeCells[routeIndex][4] >= 0) {
					switch (routeCells[routeIndex][4]) {
						case 0:
							graphicsContext.drawImage(itemImages[0][0], spriteX + itemOffsets[0][0], spriteY + itemOffsets[0][1], Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							graphicsContext.drawImage(itemImages[3][0], spriteX + itemOffsets[3][0], spriteY + itemOffsets[3][1], Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
				// Field [9] is a bitmask of the players standing on the cell: 1, 2, 4, 8 for
				// players 0 to 3. The current player is drawn here only when pointerMode >= 0.
				if (routeCells[routeIndex][9] != 0) {// Multi player overlap
					spriteX += 5;
					spriteY -= 34;
					graphicsContext.setClip(spriteX, spriteY, 24, 40);
					if ((routeCells[routeIndex][9] & 1) == 1 && (currentPlayer != 0 || (currentPlayer == 0 && pointerMode >= 0))) {
						// Each player shows frame 0 of its facing strip, (facing - 1) * 72 pixels
						// into its sheet.
						int shift = ((playerStates[0][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[0], spriteX - shift, spriteY, Graphics.TOP | Graphics.LEFT);
					}
					if ((routeCells[routeIndex][9] & 2) == 2 && (currentPlayer != 1 || (currentPlayer == 1 && pointerMode >= 0))) {
						int shift = ((playerStates[1][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[1], spriteX - shift, spriteY, Graphics.TOP | Graphics.LEFT);
					}
					if ((routeCells[routeIndex][9] & 4) == 4 && (currentPlayer != 2 || (currentPlayer == 2 && pointerMode >= 0))) {
						int shift = ((playerStates[2][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[2], spriteX - shift, spriteY, Graphics.TOP | Graphics.LEFT);
					}
					if ((routeCells[routeIndex][9] & 8) == 8 && (currentPlayer != 3 || (currentPlayer == 3 && pointerMode >= 0))) {
						int shift = ((playerStates[3][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[3], spriteX - shift, spriteY, Graphics.TOP | Graphics.LEFT);
					}
					graphicsContext.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	public void drawHero(Graphics graphicsContext) {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		// The hero sits 5 pixels right of and 34 pixels above its cell's corner, so its 40-pixel
		// sprite stands on the cell.
		heroX = (((cursorCol - minCol - 2) << 4)) + 5;
		heroY = (((cursorRow - minRow - 1) << 4)) - 34;
		updateScrollFlags();
		// On an axis where scrolling is blocked, stepOffsetX and stepOffsetY are added to x and y.
		if ((scrollLockFlags & 1) > 0) {
			heroX += stepOffsetX;
		}
		if ((scrollLockFlags & 2) > 0) {
			heroY += stepOffsetY;
		}
		// When stepsLeft is non-zero, it is shown as a number above the hero.
		if (stepsLeft != 0) {
			drawImageText(graphicsContext, 1, new StringBuffer().append(stepsLeft).append("").toString(), heroX + 22, heroY - 16, 0);
		}
		graphicsContext.setClip(heroX, heroY, 24, 40);
		// 動畫
		heroFrameOffset = (facingDirection - 1) * 72;
		Image image = heroImages[currentPlayer];
		if (pointerMode == 1) {
			// When pointerMode is 1, babyImage replaces the player's own sheet.
			image = babyImage;
		}
		// stepFrame picks a 24 px frame within the 72 px facing strip. Steps 0 and 2 both use
		// frame 0, step 1 uses frame 1 and step 3 uses frame 2.
		switch (stepFrame) {
			case 0:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 0, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 24, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 0, heroY, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				graphicsContext.drawImage(image, heroX - heroFrameOffset - 48, heroY, Graphics.TOP | Graphics.LEFT);
				break;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawCursor(Graphics graphicsContext) {
		if (CHECKSUM1 != ChecksumTable.checksums[1]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		heroX = (cursorCol - minCol - 2) << 4;
		heroY = (cursorRow - minRow - 1) << 4;
		updateScrollFlags();
		if ((scrollLockFlags & 1) > 0) {
			heroX += stepOffsetX;
		}
		if ((scrollLockFlags & 2) > 0) {
			heroY += stepOffsetY;
		}
		// The cursor uses the same cell position as the hero, shifted to point at the cell.
		graphicsContext.drawImage(cursorImages[0], heroX + 14, heroY - 7, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		// The raw code is kept unless it maps to a game action, which is rewritten to the
		// FullCanvas arrow or 5 key code that the handlers test for.
		keyAction = keyCode;
		// map game actions onto the device's arrow and select key codes
		switch (getGameAction(keyCode)) {
			case UP: {
				keyAction = FullCanvas.KEY_UP_ARROW;
				break;
			}
			case LEFT: {
				keyAction = FullCanvas.KEY_LEFT_ARROW;
				break;
			}
			case RIGHT: {
				keyAction = FullCanvas.KEY_RIGHT_ARROW;
				break;
			}
			case DOWN: {
				keyAction = FullCanvas.KEY_DOWN_ARROW;
				break;
			}
			case FIRE: {
				keyAction = KEY_NUM5;
				break;
			}
		}
		// Soft-key codes are set last, so a game-action mapping cannot replace them.
		switch (keyCode) {
			case FullCanvas.KEY_SOFTKEY2: {
				keyAction = FullCanvas.KEY_SOFTKEY2;
				break;
			}
			case FullCanvas.KEY_SOFTKEY1: {
				keyAction = FullCanvas.KEY_SOFTKEY1;
				break;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return;
		}
		// Releasing any key clears the pending key, so a key is seen only while it is held and
		// until a handler consumes it.
		keyAction = 9999;
	}

	/**
	 * Loads an image once: an already loaded image is returned as it is, and a failed load logs
	 * the path and returns null.
	 */
	private Image loadImage(Image image, String path) {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return null;
		}
		if (image == null) {
			try {
				return Image.createImage(path);
			} catch (Exception e) { // 若找不到開檔的話
				debugPrintLine(new StringBuffer().append("create Image error:").append(path).toString());
				return image;
			}
		}
		return image;
	}

	private void setScreen(byte newScreen, int newPhase) { // 設定階段
		if (CHECKSUM1 != ChecksumTable.checksums[1]) {
			return;
		}
		screen = newScreen;
		// A value outside the byte range leaves phase unchanged, but screen is still updated.
		if (newPhase <= Byte.MAX_VALUE && newPhase >= Byte.MIN_VALUE) {
			phase = (byte) newPhase;
		}
		// Screen 0 loads the logos; screen 1 drops the logos and all map-pack data and loads the
		// title set; screen 2 drops the title images and portraits before the loading screen
		// reloads what the game needs.
		switch (screen) {
			case 0: {
				runLoadStep(-1, true, 999);
				break;
			}
			case 1: {
				runLoadStep(-1, false, 999);
				runLoadStep(2, false, 999);
				runLoadStep(0, true, 999);
				break;
			}
			case 2: {
				runLoadStep(0, false, 999);
				break;
			}
		}
	}

	private boolean runLoadStep(int step, boolean load, int arg) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return false;
		}
		// Step -1 logos, 0 title set, 1 game images by code, 2 map pack by code; arg is the code.
		switch (step) {
			case -1:
				return loadLogoImages(load, arg);
			case 0:
				return loadTitleImages(load, arg);
			case 1:
				return loadImageByCode(load, arg);
			case 2:
				return loadMapPack(load, arg);
			default:
				debugPrint("error in loadData(int step,boolean is)");
				debugPrint(new StringBuffer().append("step = ").append(step).toString());
				break;
		}
		return false;
	}

	// -------------開場主圖--------------
	private boolean loadLogoImages(boolean load, int arg) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return false;
		}
		if (load) {
			for (int index = 0; index < logoImages.length; index++) {
				logoImages[index] = loadImage(logoImages[index], new StringBuffer().append("/logo").append(index).append(".png").toString());
			}
		} else {
			for (int index = 0; index < logoImages.length; index++) {
				if (logoImages[index] != null) {
					logoImages[index] = null;
					System.gc();
				}
			}
		}
		return true;
	}

	// -- title loader --
	private boolean loadTitleImages(boolean load, int arg) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return false;
		}
		if (load) {
			for (int index = 0; index < titleImages.length; index++) {
				if (titleImages[index] == null) {
					titleImages[index] = loadImage(titleImages[index], new StringBuffer().append("/title_").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < portraitImages.length; index++) {
				if (portraitImages[index] == null) {
					portraitImages[index] = loadImage(portraitImages[index], new StringBuffer().append("/h_").append(index).append(".png").toString());
				}
			}
			// The digit fonts are loaded here and are not released with the title set.
			for (int index = 0; index < fontImages.length; index++) {
				if (fontImages[index] == null) {
					fontImages[index] = loadImage(fontImages[index], new StringBuffer().append("/num").append(index).append(".png").toString());
				}
			}
			if (gauzeImage == null) {
				gauzeImage = loadImage(gauzeImage, "/gauze.png");
			}
			for (int index = 0; index < sideArrowImages.length; index++) {
				if (sideArrowImages[index] == null) {
					sideArrowImages[index] = loadImage(sideArrowImages[index], new StringBuffer().append("/ar").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < starImages.length; index++) {
				if (starImages[index] == null) {
					starImages[index] = loadImage(starImages[index], new StringBuffer().append("/star").append(index).append(".png").toString());
				}
			}
		} else {
			for (int index = 0; index < titleImages.length; index++) {
				titleImages[index] = null;
			}
			for (int index = 0; index < portraitImages.length; index++) {
				portraitImages[index] = null;
			}
			System.gc();
		}
		return true;
	}

	private boolean loadImageByCode(boolean load, int code) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return false;
		}
		int h;
		if (code < 0) {
			debugPrint("error in loadData_1 guage < 0");
			return false;
		}
		if (load) {
			// Codes without a case load nothing; the loading screen still runs them, which paces
			// the bar.
			switch (code) {
				case 0:
					for (h = 0; h < 4; h++) {
						heroImages[h] = loadImage(heroImages[h], new StringBuffer().append("/p").append(h).append(".png").toString());
					}
					break;
				case 1:
					babyImage = loadImage(babyImage, "/baby.png");
					break;
				case 2:
					windImage = loadImage(windImage, "/wind.png");
					break;
				case 10:
					tileImages[10][0] = loadImage(tileImages[10][0], "/_10_0.png");
					break;
				case 11:
					tileImages[11][0] = loadImage(tileImages[11][0], "/_11_0.png");
					break;
				case 12:
					tileImages[12][0] = loadImage(tileImages[12][0], "/_12_0.png");
					break;
				case 13:
					tileImages[13][0] = loadImage(tileImages[13][0], "/_13_0.png");
					break;
				case 14:
					tileImages[14][0] = loadImage(tileImages[14][0], "/_14_0.png");
					break;
				case 30:
					itemImages[0][0] = loadImage(itemImages[0][0], "/item_0_0.png");
					break;
				case 31:
					bankruptImage = loadImage(bankruptImage, "/die.png");
					break;
				case 32:
					statusBarImage = loadImage(statusBarImage, "/statusBar.png");
					break;
				case 33:
					panelBackgroundImage = loadImage(panelBackgroundImage, "/gameMenu.png");
					break;
				case 34:
					for (h = 0; h < cursorImages.length; h++) {
						cursorImages[h] = loadImage(cursorImages[h], new StringBuffer().append("/cursor_").append(h).append(".png").toString());
					}
					break;
				case 35:
					for (h = 0; h < fontImages.length; h++) {
						fontImages[h] = loadImage(fontImages[h], new StringBuffer().append("/num").append(h).append(".png").toString());
					}
					break;
				case 36:
					missileImage = loadImage(missileImage, "/subShot.png");
					break;
				case 37:
					for (h = 0; h < explosionImages.length; h++) {
						explosionImages[h] = loadImage(explosionImages[h], new StringBuffer().append("/boom_").append(h).append(".png").toString());
					}
					break;
				case 38:
					itemImages[3][0] = loadImage(itemImages[3][0], "/item_3_0.png");
					break;
				case 39:
					for (h = 0; h < portraitImages.length; h++) {
						portraitImages[h] = loadImage(portraitImages[h], new StringBuffer().append("/h_").append(h).append(".png").toString());
					}
					break;
				case 40:
					cardImage = loadImage(cardImage, "/card.png");
					break;
				case 42:
					dateImage = loadImage(dateImage, "/date.png");
					break;
				case 50:
					// Code 50 reports the end of this step; drawLoading stops only on step 2.
					return true;
				default:
					break;
			}
		}
		return false;
	}

    private boolean loadMapPack ( boolean load, int code )
    {
        if ( ChecksumTable.checksums[0] != CHECKSUM0 ) {
            return false;
        }
        if ( code < 0 ) {
            debugPrint ( "error in loadData_2 guage < 0" );
            return false;
        }

        if ( load ) {
            String packPath = "";
            // mapNumber picks the pack folder for every file below.
            switch ( mapNumber ) {
                case 1:
                    packPath = "/pack1/";
                    break;
                case 2:
                    packPath = "/pack2/";
                    break;
                case 3:
                    packPath = "/pack3/";
                    break;
                case 4:
                    packPath = "/pack4/";
                    break;
            }
            // each loading step loads its own part of the pack
            switch ( code ) {
                case 0:
                    tileImages[0][0] = loadImage ( tileImages[0][0], packPath + "_0_0.png" );
                    break;
                case 30:
                    for ( int cnt = 0; cnt < 4; cnt++ ) {
                        tileImages[HOUSE_LOT][cnt] = loadImage ( tileImages[HOUSE_LOT][cnt], packPath + "_20_" + cnt + ".png" );
                    }
                    break;
                case 31:
                    for ( int cnt = 0; cnt < 2; cnt++ ) {
                        tileImages[BUSINESS_LOT][cnt] = loadImage ( tileImages[BUSINESS_LOT][cnt], packPath + "_21_" + cnt + ".png" );
                    }
                    break;
                case 49:
                    mapSheetImage = loadImage ( mapSheetImage, packPath + "map.png" );
                    // tileSheetColumns comes from the sheet width: a 128-pixel sheet holds 8 tiles
                    // per row.
                    tileSheetColumns = mapSheetImage.getWidth ( ) / tileW;
                    break;
                case 50:
                    // The map file is read last, after its images; returning true ends the loading
                    // screen's loop.
                    loadMap ( mapNumber );
                    return true;
            }
        } else {
            // With load false, every tile image and all map data are released and a collection is
            // requested.
            for ( int row = 0; row < tileImages.length; row++ ) {
                for ( int col = 0; col < tileImages[row].length; col++ ) {
                    tileImages[row][col] = null;
                }
            }
            releaseMapData ( );
            System.gc ( );
        }

        return false;
    }

    private void releaseMapData ( )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return;
        }
        // Every map table is dropped so a new pack can be loaded.
        tileMap = null;
        collisionMap = null;
        cellTypeMap = null;
        routeCells = null;
        routeIndexByCell = null;
        buildings = null;
        buildingIndexByCell = null;
        mapSheetImage = null;
    }

    public void clearMessageQueue ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        // Equal indices mean an empty queue. The message on screen and messageShowing are left untouched.
        queueHead = 0;
        queueTail = 0;
    }

    public boolean isMessageQueueEmpty ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        return queueTail == queueHead;
    }

    public boolean nextMessage ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        if ( isMessageQueueEmpty ( ) ) {
            return false;
        }
        // Starting a message resets its line and its tick count.
        currentMessage = messageTexts[queueHead];
        messageIcon = messageIcons[queueHead];
        messageAutoAdvance = messageAutoAdvances[queueHead];
        messageShowing = true;
        messageLine = 0;
        charTicks = 0;
        // messageTexts, messageIcons and messageAutoAdvances must each hold at least 20 entries, because both
        // indices wrap at 20.
        queueHead = (queueHead + 1) % 20;
        return true;
    }

    // messages are kept in a ring buffer of 20 slots
    public boolean enqueueMessage ( String s, int icon, boolean autoAdvance )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return false;
        }
        // The queue counts as full when moving the tail would reach the head, so one of the 20
        // slots always stays empty and at most 19 messages wait. queueTail is the write index and
        // queueHead the read index.
        if ( (queueTail + 1) % 20 == queueHead ) {
            return false;
        }
        messageTexts[queueTail] = s;
        messageIcons[queueTail] = icon;
        messageAutoAdvances[queueTail] = autoAdvance;
        queueTail = (queueTail + 1) % 20;
        if ( !messageShowing ) {
            // An idle box shows the new message at once; otherwise it waits its turn.
            nextMessage ( );
        }
        return true;
    }

    /**
     * Pages the current message: down and up move one line, and an auto-advancing message moves
     * one line every 10 frames. It clears keyAction on each call, so no key leaks to other code
     * while a message shows.
     */
    public void updateMessage ( )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return;
        }
        switch ( keyAction ) {
            case FullCanvas.KEY_DOWN_ARROW:
                messageLine++;
                break;
            case FullCanvas.KEY_UP_ARROW:
                if ( messageLine > 0 ) {
                    messageLine--;
                }
                break;
        }
        if ( messageAutoAdvance && ++charTicks % 10 == 0 ) {
            messageLine++;
        }
        keyAction = 9999;
    }

    public void drawMessage ( Graphics g )
    {
        if ( ChecksumTable.checksums[4] != CHECKSUM4 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        // Two nested panels: a red frame and a yellow face 3 pixels inside it.
        drawPanel ( g, 8, 20, messageBoxWidth, messageBoxHeight, 0xe10807, true );
        drawPanel ( g, 11, 22, messageBoxWidth - 6, messageBoxHeight - 4, 0xffdf4c, true );
        // An icon of -1, as most callers pass, or any index outside portraitImages draws no icon.
        if ( messageIcon >= 0 && messageIcon < portraitImages.length ) {
            g.drawImage ( portraitImages[messageIcon], 8, 20 + messageBoxHeight, Graphics.LEFT | Graphics.TOP );
        }
        int lines = 0;
        int chars = 0;
        int pos;
        // skip the lines that have already been shown
        for ( pos = 0; pos < currentMessage.length ( ) && lines < messageLine; pos++ ) {
            chars++;
            if ( chars >= charsPerLine || currentMessage.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        // Text left after the skipped lines is drawn as one line; when none is left the message
        // ends and the next queued one starts.
        if ( pos < currentMessage.length ( ) ) {
            g.setColor ( 0xe10807 );
            drawWrappedText ( g, currentMessage, 8 + textPadding[1], 20 + textPadding[2], pos, 1, charsPerLine );
        } else {
            messageLine = 0;
            currentMessage = "";
            messageAutoAdvance = false;
            charTicks = 0;
            messageShowing = false;
            if ( !isMessageQueueEmpty ( ) ) {
                nextMessage ( );
            }
        }
    }

    public void drawWrappedText ( Graphics g, String s, int x, int y, int start, int maxLines, int lineChars )
    {
        if ( ChecksumTable.checksums[4] != CHECKSUM4 ) {
            return;
        }
        String line = "";
        int lines = 0;
        int chars = 0;
        // '\n' breaks a line, '&' is not drawn and restarts the line width count
        for ( ; start < s.length ( ) && lines < maxLines; start++ ) {
            if ( s.charAt ( start ) != '\n' && s.charAt ( start ) != '&' ) {
                line = line + s.charAt ( start );
            }
            // A line is flushed when it is full, at '\n', or at the last character, so a short
            // tail is still drawn.
            if ( ++chars >= lineChars || s.charAt ( start ) == '\n' || start >= s.length ( ) - 1 ) {
                g.drawString ( line, x, y + lines * (textPadding[0] + lineHeight), 0 );
                lines++;
                chars = 0;
                line = "";
            }
            if ( s.charAt ( start ) == '&' ) {
                chars = 0;
            }
        }
    }

    public boolean drawScrollText ( Graphics g, String s, String title )
    {
        if ( ChecksumTable.checksums[7] != CHECKSUM7 ) {
            return false;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( 0x000000 );
        g.fillRect ( 0, 0, screenWidth, screenHeight );
        int lines = 0;
        int chars = 0;
        int pos;
        // With scrollTextPage 0 this loop is skipped and the text draws from its start. Each unit of
        // scrollTextPage allows up to 1000 lines to be skipped.
        for ( pos = 0; pos < s.length ( ) && lines / 1000 < scrollTextPage; pos++ ) {
            if ( s.charAt ( pos ) == '&' ) {
                chars = 0;
            }
            chars++;
            if ( chars >= scrollLineChars || s.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        if ( pos < s.length ( ) ) {
            g.setColor ( 0xffffff );
            // Text starts near the bottom and moves up as scrollTextOffset grows; lines outside
            // the screen are clipped.
            drawWrappedText ( g, s, 20, textBaseY - scrollTextOffset, pos, 1000, scrollLineChars );
        }
        // scrollTextOffset is the upward scroll offset. It grows by 2 each frame, and keys add 20 or
        // take away 40.
        scrollTextOffset += 2;
        g.setColor ( 0x000000 );
        // The top and bottom 30-pixel bands are painted black over the text, framing the title and
        // the soft keys.
        g.fillRect ( 0, 0, screenWidth, 30 );
        g.fillRect ( 0, screenHeight - 30, screenWidth, 30 );
        drawSoftKeys ( g, "", "返回", 0xffffff );
        g.setColor ( 0xffffff );
        g.drawString ( title, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP );
        switch ( keyAction ) {
            case FullCanvas.KEY_SOFTKEY2:
                scrollTextPage = 0;
                scrollTextOffset = 0;
                keyAction = 9999;
                return true;
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_DOWN_ARROW:
            case FullCanvas.KEY_NUM5:
                scrollTextOffset += 20;
                keyAction = 9999;
                break;
            case FullCanvas.KEY_UP_ARROW:
                scrollTextOffset -= 40;
                keyAction = 9999;
                break;
        }
        return false;
    }

    // draws each character as a cell cut out of a glyph strip image
    private void drawImageText ( Graphics g, int style, String s, int x, int y, int font )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        for ( int pos = 0; pos < s.length ( ); pos++ ) {
            // hashCode of a one-character String is that character's code.
            int charCode = s.substring ( pos, pos + 1 ).hashCode ( );
            // Characters advance by the cell width plus glyphSpacing of extra spacing.
            int charX = pos * (glyphWidths[font] + glyphSpacing) + x;
            int charY = y;
            int glyph = charCode - 32;
            if ( style == 0 ) {
                g.setClip ( charX, charY, glyphWidths[font], fontImages[font].getHeight ( ) );
                // Font 0 shifts the strip so code 48 ('0') lands in the first cell: glyph 16 gives
                // offset 0.
                g.drawImage ( fontImages[font], charX - (glyph - 16) * glyphWidths[font], charY, Graphics.TOP | Graphics.LEFT );
            }
            if ( style == 1 ) {
                g.setClip ( charX, charY, glyphWidths[font], fontImages[font].getHeight ( ) );
                switch ( font ) {
                    case 0:
                        g.drawImage ( fontImages[font], charX - (glyph - 16) * glyphWidths[font], charY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 1:
                        // Font 1 uses an offset of 13: '/' (47) is glyph 15 and lands on cell 2.
                        g.drawImage ( fontImages[font], charX - (glyph - 13) * glyphWidths[font], charY, Graphics.TOP | Graphics.LEFT );
                        break;
                }
            }
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
    }

    private void drawSoftKeys ( Graphics g, String left, String right, int color )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( color );
        // An empty label is skipped, leaving that corner blank.
        if ( left.length ( ) != 0 ) {
            g.drawString ( left, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM );
        }
        if ( right.length ( ) != 0 ) {
            g.drawString ( right, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM );
        }
    }

    private void debugPrint ( String s )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return;
        }
        System.out.print ( s );
    }

    private void debugPrintLine ( String s )
    {
        if ( ChecksumTable.checksums[4] != CHECKSUM4 ) {
            return;
        }
        System.out.println ( s );
    }

    private void fillBackground ( Graphics g, int color )
    {
        if ( ChecksumTable.checksums[7] != CHECKSUM7 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        g.setColor ( color );
        g.fillRect ( 0, 0, screenWidth, screenHeight );
    }

    public boolean addCard ( int who, int cardType )
    {
        if ( ChecksumTable.checksums[7] != CHECKSUM7 ) {
            return false;
        }
        // A player holds at most 9 of one card; callers report the refusal.
        if ( cardCounts[who][cardType] >= 9 ) {
            debugPrintLine ( "this type card is MAX" );
            return false;
        }
        if ( cardType >= 0 && cardType < cardNames.length ) {
            ++cardCounts[who][cardType];
            return true;
        }
        debugPrintLine ( "no like this card type" );
        return false;
    }

    public boolean removeCard ( int who, int cardType )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return false;
        }
        if ( who < 0 || who >= 4 ) {
            return false;
        }
        if ( cardType < 0 || cardType >= cardCounts[who].length ) {
            return false;
        }
        if ( cardCounts[who][cardType] <= 0 ) {
            return false;
        }
        --cardCounts[who][cardType];
        return true;
    }

    public void clearCardCounts ( byte who )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        for ( int cardType = 0; cardType < cardCounts[who].length; cardType++ ) {
            cardCounts[who][cardType] = 0;
        }
    }

    /**
     * Moves the HUD date on one day. Returns -1 within a month, 0 when a new month starts and 1
     * when a new year starts.
     */
    public byte advanceDate ( )
    {
        if ( ChecksumTable.checksums[5] != CHECKSUM5 ) {
            return 0;
        }
        byte result = -1;
        ++this.day;
        // Gregorian leap rule: 2024 and 2000 get a 29 February, 1900 does not.
        if ( (this.year % 4 == 0 && this.year % 100 != 0) || this.year % 400 == 0 ) {
            this.daysInMonth[1] = 29;
        } else {
            this.daysInMonth[1] = 28;
        }
        if ( this.day > this.daysInMonth[this.month - 1] ) {
            ++this.month;
            this.day = 1;
            result = 0;
        }

        if ( this.month > 12 ) {
            ++this.year;
            this.month = 1;
            result = 1;
        }
        return result;
    }

    private void drawTiledPanel ( Graphics g, int startX, int startY, int width, int height, boolean needFrame )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        g.setClip ( startX, startY, width, height );

        // One more tile than fits is drawn in each direction and the clip trims it: a 136 by 21
        // panel takes 3 by 3 tiles.
        for ( int y = 0; y < (height / 10) + 1; y++ ) {
            for ( int x = 0; x < (width / 60) + 1; x++ ) {
                g.drawImage ( gauzeImage, startX + x * 60, startY + y * 10, Graphics.TOP | Graphics.LEFT );
            }
        }

        if ( needFrame ) {
            g.setColor ( 0xffffff );
            g.drawRect ( startX, startY, width, height );
            g.setColor ( 0x999999 );
            g.drawRect ( startX + 1, startY + 1, width - 2, height - 2 );
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
    }

    /**
     * Returns a random player index through turnOrder: style 0 any active player not waiting,
     * style 1 the same but not the current player. It draws until one fits, so such a player must
     * exist.
     */
    private int pickRandomPlayer ( int style )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                do {
                    //result is index in turnOrder[]
                    result = Math.abs ( random.nextInt ( ) ) % playerCount;
                } while ( !(activePlayers[turnOrder[result]] && playerStates[turnOrder[result]][7] == 0 ) );

                break;
            case 1:
                do {
                    //result is index in turnOrder[]
                    result = Math.abs ( random.nextInt ( ) ) % playerCount;
                } while ( !(activePlayers[turnOrder[result]] && playerStates[turnOrder[result]][7] == 0) || turnOrder[result] == currentPlayer );

                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPeople(int style)" );
        }
        return turnOrder[result];
    }

    private int pickRandomPath ( int style )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                // Draws route cells until one has no piece and no player on it.
                result = Math.abs ( random.nextInt ( ) ) % routeCells.length; //result is index in routeCells[]
                while ( routeCells[result][4] >= 0 || routeCells[result][9] != 0 ) {
                    result = Math.abs ( random.nextInt ( ) ) % routeCells.length;
                }
                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPath(int style)" );
        }
        return result;
    }

    private void resetSkillGauges ( )
    {
        if ( ChecksumTable.checksums[5] != CHECKSUM5 ) {
            return;
        }
        for ( int pos = 0; pos < 4; ) {
            // A new game starts with every gauge full and ready, so any player may use its skill
            // on the first turn.
            skillGauge[pos] = skillGaugeFull;
            skillReady[pos++] = true;
        }

    }

    private void chargeSkillGauge ( int who, int roll )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return;
        }
        if ( skillGauge[who] >= skillGaugeFull && skillReady[who] ) {
            return;
        }
        // A roll of 1 adds 5, a roll of 6 adds nothing and larger rolls lower the value. The
        // result is held between 0 and 86, and reaching 86 marks the player finished.
        skillGauge[who] += 6 - roll;
        if ( skillGauge[who] < 0 ) {
            skillGauge[who] = 0;
        }
        if ( skillGauge[who] >= skillGaugeFull ) {
            skillGauge[who] = skillGaugeFull;
            skillReady[who] = true;
        }
    }

    private boolean checkSkillTrigger ( int who )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return false;
        }
        if ( !skillReady[who] ) {
            return false;
        }
        // When humanTurn is false the roll succeeds one time in three. Otherwise it succeeds only
        // on key code 48, which is then consumed.
        if ( !this.humanTurn ) {
            if ( Math.abs ( random.nextInt ( ) ) % 3 == 1 ) {
                return true;
            }
        } else if ( this.keyAction == FullCanvas.KEY_NUM0 ) {
            this.keyAction = 9999;
            return true;
        }
        return false;
    }

    private boolean runSpecialSkill ( int who )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        // While a message is showing or effectsActive is set, nothing advances, so queued messages finish
        // before the next step or the next drain of the bar.
        if ( messageShowing || effectsActive ) {
            return false;
        }

        if ( skillStep == -1 ) { //init action
            enqueueMessage ( playerNames[who] + "使用特技", -1, true );
            skillStep = 0;
        }
        switch ( who ) {
            case 0:
                switch ( skillStep ) {
                    case 0:
                        // Skill 0 draws a random card id here and adds it on the next call.
                        skillTarget = allCardIds[Math.abs ( random.nextInt ( ) ) % allCardIds.length]; //index in a list
                        skillStep = 1;
                        break;
                    case 1:
                        // who is also the player that receives the card.
                        if ( addCard ( who, skillTarget ) ) {
                            enqueueMessage ( "得到" + cardNames[skillTarget] + "一张", -1, true );
                        } else {
                            enqueueMessage ( "你的" + cardNames[skillTarget] + "已满", -1, true );
                        }
                        skillStep = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Skill 1 moves the player to a chosen empty road cell; for the CPU the code below
                // picks one at random and pans the camera to it.
                if ( humanTurn ) {
                    switch ( skillStep ) {
                        case 0: //select a target place
                            enqueueMessage ( "请选择你要移动到的地方", -1, true );
                            skillStep = 1;
                            break;
                        case 1:
                            // A negative key code leaves selection mode without changing
                            // skillStep.
                            if ( pointerMode < 0 ) {
                                setMode ( 0 ); //cancel select
                                break;
                            }
                            switch ( moveTargetCursor ( ) ) {
                                case 0:
                                    // Cancelling ends the skill through step 99 without spending
                                    // it.
                                    skillStep = 99; //cancel in cursor
                                    break;
                                case 1:
                                    if ( routeIndexByCell[cursorRow * this.mapWidth + cursorCol] < 0 || routeIndexByCell[cursorRow * this.mapWidth + cursorCol] >= routeCells.length ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    } else if ( routeCells[routeIndexByCell[cursorRow * this.mapWidth + cursorCol]][9] != 0 || routeCells[routeIndexByCell[cursorRow * this.mapWidth + cursorCol]][4] >= 0 ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    }
                                    // The player's mark leaves its stored cell before movePlayerTo
                                    // sets the new one.
                                    setPlayerPresence ( false, currentPlayer, playerStates[currentPlayer][0] );
                                    movePlayerTo ( currentPlayer, routeIndexByCell[cursorRow * this.mapWidth + cursorCol] );
                                    skillStep = 100;
                                    break;
                            }
                            break;
                    }
                    break;
                }
                switch ( skillStep ) {
                    case 0: //select a path to move to
                        enqueueMessage ( "请选择你要移动到的地方", -1, true );
                        skillTarget = pickRandomPath ( 0 );
                        setMode ( 2 );
                        skillStep = 1;
                        break;
                    case 1:
                        // moveCursorTo returns true on arrival. Until then the step repeats each
                        // frame.
                        if ( moveCursorTo ( routeCells[skillTarget][1], routeCells[skillTarget][2] ) ) {

                            setPlayerPresence ( false, currentPlayer, playerStates[currentPlayer][0] );
                            movePlayerTo ( currentPlayer, ( byte ) (skillTarget) );
                            skillStep = 100;
                        }
                        break;
                }
                break;

            case 2:
                switch ( skillStep ) {
                    case 0:
                        enqueueMessage ( "向一位玩家讨要金钱", -1, true );
                        skillStep = 1;
                        break;
                    case 1:
                        // Skill 2 picks another free, active player at random and pans the camera
                        // to them.
                        skillTarget = pickRandomPlayer ( 1 );
                        setMode ( 2 );
                        skillStep = 2;
                        break;
                    case 2:
                        if ( moveCursorTo ( routeCells[playerStates[skillTarget][0]][1], routeCells[playerStates[skillTarget][0]][2] ) ) {
                            // nextInt is negative about half the time, so the request is refused
                            // about one time in two.
                            if ( random.nextInt ( ) < 0 ) {
                                enqueueMessage ( "有钱也不给你", skillTarget, true );
                                skillStep = 100;
                                break;
                            } else {
                                enqueueMessage ( "下次别找我要拉!", skillTarget, true );
                                // Otherwise a tenth of the target's cash is paid over: 20000 gives
                                // 2000.
                                enqueueMessage ( "向" + playerNames[skillTarget] + "讨得" + (cash[skillTarget] / 10L) + "元", -1, true );
                                enqueueMessage ( "谢谢你，你真是我的再生父母!", currentPlayer, true );
                                if ( payRent ( skillTarget, cash[skillTarget] / 10L, currentPlayer ) ) {

                                    spawnEffect ( ( byte ) 99, screenWidth >> 1, screenHeight >> 1 );
                                }
                                skillStep = 100;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch ( skillStep ) {
                    case 0: //take 10 points from every other active player
                        enqueueMessage ( "向每位玩家收取10点点卷", -1, true );
                        // Every player but the collector (who) may pay, wherever it stands in turnOrder.
                        for ( int orderIndex = 0; orderIndex < playerCount; orderIndex++ ) {
                            // Only balances above 10 pay: a player with 10 points pays nothing,
                            // and one with 11 pays and keeps 1.
                            if ( turnOrder[orderIndex] != who && activePlayers[turnOrder[orderIndex]] && cardPoints[turnOrder[orderIndex]] > 10 ) {
                                cardPoints[turnOrder[orderIndex]] -= 10;
                                cardPoints[who] += 10;
                            }
                        }
                        enqueueMessage ( "好满足哦！", who, true );
                        skillStep = 100;
                        break;
                    default:
                        break;
                }
                break;
        }
        if ( skillStep == 90 ) {
            if ( advanceWaitCounter ( 10 ) ) {
                skillStep = 100;
            }
        }
        if ( skillStep == 99 ) {
            skillStep = -1;
            phase = 0;
            focusOnPlayer ( -1, currentPlayer );
            skillTarget = 0;
            return false;
        }
        // Actions are driven as a per-frame state machine: step -1 queues the announcement, 100 is
        // done, 99 is cancelled and 90 waits. Step 100 stays set and removes 10 from skillGauge on
        // each call until it drops below zero, so a full bar of 86 takes nine calls (86, 76, …, 6,
        // then -4) before the action resets and returns true.
        if ( skillStep == 100 ) {
            skillGauge[currentPlayer] -= 10;
            if ( skillGauge[currentPlayer] < 0 ) {
                skillStep = -1;
                focusOnPlayer ( -1, currentPlayer );
                skillReady[currentPlayer] = false;
                skillGauge[currentPlayer] = 0;
                skillTarget = 0;
                return true;
            }
        }
        return false;
    }

    private void drawSkillGauge ( int who, Graphics g )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return;
        }
        int barOffsetX = 64;

        g.setClip ( 0, 0, screenWidth, screenHeight );
        if ( skillGauge[who] < skillGaugeFull ) {
            g.setColor ( 0xff0000 );
            // The bar is 6 by 86 pixels at x 228; the yellow part rises from the bottom with the
            // gauge, so 43 fills the lower half.
            g.fillRect ( 164 + barOffsetX, screenHeight - 6 - skillGaugeFull, 6, skillGaugeFull );
            g.setColor ( 0xffff00 );
            if ( skillGauge[who] > 0 ) {
                g.fillRect ( 164 + barOffsetX, screenHeight - 6 - skillGaugeFull + (skillGaugeFull - skillGauge[who]), 6, skillGauge[who] );
            }
        }
        if ( skillGauge[who] >= skillGaugeFull ) {
            // A full bar blinks between red and yellow on alternate frames.
            if ( blinkFrame % 2 == 0 ) {
                g.setColor ( 0xff0000 );
            } else {
                g.setColor ( 0xffff00 );
            }
            g.fillRect ( 164 + barOffsetX, screenHeight - 6 - skillGaugeFull, 6, skillGaugeFull );
        }

    }

	/**
	 * Screen 1, the title. phase picks the page: 2 is the new-game set-up, 3 the help text, 4 the
	 * about text, and any other value the main menu of mainMenuItems with menuIndex chosen.
	 */
	private void drawMenuState( Graphics g )
	{
		if( CHECKSUM1 != ChecksumTable.checksums[ 1 ] )
		{
			return;
		}
		
		switch( phase )
		{
			case 3:
				if( drawScrollText( g , helpText , mainMenuItems[ 2 ] ) )
				{
					// phase -1 shows the main menu again.
					phase = -1;
				}
				return;
			
			case 4:
				if( drawScrollText( g , aboutText , mainMenuItems[ 3 ] ) )
				{
					phase = -1;
				}
				return;
		}
		
		g.drawImage( titleImages[ 0 ] , 0 , 0 , Graphics.TOP | Graphics.LEFT );
		g.drawImage( titleImages[ 1 ] , screenWidth >> 1 , 20 , Graphics.TOP | Graphics.HCENTER );
		
		if( phase == 2 )
		{
			// Set-up rows: setupLabels[ 0 ] players 2..4 (playerCount), [ 1 ] the hero the human plays
			// (turnOrder[ 0 ]), [ 2 ] the map pack 1..4 (mapNumber).
			String[ ] values = { String.valueOf( playerCount ) , playerNames[ turnOrder[ 0 ] ] , mapNames[ mapNumber - 1 ] };
			
			for( byte i = 0 ; i < setupLabels.length ; i++ )
			{
				g.setColor( i == setupRow ? 0xff0000 : 0xffffff );
				g.drawString( new StringBuffer( ).append( setupLabels[ i ] ).append( ':' ).append( values[ i ] ).toString( ) , screenWidth >> 1 , 120 + i * 30 , Graphics.TOP | Graphics.HCENTER );
			}
			
			g.drawImage( sideArrowImages[ 0 ] , 50 , 122 + setupRow * 30 , Graphics.TOP | Graphics.LEFT );
			g.drawImage( sideArrowImages[ 1 ] , screenWidth - 62 , 122 + setupRow * 30 , Graphics.TOP | Graphics.LEFT );
			g.drawImage( portraitImages[ turnOrder[ 0 ] ] , screenWidth >> 1 , 220 , Graphics.TOP | Graphics.HCENTER );
			drawSoftKeys( g , "\u786e\u5b9a" , "\u8fd4\u56de" , 0xffffff ); //OK, Back
			
			int change = 0;
			
			switch( keyAction )
			{
				case FullCanvas.KEY_UP_ARROW:
					setupRow = ( byte ) ( ( setupRow + setupLabels.length - 1 ) % setupLabels.length );
					break;
				
				case FullCanvas.KEY_DOWN_ARROW:
					setupRow = ( byte ) ( ( setupRow + 1 ) % setupLabels.length );
					break;
				
				case FullCanvas.KEY_LEFT_ARROW:
					change = -1;
					break;
				
				case FullCanvas.KEY_RIGHT_ARROW:
					change = 1;
					break;
				
				case FullCanvas.KEY_SOFTKEY2:
					phase = -1;
					break;
				
				case FullCanvas.KEY_SOFTKEY1:
				case FullCanvas.KEY_NUM5:
					// The other heroes follow the chosen one in turn order, so turnOrder[ 0 ]
					// stays the human player.
					for( byte i = 0 , n = 1 ; i < 4 ; i++ )
					{
						if( i != turnOrder[ 0 ] )
						{
							turnOrder[ n++ ] = i;
						}
					}
					keyAction = 9999;
					// Screen 2 loads the chosen map pack and starts the game.
					setScreen( ( byte ) 2 , 0 );
					return;
			}
			
			switch( setupRow )
			{
				case 0:
					// The count cycles 2, 3, 4: 4 with a right press gives (2 + 3 + 1) % 3 + 2 =
					// 2.
					playerCount = ( byte ) ( ( playerCount - 2 + 3 + change ) % 3 + 2 );
					break;
				
				case 1:
					// The hero cycles through the four players, wrapping both ways.
					turnOrder[ 0 ] = ( byte ) ( ( turnOrder[ 0 ] + 4 + change ) % 4 );
					break;
				
				case 2:
					// The map cycles 1 to 4 in the same way.
					mapNumber = ( byte ) ( ( mapNumber - 1 + mapNames.length + change ) % mapNames.length + 1 );
					break;
			}
			keyAction = 9999;
			return;
		}
		
		for( byte i = 0 ; i < mainMenuItems.length ; i++ )
		{
			g.setColor( i == menuIndex ? 0xff0000 : 0xffffff );
			g.drawString( mainMenuItems[ i ] , screenWidth >> 1 , 110 + i * 30 , Graphics.TOP | Graphics.HCENTER );
		}
		drawSoftKeys( g , "\u786e\u5b9a" , "" , 0xffffff ); //OK
		
		switch( keyAction )
		{
			case FullCanvas.KEY_UP_ARROW:
				menuIndex = ( byte ) ( ( menuIndex + mainMenuItems.length - 1 ) % mainMenuItems.length );
				break;
			
			case FullCanvas.KEY_DOWN_ARROW:
				menuIndex = ( byte ) ( ( menuIndex + 1 ) % mainMenuItems.length );
				break;
			
			case FullCanvas.KEY_SOFTKEY1:
			case FullCanvas.KEY_NUM5:
				switch( menuIndex )
				{
					case 0:
						setupRow = 0;
						phase = 2;
						break;
					
					case 1:
						// loadSaveHeader reads the saved map pack into mapNumber and marks the
						// load; with no save it shows its message and the title stays.
						if( loadSaveHeader( ) )
						{
							keyAction = 9999;
							setScreen( ( byte ) 2 , 0 );
							return;
						}
						break;
					
					case 2:
						phase = 3;
						break;
					
					case 3:
						phase = 4;
						break;
					
					case 4:
						// run() leaves its loop and destroys the MIDlet.
						running = false;
						break;
					
					case 5:
						// The settings screen is entered directly, keeping phase; its back key
						// returns here.
						screen = 8;
						break;
				}
				break;
		}
		// Keys are consumed each frame on the title.
		keyAction = 9999;
	}
	
	/**
	 * Screen 2. Each frame runs four load codes: 0..50 of step 1 (loadImageByCode), then 0..50 of
	 * step 2 (loadMapPack), whose code 50 loads the map and reports done. Then a saved game is
	 * restored, or a new one is dealt, and the game screen starts.
	 */
	private void drawLoading( Graphics g )
	{
		if( CHECKSUM2 != ChecksumTable.checksums[ 2 ] )
		{
			return;
		}
		
		if( loadProgress < 0 )
		{
			loadProgress = 0;
		}
		
		boolean done = false;
		
		for( int i = 0 ; i < 4 && !done ; i++ )
		{
			// Progress 0 to 50 runs game-image codes 0 to 50, and 51 to 101 runs map-pack codes 0
			// to 50, so the map itself loads at progress 101.
			int step = loadProgress <= 50 ? 1 : 2;
			
			done = runLoadStep( step , true , loadProgress - ( step - 1 ) * 51 ) && step == 2;
			loadProgress++;
		}
		
		g.setColor( 0xffffff );
		g.drawRect( ( screenWidth - messageBoxWidth ) >> 1 , screenHeight >> 1 , messageBoxWidth , 10 );
		// Example: progress 51 fills half the bar and shows 50%.
		g.fillRect( ( screenWidth - messageBoxWidth ) >> 1 , screenHeight >> 1 , messageBoxWidth * loadProgress / 102 , 10 );
		g.drawString( new StringBuffer( ).append( loadProgress * 100 / 102 ).append( '%' ).toString( ) , screenWidth >> 1 , ( screenHeight >> 1 ) + 14 , Graphics.TOP | Graphics.HCENTER );
		
		if( !done )
		{
			return;
		}
		
		loadProgress = -1;
		
		if( loadingSavedGame )
		{
			loadingSavedGame = false;
			// The save is read after the map, so the board tables already have the saved map's
			// sizes.
			loadGame( );
		}
		else
		{
			// Prices come from the four short tables whose lengths the price arrays copy.
			for( int i = 0 ; i < businessRents.length ; i++ )
			{
				businessRents[ i ] = baseBusinessRents[ i ];
				businessPrices[ i ] = baseBusinessPrices[ i ];
				landRents[ i ] = baseLandRents[ i ];
				landPrices[ i ] = baseLandPrices[ i ];
			}
			
			calendar = Calendar.getInstance( );
			year = ( short ) calendar.get( Calendar.YEAR );
			month = ( short ) ( calendar.get( Calendar.MONTH ) + 1 );
			day = ( short ) calendar.get( Calendar.DAY_OF_MONTH );
			playersLeft = playerCount;
			resetSkillGauges( );
			
			for( byte i = 0 ; i < 4 ; i++ )
			{
				activePlayers[ i ] = false;
				buildCount[ i ] = 0;
				clearCardCounts( i );
				playerStates[ i ][ 7 ] = 0;
				playerStates[ i ][ 8 ] = 0;
			}
			
			// Each player starts with 20000 in cash and 100 card points, spread evenly round the
			// route in turn order.
			for( byte i = 0 ; i < playerCount ; i++ )
			{
				activePlayers[ turnOrder[ i ] ] = true;
				cash[ turnOrder[ i ] ] = 20000;
				cardPoints[ turnOrder[ i ] ] = 100;
				// Example: 40 cells and 3 players start at cells 0, 13 and 26.
				movePlayerTo( turnOrder[ i ] , ( byte ) ( i * routeCells.length / playerCount ) );
			}
		}
		
		turnIndex = 0;
		currentPlayer = turnOrder[ 0 ];
		humanTurn = true;
		// The first player is loaded into the walker fields before the game screen opens.
		focusOnPlayer( -1 , currentPlayer );
		setScreen( ( byte ) 3 , 0 );
	}
	
	/**
	 * Screen 3. The board, the HUD and the player markers are drawn first; phase then runs one step
	 * of the turn: 0 its start, 1 the player pages, 2 the game menu, 3 the dice and the walk, 4 a
	 * card, 5 the card shop, 6 a special skill and 10 the end of a go.
	 */
	private void drawGame( Graphics g )
	{
		if( CHECKSUM5 != ChecksumTable.checksums[ 5 ] )
		{
			return;
		}
		
		drawScene( g );
		
		switch( phase )
		{
			case 0:
				// A player in hospital, jail or a hotel sits the go out.
				if( playerStates[ currentPlayer ][ 7 ] != 0 )
				{
					// The waiting player's turn ends without a roll; nextTurn counts the days.
					enqueueMessage( pieceMessages[ playerStates[ currentPlayer ][ 7 ] ][ currentPlayer ] , currentPlayer , true );
					finishTurn( );
				}
				else
				{
					handleSelection( g );
				}
				break;
			
			case 1:
				drawPlayerDetail( g );
				break;
			
			case 2:
				drawOptions( g );
				break;
			
			case 3:
				rollAndMove( g );
				break;
			
			case 4:
				if( humanTurn )
				{
					playHumanCard( g );
				}
				else
				{
					playCpuCard( g );
				}
				break;
			
			case 5:
				if( paintShop( g ) )
				{
					finishTurn( );
				}
				break;
			
			case 6:
				if( runSpecialSkill( currentPlayer ) )
				{
					phase = 0;
				}
				break;
			
			case 10:
				if( messageShowing || effectsActive )
				{
					break;
				}
				
				// The controlled player going bankrupt ends the game as a loss, checked before the
				// win test.
				if( !activePlayers[ turnOrder[ 0 ] ] )
				{
					setScreen( ( byte ) 4 , 0 );
					break;
				}
				
				if( playersLeft <= 1 )
				{
					setScreen( ( byte ) 4 , 10 );
					break;
				}
				
				// The walk ends in the walker; it is the player's own place only while the player
				// still stands there (not sent to hospital, not bankrupt).
				if( ( routeCells[ walkerCell ][ 9 ] & ( 1 << currentPlayer ) ) != 0 )
				{
					transferSlot( false , currentPlayer );
				}
				
				// nextTurn picks the next active player and counts down a waiting player's days.
				nextTurn( );
				
				// A new round starts a new day.
				if( turnIndex == 0 )
				{
					advanceDate( );
				}
				
				// The new player's stored position and view are loaded, moving the camera to them.
				focusOnPlayer( -1 , currentPlayer );
				break;
		}
	}
	
	/**
	 * Moves a player's walker state between playerStates[ who ] and the walker: true loads the slot, false
	 * stores the walker back. [ 0 ] cell, [ 1 ] 0 forward, [ 2 ] [ 3 ] column and row, [ 4 ] facing,
	 * [ 5 ] [ 6 ] view origin.
	 */
	private void transferSlot( boolean load , int who )
	{
		if( CHECKSUM4 != ChecksumTable.checksums[ 4 ] )
		{
			return;
		}
		
		if( load )
		{
			walkerCell = playerStates[ who ][ 0 ];
			movingForward = playerStates[ who ][ 1 ] == 0;
			cursorCol = playerStates[ who ][ 2 ];
			cursorRow = playerStates[ who ][ 3 ];
			facingDirection = playerStates[ who ][ 4 ];
			offsetX = playerStates[ who ][ 5 ];
			offsetY = playerStates[ who ][ 6 ];
		}
		else
		{
			playerStates[ who ][ 0 ] = walkerCell;
			playerStates[ who ][ 1 ] = ( byte ) ( movingForward ? 0 : 1 );
			playerStates[ who ][ 2 ] = cursorCol;
			playerStates[ who ][ 3 ] = cursorRow;
			playerStates[ who ][ 4 ] = facingDirection;
			playerStates[ who ][ 5 ] = offsetX;
			playerStates[ who ][ 6 ] = offsetY;
		}
	}
}
