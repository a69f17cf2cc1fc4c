/*
 * Plays one battle across test methods that must run in name order, each round starting from what
 * the last one left in the shared static game, dice and log. Each test feeds its menu keys to
 * play(), which presses them and waits for the scene to leave state 1. It returns a log that
 * watch() builds from new messages, the party's HP when the enemies start acting, and every new
 * damage or heal popup. Assertions then compare HP, energy, statuses and that log with numbers
 * worked out by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skills, statuses, enemy turns, an item on a fallen ally and the free revive, played round by
 * round in one battle on map 0: 云飞 (slot 0, set to level 3 as script op 27 does) and 青萝 (slot
 * 1, joins at level 3 by her script) against two level-3 boars (slots 2 = A and 3 = B, 256 HP,
 * attack 64) drawn by the wolf's random encounter. Every roll is 50: +6 on attacks, hits, no critical, +30 on skills, enemies
 * attack plainly and always pick slot 0; a boar's hit on 云飞 (defence 33) is 64 - 33 + 6 = 37.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleSkillTest {

	private static GameCanvas game;
	private static final Emulator.Dice dice = new Emulator.Dice();

	@BeforeClass
	public static void battleTwoBoars() {
		game = Emulator.newGame();
		Emulator.placeLeader(288, 160); // 青萝 joins
		Emulator.press(Emulator.KEY_5);
		Emulator.finishScripts();
		GameCanvas.memberLevels[0] = 3;
		GameCanvas.party[0].initialize(0, 3);
		GameCanvas.party[0].restoreHp();
		GameCanvas.party[0].restoreEnergy();
		GameCanvas.random = dice;
		// while loading: tip, 2 enemies, boar, level 3, boar, level 3
		dice.queue = new int[] { 0, 0, 1, 1, 1, 1 };
		// The loop goes on after a match, so when several actors share kind 63 the leader ends on
		// the last one.
		for (int i = 0; i < GameCanvas.actors.length; i++) {
			if (GameCanvas.actors[i] != null && GameCanvas.actors[i].kind == 63) {
				Emulator.placeLeader(GameCanvas.actors[i].posX, GameCanvas.actors[i].posY);
			}
		}
		Emulator.waitState(28);
		assertEquals(2, GameCanvas.scene.memberCount);
		assertEquals(256, Emulator.unit(3).stats.currentHp);
	}

	@Test
	public void a_energyCheckThenStunOneEnemyAndDamageAnother() {
		// The cursor stops on skill 4, and before anything is cast the scene shows that skill's
		// description as its message.
		keys("RFDD");
		assertEquals(GameCanvas.skillTable[4].description, GameCanvas.scene.message);
		// 14 is below 定身咒's cost of 15 (145 - 130, as the energy check below shows), so fire is
		// refused and the scene stays in state 6.
		Emulator.unit(0).stats.energy = 14;
		keys("F");
		assertEquals("灵力不足", GameCanvas.scene.message);
		assertEquals(6, GameCanvas.scene.state);
		Emulator.unit(0).stats.energy = 145;
		// 云飞: 定身咒 on A (5 + 30 + 30); 青萝: 剑气 on B (40 + 30 + 30)
		String log = play("FF" + "RFDDRF" + "DF");
		// The trailing space in each pattern stops "2:1:65" from matching a longer number such as
		// "2:1:650".
		assertTrue(log, log.contains("2:1:65 ") && log.contains("3:1:100 "));
		assertEquals(191, Emulator.unit(2).stats.currentHp);
		assertEquals(156, Emulator.unit(3).stats.currentHp);
		assertEquals(130, Emulator.unit(0).stats.energy);
		assertEquals(150, Emulator.unit(1).stats.energy);
		// A is stunned, so only B hits: 360 - 37 = 323.
		assertEquals("the stunned boar skips its turn", 360 - 37, Emulator.unit(0).stats.currentHp);
		assertEquals(1, Emulator.unit(2).stats.statuses[3]);
	}

	@Test
	public void b_areaSkillHitsEveryEnemyAndHealAddsValuePlusElevenPerLevel() {
		Emulator.unit(0).stats.currentHp = 200;
		// 云飞: 横扫千军 on all (25 + 30 + 30); 青萝: 回春术 on 云飞 (60 + 11 * 3)
		String log = play("RFDF" + "F" + "RF" + "F" + "UF");
		assertTrue(log, log.contains("'全体敌人'") && log.contains("2:1:85 ") && log.contains("3:1:85 "));
		assertTrue(log, log.contains("0:2:93 "));
		// A is still stunned, so one boar hits: 200 + 93 - 37 = 256.
		assertEquals(200 + 93 - 37, Emulator.unit(0).stats.currentHp);
		// Both boars take 85: 191 - 85 = 106 and 156 - 85 = 71.
		assertEquals(106, Emulator.unit(2).stats.currentHp);
		assertEquals(71, Emulator.unit(3).stats.currentHp);
	}

	@Test
	public void c_stunRunsOutAfterTwoTurnsPoisonTakesItsDamageAndCleanseClearsIt() {
		// The stun from the first round has run its two turns.
		assertEquals(0, Emulator.unit(2).stats.statuses[3]);
		UnitStats hero = Emulator.unit(0).stats;
		// Poisons 云飞 by hand: status 2, three turns left, 20 damage a turn.
		hero.statuses[2] = 1;
		hero.statusTurns[2] = 3;
		hero.poisonDamage = 20;
		// 云飞: 毒刃 on A (10 + 30 + 30, 10% of 256 each turn for 3 turns); 青萝: 清心诀 on 云飞
		String log = play("RFDRF" + "F" + "RFDF" + "UF");
		// A: 106 - 70 = 36 from 毒刃, then 25 (10% of 256, rounded down) on its own turn, leaving
		// 11.
		assertEquals("A's own turn takes its poison", 36 - 25, Emulator.unit(2).stats.currentHp);
		assertEquals(1, Emulator.unit(2).stats.statuses[2]);
		assertEquals(25, Emulator.unit(2).stats.poisonDamage);
		assertTrue(log, log.contains("2:1:25 "));
		assertEquals(0, hero.statuses[2]);
		// 云飞 had 256 after the last round: 20 poison, then two boar hits of 37 each (74), leaving
		// 162.
		assertEquals("his turn took his poison before the cleanse; both boars attack again", 256 - 20 - 74, hero.currentHp);
		// The count drops by one for each poisoned turn taken: 3 becomes 2.
		assertEquals(2, Emulator.unit(2).stats.statusTurns[2]);
		// Keeps A alive through the poison and the hits of the later rounds.
		Emulator.unit(2).stats.currentHp = 256; // A outlasts its two poisoned turns to come
	}

	@Test
	public void d_attackBuffOnSelfAndPartyHeal() {
		Emulator.unit(1).stats.currentHp = 100;
		// 云飞: 金刚诀 on himself; 青萝: 甘霖 on the party (40 + 11 * 3 each)
		String log = play("RFDDRF" + "F" + "RFDRF" + "F");
		// 40 + 11 × 3 = 73 for each member.
		assertTrue(log, log.contains("0:2:73 ") && log.contains("1:2:73 "));
		assertEquals(173, Emulator.unit(1).stats.currentHp);
		// 162 + 73 = 235, then both boars hit for 74, leaving 161.
		assertEquals(162 + 73 - 74, Emulator.unit(0).stats.currentHp);
		assertEquals(50, Emulator.unit(0).stats.attackBoost);
		assertEquals(1, Emulator.unit(0).stats.statuses[4]);
	}

	@Test
	public void e_buffedAttackAddsFiftyAndADeadEnemyLeavesTheField() {
		// 30 is below a boar's 37, so A's hit brings him to 0 rather than below it.
		Emulator.unit(0).stats.currentHp = 30;
		// 云飞 attacks B (230 + 50 + 6); 青萝: 清心诀 on herself; A's hit fells 云飞
		String log = play("FDF" + "RFDF" + "F");
		// B had 71 HP left, but the whole 286 appears as one popup. The dead unit carries flag 64.
		assertTrue(log, log.contains("3:1:286 "));
		assertTrue(Emulator.unit(3).hasFlag(64));
		assertEquals(0, Emulator.unit(0).stats.currentHp);
		// The poison turns went 3 → 2 in round c, → 1 in round d and → 0 now, and the damage value
		// is cleared with them.
		assertEquals("the poison ran out", 0, Emulator.unit(2).stats.statuses[2]);
		assertEquals(0, Emulator.unit(2).stats.poisonDamage);
		// With 云飞 fallen, the next turn starts on slot 1.
		assertEquals(1, GameCanvas.scene.currentUnit);
	}

	@Test
	public void f_reviveRaisesAFallenAllyByValuePlusElevenPerLevel() {
		// 青萝: 起死回生 on the fallen 云飞 (100 + 11 * 3)
		String log = play("RFDDF" + "UF");
		assertTrue(log, log.contains("0:2:133 ") && Emulator.unit(0).stats.currentHp > 0);
		assertEquals("the buff ran out", 0, Emulator.unit(0).stats.attackBoost);
		assertEquals(0, Emulator.unit(0).stats.statuses[4]);
	}

	@Test
	public void g_restoringItemOnAFallenAllyIsUsedUpAndTheRoundGoesOn() {
		GameCanvas.inventory.addById(13); // 金创药, kind 10
		Emulator.unit(1).stats.currentHp = 0;
		// Only the log is reset here; enemyPhase keeps the value from the last play(), and
		// roundEnds gets a shorter wait.
		log = new StringBuffer();
		keys("RRF" + "F" + "DF");
		assertTrue("the round ends", roundEnds(5000));
		// The item is used up even though the fallen ally's HP stays 0.
		assertNull(GameCanvas.inventory.findById(13));
		assertEquals(0, Emulator.unit(1).stats.currentHp);
	}

	@Test
	public void h_freeReviveWhenUnlimitedThenRightSoftKeyGivesUp() {
		// With progress[3] at 2, the revive costs nothing: gold is read before and compared after.
		GameCanvas.progress[3] = 2;
		int gold = GameCanvas.gold;
		fallAfterFailedEscape();
		// Accepting the revive returns the scene to state 0 with both members at full HP (360 and
		// 260).
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(0, GameCanvas.scene.state);
		assertEquals(360, Emulator.unit(0).stats.currentHp);
		assertEquals(260, Emulator.unit(1).stats.currentHp);
		assertEquals(gold, GameCanvas.gold);
		fallAfterFailedEscape();
		// Giving up moves the scene to state 8 with reward stage 4 and battle phase 3; fire then
		// leads on to state 13.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(8, GameCanvas.scene.state);
		assertEquals(4, GameCanvas.scene.rewardStage);
		assertEquals(3, GameCanvas.scene.battlePhase);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(13);
	}

	/** 青萝 has fallen and 云飞 has 1 HP: his escape fails (50 < 70), A's hit ends the party. */
	private static void fallAfterFailedEscape() {
		Emulator.unit(1).stats.currentHp = 0;
		Emulator.unit(0).stats.currentHp = 1;
		// Four rights and fire pick the escape command; the failure must show up as a new top
		// message in the log.
		String log = play("RRRRF");
		assertTrue(log, log.contains("'逃跑失败'"));
		assertEquals("revive prompt", 10, GameCanvas.scene.state);
	}

	/** F fire, U/D/L/R arrows. */
	private static void keys(String keys) {
		// Each letter is looked up through "FUDLR".indexOf, so any other letter gives -1 and
		// throws ArrayIndexOutOfBoundsException. watch() runs after every press so that
		// short-lived messages and popups still reach the log.
		for (int i = 0; i < keys.length(); i++) {
			Emulator.press(new int[] { Emulator.FIRE, Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT }["FUDLR"
					.indexOf(keys.charAt(i))]);
			watch();
		}
	}

	private static StringBuffer log = new StringBuffer();
	/**
	 * Holds every popup already logged, compared by identity, so a popup that stays up across many
	 * watch() calls is written only once. It is never cleared, so this holds over all rounds.
	 */
	private static final java.util.IdentityHashMap seen = new java.util.IdentityHashMap();
	/**
	 * Set the first time an enemy slot acts, so each play() writes the party HP snapshot only
	 * once.
	 */
	private static boolean enemyPhase;

	/**
	 * Presses the keys, then waits for the round to end. Returns the log: each popup as
	 * "slot:kind:text ", each new top message as "'text'", and the party's HP when the enemies'
	 * turns begin as "#hp0,hp1,".
	 */
	private static String play(String keys) {
		log = new StringBuffer();
		enemyPhase = false;
		keys(keys);
		assertTrue("the round ends", roundEnds(20000));
		return log.toString();
	}

	/**
	 * Calls watch() every 15 ms while the scene is in state 1, until ms runs out; it returns at
	 * once if the state is already something else. The last 100 ms let the scene settle before
	 * assertions read it. The result is false on a timeout.
	 */
	private static boolean roundEnds(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (GameCanvas.scene.state == 1 && System.currentTimeMillis() < end) {
			watch();
			Emulator.sleep(15);
		}
		Emulator.sleep(100);
		return GameCanvas.scene.state != 1;
	}

	private static String lastMessage;

	private static void watch() {
		BattleScene s = GameCanvas.scene;
		// Compared by equals with the last message seen, so a message is logged once when it
		// appears, not on every poll; a null message logs nothing.
		if (s.message != null && !s.message.equals(lastMessage)) {
			log.append('\'').append(s.message).append('\'');
		}
		lastMessage = s.message;
		// Party slots come first, so an acting slot at or past memberCount means an enemy's turn
		// has begun.
		if (!enemyPhase && s.state == 1 && s.actingSlot >= s.memberCount) {
			enemyPhase = true;
			log.append('#');
			for (int i = 0; i < s.memberCount; i++) {
				log.append(Emulator.unit(i).stats.currentHp).append(',');
			}
		}
		// Works on an array taken from the list, so popups added by the game meanwhile are picked
		// up on the next call.
		Object[] popups = s.popups.toArray();
		for (int i = 0; i < popups.length; i++) {
			if (seen.put(popups[i], popups[i]) == null) {
				// The glyphs, unitIndex and kind fields are private and are read by reflection;
				// each popup's glyph texts are joined, for example "2:1:65 ".
				FloatingGlyph[] glyphs = (FloatingGlyph[]) Emulator.field(popups[i], "glyphs");
				log.append(Emulator.field(popups[i], "unitIndex")).append(':').append(Emulator.field(popups[i], "kind")).append(':');
				for (int j = 0; j < glyphs.length; j++) {
					log.append(glyphs[j].text);
				}
				log.append(' ');
			}
		}
	}
}
