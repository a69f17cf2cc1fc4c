/*
 * Starts at the sound prompt of the MIDlet that Emulator.canvas returns, with the tests run in
 * name order on one game. a answers the prompt with sound on, and that choice carries on for the
 * rest of the class. b starts the game from the title, walks up until the stele stops the hero,
 * and waits for the camera to follow. c checks that walls stop the hero and that the view clamps
 * at both corners of map 0. d pauses through pauseApp and startApp and checks that only right soft
 * resumes. e ends the MIDlet from the game menu's last row and checks that the tune is closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import game.Main;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound on at the prompt, walking and the camera on map 0, pause, and the game menu's exit row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

	private static GameCanvas game;

	@Test
	public void a_leftSoftKeyTurnsSoundOnWithTheTitleTune() {
		game = Emulator.canvas();
		Emulator.waitState(2);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitState(4);
		assertTrue(GameCanvas.soundOn);
		assertEquals(0, GameCanvas.currentSoundId);
		// The title tune, player 0, is actually playing, not just selected.
		assertEquals(Player.STARTED, GameCanvas.audioPlayers[0].getState());
	}

	@Test
	public void b_holdingUpAnimatesTheHeroUntilTheSteleStopsIt() {
		// FIRE on the title's first row leads to the map (state 10).
		Emulator.waitTitle();
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.finishScripts();
		Unit hero = Unit.leader;
		game.keyPressed(Emulator.UP);
		// The hero starts at Y 400 or lower, so the condition holds after its first step up.
		Emulator.waitFor("a step", () -> hero.posY < 400);
		// Sequence 4 plays while walking up, and sequence 0 once the hero stands facing up.
		assertEquals("walking up", 4, hero.getSequence());
		// the stele at (192,264) blocks with its hit box
		walkTo(Emulator.UP, 192, 276);
		assertEquals("standing, facing up", 0, hero.getSequence());
		// When it settles, the camera's Y is the hero's Y minus 160, within 1 px.
		Emulator.waitFor("the view to follow", () -> Math.abs(GameCanvas.cameraY - (hero.posY - 160)) <= 1);
	}

	@Test
	public void c_wallsStopTheHeroAndTheViewStopsAtTheMapEdges() {
		Emulator.placeLeader(24, 24);
		// From (24, 24), LEFT stops at X 16 and then UP stops at Y 16.
		walkTo(Emulator.LEFT, 16, 24);
		walkTo(Emulator.UP, 16, 16);
		// The view cannot go below 0 at the top-left corner.
		assertView(0, 0);
		Emulator.placeLeader(356, 296);
		walkTo(Emulator.RIGHT, 364, 296);
		// At the bottom-right the view stops one 240 by 320 screen short of the map size.
		assertView(GameCanvas.mapPixelW - 240, GameCanvas.mapPixelH - 320);
	}

	@Test
	public void d_hidingTheMidletStopsTheMusicAndPausesUntilRightSoftKey() throws Exception {
		Player tune = GameCanvas.audioPlayers[GameCanvas.currentSoundId];
		assertEquals(Player.STARTED, tune.getState());
		// game.game is the MIDlet, and calling pauseApp here does what the platform does when it
		// hides the MIDlet.
		game.game.pauseApp();
		assertTrue(game.paused);
		// The tune only has to be out of STARTED; the test does not require one particular state.
		assertNotEquals(Player.STARTED, tune.getState());
		game.game.startApp();
		// Left soft is ignored while paused.
		Emulator.press(Emulator.LEFT_SOFT);
		assertTrue("the pause screen stays until the right soft key", game.paused);
		assertEquals(10, game.currentState);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the map", () -> !game.paused);
		// The wait gives a frame time to run, in case the key also reached the map.
		Emulator.sleep(200);
		assertEquals("the key only leaves the pause screen", 10, game.currentState);
	}

	@Test
	public void e_lastRowOfTheGameMenuEndsTheMidletAndClosesTheMusic() {
		// The player is kept before the MIDlet ends so that its state can still be read
		// afterwards.
		Player tune = GameCanvas.audioPlayers[GameCanvas.currentSoundId];
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitState(12);
		// Six DOWN presses from the first row reach the last row, the exit.
		for (int i = 0; i < 6; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to end", () -> Main.gameCanvas == null);
		assertEquals(Player.CLOSED, tune.getState());
	}

	/** Holds the key until the hero reaches (x, y), then checks that it stays there. */
	private static void walkTo(int key, int x, int y) {
		// The key is held until the exact spot is reached, then kept down 400 ms longer; if the
		// hero were not blocked it would move on and fail the checks after the release.
		game.keyPressed(key);
		Emulator.waitFor("the hero at " + x + "," + y, () -> Unit.leader.posX == x && Unit.leader.posY == y);
		Emulator.sleep(400);
		game.keyReleased(key);
		Emulator.sleep(150);
		assertEquals(x, Unit.leader.posX);
		assertEquals(y, Unit.leader.posY);
	}

	/** The view comes to rest at (x, y), up to 2 px short: the camera eases by halves. */
	private static void assertView(int x, int y) {
		// The view is polled every 100 ms for up to 50 polls (about 5 s) until both axes are
		// within 2 px, then given 300 ms more before the checks.
		for (int i = 0; i < 50 && (Math.abs(GameCanvas.cameraX - x) > 2 || Math.abs(GameCanvas.cameraY - y) > 2); i++) {
			Emulator.sleep(100);
		}
		Emulator.sleep(300);
		assertEquals(x, GameCanvas.cameraX, 2);
		assertEquals(y, GameCanvas.cameraY, 2);
	}
}
