/*
 * Tests the two story gates that need payment, reached through doors on map 1, on games that share
 * the static state. In test a the cave gate on map 6 is cancelled, and the game returns to the
 * title and drops the map. Test b then starts a new game from that title, pays at the temple gate
 * on map 11 and checks that play goes on there with no new offer. throughDoor first gets to map 1
 * through the north gate of map 0, then keeps trying the door until dialog2 shows, and returns the
 * msgIndex it was opened with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 4-SMS story gates on maps 6 and 11, reached from map 1's doors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsGateTest {

	private static GameCanvas game;

	@BeforeClass
	public static void toMap() {
		game = Emulator.newGame();
	}

	@Test
	public void a_caveGateUnpaidReturnsToTheTitleAndUnloadsTheMap() {
		assertEquals(8, throughDoor(48, 6));
		// At the gate scriptVars[110] equals scriptVars[1]; test b checks scriptVars[122] the same
		// way.
		assertEquals(GameCanvas.scriptVars[1], GameCanvas.scriptVars[110]);
		Emulator.answer(Emulator.RIGHT_SOFT);
		// After the cancel the game reaches state 4 with no leader, no tile layers and no actors.
		Emulator.waitState(4);
		assertNull(Unit.leader);
		assertNull(GameCanvas.tileLayers);
		assertEquals(0, GameCanvas.actorCount);
	}

	@Test
	public void b_templeGatePaidLetsPlayGoOnAndIsNotAskedAgain() {
		Emulator.waitTitle();
		Emulator.press(Emulator.FIRE); // a new game from the title
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertEquals(13, throughDoor(208, 11));
		assertEquals(GameCanvas.scriptVars[1], GameCanvas.scriptVars[122]);
		Emulator.answer(Emulator.PAID);
		Emulator.sleep(1000); // the map checks the gate on every frame
		assertTrue(game.isShown());
		// After the paid answer the game screen is shown again and dialog2 is in state 3.
		assertEquals(3, game.dialog2.state);
		Emulator.finishScripts();
		int y = Unit.leader.posY;
		Emulator.press(Emulator.DOWN);
		// A DOWN that moves the leader shows the map takes keys again, and the dialog has not come
		// back.
		assertTrue("the leader walks on", Unit.leader.posY > y);
		assertEquals(10, game.currentState);
		assertEquals(11, GameCanvas.currentMap);
		assertFalse(game.dialog2.isShown());
	}

	/** From map 0 through the north gate to map 1, then through the door at x; the offer shown. */
	private static int throughDoor(int x, int map) {
		// Up to 20 tries; the leader is placed again only when no script runs, so a script that is
		// moving it is left alone.
		for (int i = 0; i < 20 && GameCanvas.currentMap != 1; i++) {
			if (!GameCanvas.scriptRunning) {
				Emulator.placeLeader(192, 40); // in the north gate
			}
			Emulator.press(Emulator.UP);
		}
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertNotNull(Unit.leader);
		// UP walks into the door and 5 moves any dialog on, until the gate's offer shows or 20
		// tries run out.
		for (int i = 0; i < 20 && !game.dialog2.isShown(); i++) {
			if (!GameCanvas.scriptRunning && GameCanvas.currentMap == 1) {
				Emulator.placeLeader(x, 100); // at the door
			}
			Emulator.press(Emulator.UP);
			Emulator.press(Emulator.KEY_5);
		}
		assertEquals(map, GameCanvas.currentMap);
		assertTrue(game.dialog2.isShown());
		return game.dialog2.msgIndex;
	}

}
