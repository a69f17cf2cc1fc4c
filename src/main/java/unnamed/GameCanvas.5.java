package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single canvas whose static fields hold the shared game state. It also runs the event-script
 * interpreter, the overlay effects and a background loading thread.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static Font smallFont = Font.getFont(0, 0, 8);

	public static Font font;

	public static final int screenWidth;

	public static final int lineHeight;

	public boolean active;

	public boolean ready;

	public boolean visible;

	public boolean pending;

	public boolean finished;

	public static int frameCount;

	public static int sceneId;

	public static Stage stage;

	public static Unit itemPanel;

	public static Unit cursor2;

	public static final int[] itemTypeImages;

	public static int[] valueTable;

	public static int savedPosX;

	public static int frameCounter;

	public static int[] columnTable;

	public static int[] rowTable;

	public static int gold;

	public int tick;

	public static Hero[] cells;

	public static int currentPlayer;

	public static int viewMode;

	public static int cursorY;

	public static String[] descLines2;

	public static int selectIndex;

	public static int selectTop;

	public static int selectCount;

	public Vector messages = new Vector();

	public static String[] menuLabels;

	public static int panelX;

	public static int panelY;

	public static int panelState;

	public static Item overlay;

	public static boolean isDrawing, autoClose;

	public static final short[] scriptVars;

	public static int frameStart;

	public static int scriptIndex;

	public static int pendingTotal;

	public static short[][][] mapLayers;

	public static short[] layerData;

	public static boolean busy2, inBattle, dirty;

	public int cursorIndex;

	private int lastScreenState;

	private int retryLimit;

	public static int coins2;

	public int flags;

	public static final String[] loadingTips;

	public String[] helpLines;

	public boolean confirmed, loading, hasLoadingScreen;

	public int loadProgress = 0;

	public int loadStep = 1;

	public static String[] npcNames;

	public static int goldPrice;

	public static int layoutY;

	public static int pageTimer;

	public static boolean hasPurchase;

	public static Image backBuffer;

	public static boolean fadeIn;

	public static boolean initialized;

	public static String lastMessage;

	public static int currentSound;

	public static String[] labels2;

	public static int messagePage, messagePageCount;

	public static boolean enableSound;

	public static final int menuY;

	public static final int cellSize3;

	public static boolean dialogOpen;

	public static String saveKey;

	public static int saveSlot;

	public static boolean needSave;

	public static int sceneTimer;

	public static final int barHeight;

	public static boolean listActive, listDone;

	public static int listReveal;

	public static String[] listLines;

	public static int listLineCount, listHeight, listTop;

	public static boolean autoFight, autoSave;

	public static int lastHp, flashCounter;

	public static boolean clearScreen;

	public static boolean flashActive, flashDone;

	public static int bossHp, bossMaxHp;

	public static boolean shiftActive, shiftDone;

	public static int shiftIndex, shiftDuration;

	public static final int[] dirX;

	public static final int[] dirY;

	public static boolean dirtyTiles;

	public static int cameraX2, cameraY, cameraZoom;

	public ItemList camera;

	public static final int[][] groupTable;

	public static ItemList inventory;

	public static ItemList activeBag;

	public static Item[] effects;

	public static ResultRecord[] events;

	public static ItemList recipeBook;

	public static byte[] sceneBytes;

	public static int currentSoundId;

	public static int lastCommand;

	/**
	 * 读取地图事件组数据
	 */
	private static int readScripts(int i)
	{
		// An offset of 0 means no script block; it is skipped as one byte.
		if ( i == 0 ) { return i + 1; }

		// 事件表总数
		frameStart = readByte(sceneBytes, i);
		i++;

		// 初始化地图数据
		mapLayers = new short[frameStart][][];

		// 初始化地图事件组数据
		layerData = new short[frameStart];

		// 读取地图数据
		for (int j = 0; j < mapLayers.length; j++)
		{
			// 第j个事件组的条件
			layerData[j] = readShort2(sceneBytes, i);
			i += 2;

			// 第j个事件组的事件数
			short count = readShort2(sceneBytes, i);
			i += 2;

			// 初始化地图条件
			mapLayers[j] = new short[count][];

			// 读取地图数据
			for (int k = 0; k < count; k++)
			{
				byte code = readByte(sceneBytes, i);
				i++;

				// The stored length excludes the opcode slot, hence the +1 for the array size.
				int length = readByte(sceneBytes, i) + 1;
				i++;
				mapLayers[j][k] = new short[length];

				mapLayers[j][k][0] = code;
				for (int l = 1; l < length; l++)
				{
					mapLayers[j][k][l] = readShort2(sceneBytes, i);
					i += 2;
				}
			}
		}

		return i;
	}

	/**
	 * 启动指定事件脚本
	 */
	public static void startScript(int i)
	{
		busy2 = true;
		scriptIndex = i;
		// Only arms the script; nothing runs until runScript is called.
		pendingTotal = 0;

		inBattle = true;
	}

	/**
	 * 停止事件脚本运行
	 */
	private static void stopScript()
	{
		// 标记为不处理脚本
		busy2 = false;
		pendingTotal = -1;
		scriptIndex = -1;

		// 脚本停止运行
		inBattle = false;
	}

	/**
	 * 事件脚本开始运行
	 */
	public static void runScript()
	{
		if ( !busy2 ) { return; }

		// 执行事件脚本第pendingTotal行代码
		executeCommand(mapLayers[scriptIndex][pendingTotal]);
	}

	/**
	 * 执行判断指令
	 */
	private static void executeCommand(short[] commands)
	{
		// 判断指令种类
		switch (commands[0])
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
				// pendingTotal is not advanced here, so the next runScript call starts again from
				// this same entry unless it is moved elsewhere.
				Unit sprite = getSprite(scriptIndex);
				sprite.commandTo(commands[1]);

				// 停止该处理方法
				return;
			}
			case 2:
			{
				// 执行跳转指令
				pendingTotal = commands[1];

				// continue execute command
				nextCommand();

				break;
			}
			case 1:
			{
				// true --> continue execute
				// false --> jmp target line

				// 事件脚本是否满足条件
				boolean isExpress_TRUE = false;

				// Layout: [1] variable index, [2] relational operator for compare, [3] operand
				// kind (0 = literal in [4], 1 = variable index in [5]). The last element is the
				// jump target.
				int typeValue = commands[1];

				int valueA = 0, valueB = 0;
				// Any other operand kind leaves the condition false and takes the jump.
				switch (commands[3])
				{
					case 0:
					{
						// 获取比较值A
						valueA = scriptVars[typeValue];

						// 获取比较值B
						typeValue = commands[4];
						valueB = typeValue;

						// 判断事件脚本是否满足条件
						isExpress_TRUE = compare(valueA, commands[2], valueB);

						break;
					}
					case 1:
					{
						// 获取比较值A
						valueA = scriptVars[typeValue];

						// 获取比较值B
						typeValue = commands[5];
						valueB = scriptVars[typeValue];

						// 判断事件脚本是否满足条件
						isExpress_TRUE = compare(valueA, commands[2], valueB);

						break;
					}
				}

				// 当条件满足时执行下一条脚本指令
				if ( isExpress_TRUE )
				{
					nextCommand();
				} else
				// 否则跳转事件脚本指定位置
				{
					pendingTotal = commands[commands.length - 1];
					nextCommand();
				}
				break;
			}
			case 0:
			{
				// Same operand layout as opcode 1, with [2] selecting the arithmetic in calculate.
				// The result is written back into scriptVars[index].
				int index = commands[1];
				int typeValue;

				switch (commands[3])
				{
					case 0:
					{
						// 数据类型
						int dataType = commands[2];

						// 获取数值
						typeValue = commands[4];
						int tVal = typeValue;

						// 计算值
						scriptVars[index] = calculate(scriptVars[index], dataType, tVal);

						break;
					}
					case 1:
					{
						// 数据类型
						int dataType = commands[2];

						// 获取数值
						typeValue = commands[5];
						int tVal = scriptVars[typeValue];

						// 计算值
						scriptVars[index] = calculate(scriptVars[index], dataType, tVal);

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
				pendingTotal = commands[1];

				// 执行下一条命令
				nextCommand();

				break;
			}
			case 6:
			{
				pendingTotal = commands[1];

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
				// Unlisted opcodes go to runScriptCommand. Advancing to the next entry is left to
				// that call.
				runScriptCommand(commands);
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
		inBattle = true;

		// The loop stops once the index reaches length - 1, so the final entry of a group is never
		// run from here. In a 4-entry group, entries 1 and 2 run after 0, and reaching 3 stops the
		// script.
		if ( (++pendingTotal) < mapLayers[scriptIndex].length - 1 )
		{
			executeCommand(mapLayers[scriptIndex][pendingTotal]);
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
		// Operators 0..5 map to <, <=, >, >=, ==, !=. Any other value yields false.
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
	private static short calculate(int c, int r, int t)
	{
		// 计算结果
		int ret = c;

		// 判断数据类型
		switch (r)
		{
			case 0: ret = t; // =t
				break;

			case 1: ret = c + t; // +
				break;

			case 2: ret = c - t; // -
				break;

			case 3: ret = c * t; // *
				break;

			case 4: ret = c / t; // /
				break;

			case 5: ret = c % t; // mod
				break;

			case 6: ret += t; // +
				break;

			case 7: ret = Math.abs(t); // abs(t)
				break;

			case 8: ret = c & t; // and
				break;

			case 9: ret = c | t; // or
				break;

			case 10: ret = c ^ t; // xor
				break;

			case 11: ret = ~t; // ~t
				break;

			case 12: ret = c << t; // <<
				break;

			case 13: ret = c >> t; // >>
				break;
		}

		// 计算结果是否超出范围
		if ( ret > 32767 )
		{ throw new NumberFormatException("数据溢出"); }

		return (short) ret;
	}

	public final void hideNotify()
	{
		dirty = true;

		stopSound(currentSoundId, false);
	}

	public final void showNotify()
	{
		dirty = false;
	}

	public final void enter(int cursor, int flags, Object[] args)
	{
		clearKeys();
		this.flags = flags;

		// Flag bits: 1 shows the loading screen, 2 runs runAction on the previous screen, and 4
		// runs handleCommand on the target. Bit 8 stops the current sound now, and 0x10 plays it
		// once loading ends. For example, enter(10, 7, null) uses bits 1, 2 and 4.
		if ( (flags & 8) != 0 )
		{
			stopCurrentSound();
		}
		coins2 = 0;
		// The target screen is only committed to cursorIndex when updateLoading finishes.
		retryLimit = cursor;
		lastScreenState = cursorIndex;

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
			helpLines = wrapText(loadingTips[randomInRange(0, 0, loadingTips.length)], font, 220, '^');

			new Thread()
			{
				public final void run()
				{
					// Progress runs from 0 to 255. Each pass repaints and sleeps 30 ms, so the
					// thread ends only once loadProgress reaches exactly 255 through the clamp
					// below.
					while ( loadProgress != 255 )
					{
						loadProgress += loadStep;
						if ( confirmed )
						{
							if ( hasLoadingScreen )
							{
								// After confirmation the step grows from 1 to 9 and then caps at
								// 10, so the bar finishes quickly.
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
		helpLines = null;
		releaseImageSlot(33);
	}

	private void updateLoading()
	{
		if ( !confirmed )
		{
			if ( (flags & 2) != 0 )
			{
				runAction(lastScreenState);
			}

			if ( (flags & 4) != 0 )
			{
				handleCommand(retryLimit);
			}

			// Jumps to 253 so the thread's next step overflows and gets clamped to 255.
			loadProgress = 253;
			confirmed = true;
		}

		// 加载完毕 或 不显示加载页面时
		if ( (confirmed && loadProgress >= 255) || !hasLoadingScreen )
		{
			loading = false;
			clearKeys();
			cursorIndex = retryLimit;

			loadProgress = 255;

			resetShake();

			clearTips();

			// 是否播放音乐
			if ( (flags & 0x10) != 0 )
			{
				playSound(currentSoundId, lastCommand);
			}
		}
	}

	private void drawLoading(Graphics g)
	{
		if ( !hasLoadingScreen ) { return; }

		fillScreen(g, 0x00);

		g.setColor(0xffffff);
		if ( helpLines != null )
		{
			// Tips are stacked upward from y = 295. The last line sits at y = 275, and each
			// earlier line is 20 px higher.
			for (int i = helpLines.length - 1; i >= 0; i--)
			{
				g.drawString(helpLines[i], 10, 295 + (i - helpLines.length) * 20, Graphics.LEFT | Graphics.TOP);
			}
		}

		g.drawImage(getImage(33), 16, 295, Graphics.LEFT | Graphics.TOP);

		// 遮住进度条未加载部分
		g.setColor(0x000000);
		// The bar spans x = 32..208. At loadProgress 128 the black cover starts at x = 120 and is
		// 88 px wide.
		g.fillRect(32 + loadProgress * 176 / 255, 300, 176 - loadProgress * 176 / 255, 5);
	}

	private static void showPage(String message, boolean hasPurchase, boolean fadeIn, Image image)
	{
		npcNames = wrapText(message, font, 240, '^');
		// goldPrice is used here as the total text height, in pixels.
		goldPrice = npcNames.length * lineHeight;

		layoutY = 320;
		pageTimer = 0;

		GameCanvas.hasPurchase = hasPurchase;
		backBuffer = image;

		GameCanvas.fadeIn = fadeIn;
	}

	private static void updatePage()
	{
		// Text enters from y = 320 and rises 2 px per update. The step is undone once the bottom
		// edge would pass above y = 224.
		layoutY -= 2;
		if ( (layoutY + goldPrice) < 224 )
		{
			layoutY += 2;
			if ( fadeIn )
			{
				// The post-increment means the page hides on the 42nd update after scrolling
				// stops.
				if ( (pageTimer++) > 40 )
				{
					hidePage();
				}
			}
		}
	}

	private static void hidePage()
	{
		npcNames = null;
		releaseImage(backBuffer);
		backBuffer = null;
	}

	private static void drawPage(Graphics g)
	{
		if ( hasPurchase )
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
		}

		if ( backBuffer != null )
		{
			g.drawImage(backBuffer, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}

		// npcNames must be non-null here, so drawPage must not run after hidePage.
		for (int i = 0; i < npcNames.length; i++)
		{
			g.setColor(0xffffff);
			g.drawString(npcNames[i], 120, (i * lineHeight) + layoutY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void showMessage(String name, String text, int style)
	{
		initialized = true;
		enableSound = false;

		currentSound = style;
		messagePage = 0;
		lastMessage = new StringBuffer("[").append(name).append("]").toString();

		// A non-zero style shifts the text right by 54 px and narrows the wrap width by the same
		// amount.
		labels2 = wrapText(text, font, 212 - (currentSound == 0 ? 0 : 54), '^');
		messagePageCount = labels2.length;
		clearKeys();
	}

	private static void hideMessage()
	{
		initialized = false;
		enableSound = true;

		messagePage = 0;
		messagePageCount = 0;
		lastMessage = null;
		labels2 = null;
	}

	private static void drawMessage(Graphics g)
	{
		if ( initialized )
		{
			itemPanel.sprite.draw(g, itemPanel.images, 120, 320, currentSound, false, false);

			g.setColor(0xffffff);
			g.drawString(lastMessage, 14 + (currentSound == 0 ? 0 : 54), menuY, 0);

			g.setColor(0xB8AEA9);
			int page = messagePage;
			// Two wrapped lines are shown per page.
			for (int i = 0; i < 2; i++)
			{
				int index = page * 2 + i;
				if ( index < messagePageCount )
				{
					g.drawString(labels2[index], 14 + (currentSound == 0 ? 0 : 54), cellSize3 + (lineHeight * i) + 2, 0);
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
			int allPage = messagePageCount / 2;
			int rem = messagePageCount % 2;
			allPage += (rem == 0 ? 0 : 1);

			// 当前消息页数
			int nextPage = messagePage + 1;

			if ( nextPage < allPage )
			{
				messagePage++;
			} else
			{
				enableSound = true;
			}
		}
	}

	private static void showTip(String text)
	{
		dialogOpen = true;
		saveKey = text;
		needSave = false;
		saveSlot = 0;

		// Centres the text by treating screenWidth as the width of every character.
		sceneTimer = (240 - (screenWidth * text.length())) >> 1;

		clearKeys();
	}

	private static void hideTip()
	{
		dialogOpen = false;
		saveKey = null;
		needSave = true;
		saveSlot = 0;
	}

	private static void drawTip(Graphics g)
	{
		itemPanel.sprite.draw(g, itemPanel.images, 120, 160, 4, false, false);

		g.setColor(0xffffff);
		g.drawString(saveKey, sceneTimer, barHeight, 0);

	}

	private static void updateTip()
	{
		if ( isKeyPressed(144) )
		{
			clearKeys();
			hideTip();
			return;
		}

		// Auto-hides on the 32nd update, or immediately on key 144.
		if ( (saveSlot++) > 30 )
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
		// Subtraction binds before >>, so the block is vertically centred. For example, 4 lines
		// with lineHeight 16 give (320 - 72) >> 1 = 124.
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

	private static void resetShake()
	{
		lastHp = -1;
		flashCounter = 0;
		autoFight = true;
		autoSave = false;
	}

	private static void startShake(int cursor)
	{

		clearScreen = false;
		lastHp = cursor;
		flashCounter = 0xa;
		// An odd value fades the cover in (counter 0 up to 10). An even value fades it out
		// (counter 10 down to 0).
		if ( lastHp % 2 == 1 )
		{
			flashCounter = 0;
		}
		autoFight = true;
		autoSave = false;
	}

	private static void updateShake()
	{
		if ( autoFight )
		{
			if ( lastHp % 2 == 1 )
			{
				flashCounter += 1;
				if ( flashCounter >= 0xa )
				{
					autoSave = true;
					autoFight = false;
					flashCounter = 0xa;
				}
			} else
			{
				flashCounter -= 1;
				if ( flashCounter < 0 )
				{
					autoSave = true;
					autoFight = false;
					flashCounter = 0;
				}
			}

		}
	}

	private static void drawShake(Graphics g)
	{
		if ( lastHp == -1 ) { return; }

		g.setColor(0x000000);
		int length = 65536;
		// 16.16 fixed point: flashCounter 5 gives 32768, which is half of each cell.
		int width = Math.min((flashCounter * 65536) / 10, length);
		if ( !autoSave )
		{

			for (int i = 0; i < 0xf; i += 1)
			{
				for (int j = 0; j < 0x14; j += 1)
				{
					int x = (j * 240) / 0x14;
					int y = (i * 320) / 0xf;
					int w = (((j + 1) * 240) / 0x14) - x;
					int h = (((i + 1) * 320) / 0xf) - y;
					// The 20x15 grid has cells of about 12x21 px. The fill grows with i * j, so
					// cells toward the lower right fill faster.
					int r = Math.min(width + (((2 * width) * (i * j)) / 64), length);
					g.fillRect(x, y, (w * r) / length, (h * r) / length);
				}

			}

		} else
		{
			// When the fade is done, an odd value keeps the screen fully black and an even value
			// draws nothing.
			if ( lastHp % 2 == 1 )
			{
				g.fillRect(0, 0, 240, 320);
			}
		}
	}

	private static void startFlash(int cursor)
	{
		flashActive = true;
		flashDone = false;
		bossHp = 0;
		bossMaxHp = cursor;
	}

	private static void stopFlash()
	{
		flashActive = false;
		flashDone = true;
		bossHp = -1;
		bossMaxHp = -1;
	}

	private static void drawFlash(Graphics g)
	{
		if ( (bossHp % 0x2) == 0 )
		{
			g.setColor(0x000000);
		} else
		{
			g.setColor(0xffffff);
		}

		g.fillRect(0, 0, 240, 320);
		// Drawing advances the state, so every paint counts as a frame. flashDone is set on frame
		// bossMaxHp + 2.
		if ( (bossHp++) > bossMaxHp )
		{
			flashDone = true;
		}

	}

	private static void startShift(int cursor)
	{
		shiftActive = true;
		shiftDone = false;
		shiftIndex = 0;
		shiftDuration = cursor;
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
		// dirX and dirY need at least 4 entries. Each paint shifts the origin by the next one in
		// the cycle.
		g.translate(dirX[shiftIndex % 0x4], dirY[shiftIndex % 0x4]);
		if ( (shiftIndex++) > shiftDuration )
		{
			shiftDone = true;
			g.translate(0, 0);
		}
	}

	private static boolean activateEvent(int index, int random, int rewardSlot)
	{
		// Only the first activation records type and port. Later calls change nothing and still
		// return true.
		if ( !events[index].read && !events[index].sent )
		{
			events[index].read = true;
			events[index].type = (byte) random;
			events[index].port = (short) rewardSlot;

			if ( random == ResultRecord.STATE_SENDING )
			{
				refreshTaskCounts();
			}
		}

		return true;
	}

	private static boolean finishEvent(int index)
	{
		if ( events[index].read && !events[index].sent )
		{
			events[index].sent = true;
		}

		return true;
	}

	/**
	 * 解锁制作信息
	 */
	private static boolean acquireRecipe(int index)
	{
		recipeBook.findById(index).unlocked = true;
		showTip(new StringBuffer("获得新配方").append(recipeBook.findById(index).name).toString());
		return true;
	}

	/**
	 * 进入指定大地图
	 */
	private static void gotoScene(int index, int col, int row)
	{
		// The current layout is recorded before the return point is overwritten.
		recordStageLayout();

		// 设置记录点
		frameCount = index;
		savedPosX = col;
		frameCounter = row;

		// 进入指定大地图
		Main.gameCanvas.enter(10, 7, null);
	}

	/**
	 * 穿上装备
	 */
	private static boolean equipItem(Item item, int cursor)
	{
		// 当前角色等级不够没法穿
		int player = currentPlayer;
		if ( cells[player].level < item.level )
		{
			showTip(new StringBuffer("需要等级").append(item.level).toString());
			return false;
		}

		// 获取当前角色该位置上的装备
		Item wear = cells[player].effects.items[cursor];
		// 存在则把原有装备放入背包
		if ( wear.id != -1 )
		{
			inventory.add(wear);
		}

		// 设置装备
		cells[player].effects.setAt(item, cursor);

		// 重新加载当前角色参数
		cells[player].initialize(cells[player].kind, cells[player].level);

		// 移除背包中装备
		inventory.remove(item);

		return true;
	}

	/**
	 * 使用物品
	 */
	private static boolean useItem(Item item, int cursor)
	{
		// 如果是装备 就穿上
		if ( item.isEquipment() )
		{
			// The slot comes from cursorY, not from the cursor argument.
			return equipItem(item, cursorY);
		}

		int cIndex = cursor;
		if ( item.kind == 10 )
		{
			// The level check uses cells[0], whichever hero is selected.
			if ( cells[0].level < item.level )
			{
				showTip(new StringBuffer("需要等级").append(item.level).toString());
				return false;
			}

			if ( item.scope != 0 )
			{
				// Area items affect only heroes that are acted and still alive.
				for (int i = 0; i < cells.length; i++)
				{
					if ( cells[i].acted && cells[i].currentHp > 0 )
					{
						cells[i].addHp(item.hpGain);
						cells[i].addEnergy(item.energyGain);
					}
				}

				// 移除背包中使用物品
				inventory.remove(item);
			} else
			{
				if ( cells[ cIndex ].currentHp <= 0 )
				{
					showTip("无法使用");
					return false;
				}

				cells[ cIndex ].addHp(item.hpGain);
				cells[ cIndex ].addEnergy(item.energyGain);

				// 移除背包中使用物品
				inventory.remove(item);
			}

		} else if ( item.kind == 11 )
		{
			// Kind 11 can only be used on a hero whose hp is 0 or below.
			if ( cells[ cIndex ].currentHp > 0 )
			{
				showTip("无法使用");
				return false;
			}

			cells[ cIndex ].addHp(item.hpGain);
			cells[ cIndex ].addEnergy(item.energyGain);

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
		// The tip is shown whether or not addById succeeds.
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
		// Returns the count of the first matching stack only.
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
		// Gold is kept within 0..99999999.
		if ( GameCanvas.gold > 99999999 )
		{
			GameCanvas.gold = 99999999;
		}
		if ( GameCanvas.gold < 0 )
		{
			GameCanvas.gold = 0;
		}
	}

	private void enterGame()
	{
		dirtyTiles = false;
		// These image slots must match the ones released in exitGame.
		getImage(35);
		getImage(36);
		getImage(43);
		getImage(48);
		for (int i = 0; i <= 15; i++)
		{
			getImage(itemTypeImages[i]);
		}
		cursor2 = createSprite(5, 0, false);

		camera = new ItemList();
		for (int i = 0; i < effects.length; i++)
		{
			for (int j = 0; j < groupTable[ GameCanvas.cameraX2 ].length; j++)
			{
				int itemId = groupTable[ GameCanvas.cameraX2 ][j];
				// An item is kept when its kind is in the selected group, its phase is 0 and its
				// level lies within cameraY..cameraZoom. A kind listed twice in a group adds the
				// item twice.
				if ( (itemId == effects[i].kind) && (effects[i].phase == 0) && (effects[i].level >= GameCanvas.cameraY) && (effects[i].level <= GameCanvas.cameraZoom) )
				{
					camera.add(effects[i].createItem());
				}
			}
		}

		activeBag = camera;
		if ( !activeBag.isEmpty() )
		{
			activeBag.setPage(0, 5, 25);
			activeBag.cursor = 0;
			// descLines2 is only refreshed when the list is non-empty. drawRecipes reads it for
			// the selected row.
			descLines2 = wrapText(activeBag.items[activeBag.cursor].description, font, 210, '^');
		}
	}

	private static void exitGame()
	{
		dirtyTiles = true;
		releaseImageSlot(35);
		releaseImageSlot(36);
		releaseImageSlot(43);
		releaseImageSlot(48);
		for (int i = 0; i <= 15; i++)
		{
			releaseImageSlot(itemTypeImages[i]);
		}
		cursor2 = null;
	}

	private static void setMapRange(int type, int min, int max)
	{
		cameraX2 = type;
		cameraY = min;
		cameraZoom = max;
		viewMode = 0;

		Main.gameCanvas.enter(27, 5, null);
	}

	private void resetGame()
	{
		exitGame();
		refreshTaskCounts();
		cameraX2 = -1;
		cameraY = -1;
		cameraZoom = -1;
		enter(10, 2, null);
	}

	private void drawRecipes(Graphics g)
	{
		// Set by exitGame, after which cursor2 is null.
		if ( dirtyTiles )
		{
			return;
		}

		fillScreen(g, 0x00);
		cursor2.sprite.draw(g, cursor2.images, 120, 160, 2, false, false);
		Image typeImage = getImage(48);
		int offsetX = 17 + (23 * viewMode);
		int offsetY = 9;
		drawTile(g, viewMode, typeImage, offsetX, offsetY, 0, 20, 17, 18);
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
				int offsetYY = 53 + ( i * 30 );
				int offsetYYY = offsetYY + 3;
				if ( cur == index )
				{
					cursor2.sprite.draw(g, cursor2.images, 120, offsetYY, 3, false, false);
					for (int j = 0; j < descLines2.length; j++)
					{
						g.drawString(descLines2[j], 15, 230 + (( lineHeight + 4 ) * j), Graphics.LEFT | Graphics.TOP);
					}
					g.drawImage(getImage(36), 18, offsetYY + 4, Graphics.LEFT | Graphics.TOP);
					Item itme;
					if ( (itme = inventory.findById(items[cur].id)) != null )
					{
						// Counts are shown as two digits, so 7 becomes "07".
						drawGlyphString(g, getImage(43), itme.count > 9 ? new StringBuffer().append(itme.count).toString() : new StringBuffer("0").append(itme.count).toString(), 207, 292, Graphics.LEFT, 1);
					} else
					{
						drawGlyphString(g, getImage(43), "00", 207, 292, Graphics.LEFT, 1);
					}

				}
				items[index].draw(g, 32, offsetYY);
				g.drawString(items[index].name, 70, offsetYYY, Graphics.LEFT | Graphics.TOP);

				// Mode 0 shows the full price; any other mode shows half, so 25 becomes 12.
				g.drawString(new StringBuffer().append(viewMode == 0 ? items[index].price : items[index].price >> 1).toString(), 196, offsetYYY, Graphics.LEFT | Graphics.TOP);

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
			// This branch depends on pageSize, not on the item count.
			g.drawString("无物品", (240 - g.getFont().stringWidth("无物品")) >> 1, 53, Graphics.LEFT | Graphics.TOP);
		}
		drawGlyphString(g, getImage(43), padNumber(gold), 37, 292, Graphics.LEFT, 1);

	}
}
