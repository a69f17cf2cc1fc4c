package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);

    public static final int screenWidth;
    public static final int lineHeight;
    public boolean paused;
    public boolean hasSelection;
    public boolean dirty2;
    public boolean dirty3;
    public static int currentScreen;
    public static BattleScene scene;
    public static int gold;
    public static int[][] gridIds;
    public static int cursorColumn;
    public static int cursor;
    public static int[] frameOffsets;
    public static boolean busy;
    public static int cellSize;
    public static int cellCount;
    public static int mapLeft;
    public static int level;
    public static int coins;
    public static UnitStats[] cells;
    public static int[] activeIndices;
    public static boolean dirty;
    public static int currentSound;
    public static String[] labels2;
    public static int messagePage;
    public static int messagePageCount;
    public static boolean enableSound2;
    public static final int cellSize2;
    public static final int menuY;
    public static final int cellSize3;
    public static boolean dialogOpen;
    public static boolean hasSpecialLayer;
    public static int indexEntries;
    public static Player[] audioPlayers;
    public static boolean audioReady;
    public static int currentSoundId;
    public static int lastCommand;
    public static long lastPlayTime;
    public static int keyState2;
    public static int keyPressedBits;
    public static int keyReleasedBits;
    public static int flashColor;
    public static int flashTicks;
    public static int dropChance;
    public static int dropItem;
    public static int[] keyQueue;
    public static int choiceIndex;
    public static int choiceCount;
    public static final String[] menuItems;
    public static int menuCursor;
    public static int[] progress;
    public static boolean dialogOpen2;
    public static final String[] dialogTexts2;
    public SmsSendCanvas dialog2;

    private static void playSound(int id, int loopCount) {
        // A negative id, as left by a disposing stop, plays nothing.
        if (id >= 0) {
            // Id and loop count are stored even when audio is off, so a later call with
            // currentSoundId and lastCommand can resume this sound.
            lastCommand = loopCount;
            currentSoundId = id;
            if (audioReady && !dirty) {
                if (audioPlayers == null) {
                    try {
                        DataInputStream ds;
                        (ds = openResourceEntry("/sd.bin", 0)).close();
                        audioPlayers = new Player[indexEntries];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                loadMidi(id);
                // 400 is Player.STARTED; the current sound is stopped when the target player is
                // missing or already running.
                if (audioPlayers[id] == null || audioPlayers[id].getState() == 400) {
                    stopCurrentSound();
                }

                try {
                    // A start within 100 ms of the last stop waits 100 ms first.
                    if (System.currentTimeMillis() - lastPlayTime < 100L) {
                        Thread.sleep(100L);
                    }

                    lastCommand = loopCount;
                    currentSoundId = id;
                    audioPlayers[id].setLoopCount(loopCount);
                    audioPlayers[id].start();
                } catch (Exception e) {
                    logError("pSd");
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
                    // After a disposing stop the ids are -1, so later resume calls play nothing.
                    currentSoundId = -1;
                    lastCommand = -1;
                    System.gc();
                }

                // Stop time feeds the 100 ms gap checked in playSound.
                lastPlayTime = System.currentTimeMillis();
            } catch (Exception e) {
                logError("sSd");
            }

        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSoundId, false);
    }

    public static void clearKeys() {
        // Keys pressed this frame are reported as released, and the queue and held mask are
        // emptied, so a key held across the clear must be pressed again to count.
        keyReleasedBits |= keyPressedBits;
        flashTicks = 0;
        flashColor = 0;
        keyPressedBits = 0;
        keyState2 = 0;
        dropChance = 0;
        dropItem = 0;

        for(int i = 0; i < 32; ++i) {
            keyQueue[i] = 0;
        }

        choiceCount = 0;
        choiceIndex = 0;
    }

    // 32格环形队列，满了就丢弃
    private static boolean queueKey(int key) {
        // One slot is always left empty so a full queue differs from an empty one; at most 31
        // states can wait, and further ones are dropped.
        if ((choiceIndex + 1) % 32 == choiceCount) {
            return false;
        } else {
            keyQueue[choiceIndex] = key;
            choiceIndex = (choiceIndex + 1) % 32;
            return true;
        }
    }

    private static int dequeueKey() {
        // When the queue is empty the current held mask is returned, so idle frames repeat the
        // last known state instead of reading as all keys up.
        if (choiceIndex == choiceCount) {
            return dropItem;
        } else {
            int key = keyQueue[choiceCount];
            choiceCount = (choiceCount + 1) % 32;
            return key;
        }
    }

    private static void updateKeys() {
        int cur = dequeueKey();
        // Pressed bits are newly set and released bits newly cleared. Example: held 4, new state 6
        // gives pressed 2 and released 0.
        keyPressedBits = ~keyState2 & cur;
        keyReleasedBits = keyState2 & ~cur;
        keyState2 = cur;
        // Counts frames since the last press; a press resets it, which the double-tap test below
        // relies on.
        ++dropChance;
        if (keyPressedBits != 0) {
            // 4帧内再次按下同一键记为双击
            if (flashTicks != 0 && dropChance < 4 && flashTicks == keyPressedBits) {
                flashColor = keyPressedBits;
                flashTicks = 0;
            } else {
                dropChance = 0;
                flashColor = 0;
                flashTicks = keyPressedBits;
            }
        } else if (flashColor != 0) {
            flashColor = 0;
        }

    }

    public static boolean isKeyHeld(int key) {
        return (keyState2 & key) != 0;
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
        // The whole held mask is queued, not the single key, so each entry is a full snapshot and
        // a press and release inside one frame still show up as two frames.
        dropItem |= key;
        queueKey(dropItem);
    }

    private static void releaseKey(int key) {
        dropItem &= ~key;
        queueKey(dropItem);
    }

    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            // Key codes 35, 42 and 48-57 are the '#', '*' and digit keys; each maps to its own
            // bit.
            case 35:
                return 1048576;
            case 42:
                return 524288;
            case 48:
                return 65536;
            case 49:
                return 4096;
            case 51:
                return 8192;
            case 53:
                return 128;
            case 55:
                return 16384;
            case 57:
                return 32768;
            default:
                try {
                    // getGameAction may throw on a code with no game action; the catch lets the
                    // raw-code table below still run.
                    switch (this.getGameAction(keyCode)) {
                        // Up, left, right and down become bits 4, 1, 2 and 8, the bits the menu
                        // tests for moving the cursor.
                        case 1:
                            return 4;
                        case 2:
                            return 1;
                        case 3:
                        case 4:
                        default:
                            break;
                        case 5:
                            return 2;
                        case 6:
                            return 8;
                    }
                } catch (Exception e) {
                }

                // Negative key codes are matched by magnitude, so either sign maps to the same
                // bit.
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
        // The anchor offset is subtracted up front so the region can always be drawn with top-left
        // anchor 20.
        g.drawRegion(img, x, y, w, h, transform, drawX - ((short) (anchorXY >> 16) & '\uffff'), drawY - (short) (anchorXY & '\uffff'), 20);
    }

    public static void drawTile(Graphics g, int tileIndex, Image img, int drawX, int drawY, int transform, int anchor, int tileW, int tileH) {
        // Index -1 means no tile and draws nothing.
        if (tileIndex != -1) {
            // Tiles are laid out row by row. Example: a 90-pixel-wide sheet of 18-pixel tiles
            // holds 5 per row, so index 7 reads from (36, 18).
            int tilesPerLine = img.getWidth() / tileW;
            drawImageAnchored(g, img, tileIndex % tilesPerLine * tileW, tileIndex / tilesPerLine * tileH, tileW, tileH, transform, drawX, drawY, anchor);
        }
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // The screen size is fixed at 240x320 here and in the status icons below.
        g.fillRect(0, 0, 240, 320);
    }

    // 高16位为x偏移，低16位为y偏移
    private static int computeAnchor(int anchor, int transform, int w, int h) {
        // Transforms with bit 4 set turn the region by 90 or 270 degrees, so width and height swap
        // before the anchor is measured.
        if ((transform & 4) != 0) {
            int temp = w;
            w = h;
            h = temp;
        }

        // Bit 64 is the baseline anchor, which an image region has no meaning for.
        if ((anchor & 64) != 0) {
            throw new IllegalArgumentException();
        } else {
            int x = 0;
            int y = 0;
            if ((anchor & 1) != 0) {
                x = w >> 1;
            } else if ((anchor & 8) != 0) {
                x = w;
            }

            if ((anchor & 2) != 0) {
                y = h >> 1;
            } else if ((anchor & 32) != 0) {
                y = h;
            }

            // Example: anchor 3 (centred both ways) on an 18x18 tile gives 9 << 16 | 9.
            return x << 16 | y;
        }
    }

    private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
        Vector<String> result = new Vector<>();

        try {
            // A separator is appended so the last line is flushed by the same path as every other
            // line.
            String wrapped = new StringBuffer(String.valueOf(text)).append(separator).toString();
            int lineStart = 0;
            int lastWrapIndex = 0;

            for (int i = 0; i < wrapped.length(); ++i) {
                char c = wrapped.charAt(i);
                boolean isEnd = c == separator;
                // A line may break after a space or comma, at the separator, or at any wide
                // character, since wide text can break between any two characters.
                if ((c == ' ' || c == ',') && isNarrowChar(c) || isEnd || !isNarrowChar(c)) {
                    lastWrapIndex = i;
                }

                boolean exceedsWidth = font.stringWidth(wrapped.substring(lineStart, i + 1)) > maxWidth;
                if (exceedsWidth || isEnd) {
                    if (exceedsWidth) {
                        // On overflow the break falls just before the character that overflowed,
                        // and that character starts the next line.
                        lastWrapIndex = i;
                    }

                    result.addElement(wrapped.substring(lineStart, lastWrapIndex));
                    if (isEnd) {
                        // After a separator the separator itself is skipped, so it never begins a
                        // line.
                        lineStart = lastWrapIndex + 1;
                    } else {
                        lineStart = lastWrapIndex;
                    }
                }
            }
        } catch (Exception e) {
            // On any error the lines gathered so far are still returned.
            logError("subS");
        }

        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    private static boolean isNarrowChar(char c) {
        // Only codes below 255 count as narrow; everything else is treated as a wide character.
        return (short) c < 255;
    }

    private static String[] loadLines(String fileName) {
        StringBuffer sb = new StringBuffer();
        Vector<String> lines = new Vector<>();

        try {
            DataInputStream ds;
            (ds = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).skip(2L);

            char c;
            // The loop ends when readChar throws EOFException at the end of the stream, which is
            // caught silently below.
            while ((c = ds.readChar()) != -1) {
                if (c == '\n') {
                    // Line ends are taken to be CRLF: the character before each '\n' is dropped.
                    sb.deleteCharAt(sb.length() - 1);
                    lines.addElement(sb.toString());
                    sb.delete(0, sb.length());
                } else {
                    sb.append(c);
                }
            }

            ds.close();
        } catch (EOFException e) {
        } catch (IOException e) {
            logError(fileName);
        }

        // Text after the last newline is kept as a final line.
        if (sb.length() > 0) {
            lines.addElement(sb.toString());
        }

        String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    private static void drawStatusIcon1(Graphics g) {
        // Icons are 18x18 tiles placed in the bottom corners; icon 5 uses anchor 3 to centre on
        // the screen.
        drawTile(g, 1, getImage(49), 0, 320 - 18, 0, 20, 18, 18);
    }

    private static void drawStatusIcon2(Graphics g) {
        drawTile(g, 2, getImage(49), 240 - 18, 320 - 18, 0, 20, 18, 18);
    }

    private static void drawStatusIcon3(Graphics g) {
        drawTile(g, 3, getImage(49), 0, 320 - 18, 0, 20, 18, 18);
    }

    private static void drawStatusIcon4(Graphics g) {
        drawTile(g, 4, getImage(49), 240 - 18, 320 - 18, 0, 20, 18, 18);
    }

    private static void drawStatusIcon5(Graphics g) {
        drawTile(g, 5, getImage(49), 240 - 120, 320 - 160, 0, 3, 18, 18);
    }

    public final void sortSprites(BattleUnit[] items, int count) {
        if (count > 1) {
            // Halves are split as count >> 1 and the rest, e.g. 5 becomes 2 and 3.
            BattleUnit[] firstPart = new BattleUnit[count >> 1];
            BattleUnit[] secondPart = new BattleUnit[count - (count >> 1)];

            for (int i = 0; i < count >> 1; ++i) {
                firstPart[i] = items[i];
            }

            for (int i = count >> 1; i < count; ++i) {
                secondPart[i - (count >> 1)] = items[i];
            }

            this.sortSprites(firstPart, count >> 1);
            this.sortSprites(secondPart, count - (count >> 1));
            // With the special layer, order is decided by pairwise overlap tests on the packed
            // cell and the extents in cornerFlags[2] and [3], swapping in place; this costs
            // O(n^2).
            if (hasSpecialLayer) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        int packed1 = isoCellFromWorld(items[i].worldX, items[i].worldY * items[i].priority);
                        short yoff1 = (short) (packed1 >> 16 & '\uffff');
                        short xoff1 = (short) (packed1 & '\uffff');
                        int y21 = yoff1 + items[i].cornerFlags[2];
                        int y11 = xoff1 + items[i].cornerFlags[3];
                        int y2 = isoCellFromWorld(items[j].worldX, items[j].worldY * items[j].priority);
                        short xoff2 = (short) (y2 >> 16 & '\uffff');
                        short y = (short) (y2 & '\uffff');
                        int y22 = xoff2 + items[j].cornerFlags[2];
                        int y12 = y + items[j].cornerFlags[3];
                        if (y11 > y && y21 > xoff2 && (xoff1 >= y12 || yoff1 >= y22)) {
                            BattleUnit temp = items[j];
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

    private void mergeSprites(BattleUnit[] output, BattleUnit[] first, BattleUnit[] second, int firstLength, int secondLength) {
        int firstIndex = 0;
        int secondIndex = 0;

        for (int i = 0; i < firstLength + secondLength; ++i) {
            // Ties take from the first half, so units of equal depth times priority keep their
            // input order.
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

    private static boolean compareSprites(BattleUnit a, BattleUnit b) {
        // Units are ordered by depth times priority, smaller first.
        return a.depth * a.priority <= b.depth * b.priority;
    }

    private void resetMenuSelection() {
        menuCursor = 0;
        // The cursor image is loaded on entry and its slot freed again in closeMenu.
        getImage(36);
        enter(29, 4, null);
    }

    private void closeMenu() {
        releaseImageSlot(36);
        enter(10, 2, null);
    }

    private void drawMenu(Graphics g) {
        fillScreen(g, 0);
        g.setColor(16777215);
        // All items start at the x that centres the first item; rows are 30 pixels apart from y
        // 60, and the cursor image sits 17 pixels left of the text.
        int startX = 240 - g.getFont().stringWidth(menuItems[0]) >> 1;

        for (int i = 0; i < menuItems.length; ++i) {
            g.drawString(menuItems[i], startX, 60 + i * 30, 20);
        }

        g.drawImage(getImage(36), startX - 12 - 5, 60 + menuCursor * 30 + 2, 20);
        drawStatusIcon3(g);
        drawStatusIcon2(g);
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
            // 176 is 128|32|16, so the '5' key or either of the 16 and 32 codes confirms.
            if (isKeyPressed(176)) {
                clearKeys();
                switch (menuCursor) {
                    case 0:
                        // 金币
                        if (progress[0] == 0) {
                            // The dialog is shown only when startSend accepts the request.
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
                // Progress stages run 0, 1, 2; stage 2 is final and repeats the same grant.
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
                    for (int i = 0; i < activeIndices.length; i++) {
                        activeIndices[i] += 10;
                        cells[i].initialize(i, activeIndices[i]);
                        cells[i].restoreHp();
                        cells[i].restoreEnergy();
                    }
                    progress[1] = 1;
                    // 满级
                } else if (progress[1] == 1 || progress[1] == 2) {
                    addGold(10000);
                    for (int i = 0; i < activeIndices.length; i++) {
                        // 100 is the level cap that hasWeakUnit checks against.
                        activeIndices[i] = 100;
                        cells[i].initialize(i, activeIndices[i]);
                        cells[i].restoreHp();
                        cells[i].restoreEnergy();
                    }
                    progress[1] = 2;
                }
                break;
            case 2:
                addGold(99999999);
                progress[0] = 2;
                for (int i = 0; i < activeIndices.length; i++) {
                    activeIndices[i] = 100;
                    cells[i].initialize(i, activeIndices[i]);
                    cells[i].restoreHp();
                    cells[i].restoreEnergy();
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
                        scene.resetTurn();
                    }
                } else if (progress[3] == 1 || progress[3] == 2) {
                    addGold(5000);
                    if (scene != null) {
                        scene.resetTurn();
                    }
                    progress[3] = 2;
                }
                break;
        }

        // Every grant is persisted at once and the interrupted music resumed.
        saveProgress();
        playSound(currentSoundId, lastCommand);
    }

    public final void onDialogResult(SmsSendCanvas sender) {
        int index = sender.msgIndex;
        // States 3 and 6 both grant the purchase for the message index; state 4 only resumes play,
        // or for 8 and 13 switches screen and frees resources.
        switch (sender.state) {
            case 3:
                // Index pairs 1-2, 3-4 and 6-7 map to the same grant as the single indices 5 and
                // 9-12.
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
                        playSound(currentSoundId, lastCommand);
                        break;
                    case 6:
                    case 7:
                        if (scene != null) {
                            scene.beginReward();
                        }
                        playSound(currentSoundId, lastCommand);
                        break;
                    case 8:
                    case 13:
                        enter(4, 7, null);
                        releaseResources();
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
        for (int i = 0; i < activeIndices.length; i++) {
            if (activeIndices[i] < 100) {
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
            // Progress lives in record 1 as progress.length big-endian ints; it is overwritten
            // when present, otherwise added.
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

    private static void loadProgress() {
        DataInputStream dis = null;

        try {
            // A missing store throws and leaves progress unchanged; a short record overwrites only
            // the leading entries before the read fails.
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
