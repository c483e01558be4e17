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
 * Full-screen canvas that runs its own frame loop, draws one screen chosen by diceValue, and
 * builds the board route and building nodes from a map resource.
 */
public class BoardGameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Tiles are 16 px square, so the "<< 4" shifts elsewhere are the same as multiplying by tileW
	 * or tileH.
	 */
	private static final byte tileW = 16;
	private static final byte tileH = 16;

	/**
	 * These building type codes double as the row index into tileImages (20 and 21).
	 */
	private static final byte _BUILDINGS_0 = 20;
	private static final byte _BUILDINGS_1 = 21;

	private boolean running = true;
	
	private Player player;
	
	/**
	 * Builds a fresh looping MIDI player from the bundled resource. It only starts playing when
	 * music is on, so the toggle in handleCommands can start it later.
	 */
	private void startMusic( )
	{
		// integrity guard: do nothing unless the stored checksum matches the table
		if( CHECKSUM7 != ChecksumTable.checksums[ 7 ] )
		{
			return;
		}
		
		InputStream is = getClass( ).getResourceAsStream( "bgm.mid" );
		
		try
		{
			// Closes any earlier player before replacing it, so repeated calls never leave two
			// players open.
			if( player != null )
			{
				player.close( );
				player = null;
			}
			
			player = Manager.createPlayer( is , "audio/midi" );
			
			// A loop count of -1 repeats the track without end until stopped.
			player.setLoopCount( -1 );
			
			if( running )
			{
				player.start( );
			}
		}
		catch( Exception ex )
		{ }
	}
	
	/**
	 * Paints the settings screen. It handles pending soft-key input first, so the on/off label
	 * drawn below already shows this frame's toggle.
	 */
	private void drawSettings( final Graphics g )
	{
		if( CHECKSUM1 != ChecksumTable.checksums[ 1 ] )
		{
			return;
		}
		
		handleCommands( );
		
		g.setColor( 0 );
		
		// Clears the whole screen to black before drawing white text on it.
		g.fillRect( 0 , 0 , screenWidth , screenHeight );
		
		g.setColor( 0xffffff );
		
		if( running )
		{
			// Halving with a shift centres the label; for example, a 176x208 screen anchors it at
			// (88, 104).
			g.drawString( "\u97f3\u4e50:\u5f00" , ( screenWidth >> 1 ) , ( screenHeight >> 1 ) , Graphics.TOP | Graphics.HCENTER ); //Music:On
		}
		else
		{
			g.drawString( "\u97f3\u4e50:\u5173" , ( screenWidth >> 1 ) , ( screenHeight >> 1 ) , Graphics.TOP | Graphics.HCENTER ); //Music:Off
		}
		
		// Anchor 0 means top-left in MIDP. On a 176x208 screen the left label sits at (4, 184) and
		// the right one at (132, 184), about under the soft keys.
		g.drawString( "\u8bbe\u7f6e" , 4 , screenHeight - 24 , 0 ); //Set
		g.drawString( "\u8fd4\u56de" , screenWidth - 44 , screenHeight - 24 , 0 ); //Back
	}
	
	/**
	 * Reads keyAction, which holds a Nokia FullCanvas soft-key code: -6 is the left key and -7 the
	 * right key.
	 */
	private void handleCommands( )
	{
		if( CHECKSUM6 != ChecksumTable.checksums[ 6 ] )
		{
			return;
		}
		
		switch( keyAction )
		{
			case -7:
				diceValue = 1;
				break;
			
			case -6:
				// running also serves as the music-on flag. startMusic reads it to decide whether
				// a new player starts.
				running = !running;
				// If player is null because loading failed, the NullPointerException lands in the
				// catch. The flag still flips and only the sound is skipped.
				try
				{
					if( running )
					{
						player.start( );
					}
					else
					{
						player.stop( );
					}
				}
				catch( Exception ex )
				{ }
				// Consumes the key, so the next repaint does not toggle the music back. The -7
				// case leaves keyAction unchanged.
				keyAction = -1;
				break;
		}
	}
	
	private final static Font gameFont = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
	
	/**
	 * Cell size is the width of one wide glyph in the medium system font. It falls back to 18
	 * pixels when the font reports a width of 0.
	 */
	private final static int cellSize = gameFont.charWidth( '\u56fd' ) == 0 ? 18 : gameFont.charWidth( '\u56fd' );
	
	private final static int lineHeight = gameFont.getHeight( );
	
    private final int settingValue = 8;
	
    private final boolean settingFlag = true;
	
    private final boolean settingFlag2 = false;
	
    private Random random = new Random();
	
    private int[] cardUsage = new int[4];
	
	private int mapWidth , mapHeight;
	
	private byte[ ][ ] tileMap;
	
	private byte[ ][ ] collisionMap;
	
	private byte[ ][ ] overlayMap;
	
	private int layoutValue;
	
    private byte gameState = 0;
	
    private byte animFrame = 1;
	
    private byte animSpeed = 4;
	
    private final byte maxLevel = 4;
	
    private byte cardCount = 4;
	
    private final boolean showHints = true;
	
    private final boolean debugMode = false;
	
	public static int CHECKSUM0 = 19308;
	
	public static int CHECKSUM1 = 56749;
	
	public static int CHECKSUM2 = 9829;
	
	public static int CHECKSUM3 = 52623;
	
	public static int CHECKSUM4 = 44561;
	
	public static int CHECKSUM5 = 11471;
	
	public static int CHECKSUM6 = 60763;
	
	public static int CHECKSUM7 = 33765;
	
    private short screenWidth = 240;
    private short screenHeight = 320;
	
	public final int pieceWidth , pieceHeight;
	
	private byte activeIndex;
	
	private boolean paused;
	
    private byte cursorCol = 0;
    private byte cursorRow = 0;
	
	private byte direction2;
	
    private final byte startCash = 5;
	
    private final byte endPhase = 6;
	
    private byte hitCount = 0;
	
    private byte ammo = 0;
	
    private byte menuIndex2 = 0;
	
    private byte actionIndex = 0;
	
    private final byte baseDamage = 4;
	
    private final byte rangeLimit = 8;
	
    private final byte armor = 4;
	
    private boolean animating = true;
	
    private byte energy = 0;
	
    private byte currentPlayer2 = 0;
	
    private byte[] cardOrder2 = new byte[4];
	
    // [7] 等待状态, [8] 剩余回合数
    private byte[][] slots = new byte[4][20];
	
    /**
     * Four entries, the same count as the per-player arrays such as cash and activePlayers.
     */
    private final int[] itemPrices = new int[]{0xF6FF8D, 0xFF0000, 0x00FF00, 0x0000FF};
	
	private byte difficulty;
	
    private boolean[] activePlayers = new boolean[4];
	
    private short bonus = 1;
	
    private final int maxEnemies = 20000;
	
    private final short[] baseSpeedX = new short[]{200, 400, 600, 1000, 1200};
    private final short[] baseSpeedY = new short[]{200, 400, 600, 1000, 1200};
    private final short[] baseSpeedX2 = new short[]{600, 800, 1000, 1200, 1500};
    private final short[] baseSpeedY2 = new short[]{600, 800, 1000, 1200, 1500};
	
    private long[] cash = new long[4];
	
    /**
     * These four arrays take their lengths from the speed tables (five entries), so lengthening a
     * table lengthens its matching array.
     */
    private long[] landValues = new long[baseSpeedX2.length];
	
    private long[] buyCost = new long[baseSpeedY2.length];
	
    private long[] bestTimes = new long[baseSpeedX.length];
	
    private long[] durations = new long[baseSpeedY.length];
	
    private int[] buildCount = new int[4];
	
    private final int startTile = 0;
	
    private int[] cardOrder = new int[4];
	
    private final byte jailTile = 9;
	
    private byte[][] cardCounts = new byte[4][30];
	
    private byte[] cardIds = new byte[100];
	
    private int bossHp = 0;
	
    private byte currentPlayer = 0;
	
    private final byte aiCount = 3;
	
    private byte diceValue = 0;
	
    private byte phase = 0;
	
    private byte lastAction = 0;
	
    private final byte loadoutSlot = 0;
	
    private final byte maxLevel2 = 1;
	
    private final byte groupId  = 2;
	
    private final byte stateBuy  = 3;
	
    private final byte frameCount  = 4;
	
    // ================================================================
    // Images
    // ================================================================
    private Image[] diceImages = new Image[2],backgroundImages = new Image[2], heroImages = new Image[4];
	
	private Image logoImage;
	
	
	
    private Image[][] tileImages = new Image[40][4],cardImages = new Image[20][4];
	
	
	private Image backgroundImage , backgroundImage2;
	
    private Image[] cursorImages = new Image[1],buttonImages = new Image[2], arrowImages = new Image[4];
	
	
	private Image arrowImage;
	
	
    private Image[] bulletImages = new Image[4],arImages = new Image[2],effectImages = new Image[4];
	
	private Image dieImage;
	
	private Image cardImage;
	
	private Image gauzeImage;
	
	private Image babyImage;
	
	private Image heartImage;
	
	
	
	private Image dateImage;
	
    // ================================================================
    // Runtime state
    // ================================================================
    private boolean loaded = true;
	
    private int blinkFrame = 0;
	
    public long elapsedMs = 0;
	
    public int animStep = 0;
	
    public int highlight = 0;
	
    public long lastTick = Runtime.getRuntime().totalMemory();
	
	public int savedValue;
	
    public boolean busy = false;
	
    public long deadline = 0;
	
	// [3] 所属玩家 (-1 表示无主), [4] 等级, [5] 建筑类型
	public byte[ ][ ] buildings;
	
	public byte[ ] cellRefs;
	
    public final byte gridSize = 0;
	
    public final byte lastTileIndex = 19;
	
    public final byte firstTileIndex = 0;
	
    public final byte borderSize = 2;
	
    public final byte bankCapacity    = 20;
	
    public final byte fireRate = 39;
	
	public byte[ ][ ] cardDefs;
	
	public byte[ ] boardMap;
	
    // --- Main-menu state ---
    private String[] labels = new String[] { "新游戏", "读取进度", "游戏帮助", "关于游戏", "退出游戏", "音效设置"};
	
    private byte menuIndex = 0;
	
    private byte helpPage = 0;
	
    private String[] helpLines = new String[]{
    	"人数","主角","地图"
    },helpLines2 = new String[]{
    	"尖沙咀","浅水湾","白沙湾","铜锣湾"
    };
	
	
    private int loadProgress = -1;
	
	public byte keyCode;
	
    // --- Misc UI ---
    public int idleCounter = 0;
	
    public byte dirX = -1;
	
    public int dirY = -1;
	
    public int hiScore = -1;
	
    /**
     * Every entry starts true.
     */
    public final boolean[] flags = new boolean[]{true,true,true,true,true,true,true,true,true,true,true,true,true,true,true
    	,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
	
    public int counter = -1;
	
    public int menuCursor = 0;
	
    public int gameTime = 0;
	
    public String[] itemTypeNames = new String[]{"骰子","卡片"};
	
    public byte fade = 0;
	
    public String playerName = "1";
	
    public boolean[] detailLoaded = new boolean[4];
	
    public String[] helpMenuItems = new String[]{"返回游戏","游戏帮助","保存","回主菜单"};
	
    public byte cardMode = 0;
	
    public boolean exitRequested = false;
	
    public boolean gameOver = false;
	
    public byte multiplier = 0;
	
    public byte comboCount = -1;
	
    public byte buyChoice = -1;
	
    public byte cursorMode = 0;
	
    public String[] eventTexts = new String[]{
    	"请所有人吃大餐，花费3000元","台风侵袭，销毁房屋一处","城市规划，拆除违章建房一处",
    	"民房瓦斯爆炸","发票中奖5000元","娱乐中心深夜噪音扰民，罚款2000元","被评为十佳青年，奖励3000元","水土流失，冲毁房屋一处","意外获得遗产10000元","酒后驾车，罚款5000元"
    };
	
    /**
     * Holds 0 to 9, one index per entry of eventTexts; the two arrays must stay the same length.
     */
    public int[] eventIndexes = new int[]{0,1,2,3,4,5,6,7,8,9};
	
    public int lastPlayer = -1;
	
    public int lastTile = -1;
	
    public int columnWidth = -1;
	
    public byte alignment = 1;
	
    public int pageIndex = 0;
	
    public int itemCount = 0;
	
    public byte counter2 = 0;
	
    public String[] actionLabels = new String[]{"买","卖"};
	
    public String[] buyOptions = new String[100];
	
    public String[] blankLabels = new String[]{"     ","     "};
	
    public String[] buildingNames = new String[]{"旅馆","娱乐城"};
	
    public String[] buttonLabels = new String[]{"是","否"};
	
	public int diceRoll;
	
    public int actionState = -1;
	
    public int actionStep2 = 0;
	
    public byte inputMode = -1;
	
    public byte anchor = 0;
	
    public int landIndex = -1;
	
    public int lastEventId = -1;
	
    public byte fastForward = 0;
	
    public String[] cardLines = new String[100];
	
    public String[] creditsLines = new String[]{"1点","2点","3点","4点","5点","6点"};
	
    public int keyCode2 = -1;
	
    public byte phase2 = -1;
	
    public byte confirmChoice = -1;
	
    public int distance = 0;
	
    public int actionStep = 0;
	
    public byte pendingCard = -1;
	
    public boolean[] cardUsed = new boolean[5];
	
    public byte cooldown = 1;
	
    public boolean dirty = false;
	
    public final byte direction = 20;
	
    public byte[] cardTypes = new byte[20];
	
    public byte[] cardOwners = new byte[20];
	
    public int[] cardTargets = new int[20];
	
    public int[] cardDurations = new int[20];
	
    public int[] cardCosts = new int[20];
	
    public int[] cardTurns = new int[20];
	
    public int[] cardPositions = new int[20];
	
    public boolean[] cardActive = new boolean[20];
	
    private final boolean hasVibration = true;
	
    public byte[] animData = new byte[100];
	
    public int bgScroll = 0;
	
    public byte animIndex = 0;
	
    public byte rollDir = 0;
	
    public byte alpha = -1;
	
    public byte bounce = 0;
	
    public boolean commandFlag = false;
	
    public int[] keyStates = new int[10];
	
    public final byte[] menuPadding = new byte[]{3,10,10,10};
	
    public byte offsetX = 0;
	
    public byte offsetY = 0;
	
	public short drawCol;
	
	public short drawRow;
	
    public short bankBalance = 0;
	
    public short bankReserve = 0;
	
	public int sheetCol;
	
	public int elapsedMs2;
	
	public short minCol;
	
	public short minRow;
	
	public short boxWidth;
	
	public short boxHeight;
	
	public short drawX;
	
	public short drawY;
	
    private final int bonusStart = 0;
	
    public boolean active = false;
	
	public int blockFlags;
	
	public int rotationAngle;
	
	public int burstCount;
	
	public int heroX;
	
	public int heroY;
	
	public int heroFrameOffset;
	
    public int keyAction = 9999;
	
    public final int initialLives = 20;
	
    public String[] hintList = new String[20];
	
    public int[] messageIcons = new int[20];
	
    public boolean[] hasTrophy = new boolean[20];
	
    public int bestCombo     = 0;
	
    public int queueHead = 0;
	
    public boolean messageHasPause = false;
	
    public int charTicks = 0;
	
    public String currentMessage = "";
	
	public int levelTime;
	
	public int chainLength;
	
    private final byte[] dateSteps = new byte[]{1,6,6};
	
    private final int baseSeed   = 8;
	
    private final int maxHealth = 20;
	
    private final byte startIndex = 1;
	
	private int loadBoxX;
	
	private int bankedCoins;
	
    private boolean[] playerFinished = new boolean[4];
	
	private int charsPerLine;
	
    public int comboBonus     = 0;
	
    public int scoreBonus     = 0;
	
    private final int boardWidth = 30;
	
    private final int boardHeight = 30;
	
    private final int cellWidth  = 20;
    private final int cellHeight = 1000;
	
	private int textBaseY;
	
	private int goalX;
	
    public int[] clockStart = new int[]{12,10};
	
    public int clockTicks = 0;
	
    /**
     * Fixed month lengths, with February always 28.
     */
    public byte[] daysInMonth = new byte[]{31,28,31,30,31,30,31,31,30,31,30,31};
	
	public Calendar calendar;
	
	public short year , month , day;
	
    private final boolean settingFlag3 = true;
	
    private final int fixedLimit = 86;
	
    final static int progress_bar_indican_h = 86;
	
    private int workValue = -1;
	
    private int workValue2 = 0;
	
    /**
     * Four groups of seven entries each. Entry 0 of every group is empty, so reading a pair from
     * it throws ArrayIndexOutOfBoundsException. Entries 1 to 6 hold two values each.
     */
    public byte[][][] frameOffsets = new byte[][][]{{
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
     * Entries 1 and 2 are empty, so only entries 0 and 3 can be read as pairs.
     */
    public byte[][] itemOffsets = new byte[][]{{-2,-29},new byte[0],new byte[0],{2,-23}};
	
    public String aboutText = "发行公司:\n示例公司 \n客服电话:\n4000000000 客服E-Mail: \nservice@\nexample-games.example\n";
    public String helpText = "游戏说明：\n游戏中各个玩家通过使用金钱购买土地和使用点卷购买各种卡片赚取对方金钱以达到使对手倒闭的目的,其中为每个玩家定义了不同的特殊技能，当特技能量槽积满的时候玩家可以释放特殊技能,游戏中的卡片商店可以提供玩家卡片与点卷的兑换\n玩家说明:\n陈永仁，黄志诚，刘健明，韩琛\n特殊技能：\n陈永仁:\n随机得到一张卡片\n黄志诚:\n移动到任一道路上\n刘健明:\n向一位玩家讨要其金钱的5％\n韩琛:\n收取所有未倒闭且具有10点以上点卷玩家的10点点卷\n按键说明:\n右软键:\n系统菜单\n左软键：\n游戏菜单\n中间键或5键：\n确定\n0键：\n释放特殊技能\n卡片说明：\n路障卡：\n阻挡玩家前行\n骰子卡：\n控制玩家前进步数\n飞弹卡：\n炸伤玩家或使建筑物降低一层\n地雷卡：\n炸伤玩家玩家\n停留卡：\n停留一回合\n转向卡：\n改变行走方向\n清障卡：\n清除前进路上的障碍\n查税卡：\n强行收取对方金钱\n免费卡：\n免于付钱\n抢夺卡：\n抢夺对方的卡片\n土神卡：\n强行占有当格土地\n";
	
    public String[] cardNames = new String[]{
    	"陈永仁","黄志诚","刘健明","韩琛"
    };
	
    /**
     * Eleven card ids, 0 to 10. The same index selects the name in cardNames2, the price in
     * cardPrices and the text in actionPrompts, so all four arrays must keep the same length and
     * order.
     */
    private final byte[] cardIds2 = new byte[]{
    0,1,2,3,4,5,6,7,8,9,10
   };
	
    public String[] cardNames2 = new String[]{
   	"路障卡","骰子卡","飞弹卡","地雷卡","停留卡","转向卡","清障卡" 
   	,"查税卡","免费卡","抢夺卡","土神卡",};
	
   /**
    * One price per card, in cardNames2 order. For example, index 2 gives 100 and index 3 gives 20.
    */
   public int[] cardPrices = new int[]{
	30,30,100,20,40,50,30,70,50,80,80   
   };
	
   /**
    * One row per card, in cardNames2 order. Each row holds two groups of four strings, and every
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
    * Four entries, each holding two lists of lines. The lists differ in length (the first list has
    * two lines, the rest one), so take a line by list length rather than by a fixed index.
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
    * Index 0 is an empty array; indexes 1 to 3 each hold four strings in cardNames order.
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
        // Construction order: music, screen size, piece grid, layout, initial phase, then the game
        // thread last.
        super();
        startMusic();

        // gameState is still 0 here, so the height stays 320 unless the field initializers change;
        // any value added here also changes pieceHeight below.
        this.screenHeight = (short)(screenHeight+this.gameState);
        // number of 16-pixel tiles across and down, rounded up
        this.pieceWidth = this.screenWidth % 16 == 0 ? screenWidth / 16 : screenWidth / 16 + 1;
        // With the 240 by 320 defaults this gives 15 columns and 20 rows; a width of 250 would
        // give 16 columns, the last one partly off screen.
        this.pieceHeight = this.screenHeight % 16 == 0 ? screenHeight / 16 : screenHeight / 16 + 1;
        // Both final piece counts are assigned by this point, so computeLayout sees their real
        // values rather than the default 0.
        computeLayout();

        // The phase is set before the thread starts. Thread.start makes every earlier write in
        // this constructor visible to run(), so nothing the loop reads may be assigned after this
        // point.
        this.setPhase((byte) 0, 0);
        new Thread(this).start();
    }


	/**
	 * Derives text-box geometry from the screen size. The for(;;) body ends in return, so it runs
	 * exactly once. Integer division truncates; for example, with screenWidth 176 and cellSize 12,
	 * goalX is (176 - 40) / 12 = 11.
	 */
	public void computeLayout() {
        if(CHECKSUM3 != ChecksumTable.checksums[3]) return;
        for(;;) {
			clearMessageQueue();
			dirty = false;
			busy = false;
			loadBoxX = screenWidth - 16;
			// The zero-weighted term means dateSteps[0] has no effect; the result is lineHeight
			// plus twice dateSteps[2].
			bankedCoins = 1 * lineHeight + 0 * dateSteps[0] + 2 * dateSteps[2];
			charsPerLine = (loadBoxX - 2 * dateSteps[1]) / cellSize;
			textBaseY = screenHeight - 30;
            goalX = (screenWidth - 40) / cellSize;
			return;
        }
    }
    
    /**
     * Frame loop, run until loaded becomes false; then the midlet is destroyed if one is set.
     */
    public void run()
    {
        if(CHECKSUM0 != ChecksumTable.checksums[0]) return;
        
        long frameStart;
        // Target frame length of 80 ms, about 12.5 frames per second.
        long frameInterval = 80L;
        long sleepDuration;
        
        while(loaded)
        {       	
        	frameStart = System.currentTimeMillis();  	             

        	java.lang.Thread.yield();  
            
            tick();

            repaint();
            serviceRepaints();
            
            // Only the remainder of the frame is slept. For example, 30 ms of tick and paint gives
            // a 50 ms sleep; a frame longer than 80 ms gets no sleep at all.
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
        
        if (GameMidlet.midlet != null)
        {
        	GameMidlet.midlet.destroyApp(true);
        }
       
    }

    private void tick()
    {   	
    	if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
    }
    
    /**
     * Draw the game
     */
    public void paint(Graphics g)
    { if(CHECKSUM5 != ChecksumTable.checksums[5]) return;
        fillBackground(g, 0);
        g.setFont(gameFont);
        // Wraps at MAX_VALUE - 1, an even number, so parity still alternates across the wrap: odd
        // 2147483645 becomes 0. drawResult depends on this to blink its text every other frame.
        blinkFrame = (blinkFrame + 1) % (Integer.MAX_VALUE-1);
        drawScreen(g);
    }
    
    private void drawScreen(Graphics graphics)
    {   
    	if(CHECKSUM3 != ChecksumTable.checksums[3]) return;
    	graphics.setClip(0, 0, screenWidth, screenHeight);
    	
    	// While a message is shown, the key is stashed and replaced by 9999 (no key), so the
    	// screen drawn below ignores input.
    	if (busy)
    	{
    		savedValue = keyAction;
    		keyAction = 9999;    		
    	}
    	
    	// diceValue selects the screen; values without a case draw nothing beyond the background.
    	switch(diceValue)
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
         
        if (gameOver) 
        	updateTurn();
        // The stashed key is restored before the message code runs, so only the message sees it.
        // savedValue is then reset to 9999 for the next frame.
        if(busy)
        {
        	if (savedValue != 9999)
        		keyAction = savedValue;
        	updateMessage();
            drawMessage(graphics);
            savedValue = 9999;
        }
       
        if(dirty) renderFrame(graphics);
    }
 
	/**
	 * Result screen for phases 0 and 10. It blinks red text and waits for advanceWaitCounter(20)
	 * or any key before moving to phase 1 with -1 or 1 respectively.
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
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            setPhase((byte) 1,-1);
            break;
        case 10:
            if(blinkFrame % 2 == 0) {
                graphics.setColor(0xff0000);
                graphics.drawString("\u6e38\u620f\u80dc\u5229", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }
            if(!advanceWaitCounter(20) && keyAction == 9999) return;
            setPhase((byte) 1,1);
            break;
       
        default:
            break;
		}
		
	}

	private void drawLogo(Graphics graphics) {
		if(CHECKSUM0 != ChecksumTable.checksums[0]) return;
        try{
    		// The post-increment advances one step per paint: 0 shows image 0, 1 shows image 1, 2
    		// leaves the logo state.
    		switch(phase++) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(diceImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
                deadline = System.currentTimeMillis();
                break;
            case 1:
            	// Each image stays at least 1500 ms from the recorded deadline unless a key is
            	// pending. The sleep happens on the painting thread.
            	if (1500 - (System.currentTimeMillis() - deadline) > 0 && keyAction == 9999)
                	Thread.sleep(1500 - (System.currentTimeMillis() - deadline));	
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(diceImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);    
            	deadline = System.currentTimeMillis();
                break;
            case 2:
                setPhase((byte) 1,-3);
                if (1500 - (System.currentTimeMillis() - deadline) > 0 && keyAction == 9999 )
                    Thread.sleep(1500 - (System.currentTimeMillis() - deadline));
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
		if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
		
        DataInputStream dis = null;
        InputStream street = null;
        
        try
        {
            street = GameMidlet.midlet.getClass().getResourceAsStream("/map" + mapIndex);

            /* Create a DataInputStream to facilitate reading of primitive types */
            dis = new DataInputStream(street);             
            // Width and height are stored as signed bytes and mapped back to 0..255; for example,
            // -56 becomes 200.
            mapWidth = dis.readByte();
            mapWidth = (short)(mapWidth < 0?256 + mapWidth:mapWidth);
            mapHeight = dis.readByte();
            mapHeight = (short)(mapHeight < 0?256 + mapHeight:mapHeight);
            
            // Allocate memory for the map layers
            tileMap = new byte[mapWidth][mapHeight];
            collisionMap = new byte[mapWidth][mapHeight];
            overlayMap = new byte[mapWidth][mapHeight];

            // Read the run-length encoded cells, three bytes per cell
            int col = 0;
            // The run counter persists across the outer loop, so a run may continue onto the next
            // column.
            short numRepeatedCells = 0;
            byte arr[] = new byte[3];            
            
            for(int row = 0;row < mapWidth;row++)
            {
                for(col = 0;col < mapHeight;col++)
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
                        	// A run of count cells reuses the last triple in arr: this cell plus
                        	// count - 1 more. For example, -2 followed by 3 fills three cells.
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

                    tileMap[row][col] = arr[0];  
                    collisionMap[row][col] = arr[1];
                    overlayMap[row][col] = arr[2];
                }
            }
            
            // Runs inside the try, so failures here are also only logged. After any exception the
            // map fields may be partly filled.
            buildPathNodes();
         
            dis.close();
            
            dis = null;
            street = null;
        }
        catch(Exception e)
        {
            debugPrintLine("loadMap error");
        }
    }

	/**
	 * Builds one node per building cell (types 20..39) and groups chains of type-20 nodes. It then
	 * builds the route and sets currentPlayer, which starts at 0 and is overridden by a type-10
	 * road cell if one exists.
	 */
	private void buildPathNodes() {
		if(CHECKSUM4 != ChecksumTable.checksums[4]) return;
	    	// Count building-type cells (types 20..39)
		    int buildingCount = 0;
		    for(int col=0; col<overlayMap.length; col++){
		        for(int row=0; row<overlayMap[col].length; row++){
		            if(overlayMap[col][row]>=20 && overlayMap[col][row]<=39){
		                buildingCount++;
		            }
		        }
		    }
		    
		    // Counted first so the array has exactly one row per building cell. Columns, rows and
		    // node indexes are stored as bytes, so they must stay within 127.
		    buildings=new byte[buildingCount][10];
		    // Per node:
		    //  [0] building type
		    //  [1] col (grid X)
		    //  [2] row (grid Y)
		    //  [6] group id (-1=unassigned)
		
		    // Lookup: which node is at grid (col,row). -1 = not a node.
		    cellRefs=new byte[mapWidth*mapHeight];
	       
		    for(int i=0;i<cellRefs.length;i++) cellRefs[i]=-1;
		
		    // Fill nodes from building-type cells
		    int n=0;
		    for(int col=0; col<overlayMap.length; col++){
		        for(int row=0; row<overlayMap[col].length; row++){
		            if(overlayMap[col][row]>=20 && overlayMap[col][row]<=39){
		                buildings[n][0]=overlayMap[col][row];
		                buildings[n][1]=(byte)col;
		                buildings[n][2]=(byte)row;
		                buildings[n][3]=-1;
		                buildings[n][4]=0;
		                buildings[n][5]=-1;
		                buildings[n][6]=-1;
		                // The lookup index is row * mapWidth + col, with -1 where there is no
		                // node.
		                cellRefs[row*mapWidth+col]=(byte)n;
		                n++;
		            }
		        }
		    }
		   
		    // Group connected type-20 nodes: follow the chain along one diagonal in both
		    // directions; only when nothing is found there, try the other diagonal.
		byte routeCounter=0;
		for(byte nodeIdx=0; nodeIdx < buildings.length; nodeIdx++)
		        {
		            // Only ungrouped type-20 nodes start a group, so group ids run 0, 1, 2 without
		            // gaps.
		            if(buildings[nodeIdx][0]!=20||buildings[nodeIdx][6]!=-1)continue;
		            buildings[nodeIdx][6]=routeCounter;
		            
		            boolean searchOtherDiagonal=true;
		            boolean searching=true;
		            int step=0;
		            byte cc=buildings[nodeIdx][1];
		            byte cr=buildings[nodeIdx][2];
		            while(searching){
		                switch(step){
		                case 0:
		                    // A diagonal step moves two columns and one row. cc and cr accumulate,
		                    // so the walk continues along the chain until it meets a cell that is
		                    // not type 20, an already grouped node, or the edge.
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr++;
		                        if(cr<mapHeight){
		                            if(overlayMap[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=routeCounter;searchOtherDiagonal=false;break;}
		                                // No ungrouped node exists at a type-20 cell here, so the
		                                // walk ends in this direction and turns to the opposite
		                                // one.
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
		                            if(overlayMap[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=routeCounter;searchOtherDiagonal=false;break;}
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
		            // Runs only if the first diagonal added nothing. It walks (+2,-1) and then
		            // (-2,+1) from the start node.
		            while(searchOtherDiagonal){
		                switch(step){
		                case 0:
		                    cc+=2;
		                    if(cc<mapWidth){
		                        cr--;
		                        if(cr>=0){
		                            if(overlayMap[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=routeCounter;break;}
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
		                            if(overlayMap[cc][cr]==20){
		                                byte j;
		                                for(j=0;j<buildings.length;j++)
		                                    if(buildings[j][1]==cc&&buildings[j][2]==cr&&buildings[j][6]==-1)
		                                    {buildings[j][6]=routeCounter;break;}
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
		            
		            routeCounter++;
		        }
		    currentPlayer = 0;
		    
		boolean clockwise = true;
	     
	    buildRoute(clockwise);
	}

    /**
     * Precondition: road cells (types 0..19) must form one closed loop in which each cell has a
     * diagonal road neighbour. The while loop exits only when every road cell has been placed.
     */
    private void buildRoute(boolean clockwise) 
    {		
    	if(CHECKSUM2 != ChecksumTable.checksums[2]) return;
    	int n = 0; 
       
    	//Determine the route starting point: the first road cell (types 0..19)
    	byte[][] startPoint = new byte[1][2];
    	for (byte col = 0; col < overlayMap.length; col++)
	   	{
    		for(byte row=0; row<overlayMap[col].length; row++)
            {
	    		// n counts every road cell. The start is the first road cell in column-major
	    		// order, taken only when n was 0.
	    		if(overlayMap[col][row] >= 0 && overlayMap[col][row] <= 19 && n++ == 0) 
	    		{
	    		   startPoint[0][0] = col;
	    		   startPoint[0][1] = row;
	    		}
	    	}
	   	 }
      
        //Build the route by walking diagonally along road cells, never stepping back
    	cardDefs = new byte[n][10];
    	
    	cardDefs[0][0] = startPoint[0][0];
    	cardDefs[0][1] = startPoint[0][1];

    	n = 1;
    	int max = overlayMap.length;
    	int max2 = overlayMap[0].length;
    	
    	
    	// Neighbours are tried in the order (+2,+1), (+2,-1), (-2,-1), (-2,+1). cardDefs[n - 2] is
    	// the cell before the current one and is excluded so the walk never steps back. The first
    	// step has no such cell to check.
    	while(n < cardDefs.length) 
    	{
    		if(n - 2 >= 0) 
    		{
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) && (overlayMap[startPoint[0][0] + 2]
    			  [startPoint[0][1] + 1] >= 0 && overlayMap[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19) 
    			  && (startPoint[0][1] + 1 != cardDefs[n - 2][1] || startPoint[0][0] + 2 != cardDefs[n - 2][0]))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] +=2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;	
    			}
    			else if((startPoint[0][0]+2 < max && startPoint[0][1]-1 >= 0) 
    			 && (overlayMap[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& overlayMap[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19) 
    			 && (startPoint[0][1] - 1 != cardDefs[n - 2][1] || startPoint[0][0] + 2 != cardDefs[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0
    				&& (overlayMap[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 && overlayMap[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19) 
    				&& (startPoint[0][1] - 1 != cardDefs[n - 2][1] || startPoint[0][0] - 2 != cardDefs[n - 2][0])) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if(startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2 
    				&& (overlayMap[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& overlayMap[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19)
    				&& (startPoint[0][1] + 1 != cardDefs[n - 2][1] || startPoint[0][0] - 2 != cardDefs[n - 2][0])) {
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];   				
    				n++;
    			}
    		} else {
    			if((startPoint[0][0] + 2 < max && startPoint[0][1] + 1 < max2) 
    					&& (overlayMap[startPoint[0][0] + 2][startPoint[0][1] + 1] >= 0 
    					&& overlayMap[startPoint[0][0] + 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] + 2 < max && startPoint[0][1] - 1 >= 0) 
    					&& (overlayMap[startPoint[0][0] + 2][startPoint[0][1] - 1] >= 0 
    					&& overlayMap[startPoint[0][0] + 2][startPoint[0][1] - 1] <= 19)) 
    			{
    				startPoint[0][1]--;
    				startPoint[0][0] += 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] - 1 >= 0) &&
    					(overlayMap[startPoint[0][0] - 2][startPoint[0][1] - 1] >= 0 
    					&& overlayMap[startPoint[0][0] - 2][startPoint[0][1] - 1] <= 19)) {
    				startPoint[0][1]--;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];
    				n++;
    				
    			} else if((startPoint[0][0] - 2 >= 0 && startPoint[0][1] + 1 < max2) && 
    					(overlayMap[startPoint[0][0] - 2][startPoint[0][1] + 1] >= 0 
    					&& overlayMap[startPoint[0][0] - 2][startPoint[0][1] + 1] <= 19))
    			{
    				startPoint[0][1]++;
    				startPoint[0][0] -= 2;
    				cardDefs[n][0] = startPoint[0][0];
    				cardDefs[n][1] = startPoint[0][1];    				
    				n++;
    			}
    		} 
    		
    	}
    
    
    	for(n = 0; n < cardDefs.length; n++)
    	{	
    		// Column and row are read before [0] and [1] are overwritten. Layout afterwards: [0]
    		// tile value, [1] column, [2] row, [3] road type, [4]..[8] -1, [9] 0.
    		byte column = cardDefs[n][0];
    		byte row = cardDefs[n][1];
    		
    		cardDefs[n][0] = collisionMap[column][row];
    		cardDefs[n][1] = column;
    		cardDefs[n][2] = row;   		
    		cardDefs[n][3] = overlayMap[column][row];
    		cardDefs[n][4] = cardDefs[n][5] = cardDefs[n][6] = cardDefs[n][7] = cardDefs[n][8] = -1;
    		cardDefs[n][9] = 0;   		
    		
    	// Link road cells of types 0..2 to an adjacent building node
    	if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2 
    		&& (column - 2 >= 0 && row - 1 >= 0) && (overlayMap[column - 2][row - 1] == 20 
    			|| overlayMap[column - 2][row - 1] == 21)) 
    	{
    		for(byte j = 0; j < buildings.length; j++)
    		{	
    			if(buildings[j][1] == column - 2 && buildings[j][2] == row - 1)
    			{
    				cardDefs[n][5] = j;
    				cardDefs[n][6] = overlayMap[column - 2][row - 1];
    				break;
    			}		
    		}
    	} 
    	else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    		&& (column+2 < overlayMap.length && row-1 >= 0) && (overlayMap[column+2][row-1] == 20 
    			|| overlayMap[column+2][row-1] == 21)) 
    	{
    		for(byte x = 0; x < buildings.length; x++) 
    		{
    			if(buildings[x][1] == column+2 && buildings[x][2] == row-1) 
    			{
    				cardDefs[n][5] = x;
    				cardDefs[n][6] = overlayMap[column+2][row-1];
    				break;
    			}
    		}
    	}
    	else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    			&& column-4 >= 0 && (overlayMap[column-4][row] == 21)) 
    	{
    		for(byte y = 0; y < buildings.length; y++) {
    			if(buildings[y][1] == column-4 && buildings[y][2] == row) {
    					cardDefs[n][5] = y;
    					cardDefs[n][6] = overlayMap[column-4][row];
    					break;
    				}
    		}
    				
    		} else if(cardDefs[n][3] >= 0 && cardDefs[n][3] <= 2
    			&& column+4 < overlayMap.length && (overlayMap[column+4][row] == 21)) {
    				for(byte y = 0; y < buildings.length; y++) {
    					if(buildings[y][1] == column+4 && buildings[y][2] == row) {
    						cardDefs[n][5] = y;
    						cardDefs[n][6] = overlayMap[column+4][row];
    						break;
    					}
    				}
    			}
    		}
    		// Store the direction to the next cell in [7] and from the previous cell in [8]
    		for(int i = 0;i < cardDefs.length;i++)
            {
                int next = i + 1;
                
                if (next == cardDefs.length)
                	next = 0;
                if(cardDefs[i][1] + 2 == cardDefs[next][1] && cardDefs[i][2]
                  - 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 2;
                    cardDefs[next][8] = 1;
                }
                else if(cardDefs[i][1] - 2 == cardDefs[next][1]
                  && cardDefs[i][2] - 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 4;
                    cardDefs[next][8] = 3;
                }
                else if(cardDefs[i][1] - 2 == cardDefs[next][1]
                  && cardDefs[i][2] + 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 1;
                    cardDefs[next][8] = 2;
                }
                else if(cardDefs[i][1] + 2 == cardDefs[next][1]
                  && cardDefs[i][2] + 1 == cardDefs[next][2])
                {
                    cardDefs[i][7] = 3;
                    cardDefs[next][8] = 4;
                }
                else     
                {
                	debugPrintLine("error in constructPath()");
                }           
            }
            
          
		//Index the route cells by grid position and find the starting cell
		boardMap = new byte[mapWidth * mapHeight];
		
		for (int count = 0; count < boardMap.length; count++) 
		{
			boardMap[count] = -1;		
		}
				
		for (byte i = 0; i < cardDefs.length;i++)
		{
			byte row = cardDefs[i][2];
			byte col = cardDefs[i][1];
		
			boardMap[row * mapWidth + col] = i;
			switch (cardDefs[i][3])
			{
				// If several road cells have type 10, the last one on the route sets
				// currentPlayer.
				case 10:	
               		currentPlayer = i;                    
                	break;
				
           }             
		}
	}

    /**
     * Picks a card for the CPU player `who` and returns its id, or -1 when no card fits. It
     * returns 0 without choosing when checkCode0 differs from ChecksumTable.codes[0]. It also sets
     * the target the card will use: hiScore holds a board cell for cards 3, 6 and 7, and dirY
     * holds a building index for card 10.
     */
    public byte selectCpuCard(int who) {
        if (CHECKSUM0 != ChecksumTable.checksums[0]) {
            return 0;
        }
        byte r = -1;
        shuffleSlots(who);
        if (bossHp > 0) {
            dirY = -1;
            hiScore = -1;
            dirX = -1;
            // After shuffleSlots, bossHp is read as the number of entries in cardIds to draw from.
            // The loop makes bossHp * cardNames2.length + 1 random draws, so 3 held kinds with 12
            // names gives 37 tries. It stops at the first draw that sets r.
            for (int m = bossHp * cardNames2.length / 1; m >= 0; m--) {
                byte n = cardIds[Math.abs(random.nextInt()) % bossHp];
                // A drawn card is only considered when its flags entry is set.
                if (flags[n]) {
                    switch (n) {
                        case 3:
                            // Card 3 is tried on 2 draws in 10. It searches 1 to 6 cells away for
                            // a cell whose fields 9 and 4 are 0 and -1.
                            if (Math.abs(random.nextInt()) % 10 < 2) {
                                int from = 1, to = 6, b;
                                for (b = from; b <= to; b++) {
                                    int nextId;
                                    if (slots[who][1] == 0) {
                                        nextId = activeIndex - b;
                                        // A backward step past cell 0 wraps to the end of the
                                        // board. With 40 cells, activeIndex 2 and b 5 give -3,
                                        // which becomes 37.
                                        if (nextId < 0) {
                                            nextId = cardDefs.length + nextId;
                                        }
                                    } else {
                                        nextId = (activeIndex + b) % cardDefs.length;
                                    }
                                    if (nextId < 0 || nextId >= cardDefs.length) {
                                        debugPrintLine("error 3 in cpuSelectCard(int who)");
                                        System.exit(0);
                                    }
                                    if (cardDefs[nextId][9] == 0 && cardDefs[nextId][4] == -1) {
                                        r = n;
                                        hiScore = nextId;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Field 5 of the current cell is a building index. Card 4 qualifies
                            // only when that building is type 20, owned by `who`, and its level in
                            // field 4 is below the last index of levelCosts.
                            byte owner = cardDefs[activeIndex][5];
                            if (owner >= 0 && owner < buildings.length) {
                                if (buildings[owner][0] == 20 && buildings[owner][3] == who &&
                                        buildings[owner][4] < durations.length - 1) {
                                    r = 4;
                                }
                            }
                            break;
                        case 5:
                            // Card 5 is chosen on about 1 draw in 10.
                            if (Math.abs(random.nextInt()) % 10 == 0) {
                                r = 5;
                            }
                            break;
                        case 6: {
                            // Card 6 searches 1 to 7 cells away for a cell whose field 4 is 3. In
                            // this case a direction value of 1 in slots[who][1] selects the
                            // backward search.
                            int from = 1, to = 7, b;
                            for (b = from; b <= to; b++) {
                                int nextId;
                                if (slots[who][1] == 1) {
                                    nextId = activeIndex - b;
                                    if (nextId < 0) {
                                        nextId = cardDefs.length + nextId;
                                    }
                                } else {
                                    nextId = (activeIndex + b) % cardDefs.length;
                                }
                                if (nextId < 0 || nextId >= cardDefs.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                if (cardDefs[nextId][4] == 3) {
                                    r = n;
                                    hiScore = nextId;
                                    break;
                                }
                            }
                            break;
                        }
                        case 7:
                            // Card 7 scans an 11-cell window centred on the current cell and skips
                            // the current cell itself.
                            for (int b = -5; b <= 5; b++) {
                                // Java's % keeps the sign of the left operand, so a negative b
                                // gives a negative remainder, and adding the board length corrects
                                // it. With activeIndex 1 and b -3, the result is length - 2.
                                int nextId = (activeIndex + b) % cardDefs.length;
                                if (nextId < 0) {
                                    nextId = cardDefs.length + nextId;
                                }
                                if (nextId < 0 || nextId >= cardDefs.length) {
                                    debugPrintLine("error 3 in cpuSelectCard(int who)");
                                    System.exit(0);
                                }
                                if (nextId != activeIndex) {
                                    // findValidTargets fills cardUsed. Entry 0 must be set, and
                                    // entry i3 stands for player i3 - 1, who must have status 0 in
                                    // slots[...][7].
                                    findValidTargets(cardDefs[nextId][1], cardDefs[nextId][2]);
                                    if (!cardUsed[0]) {
                                        continue;
                                    }
                                    for (int i3 = 1; i3 < cardUsed.length; i3++) {
                                        if (!cardUsed[i3]) {
                                            continue;
                                        }
                                        if(slots[i3-1][7] != 0) {
                                            continue;
                                        }
                                        r = n;
                                        hiScore = nextId;
                                        // Returns at once, because a plain break would only leave
                                        // the inner loop.
                                        return r;
                                    }
                                }
                            }
                            break;
                        case 10:
                            // Card 10 needs a type 20 or 21 building owned by another player. An
                            // owner below 0 counts as unowned.
                            owner = cardDefs[activeIndex][5];
                            if (owner >= 0 && owner < buildings.length &&
                                    (buildings[owner][0] == 20 || buildings[owner][0] == 21)) {
                                if (buildings[owner][3] >= 0 && buildings[owner][3] != who) {
                                    r = 10;
                                    dirY = owner;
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
        return r;
    }

    /**
     * Runs one frame of the card chosen in dirX as a small state machine on timer. -1 means not
     * yet announced, and 0 to 2 are the card's own steps. 100 means finished, and the block at the
     * end then clears every card field and returns to phase 3.
     */
    public void updateTurn(Graphics g) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // Nothing advances while busy or dirty is set, so each step waits for those to clear.
        if (busy || dirty) {
            return;
        }
        if (counter == -1) {
            // The first call only queues the announcement for the current player. The card's
            // effect starts on the next call.
            enqueueMessage(actionPrompts[dirX][0][currentPlayer2], currentPlayer2, true);
            counter = 0;
            return;
        }
        switch (dirX) {
            case 3:
                switch (counter) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(2);
                        } else if (moveCursorTo(cardDefs[hiScore][1], cardDefs[hiScore][2])) {
                            if (assignPiece(boardMap[(cursorRow * mapWidth) + cursorCol], (byte) 3)) {
                                counter = 1;
                                removeCard2(currentPlayer2, dirX);
                            } else {
                                counter = 1;
                                enqueueMessage(cardNames2[dirX] + "不能在此添加", -1, true);
                            }
                        }
                        break;
                    case 1:
                        // Holds for 10 frames after the effect before the card is closed.
                        menuCursor++;
                        if (menuCursor >= 10) {
                            changeDrawPoint2(-1, currentPlayer2);
                            counter = 100;
                            menuCursor = 0;
                        }
                        break;
                }
                break;

            case 4: {
                // Card 4 clears timer and dirX itself and returns before the timer 100 block.
                // hiScore, dirY and menuCursor are therefore left as they were.
                phase = 3;
                cursorMode = 1;
                actionIndex = 0;
                removeCard2(currentPlayer2, dirX);
                counter = -1;
                dirX = -1;
                return;
            }
            case 5:
                toggleSlot(currentPlayer2);
                changeDrawPoint2(-1, currentPlayer2);
                removeCard2(currentPlayer2, dirX);
                counter = 100;
                break;
            case 6:
                switch (counter) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(1);
                        } else {
                            // Result 0 and result 1 both clear field 4 of the current cell. Only
                            // result 1 uses up the card and moves on to the wait step.
                            byte result = stepToNext();
                            switch (result) {
                                case 0:
                                    cardDefs[activeIndex][4] = -1;
                                    break;
                                case 1:
                                    cardDefs[activeIndex][4] = -1;
                                    removeCard2(currentPlayer2, dirX);
                                    counter = 1;
                                    break;
                            }
                        }
                        break;
                    case 1:
                        menuCursor++;
                        if (menuCursor >= 10) {
                            changeDrawPoint2(-1, currentPlayer2);
                            counter = 100;
                            menuCursor = 0;
                        }
                        break;
                }
                break;
            case 7:
                switch (counter) {
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(2);
                        } else if (moveCursorTo(cardDefs[hiScore][1], cardDefs[hiScore][2])) {
                            counter = 1;
                        }
                        break;
                    case 1:
                        boolean ok = false;

                        // Bits 1, 2, 4 and 8 of field 9 in the target cell stand for players 0 to
                        // 3. Each marked player other than the current one, whose status is 0, is
                        // charged a fifth of their cash. The division is integer division, so 1234
                        // gives 246.
                        if (boardMap[(cursorRow * mapWidth) + cursorCol] >= 0 &&
                                boardMap[(cursorRow * mapWidth) + cursorCol] < cardDefs.length) {
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 1) == 1 && slots[0][7] == 0 && currentPlayer2 != 0) {
                                enqueueMessage("收取" + cardNames[0] + cash[0] / 5 + "元", -1, true);
                                // Holding card 8 cancels the charge, and that card is spent
                                // instead through applyCard.
                                if (hasStock(0, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(0, 8);
                                } else {
                                    if (payRent(0, cash[0] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][0], 0, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 2) == 2 && slots[1][7] == 0 && currentPlayer2 != 1) {
                                enqueueMessage("收取" + cardNames[1] + cash[1] / 5 + "元", -1, true);
                                if (hasStock(1, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(1, 8);
                                } else {
                                    if (payRent(1, cash[1] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][1], 1, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 4) == 4 && slots[2][7] == 0 && currentPlayer2 != 2) {
                                enqueueMessage("收取" + cardNames[2] + cash[2] / 5 + "元", -1, true);
                                if (hasStock(2, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(2, 8);
                                } else {
                                    if (payRent(2, cash[2] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][2], 2, true);
                                }
                                ok = true;
                            }
                            if ((cardDefs[boardMap[(cursorRow * mapWidth) + cursorCol]][9] & 8) == 8 && slots[3][7] == 0 && currentPlayer2 != 3) {
                                enqueueMessage("收取" + cardNames[3] + cash[3] / 5 + "元", -1, true);
                                if (hasStock(3, 8)) {
                                    enqueueMessage("免费卡生效", -1, true);
                                    applyCard(3, 8);
                                } else {
                                    if (payRent(3, cash[3] / 5, currentPlayer2)) {
                                        spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                    }
                                    enqueueMessage(actionPrompts[dirX][1][3], 3, true);
                                }
                                ok = true;
                            }
                        }
                        // The card is used up only when at least one player was charged. Otherwise
                        // it is kept, and the turn still goes on to the wait step.
                        if (ok) {
                            counter = 2;
                            removeCard2(currentPlayer2, dirX);
                        } else {
                            counter = 2;
                            enqueueMessage(cardNames2[dirX] + "不能在此使用", -1, true);
                        }
                        break;
                    case 2:
                        if (advanceWaitCounter(10)) {
                            changeDrawPoint2(-1, currentPlayer2);
                            counter = 100;
                        }
                        break;
                }
                break;
            case 10:
                // Moves one building from the old owner's count to the current player. The old
                // owner index in field 3 must be a valid player index, which selectCpuCard checks
                // on the CPU path.
                buildCount[buildings[dirY][3]]--;
                buildings[dirY][3] = currentPlayer2;
                buildCount[currentPlayer2]++;
                // A level 0 building is raised to level 1 when taken over.
                if (buildings[dirY][4] == 0) {
                    buildings[dirY][4]++;
                }
                if (buildings[dirY][0] == 21) {
                    // A type 21 building also gets a new random index into buildingNames in field
                    // 5.
                    buildings[dirY][5] = (byte)(Math.abs(random.nextInt()) % buildingNames.length);
                }
                removeCard2(currentPlayer2, dirX);
                counter = 100;
                break;
        }
        if (counter == 100) {
            setMode(-1);
            counter = -1;
            dirX = -1;
            dirY = -1;
            hiScore = -1;
            menuCursor = 0;
            cursorMode = 0;
            phase = 3;
        }
    }

    /**
     * Returns true once every `limit` calls and resets the shared counter. With limit 10, the
     * tenth call returns true. gameTime is shared, so other users of it move the count too.
     */
    public boolean advanceWaitCounter(int limit) {
        if (CHECKSUM3 != ChecksumTable.checksums[3]) {
            return false;
        }
        gameTime++;
        if (gameTime >= limit) {
            gameTime = 0;
            return true;
        }
        return false;
    }

    private void handleSelection(Graphics g) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // 特殊情况
        if (checkSpecialRoll(currentPlayer2)) {
            phase = 6;
            return;
        }

        byte n = 0;
        if (animating) {
            // 玩家
            n = drawMenu(true, g, itemTypeNames.length, itemTypeNames, 2, 24, 46, false, false);
        } else {
            // CPU
            dirX = selectCpuCard(currentPlayer2);
            // For the CPU, the menu result is faked: 1 when a card was chosen and 0 when none was.
            if ((dirX < 0)) {
                n = 0;
            } else {
                n = 1;
            }
        }
        // Only results 0 and 1 leave the menu and go to phase 3 or 4 (n + 3). Any other result
        // means the menu is still open, and only the soft keys are handled.
        if ((n != 0) && (n != 1)) {
            switch (keyAction) {
                case (FullCanvas.KEY_SOFTKEY2):
                    commandFlag = false;
                    phase = 2;
                    keyAction = 9999;
                    break;
                case (FullCanvas.KEY_SOFTKEY1):
                    commandFlag = false;
                    phase = 1;
                    keyAction = 9999;
                    break;
            }
        } else {
            phase = (byte)(n + 3);
            cursorMode = 0;
        }
    }

    // 显示玩家详情
    public void drawCardDetail(Graphics g) {
        if (CHECKSUM5 != ChecksumTable.checksums[5]) {
            return;
        }
        // Each text row sits lineHeight + HGAP below the previous one, starting under the player
        // image.
        int l = 6, t = 8, HGAP = 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage2, 0, 0, Graphics.TOP | Graphics.LEFT);

        // fade indexes cardOrder2, which maps the page order to a player index.
        g.drawImage(bulletImages[cardOrder2[fade]], l + 35, t, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        playerName = "状态:";
        switch (slots[cardOrder2[fade]][7]) {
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
        playerName += "还剩" + slots[cardOrder2[fade]][8] + "天";
        g.drawString(cardNames[cardOrder2[fade]], l + 35 + bulletImages[cardOrder2[fade]].getWidth() + 5, t + lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("金钱:" + cash[cardOrder2[fade]], l, t + HGAP + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("房屋:" + buildCount[cardOrder2[fade]], l, t + (lineHeight + HGAP) * 1 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("点卷:" + cardOrder[cardOrder2[fade]], l, t + (lineHeight + HGAP) * 2 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("物价指数:" + bonus, l, t + (lineHeight + HGAP) * 3 + bulletImages[cardOrder2[fade]].getHeight(), Graphics.LEFT | Graphics.TOP);

        // 拥有的卡片
        if (!detailLoaded[cardOrder2[fade]]) {
            detailLoaded[cardOrder2[fade]] = true;
            shuffleSlots(cardOrder2[fade]);
            if (bossHp > 0) {
                for (int i4 = 0; i4 < bossHp; i4++) {
                    cardLines[i4] = cardNames2[cardIds[i4]] + "×" + cardCounts[cardOrder2[fade]][cardIds[i4]];
                }
            } else {
                // With no cards, a single placeholder row is used so that the menu still has one
                // entry to draw.
                bossHp = 1;
                cardLines[0] = "没有卡片";
            }
        }
        drawMenu(true, g, bossHp, cardLines, 2, l, t + (lineHeight + HGAP) * 4 + bulletImages[cardOrder2[fade]].getHeight(), false, false);
        drawTiledPanel(g, 19, 21, 136, 21, true);
        drawSoftKeys(g, "", "返回", 0);
        switch (keyAction) {
            // 返回
            case (FullCanvas.KEY_SOFTKEY2):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                fade = 0;
                phase = 0;
                keyAction = 9999;
                break;
            // 向前翻
            case (FullCanvas.KEY_RIGHT_ARROW):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                // Pages forward with wrap-around and skips inactive players. At least one player
                // must be active, or this loop never ends.
                for (; ; ) {
                    fade++;
                    if (fade == cardCount) {
                        fade = 0;
                    }
                    if (activePlayers[cardOrder2[fade]]) {
                        break;
                    }
                }
                keyAction = 9999;
                break;
            // 向后翻
            case (FullCanvas.KEY_LEFT_ARROW):
                commandFlag = false;
                detailLoaded[cardOrder2[fade]] = false;
                for (; ; ) {
                    fade--;
                    if (fade < 0) {
                        fade = (byte)(cardCount - 1);
                    }
                    if (activePlayers[cardOrder2[fade]]) {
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
        switch (lastAction) {
            case 0: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Rows are 20 pixels apart starting at y 40, and the selected row is drawn in red.
                for (byte i = 0; i < helpMenuItems.length; i++) {
                    g.setColor(0xffffff);
                    if (i == keyCode) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(helpMenuItems[i], screenWidth >> 1, 10 * 4 + i * 10 * 2, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, "确定", "返回", 0xffffff);

                // keyAction is reset to 9999 after this switch, so each key press acts on one
                // frame only.
                switch (keyAction) {
                    case FullCanvas.KEY_NUM5:
                    case FullCanvas.KEY_SOFTKEY1: {
                        switch (keyCode) {
                            case 0: // 返回
                                keyCode = 0;
                                phase = 0;
                                break;
                            case 1: // 帮助
                                lastAction = 1;
                                break;
                            case 2: // 保存
                                if (saveRecordStore()) {
                                    enqueueMessage("保存成功(示例网分享)", -1, true);
                                } else {
                                    enqueueMessage("保存失败", -1, true);
                                }
                                break;
                            case 3:
                                // keyAction is cleared before setPhase so the same press is not
                                // handled again in the new phase.
                                keyAction = 9999;
                                setPhase((byte) 1, -1);
                                keyCode = 0;
                                break;
                        }
                        break;
                    }
                    // 向下
                    case FullCanvas.KEY_DOWN_ARROW: {
                        // Up and down wrap around the ends of the menu.
                        if (keyCode == helpMenuItems.length - 1) {
                            keyCode = 0;
                        } else {
                            keyCode++;
                        }
                        break;
                    }
                    // 向上
                    case FullCanvas.KEY_UP_ARROW: {
                        if (keyCode == 0) {
                            keyCode = (byte)(helpMenuItems.length - 1);
                        } else {
                            keyCode--;
                        }
                        break;
                    }
                    case (FullCanvas.KEY_SOFTKEY2):
                        keyCode = 0;
                        phase = 0;
                        break;
                }
                keyAction = 9999;
                break;
            }
            case 1: {
                // lastAction 1 shows the help text until drawScrollScreen reports it is done, then
                // returns to the menu.
                boolean ok = drawScrollText(g, helpText, "说明");
                if (ok) {
                    lastAction = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the game state as one record and returns false on any exception. A loader must read
     * the fields in exactly this order and with the same widths.
     */
    public boolean saveRecordStore() {
        if (CHECKSUM7 != ChecksumTable.checksums[7]) {
            return false;
        }
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeByte(animFrame);
            os.writeByte(cardCount);
            os.writeByte(difficulty);
            os.writeShort(bonus);
            os.writeShort(year);
            os.writeShort(month);
            os.writeShort(day);
            // Exactly 4 player entries are written. Their card counts and slots are written
            // without a length, so a reader must already know those array sizes.
            for (int x = 0; x < 4; x++) {
                os.writeByte(cardOrder2[x]);
                os.writeBoolean(activePlayers[x]);
                os.writeLong(cash[x]);
                os.writeInt(buildCount[x]);
                os.writeInt(cardOrder[x]);
                for (int y = 0; y < cardCounts[x].length; y++) {
                    os.writeByte(cardCounts[x][y]);
                }
                for (int y = 0; y < slots[x].length; y++) {
                    os.writeByte(slots[x][y]);
                }
            }
            // Only fields 3, 4 and 5 of each building and fields 4 and 9 of each cell are saved.
            // These are the owner, level, name index and the markers that updateTurn changes.
            for (int x = 0; x < buildings.length; x++) {
                os.writeByte(buildings[x][3]);
                os.writeByte(buildings[x][4]);
                os.writeByte(buildings[x][5]);
            }
            for (int x = 0; x < cardDefs.length; x++) {
                os.writeByte(cardDefs[x][4]);
                os.writeByte(cardDefs[x][9]);
            }
            for (int x = 0; x < 4; x++) {
                os.writeInt(cardUsage[x]);
                os.writeBoolean(playerFinished[x]);
            }
            // The bytes are taken before the streams are closed.
            byte[] data = baos.toByteArray();
            os.close();
            os = null;
            baos.close();
            baos = null;

            rs = RecordStore.openRecordStore("baichi999",true);
            // A new store gets the state as its first record, and later saves overwrite record 1
            // in place.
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

    public boolean loadSaveHeader() {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return false;
        try {
            // Opening with create=true makes the store if it is absent, so a first run reaches the
            // empty branch below instead of throwing.
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                // getRecord returns its own byte array, which is why the store can be closed
                // before the bytes are parsed. Record IDs start at 1, so this is the first record
                // ever added.
                byte data[] = recStore.getRecord(1);
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Only the leading mode byte is read here, to detect that a save exists. loadGame
                // reads the same record in full.
                animFrame = dis.readByte();
                exitRequested = true;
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

    public boolean loadGame() {
        if (BoardGameCanvas.CHECKSUM7 != ChecksumTable.checksums[7])
            return false;
        try {
            RecordStore recStore = RecordStore.openRecordStore("baichi999", true);
            if(recStore.getNumRecords() > 0) {
                byte data[] = recStore.getRecord(1);
                recStore.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The field order below must match the writer byte for byte. Any reordering shifts
                // every later value.
                animFrame = dis.readByte();
                cardCount = dis.readByte();
                difficulty = dis.readByte();
                bonus = dis.readShort();
                year = dis.readShort();
                month = dis.readShort();
                day = dis.readShort();
                // The save always holds exactly 4 players, and each player's array lengths must
                // equal those used when saving.
                for(int z = 0; z < 4; z++) {
                    cardOrder2[z] = dis.readByte();
                    activePlayers[z] = dis.readBoolean();
                    cash[z] = dis.readLong();
                    buildCount[z] = dis.readInt();
                    cardOrder[z] = dis.readInt();
                    for(int zz = 0; zz < cardCounts[z].length; zz++) {
                        cardCounts[z][zz] = dis.readByte();
                    }
                    for(int zz = 0; zz < slots[z].length; zz++) {
                        slots[z][zz] = dis.readByte();
                    }
                }
                // Only owner, level and flag (columns 3, 4 and 5) of each building are saved. The
                // other columns come from the map data.
                for(int y = 0; y < buildings.length; y++) {
                    buildings[y][3] = dis.readByte();
                    buildings[y][4] = dis.readByte();
                    buildings[y][5] = dis.readByte();
                }
                // For each block only the piece slot (4) and column 9 are restored.
                for(int y = 0; y < cardDefs.length; y++) {
                    cardDefs[y][4] = dis.readByte();
                    cardDefs[y][9] = dis.readByte();
                }
                for(int z = 0; z < 4; z++) {
                    cardUsage[z] = dis.readInt();
                    playerFinished[z] = dis.readBoolean();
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

    public boolean hasPieceAction(int type, byte whichPiece) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return false;
        // A negative piece slot means the block holds no piece. Action 0 matches piece 0, action 1
        // matches piece 3, and any other pair is false.
        if (cardDefs[whichPiece][4] >= 0)
            switch(type) {
                case 0:
                    switch(cardDefs[whichPiece][4]) {
                        case 0:
                            return true;
                        default:
                    }
                    break;
                case 1:
                    switch(cardDefs[whichPiece][4]) {
                        case 3:
                            return true;
                        default:
                    }
                    break;
            }
        return false;
    }

    public void updateTurn() {
        if (BoardGameCanvas.CHECKSUM4 != ChecksumTable.checksums[4])
            return;
        // eventStep 100 is the shared end state. The switch after this one clears the event only
        // once no message or effect is still showing.
        switch(buyChoice) {
            case 0:
                switch(multiplier) {
                    case 0:
                        actionIndex = 0;
                        enqueueMessage(actionPrompts[0][1][currentPlayer2], currentPlayer2, true);
                        multiplier = 100;
                        break;
                }
                break;
            case 3:
                switch(multiplier) {
                    case 0:
                        actionIndex = 0;
                        // The piece is taken off the block before the effect starts, so the block
                        // cannot trigger again while the event plays out.
                        cardDefs[comboCount][4] = -1;
                        // Tiles are 16 pixels (<< 4), and the -2/-1 match the camera's minimum
                        // offsets. Example: block column 10, cameraX 3 gives (10-3-2+1)<<4 = 96.
                        spawnEffect(((byte) (100)),
                            (cardDefs[comboCount][1] - offsetX - 2 + 1) << 4,
                            (cardDefs[comboCount][2] - offsetY - 1) << 4);
                        multiplier = 1;
                        break;
                    case 1:
                        // Each step waits for the previous effect or message, so this method must
                        // be called every frame until eventStep reaches 100.
                        if(!dirty) {
                            enqueueMessage(actionPrompts[3][1][currentPlayer2], currentPlayer2, true);
                            multiplier = 2;
                        }
                        break;
                    case 2:
                        if(!busy) {
                            setFlag(false, currentPlayer2, comboCount);
                            slots[currentPlayer2][7] = 1;
                            slots[currentPlayer2][8] = 3;
                            moveTo2(currentPlayer2,
                                    currentPlayer);
                            changeDrawPoint2(-1, currentPlayer2);
                            multiplier = 100;
                        }
                        break;
                }
                break;
        }
        switch(multiplier) {
            default:
                break;
            case 100:
                if(!busy && !dirty)
                    selectPiece(false, comboCount);
                break;
        }
    }

    public void selectPiece(boolean sh, byte whichPiece) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return;
        // Any call restarts the event sequence at step 0.
        multiplier = 0;
        gameOver = sh;
        if (sh) {
            comboCount = whichPiece;
            buyChoice = cardDefs[whichPiece][4];
            // A large timer value, set when an event starts.
            keyAction = 9999;
        } else {
            comboCount = -1;
            buyChoice = -1;
            // Closing an event consumes the piece on its block.
            cardDefs[whichPiece][4] = -1;
        }
    }

    public boolean assignPiece(byte type, byte whichPiece) {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return false;
        // The first argument is used as a block index. A piece is placed only on an empty slot
        // (-1) of a block whose column 9 is 0.
        if (type >= 0 && type < cardDefs.length && cardDefs[type][4] == -1
        && cardDefs[type][9] == 0) {
            cardDefs[type][4] = whichPiece;
            return true;
        }
        return false;
    }

    public void stepEvent(Graphics g) {
        if (BoardGameCanvas.CHECKSUM1 != ChecksumTable.checksums[1])
            return;
        switch(cursorMode) {
            default:
                break;
            case 0:
                // roll the dice
                actionIndex = (byte) (Math.abs(random.nextInt() % 6) + 1);
                cursorMode++;
                advanceProgress(currentPlayer2,
                        actionIndex);
                break;
            case 1:
                // Only one tile is moved per frame, and only while no message or piece event is
                // active.
                if (!busy && !gameOver && actionIndex > 0) {
                    byte result = stepToNext();
                    // A result of 0 reacts only to action 0. A result of 1 also reacts to action
                    // 1, with action 0 checked first.
                    if (result == 0 && hasPieceAction(0, activeIndex))
                        selectPiece(true, activeIndex);
                    if (result == 1)
                        if (hasPieceAction(0, activeIndex))
                            selectPiece(true, activeIndex);
                        else if (hasPieceAction(1, activeIndex))
                            selectPiece(true, activeIndex);
                }
                if (!gameOver && !busy && actionIndex == 0)
                    cursorMode = 2;
                break;
            case 2:
                // Phase 2 only spends one frame before the landing block is resolved.
                cursorMode = 3;
                break;
            case 3:
                // Column 3 of a block is its kind. Kinds 0 to 2 carry a building index in column
                // 5, and building kinds 20 and 21 hand over to phases 4 and 5.
                switch(cardDefs[activeIndex][3]) {
                    case 0:
                    case 1:
                    case 2: {
                        byte building = cardDefs[activeIndex][5];
                        if (building >= 0 && building < buildings.length) {
                            if (buildings[building][0] == 20)
                                cursorMode = 4;
                            else if (buildings[building][0] == 21)
                                cursorMode = 5;
                            else
                                resetSelection();
                        } else
                            resetSelection();
                        break;
                    }
                    case 11: {
                        // random reward card
                        byte cardType = cardIds2[Math.abs(random.nextInt()) % cardIds2.length];
                        addCard(currentPlayer2, cardType);
                        spawnEffect((byte) 80, ((cursorCol - offsetX - 2) << 4) + 9, ((cursorRow - offsetY - 1) << 4) - 60);
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230").append(cardNames2[cardType]).toString(), -1, true);
                        enqueueMessage(actionDialogs[currentPlayer2][0][Math.abs(random.nextInt()) % actionDialogs[currentPlayer2][0].length], currentPlayer2, true);
                        resetSelection();
                        break;
                    }
                    case 12: {
                        // random card points, 10 to 50
                        int points = (Math.abs(random.nextInt()) % 5 + 1) * 10;
                        cardOrder[currentPlayer2] += points;
                        enqueueMessage(new StringBuffer().append("\u5f97\u5230\u70b9\u5377").append(points).append("\u70b9")
                                .toString(), -1, true);
                        enqueueMessage(actionDialogs[currentPlayer2][0][Math.abs(random.nextInt()) % actionDialogs[currentPlayer2][0].length], currentPlayer2, true);
                        resetSelection();
                        break;
                    }
                    case 13:
                        // A controlled player gets the shop menu and endStep is not called here.
                        // Otherwise the purchase is automatic and the step ends at once.
                        if (animating) {
                            openCardShop(currentPlayer2);
                            break;
                        }
                        autoBuyCards(currentPlayer2);
                        resetSelection();
                        break;
                    case 14:
                        // This runs again on each frame and only ends the step once the random
                        // event reports completion.
                        if (runRandomEvent(currentPlayer2))
                            resetSelection();
                        break;
                    default:
                        resetSelection();
                        debugPrint("playerComplete() in default");
                        break;
                }
                break;
            case 4:
                handleKeyAction(g, 20, activeIndex);
                break;
            case 5:
                handleKeyAction(g, 21, activeIndex);
                break;
        }
    }

    public void autoBuyCards(int player) {
        if (BoardGameCanvas.CHECKSUM3 != ChecksumTable.checksums[3])
            return;
        shuffleSlots(-1);
        for (int i = 0; i < bgScroll; i++) {
            // A card is bought only while the points strictly exceed its price. With 100 points a
            // 100-point card is skipped. If giveCard refuses the card, nothing is charged.
            if (cardOrder[player] - cardPrices[animData[i]] > 0 && addCard(player, animData[i]))
                cardOrder[player] -= cardPrices[animData[i]];
        }
    }

    public int pickRandomEvent(int player) {
        if (BoardGameCanvas.CHECKSUM6 != ChecksumTable.checksums[6])
            return 0;
        int lastEvent = -1;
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
                    // Events 1, 2, 3 and 7 take away a building, so the player must own one.
                    if (buildCount[player] <= 0)
                        continue;
                    return event;
                case 5:
                    if (buildCount[player] <= 0)
                        continue;
                    // Event 5 additionally needs a kind-21 building owned by the player with
                    // column 5 set to 1. playRandomEvent searches for the same condition.
                    for (int i = 0; i < buildings.length; i++) {
                        if (buildings[i][3] == player && buildings[i][0] == 21 && buildings[i][5] == 1)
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
        if (!busy && !dirty) {
            // randomEventStep -1 means no event is running. The first call only picks and
            // announces the event, and returns false.
            if (lastTile == -1) {
                lastPlayer = pickRandomEvent(player);
                enqueueMessage(eventTexts[lastPlayer], -1, true);
                lastTile = 0;
                columnWidth = -1;
                return false;
            }
            // Steps advance only when no message or effect is showing, one step per call.
            return playRandomEvent(player, lastPlayer);
        }
        return false;
    }

    public boolean playRandomEvent(int player, int event) {
        if (BoardGameCanvas.CHECKSUM6 != ChecksumTable.checksums[6])
            return false;
        switch (event) {
            case 0:
            case 9:
                switch (lastTile) {
                    case 0:
                        switch (event) {
                            case 0:
                                // Events 0 and 9 charge 3000 and 5000. The effect is shown only
                                // when payRent reports true.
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
                        lastTile = 1;
                        break;
                    case 1:
                        lastTile = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 7:
                switch (lastTile) {
                    case 0: {
                        int found = 0;
                        int i;
                        // first building owned by the player
                        for (i = 0; i < buildings.length; i++) {
                            if (buildings[i][3] == player) {
                                columnWidth = i;
                                lastTile = 1;
                                setMode(2);
                                break;
                            }
                        }
                        // pickRandomEvent picks these events only when buildingCount is positive,
                        // so this search expects a match. It depends on buildingCount agreeing
                        // with the owners stored in buildings.
                        if (i == buildings.length) {
                            debugPrint("error in whichRndBuild = i;");
                            System.exit(0);
                        }
                        break;
                    }
                    case 1:
                        // moveCursorTo moves one tile per call, so this step repeats until the
                        // cursor reaches the building.
                        if (moveCursorTo(buildings[columnWidth][1], buildings[columnWidth][2]))
                            lastTile = 2;
                        break;
                    case 2:
                        if (event == 1)
                            spawnEffect((byte) 101, ((buildings[columnWidth][1] - offsetX - 2) << 4) - 52,
                                    ((buildings[columnWidth][2] - offsetY - 1) << 4) - 72);
                        if (event == 3)
                            spawnEffect((byte) 100, (buildings[columnWidth][1] - offsetX - 2 + 1) << 4,
                                    (buildings[columnWidth][2] - offsetY - 1) << 4);
                        lastTile = 3;
                        break;
                    case 3:
                        // the building loses its owner
                        buildings[columnWidth][3] = -1;
                        buildings[columnWidth][4] = 0;
                        buildings[columnWidth][5] = -1;
                        buildCount[player]--;
                        enqueueMessage(actionDialogs[player][1][Math.abs(random.nextInt()) % actionDialogs[player][1].length], player, true);
                        lastTile = 4;
                        break;
                    case 4:
                        changeDrawPoint2(-1, player);
                        lastTile = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 6:
            case 8:
                switch (lastTile) {
                    case 0:
                        switch (event) {
                            case 4:
                                // Events 4, 6 and 8 add 5000, 3000 and 10000 with no upper limit.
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
                        lastTile = 1;
                        break;
                    case 1:
                        lastTile = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (lastTile) {
                    case 0: {
                        int found = 0;
                        int i;
                        for (i = 0; i < buildings.length; i++) {
                            if (buildings[i][3] == player && buildings[i][0] == 21 && buildings[i][5] == 1) {
                                columnWidth = i;
                                lastTile = 1;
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
                        if (moveCursorTo(buildings[columnWidth][1], buildings[columnWidth][2])) {
                            lastTile = 2;
                            enqueueMessage(actionDialogs[player][1][Math.abs(random.nextInt()) % actionDialogs[player][1].length], player, true);
                        }
                        break;
                    case 2:
                        if (payRent(player, 2000L, -1))
                            spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                        changeDrawPoint2(-1, player);
                        lastTile = 100;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Step 100 is the end state for every event. It resets the state so the next call to
        // runRandomEvent picks a new event.
        if (lastTile == 100) {
            columnWidth = -1;
            lastTile = -1;
            return true;
        }
        return false;
    }

    // moves the cursor one tile toward (x, y), keeping the view inside the map
    public boolean moveCursorTo(int x, int y) {
        if (BoardGameCanvas.CHECKSUM2 != ChecksumTable.checksums[2])
            return false;
        // Each axis moves at most one tile per call, and the camera follows the cursor by the same
        // amount.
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
        // The camera stays within -2..(_MAP_WIDTH - 2 - VIEW_COLUMNS). Example: width 30 and 11
        // columns give at most 17. The cursor itself is not clamped.
        if (offsetX < -2)
            offsetX = -2;
        if (offsetY < -1)
            offsetY = -1;
        if (offsetX + 2 + pieceWidth > mapWidth)
            offsetX = (byte) (mapWidth - 2 - pieceWidth);
        if (offsetY + 1 + pieceHeight > mapHeight)
            offsetY = (byte) (mapHeight - 1 - pieceHeight);
        // True only once both coordinates equal the target. Callers poll this until then.
        return cursorCol == x && cursorRow == y;
    }

    public void openCardShop(int player) {
        if (BoardGameCanvas.CHECKSUM5 != ChecksumTable.checksums[5])
            return;
        counter2 = 0;
        pageIndex = 0;
        itemCount = player;
        phase = 5;
        // With -1 this fills shopCardTypes and shopCardCount with the cards on sale. The shop
        // labels are built from that list before collectCards(shopPlayer) refills the held list.
        shuffleSlots(-1);
        if (bgScroll > 0) {
            for (int i = 0; i < bgScroll; i++) {
                // shopItemLabels must hold at least shopCardCount entries.
                buyOptions[i] = new StringBuffer().append(cardNames2[animData[i]]).append(" ").append(cardPrices[animData[i]]).toString();
            }
        } else {
            enqueueMessage("\u4e70\u5361\u7247\u51fa\u9519", -1, true);
        }
        shuffleSlots(itemCount);
        if (bossHp > 0) {
            for (int i = 0; i < bossHp; i++) {
                // Each held card is labelled with its count for this player, for example name×2.
                cardLines[i] = new StringBuffer().append(cardNames2[cardIds[i]]).append("\u00d7").append(cardCounts[itemCount][cardIds[i]])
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
                for (int i = index; i + 1 < bgScroll; i++) {
                    animData[i] = animData[i + 1];
                    buyOptions[i] = buyOptions[i + 1];
                }
                bgScroll--;
                // The held list is rebuilt after every purchase, so the counts in the labels
                // include the new card.
                shuffleSlots(itemCount);
                if (bossHp > 0) {
                    for (int i = 0; i < bossHp; i++) {
                        cardLines[i] = new StringBuffer().append(cardNames2[cardIds[i]]).append("\u00d7").append(cardCounts[itemCount][cardIds[i]])
                                .toString();
                    }
                }
                break;
            case 1:
                shuffleSlots(itemCount);
                if (bossHp > 0) {
                    for (int i = 0; i < bossHp; i++) {
                        cardLines[i] = new StringBuffer().append(cardNames2[cardIds[i]]).append("\u00d7").append(cardCounts[itemCount][cardIds[i]])
                                .toString();
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean paintShop(Graphics g) {
        // On a check-code mismatch this returns false, which callers read the same as "shop still
        // open", so nothing is drawn and the shop never closes.
        if (CHECKSUM6 != ChecksumTable.checksums[6]) {
            return false;
        }
        final int marginX = 11;
        final int itemIconW = 28;
        final int boxPadY = 4;

        final int temp_x = marginX;
        final int anchor_left = 3;
        final int rank_width = 5;
        final int rank_height = 15;

        int boxY = 7;
        // Two text lines plus three paddings, e.g. lineHeight 12 gives 24 + 12 = 36 pixels.
        int boxHeight = (lineHeight * 2) + (boxPadY * 3);
        int chosen = -1;
        int screen_width = screenWidth;
        g.setClip(0, 0, (screenWidth), (screenHeight));

        g.drawImage(backgroundImage2, 0, 0, 20);

        g.setColor(0xFFFF00);
        // 画点券背景
        drawTiledPanel(g, temp_x, boxY, screen_width - temp_x * 2, boxHeight, true);
        g.drawImage(bulletImages[itemCount], temp_x + anchor_left, boxY + anchor_left, 20);
        g.setColor(0xff0000);

        g.drawString(cardNames[itemCount], temp_x + anchor_left + itemIconW + anchor_left + rank_height, boxY + boxPadY, 20);
        g.drawString("点券 " + cardOrder[itemCount], temp_x + anchor_left + itemIconW + anchor_left + rank_height, boxY + boxPadY * 2 + lineHeight, 20);

        boxY += boxHeight + rank_width;

        g.setColor(0xFFFF00);
        // counter is 0 or 1 and picks the left or right half as the highlighted tab; any other
        // value moves the highlight outside the panel.
        g.fillRect(temp_x + counter2 * (screen_width - temp_x * 2) / 2, boxY, (screen_width - temp_x * 2) / 2, lineHeight + (boxPadY * 2));
        // 画选项卡背景
        drawTiledPanel(g, temp_x, boxY, screen_width - temp_x * 2, lineHeight + (boxPadY * 2), true);
        g.setColor(0xff0000);
        g.drawString(actionLabels[0], temp_x + (screen_width - temp_x * 2) / 4, boxY + boxPadY, 4 | 16);
        g.drawString(actionLabels[1], temp_x + (screen_width - temp_x * 2) / 4 * 3, boxY + boxPadY, 4 | 16);

        boxY += boxPadY + lineHeight * 1 + (boxPadY * 1) + rank_width;

        if (counter2 == 0) {
            if (bgScroll > 0) {

                // drawMenu returns the picked row, or a negative value while nothing has been
                // confirmed yet.
                chosen = drawMenu(true, g, bgScroll, // 道具个数
                        buyOptions,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
                if (chosen >= 0 && busy == false) {
                    // The price comes through animData, so menu row and card id can differ; the
                    // row is never used as the card id.
                    if (cardOrder[itemCount] - cardPrices[animData[chosen]] < 0) {
                        String card_common_string = "对不起，你的点券不够";
                        enqueueMessage(card_common_string, -1, true);
                    } else {
                        // The card is added before points are taken, so a full card slot costs
                        // nothing; removeCard runs only after both succeed, keeping animData and
                        // the menu rows in step.
                        if (addCard(itemCount, animData[chosen])) {
                            cardOrder[itemCount] -= cardPrices[animData[chosen]];
                            refreshShopLists(0, chosen);
                        } else {
                            String card_common_string = "对不起，你的" + cardNames2[animData[chosen]] + "已满";
                            enqueueMessage(card_common_string, -1, true);
                        }

                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
            }

        } else if (counter2 == 1) {
            if (bossHp > 0) {
                chosen = drawMenu(true, g, bossHp, // 道具个数
                        cardLines,// 菜单标签
                        4, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
                if (chosen >= 0 && busy == false) {
                    if (removeCard2(itemCount, cardIds[chosen])) {
                        // Integer division runs first, so the refund is rounded down to a multiple
                        // of two: price 100 gives 33 * 2 = 66, price 10 gives 6.
                        cardOrder[itemCount] += cardPrices[cardIds[chosen]] / 3 * 2;
                        refreshShopLists(1, chosen);
                    }
                }
            } else {
                // 没有可显示的卡片
                drawMenu(true, g, 2, blankLabels, 2, // 变化颜色的菜单的下标
                        temp_x, boxY, true, false);
            }
        }

        drawSoftKeys(g, "确定", "返回", 0);

        // Tab and quit keys are ignored while busy is set, so a pending message is not skipped
        // over. Left and right switch tabs, -7 starts leaving.
        if (busy == false) {
            switch (keyAction) {
            case -3:
                counter2 = 0;
                commandFlag = false;
                break;
            case -4:
                counter2 = 1;
                commandFlag = false;
                break;
            case -7:
                pageIndex = 2;
                commandFlag = false;
                break;
            default:
                break;
            }
        }
        // pageIndex 0 queues the welcome once and moves on to 1; 2 queues the farewell and jumps
        // to 999, so each message is queued only once.
        switch (pageIndex) {
        case 0:
            String card_common_string = "欢迎来到卡片商店，" + "请选择所要兑换的卡片";
            enqueueMessage(card_common_string, -1, true);
            pageIndex++;
            break;
        case 2:
            String quit_string = "谢谢你的惠顾，欢迎下次再来";
            enqueueMessage(quit_string, -1, true);
            pageIndex = 999;
            break;
        default:
            break;
        }

        // The shop closes only after busy clears, so the farewell message is shown before the
        // caller leaves.
        if (pageIndex == 999 && busy == false) {
            commandFlag = false;
            return true;
        } else {
            return false;
        }

    }

    public void resetSelection() {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        // phase 10 is the state entered after a land action finishes; nextTurn sets phase 0
        // instead.
        cursorMode = 0;
        phase = 10;
    }

    public void nextTurn() {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        // Steps round the turn order in cardOrder2, skipping players whose activePlayers entry is
        // false. cardCount must be above zero and at least one listed player must be active, or
        // this loop does not end.
        do {
            energy = (byte)(++energy % cardCount);
            currentPlayer2 = (byte) cardOrder2[energy];

        } while (!activePlayers[currentPlayer2]);
        // A nonzero slots[7] marks a waiting player and slots[8] counts down once per turn. Set to
        // 3, it passes 2, 1, 0, -1 and clears on the fourth turn.
        if (slots[currentPlayer2][7] != 0) {
            slots[currentPlayer2][8]--;
            if (slots[currentPlayer2][8] < 0) {
                slots[currentPlayer2][7] = 0;
            }
        }
        // animating is true only for the player at cardOrder2[0]; for every other player the menus
        // below are skipped and a fixed choice is made.
        if (currentPlayer2 == cardOrder2[0]) {
            animating = true;
        } else {
            animating = false;
        }
        cursorMode = 0;
        phase = 0;
    }

    public void handleKeyAction(Graphics g, int action, int mapIndex) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        // actionState -1 means a new land event. Owner, level and land are read once here and kept
        // in fields until the reset at the end, so an upgrade below does not change anchor2 for
        // this event.
        if (actionState == -1) {
            lastEventId = mapIndex;
            landIndex = cardDefs[lastEventId][5];
            inputMode = buildings[landIndex][3];
            anchor = buildings[landIndex][4];
            actionStep2 = 0;
            actionState++;
        }
        // Action 20 prices buying and upgrading from durations. Action 21 prices buying from
        // buyCost, asks for a building type and charges rent by that type. Any other action only
        // reaches the reset at the end.
        switch (action) {
        case 20:
            switch (actionState) {
            case 0:
                // 空地
                if (inputMode < 0) {
                    actionState = 1;
                } else if (inputMode == currentPlayer2) {
                    // 自己的地
                    if (anchor < durations.length - 1) {
                        // 可以升级
                        actionState = 2;
                    } else {
                        // 不可升级
                        actionState = 100;
                    }
                } else {
                    // 别人的土地
                    actionState = 3;
                }
                break;
            case 1:
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - durations[anchor] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + durations[anchor] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        // Both -1 and row 1 count as declining; any other row leaves the menu
                        // open.
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer2]++;
                            cash[currentPlayer2] -= durations[anchor];
                            buildings[landIndex][3] = currentPlayer2;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                            }

                            enqueueMessage("恭喜你获得土地一块!", -1, true);
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!升级
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - durations[anchor] < 0) {
                        enqueueMessage("你的钱不够升级!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否升级此地? " + durations[anchor] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            cash[currentPlayer2] -= durations[anchor];
                            buildings[landIndex][4]++;
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 3:// 别人的地!!
                switch (actionStep2) {
                case 0:
                    enqueueMessage("此地为" + cardNames[inputMode] + "所有,"
                            + "请付" + bestTimes[anchor] + "元",
                            -1, true);
                    actionStep2 = 1;
                    break;
                case 1:
                    if (busy == false) {
                        // Card id 8 is the free card. Players other than cardOrder2[0] use it
                        // without being asked.
                        if (hasStock(currentPlayer2, 8)) {
                            //有免费卡
                            if (animating) {
                                enqueueMessage("是否使用免费卡?", -1, true);
                                actionStep2 = 2;
                            } else {

                                applyCard(currentPlayer2, 8);
                                actionState = 100;
                            }
                        } else {
                            //掉钱
                            if (payRent(currentPlayer2, bestTimes[anchor], inputMode)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            actionState = 100;
                        }
                    }
                    break;
                case 2:
                    if (busy == false) {
                        byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                buttonLabels,// 菜单标签
                                2, // 变化颜色的菜单的下标
                                30, 50, true, true);
                        // Declining the free card, or giving no choice (-1), leads to paying the
                        // rent.
                        if (select == -1 || select == 1) {
                            //掉钱
                            if (payRent(currentPlayer2, bestTimes[anchor], inputMode)) {
                                //破产
                                spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                            }
                            actionState = 100;
                        } else if (select == 0) {
                            //使用免费卡
                            applyCard(currentPlayer2, 8);
                            actionState = 100;
                        }

                    }
                    break;
                }
                break;
            }
            break;
        case 21:
            switch (actionState) {
            case 0:
                // 空地
                if (inputMode < 0) {
                    actionState = 1;
                } else if (inputMode == currentPlayer2) {
                    // 自己的地
                    actionState = 100;
                } else {
                    // 别人的土地
                    actionState = 3;
                }
                break;
            case 1:
                switch (actionStep2) {
                case 0:
                    if (cash[currentPlayer2] - buyCost[anchor] < 0) {
                        // 金钱不够
                        enqueueMessage("你的钱不够!", -1, true);
                        actionState = 100;
                    } else {
                        enqueueMessage("是否购买此地? " + buyCost[anchor] + "元", -1, true);
                        actionStep2 = 1;
                    }
                    break;
                case 1:
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                        } else {
                            select = 0;
                        }
                        if (select == -1 || select == 1) {
                            actionState = 100;
                        }
                        if (select == 0) {
                            buildCount[currentPlayer2]++;
                            cash[currentPlayer2] -= buyCost[anchor];
                            buildings[landIndex][3] = currentPlayer2;

                            //初始等级为1
                            if (buildings[landIndex][4] == 0) {
                                buildings[landIndex][4]++;
                                // Only new land (level 0) asks for a building type; land that
                                // already has a level skips this choice.
                                enqueueMessage("请选择建盖类型", -1, true);
                                actionStep2 = 2;
                            } else {
                                actionState = 100;
                            }
                        }
                    }
                    break;
                case 2:// 选择建房
                    if (busy == false) {
                        byte select;
                        if (animating) {
                            select = (byte) drawMenu(true, g, buildingNames.length, // 道具个数
                                    buildingNames,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, false);
                        } else {
                            // Players other than cardOrder2[0] get a random building type.
                            select = (byte) (Math.abs(random.nextInt()) % (buildingNames.length));
                        }
                        // The index is checked because drawMenu can return -1 while nothing is
                        // confirmed; the step repeats until a valid type is chosen.
                        if (select >= 0 && select < buildingNames.length) {
                            buildings[landIndex][5] = select;
                            actionState = 100;
                        }
                    }
                    break;
                }
                break;
            case 2:// 该自己的地了!!
                actionState = 100;
                break;
            case 3:// 别人的地!!
                // Rent depends on the building type in buildings[landIndex][5]: type 0 charges per
                // day of stay, type 1 a random multiple. Any other type leaves actionState at 3.
                switch (buildings[landIndex][5]) {
                case 0:
                    switch (actionStep2) {
                    case 0:
                        // The stay is 1 to 6 days and the rent is landValues times days: value 200
                        // for 4 days costs 800.
                        fastForward = (byte) (Math.abs(random.nextInt()) % 6 + 1);
                        enqueueMessage(cardNames[inputMode] + "的" + buildingNames[0] + "进来休息" + fastForward + "天",
                                -1, true);
                        enqueueMessage("付给" + cardNames[inputMode] + fastForward * landValues[anchor] + "元", -1, true);
                        actionStep2 = 1;
                        break;
                    case 1:
                        if (busy == false) {
                            if (hasStock(currentPlayer2, 8)) {
                                //有免费卡
                                if (animating) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    actionStep2 = 2;
                                } else {

                                    applyCard(currentPlayer2, 8);
                                    actionState = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor] * fastForward, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    slots[currentPlayer2][8] = fastForward;
                                    slots[currentPlayer2][7] = 3;
                                }
                                actionState = 100;
                            }
                        }
                        break;
                    case 2:
                        if (busy == false) {
                            byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor] * fastForward, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                } else {
                                    //设置等待
                                    slots[currentPlayer2][8] = fastForward;
                                    slots[currentPlayer2][7] = 3;
                                }
                                actionState = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                applyCard(currentPlayer2, 8);
                                actionState = 100;
                            }

                        }
                        break;
                    }
                    break;
                case 1:
                    switch (actionStep2) {
                    case 0:
                        // diceRoll is kept in a field because the payment happens in a later call;
                        // it is reset to 0 only at the end.
                        diceRoll = Math.abs(random.nextInt()) % 6 + 1;
                        enqueueMessage(cardNames[inputMode] + "的" + buildingNames[1] + "你的消费倍数为" + diceRoll + ",付给" + cardNames[inputMode] + diceRoll * landValues[anchor] + "元",
                                -1, true);
                        actionStep2 = 1;
                        break;
                    case 1:
                        if (busy == false) {
                            if (hasStock(currentPlayer2, 8)) {
                                //有免费卡
                                if (animating) {
                                    enqueueMessage("是否使用免费卡?", -1, true);
                                    actionStep2 = 2;
                                } else {

                                    applyCard(currentPlayer2, 8);
                                    actionState = 100;
                                }
                            } else {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor] * diceRoll, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                actionState = 100;
                            }
                        }
                        break;
                    case 2:
                        if (busy == false) {
                            byte select = (byte) drawMenu(true, g, buttonLabels.length, // 道具个数
                                    buttonLabels,// 菜单标签
                                    2, // 变化颜色的菜单的下标
                                    30, 50, true, true);
                            if (select == -1 || select == 1) {
                                //掉钱
                                if (payRent(currentPlayer2, landValues[anchor] * diceRoll, inputMode)) {
                                    //破产
                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                }
                                actionState = 100;
                            } else if (select == 0) {
                                //使用免费卡
                                applyCard(currentPlayer2, 8);
                                actionState = 100;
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
        // Reset waits until busy clears, so the last message of the event is shown while the land
        // fields stay valid.
        if (actionState == 100 && busy == false) {
            actionState = -1;
            actionStep2 = 0;
            inputMode = -1;
            anchor = 0;
            landIndex = -1;
            lastEventId = -1;
            resetSelection();
            diceRoll = 0;
        }

    }

    public boolean payRent(int from, long money, int to) {
        // On a check-code mismatch no money moves and false is returned, so no bankruptcy is
        // reported.
        if (CHECKSUM1 != ChecksumTable.checksums[1]) {
            return false;
        }

        // A payer cannot go below zero: the transfer is capped at their cash, so the receiver gets
        // at most what the payer had.
        if (cash[from] <= money) {
            money = cash[from];
        }
        cash[from] -= money;
        // Only indices 0 to 3 receive money; a negative owner (no owner) means the payment is
        // lost.
        if (to >= 0 && to < 4) {
            cash[to] += money;
        }

        // Paying exactly all of one's cash also counts as bankruptcy: cash 500 with rent 500
        // leaves 0 and deactivates the player.
        if (cash[from] <= 0) {
            //禁掉
            cash[from] = 0;
            activePlayers[from] = false;
            // difficulty is taken down once per bankrupt player; this method does not stop it
            // going below zero.
            difficulty--;
            setFlag(false, (byte) from, from == currentPlayer2 ? activeIndex : slots[from][0]);
            //将其房子变为无主
            for (int i = 0; i < buildings.length; i++) {
                if (buildings[i][3] == from) {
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
     * Drives one tick of the card-play state machine. cursorMode moves 0 → 1 → 2, and some cards
     * pass through 70 and 80 before 100. Mode 100 resets the card state and returns to 0, which
     * rebuilds the current player's card list on the next tick.
     */
    public void updateState(Graphics g) {

        // The method does nothing unless the static checkCode6 still equals
        // ChecksumTable.codes[6]. Every public method here has a guard of this kind.
        if (CHECKSUM6 != ChecksumTable.checksums[6]) {
            return;
        }
        switch (cursorMode) {

// ─── MODE 0: 打开新的卡组 ───────────────────────────────────
            case 0:
                actionStep = 0;
                pendingCard = -1;
               shuffleSlots(currentPlayer2);
                // 如果有可用卡片，构建选项并进入选择模式
                if (bossHp > 0) {
                    // 构建本回合显示的选项
                    for (int i = 0; i < bossHp; i++) {
                        cardLines[i] = cardNames2[cardIds[i]] + " × " + cardCounts[currentPlayer2][cardIds[i]];
                    }
                    cursorMode = 1; // 进入模式 1（选择/使用卡片）
                } else {
                    // 没有可用卡片 — 消息并返回
                    enqueueMessage("无可用卡片!", -1,true);
                    cursorMode = 100; // 跳过到结束模式
                }
                break;

// ─── MODE 1: 选择一张牌 ────────────────────────────
            case 1:

                if (busy) break;

                // -1 cancels and any index at or above 0 picks a card. Any other negative result
                // leaves mode 1, so the menu is drawn again next tick.
                byte actionResult = drawMenu(true, g, bossHp, cardLines, 4, 10, 40, true, true);

                if (actionResult == -1) {
                    // 取消菜单
                    cursorMode = 100;
                }
                else if (actionResult >= 0) {
                    // 缓存选择的卡片数据
                    confirmChoice = (byte) currentPlayer2;
                    phase2 = cardIds[actionResult];
                    cursorMode = 2;
                    // actionPrompts[card][0][player] is the message shown when a player plays a
                    // card. Index [1][player] holds the message for a player the card affects.
                    enqueueMessage(actionPrompts[phase2][0][confirmChoice],
                            confirmChoice, true);
                }
                break;

// ─── MODE 2: 效果选择处理 ────────────────────────────────
            case 2:
                if (busy) break;

                switch (phase2) {
                    case 2:
                        // A negative keyCode2 hands control to setMode(0) instead of moving the
                        // target cursor.
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            // 移动到目标格子，如果确认则放置
                            switch (tickMover()) {
                                 case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    // 生成效果后进入范围效果模式
                                    cursorMode = 70;
                                    // The card is spent before the effect plays. Mode 70 then
                                    // applies the area once the effect has finished.
                                    cardCounts[confirmChoice][phase2]--;
                                    spawnEffect(phase2,
                                            (cursorCol - offsetX - 2+1) * 16,
                                            (cursorRow - offsetY - 1) * 16);
                                    break;
                            }
                        }
                        break;

                    case 3:
                    case 0:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    // The card is spent only if the piece can be placed here.
                                    // Otherwise mode 2 stays, so another cell can be tried.
                                    if ((assignPiece(boardMap[cursorRow * mapWidth + cursorCol], phase2))) { //检测是否能在格子上放
                                        cursorMode = 100;

                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage(cardNames2[phase2] + "不能在此添加", -1,true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 1:
                        byte option = drawMenu(true, g, creditsLines.length, creditsLines, 4, 30, 50, true, true);
                        // A cancelled menu goes back to card selection without spending the card.
                        if (option==-1) cursorMode = 1;
                        if (option >= 0 && option < creditsLines.length) {
                            phase = 3;
                            cursorMode = 1;
                            // The stored index is option + 1, so 0 stays distinct and is used by
                            // card 4.
                            actionIndex =  (byte) (option + 1);
                            // The decrement must come before confirmChoice and phase2 are reset,
                            // because both index cardCounts.
                            cardCounts[confirmChoice][phase2]--;
                            confirmChoice=-1;
                            phase2=-1;
                        }
                        break;

                    case 4:
                        phase = 3;
                        cursorMode = 1;
                        actionIndex = 0;
                        cardCounts[confirmChoice][phase2]--;
                        confirmChoice=-1;
                        phase2=-1;
                        break;

                    case 5:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean cardMatch = false;
                                    // Negative or out-of-range boardMap values have no card
                                    // definition and are skipped before indexing cardDefs.
                                    if (boardMap[cursorRow * mapWidth + cursorCol] >= 0 && boardMap[cursorRow * mapWidth + cursorCol] < cardDefs.length) {
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (slots[0][7] == 0)) {
                                            toggleSlot(0);
                                            enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (slots[1][7] == 0)) {
                                            toggleSlot(1);
                                            enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (slots[2][7] == 0)) {
                                            toggleSlot(2);
                                            enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                            cardMatch = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (slots[3][7] == 0)) {
                                            toggleSlot(3);
                                            enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                            cardMatch = true;
                                        }
                                    }
                                    // The card is spent only if at least one player was turned.
                                    // Otherwise mode 2 stays for another cell.
                                    if (cardMatch) {
                                        cursorMode = 100;
                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 6:
                        if (keyCode2 < 0) {
                            // Unlike the other cards, a negative keyCode2 here calls setMode(1).
                            setMode(1);
                        } else {
                            switch (stepToNext()) {
                                default:
                                    break;
                                case 0:
                                    // Result 0 clears the mark on the current entry and keeps the
                                    // card. Result 1 also spends the card and moves to the mode 80
                                    // wait.
                                    cardDefs[activeIndex][4] = -1;

                                    break;
                                case 1:
                                    cardDefs[activeIndex][4] = -1;
                                    cursorMode = 80;
                                    cardCounts[confirmChoice][phase2]--;
                                    break;
                            }
                        }
                        break;

                    // 向格子上的其他玩家收取费用
                    case 7:
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            switch (tickMover()) {
                                case 0:
                                    cursorMode = 1;
                                    setMode(-1);
                                    break;
                                case 1:
                                    boolean charged = false;
                                    if (boardMap[cursorRow * mapWidth + cursorCol] >= 0 && boardMap[cursorRow * mapWidth + cursorCol] < cardDefs.length) {
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 1) == 1 && (slots[0][7] == 0) && currentPlayer2 != 0) {
                                            // The fee is one fifth of the charged player's cash,
                                            // using integer division. For example, 1234 gives 246.
                                            // The current player is never charged.
                                            enqueueMessage("收取" + cardNames[0] + cash[0] / 5L + "元", -1, true);
                                            // A player holding card 8 spends it and pays nothing.
                                            // This is the only place card 8 is used.
                                            if (hasStock(0, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(0, 8);
                                            } else {
                                                if (payRent(0, cash[0] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 2) == 2 && (slots[1][7] == 0) && currentPlayer2 != 1) {
                                            enqueueMessage("收取" + cardNames[1] + cash[1] / 5L + "元", -1, true);
                                            if (hasStock(1, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(1, 8);
                                            } else {
                                                if (payRent(1, cash[1] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 4) == 4 && (slots[2][7] == 0) && currentPlayer2 != 2) {
                                            enqueueMessage("收取" + cardNames[2] + cash[2] / 5L + "元", -1, true);
                                            if (hasStock(2, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(2, 8);
                                            } else {
                                                if (payRent(2, cash[2] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                            }
                                            charged = true;
                                        }
                                        if ((cardDefs[boardMap[cursorRow * mapWidth + cursorCol]][9] & 8) == 8 && (slots[3][7] == 0) && currentPlayer2 != 3) {
                                            enqueueMessage("收取" + cardNames[3] + cash[3] / 5L + "元", -1, true);
                                            if (hasStock(3, 8)) {
                                                enqueueMessage("免费卡生效", -1, true);
                                                applyCard(3, 8);
                                            } else {
                                                if (payRent(3, cash[3] / 5L, currentPlayer2)) {
                                                    spawnEffect((byte) 99, screenWidth >> 1, screenHeight >> 1);
                                                }
                                                enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                            }
                                            charged = true;
                                        }
                                    }
                                    if (charged) {
                                        cursorMode = 100;
                                        cardCounts[confirmChoice][phase2]--;
                                    } else {
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                    }
                                    break;
                            }
                        }
                        break;

                    case 8:
                        // Card 8 cannot be played from the menu. It stays in hand and selection
                        // resumes.
                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                        cursorMode = 1;
                        break;
                    // 从格子上的其他玩家处抽取一张卡片
                    case 9:
                        if (busy) break;
                        if (keyCode2 < 0) {
                            setMode(0);
                        } else {
                            // idleTicks acts as the step counter here. 0 picks the target cell and
                            // 1 picks which card to take. Mode 0 resets it.
                            switch (actionStep) {
                                // 未选择玩家
                                case 0:
                                    switch (tickMover()) {
                                        case 0:
                                            cursorMode = 1;
                                            setMode(-1);
                                            break;
                                        case 1:
                                            findValidTargets(cursorCol, cursorRow);
                                            if (cardUsed[0] == false) {
                                                enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1,true);
                                            } else {
                                                byte i;
                                                // cardUsed[i] stands for player i-1. The
                                                // lowest-numbered player other than the current one
                                                // becomes the target.
                                                for (i = 1; i < cardUsed.length; i++) {
                                                    if (cardUsed[i] && (currentPlayer2 != i - 1)) {
                                                        // This refills cardIds and bossHp with the target's
                                                        // cards, which replaces the current player's list.
                                                        // Mode 0 rebuilds the current player's list later.
                                                        shuffleSlots((byte) (i - 1));
                                                        if (bossHp > 0) {
                                                            // 构建本回合显示的选项
                                                            for (int j = 0; j < bossHp; j++) {
                                                                cardLines[j] = cardNames2[cardIds[j]] + " × " + cardCounts[i - 1][cardIds[j]];
                                                            }
                                                            actionStep = 1;
                                                            pendingCard= (byte)(i-1);
                                                        } else {
                                                            // 没有可用卡片 — 消息并返回循环
                                                            enqueueMessage(cardNames[i- 1] + "没有卡片!" , -1  ,true);
                                                            setMode(-1);
                                                            cursorMode = 0;
                                                        }
                                                        break; // 找到第一个就结束
                                                    }
                                                }
                                                // The loop reaches the end only when no player
                                                // except the current one is on the cell.
                                                if (i == cardUsed.length)
                                                    enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1, true);
                                            }
                                            break;
                                    }
                                    break;

                                // 选择要抽取的卡片
                                case 1:
                                    byte actionResult3 = drawMenu(true, g, bossHp, cardLines, 4, 45, 58, true, true);
                                    if (actionResult3 == -1) {
                                        cursorMode = 0; // 取消就返回
                                        setMode(-1);
                                    } // 确认
                                    else if (actionResult3 >= 0) {
                                        // The played card leaves the current player first. The
                                        // chosen card then moves from the target to the current
                                        // player, and cardIds still holds the target's list at
                                        // this point.
                                        removeCard2(confirmChoice, phase2);
                                        addCard(confirmChoice, cardIds[actionResult3]);
                                        removeCard2(pendingCard, cardIds[actionResult3]);
                                        enqueueMessage(actionPrompts[phase2][1][pendingCard], pendingCard, true);
                                        cursorMode = 100; // 跳过到结束模式
                                    }
                                    break;
                            }

                        }
                        break;

// ── Phase 10: 建筑交互 ─────────────────────────────
                    case 10:
                        if (busy) break;

                        switch (actionStep) {
// 第一步: 检查建筑
                            case 0:
                                // Only entries whose [3] is 0, 1 or 2 can take this card. [5] is
                                // the index into buildings.
                                switch (cardDefs[activeIndex][3]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        byte index = cardDefs[activeIndex][5];
                                        if (index>=0&&index < buildings.length ) {
                                            // A building the player already owns cannot be taken
                                            // again.
                                            if ((buildings[index][3] != confirmChoice)) {
                                                if (buildings[index][0] ==  20) {
                                                        if (buildings[index][3] == -1) {
                                                            buildings[index][3] = confirmChoice;
                                                            buildCount[confirmChoice]++;
                                                            // An unowned type 20 building starts with a count of
                                                            // at least 1 when claimed.
                                                            if(buildings[index][4]==0)   buildings[index][4]++;
                                                            removeCard2(confirmChoice, phase2);
                                                            cursorMode = 100; // 跳过到结束模式

                                                        } else {
                                                            // Taking over another player's building moves one
                                                            // count in buildCount from the old owner to the new
                                                            // one.
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = confirmChoice;

                                                                buildCount[confirmChoice]++;
                                                                removeCard2(confirmChoice, phase2);
                                                                cursorMode = 100; // 跳过到结束模式

                                                        }
                                                } else if (buildings[index][0] == 21) {

                                                        if (buildings[index][3] >=0) { // 如果该地属于某人，改为当前玩家
                                                            buildCount[buildings[index][3]]--;
                                                            buildings[index][3] = confirmChoice;
                                                            buildCount[confirmChoice]++;
                                                            removeCard2(confirmChoice, phase2);
                                                            cursorMode = 100; // 跳过到结束模式

                                                        } else {   // 无人所属时需要选择建盖类型
                                                                enqueueMessage("请选择建盖类型", -1,true);
                                                                actionStep = 1;
                                                            }
                                                }else{
                                                    enqueueMessage( (cardNames2[phase2] + "不能在此使用"), -1  ,true); cursorMode = 1;
                                                }
                                            }else{
                                               enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1,true);cursorMode = 1;
                                            }
                                        }else{
                                           enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1  ,true); cursorMode = 1;
                                        }
                                        break;
                                    default:
                                        enqueueMessage((cardNames2[phase2] + "不能在此使用"), -1 ,true);cursorMode = 1;
                                }
                                break;

// 第二步: 选择建盖类型
                            case 1:
                                if (!busy) {
                                    byte textIndex =  cardDefs[activeIndex][5] ;
                                    byte buildOption ;

                                    // When animating is true, the player picks from a menu.
                                    // Otherwise a random index from 0 to length-1 is used.
                                    if (animating) {
                                        buildOption = drawMenu(true, g, buildingNames.length, buildingNames, 2, 30, 50,
                                                true, false);
                                    }else{
                                        buildOption = (byte) (Math.abs(random.nextInt()) % buildingNames.length );
                                    }


                                    // Any result outside the valid range leaves step 1, so the
                                    // menu repeats next tick.
                                    if (buildOption >= 0 && buildOption < buildingNames.length) {
                                        // textIndex is the same building index that step 0 already
                                        // range-checked.
                                        buildings[textIndex][5] = (byte) (buildOption );
                                        buildings[textIndex][3] = confirmChoice;
                                        if(buildings[textIndex][4]==0)   buildings[textIndex][4]++;
                                        buildCount[confirmChoice]++;
                                        removeCard2(confirmChoice, phase2);
                                        cursorMode = 100;
                                    }

                                }
                                break;
                        }
                        break;

                }
                break;

// ─── MODE 70: 范围效果 ──────────────────
            case 70:
                // Waits until the effect started in mode 2 is no longer busy or dirty. Switching
                // to 80 first makes the area effect apply exactly once.
                if (busy || dirty) break;
                    cursorMode = 80;
                switch (phase2) {
                    case 2:
                        // 遍历以光标为起点、斜向步进的 3x3 格子
                        int baseCol = cursorCol;
                        int baseRow = cursorRow - 2;
                        for (int row = 0; row < 3; row++) {
                            int col = baseCol;
                            int cellRow = baseRow;
                            for (int column = 0; column < 3; column++) {
                                // 忽略超出地图边界的格子
                                if (col < 0 || col >= mapWidth || cellRow < 0 || cellRow >= mapHeight) {
                                  // Off-map cells still advance col and cellRow, so the remaining
                                  // cells of the pattern stay in place.
                                  col += 2;
                                  cellRow++;
                                  continue;
                                }
                                int cellIdx = cellRow * mapWidth + col;
                                if ((boardMap[cellIdx] >= 0 && boardMap[cellIdx] < cardDefs.length)) {
                                    // Bit 1<<p of cardDefs[n][9] marks player p on this cell. A
                                    // hit player gets slots[p][7] = 1, which also keeps every
                                    // other card that checks slots[p][7] == 0 from targeting them.
                                    cardDefs[boardMap[cellIdx]][4] = -1;
                                    if ((cardDefs[boardMap[cellIdx]][9] & 1) == 1 && slots[0][7] == 0) {
                                        setFlag(false, (byte) 0, (boardMap[cellIdx]));
                                        slots[0][7] = 1;
                                        slots[0][8] = 3;
                                        moveTo2((byte) 0, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][0], 0, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 2) == 2 && slots[1][7] == 0) {
                                        setFlag(false, (byte) 1, (boardMap[cellIdx]));
                                        slots[1][7] = 1;
                                        slots[1][8] = 3;
                                        moveTo2((byte) 1, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][1], 1, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 4) == 4 && slots[2][7] == 0) {
                                        setFlag(false, (byte) 2, (boardMap[cellIdx]));
                                        slots[2][7] = 1;
                                        slots[2][8] = 3;
                                        moveTo2((byte) 2, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][2], 2, true);
                                    }
                                    if ((cardDefs[boardMap[cellIdx]][9] & 8) == 8 && slots[3][7] == 0) {
                                        setFlag(false, (byte) 3, (boardMap[cellIdx]));
                                        slots[3][7] = 1;
                                        slots[3][8] = 3;
                                        moveTo2((byte) 3, currentPlayer);
                                        enqueueMessage(actionPrompts[phase2][1][3], 3, true);
                                    }
                                }
                                 else if (cellRefs[cellIdx] >= 0 && cellRefs[cellIdx] < buildings.length) {
                                if ((buildings[cellRefs[cellIdx]][0] == 20 || (buildings[cellRefs[cellIdx]][0] == 21)) && buildings[cellRefs[cellIdx]][4] > 0) {

                                    buildings[cellRefs[cellIdx]][4] -= 1;
                                            if (buildings[cellRefs[cellIdx]][4] == 0) {
                                        // The razed building leaves its owner's count; a bankrupt player's lots have none.
                                        if (buildings[cellRefs[cellIdx]][3] >= 0) buildCount[buildings[cellRefs[cellIdx]][3]]--;
                                        if(buildings[cellRefs[cellIdx]][0] == 20) {
                                            buildings[cellRefs[cellIdx]][3] = -1; // 所属玩家
                                        }
                                        if(buildings[cellRefs[cellIdx]][0] == 21) {
                                            buildings[cellRefs[cellIdx]][3] = -1; // 所属玩家
                                            buildings[cellRefs[cellIdx]][5] = -1;  // 种类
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
                distance++;
                // Ends after more than 10 ticks once nothing is busy, or at once on any key.
                // keyAction 9999 means no key is pending, and it is set back to 9999 so the key is
                // consumed.
                if ((!busy && distance > 10) || keyAction != 9999) {
                    cursorMode = 100;
                    distance = 0;
                    if (keyAction != 9999)
                        keyAction = 9999;
                }
                break;


// ─── MODE 100: 清理并推进回合 ───────────────────
            case 100:
                if (busy) break;
                setMode(-1);
                confirmChoice = -1;
                phase2 = -1;
                phase = 0;
                cursorMode = 0;
                break;
        }

    }

    /**
     * Flips slots[index][1] between 0 and 1, then reloads slots[index][4] from column 7 or 8 of
     * that slot's card definition. An index outside 0..3 only logs.
     */
    public void toggleSlot(int index) {
        if (CHECKSUM5 != ChecksumTable.checksums[5]) {
            return;
        }
        if (index >= 0 && index < 4) {
            // abs(x - 1) maps 0 to 1 and 1 to 0.
            slots[index][1] = (byte) Math.abs(slots[index][1] - 1);
            if (slots[index][1] == 0) {
                slots[index][4] = cardDefs[slots[index][0]][7];
            } else {
                slots[index][4] = cardDefs[slots[index][0]][8];
            }
        } else
            debugPrintLine("error in turnaround(int)");
        return;
    }
    /**
     * Returns true only when the row is a player 0..3, the column is a valid card type, and the
     * player holds at least one card of that type. It returns false when the guard fails.
     */
    public boolean hasStock(int row, int col) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return false;
        }
        return row >= 0 && row < 4 &&
                col >= 0 && col < cardCounts[row].length &&
                cardCounts[row][col] > 0;
    }

    /**
     * 移除一张卡片，成功时显示该卡片的提示
     */
    public void applyCard(int row, int col) {
        if (CHECKSUM4 != ChecksumTable.checksums[4]) {
            return;
        }
        if (removeCard2(row, col)) {
            enqueueMessage(actionPrompts[col][0][row], row, true);
        }
    }

    /**
     * 标记格子上可作为目标的玩家：[0] 是否有目标，[1..4] 对应玩家
     */
    public void findValidTargets(int col, int row) {
        if (CHECKSUM2 != ChecksumTable.checksums[2]) {
            return;
        }
        // All flags are cleared first, so an off-map cell leaves every target false. If the guard
        // returns early, the flags from the previous call remain.
        for (int i = 0; i < cardUsed.length; i++) {
            cardUsed[i] = false;
        }
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return;
        }
        int cellIdx = row * mapWidth + col;
        if ((boardMap[cellIdx] >= 0 && boardMap[cellIdx] < cardDefs.length)) {
            // Player p sets cardUsed[p+1], so cardUsed needs five entries. Players whose
            // slots[p][7] is not 0 are never targets.
            if ((cardDefs[boardMap[cellIdx]][9] & 1) == 1 && (slots[0][7] == 0))
                cardUsed[0] = cardUsed[1] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 2) == 2 && (slots[1][7] == 0))
                cardUsed[0] = cardUsed[2] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 4) == 4 && (slots[2][7] == 0))
                cardUsed[0] = cardUsed[3] = true;
            if ((cardDefs[boardMap[cellIdx]][9] & 8) == 8 && (slots[3][7] == 0))
                cardUsed[0] = cardUsed[4] = true;
        }
    }

	/**
	 * Advances one walking step. tickCount 0 means a step is in progress and 1 means waiting for a
	 * key. Returns -1 while nothing is decided, 0 on key -7 and 1 on key -6 or 53.
	 */
	public byte tickMover() {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return 0;
		}
		int i = -1;
		if (this.cooldown == 0) {
			// A step takes 4 calls. Each call moves the pixel offsets by ammo ±4 and hitCount ±8,
			// so a finished step has moved ±16 by ±32 before both are reset to 0.
			this.menuIndex2 = (byte) (this.menuIndex2 + 1);
			switch (this.direction2) {
				case 1:
					this.ammo = (byte) (this.ammo + 4);
					this.hitCount = (byte) (this.hitCount - 8);
					break;
				case 2:
					this.ammo = (byte) (this.ammo - 4);
					this.hitCount = (byte) (this.hitCount + 8);
					break;
				case 3:
					this.hitCount = (byte) (this.hitCount + 8);
					this.ammo = (byte) (this.ammo + 4);
					break;
				case 4:
					this.hitCount = (byte) (this.hitCount - 8);
					this.ammo = (byte) (this.ammo - 4);
					break;
			}
			// At the end of a step the grid position changes by one diagonal cell: column ±2 and
			// row ±1. The signs must match the per-frame drift in the switch above, or the sprite
			// jumps when the offsets reset.
			if (this.menuIndex2 >= 4) {
				this.cooldown = (byte) 1;
				this.menuIndex2 = (byte) 0;
				this.hitCount = (byte) 0;
				this.ammo = (byte) 0;
				updateScrollFlags();
				switch (this.direction2) {
					case 1:
						// Bit 2 of blockFlags holds the vertical view offset and bit 1 the
						// horizontal one, checked right after updateScrollFlags(). The cursor
						// itself always moves.
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
			}
		}
		if (this.cooldown == 1) {
			switch (this.keyAction) {
				// 9999 marks the key as consumed, so the same press is not handled again on the
				// next tick.
				case -7:
					i = 0;
					this.keyAction = 9999;
					break;
				case -6:
				case 53:
					i = 1;
					this.keyAction = 9999;
					break;
				case -4:
					// The facing direction is updated even when the target cell is closed.
					// tickCount then stays 1, so the piece turns without moving.
					if (isCellOpen(this.cursorCol + 2, this.cursorRow + 1)) {
						this.cooldown = (byte) 0;
					}
					this.direction2 = (byte) 3;
					break;
				case -3:
					if (isCellOpen(this.cursorCol - 2, this.cursorRow - 1)) {
						this.cooldown = (byte) 0;
					}
					this.direction2 = (byte) 4;
					break;
				case -2:
					if (isCellOpen(this.cursorCol - 2, this.cursorRow + 1)) {
						this.cooldown = (byte) 0;
					}
					this.direction2 = (byte) 1;
					break;
				case -1:
					if (isCellOpen(this.cursorCol + 2, this.cursorRow - 1)) {
						this.cooldown = (byte) 0;
					}
					this.direction2 = (byte) 2;
					break;
			}
		}
		return (byte) i;
	}

	/**
	 * In cursor mode (active, keyCode2 0, a confirmed choice) the cell must lie inside the visible
	 * window. Otherwise it only has to lie inside the map, excluding row and column 0. The x+1
	 * test keeps both columns of the two-wide cell inside.
	 */
	public boolean isCellOpen(int x, int y) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return false;
		}
		if (this.active && this.keyCode2 == 0 && this.confirmChoice >= 0) {
			return x >= this.offsetX + 3 && x + 1 < this.offsetX + 2 + this.pieceWidth && y >= this.offsetY + 2 && y < this.offsetY + 1 + this.pieceHeight;
		}
		return x >= 1 && x + 1 < this.mapWidth && y >= 1 && y < this.mapHeight;
	}

	/**
	 * Takes the first free of the 20 effect slots. When all are busy the effect is silently
	 * dropped. cardCosts/cardTurns hold the current x/y and cardPositions counts drawn frames.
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
			if (!this.cardActive[i]) {
				this.dirty = true;
				this.cardActive[i] = true;
				this.cardOwners[i] = type;
				this.cardTypes[i] = 0;
				this.cardTargets[i] = x;
				this.cardDurations[i] = y;
				this.cardCosts[i] = this.cardTargets[i];
				this.cardTurns[i] = this.cardDurations[i];
				this.cardPositions[i] = 0;
				break;
			}
			i++;
		}
	}

	public void renderFrame(Graphics graphics) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		updateEffects();
		drawEffects(graphics);
	}

	/**
	 * The per-type state machines run on cardTypes. Frame counters in cardPositions advance only
	 * in drawEffects, so renderFrame must call update before draw.
	 */
	public void updateEffects() {
		if (CHECKSUM4 != ChecksumTable.checksums[4]) {
			return;
		}
		this.dirty = false;
		for (int i = 0; i < 20; i++) {
			if (this.cardActive[i]) {
				this.dirty = true;
				switch (this.cardOwners[i]) {
					case 2:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								// Type 2 falls from y = -20 in steps of 20 until it reaches the
								// target y. It then hands off to a type 100 effect at the target.
								this.cardTurns[i] = -20;
								this.cardTypes[i] = (byte) 1;
								break;
							case 1:
								break;
							default:
								continue;
						}
						this.cardTurns[i] = this.cardTurns[i] + 20;
						if (this.cardTurns[i] >= this.cardDurations[i]) {
							this.cardActive[i] = false;
							// The slot was just cleared, so the spawn lands at index i or lower
							// and is not updated again in this pass.
							spawnEffect((byte) 100, this.cardTargets[i], this.cardDurations[i]);
						}
						break;
					case 80:
						switch (this.cardTypes[i]) {
							case 0:
								// Type 80 rises 3 px per tick and ends 30 px above its start,
								// which is 10 ticks.
								this.cardTurns[i] = this.cardTurns[i] - 3;
								if (Math.abs(this.cardDurations[i] - this.cardTurns[i]) >= 30) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
					case 99:
						switch (this.cardTypes[i]) {
							case 0:
								// Type 99 enters horizontally centred from y = -30 and drops 20 px
								// per tick. On landing it holds for 20 drawn frames, because
								// cardPositions restarts at 0 there.
								this.cardCosts[i] = this.screenWidth >> 1;
								this.cardTurns[i] = -30;
								this.cardTypes[i] = (byte) 1;
								break;
							case 1:
								break;
							case 2:
								if (this.cardPositions[i] >= 20) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
						this.cardTurns[i] = this.cardTurns[i] + 20;
						if (this.cardTurns[i] >= this.cardDurations[i]) {
							this.cardTypes[i] = (byte) 2;
							this.cardTurns[i] = this.cardDurations[i];
							this.cardPositions[i] = 0;
						}
						break;
					case 100:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								this.cardTurns[i] = this.cardDurations[i];
								this.cardTypes[i] = (byte) 1;
								continue;
							default:
								continue;
						}
					case 101:
						switch (this.cardTypes[i]) {
							case 0:
								this.cardCosts[i] = this.cardTargets[i];
								this.cardTurns[i] = this.cardDurations[i];
								this.cardTypes[i] = (byte) 1;
								continue;
							case 1:
								// Type 101 drifts 1 px right per tick and ends after 12 drawn
								// frames.
								this.cardCosts[i] = this.cardCosts[i] + 1;
								if (this.cardPositions[i] >= 12) {
									this.cardActive[i] = false;
								}
								continue;
							default:
								continue;
						}
				}
			}
		}
	}

	/**
	 * Skipped entirely when updateEffects found no active slot.
	 */
	public void drawEffects(Graphics graphics) {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return;
		}
		if (this.dirty) {
			for (int i = 0; i < 20; i++) {
				if (this.cardActive[i]) {
					switch (this.cardOwners[i]) {
						case 2:
							graphics.drawImage(this.arrowImage, this.cardCosts[i], this.cardTurns[i], 1 | 0x10);
							break;
						case 70:
							// Type 70 is only animated here. Frames 0-7 cycle images 0..3, two
							// frames each, then 8-13 play images 2, 1, 0 back down, and the slot
							// ends at 14.
							if (this.cardPositions[i] < 8) {
								graphics.drawImage(this.effectImages[(this.cardPositions[i] % 8) / 2], this.cardCosts[i], this.cardTurns[i], 1 | 2);
							} else {
								if (this.cardPositions[i] >= 8 && this.cardPositions[i] < 10) {
									graphics.drawImage(this.effectImages[2], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
								if (this.cardPositions[i] >= 10 && this.cardPositions[i] < 12) {
									graphics.drawImage(this.effectImages[1], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
								if (this.cardPositions[i] >= 12 && this.cardPositions[i] < 14) {
									graphics.drawImage(this.effectImages[0], this.cardCosts[i], this.cardTurns[i], 1 | 2);
								}
							}
							if (this.cardPositions[i] >= 14) {
								this.cardActive[i] = false;
							}
							break;
						case 99:
							graphics.drawImage(this.dieImage, this.cardCosts[i], this.cardTurns[i], 1 | 2);
							break;
						case 100:
							// With n images, frames 0..n-1 show image 0 and n..2n-1 show image 1.
							// For n = 3, frames 0-2 show image 0, 3-5 show image 1, and the slot
							// ends after frame 5.
							graphics.drawImage(this.arrowImages[(this.cardPositions[i] % (this.arrowImages.length << 1)) / this.arrowImages.length], this.cardCosts[i], this.cardTurns[i], 1 | 2);
							if (this.cardPositions[i] >= (this.arrowImages.length << 1) - 1) {
								this.cardActive[i] = false;
							}
							break;
						case 101:
							// heartImage is a strip of 151x107 frames. The clip shows one frame,
							// chosen by shifting the strip left by cardPositions*151, and the
							// full-screen clip is restored afterwards.
							graphics.setClip(this.cardCosts[i], this.cardTurns[i], 151, 107);
							graphics.drawImage(this.heartImage, this.cardCosts[i] - (this.cardPositions[i] * 151), this.cardTurns[i], 0x10 | 4);
							graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
							break;
					}
					this.cardPositions[i] = this.cardPositions[i] + 1;
				}
			}
		}
	}

	/**
	 * Slot layout: [0] card index, [1] side 0/1 (random when [7] is set), [2],[3] position from
	 * cardDefs [1],[2], [4] direction from def [7] or [8], [5],[6] view origin.
	 */
	public void moveTo2(byte type, byte index) {
		if (CHECKSUM5 != ChecksumTable.checksums[5]) {
			return;
		}
		if (type < 4 && type >= 0 && index >= 0 && index < this.cardDefs.length) {
			this.slots[type][0] = index;
			if (this.slots[type][7] != 0) {
				this.slots[type][1] = (byte) (Math.abs(this.random.nextInt()) % 2);
			}
			this.slots[type][2] = this.cardDefs[index][1];
			this.slots[type][3] = this.cardDefs[index][2];
			if (this.slots[type][1] == 0) {
				this.slots[type][4] = this.cardDefs[index][7];
			} else {
				this.slots[type][4] = this.cardDefs[index][8];
			}
			// The view origin sits 7 cells left of and above the position, clamped to -2/-1. For
			// example, x = 3 gives -4, which is clamped to -2. It is then pulled back until the
			// window fits the map width/height.
			this.slots[type][5] = (byte) ((this.slots[type][2] - 5) - 2);
			this.slots[type][6] = (byte) ((this.slots[type][3] - 6) - 1);
			if (this.slots[type][5] < -2) {
				this.slots[type][5] = -2;
			}
			if (this.slots[type][6] < -1) {
				this.slots[type][6] = -1;
			}
			while (this.slots[type][5] + 2 + this.pieceWidth > this.mapWidth) {
				this.slots[type][5] = (byte) (this.slots[type][5] - 1);
			}
			while (this.slots[type][6] + 1 + this.pieceHeight > this.mapHeight) {
				this.slots[type][6] = (byte) (this.slots[type][6] - 1);
			}
			setFlag(true, type, index);
			return;
		}
		debugPrintLine("error in moveTo()");
	}

	public void changeDrawPoint2(int whichPoint, int who) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
		// setMode has already run when an out-of-range who ends the application.
		setMode(whichPoint);
		if (who >= 0 && who < 4) {
			transferSlot(true, who);
		} else {
			debugPrintLine("error in changeDrawPoint(int whichPoint,int who)");
			System.exit(0);
		}
	}

	/**
	 * 0 is cursor mode and is enabled only in phases 0, 3, 5, 7 and 9. 1 queues 7 steps for
	 * stepToNext. -1 leaves cursor mode and transfers the confirmed slot.
	 */
	public void setMode(int keyCode2) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		this.keyCode2 = keyCode2;
		if (this.keyCode2 == 0 || this.keyCode2 == 1) {
			resetState();
			if (this.keyCode2 == 0) {
				switch (this.phase2) {
					case 0:
					case 3:
					case 5:
					case 7:
					case 9:
						this.active = true;
						break;
				}
			}
			if (this.keyCode2 == 1) {
				this.actionIndex = (byte) 7;
			}
		}
		if (this.keyCode2 == -1) {
			this.active = false;
			if (this.confirmChoice >= 0) {
				transferSlot(true, this.confirmChoice);
			}
		}
	}

	public void resetState() {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
	}

	public void shuffleSlots(int which) {
		if (CHECKSUM4 != ChecksumTable.checksums[4]) {
			return;
		}
		// For players 0-3, this lists the card kinds held (count > 0) into cardIds, and bossHp
		// becomes the number listed.
		if (which >= 0 && which < 4) {
			this.bossHp = 0;
			for (byte b = 0; b < this.cardCounts[which].length; b = (byte) (b + 1)) {
				if (this.cardCounts[which][b] > 0) {
					this.cardIds[this.bossHp] = b;
					this.bossHp++;
				}
			}
		} else {
			byte count = 0;
			int stored = 0;
			// Otherwise it picks between 1 and pieceKinds.length distinct kinds into animData. The
			// loop ends only if pieceKinds holds that many distinct values.
			this.bgScroll = (byte) ((Math.abs(this.random.nextInt()) % this.cardIds2.length) + 1);
			int picked = 0;
			while (picked < this.bgScroll) {
				byte kind = this.cardIds2[Math.abs(this.random.nextInt()) % this.cardIds2.length];
				byte j = 0;
				while (j < count && this.animData[j] != kind) {
					j = (byte) (j + 1);
				}
				// only add kinds not already picked
				if (j == count) {
					byte[] bArr = this.animData;
					byte slot = count;
					count = (byte) (count + 1);
					bArr[slot] = kind;
					picked++;
				}
			}
		}
	}

	/**
	 * Returns -2 while the menu is open, -1 on cancel, and otherwise the selected item index. Key
	 * 53 selects even when acceptEnabled is false.
	 */
	public byte drawMenu(boolean drawFrame, Graphics graphics, int count, String[] items, int maxRows, int x, int y, boolean acceptEnabled, boolean cancelEnabled) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return 0;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The layout is computed once per opening and cached in keyStates: [0] longest item in
		// chars, [3] visible rows, [4] width, [5] height. It is recomputed only after a result
		// clears commandFlag.
		if (!this.commandFlag) {
			this.commandFlag = true;
			this.keyStates[0] = 0;
			for (int i = 0; i < count; i++) {
				if (items[i].length() > this.keyStates[0]) {
					this.keyStates[0] = items[i].length();
				}
			}
			this.keyStates[3] = count < maxRows ? count : maxRows;
			this.keyStates[4] = (this.keyStates[0] * cellSize) + (this.menuPadding[2] * 2);
			// Height counts row gaps between rows only. For example, 3 rows have 2 gaps of
			// menuPadding[0] plus top and bottom padding.
			this.keyStates[5] = (lineHeight * this.keyStates[3]) + (this.menuPadding[3] * 2) + ((this.keyStates[3] - 1) * this.menuPadding[0]);
			this.alpha = (byte) (this.keyStates[3] - 1);
			this.bounce = (byte) 0;
			this.animIndex = (byte) 0;
			this.rollDir = (byte) 0;
		}
		byte result = -2;
		if (drawFrame) {
			drawTiledPanel(graphics, x, y, this.keyStates[4], this.keyStates[5], true);
		}
		// alpha is the last visible row, bounce the highlighted row, animIndex the selected item
		// and scrollOffset the first visible item.
		for (int i = 0; i <= this.alpha; i++) {
			graphics.setColor(0);
			if (i == this.bounce) {
				graphics.setColor(16776960);
			}
			graphics.drawString(items[i + this.rollDir], x + (this.keyStates[4] >> 1), y + this.menuPadding[3] + (i * (lineHeight + this.menuPadding[0])), 1 | 0x10);
		}
		switch (this.keyAction) {
			case -7:
				if (cancelEnabled) {
					result = -1;
					this.keyAction = 9999;
				}
				break;
			case -6:
				if (acceptEnabled) {
					result = this.animIndex;
					this.keyAction = 9999;
				}
				break;
			case -2:
				// The list scrolls only when the highlight is already on the last visible row.
				// This test must come before animIndex is increased.
				if (this.bounce == this.alpha && this.animIndex < count - 1) {
					this.rollDir = (byte) (this.rollDir + 1);
				}
				if (this.animIndex < count - 1) {
					this.animIndex = (byte) (this.animIndex + 1);
				}
				if (this.bounce < this.alpha) {
					this.bounce = (byte) (this.bounce + 1);
				}
				this.keyAction = 9999;
				break;
			case -1:
				if (this.bounce == 0 && this.animIndex > 0) {
					this.rollDir = (byte) (this.rollDir - 1);
				}
				if (this.animIndex > 0) {
					this.animIndex = (byte) (this.animIndex - 1);
				}
				if (this.bounce > 0) {
					this.bounce = (byte) (this.bounce - 1);
				}
				this.keyAction = 9999;
				break;
			case 53:
				result = this.animIndex;
				this.keyAction = 9999;
				break;
		}
		if (result != -2) {
			this.commandFlag = false;
		}
		return result;
	}

	public void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean bordered) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		if (bordered) {
			graphics.setColor(16777215);
			graphics.drawRect(x, y, width - 1, height - 1);
			// Light 5-px ticks mark each corner on top of the white border.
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
	 * Each player 0-3 owns one bit (1, 2, 4, 8) in cardDefs[index][9]. Clearing keeps the other
	 * three low bits and also drops any bits above 3.
	 */
	public void setFlag(boolean set, byte type, byte index) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return;
		}
		if (set) {
			switch (type) {
				case 0:
					byte[] bArr = this.cardDefs[index];
					bArr[9] = (byte) (bArr[9] | 1);
					break;
				case 1:
					byte[] bArr2 = this.cardDefs[index];
					bArr2[9] = (byte) (bArr2[9] | 2);
					break;
				case 2:
					byte[] bArr3 = this.cardDefs[index];
					bArr3[9] = (byte) (bArr3[9] | 4);
					break;
				case 3:
					byte[] bArr4 = this.cardDefs[index];
					bArr4[9] = (byte) (bArr4[9] | 8);
					break;
			}
		} else {
			switch (type) {
				case 0:
					byte[] bArr5 = this.cardDefs[index];
					bArr5[9] = (byte) (bArr5[9] & 14);
					break;
				case 1:
					byte[] bArr6 = this.cardDefs[index];
					bArr6[9] = (byte) (bArr6[9] & 13);
					break;
				case 2:
					byte[] bArr7 = this.cardDefs[index];
					bArr7[9] = (byte) (bArr7[9] & 11);
					break;
				case 3:
					byte[] bArr8 = this.cardDefs[index];
					bArr8[9] = (byte) (bArr8[9] & 7);
					break;
			}
		}
	}

	/**
	 * Walks actionIndex steps using the same 4-frame motion as tickMover. Returns -1 mid-step, 0
	 * when a step ends with more left, and 1 when none remain.
	 */
	public byte stepToNext() {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return 0;
		}
		int i = -1;
		if (this.actionIndex > 0) {
			this.menuIndex2 = (byte) (this.menuIndex2 + 1);
			switch (this.direction2) {
				case 1:
					this.ammo = (byte) (this.ammo + 4);
					this.hitCount = (byte) (this.hitCount - 8);
					break;
				case 2:
					this.ammo = (byte) (this.ammo - 4);
					this.hitCount = (byte) (this.hitCount + 8);
					break;
				case 3:
					this.hitCount = (byte) (this.hitCount + 8);
					this.ammo = (byte) (this.ammo + 4);
					break;
				case 4:
					this.hitCount = (byte) (this.hitCount - 8);
					this.ammo = (byte) (this.ammo - 4);
					break;
			}
			if (this.menuIndex2 >= 4) {
				i = 0;
				this.actionIndex = (byte) (this.actionIndex - 1);
				this.menuIndex2 = (byte) 0;
				this.hitCount = (byte) 0;
				this.ammo = (byte) 0;
				updateScrollFlags();
				switch (this.direction2) {
					case 1:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
					case 2:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 3:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY + 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX + 2);
						}
						this.cursorRow = (byte) (this.cursorRow + 1);
						this.cursorCol = (byte) (this.cursorCol + 2);
						break;
					case 4:
						if ((this.blockFlags & 2) == 0) {
							this.offsetY = (byte) (this.offsetY - 1);
						}
						if ((this.blockFlags & 1) == 0) {
							this.offsetX = (byte) (this.offsetX - 2);
						}
						this.cursorRow = (byte) (this.cursorRow - 1);
						this.cursorCol = (byte) (this.cursorCol - 2);
						break;
				}
				if (this.keyCode2 < 0) {
					setFlag(false, this.currentPlayer2, this.activeIndex);
				}
				// paused selects forward travel with wrap to 0 using def [7], and otherwise
				// backward travel with wrap to the last card using def [8].
				if (this.paused) {
					this.activeIndex = (byte) ((this.activeIndex + 1) % this.cardDefs.length);
					this.direction2 = this.cardDefs[this.activeIndex][7];
				} else {
					this.activeIndex = (byte) (this.activeIndex - 1 < 0 ? this.cardDefs.length - 1 : this.activeIndex - 1);
					this.direction2 = this.cardDefs[this.activeIndex][8];
				}
				// When keyCode2 is negative, the player's bit moves from the old card to the new
				// one.
				if (this.keyCode2 < 0) {
					setFlag(true, this.currentPlayer2, this.activeIndex);
				}
			}
		}
		if (this.actionIndex <= 0) {
			i = 1;
		}
		return (byte) i;
	}

	private void drawScene(Graphics graphics) {
		if (CHECKSUM7 != ChecksumTable.checksums[7]) {
			return;
		}
		// The sprite offset is -32 at rest and ranges from -64 to 0 while hitCount moves through
		// ±32. For example, hitCount 24 gives -56.
		this.bankBalance = (short) (byte) (-this.hitCount - 32);
		this.bankReserve = (short) (byte) (-this.ammo - 16);
		this.drawX = this.bankBalance;
		this.drawY = this.bankReserve;
		this.minCol = (short) this.offsetX;
		this.minRow = (short) this.offsetY;
		this.boxWidth = (short) (this.minCol + this.pieceWidth + 4);
		this.boxHeight = (short) (this.minRow + this.pieceHeight + 2);
		// Layers are drawn back to front, and the HUD goes last so it stays on top.
		drawTerrain(graphics);
		drawCellLayer(graphics);
		drawObjects(graphics);
		drawSprites(graphics);
		if (this.keyCode2 < 0 || this.keyCode2 == 1) {
			drawHero(graphics);
		}
		if (this.keyCode2 == 0) {
			drawCursor(graphics);
		}
		drawHud(graphics);
	}

	public void drawHud(Graphics graphics) {
		if (CHECKSUM1 != ChecksumTable.checksums[1]) {
			return;
		}
		// Player panel items are shifted 64 px right of the left edge.
		int i = 64;
		drawProgressBar(this.currentPlayer2, graphics);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.backgroundImage, 0 + i, this.screenHeight, 4 | 0x20);
		graphics.drawImage(this.bulletImages[this.currentPlayer2], 12 + i, this.screenHeight - 6, 4 | 0x20);
		drawImageText(graphics, 1, new StringBuffer().append(this.cash[this.currentPlayer2]).append("").toString(), 76 + i, this.screenHeight - 42, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.cardOrder[this.currentPlayer2]).append("").toString(), 123 + i, this.screenHeight - 19, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.buildCount[this.currentPlayer2]).append("").toString(), 72 + i, this.screenHeight - 19, 1);
		graphics.drawImage(this.dateImage, 3, 2, 0x10 | 4);
		drawImageText(graphics, 1, new StringBuffer().append("").append(this.year).append("/").append(this.month).append("/").append(this.day).toString(), 29, 4, 1);
		drawImageText(graphics, 1, new StringBuffer().append(this.bonus).append("").toString(), 29, 18, 1);
	}

	/**
	 * Bit 1 holds back horizontal scrolling and bit 2 vertical scrolling for the current facing
	 * (direction2 1 to 4). When active is set, both bits are set whatever the cursor position.
	 */
	public void updateScrollFlags() {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		blockFlags = 0;
		switch (direction2) {
			case 1:
				if (boxHeight <= mapHeight) {
					if ((offsetY < 0 && cursorRow - offsetY - 1 < 6)) {
						blockFlags |= 2;
					}
				} else {
					blockFlags |= 2;
				}
				if (offsetX < -1 || cursorCol - offsetX - 2 > 5) {
					blockFlags |= 1;
				}
				break;
			case 2:
				if (offsetY < 0 || cursorRow - 6 - 1 > offsetY) {
					blockFlags |= 2;
				}
				if (offsetX < -1 && cursorCol - 5 - 2 < offsetX || boxWidth > mapWidth) {
					blockFlags |= 1;
				}
				break;
			case 3:
				if (offsetX < -1 && cursorCol - offsetX - 2 < 5 || boxWidth > mapWidth) {
					blockFlags |= 1;
				}
				if (boxHeight > mapHeight || offsetY < 0 && cursorRow - offsetY - 1 < 6) {
					blockFlags |= 2;
				}
				break;
			case 4:
				if (offsetX < -1 || cursorCol - offsetX > 7) {
					blockFlags |= 1;
				}
				if (offsetY < 0 || cursorRow - offsetY > 7) {
					blockFlags |= 2;
				}
				break;
		}
		if (active) {
			blockFlags |= 3;
		}
	}

	public void drawTerrain(Graphics graphicsContext) {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		// With a blocked axis the view origin is pinned to -32 (x) or -16 (y). Otherwise drawX and
		// drawY keep whatever value they already had.
		updateScrollFlags();
		if ((blockFlags & 1) > 0) {
			drawX = -32;
		}
		if ((blockFlags & 2) > 0) {
			drawY = -16;
		}
		bankBalance = drawX;
		bankReserve = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight) {
			drawCol = minCol;
			while (drawCol < boxWidth) {
				// Cells outside the map are filled black but still advance bx, so the columns stay
				// aligned.
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bankBalance, bankReserve, tileW, tileH);
					bankBalance = (short) (bankBalance + tileW);
				} else {
					// row and column of the tile within the tile sheet
					elapsedMs2 = tileMap[drawCol][drawRow] / layoutValue;
					// The tile index is split into a sheet row and column, with elapsedTicks as
					// the number of tiles per sheet row. elapsedTicks must be non-zero. For
					// example, with 8 per row, tile 19 gives row 2, column 3, so the sheet is
					// drawn at (bx-48, y-32) and clipped to one 16x16 cell.
					sheetCol = tileMap[drawCol][drawRow] - elapsedMs2 * layoutValue;
					if (tileMap[drawCol][drawRow] >= 0) {
						graphicsContext.setClip(bankBalance, bankReserve, tileW, tileH);
						graphicsContext.drawImage(logoImage, bankBalance - (sheetCol << 4), bankReserve - (elapsedMs2 << 4), Graphics.TOP | Graphics.LEFT);
					} else {
						graphicsContext.setColor(0);
						graphicsContext.fillRect(bankBalance, bankReserve, tileW, tileH);
					}
					bankBalance = (short) (bankBalance + tileW);
				}
				drawCol++;
			}
			bankBalance = drawX;
			bankReserve = (short) (bankReserve + tileH);
			drawRow++;
		}
	}

	/**
	 * The scan starts one column left (drawX-16, minCol-1) and runs one extra row and column.
	 * Images here are drawn at (bx-16, y-16), so cells just outside the view can still reach into
	 * it.
	 */
	private void drawCellLayer(Graphics graphicsContext) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		bankBalance = (short) (drawX - 16);
		bankReserve = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight + 1) {
			drawCol = (short) (minCol - 1);
			while (drawCol < boxWidth + 1) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bankBalance, bankReserve, tileW, tileH);
					bankBalance = (short) (bankBalance + tileW);
				} else {
					// Only board values 0 to 19 belong to this layer. Of these, only 0 to 2 and 10
					// to 14 are drawn.
					if (overlayMap[drawCol][drawRow] >= 0 && overlayMap[drawCol][drawRow] <= 19) {
						switch (overlayMap[drawCol][drawRow]) {
							case 0:
							case 1:
							case 2:
								graphicsContext.drawImage(tileImages[overlayMap[drawCol][drawRow]][0], bankBalance - 16, bankReserve - 16, Graphics.TOP | Graphics.LEFT);
								break;
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								// Values 10 to 14 are drawn on top of base tile 0. The overlay
								// goes at (bx-1, y-20).
								graphicsContext.drawImage(tileImages[0][0], bankBalance - 16, bankReserve - 16, Graphics.TOP | Graphics.LEFT);
								graphicsContext.drawImage(tileImages[overlayMap[drawCol][drawRow]][0], bankBalance - 16 + 15, bankReserve - 16 - 4, Graphics.TOP | Graphics.LEFT);
								break;
						}
					}
					bankBalance = (short) (bankBalance + tileW);
				}
				drawCol++;
			}
			bankBalance = (short) (drawX - 16);
			bankReserve = (short) (bankReserve + tileH);
			drawRow++;
		}
	}

	private void drawObjects(Graphics graphicsContext) {
		if (CHECKSUM0 != ChecksumTable.checksums[0]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		// The scan starts three columns left (drawX-48) and runs three extra columns and eight
		// extra rows. Building images are larger than a cell, so buildings anchored off-screen can
		// still show.
		bankBalance = (short) (drawX - 48);
		bankReserve = drawY;
		drawRow = minRow;
		while (drawRow < boxHeight + 8) {
			drawCol = (short) (minCol - 3);
			while (drawCol < boxWidth + 3) {
				if (drawCol < 0 || drawRow < 0 || drawCol >= mapWidth || drawRow >= mapHeight) {
					graphicsContext.setColor(0);
					graphicsContext.fillRect(bankBalance, bankReserve, tileW, tileH);
					bankBalance = (short) (bankBalance + tileW);
				} else {
					// Board values 20 to 39 mark building cells. The building is looked up through
					// cellRefs, which is row-major: index = drawRow * mapWidth + drawCol.
					if (overlayMap[drawCol][drawRow] >= _BUILDINGS_0 && overlayMap[drawCol][drawRow] <= 39) {
						byte ref = cellRefs[drawRow * mapWidth + drawCol];
						// A reference outside buildings is treated as fatal: it is printed and
						// then the application exits.
						if (ref < 0 || ref >= buildings.length) {
							debugPrintLine(new StringBuffer().append("error in mapBuildAssitant[y*mapWidth+x] = ").append(ref).toString());
							System.exit(0);
						}
						switch (buildings[ref][0]) {
							case _BUILDINGS_0:
								// Row layout: [0] type, [3] colour index into itemPrices (negative
								// means no outline), [4] level (0 means nothing is drawn), [5]
								// image variant. animFrame must be at least 1, because animFrame-1
								// indexes frameOffsets.
								if (buildings[ref][4] > 0) {
									graphicsContext.drawImage(tileImages[20][buildings[ref][4] - 1], bankBalance + frameOffsets[animFrame - 1][buildings[ref][4]][0], bankReserve + frameOffsets[animFrame - 1][buildings[ref][4]][1], Graphics.TOP | Graphics.LEFT);
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(itemPrices[buildings[ref][3]]);
										// The three passes (row -1 to 1) draw the outline three
										// pixels thick.
										for (byte row = -1; row <= 1; row++) {
											graphicsContext.drawLine(bankBalance - 16, bankReserve + row - 3, bankBalance + 16, bankReserve + 16 + row - 3);
											graphicsContext.drawLine(bankBalance + 16, bankReserve + 16 + row - 3, bankBalance + 48, bankReserve + row - 3);
										}
									}
								}
								break;
							case _BUILDINGS_1:
								if (buildings[ref][4] > 0) {
									if (buildings[ref][5] == 0) {
										graphicsContext.drawImage(tileImages[21][0], bankBalance + frameOffsets[animFrame - 1][5][0], bankReserve + frameOffsets[animFrame - 1][5][1], Graphics.TOP | Graphics.LEFT);
									} else if (buildings[ref][5] == 1) {
										graphicsContext.drawImage(tileImages[21][1], bankBalance + frameOffsets[animFrame - 1][6][0], bankReserve + frameOffsets[animFrame - 1][6][1], Graphics.TOP | Graphics.LEFT);
									}
									if (buildings[ref][3] >= 0) {
										graphicsContext.setColor(itemPrices[buildings[ref][3]]);
										for (byte row = -1; row <= 1; row++) {
											graphicsContext.drawLine(bankBalance - 48, bankReserve - 16 + row - 3, bankBalance + 16, bankReserve + 16 + row - 3);
											graphicsContext.drawLine(bankBalance + 16, bankReserve + 16 + row - 3, bankBalance + 80, bankReserve - 16 + row - 3);
										}
									}
								}
								break;
						}
					}
					bankBalance = (short) (bankBalance + tileW);
				}
				drawCol++;
			}
			bankBalance = (short) (drawX - 48);
			bankReserve = (short) (bankReserve + tileH);
			drawRow++;
		}
	}

	private void drawSprites(Graphics graphicsContext) {
		if (CHECKSUM6 != ChecksumTable.checksums[6]) {
			return;
		}
		graphicsContext.setClip(0, 0, screenWidth, screenHeight);
		bankBalance = (short) (drawX - 16);
		bankReserve = drawY;
		for (byte card = 0; card < cardDefs.length; card++) {
			// The column and row in cardDefs are compared against the same widened window as the
			// cell layer (minCol-1 to boxWidth, minRow to boxHeight).
			if (cardDefs[card][1] >= minCol - 1 && cardDefs[card][1] < boxWidth + 1 && cardDefs[card][2] >= minRow && cardDefs[card][2] < boxHeight + 1) {
				rotationAngle = bankBalance + ((cardDefs[card][1] - (minCol - 1)) * tileW);
				burstCount = bankReserve + ((cardDefs[card][2] - minRow) * tileH);
				if (cardDefs[card][4] >= 0) {
					switch (cardDefs[card][4]) {
						case 0:
							graphicsContext.drawImage(cardImages[0][0], rotationAngle + itemOffsets[0][0], burstCount + itemOffsets[0][1], Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							graphicsContext.drawImage(cardImages[3][0], rotationAngle + itemOffsets[3][0], burstCount + itemOffsets[3][1], Graphics.TOP | Graphics.LEFT);
							break;
					}
				}
				// Field [9] is a bitmask of the players standing on the cell: 1, 2, 4, 8 for
				// players 0 to 3. The current player is drawn here only when keyCode2 >= 0.
				if (cardDefs[card][9] != 0) {// Multi player overlap
					rotationAngle += 5;
					burstCount -= 34;
					graphicsContext.setClip(rotationAngle, burstCount, 24, 40);
					if ((cardDefs[card][9] & 1) == 1 && (currentPlayer2 != 0 || (currentPlayer2 == 0 && keyCode2 >= 0))) {
						// Each facing takes a 72 px strip of the hero sheet, so the sheet is
						// shifted by (facing-1)*72. The 24x40 clip shows one frame.
						int shift = ((slots[0][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[0], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 2) == 2 && (currentPlayer2 != 1 || (currentPlayer2 == 1 && keyCode2 >= 0))) {
						int shift = ((slots[1][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[1], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 4) == 4 && (currentPlayer2 != 2 || (currentPlayer2 == 2 && keyCode2 >= 0))) {
						int shift = ((slots[2][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[2], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
					}
					if ((cardDefs[card][9] & 8) == 8 && (currentPlayer2 != 3 || (currentPlayer2 == 3 && keyCode2 >= 0))) {
						int shift = ((slots[3][4] - 1) * 72);
						graphicsContext.drawImage(heroImages[3], rotationAngle - shift - 0, burstCount, Graphics.TOP | Graphics.LEFT);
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
		// Cell to screen: (cursorCol-minCol-2)*16, plus 5. For example, with cursorCol = minCol+5
		// this gives 53. The -34 on y lifts the 40 px sprite so that it stands on the cell.
		heroX = (((cursorCol - minCol - 2) << 4)) + 5;
		heroY = (((cursorRow - minRow - 1) << 4)) - 34;
		updateScrollFlags();
		// On an axis where scrolling is blocked, hitCount and ammo are added to x and y.
		if ((blockFlags & 1) > 0) {
			heroX += hitCount;
		}
		if ((blockFlags & 2) > 0) {
			heroY += ammo;
		}
		// When actionIndex is non-zero, it is shown as a number above the hero.
		if (actionIndex != 0) {
			drawImageText(graphicsContext, 1, new StringBuffer().append(actionIndex).append("").toString(), heroX + 22, heroY - 16, 0);
		}
		graphicsContext.setClip(heroX, heroY, 24, 40);
		// 動畫
		heroFrameOffset = (direction2 - 1) * 72;
		Image image = heroImages[currentPlayer2];
		if (keyCode2 == 1) {
			// When keyCode2 is 1, babyImage replaces the player's own sheet.
			image = babyImage;
		}
		// menuIndex2 picks a 24 px frame within the 72 px facing strip. Steps 0 and 2 both use
		// frame 0, step 1 uses frame 1 and step 3 uses frame 2.
		switch (menuIndex2) {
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
		if ((blockFlags & 1) > 0) {
			heroX += hitCount;
		}
		if ((blockFlags & 2) > 0) {
			heroY += ammo;
		}
		// Uses the same cell-to-screen mapping and scroll offsets as drawHero, without the hero's
		// +5/-34 sprite offset.
		graphicsContext.drawImage(cursorImages[0], heroX + 14, heroY - 7, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		if (CHECKSUM3 != ChecksumTable.checksums[3]) {
			return;
		}
		keyAction = keyCode;
		// map game actions onto the device's arrow and select key codes
		switch (getGameAction(keyCode)) {
			case UP: {
				keyAction = -1;
				break;
			}
			case LEFT: {
				keyAction = -3;
				break;
			}
			case RIGHT: {
				keyAction = -4;
				break;
			}
			case DOWN: {
				keyAction = -2;
				break;
			}
			case FIRE: {
				keyAction = KEY_NUM5;
				break;
			}
		}
		// This runs after the game-action mapping. Soft keys -6 and -7 therefore keep their own
		// codes even if the device also reports a game action for them.
		switch (keyCode) {
			case -7: {
				keyAction = -7;
				break;
			}
			case -6: {
				keyAction = -6;
				break;
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (CHECKSUM2 != ChecksumTable.checksums[2]) {
			return;
		}
		// 9999 stands for "no key held".
		keyAction = 9999;
	}

	/**
	 * A new image is loaded only when the slot is empty. If loading fails, the path is logged and
	 * null is returned. If the check fails, null is also returned, and callers assign the result
	 * back, so the slot is cleared.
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

	private void setPhase(byte newValue, int value) { // 設定階段
		if (CHECKSUM1 != ChecksumTable.checksums[1]) {
			return;
		}
		diceValue = newValue;
		// A value outside the byte range leaves phase unchanged, but diceValue is still updated.
		if (value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE) {
			phase = (byte) value;
		}
		// 0 loads the logo images. 1 frees the logo and level images and then loads the title set.
		// 2 frees the title set.
		switch (diceValue) {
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
		switch (step) {
			case -1:
				return loadLogoImages(load, arg);
			case 0:
				return loadTitleImages(load, arg);
			case 1:
				return loadImageByCode(load, arg);
			case 2:
				return setPlayerImage(load, arg);
			// An unknown step is logged and reported as false.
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
			for (int index = 0; index < diceImages.length; index++) {
				diceImages[index] = loadImage(diceImages[index], new StringBuffer().append("/logo").append(index).append(".png").toString());
			}
		} else {
			for (int index = 0; index < diceImages.length; index++) {
				if (diceImages[index] != null) {
					diceImages[index] = null;
					// Garbage collection is requested after each image is freed.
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
			for (int index = 0; index < backgroundImages.length; index++) {
				if (backgroundImages[index] == null) {
					backgroundImages[index] = loadImage(backgroundImages[index], new StringBuffer().append("/title_").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < bulletImages.length; index++) {
				if (bulletImages[index] == null) {
					bulletImages[index] = loadImage(bulletImages[index], new StringBuffer().append("/h_").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < buttonImages.length; index++) {
				if (buttonImages[index] == null) {
					buttonImages[index] = loadImage(buttonImages[index], new StringBuffer().append("/num").append(index).append(".png").toString());
				}
			}
			if (gauzeImage == null) {
				gauzeImage = loadImage(gauzeImage, "/gauze.png");
			}
			for (int index = 0; index < arImages.length; index++) {
				if (arImages[index] == null) {
					arImages[index] = loadImage(arImages[index], new StringBuffer().append("/ar").append(index).append(".png").toString());
				}
			}
			for (int index = 0; index < effectImages.length; index++) {
				if (effectImages[index] == null) {
					effectImages[index] = loadImage(effectImages[index], new StringBuffer().append("/star").append(index).append(".png").toString());
				}
			}
		} else {
			// Unloading frees only backgrounds and bullets. Buttons, gauze, ar and star images
			// stay loaded.
			for (int index = 0; index < backgroundImages.length; index++) {
				backgroundImages[index] = null;
			}
			for (int index = 0; index < bulletImages.length; index++) {
				bulletImages[index] = null;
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
		// A negative code is rejected before any loading.
		if (code < 0) {
			debugPrint("error in loadData_1 guage < 0");
			return false;
		}
		// With load false nothing is freed. Every load returns false; only code 50 returns true.
		// Codes not listed have no effect.
		if (load) {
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
					heartImage = loadImage(heartImage, "/wind.png");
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
					cardImages[0][0] = loadImage(cardImages[0][0], "/item_0_0.png");
					break;
				case 31:
					dieImage = loadImage(dieImage, "/die.png");
					break;
				case 32:
					backgroundImage = loadImage(backgroundImage, "/statusBar.png");
					break;
				case 33:
					backgroundImage2 = loadImage(backgroundImage2, "/gameMenu.png");
					break;
				case 34:
					for (h = 0; h < cursorImages.length; h++) {
						cursorImages[h] = loadImage(cursorImages[h], new StringBuffer().append("/cursor_").append(h).append(".png").toString());
					}
					break;
				case 35:
					for (h = 0; h < buttonImages.length; h++) {
						buttonImages[h] = loadImage(buttonImages[h], new StringBuffer().append("/num").append(h).append(".png").toString());
					}
					break;
				case 36:
					arrowImage = loadImage(arrowImage, "/subShot.png");
					break;
				case 37:
					for (h = 0; h < arrowImages.length; h++) {
						arrowImages[h] = loadImage(arrowImages[h], new StringBuffer().append("/boom_").append(h).append(".png").toString());
					}
					break;
				case 38:
					cardImages[3][0] = loadImage(cardImages[3][0], "/item_3_0.png");
					break;
				case 39:
					for (h = 0; h < bulletImages.length; h++) {
						bulletImages[h] = loadImage(bulletImages[h], new StringBuffer().append("/h_").append(h).append(".png").toString());
					}
					break;
				case 40:
					cardImage = loadImage(cardImage, "/card.png");
					break;
				case 42:
					dateImage = loadImage(dateImage, "/date.png");
					break;
				case 50:
					return true;
				default:
					break;
			}
		}
		return false;
	}

    private boolean setPlayerImage ( boolean flag, int type )
    {
        if ( ChecksumTable.checksums[0] != CHECKSUM0 ) {
            return false;
        }
        // Negative step numbers are rejected before anything loads.
        if ( type < 0 ) {
            debugPrint ( "error in loadData_2 guage < 0" );
            return false;
        }

        if ( flag ) {
            String packPath = "";
            switch ( animFrame ) {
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
            switch ( type ) {
                case 0:
                    tileImages[0][0] = loadImage ( tileImages[0][0], packPath + "_0_0.png" );
                    break;
                case 30:
                    for ( int cnt = 0; cnt < 4; cnt++ ) {
                        tileImages[20][cnt] = loadImage ( tileImages[20][cnt], packPath + "_20_" + cnt + ".png" );
                    }
                    break;
                case 31:
                    for ( int cnt = 0; cnt < 2; cnt++ ) {
                        tileImages[21][cnt] = loadImage ( tileImages[21][cnt], packPath + "_21_" + cnt + ".png" );
                    }
                    break;
                case 49:
                    logoImage = loadImage ( logoImage, packPath + "map.png" );
                    // The map image is cut into 16-pixel columns, so a 256-pixel-wide image gives
                    // 16.
                    layoutValue = logoImage.getWidth ( ) / 16;
                    break;
                case 50:
                    // Only this last step returns true. Every other step, including unlisted ones,
                    // returns false.
                    loadMap ( animFrame );
                    return true;
            }
        } else {
            // With flag false, every tile image and all map data are released and a collection is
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
        // Dropping these references lets the garbage collector reclaim the map arrays and logo.
        tileMap = null;
        collisionMap = null;
        overlayMap = null;
        cardDefs = null;
        boardMap = null;
        buildings = null;
        cellRefs = null;
        logoImage = null;
    }

    public void clearMessageQueue ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        // Equal indices mean an empty queue. The message on screen and busy are left untouched.
        queueHead = 0;
        bestCombo = 0;
    }

    public boolean isMessageQueueEmpty ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        return bestCombo == queueHead;
    }

    public boolean nextMessage ( )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        if ( isMessageQueueEmpty ( ) ) {
            return false;
        }
        currentMessage = hintList[queueHead];
        chainLength = messageIcons[queueHead];
        messageHasPause = hasTrophy[queueHead];
        busy = true;
        levelTime = 0;
        charTicks = 0;
        // hintList, messageIcons and hasTrophy must each hold at least 20 entries, because both
        // indices wrap at 20.
        queueHead = (queueHead + 1) % 20;
        return true;
    }

    // messages are kept in a ring buffer of 20 slots
    public boolean enqueueMessage ( String s, int icon, boolean pause )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return false;
        }
        // The queue counts as full when moving the tail would reach the head, so one of the 20
        // slots always stays empty and at most 19 messages wait. bestCombo is the write index and
        // queueHead the read index.
        if ( (bestCombo + 1) % 20 == queueHead ) {
            return false;
        }
        hintList[bestCombo] = s;
        messageIcons[bestCombo] = icon;
        hasTrophy[bestCombo] = pause;
        bestCombo = (bestCombo + 1) % 20;
        // When no message is on screen, the new one starts at once instead of waiting for the next
        // frame.
        if ( !busy ) {
            nextMessage ( );
        }
        return true;
    }

    public void updateMessage ( )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return;
        }
        switch ( keyAction ) {
            case -2:
                levelTime++;
                break;
            case -1:
                if ( levelTime > 0 ) {
                    levelTime--;
                }
                break;
        }
        // Messages that pause advance one line by themselves every 10 ticks.
        if ( messageHasPause && ++charTicks % 10 == 0 ) {
            levelTime++;
        }
        // 9999 marks the key as consumed so it is handled only once.
        keyAction = 9999;
    }

    public void drawMessage ( Graphics g )
    {
        if ( ChecksumTable.checksums[4] != CHECKSUM4 ) {
            return;
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
        drawPanel ( g, 8, 20, loadBoxX, bankedCoins, 0xe10807, true );
        drawPanel ( g, 11, 22, loadBoxX - 6, bankedCoins - 4, 0xffdf4c, true );
        // An icon of -1, as most callers pass, or any index outside bulletImages draws no icon.
        if ( chainLength >= 0 && chainLength < bulletImages.length ) {
            g.drawImage ( bulletImages[chainLength], 8, 20 + bankedCoins, Graphics.LEFT | Graphics.TOP );
        }
        int lines = 0;
        int chars = 0;
        int pos;
        // skip the lines that have already been shown
        for ( pos = 0; pos < currentMessage.length ( ) && lines < levelTime; pos++ ) {
            chars++;
            if ( chars >= charsPerLine || currentMessage.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        if ( pos < currentMessage.length ( ) ) {
            g.setColor ( 0xe10807 );
            drawWrappedText ( g, currentMessage, 8 + dateSteps[1], 20 + dateSteps[2], pos, 1, charsPerLine );
        } else {
            levelTime = 0;
            currentMessage = "";
            messageHasPause = false;
            charTicks = 0;
            busy = false;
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
            // A line is flushed when it reaches lineChars, at a newline or at the last character,
            // so a final partial line is still drawn.
            if ( ++chars >= lineChars || s.charAt ( start ) == '\n' || start >= s.length ( ) - 1 ) {
                g.drawString ( line, x, y + lines * (dateSteps[0] + lineHeight), 0 );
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
        // With comboBonus 0 this loop is skipped and the text draws from its start. Each unit of
        // comboBonus allows up to 1000 lines to be skipped.
        for ( pos = 0; pos < s.length ( ) && lines / 1000 < comboBonus; pos++ ) {
            if ( s.charAt ( pos ) == '&' ) {
                chars = 0;
            }
            chars++;
            if ( chars >= goalX || s.charAt ( pos ) == '\n' ) {
                lines++;
                chars = 0;
            }
        }
        if ( pos < s.length ( ) ) {
            g.setColor ( 0xffffff );
            drawWrappedText ( g, s, 20, textBaseY - scoreBonus, pos, 1000, goalX );
        }
        // scoreBonus is the upward scroll offset. It grows by 2 each frame, and keys add 20 or
        // take away 40.
        scoreBonus += 2;
        g.setColor ( 0x000000 );
        // The top and bottom 30-pixel bars are painted after the text so they hide the lines
        // scrolling under the title and soft keys.
        g.fillRect ( 0, 0, screenWidth, 30 );
        g.fillRect ( 0, screenHeight - 30, screenWidth, 30 );
        drawSoftKeys ( g, "", "返回", 0xffffff );
        g.setColor ( 0xffffff );
        g.drawString ( title, screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP );
        switch ( keyAction ) {
            // Key -7 leaves the screen and resets both scroll values, so the next call starts
            // again from the top.
            case -7:
                comboBonus = 0;
                scoreBonus = 0;
                keyAction = 9999;
                return true;
            case -6:
            case -2:
            case 53:
                scoreBonus += 20;
                keyAction = 9999;
                break;
            case -1:
                scoreBonus -= 40;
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
            // A one-character String's hashCode equals that character's code, so this yields the
            // char value.
            int charCode = s.substring ( pos, pos + 1 ).hashCode ( );
            // Characters advance by the cell width plus clockTicks of extra spacing.
            int charX = pos * (clockStart[font] + clockTicks) + x;
            int charY = y;
            int glyph = charCode - 32;
            if ( style == 0 ) {
                g.setClip ( charX, charY, clockStart[font], buttonImages[font].getHeight ( ) );
                // The strip is shifted left so the clip shows a single cell. For font 0 the strip
                // begins at '0' (code 48, glyph 16), so '5' (code 53) moves it left by five cell
                // widths.
                g.drawImage ( buttonImages[font], charX - (glyph - 16) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
            }
            if ( style == 1 ) {
                g.setClip ( charX, charY, clockStart[font], buttonImages[font].getHeight ( ) );
                switch ( font ) {
                    case 0:
                        g.drawImage ( buttonImages[font], charX - (glyph - 16) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 1:
                        // In style 1, font 1's strip starts three codes earlier, at '-' (code 45).
                        g.drawImage ( buttonImages[font], charX - (glyph - 13) * clockStart[font], charY, Graphics.TOP | Graphics.LEFT );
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
        // An empty label draws nothing on that side.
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

    public boolean addCard ( int idx, int cardType )
    {
        if ( ChecksumTable.checksums[7] != CHECKSUM7 ) {
            return false;
        }
        // Each card type is capped at 9 per player.
        if ( cardCounts[idx][cardType] >= 9 ) {
            debugPrintLine ( "this type card is MAX" );
            return false;
        }
        if ( cardType >= 0 && cardType < cardNames2.length ) {
            ++cardCounts[idx][cardType];
            return true;
        }
        debugPrintLine ( "no like this card type" );
        return false;
    }

    public boolean removeCard2 ( int idx, int cardType )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return false;
        }
        if ( idx < 0 || idx >= 4 ) {
            return false;
        }
        if ( cardType < 0 || cardType >= cardCounts[idx].length ) {
            return false;
        }
        // Counts never go below zero.
        if ( cardCounts[idx][cardType] <= 0 ) {
            return false;
        }
        --cardCounts[idx][cardType];
        return true;
    }

    public void clearCardCounts ( byte idx )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        for ( int cardType = 0; cardType < cardCounts[idx].length; cardType++ ) {
            cardCounts[idx][cardType] = 0;
        }
    }

    public byte advanceDate ( )
    {
        if ( ChecksumTable.checksums[5] != CHECKSUM5 ) {
            return 0;
        }
        byte result = -1;
        ++this.day;
        // Gregorian leap rule. February's length is set on every call, before the month-end check
        // reads it.
        if ( (this.year % 4 == 0 && this.year % 100 != 0) || this.year % 400 == 0 ) {
            this.daysInMonth[1] = 29;
        } else {
            this.daysInMonth[1] = 28;
        }
        // month runs from 1 to 12 and indexes daysInMonth from zero.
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
        // Returns -1 inside the same month, 0 when a new month starts and 1 when a new year
        // starts.
        return result;
    }

    private void drawTiledPanel ( Graphics g, int startX, int startY, int iw, int ih, boolean needFrame )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return;
        }
        g.setClip ( startX, startY, iw, ih );

        // The gauze tile is laid on a 60 by 10 grid. The extra row and column cover the remainder,
        // and the clip trims the overflow. Width 130 gives 3 columns spanning 180 pixels.
        for ( int y = 0; y < (ih / 10) + 1; y++ ) {
            for ( int x = 0; x < (iw / 60) + 1; x++ ) {
                g.drawImage ( gauzeImage, startX + x * 60, startY + y * 10, Graphics.TOP | Graphics.LEFT );
            }
        }

        if ( needFrame ) {
            g.setColor ( 0xffffff );
            g.drawRect ( startX, startY, iw, ih );
            g.setColor ( 0x999999 );
            g.drawRect ( startX + 1, startY + 1, iw - 2, ih - 2 );
        }
        g.setClip ( 0, 0, screenWidth, screenHeight );
    }

    private int pickRandomPlayer ( int style )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                do {
                    //result is index in cardOrder2[]
                    result = Math.abs ( random.nextInt ( ) ) % cardCount;
                } while ( !(activePlayers[cardOrder2[result]] && slots[cardOrder2[result]][7] == 0 ) );

                break;
            case 1:
                do {
                    //result is index in cardOrder2[]
                    result = Math.abs ( random.nextInt ( ) ) % cardCount;
                } while ( !(activePlayers[cardOrder2[result]] && slots[cardOrder2[result]][7] == 0) || cardOrder2[result] == currentPlayer2 );

                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPeople(int style)" );
        }
        return cardOrder2[result];
    }

    private int pickRandomPath ( int style )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return 0;
        }
        int result = -1;
        switch ( style ) {
            case 0:
                result = Math.abs ( random.nextInt ( ) ) % cardDefs.length; //result is index in cardDefs[]
                // This loops until a path with [4] below zero and [9] equal to 0 exists, so at
                // least one must. It is the same rule the cursor move applies to its target.
                while ( cardDefs[result][4] >= 0 || cardDefs[result][9] != 0 ) {
                    result = Math.abs ( random.nextInt ( ) ) % cardDefs.length;
                }
                break;
        }
        if ( result < 0 ) {
            debugPrintLine ( "error in rndAPath(int style)" );
        }
        return result;
    }

    private void resetProgress ( )
    {
        if ( ChecksumTable.checksums[5] != CHECKSUM5 ) {
            return;
        }
        // Every one of the four players starts with a full bar and is marked finished.
        for ( int pos = 0; pos < 4; ) {
            cardUsage[pos] = 86;
            playerFinished[pos++] = true;
        }

    }

    private void advanceProgress ( int idx, int step )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return;
        }
        // A full, finished bar ignores further steps until an action drains it.
        if ( cardUsage[idx] >= 86 && playerFinished[idx] ) {
            return;
        }
        // A step of 1 adds 5, a step of 6 adds nothing and larger steps lower the value. The
        // result is held between 0 and 86, and reaching 86 marks the player finished.
        cardUsage[idx] += 6 - step;
        if ( cardUsage[idx] < 0 ) {
            cardUsage[idx] = 0;
        }
        if ( cardUsage[idx] >= 86 ) {
            cardUsage[idx] = 86;
            playerFinished[idx] = true;
        }
    }

    private boolean checkSpecialRoll ( int idx )
    {
        if ( ChecksumTable.checksums[1] != CHECKSUM1 ) {
            return false;
        }
        if ( !playerFinished[idx] ) {
            return false;
        }
        // When animating is false the roll succeeds one time in three. Otherwise it succeeds only
        // on key code 48, which is then consumed.
        if ( !this.animating ) {
            int myRand = Math.abs ( random.nextInt ( ) ) % 3;
            if ( myRand == 1 ) {
                return true;
            }
        } else if ( this.keyAction == 48 ) {
            this.keyAction = 9999;
            return true;
        }
        return false;
    }

    private boolean runPlayerAction ( int type )
    {
        if ( ChecksumTable.checksums[3] != CHECKSUM3 ) {
            return false;
        }
        // While a message is showing or dirty is set, nothing advances, so queued messages finish
        // before the next step or the next drain of the bar.
        if ( busy || dirty ) {
            return false;
        }

        if ( workValue == -1 ) { //init action
            enqueueMessage ( cardNames[type] + "使用特技", -1, true );
            workValue = 0;
        }
        switch ( type ) {
            case 0:
                switch ( workValue ) {
                    case 0:
                        workValue2 = cardIds2[Math.abs ( random.nextInt ( ) ) % cardIds2.length]; //index in a list
                        workValue = 1;
                        break;
                    case 1:
                        // type also serves as the player index that receives the card.
                        if ( addCard ( type, workValue2 ) ) {
                            enqueueMessage ( "得到" + cardNames2[workValue2] + "一张", -1, true );
                        } else {
                            enqueueMessage ( "你的" + cardNames2[workValue2] + "已满", -1, true );
                        }
                        workValue = 100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if ( animating ) {
                    switch ( workValue ) {
                        case 0: //select a target place
                            enqueueMessage ( "请选择你要移动到的地方", -1, true );
                            workValue = 1;
                            break;
                        case 1:
                            // A negative key code leaves selection mode without changing
                            // workValue.
                            if ( keyCode2 < 0 ) {
                                setMode ( 0 ); //cancel select
                                break;
                            }
                            switch ( tickMover ( ) ) {
                                case 0:
                                    workValue = 99; //cancel in cursor
                                    break;
                                case 1:
                                    // The cursor cell must map to a valid path, and the path must
                                    // pass the same [9]/[4] test as pickRandomPath.
                                    if ( boardMap[cursorRow * this.mapWidth + cursorCol] < 0 || boardMap[cursorRow * this.mapWidth + cursorCol] >= cardDefs.length ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    } else if ( cardDefs[boardMap[cursorRow * this.mapWidth + cursorCol]][9] != 0 || cardDefs[boardMap[cursorRow * this.mapWidth + cursorCol]][4] >= 0 ) {

                                        enqueueMessage ( "不能移动到这里", -1, true );
                                        break;
                                    }
                                    // The old position's flag is cleared before the move.
                                    setFlag ( false, currentPlayer2, slots[currentPlayer2][0] );
                                    moveTo2 ( currentPlayer2, boardMap[cursorRow * this.mapWidth + cursorCol] );
                                    workValue = 100;
                                    break;
                            }
                            break;
                    }
                    break;
                }
                switch ( workValue ) {
                    case 0: //select a path to move to
                        enqueueMessage ( "请选择你要移动到的地方", -1, true );
                        workValue2 = pickRandomPath ( 0 );
                        setMode ( 2 );
                        workValue = 1;
                        break;
                    case 1:
                        // moveCursorTo returns true on arrival. Until then the step repeats each
                        // frame.
                        if ( moveCursorTo ( cardDefs[workValue2][1], cardDefs[workValue2][2] ) ) {

                            setFlag ( false, currentPlayer2, slots[currentPlayer2][0] );
                            moveTo2 ( currentPlayer2, ( byte ) (workValue2) );
                            workValue = 100;
                        }
                        break;
                }
                break;

            case 2:
                switch ( workValue ) {
                    case 0:
                        enqueueMessage ( "向一位玩家讨要金钱", -1, true );
                        workValue = 1;
                        break;
                    case 1:
                        workValue2 = pickRandomPlayer ( 1 );
                        setMode ( 2 );
                        workValue = 2;
                        break;
                    case 2:
                        if ( moveCursorTo ( cardDefs[slots[workValue2][0]][1], cardDefs[slots[workValue2][0]][2] ) ) {
                            // About half of all draws are negative, so the request is refused
                            // roughly half the time.
                            if ( random.nextInt ( ) < 0 ) {
                                enqueueMessage ( "有钱也不给你", workValue2, true );
                                workValue = 100;
                                break;
                            } else {
                                enqueueMessage ( "下次别找我要拉!", workValue2, true );
                                // The request takes a tenth of the target's cash by integer
                                // division, so 1234 gives 123. The three messages show in the
                                // order they are queued.
                                enqueueMessage ( "向" + cardNames[workValue2] + "讨得" + (cash[workValue2] / 10L) + "元", -1, true );
                                enqueueMessage ( "谢谢你，你真是我的再生父母!", currentPlayer2, true );
                                if ( payRent ( workValue2, cash[workValue2] / 10L, currentPlayer2 ) ) {

                                    spawnEffect ( ( byte ) 99, screenWidth >> 1, screenHeight >> 1 );
                                }
                                workValue = 100;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 3:
                switch ( workValue ) {
                    case 0: //take 10 points from every other active player
                        enqueueMessage ( "向每位玩家收取10点点卷", -1, true );
                        // Every player but the collector (type) may pay, wherever it stands in cardOrder2.
                        for ( int wait_cnt2 = 0; wait_cnt2 < cardCount; wait_cnt2++ ) {
                            // Only balances above 10 pay, so a player holding exactly 10 keeps it.
                            if ( cardOrder2[wait_cnt2] != type && activePlayers[cardOrder2[wait_cnt2]] && cardOrder[cardOrder2[wait_cnt2]] > 10 ) {
                                cardOrder[cardOrder2[wait_cnt2]] -= 10;
                                cardOrder[type] += 10;
                            }
                        }
                        enqueueMessage ( "好满足哦！", type, true );
                        workValue = 100;
                        break;
                    default:
                        break;
                }
                break;
        }
        if ( workValue == 90 ) {
            if ( advanceWaitCounter ( 10 ) ) {
                workValue = 100;
            }
        }
        if ( workValue == 99 ) {
            workValue = -1;
            phase = 0;
            changeDrawPoint2 ( -1, currentPlayer2 );
            workValue2 = 0;
            return false;
        }
        // Actions are driven as a per-frame state machine: step -1 queues the announcement, 100 is
        // done, 99 is cancelled and 90 waits. Step 100 stays set and removes 10 from cardUsage on
        // each call until it drops below zero, so a full bar of 86 takes nine calls (86, 76, …, 6,
        // then -4) before the action resets and returns true.
        if ( workValue == 100 ) {
            cardUsage[currentPlayer2] -= 10;
            if ( cardUsage[currentPlayer2] < 0 ) {
                workValue = -1;
                changeDrawPoint2 ( -1, currentPlayer2 );
                playerFinished[currentPlayer2] = false;
                cardUsage[currentPlayer2] = 0;
                workValue2 = 0;
                return true;
            }
        }
        return false;
    }

    private void drawProgressBar ( int idx, Graphics g )
    {
        if ( ChecksumTable.checksums[2] != CHECKSUM2 ) {
            return;
        }
        int progress_bar_ix = 64;

        g.setClip ( 0, 0, screenWidth, screenHeight );
        if ( cardUsage[idx] < progress_bar_indican_h ) {
            g.setColor ( 0xff0000 );
            g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h, 6, progress_bar_indican_h );
            g.setColor ( 0xffff00 );
            if ( cardUsage[idx] > 0 ) {
                // The fill grows up from the bar's bottom. At 43 its top sits 43 pixels below the
                // bar's top and it is 43 pixels tall.
                g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h + (progress_bar_indican_h - cardUsage[idx]), 6, cardUsage[idx] );
            }
        }
        if ( cardUsage[idx] >= progress_bar_indican_h ) {
            // A full bar alternates red and yellow with the parity of blinkFrame.
            if ( blinkFrame % 2 == 0 ) {
                g.setColor ( 0xff0000 );
            } else {
                g.setColor ( 0xffff00 );
            }
            g.fillRect ( 164 + progress_bar_ix, screenHeight - 6 - progress_bar_indican_h, 6, progress_bar_indican_h );
        }

    }

	/**
	 * Screen 1, the title. phase picks the page: 2 is the new-game set-up, 3 the help text, 4 the
	 * about text, and any other value the main menu of labels with menuIndex chosen.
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
				if( drawScrollText( g , helpText , labels[ 2 ] ) )
				{
					phase = -1;
				}
				return;
			
			case 4:
				if( drawScrollText( g , aboutText , labels[ 3 ] ) )
				{
					phase = -1;
				}
				return;
		}
		
		g.drawImage( backgroundImages[ 0 ] , 0 , 0 , Graphics.TOP | Graphics.LEFT );
		g.drawImage( backgroundImages[ 1 ] , screenWidth >> 1 , 20 , Graphics.TOP | Graphics.HCENTER );
		
		if( phase == 2 )
		{
			// Set-up rows: helpLines[ 0 ] players 2..4 (cardCount), [ 1 ] the hero the human plays
			// (cardOrder2[ 0 ]), [ 2 ] the map pack 1..4 (animFrame).
			String[ ] values = { String.valueOf( cardCount ) , cardNames[ cardOrder2[ 0 ] ] , helpLines2[ animFrame - 1 ] };
			
			for( byte i = 0 ; i < helpLines.length ; i++ )
			{
				g.setColor( i == helpPage ? 0xff0000 : 0xffffff );
				g.drawString( new StringBuffer( ).append( helpLines[ i ] ).append( ':' ).append( values[ i ] ).toString( ) , screenWidth >> 1 , 120 + i * 30 , Graphics.TOP | Graphics.HCENTER );
			}
			
			g.drawImage( arImages[ 0 ] , 50 , 122 + helpPage * 30 , Graphics.TOP | Graphics.LEFT );
			g.drawImage( arImages[ 1 ] , screenWidth - 62 , 122 + helpPage * 30 , Graphics.TOP | Graphics.LEFT );
			g.drawImage( bulletImages[ cardOrder2[ 0 ] ] , screenWidth >> 1 , 220 , Graphics.TOP | Graphics.HCENTER );
			drawSoftKeys( g , "\u786e\u5b9a" , "\u8fd4\u56de" , 0xffffff ); //OK, Back
			
			int change = 0;
			
			switch( keyAction )
			{
				case -1:
					helpPage = ( byte ) ( ( helpPage + helpLines.length - 1 ) % helpLines.length );
					break;
				
				case -2:
					helpPage = ( byte ) ( ( helpPage + 1 ) % helpLines.length );
					break;
				
				case -3:
					change = -1;
					break;
				
				case -4:
					change = 1;
					break;
				
				case -7:
					phase = -1;
					break;
				
				case -6:
				case 53:
					// The other heroes follow the chosen one in turn order, so cardOrder2[ 0 ]
					// stays the human player.
					for( byte i = 0 , n = 1 ; i < 4 ; i++ )
					{
						if( i != cardOrder2[ 0 ] )
						{
							cardOrder2[ n++ ] = i;
						}
					}
					keyAction = 9999;
					setPhase( ( byte ) 2 , 0 );
					return;
			}
			
			switch( helpPage )
			{
				case 0:
					cardCount = ( byte ) ( ( cardCount - 2 + 3 + change ) % 3 + 2 );
					break;
				
				case 1:
					cardOrder2[ 0 ] = ( byte ) ( ( cardOrder2[ 0 ] + 4 + change ) % 4 );
					break;
				
				case 2:
					animFrame = ( byte ) ( ( animFrame - 1 + helpLines2.length + change ) % helpLines2.length + 1 );
					break;
			}
			keyAction = 9999;
			return;
		}
		
		for( byte i = 0 ; i < labels.length ; i++ )
		{
			g.setColor( i == menuIndex ? 0xff0000 : 0xffffff );
			g.drawString( labels[ i ] , screenWidth >> 1 , 110 + i * 30 , Graphics.TOP | Graphics.HCENTER );
		}
		drawSoftKeys( g , "\u786e\u5b9a" , "" , 0xffffff ); //OK
		
		switch( keyAction )
		{
			case -1:
				menuIndex = ( byte ) ( ( menuIndex + labels.length - 1 ) % labels.length );
				break;
			
			case -2:
				menuIndex = ( byte ) ( ( menuIndex + 1 ) % labels.length );
				break;
			
			case -6:
			case 53:
				switch( menuIndex )
				{
					case 0:
						helpPage = 0;
						phase = 2;
						break;
					
					case 1:
						// loadSaveHeader reads the saved map pack into animFrame and marks the
						// load; with no save it shows its message and the title stays.
						if( loadSaveHeader( ) )
						{
							keyAction = 9999;
							setPhase( ( byte ) 2 , 0 );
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
						loaded = false;
						break;
					
					case 5:
						diceValue = 8;
						break;
				}
				break;
		}
		keyAction = 9999;
	}
	
	/**
	 * Screen 2. Each frame runs four load codes: 0..50 of step 1 (loadImageByCode), then 0..50 of
	 * step 2 (setPlayerImage), whose code 50 loads the map and reports done. Then a saved game is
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
			int step = loadProgress <= 50 ? 1 : 2;
			
			done = runLoadStep( step , true , loadProgress - ( step - 1 ) * 51 ) && step == 2;
			loadProgress++;
		}
		
		g.setColor( 0xffffff );
		g.drawRect( ( screenWidth - loadBoxX ) >> 1 , screenHeight >> 1 , loadBoxX , 10 );
		g.fillRect( ( screenWidth - loadBoxX ) >> 1 , screenHeight >> 1 , loadBoxX * loadProgress / 102 , 10 );
		g.drawString( new StringBuffer( ).append( loadProgress * 100 / 102 ).append( '%' ).toString( ) , screenWidth >> 1 , ( screenHeight >> 1 ) + 14 , Graphics.TOP | Graphics.HCENTER );
		
		if( !done )
		{
			return;
		}
		
		loadProgress = -1;
		
		if( exitRequested )
		{
			exitRequested = false;
			loadGame( );
		}
		else
		{
			// Prices come from the four short tables whose lengths the price arrays copy.
			for( int i = 0 ; i < landValues.length ; i++ )
			{
				landValues[ i ] = baseSpeedX2[ i ];
				buyCost[ i ] = baseSpeedY2[ i ];
				bestTimes[ i ] = baseSpeedX[ i ];
				durations[ i ] = baseSpeedY[ i ];
			}
			
			calendar = Calendar.getInstance( );
			year = ( short ) calendar.get( Calendar.YEAR );
			month = ( short ) ( calendar.get( Calendar.MONTH ) + 1 );
			day = ( short ) calendar.get( Calendar.DAY_OF_MONTH );
			difficulty = cardCount;
			resetProgress( );
			
			for( byte i = 0 ; i < 4 ; i++ )
			{
				activePlayers[ i ] = false;
				buildCount[ i ] = 0;
				clearCardCounts( i );
				slots[ i ][ 7 ] = 0;
				slots[ i ][ 8 ] = 0;
			}
			
			// Each player starts with 20000 in cash and 100 card points, spread evenly round the
			// route in turn order.
			for( byte i = 0 ; i < cardCount ; i++ )
			{
				activePlayers[ cardOrder2[ i ] ] = true;
				cash[ cardOrder2[ i ] ] = 20000;
				cardOrder[ cardOrder2[ i ] ] = 100;
				moveTo2( cardOrder2[ i ] , ( byte ) ( i * cardDefs.length / cardCount ) );
			}
		}
		
		energy = 0;
		currentPlayer2 = cardOrder2[ 0 ];
		animating = true;
		changeDrawPoint2( -1 , currentPlayer2 );
		setPhase( ( byte ) 3 , 0 );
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
				if( slots[ currentPlayer2 ][ 7 ] != 0 )
				{
					enqueueMessage( pieceMessages[ slots[ currentPlayer2 ][ 7 ] ][ currentPlayer2 ] , currentPlayer2 , true );
					resetSelection( );
				}
				else
				{
					handleSelection( g );
				}
				break;
			
			case 1:
				drawCardDetail( g );
				break;
			
			case 2:
				drawOptions( g );
				break;
			
			case 3:
				stepEvent( g );
				break;
			
			case 4:
				if( animating )
				{
					updateState( g );
				}
				else
				{
					updateTurn( g );
				}
				break;
			
			case 5:
				if( paintShop( g ) )
				{
					resetSelection( );
				}
				break;
			
			case 6:
				if( runPlayerAction( currentPlayer2 ) )
				{
					phase = 0;
				}
				break;
			
			case 10:
				if( busy || dirty )
				{
					break;
				}
				
				if( !activePlayers[ cardOrder2[ 0 ] ] )
				{
					setPhase( ( byte ) 4 , 0 );
					break;
				}
				
				if( difficulty <= 1 )
				{
					setPhase( ( byte ) 4 , 10 );
					break;
				}
				
				// The walk ends in the walker; it is the player's own place only while the player
				// still stands there (not sent to hospital, not bankrupt).
				if( ( cardDefs[ activeIndex ][ 9 ] & ( 1 << currentPlayer2 ) ) != 0 )
				{
					transferSlot( false , currentPlayer2 );
				}
				
				nextTurn( );
				
				// A new round starts a new day.
				if( energy == 0 )
				{
					advanceDate( );
				}
				
				changeDrawPoint2( -1 , currentPlayer2 );
				break;
		}
	}
	
	/**
	 * Moves a player's walker state between slots[ who ] and the walker: true loads the slot, false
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
			activeIndex = slots[ who ][ 0 ];
			paused = slots[ who ][ 1 ] == 0;
			cursorCol = slots[ who ][ 2 ];
			cursorRow = slots[ who ][ 3 ];
			direction2 = slots[ who ][ 4 ];
			offsetX = slots[ who ][ 5 ];
			offsetY = slots[ who ][ 6 ];
		}
		else
		{
			slots[ who ][ 0 ] = activeIndex;
			slots[ who ][ 1 ] = ( byte ) ( paused ? 0 : 1 );
			slots[ who ][ 2 ] = cursorCol;
			slots[ who ][ 3 ] = cursorRow;
			slots[ who ][ 4 ] = direction2;
			slots[ who ][ 5 ] = offsetX;
			slots[ who ][ 6 ] = offsetY;
		}
	}
}
