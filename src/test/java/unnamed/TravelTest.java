/*
 * Travels through one new game across maps 0 and 1, with the tests run in name order. They share
 * the canvas, the chest index and wherever the leader was left. a holds RIGHT into the cutscene
 * trigger and skips the cutscene; b opens the map 0 chest and goes north; c comes back south and
 * checks the chest and the intro; d goes north again, and the hermit's ending (state 14) returns
 * to the title with FIRE. walkThroughGate holds a direction until the gate's loading screen with
 * its tip shows, then waits for the map (state 10).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cutscene on map 0, the gates between maps 0 and 1, and the hermit's ending screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TravelTest {

	private static GameCanvas game;
	/**
	 * This is the actors index of the opened chest; b sets it and c reads it after map 0 loads
	 * again.
	 */
	private static int chest;

	@Test
	public void a_cutscenePlaysTheCameraFollowsAndRightSoftKeySkipsIt() {
		game = Emulator.newGame();
		Unit messenger = Emulator.actorAt(352, 40);
		// Flag 16 is set on the messenger before the trigger, cleared while the cutscene plays,
		// and set again afterwards.
		assertTrue(messenger.hasFlag(16));
		// keyPressed is used instead of press so the key stays held until the cutscene starts.
		game.keyPressed(Emulator.RIGHT); // into the trigger at (352,408)
		Emulator.waitFor("the cutscene", () -> GameCanvas.cutscenePlaying);
		game.keyReleased(Emulator.RIGHT);
		assertFalse(messenger.hasFlag(16));
		assertSame(messenger, GameCanvas.cameraTarget);
		Emulator.waitFor("it plays", () -> messenger.posY > 240);
		assertTrue(GameCanvas.cutscenePlaying);
		// The expected camera Y is the messenger's Y minus 160, capped at mapPixelH - 321, and may
		// be off by up to 20 px; for example, posY 250 gives 90 on a map taller than 411 px.
		assertEquals("the camera follows", Math.min(messenger.posY - 160, GameCanvas.mapPixelH - 321), GameCanvas.cameraY, 20);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the skip", () -> !GameCanvas.cutscenePlaying);
		// The skip moves the messenger straight to Y 368 instead of letting it walk there.
		assertEquals("at its last key", 368, messenger.posY);
		Emulator.waitFor("the script after it", () -> GameCanvas.messageOpen);
		assertEquals("[信使]", GameCanvas.speakerName);
		assertSame(Unit.leader, GameCanvas.cameraTarget);
		assertEquals("the key did not open the mall", 10, game.currentState);
		Emulator.finishScripts();
		// The trigger actor at (352, 408) also carries flag 16 once the scripts are done.
		assertTrue(messenger.hasFlag(16) && Emulator.actorAt(352, 408).hasFlag(16));
	}

	@Test
	public void b_northGateLoadsMapOneAtItsEntryPoint() {
		// The chest sits 24 px above this spot, at (344, 72), and KEY_5 opens it.
		Emulator.placeLeader(344, 96);
		Emulator.press(Emulator.KEY_5);
		Emulator.finishScripts();
		chest = Emulator.actorAt(344, 72).index;
		assertTrue(GameCanvas.actors[chest].hasFlag(16));
		walkThroughGate(192, 64, Emulator.UP);
		assertEquals(1, GameCanvas.currentMap);
		assertEquals(128, Unit.leader.posX);
		assertEquals(330, Unit.leader.posY);
		// After map 0 is left, hiddenActors[0] holds exactly this chest's index.
		assertArrayEquals("the opened chest of map 0", new int[] { chest }, GameCanvas.hiddenActors[0]);
		Emulator.finishScripts();
	}

	@Test
	public void c_southGateReturnsToMapZeroWithTheChestStillOpen() {
		walkThroughGate(128, 330, Emulator.DOWN);
		assertEquals(0, GameCanvas.currentMap);
		assertTrue(GameCanvas.actors[chest].hasFlag(16));
		// the intro fades in and ends (op 7): the new game's welcome does not run again
		Emulator.waitFor("the intro", () -> !GameCanvas.clearScreen && !GameCanvas.scriptRunning);
		assertFalse(GameCanvas.messageOpen);
		// The leader arrives 8 px below the spot where the north gate walk started.
		assertEquals(192, Unit.leader.posX);
		assertEquals(72, Unit.leader.posY);
	}

	@Test
	public void d_hermitShowsTheEndingAndFireReturnsToTheTitle() {
		walkThroughGate(192, 64, Emulator.UP);
		Emulator.finishScripts();
		// This stands the leader in front of the hermit for the talk.
		Emulator.placeLeader(128, 80);
		Emulator.press(Emulator.KEY_5);
		Emulator.finishScripts();
		Emulator.waitState(14);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(4);
	}

	/** Walks from (x, y) until a gate starts the loading screen, then waits for the map. */
	private static void walkThroughGate(int x, int y, int key) {
		Emulator.placeLeader(x, y);
		// The key is held so the leader keeps walking into the gate, and released once loading
		// starts so it does not walk on after arriving.
		game.keyPressed(key);
		Emulator.waitFor("the loading screen with a tip", () -> game.loading && game.hasLoadingScreen && game.loadingTipLines != null);
		game.keyReleased(key);
		Emulator.waitState(10);
	}
}
