/*
 * Calls BattleScene's private damage, experience and drop methods by reflection on a standalone
 * scene, with stats built by UnitStats.initialize for a given kind and level. Dice hands each call
 * an exact list of rolls and damage checks that all were used, so a change in the number or order
 * of rolls fails the test. newGame runs once to load the data tables the rules read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle rules that the played battles cannot pin one branch at a time: BattleScene's own
 * calculations on stats built by UnitStats.initialize, with the rolls of this thread chosen.
 */
public class BattleRulesTest {

	private static final Dice dice = new Dice();
	private static final BattleScene scene = new BattleScene();

	@BeforeClass
	public static void loadData() {
		Emulator.newGame();
		dice.owner = Thread.currentThread();
		GameCanvas.random = dice;
	}

	@Test
	public void damageIsBasePlusOneToNineHitsUnderAccuracyMinusEvasionCriticalAndBlock() {
		UnitStats hero = stats(0, 1); // accuracy 95, critical 5
		UnitStats wolf = stats(3, 1); // evasion 5, luck 5
		// 100 + 4 = 104: roll 3 gives the +4 bonus, 89 is under 95 - 5 = 90 so it hits, and 5 is
		// not under 5 so there is no critical.
		assertEquals(104, damage(hero, wolf, 100, 3, 89, 5)); // +4, hit, no critical
		assertNull(scene.message);
		assertEquals(0, damage(hero, wolf, 100, 3, 90)); // 90 is not under 95 - 5
		// The critical roll 0 turns 104 into 104 * 120 / 100 = 124.
		assertEquals(124, damage(hero, wolf, 100, 3, 0, 4, 5)); // critical, luck roll not under 5
		assertEquals("会心一击", scene.message);
		assertEquals(62, damage(hero, wolf, 100, 3, 0, 4, 4)); // critical blocked: 124 / 2
		assertEquals("格档", scene.message);
		// With base -1 only the bonus roll is made: -1 + 4 = 3.
		assertEquals(3, damage(hero, wolf, -1, 3)); // base -1 rolls nothing more
	}

	@Test
	public void expIsTwicePerEnemyLevelPlusTenAndFivePercentTwentyLevelsAboveTheWeakest() {
		scene.enemyCount = 3;
		scene.minLevel = 10;
		// Level 29 is 19 above the weakest level 10: 2 * 3 * 39 = 234.
		assertEquals(2 * 3 * (29 + 10), call("calcExpGain", stats(0, 29)));
		// At 20 levels above, only 5% is given: 2 * 3 * 40 * 5 / 100 = 12.
		assertEquals(2 * 3 * (30 + 10) * 5 / 100, call("calcExpGain", stats(0, 30)));
	}

	@Test
	public void levelCurveIsThreeTimesNextLevelSquaredUpTo25ThenCapped() {
		assertEquals(3 * 25 * 25, stats(0, 24).expLimit);
		assertEquals(2028, stats(0, 25).expLimit);
		assertEquals(2028, stats(0, 26).expLimit);
		int[] levels = GameCanvas.memberLevels;
		try {
			// addExp writes memberLevels, so the shared array is swapped out here and put back in
			// finally.
			GameCanvas.memberLevels = new int[] { 1, 1, 1 };
			UnitStats hero = stats(0, 1);
			hero.addExp(11);
			assertFalse(hero.leveledUp);
			hero.addExp(5); // 16 >= 12: level 2, the 4 over the limit are lost
			assertTrue(hero.leveledUp);
			assertEquals(0, hero.exp);
			assertEquals(2, GameCanvas.memberLevels[0]);
			// Set directly to reach the cap at 100 without playing up to it.
			GameCanvas.memberLevels[0] = 100;
			hero.addExp(12);
			assertEquals(101, GameCanvas.memberLevels[0]);
			hero.addExp(12); // above 100 nothing is gained
			assertEquals(101, GameCanvas.memberLevels[0]);
		} finally {
			GameCanvas.memberLevels = levels;
		}
	}

	@Test
	public void dropChanceIsSixtyMinusLevelFromTheRowOfLevelOverTen() {
		// Level 25 gives a chance of 60 - 25 = 35: roll 34 drops, 35 does not, and the second roll
		// picks the entry in the row.
		dice.set(new int[] { 34, 0 });
		assertEquals(GameCanvas.goods[19], call("rollDrop", stats(3, 25)));
		dice.set(new int[] { 35 });
		assertNull(call("rollDrop", stats(3, 25)));
		dice.set(new int[] { 0, 0 });
		// Level 19 takes row 19 / 10 = 1 instead of 25 / 10 = 2, so the same rolls give goods 18.
		assertEquals(GameCanvas.goods[18], call("rollDrop", stats(3, 19)));
	}

	private static UnitStats stats(int kind, int level) {
		UnitStats s = new UnitStats();
		s.initialize(kind, level);
		s.restoreHp();
		return s;
	}

	private static int damage(UnitStats attacker, UnitStats defender, int base, int... rolls) {
		scene.message = null;
		dice.set(rolls);
		try {
			Method m = BattleScene.class.getDeclaredMethod("calcDamage", UnitStats.class, UnitStats.class, int.class);
			m.setAccessible(true);
			int damage = ((Integer) m.invoke(scene, attacker, defender, base)).intValue();
			// Every chosen roll must be used, no more and no fewer.
			assertEquals("rolls used", rolls.length, dice.next);
			return damage;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object call(String name, UnitStats stats) {
		try {
			Method m = BattleScene.class.getDeclaredMethod(name, UnitStats.class);
			m.setAccessible(true);
			return m.invoke(scene, stats);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** This test's thread gets the chosen rolls; the game's own thread always gets 100. */
	private static final class Dice extends java.util.Random {
		Thread owner;
		int[] queue = {};
		int next;

		void set(int[] rolls) {
			queue = rolls;
			next = 0;
		}

		public synchronized int nextInt() {
			// The game's thread keeps running during these tests; a fixed answer for it keeps it
			// from taking the chosen rolls.
			if (Thread.currentThread() != owner) {
				return 100;
			}
			assertTrue("more rolls than chosen", next < queue.length);
			// Each value comes out shifted left by one bit; the tests write their rolls as the
			// values before that shift.
			return queue[next++] << 1;
		}
	}
}
