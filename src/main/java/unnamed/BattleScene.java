/*
 * Runs one turn-based battle frame by frame, from loading its images and building the fighters
 * through command entry, action playback and the reward pages. start builds a Unit per party
 * member and enemy and opens the first command round. handleInput routes keys by state to the
 * menus, and those menus store each member's command, target and parameter in per-slot arrays.
 * draw is called every frame: it ticks animations, advances the action phase through updateState,
 * processTurn and processEnemyTurn, settles finished damage popups, checks for victory or defeat
 * and renders. Damage, heals and energy wait in each unit's stats until a popup finishes, and
 * finish copies the party stats back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs one turn-based battle. The units array holds the party in slots 0..memberCount-1 and the
 * enemies after them. Each Unit's index field carries its slot, and getUnit looks units up by that
 * field, not by array position.
 */
public final class BattleScene {
   public GameCanvas game;
   public int backgroundIndex;
   /**
    * Character ids of the party, one per slot. They index GameCanvas.party, spriteIds, memberXs,
    * memberYs, jobTable and the portrait frame in drawUnitPanel, so each must be 0, 1 or 2 for the
    * three-entry layout tables.
    */
   public int[] memberIds;
   public int memberCount;
   /**
    * Per slot, the getUnit index that slot's action aims at. castSkill sets it to -1 for an area
    * support skill.
    */
   public int[] targetUnitIds;
   public int[] enemyIds;
   public int enemyCount;
   /**
    * Per slot action argument. For a member it is 0 for an attack, a skill id for a skill, an item
    * id for an item and -1 for an escape. For an enemy, 0 means a plain attack and anything above
    * 0 is a skill id.
    */
   public int[] actionParams;
   public Unit[] units;
   public Unit panelSprite;
   /**
    * Command chosen per party slot, taken from menuIndex when it was confirmed; -1 means no
    * command this round.
    */
   public int[] memberCommands;
   /**
    * 0 while the fight goes on; draw sets 2 on victory and giveUp or a total defeat sets 3.
    */
   public int battlePhase;
   /**
    * Once true, updateState stops and draw shows the result panel with drawRewards.
    */
   public boolean resultShown;
   /**
    * Frames a failed escape stays on screen before the slot ends.
    */
   public int escapeTimer;
   /**
    * Only type 0 allows escape; type 2 skips the revive prompt on defeat and refills the party
    * when leaving page 4.
    */
   public int battleType;
   /**
    * Screen positions for an area effect, one per enemy or member slot. Entries left at 0 are
    * skipped when drawing.
    */
   public int[] effectXs;
   public int[] effectYs;
   public Unit[] effects;
   /**
    * Input and flow state: 0 command menu, 1 action playback, 4 enemy target choice, 5 ally
    * choice, 6 skill list, 7 item list, 8 reward pages, 9 shop, 10 revive prompt.
    */
   public int state;
   /**
    * Non-null while a skill effect animation plays. Popups are neither drawn nor settled until it
    * ends.
    */
   public Unit activeEffect;
   /**
    * Command menu cursor, 0..4. It is also the command that setUnitAction records, and the target
    * screens branch on it.
    */
   public int menuIndex;
   public int flashTime;
   /**
    * Slot whose action plays during state 1; it walks from 0 to units.length - 1 and then a new
    * round starts.
    */
   public int actingSlot;
   /**
    * Party slot choosing a command in state 0.
    */
   public int currentUnit;
   public boolean skillPanelOpen;
   public boolean itemPanelOpen;
   /**
    * goods id of the item chosen in the item list, or -1 before a choice.
    */
   public int selectedItem;
   /**
    * Reward page: 0 experience, 1 drops and gold, 2 level ups, 3 learned skills, 4 defeat.
    */
   public int rewardStage;
   public int[] expGained;
   public int goldReward;
   public Item[] dropItems;
   public int listSize;
   public int listCursor;
   /**
    * Set when the next slot is due to start; updateState clears it once it has set up that slot's
    * action.
    */
   public boolean actorPending;
   /**
    * Price tier for the shop, from 0 to 5, set by openSpellMenu and used to index spellCosts.
    */
   public static int spellTier;
   public String message;
   public boolean actionDone;
   /**
    * One price per tier; the two shop goods share the price of the current tier.
    */
   public static final int[] spellCosts = new int[]{400, 600, 800, 1200, 1500, 2000};
   public static final String[] spellDescriptions = new String[]{"全员加满血，使用不耗回合数", "全员加满魔，使用不耗回合数"};
   /**
    * Five commands; the order matches the cases of executeCommand and also limits how far
    * menuIndex can move.
    */
   public static final String[] commandNames = new String[]{"攻击", "技能", "物品", "商城", "逃跑"};
   /**
    * Shop cursor, toggled between 0 and 1; it indexes spellDescriptions and picks HP or energy
    * refill.
    */
   public int itemChoice;
   /**
    * First visible row of the two-column skill grid.
    */
   public int scrollRow;
   public int visibleCells;
   /**
    * Skill ids shown in the skill grid, in display order.
    */
   public int[] listItems;
   /**
    * Sprite ids for skill effect animations; a skill's effectIndex indexes the sprites built from
    * this list.
    */
   public static int[] effectSpriteIds = new int[]{0, 13, 14, 15, 16, 17, 18};
   /**
    * Layout tables. Party positions are indexed by character id, and enemy positions by enemy
    * count: row 0 holds two positions and row 1 holds three.
    */
   public int[] backgroundIds;
   public int[] spriteIds;
   public int[] memberXs;
   public int[] memberYs;
   public int[][] enemyXs;
   public int[][] enemyYs;
   /**
    * Rows are chosen by enemy level / 10 in rollDrop, and the entries index GameCanvas.goods.
    * Example: a level 27 enemy draws from row 2.
    */
   public final int[][] dropTable;
   /**
    * Whether the open target screen picks one unit (true) or shows a whole side (false).
    */
   public boolean singleTarget;
   /**
    * Cursor of the target screens: an enemy offset counted from memberCount in state 4, a party
    * slot in state 5.
    */
   public int targetIndex;
   /**
    * Lowest enemy level in this battle, used by calcExpGain; 99 is the reset value before start
    * and after finish.
    */
   public int minLevel;
   /**
    * FloatPopup queue. Each finished popup applies its pending amount and is removed.
    */
   public Vector popups;
   /**
    * True from the first queued popup until the queue drains; draw then sets actionDone.
    */
   public boolean popupsPending;

   /**
    * Only fixed layout and drop data are set up here; units, images and sprites are created in
    * start.
    */
   public BattleScene() {
      this.backgroundIds = new int[]{0, 1, 2};
      this.spriteIds = new int[]{10, 11, 12};
      this.memberXs = new int[]{194, 215, 172};
      this.memberYs = new int[]{170, 202, 142};
      this.enemyXs = new int[][]{{65, 28}, {65, 48, 28}};
      this.enemyYs = new int[][]{{141, 201}, {141, 169, 201}};
      this.minLevel = 99;
      this.flashTime = 0;
      this.visibleCells = 4;
      this.popups = new Vector();
      this.popupsPending = false;
      // Six rows cover enemy levels 0 to 59 when picked by level / 10; rows 0 to 2 hold ten goods
      // ids and rows 3 to 5 hold eleven.
      int[][] table = new int[6][];
      table[0] = new int[]{17, 23, 29, 35, 41, 47, 0, 4, 11, 15};
      table[1] = new int[]{18, 24, 30, 36, 42, 48, 0, 4, 11, 15};
      table[2] = new int[]{19, 25, 31, 37, 43, 49, 1, 5, 11, 15};
      table[3] = new int[]{20, 26, 32, 38, 44, 50, 1, 5, 6, 12, 16};
      table[4] = new int[]{21, 27, 33, 39, 45, 51, 2, 6, 14, 12, 16};
      table[5] = new int[]{22, 28, 34, 40, 46, 52, 3, 7, 14, 12, 16};
      this.dropTable = table;
   }

   /**
    * Each entry of enemies is read as {enemy id, level, sprite id}. The enemy id feeds stats,
    * skills and names, the level feeds initialize and minLevel, and the sprite id feeds
    * spawnActor.
    */
   public final void start(GameCanvas game, int backgroundIndex, int[] memberIds, int[][] enemies, int battleType) {
      this.game = game;
      this.backgroundIndex = backgroundIndex;
      this.battleType = battleType;
      // The fade is reset and screen clearing turned off so the battle scene draws over the
      // previous frame.
      GameCanvas.fadeLevel = 0;
      GameCanvas.clearScreen = false;
      // Preloads every image the battle draws; finish clears this same set, so a new image used in
      // draw needs to be added to both lists.
      GameCanvas.getImage(this.backgroundIds[this.backgroundIndex]);
      GameCanvas.getImage(52);
      GameCanvas.getImage(44);
      GameCanvas.getImage(45);
      GameCanvas.getImage(46);
      GameCanvas.getImage(43);
      GameCanvas.getImage(55);
      GameCanvas.getImage(40);
      GameCanvas.getImage(56);
      GameCanvas.getImage(57);
      GameCanvas.getImage(36);
      // One sprite supplies the top and bottom frames, the menu panel, the result panel and the
      // portraits, chosen by frame number in draw and drawUnitPanel.
      this.panelSprite = GameCanvas.spawnActor(6, 0, false);
      this.memberIds = memberIds;
      this.memberCount = memberIds.length;
      this.memberCommands = new int[this.memberCount];
      this.enemyIds = new int[enemies.length];
      this.enemyCount = this.enemyIds.length;
      // Party units occupy slots 0..memberCount-1 and enemies follow, so an enemy's slot is
      // memberCount plus its position in enemies.
      this.units = new Unit[this.memberCount + this.enemyCount];

      for(int i = 0; i < this.memberCount; ++i) {
         // Sprite and screen position are picked by character id (memberIds[i]), not by party slot.
         this.units[i] = GameCanvas.spawnActor(this.spriteIds[memberIds[i]], 0, false);
         this.units[i].stats = new UnitStats();
         // The battle works on a copy of the character's stats; finish writes the copy back to
         // GameCanvas.party.
         this.units[i].stats.copyFrom(GameCanvas.party[this.memberIds[i]]);
         // Units are found later through this index field by getUnit.
         this.units[i].index = i;
         this.units[i].posX = this.memberXs[memberIds[i]];
         this.units[i].posY = this.memberYs[memberIds[i]];
      }

      for(int slot = this.memberCount; slot < this.units.length; ++slot) {
         this.enemyIds[slot - this.memberCount] = enemies[slot - this.memberCount][0];
         this.units[slot] = GameCanvas.spawnActor(enemies[slot - this.memberCount][2], 0, false);
         this.units[slot].stats = new UnitStats();
         // Enemy stats are built from the enemy id and level, then restoreHp starts the enemy at
         // full health.
         this.units[slot].stats.initialize(enemies[slot - this.memberCount][0], enemies[slot - this.memberCount][1]);
         this.units[slot].stats.restoreHp();
         if (this.minLevel > enemies[slot - this.memberCount][1]) {
            this.minLevel = enemies[slot - this.memberCount][1];
         }

         this.units[slot].index = slot;
         // Exactly two enemies use the two-position row; any other count uses the three-position
         // row.
         this.units[slot].posX = this.enemyXs[this.enemyCount == 2 ? 0 : 1][slot - this.memberCount];
         this.units[slot].posY = this.enemyYs[this.enemyCount == 2 ? 0 : 1][slot - this.memberCount];
      }

      // One effect sprite per effectSpriteIds entry, built once; castSkill picks one by the
      // skill's effectIndex.
      this.effects = new Unit[effectSpriteIds.length];

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = GameCanvas.spawnActor(effectSpriteIds[i], 0, false);
      }

      // Both per-slot arrays cover every unit, so enemy slots can store their own targets and
      // skill ids.
      this.targetUnitIds = new int[this.units.length];
      this.actionParams = new int[this.units.length];
      this.battlePhase = 0;
      this.resultShown = false;
      // startRound ticks statuses and puts the first able member into command entry.
      this.startRound();
   }

   /**
    * Copies battle stats back to GameCanvas.party and frees the images loaded in start.
    */
   public final void finish() {
      // leveledUp is cleared before copying so the flag is not carried into the stored party
      // stats.
      for(int i = 0; i < this.memberCount; ++i) {
         Unit unit;
         (unit = this.getUnit(i)).stats.leveledUp = false;
         GameCanvas.party[this.memberIds[i]].copyFrom(unit.stats);
      }

      // Animations, references and preloaded images are released, and System.gc is requested to
      // reclaim them.
      GameCanvas.clearAnimations();
      this.minLevel = 99;
      this.memberIds = null;
      this.enemyIds = null;
      this.units = null;
      this.panelSprite = null;
      this.effects = null;
      this.activeEffect = null;
      GameCanvas.clearImage(this.backgroundIds[this.backgroundIndex]);
      GameCanvas.clearImage(52);
      GameCanvas.clearImage(44);
      GameCanvas.clearImage(45);
      GameCanvas.clearImage(46);
      GameCanvas.clearImage(43);
      GameCanvas.clearImage(55);
      GameCanvas.clearImage(40);
      GameCanvas.clearImage(56);
      GameCanvas.clearImage(57);
      GameCanvas.clearImage(36);
      System.gc();
   }

   /**
    * Every member starts the round with no command, so a member skipped in command entry falls
    * into case -1 in updateState.
    */
   private void clearMemberCommands() {
      for(int i = 0; i < this.memberCommands.length; ++i) {
         this.memberCommands[i] = -1;
      }

   }

   /**
    * Starts a new round. First it ticks every unit's timed statuses: statuses[n] == 1 means
    * status n is on, and statusTurns[n] counts the rounds left.
    */
   private void startRound() {
      // Each timed status loses one round here; when its counter reaches 0 the status flag is
      // cleared.
      int found = 0;

      for(int i = 0; i < this.units.length; ++i) {
         Unit unit;
         if (hasStatus((unit = this.getUnit(i)).stats, 4)) {
            // When status 4 runs out, its attack bonus (attackBoost, added in doAttack) is dropped
            // as well.
            --unit.stats.statusTurns[4];
            if (unit.stats.statusTurns[4] <= 0) {
               unit.stats.attackBoost = 0;
               unit.stats.statuses[4] = 0;
            }
         }

         if (hasStatus(unit.stats, 5)) {
            // When status 5 runs out, its defense bonus (defenseBoost, subtracted in enemy damage)
            // is dropped as well.
            --unit.stats.statusTurns[5];
            if (unit.stats.statusTurns[5] <= 0) {
               unit.stats.defenseBoost = 0;
               unit.stats.statuses[5] = 0;
            }
         }

         if (hasStatus(unit.stats, 2)) {
            // When status 2 runs out, its per-turn damage value (poisonDamage) is dropped as well.
            --unit.stats.statusTurns[2];
            if (unit.stats.statusTurns[2] <= 0) {
               unit.stats.poisonDamage = 0;
               unit.stats.statuses[2] = 0;
            }
         }

         // Status 3 has no value to drop; clearing its flag lets the unit choose and act again.
         if (hasStatus(unit.stats, 3)) {
            --unit.stats.statusTurns[3];
            if (unit.stats.statusTurns[3] <= 0) {
               unit.stats.statuses[3] = 0;
            }
         }
      }

      // currentUnit starts at -1 so the first increment checks slot 0.
      this.currentUnit = -1;

      // Searches for the first member that is alive and free of status 3. If none qualifies,
      // command entry is skipped and the action phase starts at once.
      while(found == 0) {
         ++this.currentUnit;
         if (this.currentUnit > this.memberCount - 1) {
            this.currentUnit = 0;
            this.endPlayerPhase();
            return;
         }

         Unit unit;
         if (!hasStatus((unit = this.getUnit(this.currentUnit)).stats, 3) && unit.stats.currentHp > 0) {
            // Sequence 6 marks the member whose command is being chosen.
            unit.setAnim(6, true);
            found = 1;
         }
      }

      this.clearMemberCommands();
      // State 0 hands input to the command menu.
      this.state = 0;
   }

   /**
    * Drives the action phase (state 1) one frame at a time. actorPending means the current slot
    * has not started yet, and actionDone means it has finished and the next slot may start.
    */
   private void updateState() {
      // Nothing runs once a result is showing or the battle has been decided.
      if (!this.resultShown && this.battlePhase == 0) {
         switch(this.state) {
         case 0:
            // In state 0 the helper text is refreshed each frame.
            this.message = "选择指令";
            return;
         case 1:
            if (this.actorPending) {
               this.message = null;
               this.actionDone = false;
               this.actorPending = false;
               // Party slots perform the command stored in memberCommands; enemy slots are handed
               // to startEnemyAction.
               if (this.actingSlot < this.memberCount) {
                  Unit unit;
                  // A member that fell earlier in the round is skipped at once.
                  if ((unit = this.getUnit(this.actingSlot)).stats.currentHp <= 0) {
                     this.advanceSlot();
                     return;
                  }

                  // A unit under status 3 with per-turn damage still takes it through its popup,
                  // even though its action is skipped.
                  if (hasStatus(unit.stats, 3) && unit.stats.poisonDamage > 0) {
                     this.showFloatText(String.valueOf(unit.stats.poisonDamage), unit.posX, unit.posY - 50, unit.index, 1);
                     ((FloatPopup)this.popups.lastElement()).damage = unit.stats.poisonDamage;
                  }

                  // The animation set here is what doAttack, doSkill and doRecover wait on:
                  // sequence 1 for an attack, 10 for a skill or an item.
                  switch(this.memberCommands[this.actingSlot]) {
                  case 0:
                     unit.setAnim(1, true);
                     return;
                  case 1:
                     unit.setAnim(10, true);
                     return;
                  case 2:
                     unit.setAnim(10, true);
                     return;
                  case 4:
                     // Escape succeeds when the roll is 70 or more and only in battleType 0;
                     // game.enter then leaves the battle.
                     if (GameCanvas.randomInRange(0, 0, 100) >= 70 && this.battleType == 0) {
                        this.game.enter(10, 7, null);
                        this.message = "逃跑成功";
                        return;
                     }

                     // A failed escape still uses the slot: the message stays up while case 4
                     // below counts this timer down.
                     this.escapeTimer = 10;
                     this.message = "逃跑失败";
                     return;
                  default:
                     return;
                  }
               }

               this.startEnemyAction();
               return;
            }

            // Once the current action has finished, the next slot starts on the following frame.
            if (this.actionDone) {
               this.advanceSlot();
               return;
            }

            // Between start and finish, the member's command is polled every frame until it sets
            // actionDone.
            if (this.actingSlot < this.memberCount) {
               switch(this.memberCommands[this.actingSlot]) {
               // With no command the slot waits only for pending popups, such as the per-turn
               // damage queued above.
               case -1:
                  if (!this.popupsPending) {
                     this.actionDone = true;
                     break;
                  }

                  return;
               case 0:
                  this.doAttack();
                  return;
               case 1:
                  this.doSkill();
                  return;
               case 2:
                  this.doRecover();
                  return;
               case 4:
                  // The post-decrement lets a timer of 10 pass the check 11 times before the slot
                  // ends.
                  if (this.escapeTimer-- <= 0) {
                     this.actionDone = true;
                     return;
                  }

                  return;
               default:
                  break;
               }

               return;
            }

            // An enemy skill is cast here; a plain attack (0) is resolved by processEnemyTurn when
            // the attack animation ends.
            if (this.actionParams[this.actingSlot] > 0) {
               this.doEnemySkill();
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Called when a slot's action ends; after the last slot a new round begins with startRound.
    */
   private void advanceSlot() {
      this.actorPending = true;
      ++this.actingSlot;
      if (this.actingSlot > this.units.length - 1) {
         this.startRound();
      }

   }

   private void startEnemyAction() {
      Unit unit = this.getUnit(this.actingSlot);
      // A unit with flag 4 gives up its action entirely.
      if (unit.hasFlag(4)) {
         this.advanceSlot();
      } else if (unit.stats.currentHp > 0 && !hasStatus(unit.stats, 3)) {
         int target;
         // A roll above 40 picks a plain attack; otherwise the enemy tries a skill and falls back
         // to a plain attack when none is usable.
         if (GameCanvas.randomInRange(0, 0, 100) > 40) {
            if ((target = this.pickRandomAlly().index) != -1) {
               unit.setAnim(1, true);
               this.targetUnitIds[this.actingSlot] = target;
               this.actionParams[this.actingSlot] = 0;
            }
         } else if ((target = this.pickRandomAlly().index) != -1) {
            unit.setAnim(1, true);
            this.targetUnitIds[this.actingSlot] = target;
            int[] skillIds;
            // Usable skills are looked up by the enemy's id, counted from memberCount.
            if ((skillIds = GameCanvas.getUsableSkillIds(unit.stats, this.enemyIds[this.actingSlot - this.memberCount])).length > 0) {
               this.actionParams[this.actingSlot] = skillIds[GameCanvas.randomInRange(0, 0, skillIds.length)];
            } else {
               this.actionParams[this.actingSlot] = 0;
            }
         }

      } else {
         // A stunned enemy still takes its per-turn damage through its popup before its slot is
         // skipped.
         if (unit.stats.poisonDamage > 0 && unit.stats.currentHp > 0) {
            this.showFloatText(String.valueOf(unit.stats.poisonDamage), unit.posX, unit.posY - 50, unit.index, 1);
            ((FloatPopup)this.popups.lastElement()).damage = unit.stats.poisonDamage;
         }

         this.advanceSlot();
      }
   }

   /**
    * Draws party slots until it hits one with HP left, so at least one member must be alive for
    * the loop to end.
    */
   private Unit pickRandomAlly() {
      Unit unit;
      do {
         unit = this.getUnit(GameCanvas.randomInRange(0, 0, this.memberCount));
      } while(unit.stats.currentHp <= 0);

      return unit;
   }

   /**
    * Same redraw loop over the enemy slots; it tests HP and not flag 64.
    */
   private Unit pickRandomEnemy() {
      Unit unit;
      do {
         unit = this.getUnit(GameCanvas.randomInRange(0, this.memberCount, this.memberCount + this.enemyCount));
      } while(unit.stats.currentHp <= 0);

      return unit;
   }

   /**
    * Reacts each frame to a party unit's animation; the sequence numbers are those set elsewhere
    * in this class.
    */
   private void processTurn(int slot) {
      Unit unit;
      switch((unit = this.getUnit(slot)).getSequence()) {
      case 0:
         // A member at 0 HP in the idle sequence switches to the fallen sequence 4.
         if (unit.stats.currentHp <= 0) {
            unit.setAnim(4, true);
            return;
         }
         break;
      case 1:
      case 10:
         // When the member's action animation ends, its per-turn damage is queued and the member
         // returns to idle.
         if (unit.finished) {
            if (hasStatus(unit.stats, 2)) {
               this.showFloatText(String.valueOf(unit.stats.poisonDamage), unit.posX, unit.posY - 50, unit.index, 1);
               ((FloatPopup)this.popups.lastElement()).damage = unit.stats.poisonDamage;
            }

            unit.setAnim(0, true);
            return;
         }
         break;
      case 2:
         // Sequence 2 is the hit reaction; when it ends, the idle pose shows status 1 or status 2
         // first and the damage popup is queued.
         if (unit.finished) {
            if (hasStatus(unit.stats, 1)) {
               unit.setAnim(9, true);
            } else if (hasStatus(unit.stats, 2)) {
               unit.setAnim(3, true);
            } else {
               unit.setAnim(0, true);
            }

            // pendingDamage holds the damage waiting to be applied. A value above 0 gets a kind-1
            // popup, which subtracts it when done. Anything else counts as a miss and is reset to
            // -1 so nothing is applied.
            if (unit.stats.pendingDamage > 0) {
               this.showFloatText(String.valueOf(unit.stats.pendingDamage), unit.posX, unit.posY - 50, unit.index, 1);
               return;
            }

            unit.stats.pendingDamage = -1;
            this.showFloatText("未击中", unit.posX - 18, unit.posY - 50, unit.index, 0);
            return;
         }
         break;
      case 3:
         if (unit.stats.currentHp <= 0) {
            unit.setAnim(4, true);
            return;
         }
         break;
      case 4:
         // A fallen member whose HP was restored goes back to idle once the fallen animation ends.
         if (unit.stats.currentHp > 0 && unit.finished) {
            unit.setAnim(0, true);
            return;
         }
         break;
      case 5:
         // The victory animation (5) rolls over to sequence 12, which draw waits for before
         // showing rewards.
         if (unit.finished) {
            unit.setAnim(12, true);
         }
         break;
      case 9:
         // Sequence 9 is the idle pose used for status 1; a member that falls in that pose also
         // switches to 4.
         if (unit.stats.currentHp <= 0) {
            unit.setAnim(4, true);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * enemy is counted from 0 among the enemies, so its slot is enemy + memberCount.
    */
   private void processEnemyTurn(int enemy) {
      Unit unit;
      // An enemy at 0 HP is marked as gone and takes no further part, even before its death
      // sequence runs.
      if ((unit = this.getUnit(enemy + this.memberCount)).stats.currentHp <= 0) {
         unit.setFlag(64, true);
      }

      // flag 64 marks an enemy that has left the field
      if (unit.hasFlag(64)) {
         return;
      }

      switch(unit.getSequence()) {
      case 0:
         if (unit.stats.currentHp <= 0) {
            unit.setFlag(64, true);
            return;
         }
         break;
      case 1:
         if (unit.finished) {
            if (hasStatus(unit.stats, 2)) {
               this.showFloatText(String.valueOf(unit.stats.poisonDamage), unit.posX, unit.posY - 50, unit.index, 1);
               ((FloatPopup)this.popups.lastElement()).damage = unit.stats.poisonDamage;
            }

            unit.setAnim(0, true);
            // A plain attack lands when the attack animation ends; the damage waits in the
            // target's pendingDamage until its popup finishes.
            if (this.actionParams[this.actingSlot] == 0) {
               Unit target;
               // A target that already fell is swapped for a random living member.
               if ((target = this.getUnit(this.targetUnitIds[this.actingSlot])).stats.currentHp <= 0) {
                  target = this.pickRandomAlly();
               }

               // A target under status 1 takes a base of 1 instead of attack minus defenses.
               if (hasStatus(target.stats, 1)) {
                  target.stats.pendingDamage = this.calcDamage(unit.stats, target.stats, 1);
               } else {
                  // Example: attack 30 against defense 12 and defenseBoost 5 gives a base of 13
                  // before calcDamage adds its roll. A base at or below 0 can leave pendingDamage
                  // at 0 or less, which the hit reaction shows as a miss.
                  target.stats.pendingDamage = this.calcDamage(unit.stats, target.stats, unit.stats.attack - target.stats.defense - target.stats.defenseBoost);
               }

               // Sequence 2 is the party hit reaction that processTurn turns into a popup.
               target.setAnim(2, true);
               return;
            }
         }
         break;
      case 2:
      case 3:
         // Sequences 2 and 3 are an enemy's hit reactions; when one ends, the waiting damage
         // becomes a popup or a miss.
         if (unit.finished) {
            unit.setAnim(0, true);
            if (unit.stats.pendingDamage > 0) {
               this.showFloatText(String.valueOf(unit.stats.pendingDamage), unit.posX, unit.posY - 50, unit.index, 1);
               return;
            }

            unit.stats.pendingDamage = -1;
            this.showFloatText("未击中", unit.posX - 18, unit.posY - 50, unit.index, 0);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Damage is rolled once the attack animation (sequence 1) ends, not when the command is chosen.
    */
   private void doAttack() {
      Unit unit;
      switch((unit = this.getUnit(this.actingSlot)).getSequence()) {
      case 1:
         if (unit.finished) {
            Unit target;
            // An enemy already gone is replaced by a random living enemy.
            if ((target = this.getUnit(this.targetUnitIds[this.actingSlot])).hasFlag(64)) {
               target = this.pickRandomEnemy();
            }

            // attackBoost is the status 4 attack bonus.
            target.stats.pendingDamage = this.calcDamage(unit.stats, target.stats, unit.stats.attack + unit.stats.attackBoost);
            // Sequence 3 on the enemy makes processEnemyTurn show the damage popup when the
            // reaction ends.
            target.setAnim(3, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * A member's skill is cast once its cast animation (sequence 10) ends; the skill comes from
    * actionParams.
    */
   private void doSkill() {
      Unit unit;
      switch((unit = this.getUnit(this.actingSlot)).getSequence()) {
      case 10:
         if (unit.finished) {
            this.castSkill(GameCanvas.skillTable[this.actionParams[this.actingSlot]], unit);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Enemies cast from their attack animation (sequence 1) rather than 10.
    */
   private void doEnemySkill() {
      Unit unit;
      switch((unit = this.getUnit(this.actingSlot)).getSequence()) {
      case 1:
         if (unit.finished) {
            this.castSkill(GameCanvas.skillTable[this.actionParams[this.actingSlot]], unit);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Spends the skill's energy and starts its effect animation. The rolled power is stored in each
    * target's pendingDamage; applySkillEffects turns it into results when the animation finishes.
    */
   private void castSkill(ItemData skill, Unit caster) {
      // The energy check was done in handleSkillMenu for members; enemies get only skills
      // GameCanvas.getUsableSkillIds returned.
      caster.stats.addEnergy(-skill.energyCost);
      if (skill.flashes == 1) {
         // flashTime is decremented once per draw call, so this flashes the battlefield for up to
         // 1000 frames or until the effect ends.
         this.flashTime = 1000;
      }

      // scope 0 is a single-target skill.
      if (skill.scope == 0) {
         Unit target = this.getUnit(this.targetUnitIds[this.actingSlot]);
         // A revives 1 skill may target a fallen unit; any other skill aimed at a fallen or
         // departed unit is redirected to a random living one on the same side.
         if (skill.revives != 1 && (target.stats.currentHp <= 0 || target.hasFlag(64))) {
            if (target.index < this.memberCount) {
               target = this.pickRandomAlly();
            } else {
               target = this.pickRandomEnemy();
            }

            this.targetUnitIds[this.actingSlot] = target.index;
         }

         // draw looks up the running skill through actionParams, so the skill id is stored even
         // when it was already there.
         this.actionParams[this.actingSlot] = skill.id;
         this.activeEffect = this.effects[skill.effectIndex];
         this.activeEffect.setAnim(skill.effectSequence, true);
         // The effect sprite is placed on the target; draw renders it there for single-target
         // skills.
         this.activeEffect.posX = target.posX;
         this.activeEffect.posY = target.posY;
         // Example: power 50 from a level 8 caster with a roll of 20 stores 150, and
         // applySkillEffects later starts the hit reaction.
         target.stats.pendingDamage = calcSkillPower(caster.stats, skill.power);
         return;
      }

      // Area skills share one effect sprite, which draw renders at every stored position.
      this.activeEffect = this.effects[skill.effectIndex];
      this.activeEffect.setAnim(skill.effectSequence, true);
      if (skill.power != -1) {
         // Arrays are rebuilt per cast, so a departed enemy's entry stays 0 and is not drawn.
         this.effectXs = new int[this.enemyCount];
         this.effectYs = new int[this.enemyCount];

         for(int i = 0; i < this.enemyCount; ++i) {
            Unit target;
            if (!(target = this.getUnit(i + this.memberCount)).hasFlag(64)) {
               target.stats.pendingDamage = calcSkillPower(caster.stats, skill.power);
               this.effectXs[i] = target.posX;
               this.effectYs[i] = target.posY;
            }
         }

         return;
      }

      // An area skill with power -1 is supportive and covers every living party member.
      // calcSkillPower returns -1 unchanged, so their pendingDamage stays negative.
      this.targetUnitIds[this.actingSlot] = -1;
      // Dead members keep 0 in the position arrays and get no pendingDamage, so the heal loop
      // skips them.
      this.effectXs = new int[this.memberCount];
      this.effectYs = new int[this.memberCount];

      for(int i = 0; i < this.memberCount; ++i) {
         Unit target;
         if ((target = this.getUnit(i)).stats.currentHp > 0) {
            target.stats.pendingDamage = calcSkillPower(caster.stats, skill.power);
            this.effectXs[i] = target.posX;
            this.effectYs[i] = target.posY;
         }
      }

   }

   /**
    * Runs once when the effect animation ends. A pendingDamage of 0 or more marks a unit that was
    * hit; a negative value on a supportive skill selects the healing and buff branch.
    */
   private void applySkillEffects(ItemData skill) {
      // 0 means the action will end through popups; 1 means this method ends it itself.
      int finishAction = 0;

      for(int i = 0; i < this.units.length; ++i) {
         // Units with pendingDamage of 0 or more were hit by the skill; the hit reaction queues
         // their popup.
         if (this.units[i].stats.pendingDamage >= 0) {
            if (this.units[i].stats.pendingDamage > 0) {
               // Only a hit that did damage applies a status. inflicts 1 adds status 2 with
               // per-turn damage, and inflicts 2 adds status 3.
               if (skill.inflicts == 1) {
                  this.units[i].stats.statuses[2] = 1;
                  this.units[i].stats.statusTurns[2] = skill.statusTurns;
                  this.units[i].stats.poisonDamage = calcDotDamage(skill, this.units[i].stats);
               } else if (skill.inflicts == 2) {
                  this.units[i].stats.statuses[3] = 1;
                  this.units[i].stats.statusTurns[3] = skill.statusTurns;
               }
            }

            // Sequence 2 makes processTurn or processEnemyTurn queue the popup, or the miss text
            // when the value is 0.
            this.units[i].setAnim(2, true);
         } else if (skill.power == -1) {
            if (skill.scope == 0) {
               if (this.targetUnitIds[this.actingSlot] == i) {
                  Unit target;
                  if ((target = this.getUnit(this.targetUnitIds[this.actingSlot])).stats.currentHp > 0) {
                     // cleanse 1 clears statuses 2 and 3 but leaves their counters, which
                     // startRound no longer ticks once the flags are 0.
                     if (skill.cleanse == 1) {
                        target.stats.statuses[2] = 0;
                        target.stats.statuses[3] = 0;
                     }

                     if (skill.attackBoost > 0) {
                        target.stats.attackBoost = skill.attackBoost;
                        target.stats.statuses[4] = 1;
                        target.stats.statusTurns[4] = skill.statusTurns;
                     }

                     if (skill.defenseBoost > 0) {
                        target.stats.defenseBoost = skill.defenseBoost;
                        target.stats.statuses[5] = 1;
                        target.stats.statusTurns[5] = skill.statusTurns;
                     }
                  } else if (skill.revives == 1) {
                     // Revive heal: value + level * 11. Example: value 100 at level 5 heals 155.
                     // The negative sign marks healing, and the kind-2 popup adds
                     // abs(pendingDamage).
                     target.stats.pendingDamage = -(skill.value + target.stats.level * 11);
                     this.showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.posX, target.posY - 50, target.index, 2);
                  }

                  // finishAction ends the action directly when no popup was queued, since nothing
                  // else would set actionDone.
                  if (finishAction == 0) {
                     finishAction = 1;
                  }

                  // Example: value 80 on a level 10 target stores -190 and shows 190; the kind-2
                  // popup then adds 190 HP and ends the action.
                  if (skill.value > 0) {
                     target.stats.pendingDamage = -(skill.value + target.stats.level * 11);
                     this.showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.posX, target.posY - 50, target.index, 2);
                     finishAction = 0;
                  }
               }
            } else if (this.units[i].index < this.memberCount && this.units[i].stats.currentHp > 0) {
               // A defense buff takes priority: an area skill with both a defenseBoost and a value
               // only applies the buff.
               if (skill.defenseBoost > 0) {
                  this.units[i].stats.defenseBoost = skill.defenseBoost;
                  this.units[i].stats.statuses[5] = 1;
                  this.units[i].stats.statusTurns[5] = skill.statusTurns;
                  if (finishAction == 0) {
                     finishAction = 1;
                  }
               } else if (skill.value > 0) {
                  Unit target;
                  (target = this.units[i]).stats.pendingDamage = -(skill.value + target.stats.level * 11);
                  this.showFloatText(String.valueOf(Math.abs(target.stats.pendingDamage)), target.posX, target.posY - 50, target.index, 2);
               }
            }
         }
      }

      // Support skills that queued no popup end the action here.
      if (finishAction != 0) {
         this.actionDone = true;
      }
   }

   /**
    * Items take effect when the use animation (sequence 10) ends.
    */
   private void doRecover() {
      Unit unit;
      switch((unit = this.getUnit(this.actingSlot)).getSequence()) {
      case 10:
         if (unit.finished) {
            this.applyItem();
            // A restoring item on a fallen member shows no popup, so nothing else would end it.
            if (!this.popupsPending) {
               this.actionDone = true;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Shows restore popups and parks the amounts in pendingHeal (HP) and pendingEnergy (energy).
    * They are applied when the kind 2 and kind 3 popups finish.
    */
   private void applyItem() {
      Item item;
      // An item whose scope is not 0 reaches every living member; scope 0 uses the chosen target.
      if ((item = GameCanvas.goods[this.actionParams[this.actingSlot]]).scope != 0) {
         for(int i = 0; i < this.memberCount; ++i) {
            Unit unit;
            if ((unit = this.getUnit(i)).stats.currentHp > 0) {
               if (item.hpBonus > 0) {
                  this.showFloatText(String.valueOf(item.hpBonus), unit.posX, unit.posY - 50, unit.index, 2);
                  unit.stats.pendingHeal = item.hpBonus;
               }

               if (item.energyBonus > 0) {
                  this.showFloatText(String.valueOf(item.energyBonus), unit.posX, unit.posY - 40, unit.index, 3);
                  unit.stats.pendingEnergy = item.energyBonus;
               }
            }
         }

         return;
      }

      Unit unit = this.getUnit(this.targetUnitIds[this.actingSlot]);
      // Kind 11 items skip the HP check, so they also work on a fallen member; other items need a
      // living target.
      if (item.kind == 11) {
         if (item.hpBonus > 0) {
            this.showFloatText(String.valueOf(item.hpBonus), unit.posX, unit.posY - 50, unit.index, 2);
            unit.stats.pendingHeal = item.hpBonus;
         }

         if (item.energyBonus > 0) {
            this.showFloatText(String.valueOf(item.energyBonus), unit.posX, unit.posY - 40, unit.index, 3);
            unit.stats.pendingEnergy = item.energyBonus;
            // The return after energy only skips code that follows, so an item with both bonuses
            // queues both popups.
            return;
         }
      } else if (unit.stats.currentHp > 0) {
         if (item.hpBonus > 0) {
            this.showFloatText(String.valueOf(item.hpBonus), unit.posX, unit.posY - 50, unit.index, 2);
            unit.stats.pendingHeal = item.hpBonus;
         }

         if (item.energyBonus > 0) {
            this.showFloatText(String.valueOf(item.energyBonus), unit.posX, unit.posY - 40, unit.index, 3);
            unit.stats.pendingEnergy = item.energyBonus;
            return;
         }
      }

   }

   /**
    * Rolls in order: hit if below accuracy minus evasion, then critical if below critChance, then
    * blocked if below the defender's luck. Example: base 20 plus a roll of 5 is 25; a critical
    * makes 30 and a blocked critical 15. A miss returns 0, which the hit reaction shows as the
    * miss text.
    */
   private int calcDamage(UnitStats attacker, UnitStats defender, int base) {
      int damage = base + GameCanvas.randomInRange(0, 1, 10);
      // A base of -1 skips every roll and keeps base plus the random addition.
      if (base != -1) {
         if (GameCanvas.randomInRange(0, 0, 100) < attacker.accuracy - defender.evasion) {
            if (GameCanvas.randomInRange(0, 0, 100) < attacker.critChance) {
               if (GameCanvas.randomInRange(0, 0, 100) < defender.luck) {
                  this.message = "格档";
                  damage = damage * 120 / 100 / 2;
               } else {
                  this.message = "会心一击";
                  damage = damage * 120 / 100;
               }
            }
         } else {
            damage = 0;
         }
      }

      return damage;
   }

   /**
    * power + random(10..39) + level * 10. Example: power 50, roll 20, level 8 gives 150. -1 passes
    * through unchanged to mark a supportive skill.
    */
   private static int calcSkillPower(UnitStats caster, int power) {
      int result = power;
      if (power != -1) {
         result = power + GameCanvas.randomInRange(0, 10, 40) + caster.level * 10;
      }

      return result;
   }

   /**
    * Per-round damage as a percentage of the target's max HP, truncated. Example: maxHp 500 and
    * poisonPercent 10 give 50.
    */
   private static int calcDotDamage(ItemData skill, UnitStats target) {
      return target.maxHp * skill.poisonPercent / 100;
   }

   /**
    * Dispatches key presses by state; state 1 ignores input while actions play.
    */
   public final void handleInput() {
      switch(this.state) {
      case 0:
         // Keys 1 and 2 move the command cursor, stopping at the ends; key 176 runs the
         // highlighted command.
         if (GameCanvas.isKeyPressed(1)) {
            if (this.menuIndex > 0) {
               --this.menuIndex;
               return;
            }
            break;
         }

         if (GameCanvas.isKeyPressed(2)) {
            if (this.menuIndex + 1 < commandNames.length) {
               ++this.menuIndex;
               return;
            }
            break;
         }

         if (GameCanvas.isKeyPressed(176)) {
            this.executeCommand(this.menuIndex);
            return;
         }
         break;
      case 1:
         return;
      case 4:
         this.handleTargetSelect();
         return;
      case 5:
         this.handleAllySelect();
         return;
      case 6:
         this.handleSkillMenu();
         return;
      case 7:
         this.handleItemSelect();
         return;
      case 8:
         this.handleRewardInput();
         return;
      case 9:
         this.handleSpellMenu();
         return;
      case 10:
         this.handleMenuInput();
         break;
      default:
         break;
      }

   }

   /**
    * Refills HP and energy for every member, clears statuses 2 and 3, and starts a new round of
    * the same battle.
    */
   public final void revive() {
      this.state = 0;

      for(int i = 0; i < this.memberCount; ++i) {
         Unit unit;
         (unit = this.getUnit(i)).stats.addHp(unit.stats.maxHp);
         unit.stats.addEnergy(unit.stats.maxEnergy);
         unit.stats.statuses[2] = 0;
         unit.stats.statuses[3] = 0;
      }

      this.startRound();
   }

   /**
    * Sends the battle to the defeat page (4); leaving that page exits the battle from
    * handleRewardInput.
    */
   public final void giveUp() {
      this.state = 0;
      this.resultShown = true;
      this.rewardStage = 4;
      this.battlePhase = 3;
      this.enterRewardStage(this.rewardStage);
   }

   private void handleMenuInput() {
      // Key 32 accepts the revive offer and key 64 declines it. When progress[3] is 0 or 1 a
      // dialog is opened first; any other value revives at once.
      if (GameCanvas.isKeyPressed(32)) {
         if (GameCanvas.progress[3] == 0) {
            if (GameCanvas.getMain().dialog2.startSend(6, GameCanvas.dialogTexts2[5], 2, 0, -1, false)) {
               GameCanvas.getMain().dialog2.showScreen(GameCanvas.getMain().dialog2);
               return;
            }
         } else {
            if (GameCanvas.progress[3] != 1) {
               this.revive();
               return;
            }

            if (GameCanvas.getMain().dialog2.startSend(7, GameCanvas.dialogTexts2[6], 2, 0, -1, false)) {
               GameCanvas.getMain().dialog2.showScreen(GameCanvas.getMain().dialog2);
               return;
            }
         }
      } else if (GameCanvas.isKeyPressed(64)) {
         this.giveUp();
      }

   }

   /**
    * Shop prices depend on party[0].level, the lead character's stored level, not the battle copy.
    */
   private void openSpellMenu() {
      // Example: a lead level of 27 gives tier 2 and a price of 800; level 60 or more is capped at
      // tier 5 (2000).
      this.itemChoice = 0;
      spellTier = GameCanvas.party[0].level / 10;
      if (spellTier > 5) {
         spellTier = 5;
      }

      this.message = spellDescriptions[this.itemChoice];
      this.state = 9;
   }

   private void handleSpellMenu() {
      if (GameCanvas.isKeyPressed(176)) {
         // Buying refills the chosen stat for living members only and keeps the shop open, so
         // several purchases can follow.
         if (GameCanvas.gold >= spellCosts[spellTier]) {
            for(int i = 0; i < this.memberCount; ++i) {
               Unit unit;
               if ((unit = this.getUnit(i)).stats.currentHp > 0) {
                  if (this.itemChoice == 0) {
                     unit.stats.addHp(unit.stats.maxHp);
                  } else {
                     unit.stats.addEnergy(unit.stats.maxEnergy);
                  }
               }
            }

            GameCanvas.addGold(-spellCosts[spellTier]);
            return;
         }

         // Without enough gold the message changes, and depending on progress[0] a dialog may be
         // opened.
         this.message = "金钱不足";
         if (GameCanvas.progress[0] == 0) {
            if (GameCanvas.getMain().dialog2.startSend(1, GameCanvas.dialogTexts2[0], 2, 0, -1, false)) {
               GameCanvas.getMain().dialog2.showScreen(GameCanvas.getMain().dialog2);
               return;
            }
         } else if (GameCanvas.progress[0] == 1) {
            if (GameCanvas.getMain().dialog2.startSend(2, GameCanvas.dialogTexts2[1], 2, 0, -1, false)) {
               GameCanvas.getMain().dialog2.showScreen(GameCanvas.getMain().dialog2);
               return;
            }
         } else if (GameCanvas.progress[0] == 2 && GameCanvas.getMain().dialog2.startSendWithFlag(9, GameCanvas.dialogTexts2[8], 2, 0, -1, false, true)) {
            GameCanvas.getMain().dialog2.showScreen(GameCanvas.getMain().dialog2);
            return;
         }
      } else {
         if (GameCanvas.isKeyPressed(64)) {
            this.state = 0;
            return;
         }

         // Key 12 toggles between the two goods and refreshes their description.
         if (GameCanvas.isKeyPressed(12)) {
            if (this.itemChoice == 0) {
               this.itemChoice = 1;
            } else {
               this.itemChoice = 0;
            }

            this.message = spellDescriptions[this.itemChoice];
         }
      }

   }

   /**
    * Command 0 targets one enemy, 1 opens skills, 2 opens items, 3 the shop, 4 records an escape
    * right away with param -1.
    */
   private void executeCommand(int command) {
      switch(command) {
      case 0:
         this.selectTarget(true);
         return;
      case 1:
         this.openSkills();
         return;
      case 2:
         this.openItemSelect();
         return;
      case 3:
         this.openSpellMenu();
         return;
      case 4:
         this.setUnitAction(this.currentUnit, 0, -1);
         break;
      default:
         break;
      }

   }

   /**
    * For one target the cursor starts at the first enemy not gone; its name and HP are shown.
    * Otherwise every living enemy is highlighted.
    */
   private void selectTarget(boolean single) {
      this.singleTarget = single;
      Unit target = null;
      // Sequence 7 is the acting member's pose while a target is chosen; cancelTarget restores 6.
      this.getUnit(this.currentUnit).setAnim(7, true);
      if (single) {
         this.targetIndex = 0;
         int found = 0;

         while(found == 0) {
            if ((target = this.getUnit(this.targetIndex + this.memberCount)).hasFlag(64)) {
               if (++this.targetIndex > this.enemyCount) {
                  this.targetIndex = 0;
               }
               continue;
            }

            found = 1;
         }

         this.message = new StringBuffer(String.valueOf(GameCanvas.jobTable[this.enemyIds[this.targetIndex]].name)).append("       ").append(target.stats.currentHp).append("/").append(target.stats.maxHp).toString();
         target.setAnim(4, true);
      } else {
         for(int slot = this.memberCount; slot < this.enemyCount + this.memberCount; ++slot) {
            Unit enemy;
            if ((enemy = this.getUnit(slot)).stats.currentHp > 0) {
               enemy.setAnim(4, true);
            }
         }

         this.message = "全体敌人";
      }

      this.state = 4;
   }

   /**
    * Puts the member back in its choosing pose and un-highlights every living enemy before
    * returning to the command menu.
    */
   private void cancelTarget() {
      this.getUnit(this.currentUnit).setAnim(6, true);

      for(int slot = this.memberCount; slot < this.enemyCount + this.memberCount; ++slot) {
         Unit enemy;
         if ((enemy = this.getUnit(slot)).stats.currentHp > 0) {
            enemy.setAnim(0, true);
         }
      }

      this.state = 0;
   }

   private void handleTargetSelect() {
      if (GameCanvas.isKeyPressed(64)) {
         this.cancelTarget();
         return;
      }

      if (GameCanvas.isKeyPressed(176)) {
         // menuIndex tells an attack (param 0) from a skill, whose id is read again from the grid
         // cursor at listCursor.
         if (this.menuIndex == 0) {
            this.setUnitAction(this.currentUnit, this.targetIndex + this.memberCount, 0);
            return;
         }

         if (this.menuIndex == 1) {
            this.setUnitAction(this.currentUnit, this.targetIndex + this.memberCount, GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).id);
            return;
         }
      } else if (this.singleTarget) {
         boolean found = false;
         // Keys 4 and 8 move to the previous or next enemy not gone, wrapping around the ends.
         if (GameCanvas.isKeyPressed(4)) {
            this.getUnit(this.targetIndex + this.memberCount).setAnim(0, true);

            while(!found) {
               --this.targetIndex;
               if (this.targetIndex < 0) {
                  this.targetIndex = this.enemyCount - 1;
               }

               if (!this.getUnit(this.targetIndex + this.memberCount).hasFlag(64)) {
                  this.getUnit(this.targetIndex + this.memberCount).setAnim(4, true);
                  found = true;
               }
            }
         } else if (GameCanvas.isKeyPressed(8)) {
            this.getUnit(this.targetIndex + this.memberCount).setAnim(0, true);

            while(!found) {
               ++this.targetIndex;
               if (this.targetIndex > this.enemyCount - 1) {
                  this.targetIndex = 0;
               }

               if (!this.getUnit(this.targetIndex + this.memberCount).hasFlag(64)) {
                  this.getUnit(this.targetIndex + this.memberCount).setAnim(4, true);
                  found = true;
               }
            }
         }

         this.message = new StringBuffer(String.valueOf(GameCanvas.jobTable[this.enemyIds[this.targetIndex]].name)).append("       ").append(this.getUnit(this.targetIndex + this.memberCount).stats.currentHp).append("/").append(this.getUnit(this.targetIndex + this.memberCount).stats.maxHp).toString();
      }
   }

   /**
    * The command stored is the menu cursor at the time of confirmation, not a separate value.
    */
   private void setUnitAction(int slot, int target, int param) {
      this.memberCommands[slot] = this.menuIndex;
      this.targetUnitIds[slot] = target;
      this.actionParams[slot] = param;
      this.advanceTurn();
   }

   /**
    * Resets the menu cursor, restores every party and enemy idle pose, then moves to the next
    * member that can act.
    */
   private void advanceTurn() {
      this.menuIndex = 0;

      for(int i = 0; i < this.memberCount; ++i) {
         Unit unit;
         if ((unit = this.getUnit(i)).stats.currentHp > 0) {
            if (unit.stats.statuses[1] == 1) {
               unit.setAnim(9, true);
            } else if (unit.stats.statuses[2] == 1) {
               unit.setAnim(3, true);
            } else {
               unit.setAnim(0, true);
            }
         } else {
            unit.setAnim(4, true);
         }
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         Unit enemy;
         if ((enemy = this.getUnit(i + this.memberCount)).stats.currentHp > 0 && enemy.getSequence() != 0) {
            enemy.setAnim(0, true);
         }
      }

      int found = 0;

      while(found == 0) {
         // After the last member, the action phase starts at slot 0.
         if (++this.currentUnit > this.memberCount - 1) {
            this.endPlayerPhase();
            return;
         }

         Unit unit;
         if ((unit = this.getUnit(this.currentUnit)).stats.currentHp > 0 && !hasStatus(unit.stats, 3)) {
            unit.setAnim(6, true);
            found = 1;
         }
      }

      this.state = 0;
   }

   /**
    * For one ally the cursor starts on the choosing member; otherwise every living member is
    * highlighted.
    */
   private void selectAlly(boolean single) {
      this.singleTarget = single;
      if (!single) {
         for(int i = 0; i < this.memberCount; ++i) {
            Unit unit;
            if ((unit = this.getUnit(i)).stats.currentHp > 0) {
               unit.setAnim(6, true);
            }
         }
      } else {
         this.targetIndex = this.currentUnit;
         this.getUnit(this.currentUnit).setAnim(6, true);
      }

      this.message = "选择队友";
      this.state = 5;
   }

   /**
    * Restores the previously highlighted ally's idle pose and the chooser's choosing pose.
    */
   private void cancelAlly() {
      this.getUnit(this.targetIndex).setAnim(0, true);
      this.getUnit(this.currentUnit).setAnim(6, true);
      this.state = 0;
   }

   private void handleAllySelect() {
      if (GameCanvas.isKeyPressed(64)) {
         this.cancelAlly();
         return;
      }

      if (GameCanvas.isKeyPressed(176)) {
         // A skill stores the party slot chosen here as its target.
         if (this.menuIndex == 1) {
            this.setUnitAction(this.currentUnit, this.targetIndex, GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).id);
            return;
         }

         if (this.menuIndex == 2) {
            // The item leaves the inventory when the target is confirmed, before the action plays.
            GameCanvas.inventory.remove(GameCanvas.goods[this.selectedItem]);
            this.setUnitAction(this.currentUnit, this.targetIndex, this.selectedItem);
            return;
         }
      } else if (this.singleTarget) {
         boolean found = false;
         if (GameCanvas.isKeyPressed(4)) {
            // The ally cursor's old pose is restored by status and HP, so the idle, status and
            // fallen sequences come back correctly.
            if (hasStatus(this.getUnit(this.targetIndex).stats, 1)) {
               this.getUnit(this.targetIndex).setAnim(9, true);
            } else if (hasStatus(this.getUnit(this.targetIndex).stats, 2)) {
               this.getUnit(this.targetIndex).setAnim(3, true);
            } else if (this.getUnit(this.targetIndex).stats.currentHp > 0) {
               this.getUnit(this.targetIndex).setAnim(0, true);
            } else {
               this.getUnit(this.targetIndex).setAnim(4, true);
            }

            this.getUnit(this.currentUnit).setAnim(7, true);

            // Fallen members are selectable too, shown with sequence 11, so revival items and
            // skills can reach them.
            while(!found) {
               --this.targetIndex;
               if (this.targetIndex < 0) {
                  this.targetIndex = this.memberCount - 1;
               }

               if (this.getUnit(this.targetIndex).stats.currentHp > 0) {
                  this.getUnit(this.targetIndex).setAnim(6, true);
                  found = true;
               } else if (this.getUnit(this.targetIndex).stats.currentHp <= 0) {
                  this.getUnit(this.targetIndex).setAnim(11, true);
                  found = true;
               }
            }

            return;
         }

         if (GameCanvas.isKeyPressed(8)) {
            if (hasStatus(this.getUnit(this.targetIndex).stats, 1)) {
               this.getUnit(this.targetIndex).setAnim(9, true);
            } else if (hasStatus(this.getUnit(this.targetIndex).stats, 2)) {
               this.getUnit(this.targetIndex).setAnim(3, true);
            } else if (this.getUnit(this.targetIndex).stats.currentHp > 0) {
               this.getUnit(this.targetIndex).setAnim(0, true);
            } else {
               this.getUnit(this.targetIndex).setAnim(4, true);
            }

            this.getUnit(this.currentUnit).setAnim(7, true);

            while(!found) {
               ++this.targetIndex;
               if (this.targetIndex > this.memberCount - 1) {
                  this.targetIndex = 0;
               }

               if (this.getUnit(this.targetIndex).stats.currentHp > 0) {
                  this.getUnit(this.targetIndex).setAnim(6, true);
                  found = true;
               } else if (this.getUnit(this.targetIndex).stats.currentHp <= 0) {
                  this.getUnit(this.targetIndex).setAnim(11, true);
                  found = true;
               }
            }
         }
      }
   }

   /**
    * Every slot, party and enemy, acts in slot order starting from 0.
    */
   private void endPlayerPhase() {
      this.actingSlot = 0;
      this.actorPending = true;
      this.state = 1;
   }

   private void openSkills() {
      this.skillPanelOpen = true;
      this.scrollRow = 0;
      this.listCursor = 0;
      // listItems comes from getUsableSkillIds, but listSize comes from countUsableSkills.
      this.listItems = GameCanvas.getUsableSkillIds(this.getUnit(this.currentUnit).stats, this.memberIds[this.currentUnit]);
      this.listSize = GameCanvas.countUsableSkills(this.memberIds[this.currentUnit]);
      this.message = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).description;
      this.state = 6;
   }

   private void closeSkillMenu() {
      this.skillPanelOpen = false;
      this.state = 0;
   }

   /**
    * Two-column grid, 120 px between columns and 30 px between rows; scrollRow counts rows of two,
    * and visibleCells is the number of cells shown (4 gives two rows). Skills above the unit's
    * level are not drawn.
    */
   private void drawSkillMenu(Graphics graphics) {
      this.panelSprite.draw(graphics, 120, 320, 0, false, false);
      graphics.setColor(16777215);
      int drawn = 0;
      // end is one past the last grid cell on screen; the loop also stops at listSize.
      int end = this.scrollRow * 2 + this.visibleCells;

      for(int i = this.scrollRow * 2; i < end && i < this.listSize; ++i) {
         ItemData skill = GameCanvas.skillTable[this.listItems[i]];
         if (this.getUnit(this.currentUnit).stats.level >= skill.level) {
            graphics.drawString(skill.name, 30 + drawn % 2 * 120, 245 + drawn / 2 * 30, Graphics.LEFT | Graphics.TOP);
            ++drawn;
         }
      }

      // The cursor is drawn relative to the first visible cell. Example: listCursor 5 with
      // scrollRow 1 is cell 3, drawn at x 133, y 275.
      graphics.drawImage(GameCanvas.getImage(36), 13 + (this.listCursor - this.scrollRow * 2) % 2 * 120, 245 + (this.listCursor - this.scrollRow * 2) / 2 * 30, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Key 64 closes the list; key 176 confirms; keys 4 and 8 move one row (two cells) and keys 1
    * and 2 one cell.
    */
   private void handleSkillMenu() {
      if (GameCanvas.isKeyPressed(64)) {
         this.closeSkillMenu();
         GameCanvas.clearKeys();
         return;
      }

      if (GameCanvas.isKeyPressed(176)) {
         ItemData skill = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor);
         // The energy check happens here; castSkill deducts the cost later.
         if (this.getUnit(this.currentUnit).stats.energy >= skill.energyCost) {
            this.closeSkillMenu();
            // Skill ids from isAllySkill go to the ally screen; all others target enemies, one or
            // all depending on scope.
            if (isAllySkill(skill)) {
               this.selectAlly(skill.scope == 0);
               return;
            }

            this.selectTarget(skill.scope == 0);
            return;
         }

         this.message = "灵力不足";
         return;
      }

      if (GameCanvas.isKeyPressed(4)) {
         if (this.listCursor - 2 >= 0) {
            this.listCursor -= 2;
            // Leaving the top of the window scrolls up one row.
            if (this.listCursor < this.scrollRow * 2) {
               --this.scrollRow;
            }
         }

         this.message = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).description;
         return;
      }

      if (GameCanvas.isKeyPressed(8)) {
         if (this.listCursor + 2 <= this.listSize - 1) {
            this.listCursor += 2;
            // Example: with visibleCells 4 and scrollRow 0, moving from cell 2 to 4 passes cell 3
            // and scrolls to row 1.
            if (this.listCursor > this.scrollRow * 2 + this.visibleCells - 1) {
               ++this.scrollRow;
            }
         }

         this.message = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).description;
         return;
      }

      if (GameCanvas.isKeyPressed(1)) {
         if (this.listCursor > 0) {
            --this.listCursor;
            if (this.listCursor < this.scrollRow * 2) {
               --this.scrollRow;
            }
         }

         this.message = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).description;
         return;
      }

      if (GameCanvas.isKeyPressed(2)) {
         if (this.listCursor < this.listSize - 1) {
            ++this.listCursor;
            if (this.listCursor > this.scrollRow * 2 + this.visibleCells - 1) {
               ++this.scrollRow;
            }
         }

         this.message = GameCanvas.getSkillAt(this.memberIds[this.currentUnit], this.listCursor).description;
      }

   }

   private void openItemSelect() {
      this.itemPanelOpen = true;
      this.selectedItem = -1;
      // Only goods of types 10 and 11 are offered; the filtered list becomes GameCanvas.activeBag,
      // which the rest of this screen reads.
      this.game.openMenu(GameCanvas.inventory.filterByTypes(new int[]{10, 11}), 2, 25);
      if (!GameCanvas.activeBag.isEmpty()) {
         this.message = GameCanvas.activeBag.current().description;
      } else {
         this.message = "无物品";
      }

      this.state = 7;
   }

   private void closeItemSelect() {
      this.itemPanelOpen = false;
      this.state = 0;
   }

   /**
    * Draws one page of activeBag in 30 px rows with the cursor image, icon, name and count, plus
    * scroll arrows when the bag exceeds one page.
    */
   private void drawItemList(Graphics graphics) {
      this.panelSprite.draw(graphics, 120, 320, 0, false, false);
      Item[] items = GameCanvas.activeBag.items;
      int scrollOffset = GameCanvas.activeBag.scrollOffset;
      int count = GameCanvas.activeBag.count;
      int pageSize = GameCanvas.activeBag.pageSize;
      int cursor = GameCanvas.activeBag.cursor;
      graphics.setColor(16777215);
      if (pageSize > 0) {
         for(int row = 0; row < pageSize; ++row) {
            int index;
            if ((index = scrollOffset + row) >= count) {
               return;
            }

            int rowY = 245 + row * 30;
            // Centres text in the row; with a lineHeight of 15 this gives rowY + 4.
            int textY = rowY + (30 - GameCanvas.lineHeight + 3) / 4;
            if (cursor == index) {
               graphics.drawImage(GameCanvas.getImage(36), 18, rowY + 4, Graphics.LEFT | Graphics.TOP);
            }

            items[index].drawIcon(graphics, 32, rowY);
            graphics.drawString(items[index].name, 70, textY, Graphics.LEFT | Graphics.TOP);
            graphics.drawString((new StringBuffer()).append(items[index].count).toString(), 196, textY, Graphics.LEFT | Graphics.TOP);
            if (count > pageSize) {
               if (GameCanvas.activeBag.scrollOffset > 0) {
                  graphics.drawImage(GameCanvas.getImage(35), 216, 235, Graphics.LEFT | Graphics.TOP);
               }

               if (GameCanvas.activeBag.scrollOffset + GameCanvas.activeBag.pageSize < GameCanvas.activeBag.count) {
                  GameCanvas.drawSprite(graphics, GameCanvas.getImage(35), 15, 9, 216, 305, 1);
               }
            }
         }

         return;
      }

      // With an empty page size, a centred placeholder is shown instead of rows.
      graphics.drawString("无物品", 240 - graphics.getFont().stringWidth("无物品") >> 1, 245, Graphics.LEFT | Graphics.TOP);
   }

   private void handleItemSelect() {
      if (GameCanvas.isKeyPressed(64)) {
         this.closeItemSelect();
         GameCanvas.clearKeys();
         return;
      }

      if (!GameCanvas.activeBag.isEmpty()) {
         // When navigate reports a handled key, only the description is refreshed.
         if (GameCanvas.activeBag.navigate()) {
            this.message = GameCanvas.activeBag.current().description;
            return;
         }

         if (GameCanvas.isKeyPressed(176)) {
            Item item;
            // Use is limited by the lead character's stored level, not the battle copy.
            if ((item = GameCanvas.activeBag.current()).level <= GameCanvas.party[0].level) {
               this.closeItemSelect();
               this.selectedItem = item.id;
               this.selectAlly(GameCanvas.activeBag.current().scope == 0);
               return;
            }

            this.message = new StringBuffer("无法使用,需要等级").append(item.level).toString();
         }
      }

   }

   /**
    * Skill 14 and ids 21 to 31 are aimed at allies; all others at enemies.
    */
   private static boolean isAllySkill(ItemData skill) {
      if (skill.id >= 21 && skill.id <= 31 || skill.id == 14) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear search on the index field, so lookups do not depend on array order; returns null when
    * no unit carries that index.
    */
   private Unit getUnit(int index) {
      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i].index == index) {
            return this.units[i];
         }
      }

      return null;
   }

   /**
    * Counts enemies not flagged 64; 0 means victory in draw.
    */
   private int countActiveEnemies() {
      int count = 0;

      for(int slot = this.memberCount; slot < this.memberCount + this.enemyCount; ++slot) {
         if (!this.getUnit(slot).hasFlag(64)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts members with HP left; 0 means defeat in draw.
    */
   private int countAliveMembers() {
      int count = 0;

      for(int i = 0; i < this.memberCount; ++i) {
         if (this.getUnit(i).stats.currentHp > 0) {
            ++count;
         }
      }

      return count;
   }

   private static boolean hasStatus(UnitStats stats, int status) {
      if (stats.statuses[status] == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The revive prompt replaces the whole screen and freezes the battle, since nothing is ticked
    * or updated in that state.
    */
   public final void draw(Graphics graphics) {
      if (this.state == 10) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(16777215);
         graphics.drawString("是否想要复活", 120 - graphics.getFont().stringWidth("是否想要复活") / 2, 50, Graphics.LEFT | Graphics.TOP);
         graphics.drawString("重新投入战斗", 120 - graphics.getFont().stringWidth("重新投入战斗") / 2, 80, Graphics.LEFT | Graphics.TOP);
         graphics.drawString("确定", 0, 320 - graphics.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
         graphics.drawString("取消", 240 - graphics.getFont().stringWidth("取消"), 320 - graphics.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
         return;
      }

      // Logic runs before rendering each frame: animations tick, then the action phase, then the
      // per-unit reactions.
      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i] != null) {
            this.units[i].tick();
         }
      }

      this.updateState();

      for(int i = 0; i < this.memberCount; ++i) {
         this.processTurn(i);
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         this.processEnemyTurn(i);
      }

      GameCanvas.fillScreen(graphics, 0);
      graphics.drawImage(GameCanvas.getImage(this.backgroundIds[this.backgroundIndex]), 0, 38, Graphics.LEFT | Graphics.TOP);
      if (this.flashTime > 0) {
         // Alternates black and white fills each frame while flashTime is above 0.
         if (--this.flashTime % 2 == 0) {
            graphics.setColor(0);
         } else {
            graphics.setColor(16777215);
         }

         graphics.fillRect(0, 38, 240, 192);
      }

      // Units are sorted before drawing; getUnit still finds them by index.
      this.game.sortSprites(this.units, this.units.length);

      for(int i = 0; i < this.units.length; ++i) {
         if (!this.units[i].hasFlag(64)) {
            this.units[i].draw(graphics);
            // Enemies carry status icons on their sprites; members show them in their panels.
            if (this.units[i].index >= this.memberCount) {
               if (hasStatus(this.units[i].stats, 2)) {
                  GameCanvas.drawTile(graphics, 1, GameCanvas.getImage(57), this.units[i].posX + 15, this.units[i].posY - 11, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
               }

               if (hasStatus(this.units[i].stats, 3)) {
                  GameCanvas.drawTile(graphics, 0, GameCanvas.getImage(57), this.units[i].posX + 15, this.units[i].posY - 22, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
               }
            }
         }
      }

      if (this.activeEffect != null) {
         ItemData skill;
         // Placement depends on the skill: scope 0 at its own position, skills 7 and 6 at fixed
         // spots, others at every stored position.
         if ((skill = GameCanvas.skillTable[this.actionParams[this.actingSlot]]).scope == 0) {
            this.activeEffect.draw(graphics);
         } else if (skill.id == 7) {
            this.activeEffect.draw(graphics, this.enemyXs[1][1] + 60, this.enemyYs[1][2] + 10, false, false);
         } else if (skill.id != 6) {
            for(int i = 0; i < this.effectXs.length; ++i) {
               if (this.effectXs[i] != 0 && this.effectYs[i] != 0) {
                  this.activeEffect.draw(graphics, this.effectXs[i], this.effectYs[i], false, false);
               }
            }
         } else {
            this.activeEffect.draw(graphics, 120, this.enemyYs[1][2] + 10, false, false);
         }

         this.activeEffect.tick();
         // A finished effect applies its results once and then releases the effect and any flash.
         if (this.activeEffect.finished) {
            this.applySkillEffects(skill);
            this.flashTime = 0;
            this.activeEffect = null;
         }
      }

      // Popups wait until the effect animation is over. A finished popup applies its pending
      // amount: kind 1 subtracts its own per-turn damage and pendingDamage, kind 2 adds pendingHeal
      // or abs(pendingDamage), kind 3 adds pendingEnergy.
      if (this.activeEffect == null) {
         for(int i = 0; i < this.popups.size(); ++i) {
            ((FloatPopup)this.popups.elementAt(i)).draw(graphics);
         }

         for(int i = 0; i < this.popups.size(); ++i) {
            FloatPopup popup;
            if ((popup = (FloatPopup)this.popups.elementAt(i)).done) {
               Unit unit = this.getUnit(popup.unitIndex);
               if (popup.kind == 1) {
                  unit.stats.addHp(-popup.damage);
                  if (unit.stats.pendingDamage >= 0) {
                     unit.stats.addHp(-unit.stats.pendingDamage);
                     unit.stats.pendingDamage = -1;
                  }
               } else if (popup.kind == 2) {
                  if (unit.stats.pendingHeal > 0) {
                     unit.stats.addHp(unit.stats.pendingHeal);
                     unit.stats.pendingHeal = -1;
                  } else {
                     unit.stats.addHp(Math.abs(unit.stats.pendingDamage));
                     unit.stats.pendingDamage = -1;
                  }
               } else if (popup.kind == 3 && unit.stats.pendingEnergy > 0) {
                  unit.stats.addEnergy(unit.stats.pendingEnergy);
                  unit.stats.pendingEnergy = -1;
               }

               this.popups.removeElementAt(i);
            }
         }
      }

      if (this.popups.size() == 0 && this.popupsPending) {
         this.popupsPending = false;
         this.actionDone = true;
      }

      this.panelSprite.draw(graphics, 120, 0, 1, false, false);
      this.panelSprite.draw(graphics, 120, 320, 0, false, false);
      if (this.message != null) {
         graphics.setColor(16777215);
         graphics.drawString(this.message, 10, 8, Graphics.LEFT | Graphics.TOP);
      }

      for(int i = 0; i < this.memberCount; ++i) {
         // Panels are placed by character id; id 2 lands at x 156.
         this.drawUnitPanel(graphics, 12 + this.memberIds[i] * 72, 247, i);
      }

      if (this.skillPanelOpen) {
         this.drawSkillMenu(graphics);
      }

      if (this.itemPanelOpen) {
         this.drawItemList(graphics);
      }

      // The command cursor tile moves 43 px per menu entry.
      GameCanvas.drawTile(graphics, this.menuIndex, GameCanvas.getImage(56), 18 + 43 * this.menuIndex, 228, 0, Graphics.LEFT | Graphics.TOP, 32, 15);
      // After victory, rewards wait until every living member has reached sequence 12; only then
      // is resultShown left true.
      if (this.battlePhase != 0) {
         if (!this.resultShown) {
            this.resultShown = true;

            for(int i = 0; i < this.memberCount; ++i) {
               Unit unit = this.getUnit(i);
               if (unit.stats.currentHp > 0 && unit.getSequence() != 12) {
                  this.resultShown = false;
               }
            }

            if (this.resultShown) {
               // Victory always starts on the experience page.
               if (this.battlePhase == 2) {
                  this.rewardStage = 0;
               }

               this.enterRewardStage(this.rewardStage);
            }
         }
      } else {
         // Victory puts living members into sequence 5 and sets battlePhase to 2.
         if (this.countActiveEnemies() == 0) {
            for(int i = 0; i < this.memberCount; ++i) {
               Unit unit;
               if ((unit = this.getUnit(i)).stats.currentHp > 0) {
                  unit.setAnim(5, true);
               }
            }

            this.battlePhase = 2;
         }

         // Defeat in battleType 2 goes straight to page 4; other types open the revive prompt.
         if (this.countAliveMembers() == 0) {
            if (this.battleType != 2) {
               this.state = 10;
            } else {
               this.state = 0;
               this.resultShown = true;
               this.rewardStage = 4;
               this.battlePhase = 3;
               this.enterRewardStage(this.rewardStage);
            }
         }
      }

      if (this.resultShown) {
         this.panelSprite.draw(graphics, 120, 160, 3, false, false);
         graphics.drawImage(GameCanvas.getImage(55), 86, 90, Graphics.LEFT | Graphics.TOP);
         this.drawRewards(graphics);
      }

      if (this.state == 9) {
         this.panelSprite.draw(graphics, 120, 160, 3, false, false);
         graphics.setColor(16777215);
         // Both prices line up in one column to the right of the first name.
         int priceX = 65 + graphics.getFont().stringWidth("九天回转丹") + 20;
         graphics.drawString("九天回转丹", 65, 120, Graphics.LEFT | Graphics.TOP);
         graphics.drawString(String.valueOf(spellCosts[spellTier]), priceX, 120, Graphics.LEFT | Graphics.TOP);
         graphics.drawString("聚气丸", 65, 160, Graphics.LEFT | Graphics.TOP);
         graphics.drawString(String.valueOf(spellCosts[spellTier]), priceX, 160, Graphics.LEFT | Graphics.TOP);
         graphics.drawString("手持金:", 65, 190, Graphics.LEFT | Graphics.TOP);
         graphics.drawString(String.valueOf(GameCanvas.gold), 65 + graphics.getFont().stringWidth("手持金:") + 5, 190, Graphics.LEFT | Graphics.TOP);
         graphics.drawImage(GameCanvas.getImage(36), 50, 120 + this.itemChoice * 40 + 2, Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * Draws one member's portrait, HP and energy numbers and bars, and status icons; maxHp and
    * maxEnergy must be above 0 for the bar widths.
    */
   private void drawUnitPanel(Graphics graphics, int x, int y, int slot) {
      this.panelSprite.draw(graphics, x, y, this.memberIds[slot] + 4, false, false);
      Unit unit = this.getUnit(slot);
      this.game.drawNumberRightAligned(graphics, GameCanvas.getImage(43), new StringBuffer(String.valueOf(unit.stats.currentHp)).append("/").append(unit.stats.maxHp).toString(), x + 68, y + 32, 4, 1);
      GameCanvas.drawTile(graphics, 0, GameCanvas.getImage(52), x + 1, y + 39, 0, Graphics.LEFT | Graphics.TOP, 67, 6);
      graphics.setColor(8154726);
      // The shaded part covers the missing share from the right. Example: 150 of 200 HP misses 16
      // of 67 px, giving a 14 px bar from x + 53.
      graphics.fillRect(x + 2 + 67 - 67 * (unit.stats.maxHp - unit.stats.currentHp) / unit.stats.maxHp, y + 40, 67 * (unit.stats.maxHp - unit.stats.currentHp) / unit.stats.maxHp - 2, 4);
      this.game.drawNumberRightAligned(graphics, GameCanvas.getImage(43), new StringBuffer(String.valueOf(unit.stats.energy)).append("/").append(unit.stats.maxEnergy).toString(), x + 68, y + 48, 4, 1);
      GameCanvas.drawTile(graphics, 1, GameCanvas.getImage(52), x + 1, y + 55, 0, Graphics.LEFT | Graphics.TOP, 67, 6);
      graphics.setColor(8154726);
      graphics.fillRect(x + 2 + 67 - 67 * (unit.stats.maxEnergy - unit.stats.energy) / unit.stats.maxEnergy, y + 56, 67 * (unit.stats.maxEnergy - unit.stats.energy) / unit.stats.maxEnergy - 2, 4);
      if (hasStatus(unit.stats, 2)) {
         GameCanvas.drawTile(graphics, 1, GameCanvas.getImage(57), x + 3, y + 15, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
      }

      if (hasStatus(unit.stats, 3)) {
         GameCanvas.drawTile(graphics, 0, GameCanvas.getImage(57), x + 3, y + 1, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
      }

      if (hasStatus(unit.stats, 4)) {
         GameCanvas.drawTile(graphics, 2, GameCanvas.getImage(57), x + 53, y + 1, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
      }

      if (hasStatus(unit.stats, 5)) {
         GameCanvas.drawTile(graphics, 3, GameCanvas.getImage(57), x + 53, y + 15, 0, Graphics.LEFT | Graphics.TOP, 11, 11);
      }

   }

   /**
    * Queues a floating number or the miss text over a unit. kind selects the image and what the
    * popup applies when it finishes.
    */
   private void showFloatText(String text, int x, int y, int unitIndex, int kind) {
      this.popupsPending = true;
      FloatPopup popup = new FloatPopup(text, x, y, unitIndex, kind);
      this.popups.addElement(popup);
   }

   /**
    * Renders the current reward page from data stored by enterRewardStage or read from the units.
    */
   private void drawRewards(Graphics graphics) {
      graphics.setColor(16777215);
      switch(this.rewardStage) {
      case 0: {
         int row = 1;
         graphics.drawString("获得经验", 86, 120, Graphics.LEFT | Graphics.TOP);

         for(int i = 0; i < this.memberCount; ++i) {
            // Members with no experience, such as fallen ones, are left out.
            if (this.expGained[i] > 0) {
               graphics.drawString(GameCanvas.jobTable[this.memberIds[i]].name, 60, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               graphics.drawString(String.valueOf(this.expGained[i]), 135, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               ++row;
            }
         }

         return;
      }
      case 1: {
         int row = 0;

         // Enemies that dropped nothing leave null entries, which are skipped; the gold line
         // follows the last drop.
         for(int i = 0; i < this.dropItems.length; ++i) {
            if (this.dropItems[i] != null) {
               graphics.drawString("获得", 60, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               graphics.drawString(this.dropItems[i].name, 100, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               ++row;
            }
         }

         graphics.drawString("金钱", 60, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
         graphics.drawString((new StringBuffer()).append(this.goldReward).toString(), 100, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
         return;
      }
      case 2: {
         int row = 0;

         for(int i = 0; i < this.memberCount; ++i) {
            if (this.getUnit(i).stats.leveledUp) {
               graphics.drawString(GameCanvas.jobTable[this.memberIds[i]].name, 60, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               graphics.drawString("等级提升", 102, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               ++row;
            }
         }

         return;
      }
      case 3: {
         int row = 0;

         for(int i = 0; i < this.memberCount; ++i) {
            if (this.getUnit(i).stats.leveledUp) {
               ItemData learned = null;
               FileEntry job = GameCanvas.jobTable[this.memberIds[i]];

               for(int j = 0; j < job.skillIds.length; ++j) {
                  // The first job skill whose level equals the member's new level is announced;
                  // the row moves on even when none matches.
                  if (this.getUnit(i).stats.level == GameCanvas.skillTable[job.skillIds[j]].level) {
                     learned = GameCanvas.skillTable[job.skillIds[j]];
                     break;
                  }
               }

               if (learned != null) {
                  graphics.drawString(job.name, 60, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
                  graphics.drawString((new StringBuffer("领悟")).append(learned.name).toString(), 102, 120 + row * 25, Graphics.LEFT | Graphics.TOP);
               }

               ++row;
            }
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Example: 3 enemies and level 15 give 2 * 3 * 25 = 150. A member 20 or more levels above the
    * weakest enemy gets 5%, here 7.
    */
   private int calcExpGain(UnitStats stats) {
      int exp = 2 * this.enemyCount * (stats.level + 10);
      if (stats.level - 20 >= this.minLevel) {
         exp = exp * 5 / 100;
      }

      return exp;
   }

   /**
    * Example: level 10 has a 50 percent chance, level 30 has 30. The row is level / 10.
    */
   private Item rollDrop(UnitStats stats) {
      int chance = 50 - (stats.level - 10);
      if (GameCanvas.randomInRange(0, 0, 100) < chance) {
         int tier = stats.level / 10;
         return GameCanvas.goods[this.dropTable[tier][GameCanvas.randomInRange(0, 0, this.dropTable[tier].length)]];
      } else {
         return null;
      }
   }

   /**
    * Grants a page's rewards once, when the page is entered, then stays in state 8 for input.
    */
   private void enterRewardStage(int stage) {
      switch(stage) {
      case 0:
         // Each defeated enemy id counts toward task progress.
         for(int i = 0; i < this.enemyCount; ++i) {
            GameCanvas.incrementTaskProgress(this.enemyIds[i]);
         }

         this.expGained = new int[this.memberCount];

         for(int i = 0; i < this.memberCount; ++i) {
            Unit unit;
            if ((unit = this.getUnit(i)).stats.currentHp > 0) {
               this.expGained[i] = this.calcExpGain(unit.stats);
               unit.stats.addExp(this.expGained[i]);
            }
         }
         break;
      case 1:
         this.dropItems = new Item[this.enemyCount];

         for(int i = 0; i < this.enemyCount; ++i) {
            Unit enemy = this.getUnit(i + this.memberCount);
            this.dropItems[i] = this.rollDrop(enemy.stats);
            GameCanvas.inventory.add(this.dropItems[i]);
         }

         // Gold is twice the level of slot 0 plus the enemy count; level 12 with 3 enemies gives
         // 27.
         this.goldReward = 2 * this.getUnit(0).stats.level + this.enemyCount;
         GameCanvas.addGold(this.goldReward);
         break;
      default:
         break;
      }

      this.state = 8;
   }

   /**
    * Key 176 moves to the next page or leaves the battle; leaving through game.enter happens
    * without further pages.
    */
   private void handleRewardInput() {
      if (GameCanvas.isKeyPressed(176)) {
         switch(this.rewardStage) {
         case 0:
            this.rewardStage = 1;
            break;
         case 1:
            if (this.anyLevelUpPending()) {
               for(int i = 0; i < this.memberCount; ++i) {
                  Unit unit;
                  if ((unit = this.getUnit(i)).stats.leveledUp) {
                     // Leveled-up members are rebuilt from GameCanvas.memberLevels at their kind
                     // and refilled before page 2 lists them.
                     unit.stats.initialize(unit.stats.kind, GameCanvas.memberLevels[unit.stats.kind]);
                     unit.stats.restoreHp();
                     unit.stats.restoreEnergy();
                  }
               }

               this.rewardStage = 2;
               break;
            }

            this.game.enter(10, 7, null);
            // drops and gold of this stage were already granted
            return;
         case 2:
            if (this.anyLearnable()) {
               this.rewardStage = 3;
               break;
            }

            this.game.enter(10, 7, null);
            break;
         case 3:
            this.game.enter(10, 7, null);
            break;
         case 4:
            if (this.battleType == 2) {
               for(int i = 0; i < this.memberCount; ++i) {
                  Unit unit;
                  (unit = this.getUnit(i)).stats.addHp(unit.stats.maxHp);
                  unit.stats.addEnergy(unit.stats.maxEnergy);
               }

               this.game.enter(10, 7, null);
               break;
            }

            // A loss outside battleType 2 leaves with enter(13, 7, null) instead of 10.
            this.game.enter(13, 7, null);
            break;
         default:
            break;
         }

         // Grants for the new page happen here; pages 2 to 4 only switch back into state 8.
         this.enterRewardStage(this.rewardStage);
      }
   }

   private boolean anyLevelUpPending() {
      for(int i = 0; i < this.memberCount; ++i) {
         if (this.getUnit(i).stats.leveledUp) {
            return true;
         }
      }

      return false;
   }

   private boolean anyLearnable() {
      for(int i = 0; i < this.memberCount; ++i) {
         Unit unit;
         // A leveledUp member is shown on page 2.
         if ((unit = this.getUnit(i)).stats.leveledUp) {
            FileEntry job = GameCanvas.jobTable[this.memberIds[i]];

            for(int j = 0; j < job.skillIds.length; ++j) {
               if (unit.stats.level == GameCanvas.skillTable[job.skillIds[j]].level) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * One number or miss text over a unit, built from one FloatingGlyph per character.
    */
   private final class FloatPopup {
      public FloatingGlyph[] glyphs;
      public boolean done;
      public int charSpacing;
      public int unitIndex;
      public int kind;
      // per-turn damage that this popup takes from its unit when done
      public int damage;

      FloatPopup(String text, int x, int y, int unitIndex, int kind) {
         this.charSpacing = 7;
         this.unitIndex = unitIndex;
         this.kind = kind;
         if (!text.equals("未击中")) {
            this.glyphs = new FloatingGlyph[text.length()];

            for(int i = 0; i < this.glyphs.length; ++i) {
               // Characters are spaced 7 px and each lives 2 frames longer than the one before, so
               // they settle one after another.
               this.glyphs[i] = new FloatingGlyph(BattleScene.this, new String(new char[]{text.charAt(i)}), x + i * this.charSpacing, y, i * 2, kind);
            }
         } else {
            // the miss text is drawn as one image
            this.glyphs = new FloatingGlyph[1];
            this.glyphs[0] = new FloatingGlyph(BattleScene.this, text, x, y, 0, kind);
         }

         this.done = false;
      }

      public final void draw(Graphics graphics) {
         if (!this.done) {
            for(int i = 0; i < this.glyphs.length; ++i) {
               this.glyphs[i].draw(graphics);
               // The last glyph has the longest life, so its end marks the whole popup as done.
               if (i == this.glyphs.length - 1 && this.glyphs[i].done) {
                  this.done = true;
               }
            }

         }
      }
   }
}
