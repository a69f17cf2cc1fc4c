package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int screenWidth;
	public static final int screenHeight;
	
	public boolean paused;
	public boolean quitRequested;
	public boolean hasSelection;
	public boolean dirty2;
	public boolean fullScreen;
	public boolean dialogOpen3;
	public boolean dirty3;
	
	public static int frameCount;
	public static int currentScreen;
	public static BattleScene scene;
	public static Unit itemPanel;
	public static Unit cursor2;
	public static final int[] levelTable;
	public static int[] expTable;
	public static int savedPosX;
	public static int frameCounter;
	public static int[] stageIndexes;
	public static int[] rowIds;
	public static int gold;
	public int animStep;
	public static String[] menuItems;
	public int menuIndex;
	/**
	 * Per map, the indices of kind 67 actors carrying flag 16. null means nothing is recorded for
	 * that map.
	 */
	public static int[][] gridIds;
	public static int cursorColumn;
	public static int cursor;
	public static int[] frameOffsets;
	public static boolean busy;
	public static int pendingTotal;
	public static int cursorRow;
	public static int listOffset;
	public static boolean inMenuMode;
	public static UnitStats[] cells;
	public static int[] activeIndices;
	public static int currentPlayer;
	public static int pendingScene;
	public static int cursorY;
	public static int cameraX;
	public Actor dialog;
	public static int hintIndex;
	public static int scrollOffset;
	public ItemData hud;
	public static String[] npcNames;
	public Actor menuBar;
	public static int pageCount;
	public static int messageIndex;
	public Vector messages = new Vector<>();
	public static String[] descLines;
	public static int layoutX;
	public static int layoutWidth;
	public static Actor overlay;
	public static boolean loading2;
	/** 剧情变量 */
	public static final short[] scriptVars;
	public static int layoutY;
	public static int cameraY;
	public static boolean busy2;
	/** 当前界面 */
	public int cursorIndex;
	private int lastScreenState;
	public int flags;
	public static final String[] loadingHints;
	public String[] helpLines;
	public boolean loading;
	public boolean hasLoadingScreen;
	public int loadProgress = 0;
	public int loadStep = 1;
	public static String[] descLines2;
	public static int noSkillColor;
	public static int commonColor;
	public static int magicColor;
	public static boolean fadeIn;
	public static Image backBuffer;
	public static boolean fadeOut;
	public static boolean initialized;
	public static String messageText;
	public static int messagePageCount;
	public static int moveSpeed;
	public static final int cellSize;
	public static boolean dialogOpen;
	public static final int barHeight;
	public static boolean confirmExit;
	public static boolean autoFight;
	public static int flashCounter;
	public static boolean clearScreen;
	public static boolean flashActive;
	public static boolean shiftActive;
	/** 购买装备栏 */
	public static ItemList inventory;
	public static Actor[] effects;
	public static ResultRecord[] events;
	public static FileEntry[] jobTable;
	/** 口诀栏 */
	public static ItemList recipeBook;
	public static int cameraY2;
	public static int cameraX3;
	/** 小地图数据个数 */
	public static int cellTotal;
	public static short[] cellOrder;
	public static int[] cellTargets;
	public static int[] cellCounts;
	public static boolean ended;
	public static Unit[] actors;
	/** 记录场景实体数量 */
	public static int recordSize;
	/** 需要绘制的实体数 */
	public static int dialogIndex;
	/** 场景实体数量 */
	public static int actorCount;
	public static int freeSlot;
	/** 需要绘制的实体 */
	public static Unit[] effects2;
	public static boolean audioReady;
	public static int currentSoundId;
	public static boolean dialogOpen2;
	public static final String[] dialogTexts2;
	public SmsSendCanvas dialog2;
	
	/**
	 * 保存游戏
	 */
	private void saveGame()
	{
		try{
			// This runs first so that gridIds[frameCount] reflects the current map before the grid
			// rows are written.
			recordStageLayout();
			
			RecordStore rs = RecordStore.openRecordStore("LT", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			// The record layout is positional: every field here must be read back by loadGame in
			// the same order and width, or every later field shifts.
			dos.writeInt(frameCount);
			
			dos.writeInt(Unit.leader.posX);
			dos.writeInt(Unit.leader.posY);
			dos.writeInt(gold);

			for (int i = 0; i < activeIndices.length; i++)
			{
				dos.writeInt(activeIndices[i]);
				
				UnitStats cur = cells[i];
				dos.writeBoolean(cur.acted);
				dos.writeInt(cur.currentHp);
				dos.writeInt(cur.energy);
				dos.writeInt(cur.chargeTicks);
				
				dos.writeShort(cur.effects.count);
				
				for (int j = 0; j < cur.effects.count; j++)
				{
					dos.writeShort(cur.effects.items[j].itemId);
				}
			}
			{
				dos.writeShort(inventory.count);
				
				for (int i = 0; i < inventory.count; i++)
				{
					Actor item = inventory.items[i];
					dos.writeShort(item.itemId);
					dos.writeByte(item.quantity);
				}
			}
			{
				dos.writeShort(events.length);
				
				for (int i = 0; i < events.length; i++)
				{
					ResultRecord info = events[i];
					dos.writeBoolean(info.read);
					dos.writeBoolean(info.sent);
					dos.writeByte(info.type);
					dos.writeInt(info.retryCount);
					dos.writeShort(info.port);
				}
			}
			dos.writeShort(recipeBook.count);
			{
				for (int i = 0; i < recipeBook.count; i++)
				{
					dos.writeBoolean(recipeBook.items[i].acquired);
				}
			}
	
			dos.writeShort(scriptVars.length);
			for (int i = 0; i < scriptVars.length; i++)
			{
				dos.writeShort(scriptVars[i]);
			}
			// Grid rows are written only for maps below currentScreen, and loadGame reads the same
			// count, so currentScreen must be equal at save and at load.
			for (int i = 0; i < currentScreen; i++)
			{
				if(gridIds[i] != null){
					dos.writeInt(gridIds[i].length);
					for (int j = 0; j < gridIds[i].length; j++)
					{
						dos.writeInt(gridIds[i][j]);
					}
				} else {
					// 无记录的标记
					dos.writeInt(10000);
				}
			}

			dos.writeBoolean(dialogOpen2);

			byte[] array = bos.toByteArray();
			
			// The save always lives in record 1. Later saves overwrite it, and only the first save
			// adds it.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, array, 0, array.length);
			else
				rs.addRecord(array, 0, array.length);
				
			rs.closeRecordStore();
			dos.close();
		} catch (Exception e){
		}
	}

	/**
	 * 载入游戏
	 */
	private static void loadGame()
	{
		DataInputStream dis = null;
		
		try{
			RecordStore	rs = RecordStore.openRecordStore("LT", false);
			
			byte[] array = rs.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(array);
			dis = new DataInputStream(bis);
			
			frameCount = dis.readInt();
			
			// The leader's position is loaded into savedPosX and frameCounter, not applied here.
			// initLevel moves the leader only when both differ from -1.
			savedPosX = dis.readInt();
			frameCounter = dis.readInt();
			
			gold = dis.readInt();
			
			for (int i = 0; i < activeIndices.length; i++)
			{
				activeIndices[i] = dis.readInt();
				cells[i] = new UnitStats();
				cells[i].initialize(i, activeIndices[i]);
				
				UnitStats cur = cells[i];
				cur.acted = dis.readBoolean();
				cur.currentHp = dis.readInt();
				cur.energy = dis.readInt();
				cur.chargeTicks = dis.readInt();
				
				int buffCount = dis.readShort();
				
				for (int j = 0; j < buffCount; j++)
				{
					int itemId = dis.readShort();
					
					// An id of -1 leaves slot j unset.
					if (itemId != -1)
						cur.effects.setAt(effects[itemId], j);
				}
				
				cells[i].initialize(i, activeIndices[i]);
			}
			{
				inventory.clear();
				inventory = new ItemList();
				int size = dis.readShort();
				
				for (int i = 0; i < size; i++)
				{
					int itemId = dis.readShort();
					// Quantity is stored in one signed byte, so only 0..127 round-trips. A larger
					// count reads back negative and adds nothing.
					int quantity = dis.readByte();
					
					for (int j = 0; j < quantity; j++)
						inventory.addById(itemId);
				}
			}

			{
				int size = dis.readShort();
				
				// size comes from the record and indexes events directly, so it must not exceed
				// events.length. The same holds for recipeBook and scriptVars below.
				for (int i = 0; i < size; i++)
				{
					ResultRecord info = events[i];
					info.read = dis.readBoolean();
					info.sent = dis.readBoolean();
					info.type = dis.readByte();
					info.retryCount = dis.readInt();
					info.port = dis.readShort();
				}
			}

			{
				int size = dis.readShort();
				
				for (int i = 0; i < size; i++)
				{
					Actor cur = recipeBook.items[i];
					cur.acquired = dis.readBoolean();
				}
			}

			int size = dis.readShort();
			
			for (int i = 0; i < size; i++)
			{
				scriptVars[i] = dis.readShort();
			}
			
			for (int i = 0; i < currentScreen; i++)
			{
				int cc = dis.readInt();
				if(cc != 10000){
					gridIds[i] = new int[cc];
					for (int j = 0; j < gridIds[i].length; j++)
					{
						gridIds[i][j] = dis.readInt();
					}
				}
			}

			dialogOpen2 = dis.readBoolean();

			rs.closeRecordStore();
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
		}
	}

	/**
	 * 重置剧情变量
	 */
	private static void initUnlocks()
	{
		// Indices 0 and 1 start at 1. renderScene compares script variables against scriptVars[1].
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
		switch (state)
		{
		case 1:
			{
				getImage(41);
				getImage(50);
				getImage(7);
				return;
			}
		case 4:
			initTitle();
			return;
		case 5:
			showText(loadText("/help.txt")[1], false, false, null);
			break;
		case 6:
			showText(loadText("/help.txt")[0], false, false, null);
			return;
		case 10:
			initLevel();
			return;
		case 12:
			pendingScene = 0;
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
			cursorY = 0;
			return;
		case 18:
			hintIndex = 0;
			return;
		case 19:
			initSkillList();
			return;
		case 20:
			openItemList(inventory.filter(new int[]{10, 11, 12, 13, 14, 15}), 5, 25);
			return;
		case 24:
			{
				ResultRecord record = (ResultRecord)messages.elementAt(messageIndex);
				descLines = wrapText(record.content, font, layoutWidth - 30, '^');
				return;
			}
		case 27:
			initShop();
			return;
		case 28:
			createBoard();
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
		switch (state)
		{
		case 1:
			releaseImage(41);
			releaseImage(50);
			releaseImage(7);
			break;
		case 4:
			releaseTitle();
			break;
		case 5:
		case 6:
			closeTextPage();
			break;
		case 10:
			releaseResources();
			break;
		case 13:
			releaseImage(58);
			releaseImage(32);
			break;
		case 14:
			releaseImage(58);
			releaseImage(31);
			break;
		case 28:
			scene.dispose();
			scene = null;
			setCameraTarget(Unit.leader, true);
			break;
		default:
			break;
		}
		// This runs after every state release, including states that release nothing.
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
		playMusic(0, -1);
	}

	private static void releaseTitle()
	{
		releaseImage(58);
		releaseImage(10);
		releaseImage(11);
		releaseImage(8);
		releaseImage(9);
		releaseImage(28);
		releaseImage(38);
		releaseImage(39);
		releaseImage(51);
		releaseImage(34);
	}

	/**
	 * 主菜单绘制
	 */
	private void paintIntro(Graphics g)
	{
		fillScreen(g, 0x000000);
		g.drawImage(getImage(58), 0, 0, 20);
		g.drawImage(getImage(51), 60, 269, 20);
		drawFrame(g, menuIndex, getImage(38), 87, 276, 0, 20, 66, 17);
		if (menuIndex == 2)
		{
			drawFrame(g, audioReady ? 0 : 1, getImage(39), 136, 276, 0, 20, 15, 17);
		}
		if (animStep < 28)
			animStep++;
	}

	/**
	 * 主菜单输入
	 */
	private void handleMenuInput()
	{
		// Input is ignored until paintIntro has counted animStep up to 28, one step per painted
		// frame.
		if (animStep < 28)
			return;
		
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
			if (menuIndex < menuItems.length - 1)
			{
				menuIndex++;
				return;
			}
		}
		else if (isKeyPressed(176))
		{
			switch (menuIndex)
			{
			case 0:
				dirty2 = true;
				dialogOpen3 = true;
				fullScreen = true;
				enter(10, 7, null);
				return;
			case 1:
				// Continue falls back to a new game when no save exists.
				if (hasSaveData())
					hasSelection = true;
				else
					dirty2 = true;
				fullScreen = true;
				dialogOpen3 = true;
				enter(10, 7, null);
				return;
			case 2:
				audioReady = !audioReady;
				if (audioReady)
				{
					// -1 is replaced with 0 so that turning sound on always has a track to play.
					if (currentSoundId == -1)
						currentSoundId = 0;
					playMusic(0, -1);
					return;
				}
				stopMusic();
				return;
			case 3:
				enter(6, 4, null);
				return;
			case 4:
				enter(5, 4, null);
				return;
			case 5:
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
		if (dialogOpen3)
		{
			loadGoods();
			loadTasks();
			populateSellMenu();
			loadSkills();
			loadNpcSkills();
			loadStrings();
		}
		// The save is read before initWorldData and before the map is built, because loadSceneData
		// and loadMap use frameCount.
		if (hasSelection)
		{
			loadGame();
		}
		if (fullScreen)
		{
			initWorldData();
		}
		// A new game resets progress after any load. cells.length must not exceed the 3 entries of
		// activeIndices.
		if (this.dirty2)
		{
			frameCount = 0;
			savedPosX = -1;
			frameCounter = -1;
			activeIndices = new int [3];
			activeIndices[0] = 1;
			activeIndices[1] = 1;
			activeIndices[2] = 1;
			initUnlocks();
			gold = 0;
			
			for (int i = 0; i < cells.length; i++)
			{
				cells[i] = new UnitStats();
				cells[i].initialize(i, activeIndices[i]);
			}
			setMemberActive(0, true);
		}
		waitMillis(100);
		initSprites();
		loadSceneData(frameCount);

		int offsets = parseSceneData();
		int animList = parseAnimTables(offsets);
		readScripts(animList);
		for (int i = 0; i < cellOrder.length; i++)
		{
			final short animId = cellOrder[i];
			loadAnimation(animId);
		}
		waitMillis(50);
		for (int i = 0; i < cellOrder.length; i++)
		{
			final short animId = cellOrder[i];
			loadAnimImages(animId, false);
		}
		waitMillis(50);
		loadMap(0, frameCount);
		initMapLayout();
		dialogIndex = 0;
		actorCount = 0;
		
		// 从战斗返回时保留 cellTargets
		if (lastScreenState != 28)
		{
			cellTargets = new int[cellTotal];
			cellCounts = new int[cellTotal];
			for (int i = 0; i < cellTotal; i++)
			{
				cellTargets[i] = -1;
				cellCounts[i] = 0;
			}
		}
		
		// 加载人物
		for (int i = 0; i < cellTotal; i ++)
		{
			actors[i].load(i);
			actors[i].assignLeader();
			
			// Kind 2 actors never take a recorded state. The flag-16 restore below applies only to
			// kind 67 actors without a recorded state.
			if (cellTargets[i] != -1 && actors[i].kind != 2)
			{
				// 应用记录的状态
				actors[i].flags = cellTargets[i];
				actors[i].posX = stageIndexes[i];
				actors[i].posY = rowIds[i];
				actors[i].drawY = actors[i].posY;
			}
			else if (actors[i].kind == 67 && gridIds[frameCount] != null)
			{
				// 恢复已记录的标记
				for (int ii = 0; ii < gridIds[frameCount].length; ii++)
				{
					if (i == gridIds[frameCount][ii])
					{
						actors[i].setFlag(16, true);
					}
				}
			}

			collectVisibleSprite(i);
			actorCount += 1;
		}
		// -1 in either value is the new-game mark, so the leader keeps its map start position.
		if (savedPosX != -1 && frameCounter != -1)
		{
			Unit.leader.posX = savedPosX;
			Unit.leader.posY = frameCounter;
			Unit.leader.drawY = Unit.leader.posY;
		}
		setCameraTarget(Unit.leader, true);
		itemPanel = createSprite(3, 0, false);
		clearScreen = true;
		// These entry flags are cleared so that a later entry into state 10, such as the return
		// from battle, reloads neither data nor save.
		this.dirty2 = false;
		hasSelection = false;
		dialogOpen3 = false;
		fullScreen = false;
	}
	
	private static void releaseResources()
	{
		itemPanel = null;
		ended = false;
		Unit.leader = null;
		resetCamera();
		
		clearEntryData();
		clearAnimTables();
		clearAnimations();
		resetSprites();
		clearMapData();
		releaseMapData();
		stopScript();

		System.gc();
	}

	/**
	 * 记录当前地图上带标记的实体
	 */
	private static void recordStageLayout()
	{
		int cc = 0;
		for (int i = 0; i < cellTotal; i++)
			if (actors[i].kind == 67 && actors[i].hasFlag(16))
				cc++;
		
		// Two passes (count, then fill) size the array exactly. For example, if actors 4 and 9 are
		// kind 67 with flag 16, this map's row becomes {4, 9}.
		gridIds[frameCount] = new int[cc];
		int idx = 0;
		for (int i = 0; i < cellTotal; i++)
        	if (actors[i].kind == 67 && actors[i].hasFlag(16))
        	{
        		gridIds[frameCount][idx++] = i;
        	}
	}

	/**
	 * 开始战斗
	 */
	private void createBoard()
	{
		int[][] enemies = null;
		if (cursorColumn == 0)
		{
			// Random encounter. The loop redraws until cc entries fall inside the
			// expTable[0]..expTable[1] window, so at least one jobTable entry from index 3 on must
			// pass or the loop never ends.
			final int cc = randomInRange(0, 2, 4);
			enemies = new int[cc][3];
			int idx = 0;
			boolean go = true;
			while (go)
			{
				int id = randomInRange(0, 3, jobTable.length);
				FileEntry eData = jobTable[id];
				if (eData.kind >= expTable[0] && eData.flags <= expTable[1])
				{
					enemies[idx][0] = eData.version;
					enemies[idx][1] = randomInRange(0, eData.kind, eData.flags + 1);
					enemies[idx][2] = eData.length;
					idx += 1;
				}
				if (idx >= cc)
					go = false;
			}
		}
		else
		{
			// Fixed encounter: one enemy per frameOffsets entry, using the entry's own kind with
			// no random roll.
			enemies = new int[frameOffsets.length][3];
			for (int i = 0; i < enemies.length; i ++)
			{
				FileEntry eData = jobTable[frameOffsets[i]];
				enemies[i][0] = eData.version;
				enemies[i][1] = eData.kind;
				enemies[i][2] = eData.length;
			}
		}
		cameraY2 = 0;
		cameraX3 = 0;
		scene = new BattleScene();
		scene.start(this, cursor, getActiveMemberIndices(), enemies, cursorColumn);
	}

	/**
	 * 处理游戏输入
	 */
	private void updateInput()
	{
		// Priority order: pause, then tip, then save dialog, then the loading screen. While any of
		// these is active, no screen handler gets input.
		if (paused)
		{
			if (isKeyPressed(64))
			{
				paused = false;
				return;
			}
		}
		else if (dialogOpen)
			updateTip();
		else if (busy)
			updateSaveDialog();
		else if (!loading)
		{
			switch (cursorIndex)
			{
			case 1:
				return;
			// Either key goes to the title screen; 32 turns sound on and 64 turns it off.
			case 2:
	    		if (isKeyPressed(32))
	    		{
	    			enter(4, 6, null);
	    			audioReady = true;
	    			return;
	    		}
	    		if (isKeyPressed(64))
	    		{
	    			enter(4, 6, null);
	    			audioReady = false;
	    			return;
	    		}
				break;
			case 4:
				handleMenuInput();
				return;
			case 5:
			case 6:
				if (isKeyPressed(64))
				{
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
				handleFireInput();
				return;
			case 12:
				handleInput();
				return;
			case 13:
			case 14:
				if (isKeyPressed(176))
				{
					enter(4, 6, null);
					return;
				}
				break;
			case 15:
				handleListInput();
				return;
			case 16:
				handleDetailInput();
				return;
			case 17:
				handleEquipInput();
				return;
			case 18:
				handleFormationInput();
				return;
			case 19:
				handleSkillInput();
				return;
			case 20:
				handleItemInput();
				return;
			case 21:
				handleItemUseInput();
				return;
			case 22:
				handleSkillUse();
				return;
			case 23:
				handleTaskInput();
				return;
			case 24:
				handleTaskDetailInput();
				return;
			case 25:
				handleCraftInput();
				return;
			case 26:
				handleCraftResult();
				return;
			case 27:
				handleShopInput();
				return;
			case 28:
				scene.handleBattleInput();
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
			// Centered on a 240-pixel-wide screen. For example, a 40-pixel string starts at x =
			// 100.
			g.drawString("暂停", (240 - strWidth) >> 1, 160, 20);
			drawStatusIcon4(g);
			return;
		}
		else if (busy)
		{
			paintSaveDialog(g);
			return;
		}
		
		switch (cursorIndex)
		{
		case 1:
			drawCraftTransition(g);
			break;
		case 2:
			fillScreen(g, 0x000000);
			drawStatusIcon5(g);
			drawStatusIcon1(g);
			drawStatusIcon4(g);
			break;
		case 4:
			paintIntro(g);
			break;
		case 5:
		case 6:
			fillScreen(g, 0x000000);
			g.setColor(0xffffff);
			updatePage();
			drawPage(g);
			drawStatusIcon4(g);
			break;
		case 10:
			updateTaskFlags();
			renderScene(g);
			break;
		case 12:
			paintGameMenu(g);
			break;
		case 13:
			g.drawImage(getImage(58), 0, 0, 20);
			g.drawImage(getImage(32), 186, 0, 20);
			break;
		case 14:
			g.drawImage(getImage(58), 0, 0, 20);
			g.drawImage(getImage(31), 186, 0, 20);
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
			paintFormation(g);
			break;
		case 19:
			paintSkillList(g);
			break;
		case 20:
			drawItemList(g);
			break;
		case 21:
			drawPartyScreen(g);
			break;
		case 22:
			paintSkillUse(g);
			break;
		case 23:
			drawTaskList(g);
			break;
		case 24:
			drawTaskDetail(g);
			break;
		case 25:
			drawCraftList(g);
			break;
		case 26:
			drawCraftResult(g);
			break;
		case 27:
			drawRecipes(g);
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
			if (autoFight)
			{
				updateShake();
				drawShake(g);
			}
			
			// From flashCounter 10 on, and while clearScreen is set, the frame is blanked over
			// everything drawn above, before the message, list and flash layers.
			if (clearScreen || flashCounter >= 10)
			{
				// 清屏
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}

			if (initialized)
			{
				updateMessage();
				drawMessage(g);
			}
			if (confirmExit)
			{
				updateList();
				drawList(g);
			}
			if (flashActive)
			{
				drawFlash(g);
			}
		}
		if (dialogOpen) //提示
			drawTip(g);
	}

	/**
	 * 将一个int转换为8位数的字符串
	 * @param num 数
	 */
	private static String padNumber(int num)
	{
		// Pads to 8 digits. For example, 42 becomes "00000042". Values of 10,000,000 and up are
		// returned unpadded, and a negative number takes the first branch, so -5 becomes
		// "0000000-5".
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
		if (frameCount == 6 && scriptVars[110] == scriptVars[1]
				&& dialog2.startSend(8, dialogTexts2[7], 4, 0, -1, true))
			dialog2.showScreen(dialog2);
		if (frameCount == 11 && scriptVars[122] == scriptVars[1]
				&& dialog2.startSend(13, dialogTexts2[9], 4, 0, -1, true))
			dialog2.showScreen(dialog2);
		
		if (shiftActive)
			drawShift(g);
		if (recordSize > 0)
		{
			// Pending entities are folded in before any update, so they are updated and drawn in
			// this same frame. Afterwards actorCount has grown by recordSize and recordSize is
			// back to 0.
			for (int i = 0; i < recordSize; i++)
			{
				int slot = i + actorCount;
				swapSprites(actors, slot, freeSlot);
				actors[slot].index = slot;
				actors[freeSlot].reset2();
				collectVisibleSprite(slot);
				freeSlot++;
			}
			actorCount = actorCount + recordSize;
			recordSize = 0;
		}
		// Kind 2 actors in state 2 get update2 here and again in the loop below, so twice per
		// frame.
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].kind == 2)
			{
				if (actors[i].getState()==2)
				{
					actors[i].update2();
				}
			}
		}
		for (int i = 0; i < actorCount; i++)
		{
			actors[i].update2();
		}
		// Removal runs after all updates, so flag 64 set during this frame's updates takes effect
		// before drawing.
		for (int i = 0; i < actorCount; i++)
		{
			Unit a = actors[i];
			if (a.hasFlag(64))
				removeSprite(a.index);
		}
		// Only the first dialogIndex entries of effects2 are sorted and drawn.
		sortSprites(effects2, dialogIndex);
		updateCamera(false);
		paintMap(g);
		for (int i = 0; i < dialogIndex; i++)
		{
			effects2[i].draw(g);
		}	
		
		drawForeground(g);
	}

	/**
	 * 地图上的按键处理
	 */
	private void handleFireInput()
	{
		if (ended)
			return;
		
		if (busy2)
			return;
		
		if (isKeyPressed(64))
		{
			resetMenuSelection();
			clearKeys();
			return;
		}
		
		if (!busy2)
		{
			if (isKeyPressed(32))//菜单
			{
				openMenu();
				clearKeys();
				return;
			}
			else if (isKeyPressed(16384))
			{
				openPartyTab();
				// Keys 16384 and 32768 open the party screen directly on tab 3 or tab 4.
				pendingScene = 3;
				selectTab(pendingScene);
				return;
			}
			else if (isKeyPressed(32768))
			{
				openPartyTab();
				pendingScene = 4;
				selectTab(pendingScene);
				return;
			}
		}
	}
	
	/**
	 * 打开保存确认
	 */
	private static void showSaveDialog()
	{
		busy = true;
	}
	
	/**
	 * 关闭保存确认
	 */
	private static void hideSaveDialog()
	{
		busy = false;
	}
	
	/**
	 * 保存确认框
	 * @param g
	 */
	private void paintSaveDialog(Graphics g)
	{
		itemPanel.sprite.draw(g, itemPanel.images, 120, 160, 4, false, false);
		g.setColor(0xffffff);
		int strWidth = g.getFont().stringWidth("是否保存?");
		g.drawString("是否保存?", ((240 - strWidth) >> 1), barHeight, 0);
		drawStatusIcon1(g);
		drawStatusIcon4(g);
	}
	
	/**
	 * 保存确认的按键处理
	 */
	private void updateSaveDialog()
	{
		if (isKeyPressed(176))
		{
			// The tip shows after the save attempt whether or not saveGame hit an exception,
			// because saveGame discards its errors.
			saveGame();
			hideSaveDialog();
			showTip("保存成功");
		}
		else if (isKeyPressed(64))
		{
			hideSaveDialog();
		}
	}
}
