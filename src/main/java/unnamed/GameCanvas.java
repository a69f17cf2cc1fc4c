package unnamed;

import game.Main;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends  Canvas implements Runnable{

	/**
	 * Face 0 and style 0 are the MIDP system face and plain style, and 8 is Font.SIZE_SMALL, so
	 * every text measurement below depends on the device's small system font.
	 */
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int screenWidth;
	public static final int lineHeight;
	public Main game;
	public boolean paused;
	public boolean quitRequested;
	public boolean hasSelection;
	public boolean dirty2;
	public boolean fullScreen;
	public boolean dialogOpen3;
	public boolean active;
	public static int frameCount;
	public static int currentScreen;
	public static BattleScene scene;
	public static Unit currentScene;
	public static Unit itemPanel;
	public static Unit cameraTarget;
	public static final int[] levelTable;
	public static int[] expTable;
	public static int savedPosX;
	public static int frameCounter;
	public static int[] stageIndexes;
	public static int[] rowIds;
	public static int gold;
	public int animStep;
	public static String[] mainMenuItems;
	public int cursorIndex;
	public static int[][] screenTables;
	public static int offsetX;
	public static int offsetY;
	public static int[] progress;
	public static boolean needSave;
	public static int cellSize;
	public static int cellCount;
	public static int mapLeft;
	public static int level;
	public static int cursorY;
	public static boolean confirmExit;
	public static final String[] tabNames;
	public static Hero[] party;
	public static int[] activeIndices;
	public static int currentPlayer;
	public static int selectedIndex;
	public static int hintIndex;
	public static int pageSize;
	public static final int[][] skillIds;
	public Actor dialog;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZoom;
	public static String[] lines;
	public static boolean dialogOpen;
	public Panel panel;
	public static int sceneIndex;
	public boolean dirty3 = false;
	public static String[] descLines;
	public static int dialogLine;
	public Actor popup;
	public boolean hasTicked = false;
	public static int dialogMax;
	public static int moveSpeed;
	public static int moveStep;
	public static int itemRows;
	public Vector messages = new Vector();
	public static String[] listLines;
	public static int barHeight2;
	public static int layoutY;
	public static int layoutBottom;
	public static Actor overlay;
	public static boolean playing2;
	public static boolean needExit;
	public static final short[] scriptVars;
	public static int scriptPos;
	public static int scriptIndex;
	public static int pendingTotal;
	public static short[][][] mapLayers;
	public static short[] layerData;
	public static boolean isReady;
	public static boolean hasMusic;
	public static boolean hasSoundFx;
	public int animIndex;
	private int originX;
	private int originY;
	public static int sceneTimer;
	public int spriteCount;
	public static final String[] loadingTips;
	public String[] helpLines;
	public boolean hasLoadingScreen;
	public boolean busy;
	public boolean confirmed;
	public int loadProgress = 0;
	public int loadStep = 1;
	public static String[] hintLines;
	public static int listLineCount;
	public static int dialogIndex;
	public static int pendingCount;
	public static boolean initialized;
	public static Image backBuffer;
	public static boolean fadeIn;
	public static boolean ended;
	public static String lastMessage;
	public static int flashColor;
	public static String[] choiceLines;
	public static int drawLeft;
	public static int drawTop;
	public static boolean playing;
	public static final int cellSize2;
	public static final int menuY;
	public static final int cellSize3;
	public static boolean busy2;
	public static String saveKey;
	public static int saveSlot;
	public static boolean dialogOpen2;
	public static int pendingArg;
	public static final int barHeight;
	public static boolean dirty;
	public static boolean dirtyTiles;
	public static int animFrame;
	public static String[] dialogLines;
	public static int animDelay;
	public static int pageIndex;
	public static int pageCount;
	public static boolean confirmBuy;
	public static boolean autoSave;
	public static int lastHp;
	public static int buyIndex;
	public static boolean hasPurchase;
	public static boolean autoFight;
	public static boolean inBattle;
	public static int comboCount;
	public static int critCount;
	public static boolean flashActive;
	public static boolean flashDone;
	public static int flashCounter;
	public static int perfectCount;
	public static final int[] dirX;
	public static final int[] dirY;
	public static boolean shiftActive;
	public static int shiftIndex;
	public static int shiftDuration;
	public static int flashTicks;
	public ItemList camera;
	public static final int[][] groupTable;
	public static ItemList recipeBook;
	public static ItemList shopList;
	public static Actor[] actors;
	public static Entry[] entries;
	public static Panel[] panels;
	public static Slot[] slots;
	public static ItemList bagList;
	public static boolean cameraLocked;
	public static short[] keyState;
	public static int bossMaxHp;
	public static int bossHp;
	public static int attackPower;
	public static int defense;
	public static int evasion;
	public static Unit flashTarget;
	public static boolean shiftDone;
	public static int comboCounter;
	public static int pendingIndex;
	public static boolean autoClose;
	public static short[][][] tileLayers;
	public static Image[] tileImages;
	public static byte[] mapData;
	public static boolean hasSpecialLayer;
	public static boolean clearScreen;
	public static int layerIndex;
	public static short[] itemTable;
	public static short[] cellOrder;
	public static byte[] sceneBytes;
	public static byte[] entryData;
	public static byte[] saveData;
	public static Image backBuffer2;
	public static Graphics backGraphics;
	public static int bufRows;
	public static int bufCols;
	public static int bufWidth;
	public static int bufHeight;
	public static int mapCols;
	public static int mapRows;
	public static int cellW;
	public static int cellH;
	public static int mapWidth;
	public static int mapHeight;
	public static int palW;
	public static int palH;
	public static int mapPixelW;
	public static int mapPixelH;
	public static int xPos;
	public static int yPos;
	public static int isoTileWidth;
	public static int isoTileHeight;
	public static int mapIndexX;
	public static Random random;
	public static String[] textLines;
	public static byte[] exportData;
	public static int recordSize;
	public static byte[] indexData;
	public static int indexEntries;
	public static int entryCount;
	public static short[] colorTable;
	public static int[] cellTargets;
	public static int[] cellCounts;
	public static int[] spriteOffsets;
	public static short[] animIds;
	public static int animCount;
	public static short[] animFrameCounts;
	public static short[] animFrameBase;
	public static short[][] animFrameIds;
	public static byte[][][] animFrameData;
	public static int cellTotal;
	public static int musicLength;
	public static boolean isDrawing;
	public static boolean hasBounds2;
	public static boolean busy2b;
	public static Image[] animImages;
	public static Sprite[] animations;
	public static int animationCount;
	public static int[] animationFlags;
	public static final Object[] imageCache;
	public static Unit[] units;
	public static Unit[] enemies;
	public static int actorCount;
	public static int cursor2;
	public static int viewWidth;
	public static int pendingTotal2;
	public static int frameDelay;
	public static byte[] soundData;
	public static int currentSound;
	public static Player[] audioPlayers;
	public static boolean audioReady;
	public static int gameMode;
	public static int lastCommand;
	public static long lastPlayTime;
	public static int keyState2;
	public static int keyPressedBits;
	public static int keyReleasedBits;
	public static int coins;
	public static int coins2;
	public static int goldPrice;
	public static int mp;
	public static int[] keyQueue;
	public static int menuCursor;
	public static int keyCount;
	public static final String[] menuItems;
	public static int purchaseIndex;
	public static int[] purchaseCounts;
	public static boolean smsPending;
	/** Purchase offer texts shown before sending the SMS */
	public static final String[] dialogTexts2;
	public SmsSendCanvas dialog2;

	static {
		Font.getDefaultFont();
		font = smallFont;
		// Despite its name, this holds the pixel width of one full-width CJK glyph in the small
		// font, not the width of the display.
		screenWidth = font.charWidth('中');
		font.charWidth('A');
		// When the CJK glyph is square, 2 px of spacing are added. For example, a 12-px-wide glyph
		// in a 12-px-high font gives 14, while a font 13 px high gives 13.
		lineHeight = screenWidth == font.getHeight() ? screenWidth + 2 : font.getHeight();
		currentScreen = 60;
		new Vector();
		levelTable = new int[] { 12, 13, 20, 21, 22, 23, 24, 25, 26, 27, 14, 15,
				16, 17, 18, 19 };
		savedPosX = -1;
		frameCounter = -1;
		gold = 0;
		mainMenuItems = new String[] { "加入江湖", "再战天下", "声音", "帮助", "关于", "隐归山林" };
		// currentScreen must be assigned before this line, because it sets the row count (60).
		// Each row stays null until something fills it.
		screenTables = new int[currentScreen][];
		cellSize = 6;
		// Integer division: 96 / 6 = 16. A cellSize that does not divide 96 evenly drops the
		// remainder.
		cellCount = 96 / cellSize;
		mapLeft = 86;
		level = 90;
		cursorY = 0;
		confirmExit = false;
		tabNames = new String[] { "状态", "技能", "物品", "任务", "天书" };
		party = new Hero[3];
		// Has the same length (3) as party, so index i in both arrays refers to the same slot.
		activeIndices = new int[] { 1, 1, 1 };
		currentPlayer = 0;
		hintIndex = 0;
		pageSize = 5;
		skillIds = new int[][] {
				{ 4, 1, 5, 6, 0 },
				{ 7, 2, 8, 9, 0 },
				{ 7, 3, 8, 9, 0 } };
		cameraX = 0;
		cameraY = 0;
		cameraZoom = 0;
		moveSpeed = 6;
		itemRows = 35;
		barHeight2 = 25;
		layoutY = 160;
		layoutBottom = 173;
		scriptVars = new short[400];
		scriptIndex = -1;
		pendingTotal = -1;
		isReady = false;
		loadingTips = new String[] { "按7键可快速查看任务",
				"按9键可快速进入合成菜单",
				"*键和#键能在您查看物品和任务菜单时上下翻页",
				"所有的付费功能都能获得赠送的金币",
				"商城药水不会耗费回合数",
				"死亡后选择付费，可继续进行战斗",
				"发送两次复活短信后，以后无限复活，再强的敌人也不怕!",
				"发送两次获得金钱短信后，以后无限金钱任你花!",
				"请随时保存游戏进度",
				"战斗前多准备药水",
				"为了更好的享受战斗，注意是否有更强大的装备可供更换",
				"多利用合成功能，可以合成买不到的好装备",
				"不知道下一步怎么办时，记得查看任务" };
		playing = true;
		// These four layout values read lineHeight, so they must stay after it in this block. With
		// lineHeight 14, cellSize2 = 43, menuY = 265, cellSize3 = 278 and barHeight = 134.
		cellSize2 = lineHeight * 2 + 15;
		// 320 matches the 240x320 size passed to the SMS dialog below.
		menuY = 320 - cellSize2 - lineHeight + 2;
		cellSize3 = 320 - cellSize2 + 1;
		barHeight = 148 - lineHeight;
		autoSave = true;
		lastHp = -1;
		// dirX and dirY are read as pairs by index. They give four diagonal 2-px steps, (-2,-2),
		// (2,-2), (2,2), (-2,2), that go around a point in turn.
		dirX = new int[] { -2, 2, 2, -2 };
		dirY = new int[] { -2, -2, 2, 2 };
		groupTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
				{ 10, 11 }, { 12, 14, 15 } };
		recipeBook = new ItemList();
		shopList = new ItemList();
		bagList = new ItemList();
		cameraLocked = false;
		keyState = new short[4];
		autoClose = true;
		// Seeded from the clock, so each run produces a different sequence.
		random = new Random(System.currentTimeMillis());
		// Has one slot per entry of ImagePaths.paths, so an image's cache index must equal its
		// path index. Every slot starts null.
		imageCache = new Object[ImagePaths.paths.length];
		viewWidth = 240;
		gameMode = 0;
		lastCommand = -1;
		// A fixed 32-entry buffer. It never grows here.
		keyQueue = new int[32];
		// Quarter-wave sine table scaled to 4096, one entry per degree; built but never kept
		int[] sineTable = { 0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
				711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
				1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
				2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
				2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
				3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
				3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
				3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
				4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096 };
		menuItems = new String[] { "购买金钱", "购买等级", "购买大礼包" };
		// Four zeroed counters, one per purchase index. menuItems has only three labels.
		purchaseCounts = new int[4];
		smsPending = false;
		dialogTexts2 = new String[] {
				"物品太贵，囊中羞涩？买10000送10000，任由您在游戏中花天酒地。金子有了，美女还远吗？再次购买可获得无限金钱。"
						+ "需要2元，发送2条短信，不含通信费。"
						+ "购买成功后游戏自动保存，客服电话01055500100。",
				"钱还是不够花？没关系，发送短信让你有花不完的钱！获得无限金钱。"
						+ "需要2元，发送2条短信，不含通信费。"
						+ "购买成功后游戏自动保存，客服电话01055500100。",
				"练级很累很辛苦？队伍全员提高10级，并附赠10000金！再次发送短信，队伍中全员立刻满级！"
						+ "需要2元，发送2条短信，不含通信费。"
						+ "购买成功后游戏自动保存，客服电话01055500100。",
				"还嫌弃等级低？全员直接100级再送10000金，"
						+ "需要2元，发送2条短信，不含通信费。"
						+ "购买成功后游戏自动保存，客服电话01055500100",
				"无限金钱！无限复活！全员满级！让您在游戏中感受到如神一样的存在！"
						+ "需要6元，发送6条短信，每条1元，不含通信费，"
						+ "购买成功后游戏自动保存，客服电话01055500100。",
				"立刻复活再次投入战斗，花费2元,需发送短信2条，不含通信费。"
						+ "购买后立刻复活，并赠送金币5000。"
						+ "购买成功后游戏自动保存，客服电话01055500100",
				"现在发送短信，可购买无限复活，花费2元,需发送短信2条，不含通信费，"
						+ "购买后立刻获得无限复活功能，再也不怕强敌，购买后赠送金币5000。"
						+ "购买成功后游戏自动保存，客服电话01055500100。",
				"美女出现了！年少轻狂的陆笑会和这个美女发点生什么？"
						+ "问千年情仇，红颜相随，何等快意逍遥，要继续游戏，需发送4条短信，每条1元，共4元，不含通信费，客服电话01055500100",
				"你曾经购买过此功能,可以免费使用,是否继续",
				"又一个美女出现了！陆笑、小婉和那位神秘美女之间会擦出什么样的火花？"
						+ "陆笑能不能携手美人笑傲江湖？要继续游戏，需发送4条短信，每条1元，共4元，不含通信费，"
						+ "客服电话01055500100。此后游戏中不再出现强制性收费，祝您游戏愉快。" };
	}

	/**
	 * Returns whatever Main.gameCanvas holds. This class never assigns that field, so the result
	 * may differ from the instance that is running.
	 */
	public static GameCanvas getMain(){
		return Main.gameCanvas;
	}

	/**
	 * The steps are ordered so that the worker thread starts only after the SMS dialog, the first
	 * screen, full-screen mode and the resources are in place. Thread.start makes all of these
	 * writes visible to run().
	 */
	public GameCanvas(Main main) {

		this.game=main;
		// Sized 240x320 to match viewWidth and the 320-px layout constants above.
		dialog2=new SmsSendCanvas(game,this,"sms",240,320);
		enter(2, 6, null);
		this.setFullScreenMode(true);
		loadResources();
		new Thread(this).start();
	}

	/** Checks whether the "LT" record store already holds a saved game. */
	private static boolean hasSaveRecord() {
		try {
			// With createIfNecessary set to false, a missing store throws and the method returns
			// false. An existing store that holds no records also gives false.
			return RecordStore.openRecordStore("LT", false).getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
