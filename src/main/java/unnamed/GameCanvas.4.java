package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen and main loop. It runs on its own thread through run, and most game state lives in
 * static fields shared with the script commands.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static Font font = Font.getFont(0, 0, 8);
  public static final int charWidth;
  public static final int fontHeight;
  public Main game;
  public boolean loading;
  public boolean quitRequested;
  public boolean paused;
  public boolean started;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public static int sceneId;
  public static int nextSceneId;
  public static GameMap gameMap;
  public static Actor mapActor;
  public static Actor uiActor;
  public static Actor cursorActor;
  public static final int[] levelTable;
  public static int[] targetTile;
  public static int returnX;
  public static int returnY;
  public static int[] savedActorX;
  public static int[] savedActorY;
  public static int gold;
  public static int[][] mapTiles;
  public static int battleMode;
  public static int battleScene;
  public static int[] battleEnemies;
  public static boolean shopOpen;
  public static int stateTimer;
  public static int keyTimer;
  public static final String[] menuTabs;
  public static Hero[] party;
  public static int[] memberLevels;
  public static int menuTab;
  public static int shopCursor;
  public static int shopTop;
  public static final int[][] frameTable;
  public Item equipItem;
  public static int currentMember;
  public static int cameraX;
  public static int cameraY;
  public static String[] textLines;
  public static boolean textVisible;
  public Skill currentSkill;
  public static int skillCursor;
  public boolean skillUsed = false;
  public static String[] descriptionLines;
  public static int targetMember;
  public Item usingItem;
  public boolean itemUsed = false;
  public static int questTop;
  public static int questRows;
  public static int questCursor;
  public static int questRowHeight;
  public Vector activeQuests = new Vector<>();
  public static String[] detailLines;
  public static int detailLineHeight;
  public static int detailWidth;
  public static int detailHeight;
  public static Item recipe;
  public static boolean craftDone;
  public static boolean craftSucceeded;
  public static final short[] initialScript;
  public static short[][][] scripts;
  public static short[] currentScript;
  public static boolean commandEntered;
  public static int logoTimer;
  public boolean repaintPending;
  public boolean backgroundLoading;
  public static int scriptId;
  public static int commandIndex;
  public static boolean dialogDone;
  public static boolean scriptSuspended;
  public static boolean messageDone;
  public static boolean noticeDone;
  public static boolean eventDone;
  public static boolean fadeOutDone;
  public static boolean fadeInDone;
  public static boolean moveDone;
  public static ItemList inventory;
  public static Item[] items;
  public static Quest[] quests;
  public static ItemList recipeBook;
  public static boolean actorDone;
  public static int actorCount;
  public static Actor[] actors;
  public static int musicId;

  /**
   * Checks that the current member has at least skill.cost MP; no MP is subtracted here. Returns
   * false when MP is short, or when a single target has 0 HP and the skill cannot revive.
   */
  private static boolean castSkill(Skill skill, int target) {
    if (party[currentMember].mp >= skill.cost) {
      // A party-wide skill heals each member in the party by the base power only and ignores
      // target.
      if (skill.targetAll != 0) {
        for (int member = 0; member < party.length; member++) {
          if (party[member].inParty) {
            party[member].heal(skill.power);
          }
        }
        return true;
      }
      if (skill.revive == 1) {
        // Single-target healing adds 11 per target level, so power 50 on a level 3 member heals
        // 83. A revive skill applies even at 0 HP.
        party[target].heal(skill.power + party[target].level * 11);
        return true;
      }
      if (party[target].hp > 0) {
        party[target].heal(skill.power + party[target].level * 11);
        return true;
      }
    }
    return false;
  }

  private void openItemMenu() {
    changeState(20, 4, null);
  }

  private void closeItemMenu() {
    changeState(12, 4, null);
  }

  private void drawItemMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 4, false, false);
    drawMenuTabs(graphics, menuTab, getImage(4), 20 + 42 * menuTab, 11, 0, 20, 35, 18);
    Item[] listItems = inventory.items;
    int top = inventory.top;
    int count = inventory.count;
    int rows = inventory.visibleRows;
    int cursor = inventory.cursor;
    graphics.setColor(16777215);
    // The empty-list text is drawn only when visibleRows is 0 or less; with rows but no items, the
    // first row returns and the list area stays blank.
    if (rows > 0) {
      for (int row = 0; row < rows; row++) {
        int index = top + row;
        if (index >= count) {
          return;
        }
        // Rows are 30 pixels apart starting at y 53. Description lines start at y 260 and step by
        // fontHeight + 4.
        int rowY = 53 + row * 30;
        int textY = rowY + 3;
        if (cursor == index) {
          uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, rowY, 18, false, false);
          for (int line = 0; line < descriptionLines.length; line++) {
            graphics.drawString(descriptionLines[line], 15, 260 + (fontHeight + 4) * line, 20);
          }
          graphics.drawImage(getImage(36), 18, rowY + 4, 20);
        }
        listItems[index].drawIcon(graphics, 32, rowY);
        graphics.drawString(listItems[index].name, 70, textY, 20);
        graphics.drawString(String.valueOf(listItems[index].quantity), 196, textY, 20);
        // scroll arrows
        if (count > rows) {
          if (inventory.top > 0) {
            graphics.drawImage(getImage(35), 216, 44, 20);
          }
          if (inventory.top + inventory.visibleRows < inventory.count) {
            drawRegion(graphics, getImage(35), 15, 9, 216, 221, 1);
          }
        }
      }
      return;
    }
    // Shift binds looser than minus, so x is (240 - width) / 2, centring on a 240-pixel width; a
    // 48-pixel string starts at 96.
    graphics.drawString("\u65e0\u7269\u54c1", 240 - graphics.getFont().stringWidth("\u65e0\u7269\u54c1") >> 1, 53,
        20);
  }

  private void handleItemMenuInput() {
    if (isKeyPressed(1)) {
      if (menuTab > 0) {
        menuTab--;
        selectMenuTab(menuTab);
        return;
      }
    } else if (isKeyPressed(2)) {
      if (menuTab + 1 < menuTabs.length) {
        menuTab++;
        selectMenuTab(menuTab);
        return;
      }
    } else {
      if (isKeyPressed(64)) {
        closeItemMenu();
        // Keys are cleared after leaving so the back press is not handled again by the screen that
        // takes over.
        clearKeys();
        return;
      }
      if (!inventory.isEmpty()) {
        // Cursor movement is checked before confirm, so a tick that moves the cursor never also
        // uses an item.
        if (inventory.moveCursor()) {
          updateItemDescription();
          return;
        }
        // Mask 176 combines bits 16, 32 and 128.
        if (isKeyPressed(176)) {
          // Types 10 and 11 need a target member. Type 14 is used at once on member 0. Type 15 is
          // ignored with no message, and every other type reports that it cannot be used.
          if (inventory.selected().type == 10 || inventory.selected().type == 11) {
            openUseItem(inventory.selected());
            return;
          }
          if (inventory.selected().type == 14) {
            useItem(inventory.selected(), 0);
            return;
          }
          if (inventory.selected().type != 15) {
            showMessage("\u65e0\u6cd5\u4f7f\u7528");
          }
        }
      }
    }
  }

  private void openUseItem(Item usingItem) {
    this.usingItem = usingItem;
    targetMember = 0;
    itemUsed = false;
    changeState(21, 4, null);
  }

  private void closeUseItem() {
    changeState(20, 4, null);
  }

  private void drawUseItem(Graphics graphics) {
    fillScreen(graphics, 0);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 2, false, false);
    drawMenuTabs(graphics, menuTab, getImage(4), 20 + 42 * menuTab, 11, 0, 20, 35, 18);
    for (int member = 0; member < party.length; member++) {
      if (party[member].inParty) {
        // every member is highlighted when the item affects the whole party
        if (usingItem.targetAll != 1 && member != targetMember) {
          // Unselected cards sit at x 19 and highlighted ones at x 13. Each member's row is 81
          // pixels lower, so member 2 starts at y 217.
          uiActor.sprite.drawFrame(graphics, uiActor.frames, 19, 55 + member * 81, 6 + member, false, false);
        } else {
          uiActor.sprite.drawFrame(graphics, uiActor.frames, 13, 55 + member * 81, 6 + member, false, false);
          graphics.drawImage(getImage(37), 11, 104 + member * 81, 20);
        }
        drawMemberStatus(graphics, member, 19, 55 + member * 81);
      }
    }
    drawDigits(graphics, getImage(43), numberText(gold), 179, 292, 4, 1);
  }

  private void handleUseItemInput() {
    // After a successful use, the return to the item list happens on the following tick, not the
    // same one.
    if (itemUsed) {
      closeUseItem();
      return;
    }
    boolean found = false;
    if (isKeyPressed(4)) {
      // This wrap-around search needs at least one member with inParty set, otherwise it never
      // ends.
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
        showMessage("\u4f7f\u7528" + usingItem.name);
        return;
      }
    } else if (isKeyPressed(64)) {
      closeUseItem();
      clearKeys();
    }
  }

  private void openQuestMenu() {
    // The list is rebuilt on every open from quests that are accepted and not completed.
    // questCursor and questTop index into this list and are not reset here.
    activeQuests.removeAllElements();
    for (int index = 0; index < quests.length; index++) {
      if (quests[index].accepted && !quests[index].completed) {
        activeQuests.addElement(quests[index]);
      }
    }
    changeState(23, 4, null);
  }

  private void closeQuestMenu() {
    changeState(12, 4, null);
  }

  private void drawQuestMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 5, false, false);
    drawMenuTabs(graphics, menuTab, getImage(4), 20 + 42 * menuTab, 11, 0, 20, 35, 18);
    for (int index = questTop; index < questTop + questRows; index++) {
      if (activeQuests.size() == 0) {
        graphics.setColor(16777215);
        graphics.drawString("\u6ca1\u6709\u4efb\u52a1",
            240 - graphics.getFont().stringWidth("\u6ca1\u6709\u4efb\u52a1") >> 1, 70, 20);
      }
      if (index <= activeQuests.size() - 1) {
        if (index == questCursor) {
          uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 67 + (index - questTop) * questRowHeight, 18,
              false, false);
          graphics.drawImage(getImage(36), 15, 69 + (index - questTop) * questRowHeight, 20);
        }
        Quest quest = (Quest) activeQuests.elementAt(index);
        graphics.setColor(16777215);
        graphics.drawString(quest.title, 32, 70 + (index - questTop) * questRowHeight, 20);
        graphics.setColor(16711680);
        graphics.drawString("\u672a\u5b8c\u6210", 168, 70 + (index - questTop) * questRowHeight, 20);
      }
    }
    if (questTop > 0) {
      graphics.drawImage(getImage(35), 216, 44, 20);
    }
    if (questTop + questRows < activeQuests.size()) {
      drawRegion(graphics, getImage(35), 15, 9, 216, 285, 1);
    }
  }

  private void handleQuestMenuInput() {
    if (isKeyPressed(4)) {
      if (activeQuests.size() <= 0) {
        return;
      }
      if (questCursor > 0) {
        questCursor--;
        if (questCursor < questTop) {
          questTop--;
          return;
        }
      } else {
        // Up on the first entry wraps to the last and scrolls so it ends the page: 7 quests with 4
        // rows give cursor 6 and top 3.
        questCursor = activeQuests.size() - 1;
        if (activeQuests.size() > questRows) {
          questTop = activeQuests.size() - questRows;
          return;
        }
      }
    } else if (isKeyPressed(8)) {
      if (activeQuests.size() <= 0) {
        return;
      }
      // Down on the last entry wraps back to the first page.
      if (questCursor >= activeQuests.size() - 1) {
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
      if (activeQuests.size() <= 0) {
        return;
      }
      // Page up moves only when the cursor is past the first page; both cursor and top are clamped
      // at 0.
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
      if (activeQuests.size() <= 0) {
        return;
      }
      // Page down moves only when a whole page remains below: with 10 quests and 4 rows, cursors 0
      // to 5 jump by 4 and cursors 6 to 9 stay.
      if (questCursor <= activeQuests.size() - questRows - 1) {
        questCursor += questRows;
        if (questCursor > questTop + questRows - 1) {
          questTop += questRows;
          return;
        }
      }
    } else if (isKeyPressed(176)) {
      if (activeQuests.size() <= 0) {
        return;
      }
      // Every listed quest was accepted when the list was built, so this check passes for any
      // entry.
      if (((Quest) activeQuests.elementAt(questCursor)).accepted) {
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
        if (menuTab > 0) {
          menuTab--;
          selectMenuTab(menuTab);
          return;
        }
      } else if (isKeyPressed(2) && menuTab + 1 < menuTabs.length) {
        menuTab++;
        selectMenuTab(menuTab);
      }
    }
  }

  private void openQuestDetail() {
    changeState(24, 4, null);
  }

  private void closeQuestDetail() {
    changeState(23, 4, null);
  }

  private void drawQuestDetail(Graphics graphics) {
    fillScreen(graphics, 0);
    // The quest list is drawn first so the detail panel overlays it.
    drawQuestMenu(graphics);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 13, false, false);
    // The panel is centred on (120, 160); a detailWidth of 200 puts left at 20.
    int left = 120 - (detailWidth >> 1);
    int top = 160 - (detailHeight >> 1);
    graphics.setColor(16777215);
    for (int line = 0; line < detailLines.length; line++) {
      graphics.drawString(detailLines[line], left + 15, top + 10 + line * detailLineHeight, 20);
    }
    Quest quest = (Quest) activeQuests.elementAt(questCursor);
    // Target name and progress such as 3/5 appear only when kind is not KIND_PLAIN.
    if (quest.kind != Quest.KIND_PLAIN) {
      graphics.drawString(quest.targetName, left + 20, top + 150, 20);
      graphics.drawString(quest.progress + "/" + quest.required, 145, top + 150, 20);
    }
  }

  private void handleQuestDetailInput() {
    if (isKeyPressed(64)) {
      closeQuestDetail();
      clearKeys();
    }
  }

  private void openCraftMenu() {
    setupList(recipeBook, 5, 25);
    changeState(25, 4, null);
  }

  private void closeCraftMenu() {
    changeState(12, 4, null);
  }

  private void drawCraftMenu(Graphics graphics) {
    fillScreen(graphics, 0);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 4, false, false);
    drawMenuTabs(graphics, menuTab, getImage(4), 20 + 42 * menuTab, 11, 0, 20, 35, 18);
    // Non-null slots are packed into listed in order. count must equal the number of non-null
    // slots or the copy runs past the array, and row indices assume this packed order.
    Item[] listed = new Item[inventory.count];
    int filled = 0;
    for (int index = 0; index < inventory.items.length; index++) {
      if (inventory.items[index] != null) {
        listed[filled] = inventory.items[index];
        filled++;
      }
    }
    int top = inventory.top;
    int count = inventory.count;
    int rows = inventory.visibleRows;
    int cursor = inventory.cursor;
    graphics.setColor(16777215);
    for (int row = 0; row < rows; row++) {
      int index = top + row;
      if (index >= count) {
        break;
      }
      int rowY = 53 + row * 30;
      int textY = rowY + 3;
      if (cursor == index) {
        uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, rowY, 18, false, false);
        // Undiscovered entries show "? ? ?" and no description, and confirm will not open them.
        if (listed[index].discovered) {
          for (int line = 0; line < descriptionLines.length; line++) {
            graphics.drawString(descriptionLines[line], 15, 260 + (fontHeight + 4) * line, 20);
          }
        }
        graphics.drawImage(getImage(36), 56, rowY + 4, 20);
      }
      if (listed[index].discovered) {
        listed[index].drawIcon(graphics, 70, rowY);
        graphics.drawString(listed[index].name, 108, textY, 20);
      } else {
        graphics.drawString("? ? ?", 80, textY, 20);
      }
      if (count > rows) {
        if (inventory.top > 0) {
          graphics.drawImage(getImage(35), 216, 44, 20);
        }
        if (inventory.top + inventory.visibleRows < inventory.count) {
          drawRegion(graphics, getImage(35), 15, 9, 216, 221, 1);
        }
      }
    }
    // The footer shows the one-based position, such as 3/9 for cursor 2 of 9 entries.
    drawDigitString(graphics, getImage(43), (cursor + 1) + "/" + listed.length, 120, 240, 4, 1);
  }

  private void handleCraftMenuInput() {
    if (isKeyPressed(176)) {
      if (inventory.selected().discovered) {
        openCraft(inventory.selected());
        return;
      }
    } else {
      if (isKeyPressed(64)) {
        closeCraftMenu();
        clearKeys();
        return;
      }
      if (isKeyPressed(1)) {
        if (menuTab > 0) {
          menuTab--;
          selectMenuTab(menuTab);
          return;
        }
      } else if (isKeyPressed(2)) {
        if (menuTab + 1 < menuTabs.length) {
          menuTab++;
          selectMenuTab(menuTab);
          return;
        }
      } else if (!inventory.isEmpty() && inventory.moveCursor()) {
        updateItemDescription();
      }
    }
  }

  private void openCraft(Item selectedRecipe) {
    recipe = selectedRecipe;
    craftDone = false;
    // The panel image is loaded here and freed in closeCraft, so it is held only while the craft
    // screen is open.
    getImage(54);
    changeState(26, 6, null);
  }

  private void closeCraft() {
    freeImage(54);
    changeState(25, 4, null);
  }

  private void drawCraft(Graphics graphics) {
    fillScreen(graphics, 0);
    drawCraftMenu(graphics);
    uiActor.sprite.drawFrame(graphics, uiActor.frames, 120, 160, 13, false, false);
    graphics.drawImage(getImage(54), 102, 85, 20);
    graphics.setColor(16777215);
    if (recipe.materialACount > 0) {
      graphics.drawString(items[recipe.materialA].name, 50, 110, 20);
      drawDigitString(graphics, getImage(43), countItem(recipe.materialA) + "/" + recipe.materialACount, 180, 115,
          4, 1);
    }
    if (recipe.materialBCount > 0) {
      graphics.drawString(items[recipe.materialB].name, 50, 110 + fontHeight + 5, 20);
      drawDigitString(graphics, getImage(43), countItem(recipe.materialB) + "/" + recipe.materialBCount, 180,
          115 + fontHeight + 5, 4, 1);
    }
    if (recipe.materialCCount > 0) {
      graphics.drawString(items[recipe.materialC].name, 50, 110 + (fontHeight + 5) * 2, 20);
      drawDigitString(graphics, getImage(43), countItem(recipe.materialC) + "/" + recipe.materialCCount, 180,
          115 + (fontHeight + 5) * 2, 4, 1);
    }
    if (!craftDone) {
      graphics.drawString("\u662f", 50, 215, 20);
      graphics.drawString("\u5426", 170, 215, 20);
      return;
    }
    if (craftSucceeded) {
      graphics.drawString("\u5408\u6210\u6210\u529f!",
          120 - (graphics.getFont().stringWidth("\u5408\u6210\u6210\u529f!") >> 1), 180, 20);
      graphics.drawString("\u5f97\u5230" + recipe.name,
          120 - (graphics.getFont().stringWidth("\u5f97\u5230" + recipe.name) >> 1),
          180 + fontHeight + 5, 20);
    } else {
      graphics.drawString("\u5408\u6210\u5931\u8d25!",
          120 - (graphics.getFont().stringWidth("\u5408\u6210\u5931\u8d25!") >> 1), 180, 20);
      graphics.drawString("\u635f\u5931\u5168\u90e8\u6750\u6599",
          120 - (graphics.getFont().stringWidth("\u635f\u5931\u5168\u90e8\u6750\u6599") >> 1),
          180 + fontHeight + 5, 20);
    }
    graphics.drawString("\u8fd4\u56de", 150, 215, 20);
  }

  private void handleCraftInput() {
    // Confirm works only before a craft; afterwards only back leaves. Materials are checked first
    // so nothing is removed when short.
    if (isKeyPressed(176) && !craftDone) {
      if (hasMaterials()) {
        craftDone = true;
        craftSucceeded = craft();
        return;
      }
      showMessage("\u6750\u6599\u4e0d\u8db3");
      return;
    }
    if (isKeyPressed(64)) {
      closeCraft();
      clearKeys();
    }
  }

  /**
   * A material with a required count of 0 passes as long as countItem returns at least 0.
   */
  private boolean hasMaterials() {
    if (countItem(recipe.materialA) >= recipe.materialACount && countItem(recipe.materialB) >= recipe.materialBCount
        && countItem(recipe.materialC) >= recipe.materialCCount) {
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
    // Each removeItem call removes one unit. A roll not above successRate gives the result item.
    if (randomInt(0, 0, 100) <= recipe.successRate) {
      addItem(recipe.resultId);
      return true;
    }
    return false;
  }

  private void drawLogo(Graphics graphics) {
    // The timer advances once per paint, so timing follows the frame rate. The first image shows
    // for 45 frames and the state changes after 90, about 2.25 and 4.5 seconds at 50 ms a frame.
    logoTimer++;
    if (logoTimer > 90) {
      changeState(2, 6, null);
    }
    fillScreen(graphics, 16777215);
    if (logoTimer < 45) {
      graphics.drawImage(getImage(41), 120, 160, 3);
      return;
    }
    fillScreen(graphics, 16777215);
    graphics.drawImage(getImage(50), 120, 160, 3);
  }

  public final void run() {
    while (!quitRequested) {
      // Exceptions are printed and the loop keeps going, so one failing tick does not stop the
      // thread.
      try {
        readKeys();
        update();
        System.currentTimeMillis();
        // While loading in the background, painting and the frame wait are skipped so load steps
        // run back to back.
        if (backgroundLoading) {
          loadStep();
          continue;
        }
        repaint();
        serviceRepaints();
        waitMillis(50);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Music is closed before game.quit once the loop ends.
    closeMusic(musicId, true);
    game.quit();
  }

  private static void waitMillis(int millis) {
    long currentTimeMillis = System.currentTimeMillis();
    // Busy-waits with yield instead of sleeping and returns only after at least millis have
    // passed, so each drawn frame takes 50 ms or more.
    do {
      Thread.yield();
    } while (System.currentTimeMillis() - currentTimeMillis < millis);
  }

  // Runs one script command; a command that starts an action waits until its done flag is set
  private static void runCommand(short[] command) {
    // While suspended, nothing is run or polled, so no done flag is consumed and the script stays
    // on the same command.
    if (scriptSuspended) {
      return;
    }
    dispatch: switch (command[0]) {
      case 9:
        {
          short kind = command[4];
          if (commandEntered) {
            switch (kind) {
              case 0:
                showDialog(text(command[1]), text(command[2]), command[3]);
                break;
              case 1:
                showMessage(text(command[2]));
                break;
              case 2:
                showNotice(text(command[2]));
                break;
              default:
                break;
            }
            commandEntered = false;
            return;
          }
          switch (kind) {
            case 0:
              if (dialogDone) {
                closeDialog();
                nextCommand();
                return;
              }
              break dispatch;
            case 1:
              if (messageDone) {
                nextCommand();
                return;
              }
              break dispatch;
            case 2:
              if (noticeDone) {
                closeNotice();
                nextCommand();
                break;
              }
              break dispatch;
            // An unknown kind never calls nextCommand, so the script stays on this command for
            // good.
            default:
              break;
          }
          return;
        }
      case 10:
        // Waits for the key whose bit index is in command[1]; for example, command[1] = 4 waits
        // for mask 16.
        if (isKeyPressed(1 << command[1])) {
          nextCommand();
          return;
        }
        break;
      case 11:
        if (commandEntered) {
          startEvent(command[1]);
          commandEntered = false;
          return;
        }
        if (eventDone) {
          nextCommand();
          return;
        }
        break;
      case 12:
        if (commandEntered) {
          startActorAction(findActor(command[1]), command[2] == 1);
          commandEntered = false;
          return;
        }
        if (actorDone) {
          nextCommand();
          return;
        }
        break;
      case 13:
        {
          short kind = command[1];
          if (commandEntered) {
            switch (kind) {
              case 0:
                startFadeOut(command[2]);
                break;
              case 1:
                startFadeIn(command[2]);
                break;
              default:
                break;
            }
            commandEntered = false;
            return;
          }
          switch (kind) {
            case 0:
              if (fadeOutDone) {
                endFadeOut();
                nextCommand();
                return;
              }
              break dispatch;
            case 1:
              if (fadeInDone) {
                endFadeIn();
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
        if (isActorAt(command[1], command[2], command[3])) {
          nextCommand();
          return;
        }
        break;
      case 15:
        if (hasItem(command[1])) {
          nextCommand();
          return;
        }
        break;
      case 16:
        // Retried every tick until addItem returns true; the script does not advance while it
        // fails.
        if (addItem(command[1])) {
          refreshInventory();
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
        if (commandEntered) {
          startMove(command[1], command[2], command[3]);
          commandEntered = false;
          return;
        }
        if (moveDone) {
          nextCommand();
          return;
        }
        break;
      case 19:
        if (commandEntered) {
          // If the message cannot be shown yet, commandEntered stays set and the start is retried
          // next tick.
          if (tryShowMessage(command[1])) {
            commandEntered = false;
            return;
          }
          break;
        }
        if (messageDone) {
          nextCommand();
          return;
        }
        break;
      case 20:
        // This script is advanced before startScript runs, so its position is already past this
        // command when the new script starts.
        nextCommand();
        startScript(command[1], command[2], command[3]);
        return;
      case 21:
        {
          short music = command[1];
          if (command[2] == 0) {
            pauseMusic();
            playMusic(music, -1);
          } else {
            pauseMusic();
          }
          nextCommand();
          return;
        }
      case 22:
        nextCommand();
        // Both return coordinates at -1 is what lets command 25 place the player later; all actor
        // positions are saved before the battle state is entered.
        returnX = -1;
        returnY = -1;
        savedActorX = new int[actorCount];
        savedActorY = new int[actorCount];
        for (int i = 0; i < actorCount; i++) {
          savedActorX[i] = actors[i].x;
          savedActorY[i] = actors[i].y;
        }
        // Layout is {22, scene, mode, enemyCount, enemyIds...}; for example, {22, 3, 1, 2, 7, 9}
        // gives battleEnemies {7, 9}. The command must hold at least 4 + enemyCount entries.
        battleScene = command[1];
        battleMode = command[2];
        if (battleMode != 0) {
          battleEnemies = new int[command[3]];
          for (int i = 0; i < battleEnemies.length; i++) {
            battleEnemies[i] = command[4 + i];
          }
        } else {
          Actor.player.follower.setFlag(16, true);
        }
        Main.canvas.changeState(28, 7, null);
        return;
      case 23:
        targetTile = new int[2];
        targetTile[0] = command[1];
        targetTile[1] = command[2];
        nextCommand();
        return;
      case 24:
        {
          Actor actor = findActor(command[1]);
          // command[2] sets flags 8 and 128 together; flag 16 is set only when command[3] is 0.
          actor.setFlag(8, command[2] != 0);
          actor.setFlag(128, command[2] != 0);
          actor.setFlag(16, command[3] == 0);
          nextCommand();
          return;
        }
      case 25:
        // The player is moved only when no return position is pending, that is, when both return
        // coordinates are -1. baseY is set to match the new y.
        if (Actor.player != null && returnX == -1 && returnY == -1) {
          Actor.player.x = command[1];
          Actor.player.y = command[2];
          Actor.player.baseY = Actor.player.y;
        }
        nextCommand();
        return;
      case 26:
        // The flag is set when command[2] is 0 and cleared for any other value.
        setFlag(command[1], command[2] == 0);
        nextCommand();
        return;
      case 27:
        {
          short member = command[1];
          // The level is stored before setup, and stats are rebuilt before restoreAll, so the
          // refill is based on the new level.
          memberLevels[member] = command[2];
          party[member].setup(member, memberLevels[member]);
          party[member].updateStats();
          party[member].restoreAll();
          nextCommand();
          return;
        }
      case 28:
        if (commandEntered) {
          openShop();
          commandEntered = false;
          return;
        }
        // Waits until the shop opened on the first tick is closed again.
        if (!shopOpen) {
          nextCommand();
          return;
        }
        break;
      case 29:
        nextCommand();
        Main.canvas.changeState(14, 7, null);
        break;
      default:
        break;
    }
  }
}
