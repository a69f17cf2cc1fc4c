package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Face 0, style 0, size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public boolean started;
    public boolean quitRequested;
    public boolean paused;
    public boolean needsRepaint;
    public boolean keyLocked;
    public static int viewWidth;
    public static int viewHeight;
    public static Scene currentScene;
    public static Scene nextScene;
    public static final int[] levelTable;
    public static int frameCounter;
    public static int[] counters;
    public static int[] flags;
    public static int gold;
    public int state;
    public static String[] textLines;
    public int substate;
    public static int[][] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] mapTiles;
    public static boolean mapLoaded;
    public static int cellSize;
    public static int cellCount;
    public static int mapLeft;
    public static int level;
    public static int coins;
    public static boolean inMenuMode;
    public static final String[] menuNames;
    public static UnitStats[] cells;
    public static int[] partyOrder;
    public static int currentPlayer;
    public static int topCursor;
    public static int cursorY;
    public static int cameraX;
    public static final int[][] skillIds;
    public Actor menuBar;
    public static int hintIndex;
    public static int pageCount;
    public static int selectedTab;
    public static String[] descLines;
    public static boolean isReady;
    public ItemData hud;
    public static int skillCursor;
    public boolean hasTicked = false;
    public static String[] descLines2;
    public static int lastKey;
    public static int pendingArg;
    public static int descScroll;
    public boolean taskDirty;
    public static Bag inventory;
    public static Bag activeBag;
    public static ItemData[] skillTable;
    public static FileEntry[] jobTable;
    public static boolean audioReady;
    public static int currentSoundId;
    public static int lastCommand;

    private void openMenu()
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

        // Reads levelTable[0] through levelTable[15], so the table needs at least 16 entries.
        for (int idx = 0; idx <= 15; idx++) {
            getImage(levelTable[idx]);
        }

        inMenuMode  = true;
        coins        = 0;
        currentScene = createSprite(4, 0, false);

        enter(12, 12, null);
    }

    private void closeMenu2()
    {
        // Releases the same image set that openMenu loads, including the 16 levelTable entries.
        releaseImageSlot(5);
        releaseImageSlot(6);
        releaseImageSlot(4);
        releaseImageSlot(35);
        releaseImageSlot(36);
        releaseImageSlot(52);
        releaseImageSlot(43);
        releaseImageSlot(42);
        releaseImageSlot(37);
        releaseImageSlot(3);

        for (int idx = 0; idx <= 15; idx++) {
            releaseImageSlot(levelTable[idx]);
        }

        // Matches the createSprite(4, ...) call made when the menu opened. currentScene is nulled
        // afterwards and must not be drawn again.
        unloadAnimImages(4);

        currentScene = null;
        inMenuMode  = false;

        playSound(currentSoundId, lastCommand);
        refreshTaskCounts();

        enter(10, 2, null);
    }

    private void handleInput()
    {
        // coins is the cursor over the main menu rows here, kept in 0 to cellSize - 1.
        if (isKeyPressed(4)) {
            if (coins > 0) {
                coins--;
            }
        } else if (isKeyPressed(8)) {
            if (coins < cellSize - 1) {
                coins++;
            }
        } else if (isKeyPressed(176)) {
            switch (coins) {
                case 0:
                    openPartyTab();
                    break;
                case 1:
                    closeMenu2();
                    clearKeys();
                    break;
                case 2:
                    // Toggles the on/off tile that paintMenu draws on row 2.
                    audioReady = !audioReady;
                    break;
                case 3:
                    enter(6, 4, null);
                    break;
                // closeMenu2 already calls enter(10, 2, null); the enter call here comes after it.
                case 4:
                    closeMenu2();
                    enter(4, 7, null);
                    releaseResources();
                    break;
                case 5:
                    quitRequested = true;
                    break;
            }
        } else if (isKeyPressed(64)) {
            closeMenu2();
            clearKeys();
        }
    }

    private void paintMenu(Graphics graphics)
    {
        if (!inMenuMode) {
            return;
        }

        drawForeground(graphics);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 13, false, false);

        for (int idx = 0; idx < cellSize; idx++) {
            // Rows are cellCount + 10 px apart. With level 40 and cellCount 20, row 2 is drawn at
            // y 100.
            drawTile(graphics, idx, getImage(5),
                mapLeft, level + idx * (cellCount + 10), 0, 20, 67, cellCount);

            // Row 2 also shows audioReady as tile 0 (on) or tile 1 (off), 50 px right of the row
            // start.
            if (idx == 2) {
                drawTile(graphics, audioReady ? 0 : 1, getImage(6),
                    mapLeft + 50, level + idx * (cellCount + 10), 0, 20, 16, 16);
            }
        }

        // Markers sit on both sides of the selected row: 17 px left of it, and 5 px past its 67 px
        // width. The right one is drawn mirrored.
        graphics.drawImage(getImage(36),
            mapLeft - 12 - 5, level + coins * (cellCount + 10), 20);
        drawSprite(graphics, getImage(36), 12, 15,
            mapLeft + 67 + 5, level + coins * (cellCount + 10), 2);

        drawStatusIcon3(graphics);
        drawStatusIcon2(graphics);
    }

    public static void drawSprite(Graphics graphics, Image image,
                                  int imgW, int imgH, int posX, int posY, int frame)
    {
        // The sixth drawRegion argument is the transform applied to the region. Anchor 20 is TOP |
        // LEFT.
        graphics.drawRegion(image, 0, 0, imgW, imgH, frame, posX, posY, 20);
    }

    private void selectTab(int tab)
    {
        switch (tab) {
            case 0:
                openPartyTab();
                break;
            case 1:
                openReturn();
                break;
            case 2:
                openStatsTab();
                break;
            case 3:
                lastKey     = 0;
                pendingArg  = 0;
                refreshTaskList();
                break;
            case 4:
                openSkillPanel();
                break;
        }
    }

    /**
     * Sets the acted flag and also refills HP and energy, whichever value is passed.
     */
    private static void setMemberActive(int cellIndex, boolean value)
    {
        cells[cellIndex].acted = value;
        cells[cellIndex].restoreHp();
        cells[cellIndex].restoreEnergy();
    }

    /**
     * Two passes: the first sizes the array and the second fills it with indices of acted members,
     * in ascending order. If no member has acted, it returns an empty array.
     */
    private static int[] getActiveMemberIndices()
    {
        int count = 0;

        for (int idx = 0; idx < cells.length; idx++) {
            if (cells[idx].acted) {
                count++;
            }
        }

        int[] result = new int[count];
        int pos = 0;

        for (int idx = 0; idx < cells.length; idx++) {
            if (cells[idx].acted) {
                result[pos++] = idx;
            }
        }

        return result;
    }

    /**
     * Same preload as openMenu except image 3, but it enters state 15 instead of 12.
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

        for (int idx = 0; idx <= 15; idx++) {
            getImage(levelTable[idx]);
        }

        inMenuMode  = true;
        coins        = 0;
        currentScene = createSprite(4, 0, false);

        enter(15, 4, null);
    }

    private void openItems()
    {
        enter(12, 4, null);
    }

    private void paintPartyList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 2, false, false);

        // Tab highlight: tab n uses frame n of image 4 and sits 42 px to the right of tab n - 1,
        // starting at x 20.
        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        for (int idx = 0; idx < cells.length; idx++) {
            if (!cells[idx].acted) continue;

            // Members are laid out 81 px apart. The current one is shifted 6 px left and gets a
            // marker under its portrait.
            if (idx == currentPlayer) {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, 20);
            } else {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        drawGlyphString(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handleListInput()
    {
        boolean found = false;

        if (isKeyPressed(4)) {
            // Wraps around the member list until it reaches one with acted set. At least one
            // member must be acted, or this loop never ends.
            while (!found) {
                currentPlayer--;
                if (currentPlayer < 0) {
                    currentPlayer = cells.length - 1;
                }
                if (cells[currentPlayer].acted) found = true;
            }
        } else if (isKeyPressed(8)) {
            while (!found) {
                currentPlayer++;
                if (currentPlayer > cells.length - 1) {
                    currentPlayer = 0;
                }
                if (cells[currentPlayer].acted) found = true;
            }
        } else if (isKeyPressed(176)) {
            openSkills();
        } else if (isKeyPressed(64)) {
            openItems();
            clearKeys();
        } else if (isKeyPressed(1)) {
            // Changing tabs calls selectTab immediately, which switches screens.
            if (topCursor > 0) {
                topCursor--;
                selectTab(topCursor);
            }
        } else if (isKeyPressed(2) && topCursor + 1 < menuNames.length) {
            topCursor++;
            selectTab(topCursor);
        }
    }

    private void drawMemberRow(Graphics graphics, int cellIndex,
                               int baseX, int baseY)
    {
        currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
            baseX + 59, baseY, 14 + cellIndex, false, false);

        drawGlyphString(graphics, getImage(43),
            "" + cells[cellIndex].level,
            baseX + 74, baseY + 53, 4, 2);

        drawGlyphStringRight(graphics, getImage(43),
            "" + cells[cellIndex].currentHp + "/" + cells[cellIndex].maxHp,
            baseX + 203, baseY + 3, 4, 1);

        drawTile(graphics, 0, getImage(52),
            baseX + 136, baseY + 10, 0, 20, 67, 6);
        graphics.setColor(0x7C6E66);
        // Red overlay for missing HP, drawn from the right end of the 67 px bar. With maxHp 100
        // and currentHp 75, 67 * 25 / 100 = 16, so it starts at baseX + 188 and is 14 px wide
        // after the 2 px inset. At full HP the width is -2, and fillRect draws nothing when width
        // is zero or less.
        graphics.fillRect(
            baseX + 137 + 67 - 67 * (cells[cellIndex].maxHp - cells[cellIndex].currentHp) / cells[cellIndex].maxHp,
            baseY + 11,
            67 * (cells[cellIndex].maxHp - cells[cellIndex].currentHp) / cells[cellIndex].maxHp - 2,
            4);

        drawGlyphStringRight(graphics, getImage(43),
            "" + cells[cellIndex].energy + "/" + cells[cellIndex].maxEnergy,
            baseX + 203, baseY + 23, 4, 1);

        drawTile(graphics, 1, getImage(52),
            baseX + 136, baseY + 30, 0, 20, 67, 6);
        graphics.setColor(0x7C6E66);
        // Same right-aligned overlay as the HP bar, sized by missing energy against maxEnergy.
        graphics.fillRect(
            baseX + 137 + 67 - 67 * (cells[cellIndex].maxEnergy - cells[cellIndex].energy) / cells[cellIndex].maxEnergy,
            baseY + 31,
            67 * (cells[cellIndex].maxEnergy - cells[cellIndex].energy) / cells[cellIndex].maxEnergy - 2,
            4);

        // Pixel offset for the chargeLimit text: the glyph count of chargeTicks plus one for the
        // slash, at 5 px per glyph. For example, chargeTicks 250 gives "250/", digits 4, and an
        // offset of 20 px.
        int digits = 2;
        if (cells[cellIndex].chargeTicks < 100 && cells[cellIndex].chargeTicks >= 10) {
            digits = 3;
        } else if (cells[cellIndex].chargeTicks < 1000 && cells[cellIndex].chargeTicks >= 100) {
            digits = 4;
        } else if (cells[cellIndex].chargeTicks < 10000 && cells[cellIndex].chargeTicks >= 1000) {
            digits = 5;
        } else if (cells[cellIndex].chargeTicks < 100000 && cells[cellIndex].chargeTicks >= 10000) {
            digits = 6;
        }

        drawGlyphString(graphics, getImage(43),
            "" + cells[cellIndex].chargeTicks + "/",
            baseX + 136, baseY + 47, 4, 1);
        drawGlyphString(graphics, getImage(42),
            "" + cells[cellIndex].chargeLimit,
            baseX + 136 + digits * 5, baseY + 47, 4, 1);
    }

    private void openSkills()
    {
        enter(16, 4, null);
    }

    private void openDetail()
    {
        enter(15, 4, null);
    }

    private void paintMemberDetail(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 3, false, false);

        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
            19, 55, 6 + currentPlayer, false, false);

        drawMemberRow(graphics, currentPlayer, 19, 55);

        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].maxHp    + "", 86, 145, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].maxEnergy + "", 86, 163, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].attack   + "", 86, 181, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].defense  + "", 86, 199, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].speed    + "%", 86, 217, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].luck     + "%", 86, 235, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].critChance + "%", 86, 253, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].accuracy   + "%", 86, 271, 4, 1);
        drawGlyphStringRight(graphics, getImage(43),
            cells[currentPlayer].evasion    + "%", 86, 289, 4, 1);

        int count = cells[currentPlayer].effects.count;
        graphics.setColor(0xFFFFFF);
        for (int idx = 0; idx < count; idx++) {
            if (cells[currentPlayer].effects.items[idx] != null) {
                graphics.drawString(cells[currentPlayer].effects.items[idx].name,
                    160, 145 + idx * 34, 20);
            }
        }

        graphics.drawImage(getImage(36), 119, 146 + cursorY * 34, 20);
    }

    private void handleDetailInput()
    {
        if (isKeyPressed(4)) {
            cursorY--;
            if (cursorY < 0) {
                // cursorY wraps within 0 to cameraX - 1.
                cursorY = cameraX - 1;
            }
        } else if (isKeyPressed(8)) {
            cursorY++;
            if (cursorY >= cameraX) {
                cursorY = 0;
            }
        } else if (isKeyPressed(176)) {
            selectStat();
        } else if (isKeyPressed(64)) {
            openDetail();
            clearKeys();
        }
    }

    private void selectStat()
    {
        // Only inventory items whose type matches this member's slot at cursorY are offered.
        int[] typeIds = new int[]{ skillIds[currentPlayer][cursorY] };
        openBag(inventory.filterByTypes(typeIds), 5, 25);
        // menuBar has to be set before state 17 is entered, because paintEquipList subtracts its
        // stats from every highlighted item.
        menuBar = cells[currentPlayer].effects.items[cursorY];
        enter(17, 4, null);
    }

    private void cancelStat()
    {
        // Cleared only on the way out of state 17, since paintEquipList reads menuBar.
        menuBar = null;
        enter(16, 4, null);
    }

    private void paintEquipList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 17, false, false);

        graphics.drawImage(getImage(3), 60, 45, 20);

        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        Actor[] items        = activeBag.items;
        int scrollStart       = activeBag.scrollOffset;
        int total             = activeBag.count;
        int visible           = activeBag.pageSize;
        int selected          = activeBag.cursor;

        graphics.setColor(0xFFFFFF);

        if (visible > 0) {
            for (int idx = 0; idx < visible; idx++) {
                int itemIndex;
                // Stops once the page runs past the last item, so a short final page draws fewer
                // rows.
                if ((itemIndex = scrollStart + idx) >= total) break;

                int rowY;
                // Vertically centres text in a 30 px row. With lineHeight 15, (30 - 15 + 3) / 4 =
                // 4, so text starts 4 px below the row top.
                int textY = (rowY = 64 + idx * 30) + (30 - lineHeight + 3) / 4;
                items[itemIndex].draw(graphics, 130, rowY);
                graphics.drawString(items[itemIndex].name, 157, textY, 20);

                if (selected == itemIndex) {
                    // Current stat and the change the highlighted item would bring
                    drawGlyphStringRight(graphics, getImage(43),
                        "" + cells[currentPlayer].maxHp, 75, 70, 4, 1);
                    // Difference between the highlighted item and menuBar. For example, 30 against
                    // 20 prints "+10". Zero prints "0" and negatives carry their own minus sign.
                    int delta = items[selected].maxHp - menuBar.maxHp;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 70, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        "" + cells[currentPlayer].maxEnergy, 75, 88, 4, 1);
                    delta = items[selected].maxEnergy - menuBar.maxEnergy;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 88, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        "" + cells[currentPlayer].attack, 75, 106, 4, 1);
                    delta = items[selected].attack - menuBar.attack;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 106, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        "" + cells[currentPlayer].defense, 75, 124, 4, 1);
                    delta = items[selected].defense - menuBar.defense;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta,
                        105, 124, 4, 1);

                    // The last five stats are shown as percentages, so both the value and its
                    // delta get a "%" suffix.
                    drawGlyphStringRight(graphics, getImage(43),
                        cells[currentPlayer].speed + "%", 75, 142, 4, 1);
                    delta = items[selected].speed - menuBar.speed;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 142, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        cells[currentPlayer].luck + "%", 75, 160, 4, 1);
                    delta = items[selected].luck - menuBar.luck;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 160, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        cells[currentPlayer].critChance + "%", 75, 178, 4, 1);
                    delta = items[selected].critChance - menuBar.critChance;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 178, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        cells[currentPlayer].accuracy + "%", 75, 196, 4, 1);
                    delta = items[selected].accuracy - menuBar.accuracy;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 196, 4, 1);

                    drawGlyphStringRight(graphics, getImage(43),
                        cells[currentPlayer].evasion + "%", 75, 214, 4, 1);
                    delta = items[selected].evasion - menuBar.evasion;
                    drawGlyphStringRight(graphics, getImage(43),
                        (delta > 0 ? "+" : "") + delta + "%",
                        105, 214, 4, 1);

                    for (int lineIdx = 0; lineIdx < descLines2.length; lineIdx++) {
                        graphics.drawString(descLines2[lineIdx],
                            15, 250 + (lineHeight + 4) * lineIdx, 20);
                    }

                    graphics.drawImage(getImage(36), 116, rowY + 4, 20);
                }

                // Scroll arrows appear only when the bag holds more items than one page. The upper
                // one appears when scrolled down, the lower one when more items follow.
                if (total > visible) {
                    if (activeBag.scrollOffset > 0) {
                        graphics.drawImage(getImage(35), 216, 44, 20);
                    }
                    if (activeBag.scrollOffset + activeBag.pageSize < activeBag.count) {
                        drawSprite(graphics, getImage(35), 15, 9, 216, 221, 1);
                    }
                }
            }
        } else {
            graphics.drawString("无装备", 130, 64, 20);
        }
    }

    private void handleEquipInput()
    {
        if (isKeyPressed(64)) {
            cancelStat();
            clearKeys();
        } else if (!activeBag.isEmpty()) {
            if (activeBag.navigate()) {
                refreshDescription();
            } else if (isKeyPressed(176)
                    && useItem(activeBag.current(), currentPlayer)) {
                // Runs only after useItem reports success, and before cancelStat clears menuBar.
                // It is called with the member's own kind and level.
                cells[currentPlayer].initialize(
                    cells[currentPlayer].kind,
                    cells[currentPlayer].level);
                cancelStat();
                clearKeys();
            }
        }
    }

    private void openReturn()
    {
        enter(18, 4, null);
    }

    private void openFormation()
    {
        enter(12, 4, null);
    }

    private void paintFormation(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 2, false, false);

        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        for (int idx = 0; idx < cells.length; idx++) {
            if (!cells[idx].acted) continue;

            if (idx == hintIndex) {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, 20);
            } else {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        drawGlyphString(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handleFormationInput()
    {
        boolean found = false;

        if (isKeyPressed(4)) {
            // Same wrap-around search as the party list. It needs at least one acted member to
            // stop.
            while (!found) {
                hintIndex--;
                if (hintIndex < 0) {
                    hintIndex = cells.length - 1;
                }
                if (cells[hintIndex].acted) found = true;
            }
        } else if (isKeyPressed(8)) {
            while (!found) {
                hintIndex++;
                if (hintIndex > cells.length - 1) {
                    hintIndex = 0;
                }
                if (cells[hintIndex].acted) found = true;
            }
        } else if (isKeyPressed(176)) {
            openEquipMenu();
        } else if (isKeyPressed(64)) {
            openFormation();
            clearKeys();
        } else if (isKeyPressed(1)) {
            if (topCursor > 0) {
                topCursor--;
                selectTab(topCursor);
            }
        } else if (isKeyPressed(2) && topCursor + 1 < menuNames.length) {
            topCursor++;
            selectTab(topCursor);
        }
    }

    private void prepareItemList()
    {
        // pageCount and selectedTab are reset here. isReady forces the first description wrap when
        // the list is painted.
        pageCount   = countUsableSkills(hintIndex);
        selectedTab = 0;
        isReady     = true;
    }

    private void openEquipMenu()
    {
        enter(19, 4, null);
    }

    private void openItemMenu()
    {
        enter(18, 4, null);
    }

    private static void paintSkillList(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 4, false, false);

        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        graphics.setColor(0xFFFFFF);

        FileEntry job  = jobTable[hintIndex];
        int shown        = 0;

        for (int slot = 0; slot < job.slots.length; slot++) {
            if (job.slots[slot] <= 0) continue;

            ItemData skill = skillTable[job.slots[slot]];
            if (cells[hintIndex].level < skill.level) continue;

            // Re-wrap the description only when the selection changed
            if (isReady && selectedTab == shown) {
                descLines = wrapText(skill.description, font, 210, '^');
                isReady  = false;
            }

            // Two-column grid, 120 px apart, with rows 30 px apart. Entry 3, for example, sits at
            // (150, 85).
            graphics.drawString(skill.name,
                30 + shown % 2 * 120,
                55 + shown / 2 * 30,
                20);
            shown++;
        }

        // The cursor uses the same grid as the names, 17 px left of the selected entry.
        graphics.drawImage(getImage(36),
            13 + selectedTab % 2 * 120,
            55 + selectedTab / 2 * 30,
            20);

        for (int lineIdx = 0; lineIdx < descLines.length; lineIdx++) {
            graphics.drawString(descLines[lineIdx],
                15, 260 + (lineHeight + 4) * lineIdx, 20);
        }
    }

    private void handleSkillInput()
    {
        if (isKeyPressed(64)) {
            openItemMenu();
            // Up and down move by 2, one grid row. Left and right move by 1. Each move sets
            // isReady so the description is re-wrapped.
            clearKeys();
        } else if (isKeyPressed(8)) {
            // Bounded by pageCount, the number of usable skills that countUsableSkills counted
            // when the list was prepared.
            if (selectedTab + 2 < pageCount) {
                isReady    = true;
                selectedTab += 2;
            }
        } else if (isKeyPressed(4)) {
            if (selectedTab - 2 >= 0) {
                isReady    = true;
                selectedTab -= 2;
            }
        } else if (isKeyPressed(1)) {
            if (selectedTab > 0) {
                isReady = true;
                selectedTab--;
            }
        } else if (isKeyPressed(2)) {
            if (selectedTab < pageCount - 1) {
                isReady = true;
                selectedTab++;
            }
        } else if (isKeyPressed(176)) {
            ItemData skill;
            // A skill is used only when its iconIndex is 1 and the caster's currentHp is above 0.
            if ((skill = getSkillAt(hintIndex, selectedTab)).iconIndex == 1
                    && cells[hintIndex].currentHp > 0) {
                useSkill(skill);
            } else {
                showTip("无法使用");
            }
        }
    }

    public static int countUsableSkills(int cellIndex)
    {
        int count = 0;
        FileEntry job  = jobTable[cellIndex];

        for (int slot = 0; slot < job.slots.length; slot++) {
            if (job.slots[slot] > 0
                    && cells[cellIndex].level >= skillTable[job.slots[slot]].level) {
                count++;
            }
        }

        return count;
    }

    /**
     * Same filter as countUsableSkills, but the level check uses the given stats instead of
     * cells[cellIndex]. The first pass sizes the array.
     */
    public static int[] getUsableSkillIds(UnitStats stats, int cellIndex)
    {
        int count = 0;
        FileEntry job  = jobTable[cellIndex];

        for (int slot = 0; slot < job.slots.length; slot++) {
            if (job.slots[slot] > 0
                    && stats.level >= skillTable[job.slots[slot]].level) {
                count++;
            }
        }

        int[] result = new int[count];
        int pos      = 0;

        for (int slot = 0; slot < job.slots.length; slot++) {
            if (job.slots[slot] > 0
                    && stats.level >= skillTable[job.slots[slot]].level) {
                result[pos++] = job.slots[slot];
            }
        }

        return result;
    }

    public static ItemData getSkillAt(int cellIndex, int pageIndex)
    {
        FileEntry job  = jobTable[cellIndex];
        int seen         = 0;
        int found        = 0;

        // Must use the same filter and slot order as countUsableSkills and paintSkillList, so that
        // selectedTab names the same skill in all three.
        for (int slot = 0; slot < job.slots.length; slot++) {
            if (job.slots[slot] > 0
                    && cells[cellIndex].level >= skillTable[job.slots[slot]].level) {
                if (seen == pageIndex) {
                    found = slot;
                    break;
                }
                seen++;
            }
        }

        // If fewer than pageIndex + 1 skills qualify, found stays 0 and the entry for the job's
        // first slot is returned.
        return skillTable[job.slots[found]];
    }

    private void useSkill(ItemData skill)
    {
        hud     = skill;
        skillCursor    = 0;
        hasTicked = false;
        enter(22, 4, null);
    }

    private void openSkillMenu()
    {
        enter(19, 4, null);
    }

    private void paintSkillUse(Graphics graphics)
    {
        fillScreen(graphics, 0);

        currentScene.sprite.drawFrame(
            graphics, currentScene.spriteId, 120, 160, 2, false, false);

        drawTile(graphics, topCursor, getImage(4),
            20 + 42 * topCursor, 11, 0, 20, 35, 18);

        for (int idx = 0; idx < cells.length; idx++) {
            if (!cells[idx].acted) continue;

            // When hud.gridX is 1, every acted member is highlighted at once; otherwise only the
            // one under skillCursor is.
            if (hud.gridX == 1 || idx == skillCursor) {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    13, 55 + idx * 81, 6 + idx, false, false);
                graphics.drawImage(getImage(37), 11, 104 + idx * 81, 20);
            } else {
                currentScene.sprite.drawFrame(graphics, currentScene.spriteId,
                    19, 55 + idx * 81, 6 + idx, false, false);
            }

            drawMemberRow(graphics, idx, 19, 55 + idx * 81);
        }

        drawGlyphString(graphics, getImage(43), padNumber(gold), 179, 292, 4, 1);
    }

    private void handleSkillUse()
    {
        // Once a skill has been used, any later call leaves this screen without checking keys.
        if (hasTicked) {
            openSkillMenu();
        } else {
            boolean advance = false;

            if (isKeyPressed(4)) {
                // Same wrap-around search over acted members, used here to pick the skill's
                // target.
                while (!advance) {
                    skillCursor--;
                    if (skillCursor < 0) {
                        skillCursor = cells.length - 1;
                    }
                    if (cells[skillCursor].acted) advance = true;
                }
            } else if (isKeyPressed(8)) {
                while (!advance) {
                    skillCursor++;
                    if (skillCursor > cells.length - 1) {
                        skillCursor = 0;
                    }
                    if (cells[skillCursor].acted) advance = true;
                }
            } else if (isKeyPressed(176)) {
                // Energy is taken from the caster at hintIndex, not from the target at
                // skillCursor.
                if (tryUseSkill(hud, skillCursor)) {
                    cells[hintIndex].addEnergy(-hud.cooldown);
                    // Set only after a successful use, so the next call returns to the skill menu
                    // instead of reading keys.
                    hasTicked = true;
                    showTip("使用技能" + hud.name);
                } else {
                    showTip("无法使用");
                }
            } else if (isKeyPressed(64)) {
                openSkillMenu();
                clearKeys();
            }
        }
    }

}
