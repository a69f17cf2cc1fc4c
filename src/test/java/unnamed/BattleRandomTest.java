/*
 * Plays a series of random battles against the wolf on map 0 with chosen rolls, checking attack,
 * items, the paid refills, enemy skills, escape and victory rewards. Tests run in name order on
 * one shared game, each continuing the battle the last one left, until f escapes and g and h start
 * fresh battles. touchWolf starts a battle with a queue of encounter rolls, keys presses buttons,
 * play also waits for the round, and watch records new popups and messages into log so asserts can
 * check what was shown and in which order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Random battles started by touching the wolf on map 0 (encounter window 1-3), 云飞 alone at
 * level 1 (320 HP, attack 210, defence 31, accuracy 95). The rolls are chosen: the encounter's
 * while the battle loads, then one value for every roll.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRandomTest {

	private static GameCanvas game;
	private static final Emulator.Dice dice = new Emulator.Dice();

	@BeforeClass
	public static void newGame() {
		game = Emulator.newGame();
		GameCanvas.random = dice;
	}

	@Test
	public void a_startLoadsThenShowsPartyRightEnemiesLeftAndTheCommands() {
		// tip; 3 enemies; ids 5 and 6 are outside the window; wolf L2, boar L3, wolf L1
		touchWolf(new int[] { 0, 1, 2, 3, 0, 1, 1, 1, 0, 0 });
		BattleScene s = GameCanvas.scene;
		assertEquals(0, s.battleType);
		assertEquals("[3, 4, 3]", java.util.Arrays.toString(s.enemyIds));
		assertEquals("the weakest", 1, s.minLevel);
		int[] levels = { 2, 3, 1 };
		for (int i = 0; i < 3; i++) {
			UnitStats e = Emulator.unit(i + 1).stats;
			assertEquals(levels[i], e.level);
			// Example: the level 2 wolf gets 4 * 7 * 7 = 196 HP and attack 40 + 16 = 56.
			assertEquals(4 * (levels[i] + 5) * (levels[i] + 5), e.currentHp);
			assertEquals(40 + 8 * levels[i], e.attack);
			// Three enemies use row 1 of the position tables; the two-wolf battle in g uses row 0.
			assertEquals(s.enemyXs[1][i] + "," + s.enemyYs[1][i], Emulator.unit(i + 1).posX + "," + Emulator.unit(i + 1).posY);
		}
		assertEquals("194,170", Emulator.unit(0).posX + "," + Emulator.unit(0).posY);
		assertEquals(GameCanvas.party[0].currentHp, Emulator.unit(0).stats.currentHp);
		assertEquals(0, s.state);
		assertEquals("选择指令", s.message);
	}

	@Test
	public void b_attackChoosesAnEnemyHitsForAttackPlusRollAndMisses() {
		dice.value = 50; // +6, hit (50 < 95 - 5), no critical (50 >= 5)
		keys("F");
		// One fire opens the target choice, and the message names the chosen enemy with its HP.
		assertEquals("山狼       196/196", GameCanvas.scene.message);
		keys("D");
		assertEquals("野猪       256/256", GameCanvas.scene.message);
		// the wolf's HP drops when its popup ends; it leaves the field; boar and wolf L1 hit back
		String log = play("UF");
		// 216 = attack 210 + 6 from the roll of 50; the popup appears while the wolf still shows
		// 196.
		assertTrue(log, log.contains("1:1:216@196 "));
		assertEquals(0, Emulator.unit(1).stats.currentHp);
		assertTrue(Emulator.unit(1).hasFlag(64));
		// The two counterattacks: 320 - 39 = 281, then 281 - 23 = 258.
		assertTrue(log, log.contains("0:1:39@320 ") && log.contains("0:1:23@281 "));
		assertEquals(258, Emulator.unit(0).stats.currentHp);
		dice.value = 95; // 95 >= 90 and 95 >= 90 - 5: every attack misses
		log = play("FF");
		assertTrue(log, log.contains("2:0:未击中@256 ") && log.contains("0:0:未击中@258 "));
		assertEquals(256, Emulator.unit(2).stats.currentHp);
		assertEquals(258, Emulator.unit(0).stats.currentHp);
	}

	@Test
	public void c_itemsListsUsableOnesChecksLevelAndIsUsedUp() {
		// RR moves to the item command; with an empty bag it only shows a message.
		keys("RRF");
		assertEquals("无物品", GameCanvas.scene.message);
		// Backs out so the bag can be filled before the item list is opened again.
		keys("B");
		GameCanvas.inventory.addById(16); // 大还丹, level 10
		GameCanvas.inventory.addById(13); // 金创药, 100 HP
		GameCanvas.inventory.addById(13);
		GameCanvas.inventory.addById(19); // 铁矿, kind 12: not listed
		keys("F");
		// Two entries: the level 10 pill and the stack of two; the ore's kind is not listed.
		assertEquals(2, GameCanvas.activeBag.count);
		keys("F");
		assertEquals("无法使用,需要等级10", GameCanvas.scene.message);
		// Lowered so the 100 HP restore is visible: 100 + 100 = 200.
		Emulator.unit(0).stats.currentHp = 100;
		String log = play("DFF");
		assertEquals(1, GameCanvas.inventory.findById(13).count);
		assertTrue(log, log.contains("'选择队友'") && log.contains("0:2:100@100 "));
		assertEquals(200, Emulator.unit(0).stats.currentHp);
	}

	@Test
	public void d_shopFillsThePartyForThePriceWithoutATurn() {
		GameCanvas.gold = 1000;
		// Energy 0, so the second option's refill to 115 can be seen.
		Emulator.unit(0).stats.energy = 0;
		keys("RRRF");
		assertEquals(BattleScene.spellDescriptions[0], GameCanvas.scene.message);
		assertEquals(400, BattleScene.spellCosts[BattleScene.spellTier]);
		keys("F");
		assertEquals("no turn is used", 9, GameCanvas.scene.state);
		assertEquals(320, Emulator.unit(0).stats.currentHp);
		// 1000 - 400 = 600; the second option also costs 400 at this tier, leaving 200.
		assertEquals(600, GameCanvas.gold);
		keys("D");
		assertEquals(BattleScene.spellDescriptions[1], GameCanvas.scene.message);
		keys("F");
		assertEquals(115, Emulator.unit(0).stats.energy);
		assertEquals(200, GameCanvas.gold);
		keys("F");
		// With 200 left the price of 400 cannot be paid, so the gold offer opens.
		assertEquals("金钱不足", GameCanvas.scene.message);
		assertTrue("the SMS gold offer", game.dialog2.isShown());
		assertEquals(1, game.dialog2.msgIndex);
		game.dialog2.keyPressed(Emulator.RIGHT_SOFT);
		Emulator.sleep(200);
		assertEquals(200, GameCanvas.gold);
		keys("B");
		assertEquals(0, GameCanvas.scene.state);
		// Level 60 raises the tier, and the price stops at 2000.
		GameCanvas.party[0].level = 60;
		keys("F");
		assertEquals("the price caps at tier 5", 2000, BattleScene.spellCosts[BattleScene.spellTier]);
		// B leaves the menu, and LLL takes the command cursor from the fourth command back to the
		// first, so later keys start from attack.
		keys("BLLL");
		// Back to level 1, so the damage and experience numbers of later tests hold.
		GameCanvas.party[0].level = 1;
	}

	@Test
	public void e_rollsUpToFortyMakeEnemiesUseTheirSkillsOnTheParty() {
		dice.value = 0; // 云飞's hit is critical and blocked: (210 + 1) * 120 / 100 / 2
		String log = play("FF");
		// Worked: 211 * 120 / 100 = 253, halved by the block to 126.
		assertTrue(log, log.contains("'格档'") && log.contains("2:1:126@256 "));
		// the boar's 毒刃 (10 + 10 + 10 * 3, poison 10% of 320) and the wolf's 剑气 (40 + 10 + 10)
		assertTrue(log, log.contains("0:1:50@320 ") && log.contains("0:1:60@270 "));
		// 320 - 50 - 60 = 210.
		assertEquals(210, Emulator.unit(0).stats.currentHp);
		assertEquals(1, Emulator.unit(0).stats.statuses[2]);
		// 10% of the maximum HP of 320.
		assertEquals(32, Emulator.unit(0).stats.poisonDamage);
	}

	@Test
	public void f_escapeFailsUnderSeventyAndSucceedsFromSeventy() {
		// 69 is under 70, so the escape fails and the battle goes on.
		dice.value = 69;
		String log = play("RRRRF");
		assertTrue(log, log.contains("'逃跑失败'"));
		assertEquals(28, game.currentState);
		dice.value = 70;
		BattleScene s = GameCanvas.scene;
		keys("RRRRF");
		assertEquals("逃跑成功", s.message);
		// 10 is the map state, as in g; the scripts started by the return are run to the end.
		Emulator.waitState(10);
		Emulator.finishScripts();
	}

	@Test
	public void g_victoryGivesExpDropsGoldLevelAndSkillThenTheMap() {
		Emulator.placeLeader(96, 160); // the hunter's kill quest: two wolves (enemy 3)
		Emulator.press(Emulator.KEY_5);
		Emulator.finishScripts();
		int gold = GameCanvas.gold;
		dice.value = 50;
		touchWolf(new int[] { 0, 0, 0, 0, 0, 0 }); // two wolves at level 1
		assertEquals(GameCanvas.scene.enemyXs[0][1] + "," + GameCanvas.scene.enemyYs[0][1], Emulator.unit(2).posX + ","
				+ Emulator.unit(2).posY);
		// Each FF round fells one wolf: 216 damage is more than a level 1 wolf's 4 * 6 * 6 = 144
		// HP.
		play("FF");
		play("FF");
		BattleScene s = GameCanvas.scene;
		assertEquals(2, s.battlePhase);
		assertEquals(0, s.rewardStage);
		assertEquals(2 * 2 * (1 + 10), s.expGained[0]); // limit 3 * 2 * 2 = 12 at level 1
		// Both kills count toward the quest taken at the start.
		assertEquals(2, GameCanvas.quests[0].progress);
		keys("F"); // drops: 50 < 60 - 1, dropTable row 0, entry 50 % 10 = 0
		assertEquals(1, s.rewardStage);
		assertEquals("还魂草", s.dropItems[0].name);
		assertEquals(2, GameCanvas.inventory.findById(17).count);
		assertEquals(gold + 2 * 1 + 2, GameCanvas.gold);
		keys("F");
		assertEquals(2, s.rewardStage);
		// Level 2 values, shown on the reward page before the map.
		assertEquals(340, Emulator.unit(0).stats.currentHp);
		assertEquals(130, Emulator.unit(0).stats.energy);
		keys("F");
		assertEquals(3, s.rewardStage); // 横扫千军 is learned at level 2
		keys("F");
		Emulator.waitState(10);
		assertEquals(2, GameCanvas.party[0].level);
		assertEquals(340, GameCanvas.party[0].currentHp);
		// 22 experience passed the limit of 12; after the level up exp is 0, so the 10 over the
		// limit are lost.
		assertEquals(0, GameCanvas.party[0].exp);
	}

	@Test
	public void h_victoryWithoutLevelUpEndsAfterTheDropsAndKeepsTheExp() {
		Emulator.finishScripts();
		GameCanvas.memberLevels[0] = 4; // as script op 27: limit 3 * 5 * 5 = 75
		GameCanvas.party[0].initialize(0, 4);
		GameCanvas.party[0].restoreHp();
		touchWolf(new int[] { 0, 0, 0, 0, 0, 0 });
		play("FF");
		play("FF");
		// 2 * 2 * 14 = 56, under the limit of 75.
		assertEquals(2 * 2 * (4 + 10), GameCanvas.scene.expGained[0]);
		// Without a level up only two reward pages show, and the second ends the battle.
		keys("FF");
		Emulator.waitState(10);
		assertEquals(4, GameCanvas.party[0].level);
		// The 56 gained is kept.
		assertEquals(56, GameCanvas.party[0].exp);
	}

	private static void touchWolf(int[] rolls) {
		// The encounter's rolls are queued; exactly all of them must be used by the time the
		// battle is loaded.
		dice.queue = rolls;
		dice.next = 0;
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			Unit a = GameCanvas.actors[i];
			if (a != null && a.kind == 63) {
				// Clears flag 16, which the battle start sets again on the touched wolf (checked
				// below), so a wolf hidden by an earlier battle can be touched again.
				a.setFlag(16, false);
				Emulator.placeLeader(a.posX, a.posY);
				Emulator.waitFor("the loading screen", () -> game.loading && game.hasLoadingScreen);
				Emulator.waitState(28);
				assertTrue("the wolf is hidden", a.hasFlag(16));
				assertEquals(rolls.length, dice.next);
				return;
			}
		}
		throw new AssertionError("no wolf on the map");
	}

	/** F fire, U/D/L/R arrows, B right soft key. */
	private static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// A letter's position in "FUDLRB" picks the key; any other letter gives index -1 and
			// throws.
			Emulator.press(new int[] { Emulator.FIRE, Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT,
					Emulator.RIGHT_SOFT }["FUDLRB".indexOf(keys.charAt(i))]);
			// Records after every key, so popups and messages that pass quickly are not missed.
			watch();
		}
	}

	/**
	 * Shared static state: play starts a new log, while seen keeps every popup ever logged so none
	 * is logged twice.
	 */
	private static StringBuffer log = new StringBuffer();
	private static final java.util.IdentityHashMap seen = new java.util.IdentityHashMap();
	private static String lastMessage;

	/**
	 * Presses the keys and waits for the round to end. The log holds each popup as
	 * "slot:kind:text@HP of that slot when it appeared " and each new top message as "'text'".
	 */
	private static String play(String keys) {
		log = new StringBuffer();
		keys(keys);
		// A round still running after 20 seconds fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.scene.state == 1) {
			assertTrue("the round ends", System.currentTimeMillis() < end);
			watch();
			Emulator.sleep(15);
		}
		Emulator.sleep(100);
		return log.toString();
	}

	private static void watch() {
		BattleScene s = GameCanvas.scene;
		if (s == null) {
			return;
		}
		if (s.message != null && !s.message.equals(lastMessage)) {
			log.append('\'').append(s.message).append('\'');
		}
		lastMessage = s.message;
		Object[] popups = s.popups.toArray();
		for (int i = 0; i < popups.length; i++) {
			// An IdentityHashMap keys by object, so only a popup not met before is logged, even if
			// another looks equal.
			if (seen.put(popups[i], popups[i]) == null) {
				// The popup's fields are read reflectively by name.
				FloatingGlyph[] glyphs = (FloatingGlyph[]) Emulator.field(popups[i], "glyphs");
				int slot = ((Integer) Emulator.field(popups[i], "unitIndex")).intValue();
				log.append(slot).append(':').append(Emulator.field(popups[i], "kind")).append(':');
				for (int j = 0; j < glyphs.length; j++) {
					log.append(glyphs[j].text);
				}
				// The HP is read when the popup is first seen, before its damage is applied, as
				// the "216@196" entry in b shows.
				log.append('@').append(Emulator.unit(slot).stats.currentHp).append(' ');
			}
		}
	}
}
