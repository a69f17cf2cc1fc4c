/*
 * Drives whole defeat scenarios through the running game by pressing keys and waiting for state
 * numbers. Methods run in name order and share one game, so each starts where the last stopped: b
 * leaves the bandit's battle open, c and d fall in it, and e begins by waiting for the title that
 * d reached. talk starts a battle, play feeds keys and waits for the round to end, and fall sets
 * up the defeat that opens the revive prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Losing: the sparring master's type-2 battle, then the bandit's fixed battle (level 30, attack
 * 280), both talked to on map 0 by 云飞 alone at level 1 (320 HP), with sound on. Every roll is 50
 * unless said.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {

	private static GameCanvas game;
	private static final Emulator.Dice dice = new Emulator.Dice();

	@BeforeClass
	public static void newGameWithSound() {
		game = Emulator.newGame(Emulator.LEFT_SOFT); // sound on: the game over changes the tune
		// Static and shared by every test, so a test that changes dice.value must set it back, as
		// b does.
		GameCanvas.random = dice;
	}

	@Test
	public void a_typeTwoLossSkipsThePromptAndRestoresTheParty() {
		talk(96, 224);
		assertEquals(2, GameCanvas.scene.battleType);
		assertEquals(6, GameCanvas.scene.enemyIds[0]);
		Emulator.unit(0).stats.currentHp = 1;
		play("FF");
		// A type-2 loss goes straight to the defeat page (state 8, stage 4, phase 3), not to the
		// revive prompt that fall expects in state 10.
		assertEquals(8, GameCanvas.scene.state);
		assertEquals(4, GameCanvas.scene.rewardStage);
		assertEquals(3, GameCanvas.scene.battlePhase);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertEquals(320, GameCanvas.party[0].currentHp);
		assertEquals(115, GameCanvas.party[0].energy);
	}

	@Test
	public void b_fixedBattleCannotBeEscaped() {
		talk(288, 80);
		assertEquals(1, GameCanvas.scene.battleType);
		assertEquals(5, GameCanvas.scene.enemyIds[0]);
		dice.value = 99; // escape roll 99 >= 70; the bandit misses (99 >= 90 - 5)
		assertEquals("逃跑失败", play("RRRRF"));
		assertEquals(0, GameCanvas.scene.state);
		// 28 is the state that talk waits for once the battle is loaded, so the failed escape
		// leaves the game in the battle.
		assertEquals(28, game.currentState);
		// Set back because c, d and e expect rolls of 50.
		dice.value = 50;
	}

	@Test
	public void c_lossAsksToReviveAndPaidReviveRestoresThePartyWithGold() {
		fall();
		int gold = GameCanvas.gold;
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("the SMS revive offer", game.dialog2.isShown());
		assertEquals(6, game.dialog2.msgIndex);
		game.dialog2.answerPaidForTest();
		Emulator.sleep(200);
		assertEquals(gold + 5000, GameCanvas.gold);
		assertEquals(1, GameCanvas.progress[3]);
		assertEquals(0, GameCanvas.scene.state);
		assertEquals(320, Emulator.unit(0).stats.currentHp);
	}

	@Test
	public void d_unpaidReviveGivesUpThenDefeatPageGameOverAndTitle() {
		fall();
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(7, game.dialog2.msgIndex); // the unlimited revive offer
		// Declining the offer leads to the same defeat page as the type-2 loss.
		game.dialog2.keyPressed(Emulator.RIGHT_SOFT);
		Emulator.sleep(200);
		assertEquals(8, GameCanvas.scene.state);
		assertEquals(4, GameCanvas.scene.rewardStage);
		assertEquals(3, GameCanvas.scene.battlePhase);
		Emulator.press(Emulator.FIRE);
		// From the defeat page, state 13 and then 4 follow; e waits for the title screen from
		// here.
		Emulator.waitState(13);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(4);
	}

	@Test
	public void e_cancelAtTheRevivePromptEndsTheGameAndTheTitleTuneReplacesTheMapTune() {
		Emulator.waitTitle();
		Emulator.go(Emulator.FIRE, 10); // a new game, with the map tune
		Emulator.finishScripts();
		talk(288, 80);
		fall();
		// Cancelling at the prompt itself, before any offer, also goes to the defeat page.
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(4, GameCanvas.scene.rewardStage);
		Emulator.go(Emulator.FIRE, 13);
		Emulator.go(Emulator.FIRE, 4);
		assertEquals("the title tune", Player.STARTED, GameCanvas.audioPlayers[0].getState());
		assertTrue("the map tune stopped", GameCanvas.audioPlayers[1].getState() != Player.STARTED);
	}

	/** 云飞 at 1 HP attacks; the bandit's hit fells him and the revive prompt shows. */
	private static void fall() {
		Emulator.unit(0).stats.currentHp = 1;
		play("FF");
		assertEquals(10, GameCanvas.scene.state);
		assertEquals(0, GameCanvas.scene.battlePhase);
	}

	/** Talks to the one standing above (x, y) and pages the dialog until the battle is loaded. */
	private static void talk(int x, int y) {
		Emulator.placeLeader(x, y);
		Emulator.press(Emulator.KEY_5);
		// Pages at most 20 times while a message box is open, so a dialog that never closes cannot
		// hang the test.
		for (int i = 0; i < 20 && GameCanvas.messageOpen; i++) {
			Emulator.press(Emulator.KEY_5);
		}
		Emulator.waitState(28);
		assertEquals(0, GameCanvas.scene.state);
	}

	/** F fire, R right; returns the top message after the keys, once the round has ended. */
	private static String play(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			Emulator.press(keys.charAt(i) == 'F' ? Emulator.FIRE : Emulator.RIGHT);
		}
		// Read right after the last key, before the round plays out, so it is the answer to the
		// command and not the round's later text.
		String message = GameCanvas.scene.message;
		// State 1 lasts while the round plays out; any other state means it has ended.
		Emulator.waitFor("the round to end", () -> GameCanvas.scene.state != 1);
		Emulator.sleep(100);
		return message;
	}
}
