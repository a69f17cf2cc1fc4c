package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static final int lineHeight;
    public boolean paused;
    public boolean dirty2;
    public boolean dialogOpen3;
    public static int frameCount;
    public static int currentScreen;
    public static BattleUnit cursor2;
    public static int gold;
    public static String[] labels;
    public static int tab;
    public static String[] descLines2;
    public static final short[] scriptVars;
    public static boolean dirty;
    public int cursorIndex;
    public static int coins2;
    public int flags;
    public static final String[] loadingTips;
    public String[] helpLines;
    public boolean confirmed;
    public boolean loading;
    public boolean hasLoadingScreen;
    public int loadProgress = 0;
    public int loadStep = 1;
    public static String[] npcNames;
    public static int goldPrice;
    public static int pageCount2;
    public ItemList camera;
    public static ItemList inventory;
    public static ItemList activeBag;
    public static Item[] effects;
    public static Event[] events;
    public static Skill[] skillTable;
    public static CharacterClass[] jobTable;
    public static ItemList recipeBook;
    public static boolean hasBounds;
    public static short[] keyState;
    public static int cameraX3;
    public static int cameraY2;
    public static int fontSize;
    public static int spriteCount;
    public static int shakeTimer;
    public static BattleUnit cameraTarget;
    public static boolean cameraLocked;
    public static int dialogLine;
    public static int dialogMax;
    public static boolean playing;
    public static short[][][] mapLayers2;
    public static Image[] tileImages;
    public static byte[] scriptData;
    public static boolean bufferDirty;
    public static boolean hasSpecialLayer;
    public static int layerCount;
    public static short[] itemTable;
    public static short[] equipTable;
    public static byte[] mapData;
    public static byte[] saveData;
    public static byte[] exportData;
    public static Image backBuffer2;
    public static Graphics backGraphics;
    public static int bufWidth;
    public static int bufHeight;
    public static int mapHeight;
    public static int mapCols;
    public static int cellW;
    public static int cellH;
    public static int mapPixelW;
    public static int mapPixelH;
    public static int bufRows;
    public static int bufCols;
    public static int drawLeft;
    public static int drawTop;
    public static int animFrame;
    public static int animDelay;
    public static int attackPower;
    public static int defense;
    public static int isoTileWidth;
    public static int isoTileHeight;
    public static int evasion;
    public static int[] progress;
    public static final String[] dialogTexts2;
    public SmsSendCanvas dialog2;

    private void handleShopInput() {
        // A tab key only acts when it changes tab. Pressing the current tab's key falls through
        // and does nothing.
        if (isKeyPressed(1)) {
            if (tab != 0) {
                openMenu(camera, 5, 25);
                tab = 0;
                return;
            }
        } else if (isKeyPressed(2)) {
            if (tab != 1) {
                openMenu(inventory, 5, 25);
                tab = 1;
                return;
            }
        } else {
            if (isKeyPressed(64)) {
                resetGame();
                exitMenu();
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
                    int cost = tab == 0 ? (int) price : price >> 1;

                    switch (tab) {
                        case 0:
                            if (gold >= cost) {
                                Item owned;
                                // A purchase is refused once 99 of that item are owned.
                                if ((owned = inventory.findById(activeBag.current().index)) != null && owned.count >= 99) {
                                    showTip("已经拥有很多了");
                                    return;
                                }
                                addGold(-cost);
                                inventory.addById(activeBag.current().index);
                                showTip("购买" + activeBag.current().name + "成功");
                                return;
                            }
                            // When gold is short, progress[0] picks which offer dialog to start,
                            // from 0 to 2. Any other value does nothing.
                            if (progress[0] == 0) {
                                if (dialog2.startSend(1, dialogTexts2[0], 2, 0, -1, false)) {
                                    dialog2.onDialogResult(dialog2);
                                    return;
                                }
                                break;
                            }
                            if (progress[0] == 1) {
                                if (dialog2.startSend(2, dialogTexts2[1], 2, 0, -1, false)) {
                                    dialog2.onDialogResult(dialog2);
                                    return;
                                }
                                break;
                            }
                            if (progress[0] == 2 && dialog2.startSendWithFlag(9, dialogTexts2[8], 2, 0, -1, false, true)) {
                                dialog2.onDialogResult(dialog2);
                                return;
                            }
                            break;
                        case 1:
                            addGold(cost);
                            inventory.remove(activeBag.current());
                            // The sold item left the list, so the description is rebuilt. A
                            // purchase leaves the shop list unchanged and skips this.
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
     * With an empty list, the page and cursor stay untouched and descLines2 keeps its previous
     * text.
     */
    public final void openMenu(ItemList bag, int left, int top) {
        activeBag = bag;
        if (!activeBag.isEmpty()) {
            activeBag.setPage(0, left, top);
            activeBag.cursor = 0;
            refreshDescription();
        }
    }

    private static void refreshDescription() {
        descLines2 = wrapText(activeBag.items[activeBag.cursor].description, font, 210, '^');
    }

    /**
     * Every table file starts with a length byte and header bytes that are skipped, then an
     * unsigned short record count. Fields must be read in exactly the file's order. On a read
     * error the rest of the table stays null.
     */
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
            effects = new Item[count];

            for (i = 0; i < count; ++i) {
                Item item;
                (item = new Item()).index = (short) i;
                item.name = stream.readUTF();
                item.description = stream.readUTF();
                item.price = stream.readShort();
                item.rarity = stream.readByte();
                item.attack = stream.readShort();
                item.defense = stream.readShort();
                item.magic = stream.readShort();
                item.speed = stream.readShort();
                item.kindId = stream.readByte();
                item.elementId = stream.readByte();
                item.rangeType = stream.readByte();
                item.slotType = stream.readByte();
                item.levelReq = stream.readByte();
                item.effectId = stream.readByte();
                item.statusId = stream.readByte();
                item.targetType = stream.readByte();
                item.animId = stream.readByte();
                item.soundId = stream.readByte();
                item.healAmount = stream.readShort();
                item.hitRate = stream.readByte();
                item.damage = stream.readShort();
                item.duration = stream.readByte();
                item.mpCost = stream.readShort();
                item.stackLimit = stream.readByte();
                item.usable = stream.readByte();
                item.category = stream.readByte();
                item.hidden = false;
                effects[i] = item;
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
            events = new Event[count];

            for (i = 0; i < count; ++i) {
                Event event;
                (event = new Event()).address = stream.readUTF();
                event.body = stream.readUTF();
                event.label = stream.readUTF();
                event.priority = stream.readByte();
                events[i] = event;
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

    private static void updateEventStates() {
        // An empty first slot means the task table was not loaded, so nothing is updated.
        if (events[0] == null) {
            return;
        }
        int count = events.length;
        for (int i = 0; i < count; i++) {
            Event event = events[i];
            // Event i maps to scriptVars[i + 3], with slots 0 to 2 used otherwise. The slot is
            // stamped with scriptVars[1] once an open, unhandled event's flag reaches its
            // priority.
            if (event.resolved && !event.handled && scriptVars[i + 3] != scriptVars[1] && event.state != Event.STATE_DONE && event.flag >= event.priority) {
                scriptVars[i + 3] = scriptVars[1];
            }
        }
    }

    private static void tickEventTriggers() {
        // With nothing selected in the inventory, item-driven flags are left alone.
        if (inventory.sel <= 0) {
            return;
        }
        int count = events.length;
        for (int i = 0; i < count; i++) {
            Event event = events[i];
            // Idle events track the owned count of their target item. Events whose item is not
            // owned keep their last flag.
            if (event.state == Event.STATE_IDLE && inventory.findById(event.targetId) != null) {
                event.flag = inventory.findById(event.targetId).count;
            }
        }
    }

    public static void incrementTaskProgress(int targetId) {
        int count = events.length;
        for (int i = 0; i < count; i++) {
            Event event = events[i];
            // Only counting events that are resolved and not yet handled advance, by one per call.
            if (event.state == Event.STATE_COUNT && event.resolved && !event.handled && event.targetId == targetId) {
                event.flag++;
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
            skillTable = new Skill[count];

            for (i = 0; i < count; ++i) {
                Skill skill;
                (skill = new Skill()).kind = (byte) i;
                skill.name = stream.readUTF();
                skill.description = stream.readUTF();
                skill.level = stream.readByte();
                skill.tier = stream.readByte();
                skill.slot = stream.readByte();
                skill.cost = stream.readShort();
                skill.value = stream.readShort();
                skill.count = stream.readByte();
                skill.maxCount = stream.readByte();
                skill.flags = stream.readByte();
                skill.range = stream.readShort();
                skill.power = stream.readShort();
                skill.cooldown = stream.readShort();
                skill.gridX = stream.readByte();
                skill.gridY = stream.readByte();
                skill.iconIndex = stream.readByte();
                skill.frameIndex = stream.readByte();
                skill.spriteIndex = stream.readByte();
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
            jobTable = new CharacterClass[count];

            for (i = 0; i < count; ++i) {
                CharacterClass job;
                (job = new CharacterClass()).name = stream.readUTF();
                job.length = stream.readShort();
                job.kind = stream.readByte();
                job.flags = stream.readByte();

                // The number of slot bytes per record is set by the length of the slots array, not
                // by the file.
                for (int slot = 0; slot < job.slots.length; ++slot) {
                    job.slots[slot] = stream.readByte();
                }

                job.version = (byte) i;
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
     * This reads effects, so it must run after loadGoods. It appends, so a second call would add
     * category 0 items again.
     */
    private static void populateSellMenu() {
        for (int i = 0; i < effects.length; ++i) {
            if (effects[i].category == 0) {
                recipeBook.add(effects[i]);
            }
        }

    }

    private static void resetCamera() {
        cameraX3 = 0;
        cameraY2 = 0;
        cameraTarget = null;
    }

    public static void setCameraTarget(BattleUnit target, boolean snap) {
        cameraTarget = target;

        // The chained assignment sets both bufferDirty and cameraLocked to snap. A snap therefore
        // forces a full back buffer redraw.
        updateCamera(bufferDirty = cameraLocked = snap);
    }

    private static void updateCamera(boolean snap) {
        // Without a target, the last focus point in fontSize/spriteCount is kept. The view is
        // centred on it with the 120 and 160 offsets.
        if (cameraTarget != null) {
            fontSize = cameraTarget.screenX;
            spriteCount = cameraTarget.screenY;
        }

        int targetX = fontSize - 120;
        // With hasBounds, keyState holds min x, min y, max x and max y. Otherwise the map size
        // minus one 240 by 320 screen is used. The upper limit is exclusive, hence maxX - 1.
        short minX = hasBounds ? keyState[0] : (short) 0;
        int maxX = hasBounds ? (int) keyState[2] : mapPixelW - 240;
        if (targetX < minX) {
            targetX = minX;
        } else if (targetX >= maxX) {
            targetX = maxX - 1;
        }

        int targetY = spriteCount - 160;
        short minY = hasBounds ? keyState[1] : (short) 0;
        int maxY = hasBounds ? (int) keyState[3] : mapPixelH - 320;
        if (targetY < minY) {
            targetY = minY;
        } else if (targetY >= maxY) {
            targetY = maxY - 1;
        }

        // Shake alternates 4 pixels up and down each frame. A snap in the same call overwrites it.
        if (shakeTimer > 0) {
            cameraY2 += shakeTimer % 2 == 1 ? 4 : -4;
            --shakeTimer;
        }

        if (snap) {
            cameraX3 = targetX;
            cameraY2 = targetY;
            fontSize = targetX + 120;
            spriteCount = targetY + 160;
        } else {
            int dx = targetX - cameraX3;
            int dy = targetY - cameraY2;
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // limit the step along the longer axis to 30 pixels, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = dx * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (dx << 8) / dy;
                dy = dy > 0 ? 30 : -30;
                dx = dy * slope >> 8;
            }

            cameraX3 += dx / 2;
            cameraY2 += dy / 2;
        }

        // Only x is compared, in 4-pixel blocks, so the camera counts as locked once it is within
        // the same block horizontally, whatever y is.
        cameraLocked = targetX >> 2 == cameraX3 >> 2;
    }

    private static void clearMapDataTables() {
        scriptData = null;
        itemTable = null;
        equipTable = null;
        mapData = null;
        saveData = null;
        mapLayers2 = null;
    }

    private static void loadMap(int mapId, int entry) {
        DataInputStream stream = null;

        try {
            stream = openResourceEntry("/p" + mapId + ".bin", entry);
            // Each layer header is a type byte, a column count, a row count, a cell width and a
            // cell height, followed by its grid in row order.
            layerCount = stream.readUnsignedByte();
            exportData = new byte[layerCount];
            itemTable = new short[layerCount];
            equipTable = new short[layerCount];
            mapData = new byte[layerCount];
            saveData = new byte[layerCount];
            mapLayers2 = new short[layerCount][][];

            for (int layer = 0; layer < layerCount; ++layer) {
                exportData[layer] = stream.readByte();
                equipTable[layer] = stream.readShort();
                itemTable[layer] = stream.readShort();
                mapData[layer] = stream.readByte();
                saveData[layer] = stream.readByte();
                mapLayers2[layer] = new short[itemTable[layer]][equipTable[layer]];
                // the last layer stores one byte per cell, the others one short
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < itemTable[layer]; ++row) {
                        for (int col = 0; col < equipTable[layer]; ++col) {
                            // readByte is signed, so cell values of this layer range from -128 to
                            // 127.
                            mapLayers2[layer][row][col] = stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < itemTable[layer]; ++row) {
                        for (int col = 0; col < equipTable[layer]; ++col) {
                            mapLayers2[layer][row][col] = stream.readShort();
                        }
                    }
                }
            }

        } catch (Exception e) {
            logError("plfd");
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
        // Images are cached. A new stage gets its own images only after releaseMapData has set
        // tileImages back to null, which clearMapDataTables does not do.
        if (tileImages != null) {
            return;
        }
        tileImages = new Image[Assets.stageParams[frameCount].length];
        scriptData = new byte[tileImages.length];

        for (int i = 0; i < tileImages.length; ++i) {
            try {
                int imageId = Assets.stageParams[frameCount][i];
                // Consecutive equal image ids share one Image instead of loading it twice.
                if (i > 0 && Assets.stageParams[frameCount][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else if (packed) {
                    DataInputStream stream = null;

                    try {
                        stream = openResourceEntry("/bi.bin", imageId);
                        // The packed entry is an unsigned short length followed by that many image
                        // bytes.
                        int length = stream.readUnsignedShort();
                        byte[] data = new byte[length];
                        stream.read(data);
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
                logError("!!! /" + Assets.tileNames[Assets.stageParams[frameCount][i]]);
            }
            // Frames per image are computed as image width over layer i's cell width. For example,
            // a 128-pixel image with 16-pixel cells gives 8.
            scriptData[i] = (byte) (tileImages[i].getWidth() / mapData[i]);
        }

    }

    private static void initMapLayout() {
        // The layout reads layers 0 and 3, so a map file needs at least four layers. Layer 0 gives
        // the map size in cells and pixels.
        hasSpecialLayer = exportData[layerCount - 1] == 1;
        mapHeight = itemTable[0];
        mapCols = equipTable[0];
        cellW = mapData[0];
        cellH = saveData[0];
        mapPixelW = mapCols * cellW;
        mapPixelH = mapHeight * cellH;
        attackPower = itemTable[3];
        defense = equipTable[3];
        isoTileWidth = mapData[3];
        isoTileHeight = saveData[3];
        // This is layer 3's row count times its cell width.
        evasion = attackPower * isoTileWidth;
        // Rounds the screen size up to whole cells and adds one spare cell, so a partly visible
        // cell on each side still fits. For example, 16-pixel cells give 256 by 336.
        bufWidth = (240 + 240 % cellW) / cellW * cellW + cellW;
        bufHeight = (320 + 320 % cellH) / cellH * cellH + cellH;
        bufRows = bufHeight / cellH;
        bufCols = bufWidth / cellW;
        // The back buffer exists only while playing. Otherwise paintMap draws tiles straight to
        // the screen.
        if (playing) {
            backBuffer2 = Image.createImage(bufWidth, bufHeight);
            backGraphics = backBuffer2.getGraphics();
        }
        loadTileImages(false);

        // These are shift counts from pixels to cells in paintMap. 4 means 16 pixels, and the last
        // layer's type flag switches rows to 8 pixels.
        if (hasSpecialLayer) {
            dialogLine = 4;
            dialogMax = 3;
        } else {
            dialogLine = 4;
            dialogMax = 4;
        }

        // Forces paintMap to fill the whole back buffer on its first frame.
        bufferDirty = true;
    }

    /**
     * Unlike clearMapDataTables, this also drops the images and the back buffer so the next map
     * reloads them.
     */
    private static void releaseMapData() {
        mapLayers2 = null;
        tileImages = null;
        itemTable = null;
        equipTable = null;
        mapData = null;
        saveData = null;
        backBuffer2 = null;
        backGraphics = null;
        System.gc();
    }

    private void paintMap(Graphics graphics) {
        if (tileImages == null) {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = cameraX3;
        int viewY = cameraY2;
        int firstCol = viewX >> dialogLine;
        int lastCol = viewX + 240 >> dialogLine;
        int firstRow = viewY / cellH;
        int lastRow = viewY + 320 >> dialogMax;
        if (firstRow < 0) {
            firstRow = 0;
        }

        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }

        if (firstCol < 0) {
            firstCol = 0;
        }

        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }

        if (playing) {
            // redraw only the tiles that scrolled into the wrapping back buffer
            if (bufferDirty) {
                drawLeft = firstCol;
                drawTop = lastCol;
                animFrame = firstRow;
                animDelay = lastRow;
                drawTiles(backGraphics, drawLeft, animFrame, drawTop, animDelay, true, 0, 0);
                bufferDirty = false;
            } else {
                // Columns are handled before rows, and the row strip uses the new column range, so
                // a diagonal scroll also fills the corner.
                if (firstCol != drawLeft || lastCol != drawTop) {
                    if (lastCol > drawTop) {
                        drawTiles(backGraphics, drawTop + 1, firstRow, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, drawLeft - 1, lastRow, true, 0, 0);
                    }

                    drawLeft = firstCol;
                    drawTop = lastCol;
                }

                if (firstRow != animFrame || lastRow != animDelay) {
                    if (lastRow > animDelay) {
                        drawTiles(backGraphics, firstCol, animDelay + 1, lastCol, lastRow, true, 0, 0);
                    } else {
                        drawTiles(backGraphics, firstCol, firstRow, lastCol, animFrame - 1, true, 0, 0);
                    }

                    animFrame = firstRow;
                    animDelay = lastRow;
                }
            }

            // The back buffer wraps in both directions and is addressed modulo its size. When the
            // view crosses the buffer edge it is copied in two or four pieces. For example, with
            // bufWidth 256 and viewX 100, srcX is 100 and endX is 84, so 156 columns come from x
            // 100 and the last 84 from x 0, drawn at x 156.
            int srcX = viewX % bufWidth;
            int srcY = viewY % bufHeight;
            int endX = (viewX + 240) % bufWidth;
            int endY = (viewY + 320) % bufHeight;
            if (endX > srcX) {
                if (endY > srcY) {
                    graphics.drawRegion(backBuffer2, srcX, srcY, 240, 320, 0, 0, 0, 0);
                } else {
                    graphics.drawRegion(backBuffer2, srcX, srcY, 240, 320 - endY, 0, 0, 0, 0);
                    graphics.drawRegion(backBuffer2, srcX, 0, 240, endY, 0, 0, 320 - endY, 0);
                }
            } else if (endY > srcY) {
                graphics.drawRegion(backBuffer2, srcX, srcY, 240 - endX, 320, 0, 0, 0, 0);
                graphics.drawRegion(backBuffer2, 0, srcY, endX, 320, 0, 240 - endX, 0, 0);
            } else {
                graphics.drawRegion(backBuffer2, srcX, srcY, 240 - endX, 320 - endY, 0, 0, 0, 0);
                graphics.drawRegion(backBuffer2, srcX, 0, 240 - endX, endY, 0, 0, 320 - endY, 0);
                graphics.drawRegion(backBuffer2, 0, srcY, endX, 320 - endY, 0, 240 - endX, 0, 0);
                graphics.drawRegion(backBuffer2, 0, 0, endX, endY, 0, 240 - endX, 320 - endY, 0);
            }
        } else {
            drawTiles(graphics, firstCol, firstRow, lastCol, lastRow, false, viewX, viewY);
        }


        // Puts back a clip of the size found on entry, anchored at 0,0.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

}
