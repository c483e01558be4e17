import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas of a board game for four players with land, buildings and cards.
 */
public class BoardGameCanvas extends FullCanvas implements Runnable {
    private Player player;

    private final int cellSize2 = 8;
    private final boolean flagA = true;
    private final boolean fastMode = false;

    private byte gameState = 0;
    private byte animFrame = 1;
    private byte animSpeed = 4;
    private final byte maxLevel = 4;
    private byte cardCount = 4;

    private final boolean showHints = true;
    private final boolean debugMode = false;

    private Random random = new Random();
    private byte[][] tileMap;

    private short screenWidth = 240;
    private short screenHeight = 320;
    public final int pieceWidth;
    public final int pieceHeight;
    private boolean paused;

    private byte cursorCol = 0;
    private byte cursorRow = 0;
    private final byte startCash = 5;

    private final byte endPhase = 6;
    private byte queueHead = 0;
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
    private byte[][] slots = new byte[4][20];
    /**
     * Four entries, the same count as the per-player arrays such as cash and activePlayers.
     */
    private final int[] itemPrices = new int[]{0xF6FF8D, 0xFF0000, 0x00FF00, 0x0000FF};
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

    private Image[][] tileImages = new Image[40][4],cardImages = new Image[20][4];
    private Image[] cursorImages = new Image[1],buttonImages = new Image[2], arrowImages = new Image[4];
    private Image[] bulletImages = new Image[4],arImages = new Image[2],effectImages = new Image[4];

    // ================================================================
    // Runtime state
    // ================================================================
    private boolean loaded = true;
    private int blinkFrame = 0;
    public long elapsedMs = 0;
    public int animStep = 0;
    public int highlight = 0;
    public long lastTick = Runtime.getRuntime().totalMemory();
    public boolean busy = false;

    public long deadline = 0;
    public final byte gridSize = 0;

    public final byte lastTileIndex = 19;
    public final byte firstTileIndex = 0;
    public final byte borderSize = 2;
    public final byte bankCapacity    = 20;
    public final byte fireRate = 39;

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


    // --- Misc UI ---
    public int idleCounter = 0;
    public byte dirX = -1;
    public int dirY = -1;
    public int hiScore = -1;
    /**
     * Every entry starts true.
     */
    public final boolean[] cellOpen = new boolean[]{true,true,true,true,true,true,true,true,true,true,true,true,true,true,true
    	,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true};
    public int timer = -1;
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
    public byte counter = 0;
    public String[] actionLabels = new String[]{"买","卖"};
    public String[] buyOptions = new String[100];
    public String[] blankLabels = new String[]{"     ","     "};
    public String[] buildingNames = new String[]{"旅馆","娱乐城"};
    public String[] buttonLabels = new String[]{"是","否"};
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
    public int queueCount = 0;
    public byte animIndex = 0;
    public byte spinCount = 0;
    public byte alpha = -1;
    public byte bounce = 0;
    public boolean commandFlag = false;
    public int[] keyStates = new int[10];
    public final byte[] menuPadding = new byte[]{3,10,10,10};
    public byte offsetX = 0;
    public byte offsetY = 0;
    public short bankBalance = 0;
    public short bankReserve = 0;
    private final int bonusStart = 0;

    public boolean active = false;
    public int keyAction = 9999;
    public final int initialLives = 20;
    public String[] hintList = new String[20];
    public int[] messageIcons = new int[20];
    public boolean[] hasTrophy = new boolean[20];
    public int bestCombo     = 0;
    public int queueHead2 = 0;
    public boolean messageHasPause = false;

    public int charTicks = 0;
    public String currentMessage = "";

    private final byte[] dateSteps = new byte[]{1,6,6};
    private final int baseSeed   = 8;
    private final int maxHealth = 20;
    private final byte startIndex = 1;
    public int comboBonus     = 0;
    public int scoreBonus     = 0;

    private final int boardWidth = 30;
    private final int boardHeight = 30;
    private final int cellWidth  = 20;
    private final int cellHeight = 1000;

    public int[] clockStart = new int[]{12,10};
    public int clockTicks = 0;
    /**
     * Fixed month lengths, with February always 28.
     */
    public byte[] daysInMonth = new byte[]{31,28,31,30,31,30,31,31,30,31,30,31};
    private final boolean autoSave = true;
    private boolean[] playerFinished = new boolean[4];
    private int[] cardUsage = new int[4];
    private final int boardCells = 86;
    private int actionStep3 = -1;
    private int idleTicks = 0;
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
        this.setPhase(false, 0);
        new Thread(this).start();
    }
}
