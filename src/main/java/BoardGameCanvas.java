import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class BoardGameCanvas extends FullCanvas implements Runnable
{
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
	
	private final int settingValue;
	
	private final boolean settingFlag;
	
	private final boolean settingFlag2;
	
	private Random random;
	
	private int[ ] cardUsage;
	
	private int mapWidth , mapHeight;
	
	private byte[ ][ ] tileMap;
	
	private byte[ ][ ] collisionMap;
	
	private byte[ ][ ] overlayMap;
	
	private int layoutValue;
	
	private byte gameState;
	
	private byte animFrame;
	
	private byte animSpeed;
	
	private final byte maxLevel;
	
	private byte cardCount;
	
	private final boolean showHints;
	
	private final boolean debugMode;
	
	public static int CHECKSUM0 = 19308;
	
	public static int CHECKSUM1 = 56749;
	
	public static int CHECKSUM2 = 9829;
	
	public static int CHECKSUM3 = 52623;
	
	public static int CHECKSUM4 = 44561;
	
	public static int CHECKSUM5 = 11471;
	
	public static int CHECKSUM6 = 60763;
	
	public static int CHECKSUM7 = 33765;
	
	private short screenWidth , screenHeight;
	
	public final int pieceWidth , pieceHeight;
	
	private byte activeIndex;
	
	private boolean paused;
	
	private byte cursorCol , cursorRow;
	
	private byte direction2;
	
	private final byte startCash;
	
	private final byte endPhase;
	
	private byte hitCount;
	
	private byte ammo;
	
	private byte menuIndex2;
	
	private byte actionIndex;
	
	private final byte baseDamage;
	
	private final byte rangeLimit;
	
	private final byte armor;
	
	private boolean animating;
	
	private byte energy;
	
	private byte currentPlayer2;
	
	private byte[ ] cardOrder2;
	
	private byte[ ][ ] slots;
	
	private final int[ ] itemPrices;
	
	private byte difficulty;
	
	private boolean[ ] activePlayers;
	
	private short bonus;
	
	private final int maxEnemies;
	
	private final short[ ] baseSpeedX , baseSpeedY , baseSpeedX2 , baseSpeedY2;
	
	private long[ ] cash;
	
	private long[ ] landValues;
	
	private long[ ] buyCost;
	
	private long[ ] bestTimes;
	
	private long[ ] durations;
	
	private int[ ] buildCount;
	
	private final int startTile;
	
	private int[ ] cardOrder;
	
	private final byte jailTile;
	
	private byte[ ][ ] cardCounts;
	
	private byte[ ] cardIds;
	
	private int bossHp;
	
	private byte currentPlayer;
	
	private final byte aiCount;
	
	private byte diceValue;
	
	private byte phase;
	
	private byte lastAction;
	
	private final byte loadoutSlot;
	
	private final byte maxLevel2;
	
	private final byte groupId;
	
	private final byte stateBuy;
	
	private final byte frameCount;
	
	private Image[ ] diceImages;
	
	private Image logoImage;
	
	private Image[ ] backgroundImages;
	
	private Image[ ] heroImages;
	
	private Image[ ][ ] tileImages;
	
	private Image[ ][ ] cardImages;
	
	private Image backgroundImage , backgroundImage2;
	
	private Image[ ] cursorImages;
	
	private Image[ ] buttonImages;
	
	private Image arrowImage;
	
	private Image[ ] arrowImages;
	
	private Image[ ] bulletImages;
	
	private Image dieImage;
	
	private Image cardImage;
	
	private Image gauzeImage;
	
	private Image babyImage;
	
	private Image heartImage;
	
	private Image[ ] arImages;
	
	private Image[ ] effectImages;
	
	private Image dateImage;
	
	private boolean loaded;
	
	private int blinkFrame;
	
	public long elapsedMs;
	
	public int animStep;
	
	public int highlight;
	
	public long lastTick;
	
	public int savedValue;
	
	public boolean busy;
	
	public long deadline;
	
	public byte[ ][ ] buildings;
	
	public byte[ ] cellRefs;
	
	public final byte gridSize;
	
	public final byte lastTileIndex;
	
	public final byte firstTileIndex;
	
	public final byte borderSize;
	
	public final byte bankCapacity;
	
	public final byte fireRate;
	
	public byte[ ][ ] cardDefs;
	
	public byte[ ] boardMap;
	
	private String[ ] labels;
	
	private byte menuIndex;
	
	private byte helpPage;
	
	private String[ ] helpLines;
	
	private String[ ] helpLines2;
	
	private int loadProgress;
	
	public byte keyCode;
	
	public int idleCounter;
	
	public byte dirX;
	
	public int dirY;
	
	public int hiScore;
	
	public final boolean[ ] flags;
	
	public int counter;
	
	public int menuCursor;
	
	public int gameTime;
	
	public String[ ] itemTypeNames;
	
	public byte fade;
	
	public String playerName;
	
	public boolean[ ] detailLoaded;
	
	public String[ ] helpMenuItems;
	
	public byte cardMode;
	
	public boolean exitRequested;
	
	public boolean gameOver;
	
	public byte multiplier;
	
	public byte comboCount;
	
	public byte buyChoice;
	
	public byte cursorMode;
	
	public String[ ] eventTexts;
	
	public int[ ] eventIndexes;
	
	public int lastPlayer;
	
	public int lastTile;
	
	public int columnWidth;
	
	public byte alignment;
	
	public int pageIndex;
	
	public int itemCount;
	
	public byte counter2;
	
	public String[ ] actionLabels;
	
	public String[ ] buyOptions;
	
	public String[ ] blankLabels;
	
	public String[ ] buildingNames;
	
	public String[ ] buttonLabels;
	
	public int diceRoll;
	
	public int actionState;
	
	public int actionStep2;
	
	public byte inputMode;
	
	public byte anchor;
	
	public int landIndex;
	
	public int lastEventId;
	
	public byte fastForward;
	
	public String[ ] cardLines;
	
	public String[ ] creditsLines;
	
	public int keyCode2;
	
	public byte phase2;
	
	public byte confirmChoice;
	
	public int distance;
	
	public int actionStep;
	
	public byte pendingCard;
	
	public boolean[ ] cardUsed;
	
	public byte cooldown;
	
	public boolean dirty;
	
	public final byte direction;
	
	public byte[ ] cardTypes;
	
	public byte[ ] cardOwners;
	
	public int[ ] cardTargets;
	
	public int[ ] cardDurations;
	
	public int[ ] cardCosts;
	
	public int[ ] cardTurns;
	
	public int[ ] cardPositions;
	
	public boolean[ ] cardActive;
	
	private final boolean hasVibration;
	
	public byte[ ] animData;
	
	public int bgScroll;
	
	public byte animIndex;
	
	public byte rollDir;
	
	public byte alpha;
	
	public byte bounce;
	
	public boolean commandFlag;
	
	public int[ ] keyStates;
	
	public final byte[ ] menuPadding;
	
	public byte offsetX;
	
	public byte offsetY;
	
	public short drawCol;
	
	public short drawRow;
	
	public short bankBalance;
	
	public short bankReserve;
	
	public int sheetCol;
	
	public int elapsedMs2;
	
	public short minCol;
	
	public short minRow;
	
	public short boxWidth;
	
	public short boxHeight;
	
	public short drawX;
	
	public short drawY;
	
	private final int bonusStart;
	
	public boolean active;
	
	public int blockFlags;
	
	public int rotationAngle;
	
	public int burstCount;
	
	public int heroX;
	
	public int heroY;
	
	public int heroFrameOffset;
	
	public int keyAction;
	
	public final int initialLives;
	
	public String[ ] hintList;
	
	public int[ ] messageIcons;
	
	public boolean[ ] hasTrophy;
	
	public int bestCombo;
	
	public int queueHead;
	
	public boolean messageHasPause;
	
	public int charTicks;
	
	public String currentMessage;
	
	public int levelTime;
	
	public int chainLength;
	
	private final byte[ ] dateSteps;
	
	private final int baseSeed;
	
	private final int maxHealth;
	
	private final byte startIndex;
	
	private int loadBoxX;
	
	private int bankedCoins;
	
	private boolean[ ] playerFinished;
	
	private int charsPerLine;
	
	public int comboBonus;
	
	public int scoreBonus;
	
	private final int boardWidth;
	
	private final int boardHeight;
	
	private final int cellWidth , cellHeight;
	
	private int textBaseY;
	
	private int goalX;
	
	public int[ ] clockStart;
	
	public int clockTicks;
	
	public byte[ ] daysInMonth;
	
	public Calendar calendar;
	
	public short year , month , day;
	
	private final boolean settingFlag3;
	
	private final int fixedLimit;
	
	private int workValue;
	
	private int workValue2;
	
	public byte[ ][ ][ ] frameOffsets;
	
	public byte[ ][ ] itemOffsets;
	
	public String aboutText , helpText;
	
	public String[ ] cardNames;
	
	private final byte[ ] cardIds2;
	
	public String[ ] cardNames2;
	
	public int[ ] cardPrices;
	
	public String[ ][ ][ ] actionPrompts;
	
	public String[ ][ ][ ] actionDialogs;
	
	public String[ ][ ] pieceMessages;
}
