package unnamed;

import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for full-screen drawing and key callbacks, and implements Runnable for the game
 * loop started in the constructor; nearly all state is static, so the script, menu and item
 * helpers can share it without an instance.
 */
public final class GameCanvas extends  Canvas implements Runnable{

	/**
	 * Every text measurement below depends on the device's small system font.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Set on the Graphics at the start of every paint and passed to every wrapText call, so line
	 * breaks are measured with the same font they are drawn in; the static block points it at
	 * smallFont.
	 */
	public static Font font;
	public static final int charWidth;
	/**
	 * Vertical pitch of one text line, used by the message, list, page, description and crafting
	 * layouts; worked out once in the static block.
	 */
	public static final int lineHeight;
	/**
	 * MIDlet passed to the constructor; the SMS canvas is built with it, and run calls its quit
	 * once the loop ends.
	 */
	public Main game;
	/**
	 * While set, updateInput only watches key bit 64, which clears it, and paint shows the pause
	 * text in place of the current state.
	 */
	public boolean paused;
	/**
	 * Ends the while loop in run; the thread then closes the current sound and calls game.quit.
	 */
	public boolean quitRequested;
	/**
	 * The four pending flags are set by the title menu before enter(10, 7, null) and read by
	 * initLevel, which clears all of them at its end: read the save, start a new game, reset
	 * script and camera, and reload the data tables.
	 */
	public boolean loadSavePending;
	public boolean newGamePending;
	public boolean resetWorldPending;
	public boolean loadDataPending;
	public boolean unitsFrozen;
	/**
	 * Index of the loaded map: the entry read from /c.bin and /p0.bin, the row of hiddenActors and
	 * of Assets.mapTilesets, and the first value in the save record.
	 */
	public static int currentMap;
	/**
	 * Number of rows in hiddenActors, and the number of rows saveGame writes and loadGame reads.
	 */
	public static int mapCount;
	/**
	 * Battle in progress while currentState is 28; startBattle creates it and releaseState(28)
	 * finishes it and sets it to null.
	 */
	public static BattleScene scene;
	/**
	 * Actor of animation 3 created at the end of initLevel outside the actor array; its frame
	 * table draws the dialogue box, tip and save prompt frames.
	 */
	public static Unit popupSprite;
	/**
	 * Actor of animation 4 spawned when the game menu or party tab opens; the paint methods of
	 * states 12 and 15 to 26 draw their panels through it, so it must be non-null while they are
	 * shown.
	 */
	public static Unit menuSprite;
	/**
	 * Actor of animation 5 that draws the shop panels; releaseShop sets it to null.
	 */
	public static Unit shopSprite;
	/**
	 * Image ids of the item icons, loaded with the menu and shop image sets and cleared with them.
	 */
	public static final int[] itemIconIds;
	/**
	 * Level window for random battles, set by script command 23: startBattle keeps only enemy rows
	 * whose minLevel is at least element 0 and whose maxLevel is at most element 1.
	 */
	public static int[] encounterRange;
	/**
	 * Position to put the leader at when the next level is built; -1 in both means keep the
	 * scene's position. loadGame and gotoScene set it, and a new game and command 22 clear it.
	 */
	public static int savedPosX;
	public static int savedPosY;
	/**
	 * Actor positions captured by command 22 just before a battle; initLevel writes them back for
	 * actors whose savedActorFlags entry is not -1.
	 */
	public static int[] savedActorXs;
	public static int[] savedActorYs;
	/**
	 * Party money, kept between 0 and 99999999 by addGold and drawn as eight digits through
	 * padNumber.
	 */
	public static int gold;
	/**
	 * Title intro counter, raised once per painted frame up to 28; title input waits until it gets
	 * there.
	 */
	public int animStep;
	public static String[] mainMenuItems;
	/**
	 * Title cursor, 0 to mainMenuItems.length - 1, which is also the label tile drawn from image
	 * 38.
	 */
	public int menuIndex;
	/**
	 * Per map, the indices of kind 67 actors that carried flag 16 when the map was left or saved;
	 * initLevel sets flag 16 on them again. A null row means nothing was recorded.
	 */
	public static int[][] hiddenActors;
	/**
	 * 0 for a random encounter within encounterRange, any other value for the fixed list in
	 * battleEnemies; set by command 22 and passed to BattleScene.start.
	 */
	public static int battleType;
	public static int battleBackground;
	/**
	 * jobTable rows of the enemies in a fixed battle, one enemy per entry.
	 */
	public static int[] battleEnemies;
	/**
	 * While set, updateInput sends keys to updateSaveDialog and paint draws only the save prompt;
	 * command 28 waits for it to clear.
	 */
	public static boolean saveDialogOpen;
	/**
	 * Game menu layout: six rows, each gameMenuRowHeight tall and gameMenuRowHeight + 10 apart,
	 * starting at (gameMenuX, gameMenuY).
	 */
	public static int gameMenuRows;
	public static int gameMenuRowHeight;
	public static int gameMenuX;
	public static int gameMenuY;
	/**
	 * Selected game menu row, 0 to gameMenuRows - 1.
	 */
	public static int gameMenuCursor;
	/**
	 * Set by openGameMenu and openPartyTab and cleared by closeGameMenu; while set, paint skips
	 * the fade, message, list and flash overlays and the help screens return to the menu instead
	 * of the title.
	 */
	public static boolean inMenuMode;
	/**
	 * Only the length is read, which bounds currentTab to 0..4 when the left and right keys switch
	 * tabs.
	 */
	public static final String[] menuNames;
	/**
	 * Stats of the three party members, indexed like memberLevels.
	 */
	public static UnitStats[] party;
	/**
	 * Level of each party member, saved and loaded with the game and passed to
	 * UnitStats.initialize.
	 */
	public static int[] memberLevels;
	/**
	 * Member highlighted on the status tab, whose equipment the equip screens change.
	 */
	public static int currentPlayer;
	/**
	 * Open menu tab, 0 to 4 as selectTab maps it; in the shop, 0 is the goods list and 1 the
	 * inventory, which also selects full or half price.
	 */
	public static int currentTab;
	/**
	 * Equipment slot under the cursor on the detail screen, 0 to equipSlotCount - 1; equipItem
	 * also fills this slot.
	 */
	public static int equipCursor;
	public static int equipSlotCount;
	/**
	 * Item kind each slot accepts, one row per member and one column per slot; openEquipList
	 * filters the inventory by the kind at [currentPlayer][equipCursor].
	 */
	public static final int[][] equipSlotKinds;
	/**
	 * Item worn in the slot being changed; paintEquipList measures every highlighted item against
	 * it.
	 */
	public Item equippedItem;
	/**
	 * Member whose skills are listed and who pays the energy cost of a cast.
	 */
	public static int skillMember;
	/**
	 * Number of skills the member's level allows, counted by prepareSkillList; it bounds
	 * skillListCursor.
	 */
	public static int usableSkillCount;
	/**
	 * Position in the two-column skill grid, counted over usable skills only.
	 */
	public static int skillListCursor;
	/**
	 * Wrapped description of the highlighted skill, rebuilt by paintSkillList while skillDescStale
	 * is set.
	 */
	public static String[] skillDescLines;
	public static boolean skillDescStale;
	/**
	 * Skill picked on the skill list and cast from the target screen of state 22.
	 */
	public ItemData usingSkill;
	/**
	 * Party member a single-target skill will affect.
	 */
	public static int skillTarget;
	/**
	 * Set after a successful cast; the first input tick after the tip closes returns to the skill
	 * list.
	 */
	public boolean skillUsed = false;
	/**
	 * Wrapped description of the item at activeBag.cursor, shown by the item, equip, crafting and
	 * shop screens.
	 */
	public static String[] itemDescLines;
	/**
	 * Party member the chosen item will be used on.
	 */
	public static int targetMember;
	public Item usingItem;
	/**
	 * Set after an item is used; the first input tick after the tip closes returns to the item
	 * list.
	 */
	public boolean itemUsed = false;
	/**
	 * Quest list scrolling: questTop is the first row shown, questRows the rows per page,
	 * questCursor the selected entry and questRowHeight the row spacing in pixels.
	 */
	public static int questTop;
	public static int questRows;
	public static int questCursor;
	public static int questRowHeight;
	/**
	 * Accepted, unfinished quests, rebuilt each time openQuestMenu runs; questCursor indexes it.
	 */
	public Vector questList = new Vector();
	/**
	 * Wrapped text of the selected quest, shown in a detailWidth by detailHeight box centred on
	 * the screen.
	 */
	public static String[] detailLines;
	public static int detailLineHeight;
	public static int detailWidth;
	public static int detailHeight;
	/**
	 * Recipe open on the crafting screen; its materialA, materialB and materialC fields hold
	 * ingredient item ids.
	 */
	public static Item recipe;
	/**
	 * craftDone is set once an attempt was made; craftSucceeded then chooses which result text is
	 * drawn.
	 */
	public static boolean craftDone;
	public static boolean craftSucceeded;
	/** 剧情变量 */
	public static final short[] scriptVars;
	/**
	 * Number of scripts in the current scene, read by readScripts.
	 */
	public static int scriptCount;
	/**
	 * Running script and its current entry; both are -1 while no script runs.
	 */
	public static int scriptIndex;
	public static int commandIndex;
	/**
	 * Scripts of the current scene as [script][entry][word]; word 0 of each entry is the opcode
	 * and the rest its operands.
	 */
	public static short[][][] scripts;
	/**
	 * First short of each script record, one per script.
	 */
	public static short[] scriptActorIds;
	/**
	 * True while a script runs; handleMapInput ignores all keys during that time.
	 */
	public static boolean scriptRunning;
	/**
	 * Set by nextCommand and startScript so a command knows it is on its first tick; commands that
	 * start an action clear it and then poll a done flag on later ticks.
	 */
	public static boolean commandStarting;
	/**
	 * Set while the canvas is hidden; playSound does not start audio then.
	 */
	public static boolean hidden;
	/** 当前界面 */
	public int currentState;
	/**
	 * State that was current when enter was called; updateLoading releases it when flag 2 is
	 * given.
	 */
	private int lastScreenState;
	/**
	 * State chosen by enter, copied to currentState when loading ends.
	 */
	private int nextState;
	/**
	 * Frame counter of the logo screen; enter sets it back to 0.
	 */
	public static int logoTimer;
	/**
	 * Flag bits of the last enter call, read by updateLoading.
	 */
	public int flags;
	/**
	 * Hints for the loading screen; startLoading picks one at random.
	 */
	public static final String[] loadingTips;
	public String[] loadingTipLines;
	/**
	 * Set once updateLoading has released and set up the states; until then the loader thread
	 * stalls above 80 percent.
	 */
	public boolean confirmed;
	/**
	 * True from enter until updateLoading commits the new state; during that time updateInput
	 * passes no keys to the screens and paint draws only the loading screen.
	 */
	public boolean loading;
	public boolean hasLoadingScreen;
	/**
	 * Loading bar fill, 0 to 255, raised by loadStep on each pass of the loader thread.
	 */
	public int loadProgress = 0;
	public int loadStep = 1;
	/**
	 * Scrolling text page of the help screens: lines, total height, current y, hold timer, black
	 * fill, optional image and whether it closes itself.
	 */
	public static String[] pageLines;
	public static int pageTextHeight;
	public static int pageLayoutY;
	public static int pageTimer;
	public static boolean pageFillBlack;
	public static Image pageImage;
	public static boolean pageAutoClose;
	/**
	 * Dialogue box: open flag, bracketed speaker name, frame style, wrapped lines, current
	 * two-line page, line count and the done flag command 9 polls.
	 */
	public static boolean messageOpen;
	public static String speakerName;
	public static int messageStyle;
	public static String[] messageLines;
	public static int messagePage;
	public static int messageLineCount;
	public static boolean messageDone;
	/**
	 * Fixed layout of the dialogue box, derived from lineHeight in the static block.
	 */
	public static final int messageBoxHeight;
	public static final int messageNameY;
	public static final int messageTextY;
	/**
	 * Centred one-line tip: open flag, text, auto-close timer, done flag and the left x computed
	 * by showTip.
	 */
	public static boolean tipOpen;
	public static String tipText;
	public static int tipTimer;
	public static boolean tipDone;
	public static int tipX;
	public static final int popupTextY;
	/**
	 * Full-screen text revealed from the top down one pixel per frame: active and done flags,
	 * revealed height, lines, line count, full height and top y.
	 */
	public static boolean listActive;
	public static boolean listDone;
	public static int listReveal;
	public static String[] listLines;
	public static int listLineCount;
	public static int listHeight;
	public static int listTop;
	/**
	 * Screen fade: fadeMode -1 draws nothing, odd modes darken and even modes brighten, while
	 * fadeLevel runs from 0 to 10.
	 */
	public static boolean fadeActive;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeLevel;
	/**
	 * While set, paint blanks the whole frame after the state is drawn; initLevel sets it and
	 * startFade clears it.
	 */
	public static boolean clearScreen;
	/**
	 * Alternating black and white full-screen flash that runs for flashDuration paints.
	 */
	public static boolean flashActive;
	public static boolean flashDone;
	public static int flashFrame;
	public static int flashDuration;
	/**
	 * Screen shake that moves the drawing origin through the dirX and dirY cycle for shiftDuration
	 * paints.
	 */
	public static boolean shiftActive;
	public static boolean shiftDone;
	public static int shiftIndex;
	public static int shiftDuration;
	/**
	 * Offsets drawShift uses in turn, one diagonal pair per paint.
	 */
	public static final int[] dirX;
	public static final int[] dirY;
	/**
	 * Set by releaseShop; drawShop then draws nothing and command 18 moves on.
	 */
	public static boolean shopClosed;
	/**
	 * Filters for the shop goods: a row of groupTable and an inclusive item level range, set by
	 * openShop.
	 */
	public static int shopGroup;
	public static int shopMinLevel;
	public static int shopMaxLevel;
	/**
	 * Goods offered by the open shop, built by initShop.
	 */
	public ItemList shopGoods;
	/**
	 * Item kinds sold by each shop group; row 0 lists kinds 0 to 9.
	 */
	public static final int[][] groupTable;
	/** 购买装备栏 */
	public static ItemList inventory;
	/**
	 * List the current menu screen draws and moves through; openMenu points it at the inventory, a
	 * filtered copy, the recipe book or the shop goods.
	 */
	public static ItemList activeBag;
	/**
	 * Item definitions read from /goods.bin, indexed by item id.
	 */
	public static Item[] goods;
	/**
	 * Quest definitions and state read from /task.bin; loadGame writes the saved flags over them.
	 */
	public static Quest[] quests;
	/**
	 * Skill definitions read from /Skill.bin, indexed by the ids in FileEntry.skillIds.
	 */
	public static ItemData[] skillTable;
	/**
	 * Rows read from /NpcSkill.bin: rows 0 to 2 give the party members' skill slots, random
	 * battles draw rows from 3 on, and a fixed battle may list any row.
	 */
	public static FileEntry[] jobTable;
	/** 口诀栏 */
	public static ItemList recipeBook;
	/**
	 * When set, cameraBounds holds the camera's min x, min y, max x and max y in place of the map
	 * edges.
	 */
	public static boolean hasBounds;
	public static short[] cameraBounds;
	/**
	 * Top-left corner of the 240 by 320 view in map pixels.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Map point the camera centres on; it follows cameraTarget when there is one.
	 */
	public static int focusX;
	public static int focusY;
	/**
	 * Frames of vertical shake left; each frame moves cameraY 4 px up or down.
	 */
	public static int shakeTimer;
	/**
	 * Actor the camera follows; null keeps the last focus point.
	 */
	public static Unit cameraTarget;
	/**
	 * True when the camera's x has reached its target, compared in 4 px steps; command 12 waits
	 * for it.
	 */
	public static boolean cameraLocked;
	/**
	 * Must satisfy cellW == 1 << tileWidthShift, since positions mix shifts and multiplies.
	 */
	public static int tileWidthShift;
	/**
	 * Row shift that must match cellH, set by initMapLayout to 3 or 4.
	 */
	public static int tileHeightShift;
	/**
	 * When set, layers 0 and 1 are kept in mapBuffer and only tiles that come into view are drawn
	 * each frame.
	 */
	public static boolean useBackBuffer;
	/**
	 * Tile grids as [layer][row][column]: layers 0 and 1 are the ground, layer 2 the foreground
	 * over sprites and layer 3 the isometric grid getTile reads.
	 */
	public static short[][][] tileLayers;
	/**
	 * Tileset image per layer, as listed in Assets.mapTilesets for the current map.
	 */
	public static Image[] tileImages;
	/**
	 * Tiles per row of each tileset image, used to turn a tile index into source coordinates.
	 */
	public static byte[] tilesetColumns;
	/**
	 * Makes paintMap redraw the whole visible range into mapBuffer, as after a camera snap or a
	 * new map.
	 */
	public static boolean bufferDirty;
	/**
	 * True when the last layer's type is 1; it selects 8 px rows and the isometric sprite order.
	 */
	public static boolean hasSpecialLayer;
	/**
	 * Per-layer header values read by loadMap: count, rows, columns, cell width, cell height and
	 * type.
	 */
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] layerCellW;
	public static byte[] layerCellH;
	public static byte[] layerTypes;
	/**
	 * Off-screen image that holds layers 0 and 1 as a ring of tiles; backGraphics draws into it.
	 */
	public static Image mapBuffer;
	public static Graphics backGraphics;
	/**
	 * Size of mapBuffer: the screen rounded up to whole cells, plus one cell on each axis.
	 */
	public static int bufWidth;
	public static int bufHeight;
	/**
	 * Size of layer 0 in cells and, multiplied by the cell size, in pixels.
	 */
	public static int mapRows;
	public static int mapCols;
	public static int cellW;
	public static int cellH;
	public static int mapPixelW;
	public static int mapPixelH;
	/**
	 * mapBuffer size in cells; tiles land at column % bufCols and row % bufRows.
	 */
	public static int bufRows;
	public static int bufCols;
	/**
	 * Column and row range last drawn into mapBuffer, compared with the visible range each frame.
	 */
	public static int drawnColFirst;
	public static int drawnColLast;
	public static int drawnRowFirst;
	public static int drawnRowLast;
	/**
	 * Grid of layer 3, used by isoCellAt, isoCellFromWorld and getTile.
	 */
	public static int isoMapRows;
	public static int isoMapColumns;
	public static int isoTileWidth;
	public static int isoTileHeight;
	public static int isoSpan;
	/**
	 * Seeded from the clock in the static block; every randomInRange call draws from it.
	 */
	public static Random random;
	/**
	 * All strings of /s.bin once loadTexts has run; until then getText reads the file directly.
	 */
	public static String[] texts;
	/**
	 * Bytes of the current scene's /c.bin entry, read by parseSceneHeader, parseCutscenes and
	 * readScripts in that order.
	 */
	public static byte[] sceneBytes;
	public static int sceneHeaderLength;
	public static byte[] sceneHeaderBytes;
	/** 小地图数据个数 */
	public static int sceneActorCount;
	public static int sceneAnimCount;
	public static short[] sceneAnimIds;
	/**
	 * Actor flags kept over a battle; -1 means no saved state for that actor. initLevel resets
	 * them whenever it is not entered from a battle.
	 */
	public static int[] savedActorFlags;
	/**
	 * One timer per scene actor, zeroed together with savedActorFlags.
	 */
	public static int[] respawnTimers;
	/**
	 * Start offset in sceneBytes of each actor record.
	 */
	public static int[] actorRecordOffsets;
	/**
	 * Four shorts per scene actor, read from fixed positions inside its record.
	 */
	public static short[] actorBoxOffsets;
	/**
	 * Cutscene tables from the scene: length, track count, actor id per track and ten bytes per
	 * keyframe.
	 */
	public static int cutsceneCount;
	public static short[] cutsceneLengths;
	public static short[] cutsceneActorCounts;
	public static short[][] cutsceneActorIds;
	public static byte[][][] cutsceneKeyframes;
	public static int cutsceneIndex;
	public static int cutsceneFrame;
	public static boolean cutscenePlaying;
	public static boolean cutscenePaused;
	public static boolean cutsceneSkip;
	/**
	 * Images shared by all animations, indexed by image id as in Assets.imageNames.
	 */
	public static Image[] animImages;
	/**
	 * Animations read from /a.bin on demand and indexed by animation id; animationFlags keeps each
	 * one's flags.
	 */
	public static Sprite[] animations;
	public static int animationCount;
	public static int[] animationFlags;
	/**
	 * Lazy cache of UI images by id, sized to ImagePaths.paths; getImage fills an entry and
	 * clearImage or releaseImage empties it.
	 */
	public static final Object[] imageCache;
	/**
	 * Pool of actorCapacity units: scene actors take the first slots, and pooled spawns are taken
	 * from the top end until renderScene moves them down into the live range.
	 */
	public static Unit[] actors;
	/** 需要绘制的实体 */
	public static Unit[] visibleActors;
	/** 需要绘制的实体数 */
	public static int visibleCount;
	/** 场景实体数量 */
	public static int actorCount;
	/**
	 * Length of actors and visibleActors, set to 240.
	 */
	public static int actorCapacity;
	/**
	 * Lowest slot taken by a pending pooled spawn; spawnActor lowers it and renderScene raises it
	 * again.
	 */
	public static int freeSlot;
	/** 记录场景实体数量 */
	public static int pendingActorCount;
	/**
	 * Six-byte entry table of the last pack opened by openPackEntry; packEntrySize reads it, so it
	 * must run before the table is set to null.
	 */
	public static byte[] packIndex;
	public static int packEntryCount;
	/**
	 * One MIDI player per /sd.bin entry, created on demand; the array is sized by the first
	 * playSound with audio on.
	 */
	public static Player[] audioPlayers;
	/**
	 * Whether audio may play; toggled by the sound prompt, the title menu and the game menu.
	 */
	public static boolean soundOn;
	/**
	 * Track playSound last asked for and its loop count, kept so menus and dialogs can resume it;
	 * both are -1 after a closing stop.
	 */
	public static int currentSoundId;
	public static int currentLoopCount;
	/**
	 * Time of the last sound load or stop; playSound waits 100 ms when a start would follow it
	 * more closely.
	 */
	public static long lastPlayTime;
	/**
	 * Key bitmasks for the current tick: held, newly pressed and newly released, computed by
	 * updateKeys.
	 */
	public static int keyHeldBits;
	public static int keyPressedBits;
	public static int keyReleasedBits;
	/**
	 * Key pressed a second time within four ticks, set for one tick.
	 */
	public static int doubleTapKey;
	public static int lastTapKey;
	public static int tapFrames;
	/**
	 * Live key bitmask kept by the key callbacks; each change is queued so the game thread sees
	 * every transition.
	 */
	public static int heldKeys;
	/**
	 * Ring buffer of key bitmasks passed from the event thread to the game thread.
	 */
	public static int[] keyQueue;
	public static int queueHead;
	public static int queueTail;
	/**
	 * Entries of the purchase menu in state 29.
	 */
	public static final String[] menuItems;
	public static int menuCursor;
	/**
	 * Purchase stages, stored in record store LT_SMS; entries 0 to 3 belong to onMenuAction cases
	 * 0 to 3.
	 */
	public static int[] progress;
	/**
	 * Saved and loaded with the game; onMenuAction case 0 clears it on its later stages.
	 */
	public static boolean dialogOpen2;
	/** Purchase offer texts shown before sending the SMS */
	public static final String[] dialogTexts2;
	/**
	 * Canvas that shows the purchase texts from dialogTexts2 and reports back through
	 * onDialogResult.
	 */
	public SmsSendCanvas dialog2;

	static {
		// font must be set before charWidth and lineHeight are measured from it below.
		font = smallFont;
		// The pixel width of one full-width CJK glyph in the small font, which centred tips take
		// as the width of every character.
		charWidth = font.charWidth('中');
		// Example: with a 12 px CJK glyph and a 12 px font height, lines are 14 px apart; when the
		// two differ, the font height is used as is.
		lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
		mapCount = 60;
		itemIconIds = new int[] { 12, 13, 20, 21, 22, 23, 24, 25, 26, 27, 14, 15,
				16, 17, 18, 19 };
		// -1 in both means no position is pending, so initLevel keeps the leader where the scene
		// places it.
		savedPosX = -1;
		savedPosY = -1;
		gold = 0;
		mainMenuItems = new String[] { "加入江湖", "再战天下", "声音", "帮助", "关于", "隐归山林" };
		// mapCount must be assigned before this line, because it sets the row count (60).
		// Each row stays null until something fills it.
		hiddenActors = new int[mapCount][];
		gameMenuRows = 6;
		// Integer division: 96 / 6 = 16. A gameMenuRows that does not divide 96 evenly drops the
		// remainder.
		gameMenuRowHeight = 96 / gameMenuRows;
		gameMenuX = 86;
		gameMenuY = 90;
		gameMenuCursor = 0;
		inMenuMode = false;
		menuNames = new String[] { "状态", "技能", "物品", "任务", "天书" };
		// Entries are created later by initLevel for a new game or by loadGame, so no menu code
		// may run before one of them.
		party = new UnitStats[3];
		memberLevels = new int[] { 1, 1, 1 };
		currentPlayer = 0;
		equipCursor = 0;
		equipSlotCount = 5;
		// Each row has equipSlotCount (5) entries; for member 0, slot 0 takes kind 4 and slot 4
		// kind 0.
		equipSlotKinds = new int[][] {
				{ 4, 1, 5, 6, 0 },
				{ 7, 2, 8, 9, 0 },
				{ 7, 3, 8, 9, 0 } };
		skillMember = 0;
		usableSkillCount = 0;
		skillListCursor = 0;
		questRows = 6;
		questRowHeight = 35;
		detailLineHeight = 25;
		detailWidth = 160;
		detailHeight = 173;
		// 400 script variables; resetScriptVars sets entries 0 and 1 to 1, and updateTaskFlags
		// uses one entry per quest from index 3 on.
		scriptVars = new short[400];
		// -1 marks that no script is running.
		scriptIndex = -1;
		commandIndex = -1;
		scriptRunning = false;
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
		// Starts true so no dialogue counts as pending.
		messageDone = true;
		// These four layout values read lineHeight, so they must stay after it in this block. With
		// lineHeight 14, messageBoxHeight = 43, messageNameY = 265, messageTextY = 278 and
		// popupTextY = 134.
		messageBoxHeight = lineHeight * 2 + 15;
		messageNameY = 320 - messageBoxHeight - lineHeight + 2;
		messageTextY = 320 - messageBoxHeight + 1;
		popupTextY = 148 - lineHeight;
		// With fadeDone set and fadeMode -1, drawFade draws nothing until startFade runs.
		fadeDone = true;
		fadeMode = -1;
		// Four diagonal pairs in turn: (-2,-2), (2,-2), (2,2), (-2,2).
		dirX = new int[] { -2, 2, 2, -2 };
		dirY = new int[] { -2, -2, 2, 2 };
		// Row 1 holds kinds 10 and 11, row 2 kinds 12, 14 and 15.
		groupTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
				{ 10, 11 }, { 12, 14, 15 } };
		inventory = new ItemList();
		activeBag = new ItemList();
		recipeBook = new ItemList();
		hasBounds = false;
		cameraBounds = new short[4];
		// The back buffer is on; with it off, paintMap would draw every tile straight to the
		// screen each frame.
		useBackBuffer = true;
		// A clock seed gives a different random sequence per launch.
		random = new Random(System.currentTimeMillis());
		imageCache = new Object[ImagePaths.paths.length];
		// 240 slots, which the scene actors plus pooled spawns must fit into.
		actorCapacity = 240;
		currentSoundId = 0;
		// A loop count of -1 makes Player.setLoopCount repeat the track until it is stopped.
		currentLoopCount = -1;
		// 32 slots, of which queueKey can fill 31, because one stays empty to tell a full queue
		// from an empty one.
		keyQueue = new int[32];
		menuItems = new String[] { "购买金钱", "购买等级", "购买大礼包" };
		// Zeros until loadProgress reads LT_SMS.
		progress = new int[4];
		dialogOpen2 = false;
		// Message texts for the purchase dialogs, picked by index in handleShopInput, renderScene
		// and updateMenu.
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

	public static GameCanvas getMain(){
		// Static helpers such as useItem reach the instance through the canvas stored in Main.
		return Main.gameCanvas;
	}

	public GameCanvas(Main main) {

		// The SMS canvas gets this canvas so it can report back through onDialogResult.
		this.game=main;
		// Sized 240x320, the screen that the 320-px layout constants above are laid out for.
		dialog2=new SmsSendCanvas(game,this,"sms",240,320);
		// Flags 2 and 4 with no loading screen: the run loop's first pass releases state 0, sets
		// up state 2 and commits it, so the sound prompt is the first screen.
		enter(2, 6, null);
		this.setFullScreenMode(true);
		// The stored purchase stages are read before the game thread starts.
		loadResources();
		// The game loop runs on its own thread, while keyPressed, keyReleased and paint come from
		// the system's event thread.
		new Thread(this).start();
	}

	/** Checks whether the "LT" record store already holds a saved game. */
	private static boolean hasSaveRecord() {
		try {
			// false as the second argument opens without creating, so a missing store throws and
			// counts as no save.
			RecordStore rs = RecordStore.openRecordStore("LT", false);
			boolean saved = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return saved;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 保存游戏; false when the record could not be written
	 */
	private boolean saveGame()
	{
		RecordStore rs = null;
		try{
			// This runs first so that hiddenActors[currentMap] reflects the current map before the
			// grid rows are written.
			recordHiddenActors();
			
			rs = RecordStore.openRecordStore("LT", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			// Record layout in order: map, leader x and y, gold, then per member level, inParty,
			// HP, energy, exp and equipment ids, then inventory, quests, recipe flags, script
			// variables, hidden-actor rows and dialogOpen2; loadGame reads it in the same order.
			dos.writeInt(currentMap);
			
			// Unit.leader must exist here, so a save can only be written while a level is loaded.
			dos.writeInt(Unit.leader.posX);
			dos.writeInt(Unit.leader.posY);
			dos.writeInt(gold);

			for (int i = 0; i < memberLevels.length; i++)
			{
				dos.writeInt(memberLevels[i]);
				
				UnitStats cur = party[i];
				dos.writeBoolean(cur.inParty);
				dos.writeInt(cur.currentHp);
				dos.writeInt(cur.energy);
				dos.writeInt(cur.exp);
				
				// The slot count is a short, followed by one short id per slot; an empty slot's
				// item has id -1, which loadGame skips.
				dos.writeShort(cur.equipment.count);
				
				for (int j = 0; j < cur.equipment.count; j++)
				{
					dos.writeShort(cur.equipment.items[j].id);
				}
			}
			{
				dos.writeShort(inventory.count);
				
				for (int i = 0; i < inventory.count; i++)
				{
					Item item = inventory.items[i];
					dos.writeShort(item.id);
					// The stack size is written as a single byte.
					dos.writeByte(item.count);
				}
			}
			{
				dos.writeShort(quests.length);
				
				for (int i = 0; i < quests.length; i++)
				{
					Quest info = quests[i];
					dos.writeBoolean(info.accepted);
					dos.writeBoolean(info.completed);
					dos.writeByte(info.kind);
					dos.writeInt(info.progress);
					// Per quest: accepted, completed, kind byte, progress int and target id short,
					// 9 bytes in all.
					dos.writeShort(info.targetId);
				}
			}
			dos.writeShort(recipeBook.count);
			{
				for (int i = 0; i < recipeBook.count; i++)
				{
					// Only each recipe's unlocked flag is stored; loadGame matches the flags to
					// recipeBook by position.
					dos.writeBoolean(recipeBook.items[i].unlocked);
				}
			}
	
			dos.writeShort(scriptVars.length);
			for (int i = 0; i < scriptVars.length; i++)
			{
				dos.writeShort(scriptVars[i]);
			}
			// Grid rows are written only for maps below mapCount, and loadGame reads the same
			// count, so mapCount must be equal at save and at load.
			for (int i = 0; i < mapCount; i++)
			{
				if(hiddenActors[i] != null){
					dos.writeInt(hiddenActors[i].length);
					for (int j = 0; j < hiddenActors[i].length; j++)
					{
						dos.writeInt(hiddenActors[i][j]);
					}
				} else {
					// 无记录的标记
					dos.writeInt(10000);
				}
			}

			dos.writeBoolean(dialogOpen2);

			byte[] array = bos.toByteArray();
			
			// The store holds one record with id 1, which later saves overwrite.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, array, 0, array.length);
			else
				rs.addRecord(array, 0, array.length);
				
			dos.close();
			// An exception while opening, writing or storing is caught below and reported as
			// false.
			return true;
		} catch (Exception e){
			return false;
		} finally {
			if (rs != null)
			{
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 载入游戏
	 */
	private static void loadGame()
	{
		DataInputStream dis = null;
		RecordStore rs = null;
		
		try{
			// With no store, openRecordStore throws and the catch prints it; every field then
			// keeps its current value.
			rs = RecordStore.openRecordStore("LT", false);
			
			// A failure part way leaves the fields read so far with saved values and the rest
			// unchanged.
			byte[] array = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(array);
			dis = new DataInputStream(bis);
			
			currentMap = dis.readInt();
			
			// The leader's position is loaded into savedPosX and savedPosY, not applied here.
			// initLevel moves the leader only when both differ from -1.
			savedPosX = dis.readInt();
			savedPosY = dis.readInt();
			
			gold = dis.readInt();
			
			for (int i = 0; i < memberLevels.length; i++)
			{
				memberLevels[i] = dis.readInt();
				// A fresh UnitStats is built for each member before the saved fields are applied
				// to it.
				party[i] = new UnitStats();
				party[i].initialize(i, memberLevels[i]);
				
				UnitStats cur = party[i];
				cur.inParty = dis.readBoolean();
				cur.currentHp = dis.readInt();
				cur.energy = dis.readInt();
				cur.exp = dis.readInt();
				
				int equipCount = dis.readShort();
				
				for (int j = 0; j < equipCount; j++)
				{
					int itemId = dis.readShort();
					
					// Ids other than -1 index goods, so the save only fits the goods table it was
					// written with.
					if (itemId != -1)
						cur.equipment.setAt(goods[itemId], j);
				}
				
				// initialize runs a second time, once the slots hold the saved equipment.
				party[i].initialize(i, memberLevels[i]);
			}
			{
				inventory.clear();
				inventory = new ItemList();
				int size = dis.readShort();
				
				for (int i = 0; i < size; i++)
				{
					int itemId = dis.readShort();
					int quantity = dis.readByte();
					
					// Stacks are rebuilt one unit at a time: a stored count of 3 calls addById
					// three times.
					for (int j = 0; j < quantity; j++)
						inventory.addById(itemId);
				}
			}

			{
				int size = dis.readShort();
				
				// size comes from the record and indexes quests directly, so it must not exceed
				// quests.length. The same holds for recipeBook and scriptVars below.
				for (int i = 0; i < size; i++)
				{
					Quest info = quests[i];
					info.accepted = dis.readBoolean();
					info.completed = dis.readBoolean();
					info.kind = dis.readByte();
					info.progress = dis.readInt();
					info.targetId = dis.readShort();
				}
			}

			{
				int size = dis.readShort();
				
				for (int i = 0; i < size; i++)
				{
					Item cur = recipeBook.items[i];
					cur.unlocked = dis.readBoolean();
				}
			}

			int size = dis.readShort();
			
			for (int i = 0; i < size; i++)
			{
				scriptVars[i] = dis.readShort();
			}
			
			for (int i = 0; i < mapCount; i++)
			{
				int rowLength = dis.readInt();
				if(rowLength != 10000){
					// Maps marked 10000 are skipped, so their row keeps what it held before the
					// load instead of becoming null.
					hiddenActors[i] = new int[rowLength];
					for (int j = 0; j < hiddenActors[i].length; j++)
					{
						hiddenActors[i][j] = dis.readInt();
					}
				}
			}

			dialogOpen2 = dis.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dis != null)
			{
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
			if (rs != null)
			{
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 重置剧情变量
	 */
	private static void resetScriptVars()
	{
		// Entries 0 and 1 start at 1 and the rest at 0; updateTaskFlags copies entry 1 into a
		// quest's slot as its done mark.
		scriptVars[0] = 1;
		scriptVars[1] = 1;
		scriptVars[2] = 0;
		for (int i = 3; i < scriptVars.length; i++)
		{
			scriptVars[i] = 0;
		}
	}

	/**
	 * 进入界面时的初始化
	 */
	private void initState(int state)
	{
		// Called by updateLoading when enter was given flag 4; states with no case need no set-up.
		switch (state)
		{
		case 1:
			{
				// drawLogo draws images 41 and 50; image 7 is loaded with them.
				getImage(41);
				getImage(50);
				getImage(7);
				return;
			}
		case 4:
			initTitle();
			return;
		case 5:
			showPage(loadLines("/help.txt")[1], false, false, null);
			break;
		case 6:
			showPage(loadLines("/help.txt")[0], false, false, null);
			return;
		case 10:
			initLevel();
			return;
		case 12:
			// Each entry into the game menu starts on the first tab.
			currentTab = 0;
			return;
		case 13:
			{
				getImage(58);
				getImage(32);
				return;
			}
		case 14:
			{
				getImage(58);
				getImage(31);
				return;
			}
		case 15:
			currentPlayer = 0;
			return;
		case 16:
			equipCursor = 0;
			return;
		case 18:
			skillMember = 0;
			return;
		case 19:
			prepareSkillList();
			return;
		case 20:
			// Kinds 10 to 15 are the usable items, shown 5 rows per page.
			openMenu(inventory.filterByTypes(new int[]{10, 11, 12, 13, 14, 15}), 5, 25);
			return;
		case 24:
			{
				// questCursor must still point into questList from the quest menu.
				Quest record = (Quest)questList.elementAt(questCursor);
				// Wrapped 30 px narrower than the detail box, breaking at '^'.
				detailLines = wrapText(record.content, font, detailWidth - 30, '^');
				return;
			}
		case 27:
			initShop();
			return;
		case 28:
			startBattle();
			return;
		default:
			break;
		}
	}

	/**
	 * 离开界面时释放资源
	 */
	private void releaseState(int state)
	{
		// Called by updateLoading for the previous state when enter was given flag 2; each case
		// drops what initState or the state itself loaded.
		switch (state)
		{
		case 1:
			clearImage(41);
			clearImage(50);
			clearImage(7);
			break;
		case 4:
			releaseTitle();
			break;
		case 5:
		case 6:
			hidePage();
			break;
		case 10:
			releaseLevel();
			break;
		case 13:
			clearImage(58);
			clearImage(32);
			break;
		case 14:
			clearImage(58);
			clearImage(31);
			break;
		case 28:
			// The camera snaps back to the leader, because startBattle moved it to 0,0.
			scene.finish();
			scene = null;
			setCameraTarget(Unit.leader, true);
			break;
		default:
			break;
		}
		// Runs for every released state, listed or not.
		System.gc();
	}

	/**
	 * 主菜单初始化
	 */
	private void initTitle()
	{
		animStep = 0;
		getImage(58);
		getImage(10);
		getImage(11);
		getImage(8);
		getImage(9);
		getImage(28);
		getImage(38);
		getImage(39);
		getImage(51);
		getImage(34);
		// Track 0 loops until stopped.
		playSound(0, -1);
	}

	private static void releaseTitle()
	{
		clearImage(58);
		clearImage(10);
		clearImage(11);
		clearImage(8);
		clearImage(9);
		clearImage(28);
		clearImage(38);
		clearImage(39);
		clearImage(51);
		clearImage(34);
	}

	/**
	 * 主菜单绘制
	 */
	private void paintTitle(Graphics g)
	{
		// Background image, menu frame, the selected label and, on entry 2, the sound on/off tile.
		fillScreen(g, 0x000000);
		g.drawImage(getImage(58), 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(getImage(51), 60, 269, Graphics.LEFT | Graphics.TOP);
		// Label menuIndex is a 66 by 17 tile cut from image 38.
		drawTile(g, menuIndex, getImage(38), 87, 276, 0, Graphics.LEFT | Graphics.TOP, 66, 17);
		if (menuIndex == 2)
		{
			// Tile 0 when sound is on, 1 when it is off.
			drawTile(g, soundOn ? 0 : 1, getImage(39), 136, 276, 0, Graphics.LEFT | Graphics.TOP, 15, 17);
		}
		if (animStep < 28)
			animStep++;
	}

	/**
	 * 主菜单输入
	 */
	private void handleTitleInput()
	{
		// Input is ignored until paintTitle has counted animStep up to 28, one step per painted
		// frame.
		if (animStep < 28)
			return;
		
		// Bit 4 is up and bit 8 down, as mapKeyCode returns them; the cursor does not wrap.
		if (isKeyPressed(4))
		{
			if (menuIndex > 0)
			{
				menuIndex--;
				return;
			}
		}
		else if (isKeyPressed(8))
		{
			if (menuIndex < mainMenuItems.length - 1)
			{
				menuIndex++;
				return;
			}
		}
		else if (isKeyPressed(176))
		{
			// 176 combines bits 128, 32 and 16: the 5 key and the two soft-key codes mapKeyCode
			// recognises.
			switch (menuIndex)
			{
			case 0:
				newGamePending = true;
				loadDataPending = true;
				resetWorldPending = true;
				// Flags 7: loading screen, release of the title and initLevel for state 10.
				enter(10, 7, null);
				return;
			case 1:
				// With no save, continue falls back to a new game.
				if (hasSaveRecord())
					loadSavePending = true;
				else
					newGamePending = true;
				resetWorldPending = true;
				loadDataPending = true;
				enter(10, 7, null);
				return;
			case 2:
				// Turning sound on restarts track 0, first setting currentSoundId back to 0 if a
				// closing stop left it at -1.
				soundOn = !soundOn;
				if (soundOn)
				{
					if (currentSoundId == -1)
						currentSoundId = 0;
					playSound(0, -1);
					return;
				}
				stopCurrentSound();
				return;
			case 3:
				enter(6, 4, null);
				return;
			case 4:
				enter(5, 4, null);
				return;
			case 5:
				// run sees the flag on its next pass and leaves the loop.
				quitRequested = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 游戏初始化
	 */
	private void initLevel()
	{
		// The data tables are read only when the title asks for it; map changes through gotoScene
		// skip this and keep them.
		if (loadDataPending)
		{
			loadGoods();
			loadTasks();
			// recipeBook is emptied first, because fillRecipeBook appends.
			recipeBook.clear();
			fillRecipeBook();
			loadSkills();
			loadNpcSkills();
			loadTexts();
		}
		// The save is read before initWorldData and before the map is built, because loadScene
		// and loadMap use currentMap.
		if (loadSavePending)
		{
			loadGame();
		}
		if (resetWorldPending)
		{
			initWorldData();
		}
		// A new game resets progress after any load. party.length must not exceed the 3 entries of
		// memberLevels.
		if (this.newGamePending)
		{
			currentMap = 0;
			savedPosX = -1;
			savedPosY = -1;
			// A fresh array replaces any levels a load just read.
			memberLevels = new int [3];
			memberLevels[0] = 1;
			memberLevels[1] = 1;
			memberLevels[2] = 1;
			resetScriptVars();
			gold = 0;
			
			for (int i = 0; i < party.length; i++)
			{
				party[i] = new UnitStats();
				party[i].initialize(i, memberLevels[i]);
			}
			// Only member 0 starts in the party, at full HP and energy.
			setMemberActive(0, true);
			inventory.clear();
			// A new game forgets every map's hidden actors.
			hiddenActors = new int[mapCount][];
		}
		waitMillis(100);
		// The pool is rebuilt before the scene is read, since actors[i].load below fills these
		// units.
		createActorPool();
		// The scene entry for currentMap is read whole into sceneBytes before any part is parsed.
		loadScene(currentMap);

		// Each parser returns the offset just past its section, so the three must run in this
		// order.
		int cutscenesStart = parseSceneHeader();
		int scriptsStart = parseCutscenes(cutscenesStart);
		readScripts(scriptsStart);
		for (int i = 0; i < sceneAnimIds.length; i++)
		{
			final short animId = sceneAnimIds[i];
			// Each scene animation is read from /a.bin; the loop below then loads images for the
			// same ids.
			loadAnimation(animId);
		}
		waitMillis(50);
		for (int i = 0; i < sceneAnimIds.length; i++)
		{
			final short animId = sceneAnimIds[i];
			loadAnimationImages(animId, false);
		}
		waitMillis(50);
		// Map data comes from entry currentMap of /p0.bin; initMapLayout reads these tables, so it
		// runs after.
		loadMap(0, currentMap);
		initMapLayout();
		// parseSceneHeader set actorCount to sceneActorCount; both counts restart at 0 and the
		// loop below counts the actors back in.
		visibleCount = 0;
		actorCount = 0;
		
		// 从战斗返回时保留 savedActorFlags
		if (lastScreenState != 28)
		{
			savedActorFlags = new int[sceneActorCount];
			respawnTimers = new int[sceneActorCount];
			for (int i = 0; i < sceneActorCount; i++)
			{
				savedActorFlags[i] = -1;
				respawnTimers[i] = 0;
			}
		}
		
		// 加载人物
		for (int i = 0; i < sceneActorCount; i ++)
		{
			actors[i].load(i);
			actors[i].assignLeader();
			
			// Kind 2 actors are not restored from savedActorFlags, even after a battle.
			if (savedActorFlags[i] != -1 && actors[i].kind != 2)
			{
				// 应用记录的状态
				actors[i].flags = savedActorFlags[i];
				actors[i].posX = savedActorXs[i];
				actors[i].posY = savedActorYs[i];
				actors[i].groundY = actors[i].posY;
			}
			else if (actors[i].kind == 67 && hiddenActors[currentMap] != null)
			{
				// 恢复已记录的标记
				for (int ii = 0; ii < hiddenActors[currentMap].length; ii++)
				{
					// Matching indices get flag 16 again, the flag recordHiddenActors looked for
					// when the map was left.
					if (i == hiddenActors[currentMap][ii])
					{
						actors[i].setFlag(16, true);
					}
				}
			}

			// Flag 16 is one of the bits collectDrawable rejects, so restored hidden actors are
			// not drawn.
			collectDrawable(i);
			actorCount += 1;
		}
		// A pending position from a save or gotoScene overrides the leader's scene position, and
		// groundY follows the new y.
		if (savedPosX != -1 && savedPosY != -1)
		{
			Unit.leader.posX = savedPosX;
			Unit.leader.posY = savedPosY;
			Unit.leader.groundY = Unit.leader.posY;
		}
		setCameraTarget(Unit.leader, true);
		// Non-pooled, so it takes no pool slot and is not counted in actorCount.
		popupSprite = spawnActor(3, 0, false);
		// paint fills the frame black while clearScreen is set, so the level stays hidden until
		// startFade (script command 11) clears it.
		clearScreen = true;
		// All four pending flags are cleared so a later entry into state 10 does not repeat them.
		this.newGamePending = false;
		loadSavePending = false;
		loadDataPending = false;
		resetWorldPending = false;
	}
	
	/**
	 * Run once when a game starts or is continued, after any save is read: nothing of an earlier
	 * game in this session, neither a script left running nor its camera, carries over.
	 */
	private static void initWorldData()
	{
		stopScript();
		resetCamera();
	}

	private static void releaseLevel()
	{
		// popupSprite and the leader go first; the scene tables, animations, actor pool and map
		// follow.
		popupSprite = null;
		cutscenePlaying = false;
		Unit.leader = null;
		resetCamera();
		
		clearSceneHeader();
		clearCutscenes();
		clearAnimations();
		// Resets every pool slot up to actorCapacity, not only the live ones.
		resetActors();
		clearMapDataTables();
		releaseMapData();
		stopScript();

		System.gc();
	}

	/**
	 * 记录当前地图上带标记的实体
	 */
	private static void recordHiddenActors()
	{
		// First pass counts and second pass fills, so the row is exactly as long as the marked
		// actors; markers on actors 4 and 9 give {4, 9}.
		int hiddenCount = 0;
		for (int i = 0; i < sceneActorCount; i++)
			if (actors[i].kind == 67 && actors[i].hasFlag(16))
				hiddenCount++;
		
		// Replaces the row for currentMap, so it must run before currentMap changes.
		hiddenActors[currentMap] = new int[hiddenCount];
		int idx = 0;
		for (int i = 0; i < sceneActorCount; i++)
        	if (actors[i].kind == 67 && actors[i].hasFlag(16))
        	{
        		hiddenActors[currentMap][idx++] = i;
        	}
	}

	/**
	 * 开始战斗
	 */
	private void startBattle()
	{
		int[][] enemies = null;
		if (battleType == 0)
		{
			// Random encounter. The loop redraws until cc entries fall inside the
			// encounterRange[0]..encounterRange[1] window, so at least one jobTable entry from index 3 on must
			// pass or the loop never ends.
			final int enemyCount = randomInRange(0, 2, 4);
			enemies = new int[enemyCount][3];
			int idx = 0;
			boolean go = true;
			while (go)
			{
				// The range starts at 3, so rows 0 to 2 are never drawn here.
				int id = randomInRange(0, 3, jobTable.length);
				FileEntry eData = jobTable[id];
				if (eData.minLevel >= encounterRange[0] && eData.maxLevel <= encounterRange[1])
				{
					enemies[idx][0] = eData.id;
					// The level is drawn from minLevel to maxLevel inclusive, hence the + 1.
					enemies[idx][1] = randomInRange(0, eData.minLevel, eData.maxLevel + 1);
					enemies[idx][2] = eData.spriteId;
					idx += 1;
				}
				if (idx >= enemyCount)
					go = false;
			}
		}
		else
		{
			// Fixed encounter: one enemy per battleEnemies entry, using the entry's own kind with
			// no random roll.
			enemies = new int[battleEnemies.length][3];
			for (int i = 0; i < enemies.length; i ++)
			{
				FileEntry eData = jobTable[battleEnemies[i]];
				enemies[i][0] = eData.id;
				// Fixed enemies always use their row's minLevel.
				enemies[i][1] = eData.minLevel;
				enemies[i][2] = eData.spriteId;
			}
		}
		// The battle is drawn with the camera at the origin.
		cameraY = 0;
		cameraX = 0;
		scene = new BattleScene();
		// getActiveMemberIndices lists the party in ascending index order.
		scene.start(this, battleBackground, getActiveMemberIndices(), enemies, battleType);
	}

	/**
	 * 处理游戏输入
	 */
	private void updateInput()
	{
		// Checked in priority order: pause, an open tip, the save prompt, then the current state
		// unless a load is running; one handler runs per tick.
		if (paused)
		{
			if (isKeyPressed(64))
			{
				paused = false;
				return;
			}
		}
		else if (tipOpen)
			updateTip();
		else if (saveDialogOpen)
			updateSaveDialog();
		else if (!loading)
		{
			switch (currentState)
			{
			case 1:
				return;
			case 2:
	    		// Sound prompt: key 32 goes to the title with sound on, key 64 with sound off.
	    		if (isKeyPressed(32))
	    		{
	    			enter(4, 6, null);
	    			soundOn = true;
	    			return;
	    		}
	    		if (isKeyPressed(64))
	    		{
	    			enter(4, 6, null);
	    			soundOn = false;
	    			return;
	    		}
				break;
			case 4:
				handleTitleInput();
				return;
			case 5:
			case 6:
				if (isKeyPressed(64))
				{
					// Help opened from the game menu goes back to the menu; opened from the title
					// it goes back to the title.
					if (inMenuMode)
					{
						enter(12, 2, null);
						return;
					}
					enter(4, 2, null);
					return;
				}
				break;
			case 10:
				handleMapInput();
				return;
			case 12:
				handleGameMenuInput();
				return;
			case 13:
			case 14:
				// States 13 and 14 go to the title on confirm.
				if (isKeyPressed(176))
				{
					enter(4, 6, null);
					return;
				}
				break;
			case 15:
				handlePartyListInput();
				return;
			case 16:
				handleDetailInput();
				return;
			case 17:
				handleEquipInput();
				return;
			case 18:
				handleSkillTabInput();
				return;
			case 19:
				handleSkillInput();
				return;
			case 20:
				handleItemMenuInput();
				return;
			case 21:
				handleUseItemInput();
				return;
			case 22:
				handleSkillUse();
				return;
			case 23:
				handleQuestMenuInput();
				return;
			case 24:
				handleQuestDetailInput();
				return;
			case 25:
				handleCraftMenuInput();
				return;
			case 26:
				handleCraftInput();
				return;
			case 27:
				handleShopInput();
				return;
			case 28:
				// Battle input goes to the scene object.
				scene.handleInput();
				return;
			case 29:
				updateMenu();
				break;
			default:
				break;
			}
		}
	}

	public final void paint(Graphics g)
	{
		// The same font is set for every frame, so string widths match wrapText's measurements.
		g.setFont(font);
		if (loading)
		{
			drawLoading(g);
			return;
		}
		if (paused)
		{
			fillScreen(g, 0x000000);
			//暂停字样
			g.setColor(0xffffff);
			int strWidth = g.getFont().stringWidth("暂停");
			// Centred: the left edge is half of 240 minus the text width.
			g.drawString("暂停", (240 - strWidth) >> 1, 160, Graphics.LEFT | Graphics.TOP);
			drawCancelIcon(g);
			return;
		}
		else if (saveDialogOpen)
		{
			paintSaveDialog(g);
			return;
		}
		
		switch (currentState)
		{
		case 1:
			drawLogo(g);
			break;
		case 2:
			fillScreen(g, 0x000000);
			drawSoundPromptIcon(g);
			drawConfirmIcon(g);
			drawCancelIcon(g);
			break;
		case 4:
			paintTitle(g);
			break;
		case 5:
		case 6:
			fillScreen(g, 0x000000);
			g.setColor(0xffffff);
			updatePage();
			drawPage(g);
			drawCancelIcon(g);
			break;
		case 10:
			// Quest done marks are refreshed before each map frame is drawn.
			updateTaskFlags();
			renderScene(g);
			break;
		case 12:
			paintGameMenu(g);
			break;
		case 13:
			g.drawImage(getImage(58), 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(getImage(32), 186, 0, Graphics.LEFT | Graphics.TOP);
			break;
		case 14:
			g.drawImage(getImage(58), 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(getImage(31), 186, 0, Graphics.LEFT | Graphics.TOP);
			break;
		case 15:
			paintPartyList(g);
			break;
		case 16:
			paintMemberDetail(g);
			break;
		case 17:
			paintEquipList(g);
			break;
		case 18:
			paintSkillTab(g);
			break;
		case 19:
			paintSkillList(g);
			break;
		case 20:
			drawItemMenu(g);
			break;
		case 21:
			drawUseItem(g);
			break;
		case 22:
			paintSkillUse(g);
			break;
		case 23:
			drawQuestMenu(g);
			break;
		case 24:
			drawQuestDetail(g);
			break;
		case 25:
			drawCraftMenu(g);
			break;
		case 26:
			drawCraft(g);
			break;
		case 27:
			drawShop(g);
			break;
		case 28: //Battle
			if (scene != null)
				scene.draw(g);
			break;
		case 29:
			drawMenu(g);
			break;
		default:
			break;
		}
		if (!inMenuMode)
		{
			// Overlays run only outside the menus, and fades advance once per paint rather than
			// per input tick.
			if (fadeActive)
			{
				updateFade();
				drawFade(g);
			}
			
			// From fadeLevel 10 on, and while clearScreen is set, the frame is blanked over
			// everything drawn above, before the message, list and flash layers.
			if (clearScreen || fadeLevel >= 10)
			{
				// 清屏
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}

			// Message, list and flash each update and then draw here, so they advance with painted
			// frames.
			if (messageOpen)
			{
				updateMessage();
				drawMessage(g);
			}
			if (listActive)
			{
				updateList();
				drawList(g);
			}
			if (flashActive)
			{
				drawFlash(g);
			}
		}
		// The tip is drawn last, over the menus as well as the map.
		if (tipOpen) //提示
			drawTip(g);
	}

	/**
	 * 将一个int转换为8位数的字符串
	 * @param num 数
	 */
	private static String padNumber(int num)
	{
		// Pads a non-negative value to eight digits, e.g. 1234 becomes 00001234; values of eight
		// digits or more come back unchanged.
		String result = String.valueOf(num);
		
		if (num < 10)
			result = new StringBuffer("0000000").append(result).toString();
		else if (num < 100)
			result = new StringBuffer("000000").append(result).toString();
		else if (num < 1000)
			result = new StringBuffer("00000").append(result).toString();
		else if (num < 10000)
			result = new StringBuffer("0000").append(result).toString();
		else if (num < 100000)
			result = new StringBuffer("000").append(result).toString();
		else if (num < 1000000)
			result = new StringBuffer("00").append(result).toString();
		else if (num < 10000000)
			result = new StringBuffer("0").append(result).toString();
		
		return result;
	}

	/**
	 * 场景
	 */
	private void renderScene(Graphics g)
	{
		// On map 6, once scriptVars[110] equals scriptVars[1], dialog2 is asked to start request 8
		// with text 7 and is shown only if startSend accepts; map 11 does the same with
		// scriptVars[122], request 13 and text 9.
		if (currentMap == 6 && scriptVars[110] == scriptVars[1]
				&& dialog2.startSend(8, dialogTexts2[7], 4, 0, -1, true))
			dialog2.showScreen(dialog2);
		if (currentMap == 11 && scriptVars[122] == scriptVars[1]
				&& dialog2.startSend(13, dialogTexts2[9], 4, 0, -1, true))
			dialog2.showScreen(dialog2);
		
		// The shake moves the origin before anything is drawn, so the whole scene shifts.
		if (shiftActive)
			drawShift(g);
		if (pendingActorCount > 0)
		{
			// Pending entities are folded in before any update, so they are updated and drawn in
			// this same frame. Afterwards actorCount has grown by pendingActorCount and
			// pendingActorCount is back to 0.
			for (int i = 0; i < pendingActorCount; i++)
			{
				// Example: actorCount 10, freeSlot 238 and two pending spawns: slot 10 takes the
				// unit at 238, slot 11 the unit at 239, and freeSlot ends at 240.
				int slot = i + actorCount;
				swapActors(actors, slot, freeSlot);
				actors[slot].index = slot;
				actors[freeSlot].clear();
				collectDrawable(slot);
				freeSlot++;
			}
			actorCount = actorCount + pendingActorCount;
			pendingActorCount = 0;
		}
		// Kind 2 actors in state 2 get tick here and again in the loop below, so twice per
		// frame.
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].kind == 2)
			{
				if (actors[i].getSequence()==2)
				{
					actors[i].tick();
				}
			}
		}
		// Every live actor ticks once here.
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].tick();
		}
		// Actors marked with flag 64 are removed after all ticks, not in the middle of them.
		for (int i = 0; i < actorCount; i++)
		{
			Unit a = actors[i];
			if (a.hasFlag(64))
				removeActor(a.index);
		}
		// Only the first visibleCount entries of visibleActors are sorted and drawn.
		sortSprites(visibleActors, visibleCount);
		// The camera eases after the actors have moved and before the map is drawn, so map and
		// sprites use the same cameraX and cameraY.
		updateCamera(false);
		paintMap(g);
		for (int i = 0; i < visibleCount; i++)
		{
			// Sprites are drawn in sorted order, later ones over earlier ones.
			visibleActors[i].draw(g);
		}	
		
		// Layer 2 is drawn over the sprites.
		drawForegroundLayer(g);
	}

	/**
	 * 地图上的按键处理
	 */
	private void handleMapInput()
	{
		// No map input while a cutscene or script runs, so menus cannot open in the middle of one.
		if (cutscenePlaying)
			return;
		
		if (scriptRunning)
			return;
		
		if (isKeyPressed(64))
		{
			// Key 64 opens the purchase menu of state 29.
			resetMenuSelection();
			clearKeys();
			return;
		}
		
		if (!scriptRunning)
		{
			if (isKeyPressed(32))//菜单
			{
				openGameMenu();
				clearKeys();
				return;
			}
			else if (isKeyPressed(16384))
			{
				// openPartyTab loads the menu assets and enters state 15; selectTab's enter then
				// replaces that target before loading ends. Bit 16384 is the 7 key and 32768 the 9
				// key.
				openPartyTab();
				currentTab = 3;
				selectTab(currentTab);
				return;
			}
			else if (isKeyPressed(32768))
			{
				openPartyTab();
				currentTab = 4;
				selectTab(currentTab);
				return;
			}
		}
	}
	
	/**
	 * 打开保存确认
	 */
	private static void showSaveDialog()
	{
		saveDialogOpen = true;
	}
	
	/**
	 * 关闭保存确认
	 */
	private static void hideSaveDialog()
	{
		saveDialogOpen = false;
	}
	
	/**
	 * 保存确认框
	 * @param g
	 */
	private void paintSaveDialog(Graphics g)
	{
		// Frame 4 of popupSprite, centred, is the box behind the prompt.
		popupSprite.frameTable.draw(g, popupSprite.frames, 120, 160, 4, false, false);
		g.setColor(0xffffff);
		int strWidth = g.getFont().stringWidth("是否保存?");
		// The text uses popupTextY, the same line as tips.
		g.drawString("是否保存?", ((240 - strWidth) >> 1), popupTextY, 0);
		drawConfirmIcon(g);
		drawCancelIcon(g);
	}
	
	/**
	 * 保存确认的按键处理
	 */
	private void updateSaveDialog()
	{
		// Confirm saves and closes; back only closes. Either way command 28, if running, moves on
		// once saveDialogOpen is false.
		if (isKeyPressed(176))
		{
			// The tip tells whether saveGame could write the record.
			boolean saved = saveGame();
			hideSaveDialog();
			showTip(saved ? "保存成功" : "保存失败");
		}
		else if (isKeyPressed(64))
		{
			hideSaveDialog();
		}
	}

    private void openGameMenu()
    {
        // Preload the images used by the menu screens
        getImage(5);
        getImage(4);
        getImage(35);
        getImage(36);
        getImage(52);
        getImage(43);
        getImage(42);
        getImage(6);
        getImage(37);
        getImage(3);

        for (int idx = 0; idx < itemIconIds.length; idx++) {
            getImage(itemIconIds[idx]);
        }

        inMenuMode  = true;
        gameMenuCursor        = 0;
        // Non-pooled actor of animation 4, so the menu leaves the map's actor pool alone.
        menuSprite = spawnActor(4, 0, false);

        // Flags 12 (bits 4 and 8): initState sets currentTab to 0 and the current sound stops;
        // with no release, the level stays loaded underneath.
        enter(12, 12, null);
    }

    private void closeGameMenu()
    {
        // Releases the same image set that openGameMenu loads, including the itemIconIds entries.
        clearImage(5);
        clearImage(6);
        clearImage(4);
        clearImage(35);
        clearImage(36);
        clearImage(52);
        clearImage(43);
        clearImage(42);
        clearImage(37);
        clearImage(3);

        for (int idx = 0; idx < itemIconIds.length; idx++) {
            clearImage(itemIconIds[idx]);
        }

        // Matches the spawnActor(4, ...) call made when the menu opened. menuSprite is nulled
        // afterwards and must not be drawn again.
        unloadAnimationImages(4);

        menuSprite = null;
        inMenuMode  = false;

        // Resumes the map's track with its stored loop count.
        playSound(currentSoundId, currentLoopCount);
        // Collect quests are recounted, since items may have changed in the menus.
        refreshTaskCounts();

        // Flag 2 only: releaseState has no case for the menu states, and without flag 4 initLevel
        // does not run, so the map resumes as it was.
        enter(10, 2, null);
    }

    private void handleGameMenuInput()
    {
        // The cursor stays on the rows, in 0 to gameMenuRows - 1.
        if (isKeyPressed(4)) {
            if (gameMenuCursor > 0) {
                gameMenuCursor--;
            }
        } else if (isKeyPressed(8)) {
            if (gameMenuCursor < gameMenuRows - 1) {
                gameMenuCursor++;
            }
        } else if (isKeyPressed(176)) {
            switch (gameMenuCursor) {
                case 0:
                    // Row 0 opens the status tab.
                    openPartyTab();
                    break;
                case 1:
                    closeGameMenu();
                    clearKeys();
                    break;
                case 2:
                    // Toggles the on/off tile that paintGameMenu draws on row 2.
                    soundOn = !soundOn;
                    break;
                case 3:
                    enter(6, 4, null);
                    break;
                // closeGameMenu already calls enter(10, 2, null); the enter call here comes after
                // it.
                case 4:
                    closeGameMenu();
                    enter(4, 15, null);
                    // Called here directly: when enter ran, currentState was still 12, so loading
                    // releases state 12 rather than the level.
                    releaseLevel();
                    break;
                case 5:
                    quitRequested = true;
                    break;
            }
        } else if (isKeyPressed(64)) {
            closeGameMenu();
            clearKeys();
        }
    }

    private void paintGameMenu(Graphics graphics)
    {
        // menuSprite only exists in menu mode.
        if (!inMenuMode) {
            return;
        }

        // The map's foreground layer is drawn first and the menu panel over it.
        drawForegroundLayer(graphics);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 13, false, false);

        for (int idx = 0; idx < gameMenuRows; idx++) {
            // Rows are gameMenuRowHeight + 10 px apart. With gameMenuY 90 and gameMenuRowHeight 16,
            // row 2 is drawn at y 142.
            drawTile(graphics, idx, getImage(5),
                gameMenuX, gameMenuY + idx * (gameMenuRowHeight + 10), 0, Graphics.LEFT | Graphics.TOP, 67, gameMenuRowHeight);

            // Row 2 also shows soundOn as tile 0 (on) or tile 1 (off), 50 px right of the row
            // start.
            if (idx == 2) {
                drawTile(graphics, soundOn ? 0 : 1, getImage(6),
                    gameMenuX + 50, gameMenuY + idx * (gameMenuRowHeight + 10), 0, Graphics.LEFT | Graphics.TOP, 16, 16);
            }
        }

        // The cursor image sits left of the selected row and a mirrored copy (transform 2) to its
        // right.
        graphics.drawImage(getImage(36),
            gameMenuX - 12 - 5, gameMenuY + gameMenuCursor * (gameMenuRowHeight + 10), Graphics.LEFT | Graphics.TOP);
        drawSprite(graphics, getImage(36), 12, 15,
            gameMenuX + 67 + 5, gameMenuY + gameMenuCursor * (gameMenuRowHeight + 10), 2);

        drawSelectIcon(graphics);
        drawBackIcon(graphics);
    }

    public static void drawSprite(Graphics graphics, Image image,
                                  int imgW, int imgH, int posX, int posY, int transform)
    {
        // Draws the top-left imgW by imgH region with the given transform, anchored at its top
        // left; the scroll arrows use transform 1 to flip the up arrow into a down arrow.
        graphics.drawRegion(image, 0, 0, imgW, imgH, transform, posX, posY, Graphics.LEFT | Graphics.TOP);
    }

    private void selectTab(int tab)
    {
        // The left and right keys of every tab call this with the new currentTab; tab 3 also
        // scrolls the quest list back to its top.
        switch (tab) {
            case 0:
                openPartyTab();
                break;
            case 1:
                openSkillTab();
                break;
            case 2:
                openItemMenu();
                break;
            case 3:
                questTop     = 0;
                questCursor  = 0;
                openQuestMenu();
                break;
            case 4:
                openCraftMenu();
                break;
        }
    }

    /**
     * Sets the inParty flag and also refills HP and energy, whichever value is passed.
     */
    private static void setMemberActive(int memberIndex, boolean value)
    {
        party[memberIndex].inParty = value;
        party[memberIndex].restoreHp();
        party[memberIndex].restoreEnergy();
    }

    /**
     * Two passes: the first sizes the array and the second fills it with indices of party members,
     * in ascending order. If no member is in the party, it returns an empty array.
     */
    private static int[] getActiveMemberIndices()
    {
        int count = 0;

        for (int idx = 0; idx < party.length; idx++) {
            if (party[idx].inParty) {
                count++;
            }
        }

        // With members 0 and 2 in the party, the result is {0, 2}.
        int[] result = new int[count];
        int pos = 0;

        for (int idx = 0; idx < party.length; idx++) {
            if (party[idx].inParty) {
                result[pos++] = idx;
            }
        }

        return result;
    }

    /**
     * Same preload as openGameMenu except image 3, but it enters state 15 instead of 12.
     */
    private void openPartyTab()
    {
        getImage(5);
        getImage(4);
        getImage(35);
        getImage(36);
        getImage(52);
        getImage(43);
        getImage(42);
        getImage(6);
        getImage(37);

        for (int idx = 0; idx < itemIconIds.length; idx++) {
            getImage(itemIconIds[idx]);
        }

        inMenuMode  = true;
        gameMenuCursor        = 0;
        menuSprite = spawnActor(4, 0, false);

        // Flag 4 only: initState(15) sets currentPlayer to 0.
        enter(15, 4, null);
    }

    private void closePartyTab()
    {
        enter(12, 4, null);
    }

    private void paintPartyList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 2, false, false);

        // Tab header: tile currentTab of image 4, each 35 by 18, 42 px apart from x 20.
        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        // Rows are 81 px apart; a member not in the party leaves the row empty.
        for (int idx = 0; idx < party.length; idx++) {
            if (!party[idx].inParty) continue;

            // The selected member is drawn 6 px further left with marker image 37 below.
            if (idx == currentPlayer) {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, Graphics.LEFT | Graphics.TOP);
            } else {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        // Gold as eight glyphs, 4 px wide with 1 px spacing.
        drawNumber(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handlePartyListInput()
    {
        boolean found = false;

        if (isKeyPressed(4)) {
            // Wraps around the member list until it reaches one with inParty set. At least one
            // member must be in the party, or this loop never ends.
            while (!found) {
                currentPlayer--;
                if (currentPlayer < 0) {
                    currentPlayer = party.length - 1;
                }
                if (party[currentPlayer].inParty) found = true;
            }
        } else if (isKeyPressed(8)) {
            while (!found) {
                currentPlayer++;
                if (currentPlayer > party.length - 1) {
                    currentPlayer = 0;
                }
                if (party[currentPlayer].inParty) found = true;
            }
        } else if (isKeyPressed(176)) {
            // Opens the detail screen of currentPlayer.
            openMemberDetail();
        } else if (isKeyPressed(64)) {
            closePartyTab();
            clearKeys();
        } else if (isKeyPressed(1)) {
            // Bits 1 and 2 are left and right, moving across the five tabs without wrapping.
            if (currentTab > 0) {
                currentTab--;
                selectTab(currentTab);
            }
        } else if (isKeyPressed(2) && currentTab + 1 < menuNames.length) {
            currentTab++;
            selectTab(currentTab);
        }
    }

    private void drawMemberRow(Graphics graphics, int memberIndex,
                               int baseX, int baseY)
    {
        // Frame 14 + memberIndex of menuSprite is drawn 59 px right of the row start.
        menuSprite.frameTable.draw(graphics, menuSprite.frames,
            baseX + 59, baseY, 14 + memberIndex, false, false);

        // Level glyphs with 2 px spacing.
        drawNumber(graphics, getImage(43),
            "" + party[memberIndex].level,
            baseX + 74, baseY + 53, 4, 2);

        // HP text right-aligned so it ends near baseX + 203.
        drawNumberRightAligned(graphics, getImage(43),
            "" + party[memberIndex].currentHp + "/" + party[memberIndex].maxHp,
            baseX + 203, baseY + 3, 4, 1);

        // Tile 0 of image 52 is the full 67 by 6 HP bar; the grey rectangle then covers the
        // missing part.
        drawTile(graphics, 0, getImage(52),
            baseX + 136, baseY + 10, 0, Graphics.LEFT | Graphics.TOP, 67, 6);
        graphics.setColor(0x7C6E66);
        // Overlay for missing HP, drawn from the right end of the 67 px bar. With maxHp 100
        // and currentHp 75, 67 * 25 / 100 = 16, so it starts at baseX + 188 and is 14 px wide
        // after the 2 px inset. At full HP the width is -2, and fillRect draws nothing when width
        // is zero or less.
        graphics.fillRect(
            baseX + 137 + 67 - 67 * (party[memberIndex].maxHp - party[memberIndex].currentHp) / party[memberIndex].maxHp,
            baseY + 11,
            67 * (party[memberIndex].maxHp - party[memberIndex].currentHp) / party[memberIndex].maxHp - 2,
            4);

        drawNumberRightAligned(graphics, getImage(43),
            "" + party[memberIndex].energy + "/" + party[memberIndex].maxEnergy,
            baseX + 203, baseY + 23, 4, 1);

        // Tile 1 is the energy bar, with the same overlay math using energy and maxEnergy.
        drawTile(graphics, 1, getImage(52),
            baseX + 136, baseY + 30, 0, Graphics.LEFT | Graphics.TOP, 67, 6);
        graphics.setColor(0x7C6E66);
        graphics.fillRect(
            baseX + 137 + 67 - 67 * (party[memberIndex].maxEnergy - party[memberIndex].energy) / party[memberIndex].maxEnergy,
            baseY + 31,
            67 * (party[memberIndex].maxEnergy - party[memberIndex].energy) / party[memberIndex].maxEnergy - 2,
            4);

        // Pixel offset for the expLimit text: the glyph count of exp plus one for the
        // slash, at 5 px per glyph. For example, exp 250 gives "250/", digits 4, and an
        // offset of 20 px.
        int digits = 2;
        if (party[memberIndex].exp < 100 && party[memberIndex].exp >= 10) {
            digits = 3;
        } else if (party[memberIndex].exp < 1000 && party[memberIndex].exp >= 100) {
            digits = 4;
        } else if (party[memberIndex].exp < 10000 && party[memberIndex].exp >= 1000) {
            digits = 5;
        } else if (party[memberIndex].exp < 100000 && party[memberIndex].exp >= 10000) {
            digits = 6;
        }

        // exp and the slash use image 43, expLimit image 42, placed digits * 5 px further right.
        drawNumber(graphics, getImage(43),
            "" + party[memberIndex].exp + "/",
            baseX + 136, baseY + 47, 4, 1);
        drawNumber(graphics, getImage(42),
            "" + party[memberIndex].expLimit,
            baseX + 136 + digits * 5, baseY + 47, 4, 1);
    }

    private void openMemberDetail()
    {
        enter(16, 4, null);
    }

    private void closeMemberDetail()
    {
        enter(15, 4, null);
    }

    private void paintMemberDetail(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 3, false, false);

        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        menuSprite.frameTable.draw(graphics, menuSprite.frames,
            19, 55, 6 + currentPlayer, false, false);

        drawMemberRow(graphics, currentPlayer, 19, 55);

        // Nine stats right-aligned at x 86, 18 px apart from y 145; the last five carry a percent
        // sign.
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].maxHp    + "", 86, 145, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].maxEnergy + "", 86, 163, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].attack   + "", 86, 181, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].defense  + "", 86, 199, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].speed    + "%", 86, 217, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].luck     + "%", 86, 235, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].critChance + "%", 86, 253, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].accuracy   + "%", 86, 271, 4, 1);
        drawNumberRightAligned(graphics, getImage(43),
            party[currentPlayer].evasion    + "%", 86, 289, 4, 1);

        int count = party[currentPlayer].equipment.count;
        graphics.setColor(0xFFFFFF);
        // Names of the worn items, 34 px apart, matching the cursor rows at 146 + 34 *
        // equipCursor.
        for (int idx = 0; idx < count; idx++) {
            if (party[currentPlayer].equipment.items[idx] != null) {
                graphics.drawString(party[currentPlayer].equipment.items[idx].name,
                    160, 145 + idx * 34, Graphics.LEFT | Graphics.TOP);
            }
        }

        graphics.drawImage(getImage(36), 119, 146 + equipCursor * 34, Graphics.LEFT | Graphics.TOP);
    }

    private void handleDetailInput()
    {
        if (isKeyPressed(4)) {
            equipCursor--;
            if (equipCursor < 0) {
                // equipCursor wraps within 0 to equipSlotCount - 1.
                equipCursor = equipSlotCount - 1;
            }
        } else if (isKeyPressed(8)) {
            equipCursor++;
            if (equipCursor >= equipSlotCount) {
                equipCursor = 0;
            }
        } else if (isKeyPressed(176)) {
            openEquipList();
        } else if (isKeyPressed(64)) {
            closeMemberDetail();
            clearKeys();
        }
    }

    private void openEquipList()
    {
        // Only inventory items whose type matches this member's slot at equipCursor are offered.
        int[] typeIds = new int[]{ equipSlotKinds[currentPlayer][equipCursor] };
        openMenu(inventory.filterByTypes(typeIds), 5, 25);
        // equippedItem has to be set before state 17 is entered, because paintEquipList subtracts
        // its stats from every highlighted item.
        equippedItem = party[currentPlayer].equipment.items[equipCursor];
        enter(17, 4, null);
    }

    private void closeEquipList()
    {
        // Cleared only on the way out of state 17, since paintEquipList reads equippedItem.
        equippedItem = null;
        enter(16, 4, null);
    }

    private void paintEquipList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 17, false, false);

        // Image 3 is drawn at (60, 45) behind the list.
        graphics.drawImage(getImage(3), 60, 45, Graphics.LEFT | Graphics.TOP);

        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        Item[] items        = activeBag.items;
        int scrollStart       = activeBag.scrollOffset;
        int total             = activeBag.count;
        int visible           = activeBag.pageSize;
        int selected          = activeBag.cursor;

        graphics.setColor(0xFFFFFF);

        if (visible > 0) {
            // At most pageSize rows from scrollOffset, stopping at the end of the list.
            for (int idx = 0; idx < visible; idx++) {
                int itemIndex;
                if ((itemIndex = scrollStart + idx) >= total) break;

                int rowY;
                // textY centres text in the 30 px row: with lineHeight 14, (30 - 14 + 3) / 4 = 4
                // px below rowY.
                int textY = (rowY = 64 + idx * 30) + (30 - lineHeight + 3) / 4;
                items[itemIndex].drawIcon(graphics, 130, rowY);
                graphics.drawString(items[itemIndex].name, 157, textY, Graphics.LEFT | Graphics.TOP);

                if (selected == itemIndex) {
                    // Current stat and the change the highlighted item would bring
                    drawNumberRightAligned(graphics, getImage(43),
                        "" + party[currentPlayer].maxHp, 75, 70, 4, 1);
                    // Difference between the highlighted item and equippedItem. For example, 30
                    // against 20 prints "+10". Zero prints "0" and negatives carry their own minus
                    // sign.
                    int delta = items[selected].hpBonus - equippedItem.hpBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 70, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        "" + party[currentPlayer].maxEnergy, 75, 88, 4, 1);
                    delta = items[selected].energyBonus - equippedItem.energyBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 88, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        "" + party[currentPlayer].attack, 75, 106, 4, 1);
                    delta = items[selected].attackBonus - equippedItem.attackBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 106, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        "" + party[currentPlayer].defense, 75, 124, 4, 1);
                    delta = items[selected].defenseBonus - equippedItem.defenseBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 124, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        party[currentPlayer].speed + "%", 75, 142, 4, 1);
                    delta = items[selected].speedBonus - equippedItem.speedBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 142, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        party[currentPlayer].luck + "%", 75, 160, 4, 1);
                    delta = items[selected].luckBonus - equippedItem.luckBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 160, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        party[currentPlayer].critChance + "%", 75, 178, 4, 1);
                    delta = items[selected].critBonus - equippedItem.critBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 178, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        party[currentPlayer].accuracy + "%", 75, 196, 4, 1);
                    delta = items[selected].accuracyBonus - equippedItem.accuracyBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 196, 4, 1);

                    drawNumberRightAligned(graphics, getImage(43),
                        party[currentPlayer].evasion + "%", 75, 214, 4, 1);
                    delta = items[selected].evasionBonus - equippedItem.evasionBonus;
                    drawNumberRightAligned(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 214, 4, 1);

                    // Description of the highlighted item, lineHeight + 4 apart from y 250.
                    for (int lineIdx = 0; lineIdx < itemDescLines.length; lineIdx++) {
                        graphics.drawString(itemDescLines[lineIdx],
                            15, 250 + (lineHeight + 4) * lineIdx, Graphics.LEFT | Graphics.TOP);
                    }

                    graphics.drawImage(getImage(36), 116, rowY + 4, Graphics.LEFT | Graphics.TOP);
                }

                // Arrows appear only when the list is longer than a page: up while scrolled, down
                // while more follows.
                if (total > visible) {
                    if (activeBag.scrollOffset > 0) {
                        graphics.drawImage(getImage(35), 216, 44, Graphics.LEFT | Graphics.TOP);
                    }
                    if (activeBag.scrollOffset + activeBag.pageSize < activeBag.count) {
                        drawSprite(graphics, getImage(35), 15, 9, 216, 221, 1);
                    }
                }
            }
        } else {
            graphics.drawString("无装备", 130, 64, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void handleEquipInput()
    {
        if (isKeyPressed(64)) {
            closeEquipList();
            clearKeys();
        } else if (!activeBag.isEmpty()) {
            // navigate handles movement keys; when it reports a change, the description is
            // re-wrapped for the new cursor.
            if (activeBag.navigate()) {
                refreshDescription();
            } else if (isKeyPressed(176)
                    && useItem(activeBag.current(), currentPlayer)) {
                // Runs only after useItem reports success, and before closeEquipList clears
                // equippedItem. It is called with the member's own kind and level.
                party[currentPlayer].initialize(
                    party[currentPlayer].kind,
                    party[currentPlayer].level);
                closeEquipList();
                clearKeys();
            }
        }
    }

    private void openSkillTab()
    {
        enter(18, 4, null);
    }

    private void closeSkillTab()
    {
        enter(12, 4, null);
    }

    private void paintSkillTab(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 2, false, false);

        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        for (int idx = 0; idx < party.length; idx++) {
            if (!party[idx].inParty) continue;

            // Same layout as the party list, with skillMember highlighted.
            if (idx == skillMember) {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, Graphics.LEFT | Graphics.TOP);
            } else {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        drawNumber(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handleSkillTabInput()
    {
        boolean found = false;

        if (isKeyPressed(4)) {
            // Same wrap-around search as the party list. It needs at least one party member to
            // stop.
            while (!found) {
                skillMember--;
                if (skillMember < 0) {
                    skillMember = party.length - 1;
                }
                if (party[skillMember].inParty) found = true;
            }
        } else if (isKeyPressed(8)) {
            while (!found) {
                skillMember++;
                if (skillMember > party.length - 1) {
                    skillMember = 0;
                }
                if (party[skillMember].inParty) found = true;
            }
        } else if (isKeyPressed(176)) {
            openSkillList();
        } else if (isKeyPressed(64)) {
            closeSkillTab();
            clearKeys();
        } else if (isKeyPressed(1)) {
            if (currentTab > 0) {
                currentTab--;
                selectTab(currentTab);
            }
        } else if (isKeyPressed(2) && currentTab + 1 < menuNames.length) {
            currentTab++;
            selectTab(currentTab);
        }
    }

    private void prepareSkillList()
    {
        // usableSkillCount and skillListCursor are reset here. skillDescStale forces the first
        // description wrap when the list is painted.
        usableSkillCount   = countUsableSkills(skillMember);
        skillListCursor = 0;
        skillDescStale     = true;
    }

    private void openSkillList()
    {
        enter(19, 4, null);
    }

    private static void paintSkillList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 4, false, false);

        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        graphics.setColor(0xFFFFFF);

        // jobTable row skillMember gives the member's skill ids; slots of 0 or less are empty.
        FileEntry job  = jobTable[skillMember];
        int shown        = 0;

        for (int slot = 0; slot < job.skillIds.length; slot++) {
            if (job.skillIds[slot] <= 0) continue;

            ItemData skill = skillTable[job.skillIds[slot]];
            // Skills above the member's level are skipped, so shown counts the same entries as
            // countUsableSkills.
            if (party[skillMember].level < skill.level) continue;

            // Re-wrap the description only when the selection changed
            if (skillDescStale && skillListCursor == shown) {
                skillDescLines = wrapText(skill.description, font, 210, '^');
                skillDescStale  = false;
            }

            // Two columns 120 px apart and rows 30 px apart: entry 3 is drawn at (150, 85).
            graphics.drawString(skill.name,
                30 + shown % 2 * 120,
                55 + shown / 2 * 30,
                Graphics.LEFT | Graphics.TOP);
            shown++;
        }

        // Cursor image 17 px left of the selected entry, on the same grid.
        graphics.drawImage(getImage(36),
            13 + skillListCursor % 2 * 120,
            55 + skillListCursor / 2 * 30,
            Graphics.LEFT | Graphics.TOP);

        // skillDescLines belongs to the entry at skillListCursor.
        for (int lineIdx = 0; lineIdx < skillDescLines.length; lineIdx++) {
            graphics.drawString(skillDescLines[lineIdx],
                15, 260 + (lineHeight + 4) * lineIdx, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void handleSkillInput()
    {
        if (isKeyPressed(64)) {
            openSkillTab();
            // Up and down move by 2, one grid row. Left and right move by 1. Each move sets
            // skillDescStale so the description is re-wrapped.
            clearKeys();
        } else if (isKeyPressed(8)) {
            // Bounded by usableSkillCount, the number of usable skills that countUsableSkills
            // counted when the list was prepared.
            if (skillListCursor + 2 < usableSkillCount) {
                skillDescStale    = true;
                skillListCursor += 2;
            }
        } else if (isKeyPressed(4)) {
            if (skillListCursor - 2 >= 0) {
                skillDescStale    = true;
                skillListCursor -= 2;
            }
        } else if (isKeyPressed(1)) {
            if (skillListCursor > 0) {
                skillDescStale = true;
                skillListCursor--;
            }
        } else if (isKeyPressed(2)) {
            if (skillListCursor < usableSkillCount - 1) {
                skillDescStale = true;
                skillListCursor++;
            }
        } else if (isKeyPressed(176)) {
            // getSkillAt turns the cursor into a skill with the same filter as the list.
            ItemData skill;
            // A skill is used only when its fieldUse is 1 and the caster's currentHp is above 0.
            if ((skill = getSkillAt(skillMember, skillListCursor)).fieldUse == 1
                    && party[skillMember].currentHp > 0) {
                openSkillUse(skill);
            } else {
                showTip("无法使用");
            }
        }
    }

    public static int countUsableSkills(int memberIndex)
    {
        int count = 0;
        // Indexed by member, so rows 0 to 2 of jobTable hold the party's skill slots.
        FileEntry job  = jobTable[memberIndex];

        for (int slot = 0; slot < job.skillIds.length; slot++) {
            // A slot counts when it holds an id above 0 and the member has reached that skill's
            // level.
            if (job.skillIds[slot] > 0
                    && party[memberIndex].level >= skillTable[job.skillIds[slot]].level) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same filter as countUsableSkills, but the level check uses the given stats instead of
     * party[entryIndex]. The first pass sizes the array.
     */
    public static int[] getUsableSkillIds(UnitStats stats, int entryIndex)
    {
        int count = 0;
        FileEntry job  = jobTable[entryIndex];

        for (int slot = 0; slot < job.skillIds.length; slot++) {
            if (job.skillIds[slot] > 0
                    && stats.level >= skillTable[job.skillIds[slot]].level) {
                count++;
            }
        }

        int[] result = new int[count];
        int pos      = 0;

        for (int slot = 0; slot < job.skillIds.length; slot++) {
            if (job.skillIds[slot] > 0
                    && stats.level >= skillTable[job.skillIds[slot]].level) {
                // Skill ids, not slot numbers: slots {5, 0, 9} at a level allowing both give {5,
                // 9}.
                result[pos++] = job.skillIds[slot];
            }
        }

        return result;
    }

    public static ItemData getSkillAt(int memberIndex, int listIndex)
    {
        FileEntry job  = jobTable[memberIndex];
        int seen         = 0;
        int found        = 0;

        // Must use the same filter and slot order as countUsableSkills and paintSkillList, so that
        // skillListCursor names the same skill in all three.
        for (int slot = 0; slot < job.skillIds.length; slot++) {
            if (job.skillIds[slot] > 0
                    && party[memberIndex].level >= skillTable[job.skillIds[slot]].level) {
                if (seen == listIndex) {
                    found = slot;
                    break;
                }
                seen++;
            }
        }

        // If fewer than listIndex + 1 skills qualify, found stays 0 and the entry for the job's
        // first slot is returned.
        return skillTable[job.skillIds[found]];
    }

    private void openSkillUse(ItemData skill)
    {
        usingSkill     = skill;
        // The target starts at member 0 and skillUsed is cleared for this cast.
        skillTarget    = 0;
        skillUsed = false;
        enter(22, 4, null);
    }

    private void closeSkillUse()
    {
        enter(19, 4, null);
    }

    private void paintSkillUse(Graphics graphics)
    {
        fillScreen(graphics, 0);

        menuSprite.frameTable.draw(
            graphics, menuSprite.frames, 120, 160, 2, false, false);

        drawTile(graphics, currentTab, getImage(4),
            20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);

        for (int idx = 0; idx < party.length; idx++) {
            if (!party[idx].inParty) continue;

            // When usingSkill.scope is 1, every party member is highlighted at once; otherwise only
            // the one under skillTarget is.
            if (usingSkill.scope == 1 || idx == skillTarget) {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, Graphics.LEFT | Graphics.TOP);
            } else {
                menuSprite.frameTable.draw(graphics, menuSprite.frames,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        drawNumber(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handleSkillUse()
    {
        if (skillUsed) {
            closeSkillUse();
        } else {
            boolean found = false;

            if (isKeyPressed(4)) {
                // Same wrap-around search over party members, used here to pick the skill's
                // target.
                while (!found) {
                    skillTarget--;
                    if (skillTarget < 0) {
                        skillTarget = party.length - 1;
                    }
                    if (party[skillTarget].inParty) found = true;
                }
            } else if (isKeyPressed(8)) {
                while (!found) {
                    skillTarget++;
                    if (skillTarget > party.length - 1) {
                        skillTarget = 0;
                    }
                    if (party[skillTarget].inParty) found = true;
                }
            } else if (isKeyPressed(176)) {
                // Energy is taken from the caster at skillMember, not from the target at
                // skillTarget.
                if (castSkill(usingSkill, skillTarget)) {
                    party[skillMember].addEnergy(-usingSkill.energyCost);
                    skillUsed = true;
                    showTip("使用技能" + usingSkill.name);
                } else {
                    showTip("无法使用");
                }
            } else if (isKeyPressed(64)) {
                closeSkillUse();
                clearKeys();
            }
        }
    }

  /**
   * Checks that the current member has at least skill.energyCost energy; none is subtracted here.
   * Returns false when energy is short, or when a single target has 0 HP and the skill cannot
   * revive.
   */
  private static boolean castSkill(ItemData skill, int target) {
    if (party[skillMember].energy >= skill.energyCost) {
      if (skill.scope != 0) {
        for (int member = 0; member < party.length; member++) {
          if (party[member].inParty) {
            party[member].addHp(skill.value);
          }
        }
        return true;
      }
      if (skill.revives == 1) {
        party[target].addHp(skill.value + party[target].level * 11);
        return true;
      }
      if (party[target].currentHp > 0) {
        party[target].addHp(skill.value + party[target].level * 11);
        return true;
      }
    }
    return false;
  }

  private void openItemMenu() {
    enter(20, 4, null);
  }

  private void closeItemMenu() {
    enter(12, 4, null);
  }

  private void drawItemMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 4, false, false);
    drawTile(graphics, currentTab, getImage(4), 20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);
    Item[] listItems = activeBag.items;
    int top = activeBag.scrollOffset;
    int count = activeBag.count;
    int rows = activeBag.pageSize;
    int cursor = activeBag.cursor;
    graphics.setColor(16777215);
    // The empty-list text is drawn only when pageSize is 0 or less; with rows but no items, the
    // first row returns and the list area stays blank.
    if (rows > 0) {
      for (int row = 0; row < rows; row++) {
        int index = top + row;
        if (index >= count) {
          return;
        }
        // Rows are 30 pixels apart starting at y 53. Description lines start at y 260 and step by
        // lineHeight + 4.
        int rowY = 53 + row * 30;
        int textY = rowY + 3;
        if (cursor == index) {
          menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, rowY, 18, false, false);
          for (int line = 0; line < itemDescLines.length; line++) {
            graphics.drawString(itemDescLines[line], 15, 260 + (lineHeight + 4) * line, Graphics.LEFT | Graphics.TOP);
          }
          graphics.drawImage(getImage(36), 18, rowY + 4, Graphics.LEFT | Graphics.TOP);
        }
        listItems[index].drawIcon(graphics, 32, rowY);
        graphics.drawString(listItems[index].name, 70, textY, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(String.valueOf(listItems[index].count), 196, textY, Graphics.LEFT | Graphics.TOP);
        // scroll arrows
        if (count > rows) {
          if (activeBag.scrollOffset > 0) {
            graphics.drawImage(getImage(35), 216, 44, Graphics.LEFT | Graphics.TOP);
          }
          if (activeBag.scrollOffset + activeBag.pageSize < activeBag.count) {
            drawSprite(graphics, getImage(35), 15, 9, 216, 221, 1);
          }
        }
      }
      return;
    }
    graphics.drawString("\u65e0\u7269\u54c1", 240 - graphics.getFont().stringWidth("\u65e0\u7269\u54c1") >> 1, 53,
        Graphics.LEFT | Graphics.TOP);
  }

  private void handleItemMenuInput() {
    if (isKeyPressed(1)) {
      if (currentTab > 0) {
        currentTab--;
        selectTab(currentTab);
        return;
      }
    } else if (isKeyPressed(2)) {
      if (currentTab + 1 < menuNames.length) {
        currentTab++;
        selectTab(currentTab);
        return;
      }
    } else {
      if (isKeyPressed(64)) {
        closeItemMenu();
        clearKeys();
        return;
      }
      if (!activeBag.isEmpty()) {
        if (activeBag.navigate()) {
          refreshDescription();
          return;
        }
        if (isKeyPressed(176)) {
          if (activeBag.current().kind == 10 || activeBag.current().kind == 11) {
            openUseItem(activeBag.current());
            return;
          }
          if (activeBag.current().kind == 14) {
            useItem(activeBag.current(), 0);
            return;
          }
          if (activeBag.current().kind != 15) {
            showTip("\u65e0\u6cd5\u4f7f\u7528");
          }
        }
      }
    }
  }

  private void openUseItem(Item usingItem) {
    this.usingItem = usingItem;
    targetMember = 0;
    itemUsed = false;
    enter(21, 4, null);
  }

  private void closeUseItem() {
    enter(20, 4, null);
  }

  private void drawUseItem(Graphics graphics) {
    fillScreen(graphics, 0);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 2, false, false);
    drawTile(graphics, currentTab, getImage(4), 20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);
    for (int member = 0; member < party.length; member++) {
      if (party[member].inParty) {
        // every member is highlighted when the item affects the whole party
        if (usingItem.scope != 1 && member != targetMember) {
          menuSprite.frameTable.draw(graphics, menuSprite.frames, 19, 55 + member * 81, 6 + member, false, false);
        } else {
          menuSprite.frameTable.draw(graphics, menuSprite.frames, 13, 55 + member * 81, 6 + member, false, false);
          graphics.drawImage(getImage(37), 11, 104 + member * 81, Graphics.LEFT | Graphics.TOP);
        }
        drawMemberRow(graphics, member, 19, 55 + member * 81);
      }
    }
    drawNumber(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
  }

  private void handleUseItemInput() {
    if (itemUsed) {
      closeUseItem();
      return;
    }
    boolean found = false;
    if (isKeyPressed(4)) {
      while (!found) {
        if (--targetMember < 0) {
          targetMember = party.length - 1;
        }
        if (party[targetMember].inParty) {
          found = true;
        }
      }
      return;
    }
    if (isKeyPressed(8)) {
      while (!found) {
        if (++targetMember > party.length - 1) {
          targetMember = 0;
        }
        if (party[targetMember].inParty) {
          found = true;
        }
      }
      return;
    }
    if (isKeyPressed(176)) {
      if (useItem(usingItem, targetMember)) {
        itemUsed = true;
        showTip("\u4f7f\u7528" + usingItem.name);
        return;
      }
    } else if (isKeyPressed(64)) {
      closeUseItem();
      clearKeys();
    }
  }

  private void openQuestMenu() {
    questList.removeAllElements();
    for (int index = 0; index < quests.length; index++) {
      if (quests[index].accepted && !quests[index].completed) {
        questList.addElement(quests[index]);
      }
    }
    enter(23, 4, null);
  }

  private void closeQuestMenu() {
    enter(12, 4, null);
  }

  private void drawQuestMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 5, false, false);
    drawTile(graphics, currentTab, getImage(4), 20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);
    for (int index = questTop; index < questTop + questRows; index++) {
      if (questList.size() == 0) {
        graphics.setColor(16777215);
        graphics.drawString("\u6ca1\u6709\u4efb\u52a1",
            240 - graphics.getFont().stringWidth("\u6ca1\u6709\u4efb\u52a1") >> 1, 70, Graphics.LEFT | Graphics.TOP);
      }
      if (index <= questList.size() - 1) {
        if (index == questCursor) {
          menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 67 + (index - questTop) * questRowHeight, 18,
              false, false);
          graphics.drawImage(getImage(36), 15, 69 + (index - questTop) * questRowHeight, Graphics.LEFT | Graphics.TOP);
        }
        Quest quest = (Quest) questList.elementAt(index);
        graphics.setColor(16777215);
        graphics.drawString(quest.title, 32, 70 + (index - questTop) * questRowHeight, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(16711680);
        graphics.drawString("\u672a\u5b8c\u6210", 168, 70 + (index - questTop) * questRowHeight, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (questTop > 0) {
      graphics.drawImage(getImage(35), 216, 44, Graphics.LEFT | Graphics.TOP);
    }
    if (questTop + questRows < questList.size()) {
      drawSprite(graphics, getImage(35), 15, 9, 216, 285, 1);
    }
  }

  private void handleQuestMenuInput() {
    if (isKeyPressed(4)) {
      if (questList.size() <= 0) {
        return;
      }
      if (questCursor > 0) {
        questCursor--;
        if (questCursor < questTop) {
          questTop--;
          return;
        }
      } else {
        questCursor = questList.size() - 1;
        if (questList.size() > questRows) {
          questTop = questList.size() - questRows;
          return;
        }
      }
    } else if (isKeyPressed(8)) {
      if (questList.size() <= 0) {
        return;
      }
      if (questCursor >= questList.size() - 1) {
        questCursor = 0;
        questTop = 0;
        return;
      }
      questCursor++;
      if (questCursor > questTop + questRows - 1) {
        questTop++;
        return;
      }
    } else if (isKeyPressed(524288)) {
      if (questList.size() <= 0) {
        return;
      }
      if (questCursor > questRows - 1) {
        questCursor -= questRows;
        if (questCursor < 0) {
          questCursor = 0;
        }
        if (questCursor < questTop) {
          questTop -= questRows;
          if (questTop < 0) {
            questTop = 0;
            return;
          }
        }
      }
    } else if (isKeyPressed(1048576)) {
      if (questList.size() <= 0) {
        return;
      }
      if (questCursor <= questList.size() - questRows - 1) {
        questCursor += questRows;
        if (questCursor > questTop + questRows - 1) {
          questTop += questRows;
          return;
        }
      }
    } else if (isKeyPressed(176)) {
      if (questList.size() <= 0) {
        return;
      }
      if (((Quest) questList.elementAt(questCursor)).accepted) {
        openQuestDetail();
        return;
      }
    } else {
      if (isKeyPressed(64)) {
        closeQuestMenu();
        clearKeys();
        return;
      }
      if (isKeyPressed(1)) {
        if (currentTab > 0) {
          currentTab--;
          selectTab(currentTab);
          return;
        }
      } else if (isKeyPressed(2) && currentTab + 1 < menuNames.length) {
        currentTab++;
        selectTab(currentTab);
      }
    }
  }

  private void openQuestDetail() {
    enter(24, 4, null);
  }

  private void closeQuestDetail() {
    enter(23, 4, null);
  }

  private void drawQuestDetail(Graphics graphics) {
    fillScreen(graphics, 0);
    drawQuestMenu(graphics);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 13, false, false);
    int left = 120 - (detailWidth >> 1);
    int top = 160 - (detailHeight >> 1);
    graphics.setColor(16777215);
    for (int line = 0; line < detailLines.length; line++) {
      graphics.drawString(detailLines[line], left + 15, top + 10 + line * detailLineHeight, Graphics.LEFT | Graphics.TOP);
    }
    Quest quest = (Quest) questList.elementAt(questCursor);
    if (quest.kind != Quest.KIND_PLAIN) {
      graphics.drawString(quest.targetName, left + 20, top + 150, Graphics.LEFT | Graphics.TOP);
      graphics.drawString(quest.progress + "/" + quest.required, 145, top + 150, Graphics.LEFT | Graphics.TOP);
    }
  }

  private void handleQuestDetailInput() {
    if (isKeyPressed(64)) {
      closeQuestDetail();
      clearKeys();
    }
  }

  private void openCraftMenu() {
    openMenu(recipeBook, 5, 25);
    enter(25, 4, null);
  }

  private void closeCraftMenu() {
    enter(12, 4, null);
  }

  private void drawCraftMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 4, false, false);
    drawTile(graphics, currentTab, getImage(4), 20 + 42 * currentTab, 11, 0, Graphics.LEFT | Graphics.TOP, 35, 18);
    Item[] listed = new Item[activeBag.count];
    int filled = 0;
    for (int index = 0; index < activeBag.items.length; index++) {
      if (activeBag.items[index] != null) {
        listed[filled] = activeBag.items[index];
        filled++;
      }
    }
    int top = activeBag.scrollOffset;
    int count = activeBag.count;
    int rows = activeBag.pageSize;
    int cursor = activeBag.cursor;
    graphics.setColor(16777215);
    for (int row = 0; row < rows; row++) {
      int index = top + row;
      if (index >= count) {
        break;
      }
      int rowY = 53 + row * 30;
      int textY = rowY + 3;
      if (cursor == index) {
        menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, rowY, 18, false, false);
        if (listed[index].unlocked) {
          for (int line = 0; line < itemDescLines.length; line++) {
            graphics.drawString(itemDescLines[line], 15, 260 + (lineHeight + 4) * line, Graphics.LEFT | Graphics.TOP);
          }
        }
        graphics.drawImage(getImage(36), 56, rowY + 4, Graphics.LEFT | Graphics.TOP);
      }
      if (listed[index].unlocked) {
        listed[index].drawIcon(graphics, 70, rowY);
        graphics.drawString(listed[index].name, 108, textY, Graphics.LEFT | Graphics.TOP);
      } else {
        graphics.drawString("? ? ?", 80, textY, Graphics.LEFT | Graphics.TOP);
      }
      if (count > rows) {
        if (activeBag.scrollOffset > 0) {
          graphics.drawImage(getImage(35), 216, 44, Graphics.LEFT | Graphics.TOP);
        }
        if (activeBag.scrollOffset + activeBag.pageSize < activeBag.count) {
          drawSprite(graphics, getImage(35), 15, 9, 216, 221, 1);
        }
      }
    }
    drawNumber(graphics, getImage(43), (cursor + 1) + "/" + listed.length, 120, 240, 4, 1);
  }

  private void handleCraftMenuInput() {
    if (isKeyPressed(176)) {
      if (activeBag.current().unlocked) {
        openCraft(activeBag.current());
        return;
      }
    } else {
      if (isKeyPressed(64)) {
        closeCraftMenu();
        clearKeys();
        return;
      }
      if (isKeyPressed(1)) {
        if (currentTab > 0) {
          currentTab--;
          selectTab(currentTab);
          return;
        }
      } else if (isKeyPressed(2)) {
        if (currentTab + 1 < menuNames.length) {
          currentTab++;
          selectTab(currentTab);
          return;
        }
      } else if (!activeBag.isEmpty() && activeBag.navigate()) {
        refreshDescription();
      }
    }
  }

  private void openCraft(Item selectedRecipe) {
    recipe = selectedRecipe;
    craftDone = false;
    getImage(54);
    enter(26, 6, null);
  }

  private void closeCraft() {
    clearImage(54);
    enter(25, 4, null);
  }

  private void drawCraft(Graphics graphics) {
    fillScreen(graphics, 0);
    drawCraftMenu(graphics);
    menuSprite.frameTable.draw(graphics, menuSprite.frames, 120, 160, 13, false, false);
    graphics.drawImage(getImage(54), 102, 85, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(16777215);
    if (recipe.materialACount > 0) {
      graphics.drawString(goods[recipe.materialA].name, 50, 110, Graphics.LEFT | Graphics.TOP);
      drawNumber(graphics, getImage(43), getItemCount(recipe.materialA) + "/" + recipe.materialACount, 180, 115,
          4, 1);
    }
    if (recipe.materialBCount > 0) {
      graphics.drawString(goods[recipe.materialB].name, 50, 110 + lineHeight + 5, Graphics.LEFT | Graphics.TOP);
      drawNumber(graphics, getImage(43), getItemCount(recipe.materialB) + "/" + recipe.materialBCount, 180,
          115 + lineHeight + 5, 4, 1);
    }
    if (recipe.materialCCount > 0) {
      graphics.drawString(goods[recipe.materialC].name, 50, 110 + (lineHeight + 5) * 2, Graphics.LEFT | Graphics.TOP);
      drawNumber(graphics, getImage(43), getItemCount(recipe.materialC) + "/" + recipe.materialCCount, 180,
          115 + (lineHeight + 5) * 2, 4, 1);
    }
    if (!craftDone) {
      graphics.drawString("\u662f", 50, 215, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("\u5426", 170, 215, Graphics.LEFT | Graphics.TOP);
      return;
    }
    if (craftSucceeded) {
      graphics.drawString("\u5408\u6210\u6210\u529f!",
          120 - (graphics.getFont().stringWidth("\u5408\u6210\u6210\u529f!") >> 1), 180, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("\u5f97\u5230" + recipe.name,
          120 - (graphics.getFont().stringWidth("\u5f97\u5230" + recipe.name) >> 1),
          180 + lineHeight + 5, Graphics.LEFT | Graphics.TOP);
    } else {
      graphics.drawString("\u5408\u6210\u5931\u8d25!",
          120 - (graphics.getFont().stringWidth("\u5408\u6210\u5931\u8d25!") >> 1), 180, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("\u635f\u5931\u5168\u90e8\u6750\u6599",
          120 - (graphics.getFont().stringWidth("\u635f\u5931\u5168\u90e8\u6750\u6599") >> 1),
          180 + lineHeight + 5, Graphics.LEFT | Graphics.TOP);
    }
    graphics.drawString("\u8fd4\u56de", 150, 215, Graphics.LEFT | Graphics.TOP);
  }

  private void handleCraftInput() {
    if (isKeyPressed(176) && !craftDone) {
      if (hasMaterials()) {
        craftDone = true;
        craftSucceeded = craft();
        return;
      }
      showTip("\u6750\u6599\u4e0d\u8db3");
      return;
    }
    if (isKeyPressed(64)) {
      closeCraft();
      clearKeys();
    }
  }

  /**
   * A material with a required count of 0 passes as long as getItemCount returns at least 0.
   */
  private boolean hasMaterials() {
    if (getItemCount(recipe.materialA) >= recipe.materialACount && getItemCount(recipe.materialB) >= recipe.materialBCount
        && getItemCount(recipe.materialC) >= recipe.materialCCount) {
      return true;
    }
    return false;
  }

  // materials are used up whether or not the roll succeeds
  private static boolean craft() {
    for (int i = 0; i < recipe.materialACount; i++) {
      removeItem(recipe.materialA);
    }
    for (int i = 0; i < recipe.materialBCount; i++) {
      removeItem(recipe.materialB);
    }
    for (int i = 0; i < recipe.materialCCount; i++) {
      removeItem(recipe.materialC);
    }
    if (randomInRange(0, 0, 100) <= recipe.successRate) {
      addItem(recipe.id);
      return true;
    }
    return false;
  }

  private void drawLogo(Graphics graphics) {
    logoTimer++;
    if (logoTimer > 90) {
      enter(2, 6, null);
    }
    fillScreen(graphics, 16777215);
    if (logoTimer < 45) {
      graphics.drawImage(getImage(41), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    fillScreen(graphics, 16777215);
    graphics.drawImage(getImage(50), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void run() {
    while (!quitRequested) {
      try {
        updateKeys();
        updateInput();
        if (loading) {
          updateLoading();
          continue;
        }
        repaint();
        serviceRepaints();
        waitMillis(50);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    stopSound(currentSoundId, true);
    game.quit();
  }

  private static void waitMillis(int millis) {
    long start = System.currentTimeMillis();
    do {
      Thread.yield();
    } while (System.currentTimeMillis() - start < millis);
  }

  // Runs one script command; a command that starts an action waits until its done flag is set
  private static void runCommand(short[] command) {
    if (tipOpen) {
      return;
    }
    dispatch: switch (command[0]) {
      case 9:
        {
          short kind = command[4];
          if (commandStarting) {
            switch (kind) {
              case 0:
                showMessage(getText(command[1]), getText(command[2]), command[3]);
                break;
              case 1:
                showTip(getText(command[2]));
                break;
              case 2:
                showList(getText(command[2]));
                break;
              default:
                break;
            }
            commandStarting = false;
            return;
          }
          switch (kind) {
            case 0:
              if (messageDone) {
                hideMessage();
                nextCommand();
                return;
              }
              break dispatch;
            case 1:
              if (tipDone) {
                nextCommand();
                return;
              }
              break dispatch;
            case 2:
              if (listDone) {
                hideList();
                nextCommand();
                break;
              }
              break dispatch;
            default:
              break;
          }
          return;
        }
      case 10:
        if (isKeyPressed(1 << command[1])) {
          nextCommand();
          return;
        }
        break;
      case 11:
        if (commandStarting) {
          startFade(command[1]);
          commandStarting = false;
          return;
        }
        if (fadeDone) {
          nextCommand();
          return;
        }
        break;
      case 12:
        if (commandStarting) {
          setCameraTarget(getActor(command[1]), command[2] == 1);
          commandStarting = false;
          return;
        }
        if (cameraLocked) {
          nextCommand();
          return;
        }
        break;
      case 13:
        {
          short kind = command[1];
          if (commandStarting) {
            switch (kind) {
              case 0:
                startFlash(command[2]);
                break;
              case 1:
                startShift(command[2]);
                break;
              default:
                break;
            }
            commandStarting = false;
            return;
          }
          switch (kind) {
            case 0:
              if (flashDone) {
                stopFlash();
                nextCommand();
                return;
              }
              break dispatch;
            case 1:
              if (shiftDone) {
                stopShift();
                nextCommand();
                break;
              }
              break dispatch;
            default:
              break;
          }
          return;
        }
      case 14:
        if (acceptQuest(command[1], command[2], command[3])) {
          nextCommand();
          return;
        }
        break;
      case 15:
        if (completeQuest(command[1])) {
          nextCommand();
          return;
        }
        break;
      case 16:
        if (addItem(command[1])) {
          refreshTaskCounts();
          nextCommand();
          return;
        }
        break;
      case 17:
        if (removeItem(command[1])) {
          nextCommand();
          return;
        }
        break;
      case 18:
        if (commandStarting) {
          openShop(command[1], command[2], command[3]);
          commandStarting = false;
          return;
        }
        if (shopClosed) {
          nextCommand();
          return;
        }
        break;
      case 19:
        if (commandStarting) {
          // If the message cannot be shown yet, commandStarting stays set and the start is retried
          // next tick.
          if (acquireRecipe(command[1])) {
            commandStarting = false;
            return;
          }
          break;
        }
        if (tipDone) {
          nextCommand();
          return;
        }
        break;
      case 20:
        // This script is advanced before gotoScene runs, so its position is already past this
        // command when the new script starts.
        nextCommand();
        gotoScene(command[1], command[2], command[3]);
        return;
      case 21:
        {
          short music = command[1];
          if (command[2] == 0) {
            stopCurrentSound();
            playSound(music, -1);
          } else {
            stopCurrentSound();
          }
          nextCommand();
          return;
        }
      case 22:
        nextCommand();
        savedPosX = -1;
        savedPosY = -1;
        savedActorXs = new int[sceneActorCount];
        savedActorYs = new int[sceneActorCount];
        for (int i = 0; i < sceneActorCount; i++) {
          savedActorXs[i] = actors[i].posX;
          savedActorYs[i] = actors[i].posY;
        }
        battleBackground = command[1];
        battleType = command[2];
        if (battleType != 0) {
          battleEnemies = new int[command[3]];
          for (int i = 0; i < battleEnemies.length; i++) {
            battleEnemies[i] = command[4 + i];
          }
        } else {
          Unit.leader.target.setFlag(16, true);
        }
        Main.gameCanvas.enter(28, 7, null);
        return;
      case 23:
        encounterRange = new int[2];
        encounterRange[0] = command[1];
        encounterRange[1] = command[2];
        nextCommand();
        return;
      case 24:
        {
          Unit actor = getActor(command[1]);
          // command[2] sets FLAG_DORMANT and flag 128 together; flag 16 is set only when
          // command[3] is 0.
          actor.setFlag(Unit.FLAG_DORMANT, command[2] != 0);
          actor.setFlag(128, command[2] != 0);
          actor.setFlag(16, command[3] == 0);
          nextCommand();
          return;
        }
      case 25:
        // The player is moved only when no return position is pending, that is, when both return
        // coordinates are -1. groundY is set to match the new y.
        if (Unit.leader != null && savedPosX == -1 && savedPosY == -1) {
          Unit.leader.posX = command[1];
          Unit.leader.posY = command[2];
          Unit.leader.groundY = Unit.leader.posY;
        }
        nextCommand();
        return;
      case 26:
        setMemberActive(command[1], command[2] == 0);
        nextCommand();
        return;
      case 27:
        {
          short member = command[1];
          // The level is stored before initialize, and stats are rebuilt before restoreHp, so the
          // refill is based on the new level.
          memberLevels[member] = command[2];
          party[member].initialize(member, memberLevels[member]);
          party[member].restoreHp();
          party[member].restoreEnergy();
          nextCommand();
          return;
        }
      case 28:
        if (commandStarting) {
          showSaveDialog();
          commandStarting = false;
          return;
        }
        // Waits until the save dialog opened on the first tick is closed again.
        if (!saveDialogOpen) {
          nextCommand();
          return;
        }
        break;
      case 29:
        nextCommand();
        Main.gameCanvas.enter(14, 7, null);
        break;
      default:
        break;
    }
  }

	/**
	 * 读取地图事件组数据
	 */
	private static int readScripts(int offset)
	{
		if ( offset == 0 ) { return offset + 1; }

		// 事件表总数
		scriptCount = readByte(sceneBytes, offset);
		offset++;

		// 初始化地图数据
		scripts = new short[scriptCount][][];

		// 初始化地图事件组数据
		scriptActorIds = new short[scriptCount];

		// 读取地图数据
		for (int j = 0; j < scripts.length; j++)
		{
			// 第j个事件组的条件
			scriptActorIds[j] = readShort(sceneBytes, offset);
			offset += 2;

			// 第j个事件组的事件数
			short count = readShort(sceneBytes, offset);
			offset += 2;

			// 初始化地图条件
			scripts[j] = new short[count][];

			// 读取地图数据
			for (int k = 0; k < count; k++)
			{
				byte code = readByte(sceneBytes, offset);
				offset++;

				int length = readByte(sceneBytes, offset) + 1;
				offset++;
				scripts[j][k] = new short[length];

				scripts[j][k][0] = code;
				for (int l = 1; l < length; l++)
				{
					scripts[j][k][l] = readShort(sceneBytes, offset);
					offset += 2;
				}
			}
		}

		return offset;
	}

	/**
	 * 启动指定事件脚本
	 */
	public static void startScript(int index)
	{
		scriptRunning = true;
		scriptIndex = index;
		commandIndex = 0;

		commandStarting = true;
	}

	/**
	 * 停止事件脚本运行
	 */
	private static void stopScript()
	{
		// 标记为不处理脚本
		scriptRunning = false;
		commandIndex = -1;
		scriptIndex = -1;

		// 脚本停止运行
		commandStarting = false;
	}

	/**
	 * 事件脚本开始运行
	 */
	public static void runScript()
	{
		if ( !scriptRunning ) { return; }

		// 执行事件脚本第pendingTotal行代码
		executeCommand(scripts[scriptIndex][commandIndex]);
	}

	/**
	 * 执行判断指令
	 */
	private static void executeCommand(short[] command)
	{
		// 判断指令种类
		switch (command[0])
		{
			case 7:
			{
				// 停止事件脚本
				stopScript();

				// 停止该处理方法
				return;
			}
			case 8:
			{
				// commandIndex is not advanced here, so the next runScript call starts again from
				// this same entry unless it is moved elsewhere.
				Unit sprite = getActor(scriptIndex);
				sprite.chainTo(command[1]);

				// 停止该处理方法
				return;
			}
			case 2:
			{
				// 执行跳转指令
				commandIndex = command[1];

				// continue execute command
				nextCommand();

				break;
			}
			case 1:
			{
				// true --> continue execute
				// false --> jmp target line

				// 事件脚本是否满足条件
				boolean conditionMet = false;

				int typeValue = command[1];

				int valueA = 0, valueB = 0;
				switch (command[3])
				{
					case 0:
					{
						// 获取比较值A
						valueA = scriptVars[typeValue];

						// 获取比较值B
						typeValue = command[4];
						valueB = typeValue;

						// 判断事件脚本是否满足条件
						conditionMet = compare(valueA, command[2], valueB);

						break;
					}
					case 1:
					{
						// 获取比较值A
						valueA = scriptVars[typeValue];

						// 获取比较值B
						typeValue = command[5];
						valueB = scriptVars[typeValue];

						// 判断事件脚本是否满足条件
						conditionMet = compare(valueA, command[2], valueB);

						break;
					}
				}

				// 当条件满足时执行下一条脚本指令
				if ( conditionMet )
				{
					nextCommand();
				} else
				// 否则跳转事件脚本指定位置
				{
					commandIndex = command[command.length - 1];
					nextCommand();
				}
				break;
			}
			case 0:
			{
				int index = command[1];
				int typeValue;

				switch (command[3])
				{
					case 0:
					{
						// 运算符
						int operator = command[2];

						// 获取数值
						typeValue = command[4];
						int operand = typeValue;

						// 计算值
						scriptVars[index] = calculate(scriptVars[index], operator, operand);

						break;
					}
					case 1:
					{
						// 运算符
						int operator = command[2];

						// 获取数值
						typeValue = command[5];
						int operand = scriptVars[typeValue];

						// 计算值
						scriptVars[index] = calculate(scriptVars[index], operator, operand);

						break;
					}
				}

				nextCommand();

				break;
			}
			case 3:
			{
				// 执行下一条命令
				nextCommand();

				break;
			}
			case 4:
			{
				// 执行下一条命令
				nextCommand();

				break;
			}
			case 5:
			{
				commandIndex = command[1];

				// 执行下一条命令
				nextCommand();

				break;
			}
			case 6:
			{
				commandIndex = command[1];

				// 执行下一条命令
				nextCommand();

				break;
			}
			case -1:
			{
				nextCommand();

				break;
			}
			default:
			{
				// Unlisted opcodes go to runCommand. Advancing to the next entry is left to
				// that call.
				runCommand(command);
				break;
			}
		}
	}

	/**
	 * 执行下条指令
	 */
	private static void nextCommand()
	{
		// 继续脚本执行
		commandStarting = true;

		if ( (++commandIndex) < scripts[scriptIndex].length - 1 )
		{
			executeCommand(scripts[scriptIndex][commandIndex]);
		} else
		{
			stopScript();
		}
	}

	/**
	 * 判断表达式是否成立
	 */
	private static boolean compare(int left, int relOp, int right)
	{
		switch (relOp)
		{
			// left < right
			case 0:
			{
				if ( left < right )
				{
					return true;
				} else
				{
					return false;
				}
			}

			// left <= right
			case 1:
			{
				if ( left <= right )
				{
					return true;
				} else
				{
					return false;
				}
			}

			// left > right
			case 2:
			{
				if ( left > right )
				{
					return true;
				} else
				{
					return false;
				}
			}

			// left >= right
			case 3:
			{
				if ( left >= right )
				{
					return true;
				} else
				{
					return false;
				}
			}

			// left == right
			case 4:
			{
				if ( left == right )
				{
					return true;
				} else
				{
					return false;
				}
			}

			// left != right
			case 5:
			{
				if ( left != right )
				{
					return true;
				} else
				{
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * 公式计算
	 */
	private static short calculate(int value, int operator, int operand)
	{
		// 计算结果
		int ret = value;

		// 判断运算符
		switch (operator)
		{
			case 0: ret = operand; // = operand
				break;

			case 1: ret = value + operand; // +
				break;

			case 2: ret = value - operand; // -
				break;

			case 3: ret = value * operand; // *
				break;

			case 4: ret = value / operand; // /
				break;

			case 5: ret = value % operand; // mod
				break;

			case 6: ret += operand; // +
				break;

			case 7: ret = Math.abs(operand); // abs(operand)
				break;

			case 8: ret = value & operand; // and
				break;

			case 9: ret = value | operand; // or
				break;

			case 10: ret = value ^ operand; // xor
				break;

			case 11: ret = ~operand; // ~operand
				break;

			case 12: ret = value << operand; // <<
				break;

			case 13: ret = value >> operand; // >>
				break;
		}

		// 计算结果是否超出范围
		if ( ret > 32767 )
		{ throw new NumberFormatException("数据溢出"); }

		return (short) ret;
	}

	public final void hideNotify()
	{
		hidden = true;

		stopSound(currentSoundId, false);
	}

	public final void showNotify()
	{
		hidden = false;
	}

	public final void enter(int state, int flags, Object[] args)
	{
		clearKeys();
		this.flags = flags;

		// Flag bits: 1 shows the loading screen, 2 runs releaseState on the previous screen, and 4
		// runs initState on the target. Bit 8 stops the current sound now, and 0x10 plays it
		// once loading ends. For example, enter(10, 7, null) uses bits 1, 2 and 4.
		if ( (flags & 8) != 0 )
		{
			stopCurrentSound();
		}
		logoTimer = 0;
		// The target screen is only committed to currentState when updateLoading finishes.
		nextState = state;
		lastScreenState = currentState;

		hasLoadingScreen = (flags & 1) != 0;
		startLoading();
	}

	private void startLoading()
	{
		confirmed = false;
		loading = true;
		loadProgress = 0;
		loadStep = 1;

		if ( hasLoadingScreen )
		{
			getImage(33);
			loadingTipLines = wrapText(loadingTips[randomInRange(0, 0, loadingTips.length)], font, 220, '^');

			new Thread()
			{
				public final void run()
				{
					while ( loadProgress != 255 )
					{
						loadProgress += loadStep;
						if ( confirmed )
						{
							if ( hasLoadingScreen )
							{
								loadStep += 8;
								if ( loadStep > 10 )
								{
									loadStep = 10;
								}

							} else
							{
								loadProgress = 255;
							}
						}

						// 未确认时进度停在80%
						while ( (loadProgress * 100 / 255) > 80 && !confirmed )
						{
							Thread.yield();
						}

						if ( loadProgress > 255 )
						{
							loadProgress = 255;
						}

						try
						{
							repaint();
							serviceRepaints();

							Thread.sleep(30);

							System.gc();
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}

					}

				}

			}.start();
			Thread.yield();
		}
	}

	private void clearTips()
	{
		loadingTipLines = null;
		clearImage(33);
	}

	private void updateLoading()
	{
		if ( !confirmed )
		{
			if ( (flags & 2) != 0 )
			{
				releaseState(lastScreenState);
			}

			if ( (flags & 4) != 0 )
			{
				initState(nextState);
			}

			loadProgress = 253;
			confirmed = true;
		}

		// 加载完毕 或 不显示加载页面时
		if ( (confirmed && loadProgress >= 255) || !hasLoadingScreen )
		{
			loading = false;
			clearKeys();
			currentState = nextState;

			loadProgress = 255;

			resetFade();

			clearTips();

			// 是否播放音乐
			if ( (flags & 0x10) != 0 )
			{
				playSound(currentSoundId, currentLoopCount);
			}
		}
	}

	private void drawLoading(Graphics g)
	{
		if ( !hasLoadingScreen ) { return; }

		fillScreen(g, 0x00);

		g.setColor(0xffffff);
		if ( loadingTipLines != null )
		{
			for (int i = loadingTipLines.length - 1; i >= 0; i--)
			{
				g.drawString(loadingTipLines[i], 10, 295 + (i - loadingTipLines.length) * 20, Graphics.LEFT | Graphics.TOP);
			}
		}

		g.drawImage(getImage(33), 16, 295, Graphics.LEFT | Graphics.TOP);

		// 遮住进度条未加载部分
		g.setColor(0x000000);
		g.fillRect(32 + loadProgress * 176 / 255, 300, 176 - loadProgress * 176 / 255, 5);
	}

	private static void showPage(String message, boolean fillBlack, boolean autoClose, Image image)
	{
		pageLines = wrapText(message, font, 240, '^');
		// The total text height, in pixels.
		pageTextHeight = pageLines.length * lineHeight;

		pageLayoutY = 320;
		pageTimer = 0;

		pageFillBlack = fillBlack;
		pageImage = image;

		pageAutoClose = autoClose;
	}

	private static void updatePage()
	{
		pageLayoutY -= 2;
		if ( (pageLayoutY + pageTextHeight) < 224 )
		{
			pageLayoutY += 2;
			if ( pageAutoClose )
			{
				if ( (pageTimer++) > 40 )
				{
					hidePage();
				}
			}
		}
	}

	private static void hidePage()
	{
		pageLines = null;
		releaseImage(pageImage);
		pageImage = null;
	}

	private static void drawPage(Graphics g)
	{
		if ( pageFillBlack )
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
		}

		if ( pageImage != null )
		{
			g.drawImage(pageImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}

		// pageLines must be non-null here, so drawPage must not run after hidePage.
		for (int i = 0; i < pageLines.length; i++)
		{
			g.setColor(0xffffff);
			g.drawString(pageLines[i], 120, (i * lineHeight) + pageLayoutY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void showMessage(String name, String text, int style)
	{
		messageOpen = true;
		messageDone = false;

		messageStyle = style;
		messagePage = 0;
		speakerName = new StringBuffer("[").append(name).append("]").toString();

		messageLines = wrapText(text, font, 212 - (messageStyle == 0 ? 0 : 54), '^');
		messageLineCount = messageLines.length;
		clearKeys();
	}

	private static void hideMessage()
	{
		messageOpen = false;
		messageDone = true;

		messagePage = 0;
		messageLineCount = 0;
		speakerName = null;
		messageLines = null;
	}

	private static void drawMessage(Graphics g)
	{
		if ( messageOpen )
		{
			popupSprite.frameTable.draw(g, popupSprite.frames, 120, 320, messageStyle, false, false);

			g.setColor(0xffffff);
			g.drawString(speakerName, 14 + (messageStyle == 0 ? 0 : 54), messageNameY, 0);

			g.setColor(0xB8AEA9);
			for (int i = 0; i < 2; i++)
			{
				int index = messagePage * 2 + i;
				if ( index < messageLineCount )
				{
					g.drawString(messageLines[index], 14 + (messageStyle == 0 ? 0 : 54), messageTextY + (lineHeight * i) + 2, 0);
				}
			}
		}
	}

	private static void updateMessage()
	{
		if ( isKeyPressed(144) )
		{
			clearKeys();

			// 消息是否播放完成
			int pageTotal = messageLineCount / 2;
			int rem = messageLineCount % 2;
			pageTotal += (rem == 0 ? 0 : 1);

			// 当前消息页数
			int nextPage = messagePage + 1;

			if ( nextPage < pageTotal )
			{
				messagePage++;
			} else
			{
				messageDone = true;
			}
		}
	}

	private static void showTip(String text)
	{
		tipOpen = true;
		tipText = text;
		tipDone = false;
		tipTimer = 0;

		// Centres the text by treating charWidth as the width of every character.
		tipX = (240 - (charWidth * text.length())) >> 1;

		clearKeys();
	}

	private static void hideTip()
	{
		tipOpen = false;
		tipText = null;
		tipDone = true;
		tipTimer = 0;
	}

	private static void drawTip(Graphics g)
	{
		popupSprite.frameTable.draw(g, popupSprite.frames, 120, 160, 4, false, false);

		g.setColor(0xffffff);
		g.drawString(tipText, tipX, popupTextY, 0);

	}

	private static void updateTip()
	{
		if ( isKeyPressed(144) )
		{
			clearKeys();
			hideTip();
			return;
		}

		if ( (tipTimer++) > 30 )
		{
			hideTip();
		}
	}

	/**
	 * 显示逐行展开的文本
	 */
	private static void showList(String text)
	{
		listLines = wrapText(text, font, 214, '^');
		listTop = 320 - listLines.length * (lineHeight + 2) >> 1;
		listHeight = listLines.length * (lineHeight + 2);
		listLineCount = listLines.length;
		listReveal = 0;
		listActive = true;
		listDone = false;
		clearKeys();
	}

	private static void hideList()
	{
		listActive = false;
		listDone = true;
		listReveal = 0;
		listLines = null;
		listTop = 0;
	}

	private static void drawList(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);

		// 只显示已展开的部分
		g.setClip(0, listTop, 240, listReveal);
		for (int i = 0; i < listLineCount; i++)
		{
			g.drawString(listLines[i], 12, listTop + (lineHeight + 2) * i, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	private static void updateList()
	{
		if ( isKeyPressed(144) )
		{
			// 未展开完时直接展开, 否则结束
			if ( listReveal < listHeight )
			{
				listReveal = listHeight;
			} else
			{
				listDone = true;
			}
			clearKeys();
			return;
		}

		if ( listReveal < listHeight )
		{
			listReveal++;
		}
	}

	private static void resetFade()
	{
		fadeMode = -1;
		fadeLevel = 0;
		fadeActive = true;
		fadeDone = false;
	}

	private static void startFade(int mode)
	{

		clearScreen = false;
		fadeMode = mode;
		fadeLevel = 0xa;
		if ( fadeMode % 2 == 1 )
		{
			fadeLevel = 0;
		}
		fadeActive = true;
		fadeDone = false;
	}

	private static void updateFade()
	{
		if ( fadeActive )
		{
			if ( fadeMode % 2 == 1 )
			{
				fadeLevel += 1;
				if ( fadeLevel >= 0xa )
				{
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 0xa;
				}
			} else
			{
				fadeLevel -= 1;
				if ( fadeLevel < 0 )
				{
					fadeDone = true;
					fadeActive = false;
					fadeLevel = 0;
				}
			}

		}
	}

	private static void drawFade(Graphics g)
	{
		if ( fadeMode == -1 ) { return; }

		g.setColor(0x000000);
		int full = 65536;
		// 16.16 fixed point: fadeLevel 5 gives 32768, which is half of each cell.
		int fill = Math.min((fadeLevel * 65536) / 10, full);
		if ( !fadeDone )
		{

			for (int i = 0; i < 0xf; i += 1)
			{
				for (int j = 0; j < 0x14; j += 1)
				{
					int x = (j * 240) / 0x14;
					int y = (i * 320) / 0xf;
					int w = (((j + 1) * 240) / 0x14) - x;
					int h = (((i + 1) * 320) / 0xf) - y;
					int cellFill = Math.min(fill + (((2 * fill) * (i * j)) / 64), full);
					g.fillRect(x, y, (w * cellFill) / full, (h * cellFill) / full);
				}

			}

		} else
		{
			if ( fadeMode % 2 == 1 )
			{
				g.fillRect(0, 0, 240, 320);
			}
		}
	}

	private static void startFlash(int frames)
	{
		flashActive = true;
		flashDone = false;
		flashFrame = 0;
		flashDuration = frames;
	}

	private static void stopFlash()
	{
		flashActive = false;
		flashDone = true;
		flashFrame = -1;
		flashDuration = -1;
	}

	private static void drawFlash(Graphics g)
	{
		if ( (flashFrame % 0x2) == 0 )
		{
			g.setColor(0x000000);
		} else
		{
			g.setColor(0xffffff);
		}

		g.fillRect(0, 0, 240, 320);
		// Drawing advances the state, so every paint counts as a frame. flashDone is set on frame
		// flashDuration + 2.
		if ( (flashFrame++) > flashDuration )
		{
			flashDone = true;
		}

	}

	private static void startShift(int frames)
	{
		shiftActive = true;
		shiftDone = false;
		shiftIndex = 0;
		shiftDuration = frames;
	}

	private static void stopShift()
	{
		shiftActive = false;
		shiftDone = true;
		shiftIndex = -1;
		shiftDuration = -1;
	}

	private static void drawShift(Graphics g)
	{
		// Each paint shifts the origin by the next pair of dirX and dirY in the cycle.
		g.translate(dirX[shiftIndex % dirX.length], dirY[shiftIndex % dirX.length]);
		if ( (shiftIndex++) > shiftDuration )
		{
			shiftDone = true;
			g.translate(0, 0);
		}
	}

	private static boolean acceptQuest(int index, int kind, int targetId)
	{
		// Only the first activation records the kind and target id. Later calls change nothing and
		// still return true.
		if ( !quests[index].accepted && !quests[index].completed )
		{
			quests[index].accepted = true;
			quests[index].kind = (byte) kind;
			quests[index].targetId = (short) targetId;

			if ( kind == Quest.KIND_COLLECT )
			{
				refreshTaskCounts();
			}
		}

		return true;
	}

	private static boolean completeQuest(int index)
	{
		if ( quests[index].accepted && !quests[index].completed )
		{
			quests[index].completed = true;
		}

		return true;
	}

	/**
	 * 解锁制作信息
	 */
	private static boolean acquireRecipe(int id)
	{
		recipeBook.findById(id).unlocked = true;
		showTip(new StringBuffer("获得新配方").append(recipeBook.findById(id).name).toString());
		return true;
	}

	/**
	 * 进入指定大地图
	 */
	private static void gotoScene(int mapId, int x, int y)
	{
		recordHiddenActors();

		// 设置记录点
		currentMap = mapId;
		savedPosX = x;
		savedPosY = y;

		// 进入指定大地图
		Main.gameCanvas.enter(10, 7, null);
	}

	/**
	 * 穿上装备
	 */
	private static boolean equipItem(Item item, int slot)
	{
		// 当前角色等级不够没法穿
		int player = currentPlayer;
		if ( party[player].level < item.level )
		{
			showTip(new StringBuffer("需要等级").append(item.level).toString());
			return false;
		}

		// 获取当前角色该位置上的装备
		Item worn = party[player].equipment.items[slot];
		// 存在则把原有装备放入背包
		if ( worn.id != -1 )
		{
			inventory.add(worn);
		}

		// 设置装备
		party[player].equipment.setAt(item, slot);

		// 重新加载当前角色参数
		party[player].initialize(party[player].kind, party[player].level);

		// 移除背包中装备
		inventory.remove(item);

		return true;
	}

	/**
	 * 使用物品
	 */
	private static boolean useItem(Item item, int member)
	{
		// 如果是装备 就穿上
		if ( item.isEquipment() )
		{
			// The slot comes from equipCursor, not from the member argument.
			return equipItem(item, equipCursor);
		}

		int cIndex = member;
		if ( item.kind == 10 )
		{
			// The level check uses party[0], whichever hero is selected.
			if ( party[0].level < item.level )
			{
				showTip(new StringBuffer("需要等级").append(item.level).toString());
				return false;
			}

			if ( item.scope != 0 )
			{
				// Area items affect only heroes that are in the party and still alive.
				for (int i = 0; i < party.length; i++)
				{
					if ( party[i].inParty && party[i].currentHp > 0 )
					{
						party[i].addHp(item.hpBonus);
						party[i].addEnergy(item.energyBonus);
					}
				}

				// 移除背包中使用物品
				inventory.remove(item);
			} else
			{
				if ( party[ cIndex ].currentHp <= 0 )
				{
					showTip("无法使用");
					return false;
				}

				party[ cIndex ].addHp(item.hpBonus);
				party[ cIndex ].addEnergy(item.energyBonus);

				// 移除背包中使用物品
				inventory.remove(item);
			}

		} else if ( item.kind == 11 )
		{
			if ( party[ cIndex ].currentHp > 0 )
			{
				showTip("无法使用");
				return false;
			}

			party[ cIndex ].addHp(item.hpBonus);
			party[ cIndex ].addEnergy(item.energyBonus);

			// 移除背包中使用物品
			inventory.remove(item);
		} else if ( item.kind == 14 )
		{
			acquireRecipe(item.recipeId);

			// 移除背包中使用物品
			inventory.remove(item);
		}

		// 刷新物品面板
		getMain().openMenu(inventory.filterByTypes( new int[]
			{
				10, 11, 12, 13, 14, 15
			} ), 5, 25);

		return true;
	}

	/**
	 * 增加物品
	 */
	private static boolean addItem(int id)
	{
		showTip(new StringBuffer("获得").append(new Item(id).name).toString());
		return inventory.addById(id);
	}

	/**
	 * 移除物品
	 */
	private static boolean removeItem(int id)
	{
		return inventory.remove(inventory.findById(id));
	}


	private static int getItemCount(int id)
	{
		for (int i = 0; i < inventory.count; i++)
		{
			if ( inventory.items[i].id == id )
			{ return inventory.items[i].count; }
		}

		return 0;
	}

	public static void addGold(int gold)
	{
		GameCanvas.gold += gold;
		if ( GameCanvas.gold > 99999999 )
		{
			GameCanvas.gold = 99999999;
		}
		if ( GameCanvas.gold < 0 )
		{
			GameCanvas.gold = 0;
		}
	}

	private void initShop()
	{
		shopClosed = false;
		// These image slots must match the ones released in releaseShop.
		getImage(35);
		getImage(36);
		getImage(43);
		getImage(48);
		for (int i = 0; i < itemIconIds.length; i++)
		{
			getImage(itemIconIds[i]);
		}
		shopSprite = spawnActor(5, 0, false);

		shopGoods = new ItemList();
		for (int i = 0; i < goods.length; i++)
		{
			for (int j = 0; j < groupTable[ shopGroup ].length; j++)
			{
				int kind = groupTable[ shopGroup ][j];
				// An item is kept when its kind is in the selected group, its phase is 0 and its
				// level lies within shopMinLevel..shopMaxLevel. A kind listed twice in a group adds the
				// item twice.
				if ( (kind == goods[i].kind) && (goods[i].phase == 0) && (goods[i].level >= shopMinLevel) && (goods[i].level <= shopMaxLevel) )
				{
					shopGoods.add(goods[i].createItem());
				}
			}
		}

		activeBag = shopGoods;
		if ( !activeBag.isEmpty() )
		{
			activeBag.setPage(0, 5, 25);
			activeBag.cursor = 0;
			// itemDescLines is only refreshed when the list is non-empty. drawShop reads it for
			// the selected row.
			itemDescLines = wrapText(activeBag.items[activeBag.cursor].description, font, 210, '^');
		}
	}

	private static void releaseShop()
	{
		shopClosed = true;
		clearImage(35);
		clearImage(36);
		clearImage(43);
		clearImage(48);
		for (int i = 0; i < itemIconIds.length; i++)
		{
			clearImage(itemIconIds[i]);
		}
		shopSprite = null;
	}

	private static void openShop(int group, int minLevel, int maxLevel)
	{
		shopGroup = group;
		shopMinLevel = minLevel;
		shopMaxLevel = maxLevel;
		currentTab = 0;

		Main.gameCanvas.enter(27, 5, null);
	}

	private void closeShop()
	{
		releaseShop();
		refreshTaskCounts();
		shopGroup = -1;
		shopMinLevel = -1;
		shopMaxLevel = -1;
		enter(10, 2, null);
	}

	private void drawShop(Graphics g)
	{
		// Set by releaseShop, after which shopSprite is null.
		if ( shopClosed )
		{
			return;
		}

		fillScreen(g, 0x00);
		shopSprite.frameTable.draw(g, shopSprite.frames, 120, 160, 2, false, false);
		Image tabImage = getImage(48);
		int offsetX = 17 + (23 * currentTab);
		int offsetY = 9;
		drawTile(g, currentTab, tabImage, offsetX, offsetY, 0, Graphics.LEFT | Graphics.TOP, 17, 18);
		Item[] items = activeBag.items;
		int start = activeBag.scrollOffset;
		int total = activeBag.count;
		int pageSize = activeBag.pageSize;
		int cur = activeBag.cursor;
		g.setColor(0xffffff);
		if ( pageSize > 0 )
		{
			int i, index;
			for (i = 0; i < pageSize; i++)
			{
				index = start + i;
				if ( index >= total )
				{
					break;
				}
				int rowY = 53 + ( i * 30 );
				int textY = rowY + 3;
				if ( cur == index )
				{
					shopSprite.frameTable.draw(g, shopSprite.frames, 120, rowY, 3, false, false);
					for (int j = 0; j < itemDescLines.length; j++)
					{
						g.drawString(itemDescLines[j], 15, 230 + (( lineHeight + 4 ) * j), Graphics.LEFT | Graphics.TOP);
					}
					g.drawImage(getImage(36), 18, rowY + 4, Graphics.LEFT | Graphics.TOP);
					Item owned;
					if ( (owned = inventory.findById(items[cur].id)) != null )
					{
						drawNumber(g, getImage(43), owned.count > 9 ? new StringBuffer().append(owned.count).toString() : new StringBuffer("0").append(owned.count).toString(), 207, 292, 4, 1);
					} else
					{
						drawNumber(g, getImage(43), "00", 207, 292, 4, 1);
					}

				}
				items[index].drawIcon(g, 32, rowY);
				g.drawString(items[index].name, 70, textY, Graphics.LEFT | Graphics.TOP);

				g.drawString(new StringBuffer().append(currentTab == 0 ? items[index].price : items[index].price >> 1).toString(), 196, textY, Graphics.LEFT | Graphics.TOP);

				if ( total > pageSize )
				{
					if ( activeBag.scrollOffset > 0 )
					{
						g.drawImage(getImage(35), 216, 44, Graphics.LEFT | Graphics.TOP);
					}
					if ( (activeBag.scrollOffset + activeBag.pageSize) < activeBag.count )
					{
						drawSprite(g, getImage(35), 15, 9, 216, 211, 1);
					}
				}

			}

		} else
		{
			g.drawString("无物品", (240 - g.getFont().stringWidth("无物品")) >> 1, 53, Graphics.LEFT | Graphics.TOP);
		}
		drawNumber(g, getImage(43), padNumber(gold), 37, 292, 4, 1);

	}

    /** Drops the goods list that initShop built for the shop just left. */
    private void clearShopGoods() {
        shopGoods = null;
        clearKeys();
    }

    private void handleShopInput() {
        if (isKeyPressed(1)) {
            if (currentTab != 0) {
                openMenu(shopGoods, 5, 25);
                currentTab = 0;
                return;
            }
        } else if (isKeyPressed(2)) {
            if (currentTab != 1) {
                openMenu(inventory, 5, 25);
                currentTab = 1;
                return;
            }
        } else {
            if (isKeyPressed(64)) {
                closeShop();
                clearShopGoods();
                return;
            }
            if (!activeBag.isEmpty()) {
                if (activeBag.navigate()) {
                    refreshDescription();
                    return;
                }
                if (isKeyPressed(176)) {
                    short price = activeBag.current().price;
                    // selling pays half the price
                    int cost = currentTab == 0 ? (int) price : price >> 1;

                    switch (currentTab) {
                        case 0:
                            if (gold >= cost) {
                                Item owned;
                                if ((owned = inventory.findById(activeBag.current().id)) != null && owned.count >= 99) {
                                    showTip("已经拥有很多了");
                                    return;
                                }
                                addGold(-cost);
                                inventory.addById(activeBag.current().id);
                                showTip("购买" + activeBag.current().name + "成功");
                                return;
                            }
                            if (progress[0] == 0) {
                                if (dialog2.startSend(1, dialogTexts2[0], 2, 0, -1, false)) {
                                    dialog2.showScreen(dialog2);
                                    return;
                                }
                                break;
                            }
                            if (progress[0] == 1) {
                                if (dialog2.startSend(2, dialogTexts2[1], 2, 0, -1, false)) {
                                    dialog2.showScreen(dialog2);
                                    return;
                                }
                                break;
                            }
                            if (progress[0] == 2 && dialog2.startSendWithFlag(9, dialogTexts2[8], 2, 0, -1, false, true)) {
                                dialog2.showScreen(dialog2);
                                return;
                            }
                            break;
                        case 1:
                            addGold(cost);
                            inventory.remove(activeBag.current());
                            refreshDescription();
                            showTip("出售成功");
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With an empty list, the page and cursor stay untouched and itemDescLines keeps its previous
     * text.
     */
    public final void openMenu(ItemList bag, int pageSize, int top) {
        activeBag = bag;
        if (!activeBag.isEmpty()) {
            activeBag.setPage(0, pageSize, top);
            activeBag.cursor = 0;
            refreshDescription();
        }
    }

    private static void refreshDescription() {
        itemDescLines = wrapText(activeBag.items[activeBag.cursor].description, font, 210, '^');
    }

    private static void loadGoods() {
        DataInputStream stream = openResource("/goods.bin");

        try {
            int headerLength = stream.readUnsignedByte();

            int i;
            // skip the header bytes
            for (i = 0; i < headerLength; ++i) {
                stream.readByte();
            }

            int count = stream.readUnsignedShort();
            goods = new Item[count];

            for (i = 0; i < count; ++i) {
                Item item;
                (item = new Item()).id = (short) i;
                item.name = stream.readUTF();
                item.description = stream.readUTF();
                item.price = stream.readShort();
                item.kind = stream.readByte();
                item.hpBonus = stream.readShort();
                item.energyBonus = stream.readShort();
                item.attackBonus = stream.readShort();
                item.defenseBonus = stream.readShort();
                item.speedBonus = stream.readByte();
                item.evasionBonus = stream.readByte();
                item.accuracyBonus = stream.readByte();
                item.critBonus = stream.readByte();
                item.luckBonus = stream.readByte();
                item.level = stream.readByte();
                item.scope = stream.readByte();
                item.recipeId = stream.readByte();
                item.phase = stream.readByte();
                item.extra1 = stream.readByte();
                item.materialA = stream.readShort();
                item.materialACount = stream.readByte();
                item.materialB = stream.readShort();
                item.materialBCount = stream.readByte();
                item.materialC = stream.readShort();
                item.materialCCount = stream.readByte();
                item.successRate = stream.readByte();
                item.category = stream.readByte();
                item.unlocked = false;
                goods[i] = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    private static void loadTasks() {
        DataInputStream stream = openResource("/task.bin");

        try {
            int headerLength = stream.readUnsignedByte();

            int i;
            // skip the header bytes
            for (i = 0; i < headerLength; ++i) {
                stream.readByte();
            }

            int count = stream.readUnsignedShort();
            quests = new Quest[count];

            for (i = 0; i < count; ++i) {
                Quest quest;
                (quest = new Quest()).title = stream.readUTF();
                quest.content = stream.readUTF();
                quest.targetName = stream.readUTF();
                quest.required = stream.readByte();
                quests[i] = quest;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    private static void updateTaskFlags() {
        if (quests[0] == null) {
            return;
        }
        int count = quests.length;
        for (int i = 0; i < count; i++) {
            Quest quest = quests[i];
            // Quest i maps to scriptVars[i + 3], with slots 0 to 2 used otherwise. The slot is
            // stamped with scriptVars[1] once an accepted, unfinished quest's progress reaches its
            // required count.
            if (quest.accepted && !quest.completed && scriptVars[i + 3] != scriptVars[1] && quest.kind != Quest.KIND_PLAIN && quest.progress >= quest.required) {
                scriptVars[i + 3] = scriptVars[1];
            }
        }
    }

    private static void refreshTaskCounts() {
        // With an empty inventory, the counts are left alone.
        if (inventory.count <= 0) {
            return;
        }
        int count = quests.length;
        for (int i = 0; i < count; i++) {
            Quest quest = quests[i];
            // Collect quests track the owned count of their target item. Those whose item is not
            // owned keep their last count.
            if (quest.kind == Quest.KIND_COLLECT && inventory.findById(quest.targetId) != null) {
                quest.progress = inventory.findById(quest.targetId).count;
            }
        }
    }

    public static void incrementTaskProgress(int targetId) {
        int count = quests.length;
        for (int i = 0; i < count; i++) {
            Quest quest = quests[i];
            // Only accepted, unfinished kill quests on this enemy advance, by one per call.
            if (quest.kind == Quest.KIND_KILL && quest.accepted && !quest.completed && quest.targetId == targetId) {
                quest.progress++;
            }
        }
    }

    private static void loadSkills() {
        DataInputStream stream = openResource("/Skill.bin");

        try {
            int headerLength = stream.readUnsignedByte();

            int i;
            // skip the header bytes
            for (i = 0; i < headerLength; ++i) {
                stream.readByte();
            }

            int count = stream.readUnsignedShort();
            skillTable = new ItemData[count];

            for (i = 0; i < count; ++i) {
                ItemData skill;
                (skill = new ItemData()).id = (byte) i;
                skill.name = stream.readUTF();
                skill.description = stream.readUTF();
                skill.level = stream.readByte();
                skill.effectIndex = stream.readByte();
                skill.effectSequence = stream.readByte();
                skill.attackBoost = stream.readShort();
                skill.value = stream.readShort();
                skill.poisonPercent = stream.readByte();
                skill.statusTurns = stream.readByte();
                skill.cleanse = stream.readByte();
                skill.defenseBoost = stream.readShort();
                skill.power = stream.readShort();
                skill.energyCost = stream.readShort();
                skill.scope = stream.readByte();
                skill.inflicts = stream.readByte();
                skill.fieldUse = stream.readByte();
                skill.revives = stream.readByte();
                skill.flashes = stream.readByte();
                skillTable[i] = skill;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    private static void loadNpcSkills() {
        DataInputStream stream = openResource("/NpcSkill.bin");

        try {
            int headerLength = stream.readUnsignedByte();

            int i;
            // skip the header bytes
            for (i = 0; i < headerLength; ++i) {
                stream.readByte();
            }

            int count = stream.readUnsignedShort();
            jobTable = new FileEntry[count];

            for (i = 0; i < count; ++i) {
                FileEntry job;
                (job = new FileEntry()).name = stream.readUTF();
                job.spriteId = stream.readShort();
                job.minLevel = stream.readByte();
                job.maxLevel = stream.readByte();

                for (int slot = 0; slot < job.skillIds.length; ++slot) {
                    job.skillIds[slot] = stream.readByte();
                }

                job.id = (byte) i;
                jobTable[i] = job;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

    }

    /**
     * This reads goods, so it must run after loadGoods. It appends, so a second call would add
     * category 0 items again.
     */
    private static void fillRecipeBook() {
        for (int i = 0; i < goods.length; ++i) {
            if (goods[i].category == 0) {
                recipeBook.add(goods[i]);
            }
        }

    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTarget = null;
    }

    public static void setCameraTarget(Unit target, boolean snap) {
        cameraTarget = target;

        updateCamera(bufferDirty = cameraLocked = snap);
    }

    private static void updateCamera(boolean snap) {
        // Without a target, the last focus point in focusX/focusY is kept. The view is
        // centred on it with the 120 and 160 offsets.
        if (cameraTarget != null) {
            focusX = cameraTarget.posX;
            focusY = cameraTarget.posY;
        }

        int targetX = focusX - 120;
        // With hasBounds, cameraBounds holds min x, min y, max x and max y. Otherwise the map size
        // minus one 240 by 320 screen is used. The upper limit is exclusive, hence maxX - 1.
        short minX = hasBounds ? cameraBounds[0] : 0;
        int maxX = hasBounds ? cameraBounds[2] : mapPixelW - 240;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }

        int targetY = focusY - 160;
        short minY = hasBounds ? cameraBounds[1] : 0;
        int maxY = hasBounds ? cameraBounds[3] : mapPixelH - 320;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
        }

        if (shakeTimer > 0) {
            cameraY += shakeTimer % 2 == 1 ? 4 : -4;
            --shakeTimer;
        }

        if (snap) {
            cameraX = targetX;
            cameraY = targetY;
            focusX = targetX + 120;
            focusY = targetY + 160;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // limit the step along the longer axis to 30 pixels, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }

            cameraX += dx / 2;
            cameraY += dy / 2;
        }

        cameraLocked = targetX >> 2 == cameraX >> 2;
    }

    private static void clearMapDataTables() {
        tilesetColumns = null;
        layerRows = null;
        layerCols = null;
        layerCellW = null;
        layerCellH = null;
        tileLayers = null;
    }

    private static void loadMap(int packNumber, int mapId) {
        DataInputStream stream = null;

        try {
            stream = openPackEntry("/p" + packNumber + ".bin", mapId);
            layerCount = stream.readUnsignedByte();
            layerTypes = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            layerCellW = new byte[layerCount];
            layerCellH = new byte[layerCount];
            tileLayers = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; ++layer) {
                layerTypes[layer] = stream.readByte();
                layerCols[layer] = stream.readShort();
                layerRows[layer] = stream.readShort();
                layerCellW[layer] = stream.readByte();
                layerCellH[layer] = stream.readByte();
                tileLayers[layer] = new short[layerRows[layer]][layerCols[layer]];
                // the last layer stores one byte per cell, the others one short
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            tileLayers[layer][row][col] = stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            tileLayers[layer][row][col] = stream.readShort();
                        }
                    }
                }
            }

        } catch (Exception e) {
            log("plfd");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }
    }

    private static void loadTileImages(boolean packed) {
        if (tileImages != null) {
            return;
        }
        tileImages = new Image[Assets.mapTilesets[currentMap].length];
        tilesetColumns = new byte[tileImages.length];

        for (int i = 0; i < tileImages.length; ++i) {
            try {
                int imageId = Assets.mapTilesets[currentMap][i];
                if (i > 0 && Assets.mapTilesets[currentMap][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else if (packed) {
                    DataInputStream stream = null;

                    try {
                        stream = openPackEntry("/bi.bin", imageId);
                        int length = stream.readUnsignedShort();
                        byte[] data = new byte[length];
                        stream.readFully(data);
                        tileImages[i] = Image.createImage(data, 0, length);
                    } catch (Exception ignored) {
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                } else {
                    tileImages[i] = Image.createImage("/" + Assets.tileNames[imageId]);
                }
            } catch (IOException e) {
                log("!!! /" + Assets.tileNames[Assets.mapTilesets[currentMap][i]]);
            }
            // Tiles per image row are computed as image width over layer i's cell width. For
            // example, a 128-pixel image with 16-pixel cells gives 8.
            tilesetColumns[i] = (byte) (tileImages[i].getWidth() / layerCellW[i]);
        }

    }

    private static void initMapLayout() {
        hasSpecialLayer = layerTypes[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        cellW = layerCellW[0];
        cellH = layerCellH[0];
        mapPixelW = mapCols * cellW;
        mapPixelH = mapRows * cellH;
        isoMapRows = layerRows[3];
        isoMapColumns = layerCols[3];
        isoTileWidth = layerCellW[3];
        isoTileHeight = layerCellH[3];
        isoSpan = isoMapRows * isoTileWidth;
        bufWidth = (240 + 240 % cellW) / cellW * cellW + cellW;
        bufHeight = (320 + 320 % cellH) / cellH * cellH + cellH;
        bufRows = bufHeight / cellH;
        bufCols = bufWidth / cellW;
        if (useBackBuffer) {
            mapBuffer = Image.createImage(bufWidth, bufHeight);
            backGraphics = mapBuffer.getGraphics();
        }
        loadTileImages(false);

        if (hasSpecialLayer) {
            tileWidthShift = 4;
            tileHeightShift = 3;
        } else {
            tileWidthShift = 4;
            tileHeightShift = 4;
        }

        bufferDirty = true;
    }

    private static void releaseMapData() {
        tileLayers = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        layerCellW = null;
        layerCellH = null;
        mapBuffer = null;
        backGraphics = null;
        System.gc();
    }

    private void paintMap(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = cameraX;
        int viewY = cameraY;
        int firstCol = viewX >> tileWidthShift;
        int lastCol = viewX + 240 >> tileWidthShift;
        int firstRow = viewY / cellH;
        int lastRow = viewY + 320 >> tileHeightShift;
        if (firstRow < 0) {
            firstRow = 0;
        }

        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }

        if (firstCol < 0) {
            firstCol = 0;
        }

        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }

        if (useBackBuffer) {
            // redraw only the tiles that scrolled into the wrapping back buffer
            if (bufferDirty) {
                drawnColFirst = firstCol;
                drawnColLast = lastCol;
                drawnRowFirst = firstRow;
                drawnRowLast = lastRow;
                drawTileLayers(backGraphics, drawnColFirst, drawnRowFirst, drawnColLast, drawnRowLast, true, 0, 0);
                bufferDirty = false;
            } else {
                if (firstCol != drawnColFirst || lastCol != drawnColLast) {
                    if (lastCol > drawnColLast) {
                        drawTileLayers(backGraphics, drawnColLast + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTileLayers(backGraphics, firstCol, firstRow, drawnColFirst - 1, lastRow, true, 0, 0);
                    }

                    drawnColFirst = firstCol;
                    drawnColLast = lastCol;
                }

                if (firstRow != drawnRowFirst || lastRow != drawnRowLast) {
                    if (lastRow > drawnRowLast) {
                        drawTileLayers(backGraphics, firstCol, drawnRowLast + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTileLayers(backGraphics, firstCol, firstRow, lastCol, drawnRowFirst - 1, true, 0, 0);
                    }

                    drawnRowFirst = firstRow;
                    drawnRowLast = lastRow;
                }
            }

            int srcX = viewX % bufWidth;
            int srcY = viewY % bufHeight;
            int endX = (viewX + 240) % bufWidth;
            int endY = (viewY + 320) % bufHeight;
            if (endX > srcX) {
                if (endY > srcY) {
                    graphics.drawRegion(mapBuffer, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(mapBuffer, srcX, srcY, 240, 320 - endY, 0, 0, 0, 0);
                    graphics.drawRegion(mapBuffer, srcX, 0, 240, endY, 0, 0, 320 - endY, 0);
                }
            } else if (endY > srcY) {
                graphics.drawRegion(mapBuffer, srcX, srcY, 240 - endX, 320, 0, 0, 0, 0);
                graphics.drawRegion(mapBuffer, 0, srcY, endX, 320, 0, 240 - endX, 0, 0);
            } else {
                graphics.drawRegion(mapBuffer, srcX, srcY, 240 - endX, 320 - endY, 0, 0, 0, 0);
                graphics.drawRegion(mapBuffer, srcX, 0, 240 - endX, endY, 0, 0, 320 - endY, 0);
                graphics.drawRegion(mapBuffer, 0, srcY, endX, 320 - endY, 0, 240 - endX, 0, 0);
                graphics.drawRegion(mapBuffer, 0, 0, endX, endY, 0, 240 - endX, 320 - endY, 0);
            }
        } else {
            drawTileLayers(graphics, firstCol, firstRow, lastCol, lastRow, false, viewX, viewY);
        }


        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

  // A map cell holds the tile index plus one in its low 12 bits and the transform in its high 4 bits.
  private static void drawTileLayers(Graphics graphics, int startColumn, int startRow, int endColumn, int endRow, boolean wrapped, int offsetX, int offsetY)
  {
    graphics.setColor(0);
    if (wrapped)
    {
      for (int row = startRow; row <= endRow; row++)
      {
        for (int column = startColumn; column <= endColumn; column++)
        {
          short cell = tileLayers[0][row][column];
          int tile = (cell & 0xfff) - 1;
          int transform = (cell & 0xf000) >> 12;
          int x = column % bufCols << tileWidthShift;
          int y = row % bufRows << tileHeightShift;
          // This assumes cellW == 1 << tileWidthShift. With 8 tileset columns and 16 px tiles,
          // tile 10 is read from (32, 16).
          int sourceX = tile % tilesetColumns[0] << tileWidthShift;
          int sourceY = tile / tilesetColumns[0] << tileHeightShift;
          if (tile >= 0) {
            graphics.drawRegion(tileImages[0], sourceX, sourceY, cellW, cellH, transform, x, y, 0);
          }
          short upperCell = tileLayers[1][row][column];
          int upperTile = (upperCell & 0xfff) - 1;
          int upperTransform = (upperCell & 0xf000) >> 12;
          int upperX = column % bufCols << tileWidthShift;
          int upperY = row % bufRows << tileHeightShift;
          int upperSourceX = upperTile % tilesetColumns[1] << tileWidthShift;
          int upperSourceY = upperTile / tilesetColumns[1] << tileHeightShift;
          if (upperTile >= 0) {
            graphics.drawRegion(tileImages[1], upperSourceX, upperSourceY, cellW, cellH, upperTransform, upperX, upperY, 0);
          }
        }
      }
      return;
    }
    for (int row = startRow; row <= endRow; row++)
    {
      for (int column = startColumn; column <= endColumn; column++)
      {
        short cell = tileLayers[0][row][column];
        int tile = (cell & 0xfff) - 1;
        int transform = (cell & 0xf000) >> 12;
        int x = column * cellW - offsetX;
        int y = row * cellH - offsetY;
        int sourceX = tile % tilesetColumns[0] << tileWidthShift;
        int sourceY = tile / tilesetColumns[0] << tileHeightShift;
        if (tile >= 0) {
          graphics.drawRegion(tileImages[0], sourceX, sourceY, cellW, cellH, transform, x, y, 0);
        }
        short upperCell = tileLayers[1][row][column];
        int upperTile = (upperCell & 0xfff) - 1;
        int upperTransform = (upperCell & 0xf000) >> 12;
        int upperX = (column << tileWidthShift) - offsetX;
        int upperY = (row << tileHeightShift) - offsetY;
        int upperSourceX = upperTile % tilesetColumns[1] << tileWidthShift;
        int upperSourceY = upperTile / tilesetColumns[1] << tileHeightShift;
        if (upperTile >= 0) {
          graphics.drawRegion(tileImages[1], upperSourceX, upperSourceY, cellW, cellH, upperTransform, upperX, upperY, 0);
        }
      }
    }
  }

  private static void drawForegroundLayer(Graphics graphics)
  {
    if (tileImages == null) {
      return;
    }
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int viewX = cameraX;
    int viewY = cameraY;
    int startColumn = viewX >> tileWidthShift;
    int endColumn = viewX + 240 >> tileWidthShift;
    int startRow = viewY / cellH;
    int endRow = viewY + 320 >> tileHeightShift;
    for (int row = startRow; row <= endRow; row++)
    {
      for (int column = startColumn; column <= endColumn; column++)
      {
        short cell = tileLayers[2][row][column];
        int tile = (cell & 0xfff) - 1;
        int transform = (cell & 0xf000) >> 12;
        int x = (column << tileWidthShift) - viewX;
        int y = (row << tileHeightShift) - viewY;
        int sourceX = tile % tilesetColumns[2] << tileWidthShift;
        int sourceY = tile / tilesetColumns[2] << tileHeightShift;
        if (tile >= 0) {
          drawImageAnchored(graphics, tileImages[2], sourceX, sourceY, cellW, cellH, transform, x, y, 0);
        }
      }
    }
    graphics.setClip(0, 0, clipWidth, clipHeight);
  }

  // Returns the isometric cell under a point, packed as column << 16 | row.
  private static int isoCellAt(int x, int y)
  {
    int centerX = x / isoTileWidth * isoTileWidth + isoTileWidth / 2;
    int centerY = y / isoTileHeight * isoTileHeight + isoTileHeight / 2;
    int distanceX = (x - centerX) * isoTileHeight / 2;
    int distanceY = (y - centerY) * isoTileWidth / 2;
    int column;
    int row;
    if (Math.abs(distanceX) + Math.abs(distanceY) <= isoTileWidth * isoTileHeight / 4)
    {
      column = x / isoTileWidth;
      row = y / isoTileHeight * 2;
    }
    else
    {
      int shiftedX = x - isoTileWidth / 2;
      int shiftedY = y - isoTileHeight / 2;
      column = shiftedX / isoTileWidth;
      row = shiftedY / isoTileHeight * 2 + 1;
    }
    return column << 16 | row;
  }

  private static int isoCellFromWorld(int x, int y)
  {
    int shiftedX = x + mapPixelW;
    int shiftedY = y + (mapPixelH + (isoTileHeight >> 1));
    int halfWidth = isoTileWidth >> 1;
    int halfX = shiftedX >> 1;
    return ((shiftedY + halfX) / halfWidth << 16) + (shiftedY - halfX) / halfWidth;
  }

  private static int gridCellAt(int x, int y)
  {
    return x / cellW << 16 | y / cellH;
  }

  public static int getTile(int x, int y, int layer, boolean isometric, boolean byCell)
  {
    if (byCell)
    {
      if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
        return tileLayers[layer][y][x] - 1;
      }
      return -1;
    }
    if (layer == 3)
    {
      int cell = gridCellAt(x, y);
      if (isometric) {
        cell = isoCellAt(x, y);
      }
      int column = (cell & ~0xffff) >> 16;
      int row = cell & 0xffff;
      if (column >= 0 && row >= 0 && column < isoMapColumns && row < isoMapRows) {
        return tileLayers[layer][row][column] - 1;
      }
      return -1;
    }
    int cell = gridCellAt(x, y);
    int column = (cell & ~0xffff) >> 16;
    int row = cell & 0xffff;
    if (column >= 0 && row >= 0 && column < mapCols && row < mapRows) {
      return tileLayers[layer][row][column] - 1;
    }
    return -1;
  }

  // Draws each character as a glyph from a strip of digits; '/', '+', '%' and '-' follow the '9'.
  public static void drawNumber(Graphics graphics, Image image, String text, int x, int y, int glyphWidth, int spacing)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    for (int index = 0; index < text.length(); index++)
    {
      int code = text.substring(index, index + 1).hashCode();
      int glyphX = index * (glyphWidth + spacing) + x;
      int glyphY = y;
      if (code == 47) {
        code = 58;
      } else if (code == 43) {
        code = 59;
      } else if (code == 37) {
        code = 60;
      } else if (code == 45) {
        code = 61;
      }
      int glyph = code - 48;
      graphics.setClip(glyphX, glyphY, glyphWidth, image.getHeight());
      graphics.drawImage(image, glyphX - glyph * glyphWidth, glyphY, Graphics.LEFT | Graphics.TOP);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void drawNumberRightAligned(Graphics graphics, Image image, String text, int x, int y, int glyphWidth, int spacing)
  {
    drawNumber(graphics, image, text, x - text.length() * (glyphWidth + spacing), y, glyphWidth, spacing);
  }

  public static int randomInRange(int mode, int min, int max)
  {
    if (min <= 0 & max <= 0) {
      return 0;
    }
    int result = 0;
    int upper = max;
    int positive = random.nextInt() >>> 1;
    int value;
    switch (mode)
    {
    case 0:
      value = positive % (upper - min) + min;
      break;
    case 1:
      value = -positive % (upper - min) - min;
      break;
    case 2:
      {
        int next = random.nextInt();
        value = next < 0 ? next % (upper - min) - min : next % (upper - min) + min;
        break;
      }
    case 3:
      // Two random draws are used here: one picks the branch and a fresh one gives the value.
      value = random.nextInt() < 0 ? random.nextInt() % (upper - min) - min : random.nextInt() % (upper - min) + min;
      break;
    default:
      return result;
    }
    result = value;
    return result;
  }

  private static String getText(int index)
  {
    if (texts != null) {
      return texts[index];
    }
    String text = "";
    DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
    try
    {
      stream.readUnsignedShort();
      for (int i = 0; i < index; i++) {
        stream.readUTF();
      }
      return stream.readUTF();
    }
    catch (Exception ex)
    {
      log("s");
    }
    finally
    {
      try
      {
        stream.close();
        packIndex = null;
        System.gc();
      }
      catch (IOException ex)
      {
      }
    }
    return text;
  }

  private static void loadTexts()
  {
    DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
    try
    {
      int count = stream.readUnsignedShort();
      texts = new String[count];
      for (int i = 0; i < count; i++) {
        texts[i] = stream.readUTF();
      }
    }
    catch (Exception ex)
    {
      log("s");
    }
    finally
    {
      try
      {
        stream.close();
        packIndex = null;
        System.gc();
      }
      catch (IOException ex)
      {
      }
    }
  }

  private static void loadScene(int index)
  {
    DataInputStream stream = null;
    try
    {
      stream = openPackEntry("/c.bin", index);
      int size = packEntrySize(index);
      sceneBytes = new byte[size];
      stream.readFully(sceneBytes, 0, size);
    }
    catch (Exception ex)
    {
      log("scene");
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
          packIndex = null;
          System.gc();
        }
        catch (IOException ex)
        {
        }
    }
  }

  private static int parseSceneHeader()
  {
    int offset = 0;
    sceneHeaderLength = readByte(sceneBytes, 0);
    offset++;
    sceneHeaderBytes = new byte[sceneHeaderLength];
    for (int i = 0; i < sceneHeaderLength; i++)
    {
      sceneHeaderBytes[i] = readByte(sceneBytes, offset);
      offset++;
    }
    sceneAnimCount = readInt(sceneBytes, offset, 2);
    offset += 2;
    sceneAnimIds = new short[sceneAnimCount];
    int shortIndex = 0;
    while (shortIndex < sceneAnimCount)
    {
      sceneAnimIds[shortIndex] = (short) readInt(sceneBytes, offset, 2);
      shortIndex++;
      offset += 2;
    }
    sceneActorCount = readInt(sceneBytes, offset, 2);
    offset += 2;
    actorRecordOffsets = new int[sceneActorCount];
    actorBoxOffsets = new short[sceneActorCount * 4];
    for (int i = 0; i < sceneActorCount; i++)
    {
      actorRecordOffsets[i] = offset;
      actorBoxOffsets[i * 4] = (short) readInt(sceneBytes, offset + 10 + 3 + 1, 2);
      actorBoxOffsets[i * 4 + 1] = (short) readInt(sceneBytes, offset + 12 + 3 + 1, 2);
      actorBoxOffsets[i * 4 + 2] = (short) readInt(sceneBytes, offset + 14 + 3 + 1, 2);
      actorBoxOffsets[i * 4 + 3] = (short) readInt(sceneBytes, offset + 16 + 3 + 1, 2);
      offset += 6 + readInt(sceneBytes, offset, 2);
    }
    actorCount = sceneActorCount;
    return offset;
  }

  private static void clearSceneHeader()
  {
    sceneHeaderLength = 0;
    sceneHeaderBytes = null;
    sceneActorCount = 0;
    sceneAnimCount = 0;
    sceneAnimIds = null;
    actorRecordOffsets = null;
    actorBoxOffsets = null;
  }

  private static void clearCutscenes()
  {
    cutsceneCount = 0;
    cutsceneLengths = null;
    cutsceneActorCounts = null;
    cutsceneActorIds = null;
    cutsceneKeyframes = null;
  }

  private static int parseCutscenes(int offset)
  {
    cutsceneCount = readByte(sceneBytes, offset);
    // With a count of zero the cutscene arrays are left as they were, so clearCutscenes must run
    // first if old cutscenes should go.
    if (cutsceneCount == 0) {
      return offset + 1;
    }
    offset++;
    cutsceneLengths = new short[cutsceneCount];
    cutsceneActorCounts = new short[cutsceneCount];
    cutsceneActorIds = new short[cutsceneCount][];
    cutsceneKeyframes = new byte[cutsceneCount][][];
    for (int cutscene = 0; cutscene < cutsceneCount; cutscene++)
    {
      cutsceneLengths[cutscene] = readShort(sceneBytes, offset);
      offset += 2;
      byte trackCount = readByte(sceneBytes, offset);
      offset++;
      cutsceneActorCounts[cutscene] = trackCount;
      cutsceneActorIds[cutscene] = new short[trackCount];
      cutsceneKeyframes[cutscene] = new byte[trackCount][];
      for (int track = 0; track < trackCount; track++)
      {
        cutsceneActorIds[cutscene][track] = readShort(sceneBytes, offset);
        offset += 2;
        byte keyCount = readByte(sceneBytes, offset);
        offset++;
        cutsceneKeyframes[cutscene][track] = new byte[keyCount * 10];
        copyBytes(sceneBytes, offset, cutsceneKeyframes[cutscene][track]);
        offset += cutsceneKeyframes[cutscene][track].length;
      }
    }
    return offset;
  }

  public static void clearAnimations()
  {
    animImages = null;
    animations = null;
    animationCount = 0;
    animationFlags = null;
  }

  private static Sprite loadAnimation(int index)
  {
    DataInputStream stream = null;
    if (animations == null)
    {
      try
      {
        stream = openResource("/a.bin");
        animationCount = stream.readShort();
        animations = new Sprite[animationCount];
        animationFlags = new int[animationCount];
      }
      catch (Exception ex)
      {
      }
      finally
      {
        if (stream != null)
          try
          {
            stream.close();
            stream = null;
            packIndex = null;
            System.gc();
          }
          catch (IOException ex)
          {
          }
      }
    }
    try
    {
      if (animations[index] == null)
      {
        stream = openPackEntry("/a.bin", index);
        stream.readUnsignedShort();
        Sprite animation = new Sprite();
        animation.load(stream);
        animations[index] = animation;
        animationFlags[index] = animation.flags;
      }
      loadAnimationImages(index, false);
    }
    catch (Exception ex)
    {
      log("anim");
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
          packIndex = null;
          System.gc();
        }
        catch (IOException ex)
        {
        }
    }
    return animations[index];
  }

  private static void loadAnimationImages(int index, boolean packed)
  {
    if (animImages == null) {
      animImages = new Image[Assets.imageNames.length];
    }
    Sprite animation = animations[index];
    if ((animation.flags & 1) == 0)
    {
      for (int i = 0; i < animation.atlasIds.length; i++)
      {
        int imageId = animation.atlasIds[i];
        if (animImages[imageId] == null)
        {
          if (packed)
          {
            DataInputStream stream = null;
            try
            {
              stream = openPackEntry("/ai.bin", imageId);
              int length = stream.readUnsignedShort();
              byte[] data = new byte[length];
              stream.readFully(data);
              animImages[imageId] = Image.createImage(data, 0, length);
            }
            catch (Exception ex)
            {
            }
            finally
            {
              if (stream != null)
                try
                {
                  stream.close();
                  packIndex = null;
                  System.gc();
                }
                catch (IOException ex)
                {
                }
            }
          }
          else
          {
            try
            {
              animImages[imageId] = Image.createImage(new StringBuffer("/").append(Assets.imageNames[imageId]).toString());
            }
            catch (Exception ex)
            {
              log("   error animation image");
            }
          }
        }
      }
      for (int i = 0; i < actorCount; i++)
      {
        if (actors[i] != null && actors[i].frameTable != null && actors[i].kind == index)
        {
          actors[i].frames = new Image[animation.atlasIds.length];
          for (int frame = 0; frame < animation.atlasIds.length; frame++) {
            actors[i].frames[frame] = animImages[animation.atlasIds[frame]];
          }
        }
      }
    }
  }

  private static void unloadAnimationImages(int index)
  {
    if (animations == null) {
      return;
    }
    Sprite animation = animations[index];
    for (int i = 0; i < animation.atlasIds.length; i++)
    {
      int imageId = animation.atlasIds[i];
      animImages[imageId] = null;
      for (int actor = 0; actor < actorCount; actor++)
      {
        if (actors[actor].kind == index) {
          actors[actor].frames = null;
        }
      }
    }
    System.gc();
  }

  public static Image getImage(int index)
  {
    if (imageCache[index] == null)
      try
      {
        imageCache[index] = Image.createImage(ImagePaths.paths[index]);
      }
      catch (IOException ex)
      {
        log(new StringBuffer("!!! ").append(ImagePaths.paths[index]).toString());
      }
    return (Image) imageCache[index];
  }

  private static void releaseImage(Image image)
  {
    if (image != null)
      for (int i = 0; i < imageCache.length; i++)
        if (image.equals(imageCache[i]))
        {
          imageCache[i] = null;
          return;
        }
  }

  public static void clearImage(int index)
  {
    imageCache[index] = null;
  }

  private static void resetActors()
  {
    visibleCount = 0;
    actorCount = 0;
    for (int i = 0; i < actorCapacity; i++)
    {
      actors[i].reset();
      actors[i].frames = null;
      actors[i].index = -1;
    }
  }

  private static void createActorPool()
  {
    visibleCount = 0;
    actorCount = 0;
    actors = new Unit[actorCapacity];
    visibleActors = new Unit[actorCapacity];
    for (int i = 0; i < actorCapacity; i++)
    {
      actors[i] = new Unit();
      actors[i].index = -1;
    }
    // Pooled spawns take slots from the end of the array downward. With a capacity of 240, the
    // first one uses index 239.
    freeSlot = actorCapacity;
    pendingActorCount = 0;
  }

  public static Unit spawnActor(int animationId, int sequence, boolean pooled)
  {
    loadAnimation(animationId);
    loadAnimationImages(animationId, false);
    Unit actor;
    if (pooled)
    {
      freeSlot--;
      actor = actors[freeSlot].create(freeSlot, animationId, sequence);
      actors[freeSlot].assignLeader();
      pendingActorCount++;
    }
    else
    {
      // A non-pooled actor is not stored in actors. It reuses the current freeSlot as its
      // slot without consuming it.
      actor = new Unit();
      actor.create(freeSlot, animationId, sequence);
      actor.assignLeader();
    }
    return actor;
  }

  private static void swapActors(Unit[] list, int first, int second)
  {
    Unit actor = list[second];
    list[second] = list[first];
    list[first] = actor;
  }

  public static Unit getActor(int index)
  {
    return actors[index];
  }

  private static void removeActor(int index)
  {
    if (index < sceneActorCount)
    {
      int slot = index;
      actors[index].reset();
      actors[index].index = slot;
      actors[index].setFlag(28, true);
    }
    else
    {
      for (int i = index; i < actorCount && index < actorCount; i++)
      {
        if (actors[i].index > -1)
        {
          actors[i + 1].index--;
          actors[i].index = -1;
          actors[i].reset();
          Unit next = actors[i + 1];
          actors[i + 1] = actors[i];
          actors[i] = next;
        }
      }
      actorCount--;
    }
    updateVisibleActors();
  }

  private static void collectDrawable(int index)
  {
    Unit actor = actors[index];
    if (actor.index > -1 && !actor.hasFlag(80) && actor.frameTable != null && (actor.frameTable.flags & 1) == 0)
    {
      visibleActors[visibleCount] = actor;
      visibleCount++;
    }
  }

  public static void updateVisibleActors()
  {
    // visibleCount is the count of visibleActors. Entries beyond it are left from earlier passes.
    visibleCount = 0;
    for (int i = 0; i < actorCount; i++)
      collectDrawable(i);
  }

  private static void log(String text)
  {
    System.out.println(text);
  }

  private static DataInputStream openResource(String path)
  {
    return new DataInputStream(GameCanvas.class.getResourceAsStream(path));
  }

  private static DataInputStream openPackEntry(String path, int index) throws Exception
  {
    DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
    packEntryCount = stream.readUnsignedShort();
    packIndex = new byte[packEntryCount * 6];
    stream.readFully(packIndex, 0, packEntryCount * 6);
    short alias = (short) readInt(packIndex, index * 6 + 4, 2);
    int start;
    if (alias == -1)
    {
      start = index > 0 ? readInt(packIndex, (index - 1) * 6, 4) : 0;
      int previous = index - 1;
      while (start == -1) {
        start = readInt(packIndex, previous-- * 6, 4);
      }
    }
    else
    {
      start = alias > 0 ? readInt(packIndex, (alias - 1) * 6, 4) : 0;
      int previous = alias - 1;
      while (start == -1) {
        start = readInt(packIndex, previous-- * 6, 4);
      }
    }
    stream.skipBytes(start);
    return stream;
  }

  private static int packEntrySize(int index)
  {
    int previousEnd = 0;
    if (index > 0) {
      previousEnd = readInt(packIndex, (index - 1) * 6, 4);
    }
    return readInt(packIndex, index * 6, 4) - previousEnd;
  }

  public static final int readInt(byte[] data, int offset, int length)
  {
    int value = 0;
    for (int i = 0; i < length; i++)
    {
      value = value << 8 | data[offset + i] & 0xff;
    }
    return value;
  }

  public static short readShort(byte[] data, int offset)
  {
    return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
  }

  public static byte readByte(byte[] data, int offset)
  {
    return data[offset];
  }

  private static byte[] copyBytes(byte[] source, int offset, byte[] target)
  {
    System.arraycopy(source, offset, target, 0, target.length);
    return target;
  }

  private static void loadSound(int index)
  {
    if (audioPlayers[index] == null)
    {
      DataInputStream stream = null;
      try
      {
        stream = openPackEntry("/sd.bin", index);
        byte[] data = new byte[packEntrySize(index)];
        stream.readFully(data);
        InputStream input = new ByteArrayInputStream(data);
        audioPlayers[index] = Manager.createPlayer(input, "audio/midi");
        audioPlayers[index].realize();
        VolumeControl control = (VolumeControl) audioPlayers[index].getControl("VolumeControl");
        control.setLevel(80);
        input.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (stream != null)
          try
          {
            stream.close();
            packIndex = null;
            System.gc();
          }
          catch (IOException ex)
          {
          }
      }
      lastPlayTime = System.currentTimeMillis();
    }
  }

    private static void playSound(int id, int loopCount) {
        if (id >= 0) {
            // Id and loop count are stored even when audio is off, so a later call with
            // currentSoundId and currentLoopCount can resume this sound. A switch to another track
            // stops the one playing first.
            if (id != currentSoundId) {
                stopCurrentSound();
            }
            currentLoopCount = loopCount;
            currentSoundId = id;
            if (soundOn && !hidden) {
                if (audioPlayers == null) {
                    try {
                        DataInputStream ds;
                        (ds = openPackEntry("/sd.bin", 0)).close();
                        audioPlayers = new Player[packEntryCount];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                loadSound(id);
                // currentSoundId is id by now, so this stops the target when it is already
                // running, as setLoopCount needs a stopped player.
                if (audioPlayers[id] == null || audioPlayers[id].getState() == Player.STARTED) {
                    stopCurrentSound();
                }

                try {
                    if (System.currentTimeMillis() - lastPlayTime < 100L) {
                        Thread.sleep(100L);
                    }

                    currentLoopCount = loopCount;
                    currentSoundId = id;
                    audioPlayers[id].setLoopCount(loopCount);
                    audioPlayers[id].start();
                } catch (Exception e) {
                    log("pSd");
                }

            }
        }
    }

    private static void stopSound(int id, boolean dispose) {
        if (id >= 0 && audioPlayers != null && audioPlayers[id] != null) {
            try {
                audioPlayers[id].stop();
                audioPlayers[currentSoundId].deallocate();
                if (dispose) {
                    audioPlayers[id].close();
                    currentSoundId = -1;
                    currentLoopCount = -1;
                    System.gc();
                }

                lastPlayTime = System.currentTimeMillis();
            } catch (Exception e) {
                log("sSd");
            }

        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSoundId, false);
    }

    public static void clearKeys() {
        keyReleasedBits |= keyPressedBits;
        lastTapKey = 0;
        doubleTapKey = 0;
        keyPressedBits = 0;
        keyHeldBits = 0;
        tapFrames = 0;
        heldKeys = 0;

        for(int i = 0; i < keyQueue.length; ++i) {
            keyQueue[i] = 0;
        }

        queueTail = 0;
        queueHead = 0;
    }

    // 32格环形队列，满了就丢弃
    private static boolean queueKey(int key) {
        if ((queueHead + 1) % keyQueue.length == queueTail) {
            return false;
        } else {
            keyQueue[queueHead] = key;
            queueHead = (queueHead + 1) % keyQueue.length;
            return true;
        }
    }

    private static int dequeueKey() {
        if (queueHead == queueTail) {
            return heldKeys;
        } else {
            int key = keyQueue[queueTail];
            queueTail = (queueTail + 1) % keyQueue.length;
            return key;
        }
    }

    private static void updateKeys() {
        int cur = dequeueKey();
        keyPressedBits = ~keyHeldBits & cur;
        keyReleasedBits = keyHeldBits & ~cur;
        keyHeldBits = cur;
        ++tapFrames;
        if (keyPressedBits != 0) {
            // 4帧内再次按下同一键记为双击
            if (lastTapKey != 0 && tapFrames < 4 && lastTapKey == keyPressedBits) {
                doubleTapKey = keyPressedBits;
                lastTapKey = 0;
            } else {
                tapFrames = 0;
                doubleTapKey = 0;
                lastTapKey = keyPressedBits;
            }
        } else if (doubleTapKey != 0) {
            doubleTapKey = 0;
        }

    }

    public static boolean isKeyHeld(int key) {
        return (keyHeldBits & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (keyPressedBits & key) != 0;
    }

    public static boolean isKeyReleased(int key) {
        return (keyReleasedBits & key) != 0;
    }

    public final void keyPressed(int key) {
        int gameKeyCode = mapKeyCode(key);
        pressKey(gameKeyCode);
    }

    public final void keyReleased(int key) {
        int gameKeyCode = mapKeyCode(key);
        releaseKey(gameKeyCode);
    }

    private static void pressKey(int key) {
        heldKeys |= key;
        queueKey(heldKeys);
    }

    private static void releaseKey(int key) {
        heldKeys &= ~key;
        queueKey(heldKeys);
    }

    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            // Each of these keys maps to its own bit.
            case KEY_POUND:
                return 1048576;
            case KEY_STAR:
                return 524288;
            case KEY_NUM0:
                return 65536;
            case KEY_NUM1:
                return 4096;
            case KEY_NUM3:
                return 8192;
            case KEY_NUM5:
                return 128;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM9:
                return 32768;
            default:
                try {
                    switch (this.getGameAction(keyCode)) {
                        case UP:
                            return 4;
                        case LEFT:
                            return 1;
                        default:
                            break;
                        case RIGHT:
                            return 2;
                        case DOWN:
                            return 8;
                    }
                } catch (Exception e) {
                }

                switch (Math.abs(keyCode)) {
                    case 5:
                    case 20:
                        return 16;
                    case 6:
                    case 22:
                        return 32;
                    case 7:
                    case 21:
                        return 64;
                    default:
                        return 0;
                }
        }
    }

    public static void drawImageAnchored(Graphics g, Image img, int x, int y, int w, int h, int transform, int drawX, int drawY, int anchor) {
        int anchorXY = computeAnchor(anchor, transform, w, h);
        // The anchor offset is subtracted up front so the region can always be drawn with its top
        // left corner as the anchor.
        g.drawRegion(img, x, y, w, h, transform, drawX - (anchorXY >> 16 & 0xffff), drawY - (short) (anchorXY & 0xffff), Graphics.LEFT | Graphics.TOP);
    }

    public static void drawTile(Graphics g, int tileIndex, Image img, int drawX, int drawY, int transform, int anchor, int tileW, int tileH) {
        if (tileIndex != -1) {
            int tilesPerLine = img.getWidth() / tileW;
            drawImageAnchored(g, img, tileIndex % tilesPerLine * tileW, tileIndex / tilesPerLine * tileH, tileW, tileH, transform, drawX, drawY, anchor);
        }
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // 高16位为x偏移，低16位为y偏移
    private static int computeAnchor(int anchor, int transform, int w, int h) {
        if ((transform & 4) != 0) {
            int temp = w;
            w = h;
            h = temp;
        }

        // An image region has no baseline.
        if ((anchor & Graphics.BASELINE) != 0) {
            throw new IllegalArgumentException();
        } else {
            int x = 0;
            int y = 0;
            if ((anchor & Graphics.HCENTER) != 0) {
                x = w >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x = w;
            }

            if ((anchor & Graphics.VCENTER) != 0) {
                y = h >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y = h;
            }

            // Example: HCENTER | VCENTER on an 18x18 tile gives 9 << 16 | 9.
            return x << 16 | y;
        }
    }

    static String[] wrapText(String text, Font font, int maxWidth, char separator) {
        Vector<String> result = new Vector<>();

        try {
            String wrapped = new StringBuffer(String.valueOf(text)).append(separator).toString();
            int lineStart = 0;
            int lastWrapIndex = 0;

            for (int i = 0; i < wrapped.length(); ++i) {
                char c = wrapped.charAt(i);
                boolean isEnd = c == separator;
                if ((c == ' ' || c == ',') && isNarrowChar(c) || isEnd || !isNarrowChar(c)) {
                    lastWrapIndex = i;
                }

                boolean exceedsWidth = font.stringWidth(wrapped.substring(lineStart, i + 1)) > maxWidth;
                if (exceedsWidth || isEnd) {
                    if (exceedsWidth) {
                        lastWrapIndex = i;
                    }

                    result.addElement(wrapped.substring(lineStart, lastWrapIndex));
                    if (isEnd) {
                        lineStart = lastWrapIndex + 1;
                    } else {
                        lineStart = lastWrapIndex;
                    }
                }
            }
        } catch (Exception e) {
            log("subS");
        }

        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    private static boolean isNarrowChar(char c) {
        return (short) c < 255;
    }

    private static String[] loadLines(String fileName) {
        StringBuffer sb = new StringBuffer();
        Vector<String> lines = new Vector<>();
        DataInputStream ds = null;

        try {
            (ds = new DataInputStream(GameCanvas.class.getResourceAsStream(fileName))).skip(2L);

            char c;
            // The loop ends when readChar throws EOFException at the end of the stream, which is
            // caught silently below; finally closes the stream.
            while ((c = ds.readChar()) != -1) {
                if (c == '\n') {
                    sb.deleteCharAt(sb.length() - 1);
                    lines.addElement(sb.toString());
                    sb.delete(0, sb.length());
                } else {
                    sb.append(c);
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
            log(fileName);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException ignored) {
                }
            }
        }

        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }

        String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    private static void drawConfirmIcon(Graphics g) {
        // Icons are 18x18 tiles placed in the bottom corners; the sound prompt icon is centred on
        // the screen.
        drawTile(g, 1, getImage(49), 0, 320 - 18, 0, Graphics.LEFT | Graphics.TOP, 18, 18);
    }

    private static void drawBackIcon(Graphics g) {
        drawTile(g, 2, getImage(49), 240 - 18, 320 - 18, 0, Graphics.LEFT | Graphics.TOP, 18, 18);
    }

    private static void drawSelectIcon(Graphics g) {
        drawTile(g, 3, getImage(49), 0, 320 - 18, 0, Graphics.LEFT | Graphics.TOP, 18, 18);
    }

    private static void drawCancelIcon(Graphics g) {
        drawTile(g, 4, getImage(49), 240 - 18, 320 - 18, 0, Graphics.LEFT | Graphics.TOP, 18, 18);
    }

    private static void drawSoundPromptIcon(Graphics g) {
        drawTile(g, 5, getImage(49), 240 - 120, 320 - 160, 0, Graphics.HCENTER | Graphics.VCENTER, 18, 18);
    }

    public final void sortSprites(Unit[] items, int count) {
        if (count > 1) {
            Unit[] firstPart = new Unit[count >> 1];
            Unit[] secondPart = new Unit[count - (count >> 1)];

            for (int i = 0; i < count >> 1; ++i) {
                firstPart[i] = items[i];
            }

            for (int i = count >> 1; i < count; ++i) {
                secondPart[i - (count >> 1)] = items[i];
            }

            this.sortSprites(firstPart, count >> 1);
            this.sortSprites(secondPart, count - (count >> 1));
            if (hasSpecialLayer) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        int cell1 = isoCellFromWorld(items[i].posX, items[i].groundY * items[i].priority);
                        short column1 = (short) (cell1 >> 16 & 0xffff);
                        short row1 = (short) (cell1 & 0xffff);
                        int columnEnd1 = column1 + items[i].cornerFlags[2];
                        int rowEnd1 = row1 + items[i].cornerFlags[3];
                        int cell2 = isoCellFromWorld(items[j].posX, items[j].groundY * items[j].priority);
                        short column2 = (short) (cell2 >> 16 & 0xffff);
                        short row2 = (short) (cell2 & 0xffff);
                        int columnEnd2 = column2 + items[j].cornerFlags[2];
                        int rowEnd2 = row2 + items[j].cornerFlags[3];
                        if (rowEnd1 > row2 && columnEnd1 > column2 && (row1 >= rowEnd2 || column1 >= columnEnd2)) {
                            Unit temp = items[j];
                            items[j] = items[i];
                            items[i] = temp;
                        }
                    }
                }

            } else {
                this.mergeSprites(items, firstPart, secondPart, count >> 1, count - (count >> 1));
            }
        }
    }

    private void mergeSprites(Unit[] output, Unit[] first, Unit[] second, int firstLength, int secondLength) {
        int firstIndex = 0;
        int secondIndex = 0;

        for (int i = 0; i < firstLength + secondLength; ++i) {
            if (firstIndex < firstLength && secondIndex < secondLength && compareSprites(first[firstIndex], second[secondIndex])) {
                output[i] = first[firstIndex];
                ++firstIndex;
            } else if (firstIndex < firstLength && secondIndex < secondLength && !compareSprites(first[firstIndex], second[secondIndex])) {
                output[i] = second[secondIndex];
                ++secondIndex;
            } else if (firstIndex >= firstLength) {
                output[i] = second[secondIndex];
                ++secondIndex;
            } else if (secondIndex >= secondLength) {
                output[i] = first[firstIndex];
                ++firstIndex;
            }
        }

    }

    private static boolean compareSprites(Unit a, Unit b) {
        return a.posY * a.priority <= b.posY * b.priority;
    }

    private void resetMenuSelection() {
        menuCursor = 0;
        getImage(36);
        enter(29, 4, null);
    }

    private void closeMenu() {
        clearImage(36);
        enter(10, 2, null);
    }

    private void drawMenu(Graphics g) {
        fillScreen(g, 0);
        g.setColor(16777215);
        int startX = 240 - g.getFont().stringWidth(menuItems[0]) >> 1;

        for (int i = 0; i < menuItems.length; ++i) {
            g.drawString(menuItems[i], startX, 60 + i * 30, Graphics.LEFT | Graphics.TOP);
        }

        g.drawImage(getImage(36), startX - 12 - 5, 60 + menuCursor * 30 + 2, Graphics.LEFT | Graphics.TOP);
        drawSelectIcon(g);
        drawBackIcon(g);
    }

    private void updateMenu() {
        if (isKeyPressed(4)) {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = menuItems.length - 1;
            }
        } else if (isKeyPressed(8)) {
            ++menuCursor;
            if (menuCursor > menuItems.length - 1) {
                menuCursor = 0;
            }
        } else {
            if (isKeyPressed(176)) {
                clearKeys();
                switch (menuCursor) {
                    case 0:
                        // 金币
                        if (progress[0] == 0) {
                            if (this.dialog2.startSend(1, dialogTexts2[0], 2, 0, -1, false)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        } else if (progress[0] == 1) {
                            if (this.dialog2.startSend(2, dialogTexts2[1], 2, 0, -1, false)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        } else if (progress[0] == 2) {
                            if (this.dialog2.startSendWithFlag(10, dialogTexts2[8], 2, 0, -1, false, true)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        }
                        break;
                    case 1:
                        // 等级 --区分有没有满级
                        if (progress[1] == 0) {
                            if (this.dialog2.startSend(3, dialogTexts2[2], 2, 0, -1, false)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        } else if (progress[1] == 2) {
                            if (this.dialog2.startSendWithFlag(11, dialogTexts2[8], 2, 0, -1, false, true)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        } else if (progress[1] == 1 || hasWeakUnit()) {
                            if (this.dialog2.startSend(4, dialogTexts2[3], 2, 0, -1, false)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        }
                        break;
                    case 2:
                        if (progress[2] == 0) {
                            if (this.dialog2.startSend(5, dialogTexts2[4], 6, 0, -1, false)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        } else if (progress[2] == 1) {
                            if (this.dialog2.startSendWithFlag(12, dialogTexts2[8], 2, 0, -1, false, true)) {
                                this.dialog2.showScreen(this.dialog2);
                            }
                        }
                        break;
                }

                return;
            }

            if (isKeyPressed(64)) {
                closeMenu();
                clearKeys();
                return;
            }
        }

    }

    private static void onMenuAction(int index) {
        switch (index) {
            case 0:
                if (progress[0] == 0) {
                    addGold(20000);
                    progress[0] = 1;
                } else if (progress[0] == 1 || progress[0] == 2) {
                    gold = 99999999;
                    dialogOpen2 = false;
                    progress[0] = 2;
                }
                break;
            case 1:
                // 加10级
                if (progress[1] == 0) {
                    addGold(10000);
                    for (int i = 0; i < memberLevels.length; i++) {
                        memberLevels[i] += 10;
                        party[i].initialize(i, memberLevels[i]);
                        party[i].restoreHp();
                        party[i].restoreEnergy();
                    }
                    progress[1] = 1;
                    // 满级
                } else if (progress[1] == 1 || progress[1] == 2) {
                    addGold(10000);
                    for (int i = 0; i < memberLevels.length; i++) {
                        memberLevels[i] = 100;
                        party[i].initialize(i, memberLevels[i]);
                        party[i].restoreHp();
                        party[i].restoreEnergy();
                    }
                    progress[1] = 2;
                }
                break;
            case 2:
                addGold(99999999);
                progress[0] = 2;
                for (int i = 0; i < memberLevels.length; i++) {
                    memberLevels[i] = 100;
                    party[i].initialize(i, memberLevels[i]);
                    party[i].restoreHp();
                    party[i].restoreEnergy();
                }
                progress[1] = 2;
                progress[3] = 2;
                progress[2] = 1;
                break;
            case 3:
                if (progress[3] == 0) {
                    addGold(5000);
                    progress[3] = 1;
                    if (scene != null) {
                        scene.revive();
                    }
                } else if (progress[3] == 1 || progress[3] == 2) {
                    addGold(5000);
                    if (scene != null) {
                        scene.revive();
                    }
                    progress[3] = 2;
                }
                break;
        }

        saveProgress();
        playSound(currentSoundId, currentLoopCount);
    }

    public final void onDialogResult(SmsSendCanvas sender) {
        int index = sender.msgIndex;
        switch (sender.state) {
            case 3:
                switch (index) {
                    case 1:
                    case 2:
                        onMenuAction(0);
                        break;
                    case 3:
                    case 4:
                        onMenuAction(1);
                        break;
                    case 5:
                        onMenuAction(2);
                        break;
                    case 6:
                    case 7:
                        onMenuAction(3);
                        break;
                }
            case 0:
            case 1:
            case 2:
            case 5:
            default:
                break;
            case 4:
                switch (index) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        playSound(currentSoundId, currentLoopCount);
                        break;
                    case 6:
                    case 7:
                        if (scene != null) {
                            scene.giveUp();
                        }
                        playSound(currentSoundId, currentLoopCount);
                        break;
                    case 8:
                    case 13:
                        enter(4, 7, null);
                        releaseLevel();
                        break;
                }
                break;
            case 6:
                switch (index) {
                    case 6:
                    case 7:
                        onMenuAction(3);
                        break;
                    case 9:
                    case 10:
                        onMenuAction(0);
                        break;
                    case 11:
                        onMenuAction(1);
                        break;
                    case 12:
                        onMenuAction(2);
                        break;
                }
        }

    }

    private static boolean hasWeakUnit() {
        for (int i = 0; i < memberLevels.length; i++) {
            if (memberLevels[i] < 100) {
                return true;
            }
        }

        return false;
    }

    private static void saveProgress() {
        try {
            RecordStore rms = RecordStore.openRecordStore("LT_SMS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < progress.length; ++i) {
                dos.writeInt(progress[i]);
            }

            byte[] data = baos.toByteArray();
            if (rms.getNumRecords() > 0) {
                rms.setRecord(1, data, 0, data.length);
            } else {
                rms.addRecord(data, 0, data.length);
            }

            rms.closeRecordStore();
            dos.close();
        } catch (Exception e) {
        }

    }

    /** Reads what the game needs before its first screen: the purchase record "LT_SMS". */
    private static void loadResources() {
        loadProgress();
    }

    private static void loadProgress() {
        DataInputStream dis = null;

        try {
            RecordStore rms = RecordStore.openRecordStore("LT_SMS", false);
            byte[] data = rms.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            for (int i = 0; i < progress.length; ++i) {
                progress[i] = dis.readInt();
            }

            rms.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }

        }

    }
}
