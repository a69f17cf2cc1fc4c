/*
 * Drives the quest tab through Emulator on one game that every test shares. The class setup starts
 * a new game and talks to the hunter once. The tests run in name order, and each one builds on
 * what the last one left behind. a opens the list and both quest details; b wins the wolf fight
 * with a fixed random source and hands the kill quest in; c buys herbs at the grocer and checks
 * that the collect quest counts them. The helpers move the leader next to a speaker, enter and
 * leave the shop, and step back from the quest screens to the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tab 任务 (states 23, 24) with the hunter's kill quest (0: two 山狼) and collect quest (1: three 草药). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskMenuTest {

	@BeforeClass
	public static void hunterGivesTwoQuests() {
		newGame();
		// talk puts the leader 16 px below (96, 144) and presses KEY_5; finishScripts then runs
		// before any test reads the quests.
		talk(96, 144);
		finishScripts();
	}

	@Test
	public void a_key7ListsAcceptedUnfinishedQuestsAndTheirDetail() {
		go(KEY_7, 23);
		assertEquals(3, GameCanvas.currentTab);
		// At this point both quests are accepted and unfinished, so both appear in the list.
		assertEquals(2, canvas().questList.size());
		go(FIRE, 24);
		assertEquals("村外的山狼伤了人，猎户请你除掉两只山狼。", join(GameCanvas.detailLines));
		assertEquals("0/2", GameCanvas.quests[0].progress + "/" + GameCanvas.quests[0].required);
		// Right soft goes back from the detail to the list, and DOWN then selects the second row,
		// the collect quest.
		go(RIGHT_SOFT, 23);
		press(DOWN);
		go(FIRE, 24);
		assertTrue(join(GameCanvas.detailLines).startsWith("猎户的母亲病了"));
		backToMap();
	}

	@Test
	public void b_beatingTwoWolvesAdvancesTheKillQuestAndTheHunterCompletesIt() {
		// GameCanvas.random is static and shared with later tests and classes, so it is kept here
		// and put back in the finally block, even when an assertion fails.
		Random rng = GameCanvas.random;
		// Only the no-argument nextInt is overridden; every other Random method still draws from
		// the fresh seed that new Random() picks.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return 16; // every roll 8: two 山狼 at level 1, each felled by one blow
			}
		};
		try {
			Unit wolf = null;
			// The loop keeps the last actor whose kind is 63; if there is none, wolf stays null
			// and the next line throws a NullPointerException.
			for (int i = 0; i < GameCanvas.actorCount; i++) {
				if (GameCanvas.actors[i].kind == 63) {
					wolf = GameCanvas.actors[i];
				}
			}
			// The leader is placed 4 px below the wolf, which brings the game to state 28.
			placeLeader(wolf.posX, wolf.posY + 4);
			waitState(28);
			GameCanvas game = canvas();
			// FIRE is pressed until the game is back in state 10 and not loading, for at most 150
			// presses, so the loop cannot spin forever.
			for (int i = 0; i < 150 && (game.currentState != 10 || game.loading); i++) {
				press(FIRE);
			}
			waitState(10);
		} finally {
			GameCanvas.random = rng;
		}
		finishScripts();
		assertEquals(2, GameCanvas.quests[0].progress);
		assertEquals("ready for the hunter", GameCanvas.scriptVars[1], GameCanvas.scriptVars[3]);
		// Talking to the hunter a second time, now that both wolves are down, completes the quest.
		talk(96, 144);
		finishScripts();
		assertTrue(GameCanvas.quests[0].completed);
		assertEquals(1, GameCanvas.inventory.findById(23).count); // 金元宝
		go(KEY_7, 23);
		// The list now holds only the collect quest.
		assertEquals(1, canvas().questList.size());
		backToMap();
	}

	@Test
	public void c_theCollectQuestCountsTheHerbsBought() {
		// The extra gold pays for the three herbs bought below.
		GameCanvas.addGold(10);
		grocer();
		// Three DOWN presses move to the fourth row, which the test relies on being the herb.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		for (int i = 0; i < 3; i++) {
			press(FIRE);
			press(KEY_5); // closes the tip
		}
		leaveShop();
		// Three purchases give three of item 22, and the collect quest has counted each one.
		assertEquals(3, GameCanvas.inventory.findById(22).count);
		assertEquals(3, GameCanvas.quests[1].progress);
		assertEquals(GameCanvas.scriptVars[1], GameCanvas.scriptVars[4]);
	}

	/**
	 * The leader stands 16 px below (x, y), so (x, y) is where the speaker is.
	 */
	private static void talk(int x, int y) {
		placeLeader(x, y + 16);
		press(KEY_5);
	}

	/** The grocer's dialog, then his shop (state 27). */
	private static void grocer() {
		talk(288, 264);
		go(KEY_5, 27);
	}

	private static void leaveShop() {
		go(RIGHT_SOFT, 10);
		finishScripts();
		// Without this pause no map frame would have run yet, and scriptVars[4] would not be set
		// for the check in c.
		sleep(200); // a map frame stamps the quests that are ready
	}

	/** Detail or list, then the game menu, then the map. */
	private static void backToMap() {
		// From a detail (24) the first right soft only reaches the list (23), so one extra step is
		// needed there.
		if (canvas().currentState == 24) {
			go(RIGHT_SOFT, 23);
		}
		go(RIGHT_SOFT, 12);
		go(RIGHT_SOFT, 10);
	}

	/**
	 * Lines are joined with no separator, so the text compares the same wherever it was wrapped;
	 * an empty array gives "".
	 */
	private static String join(String[] lines) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			b.append(lines[i]);
		}
		return b.toString();
	}
}
