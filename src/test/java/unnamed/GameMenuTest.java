/*
 * Opens the game menu over map 0 with sound on and checks a sequence of behaviours in name order,
 * each test starting where the last one left the game. Opening the menu freezes the actors and
 * stops the music, and closing it resumes both. The cursor stays within rows 0 to 5. The sound and
 * help rows work. The title row shows a loading screen and leads to a new game that has no bag
 * from before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu (state 12) over map 0, with sound on; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {

	private static GameCanvas game;

	@BeforeClass
	public static void newGameWithSound() {
		game = canvas();
		waitState(2);
		// Answering the sound prompt with the left soft key turns sound on, so the music checks
		// have a tune to test.
		go(LEFT_SOFT, 4);
		waitTitle();
		go(FIRE, 10);
		finishScripts();
	}

	@Test
	public void a_leftSoftKeyOpensTheMenuOverAFrozenMapAndRightSoftKeyResumesIt() {
		Unit elder = elder();
		assertTrue(animates(elder) && musicPlays());
		go(LEFT_SOFT, 12);
		assertTrue(GameCanvas.inMenuMode);
		assertFalse("actors freeze", animates(elder));
		assertFalse("the music stops", musicPlays());
		// UP at row 0 stays at 0, and seven downs stop at 5: the cursor is held at the ends
		// instead of wrapping.
		press(UP);
		assertEquals(0, GameCanvas.gameMenuCursor);
		for (int i = 0; i < 7; i++) {
			press(DOWN);
		}
		assertEquals(5, GameCanvas.gameMenuCursor);
		for (int i = 0; i < 5; i++) {
			press(UP);
		}
		assertEquals(0, GameCanvas.gameMenuCursor);
		go(RIGHT_SOFT, 10);
		assertFalse(GameCanvas.inMenuMode);
		assertTrue(animates(elder) && musicPlays());
	}

	@Test
	public void b_soundRowHelpRowAndBackToTheGameRow() {
		openMenuRow(2);
		// The first fire on row 2 turns sound off; the second, below, turns it back on.
		press(FIRE);
		assertFalse(GameCanvas.soundOn);
		press(UP);
		go(FIRE, 10); // row 1: back to the game
		assertFalse("music stays off", musicPlays());
		openMenuRow(2);
		press(FIRE);
		assertTrue(GameCanvas.soundOn);
		// Sound is on again, but no music plays until the menu closes.
		assertFalse("no music while the menu is open", musicPlays());
		press(DOWN);
		go(FIRE, 6);
		assertTrue(GameCanvas.pageLines.length > 0 && GameCanvas.pageLines[0].startsWith("【帮助】"));
		go(RIGHT_SOFT, 12);
		go(RIGHT_SOFT, 10);
		assertTrue(musicPlays());
	}

	@Test
	public void c_titleRowShowsTheLoadingScreenThenTheTitleWithOnlyItsTune() {
		openMenuRow(4);
		// The key is held while polling every 1 ms for loading together with hasLoadingScreen, so
		// a short loading screen is not missed.
		game.keyPressed(FIRE);
		boolean loadingScreen = false;
		for (int i = 0; i < 2000 && !loadingScreen; i++) {
			loadingScreen = game.loading && game.hasLoadingScreen;
			sleep(1);
		}
		game.keyReleased(FIRE);
		assertTrue("the loading screen shows", loadingScreen);
		waitState(4);
		assertFalse(GameCanvas.inMenuMode);
		assertEquals(0, GameCanvas.currentSoundId);
		assertTrue("the title tune plays", musicPlays());
		// closeGameMenu resumes the map tune; entering the title stops it
		assertFalse("the map tune has stopped", GameCanvas.audioPlayers[1].getState() == Player.STARTED);
	}

	/** A new game after the menu's title row starts without the bag of the game left. */
	@Test
	public void d_aNewGameAfterTheTitleRowStartsWithAnEmptyBag() {
		waitTitle();
		// Put straight into the bag at the title; the new game must empty it.
		GameCanvas.inventory.addById(13); // as a script's give-item does, had it run before
		go(FIRE, 10);
		finishScripts();
		assertEquals(0, GameCanvas.gold);
		assertEquals("the bag of the earlier game is gone", 0, GameCanvas.inventory.count);
	}

	private static void openMenuRow(int row) {
		go(LEFT_SOFT, 12);
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		// Confirms the menu opened at row 0 and the downs were all taken.
		assertEquals(row, GameCanvas.gameMenuCursor);
	}

	private static Unit elder() {
		for (int i = 0; i < GameCanvas.actorCount; i++) {
			Unit u = GameCanvas.actors[i];
			if (u.kind == 67 && u.posX == 192 && u.posY == 144) {
				return u;
			}
		}
		throw new AssertionError("no elder at (192,144)");
	}

	/** Whether the unit's animation cell changes within 1 s (its two cells last 8 ticks each). */
	private static boolean animates(Unit u) {
		// Samples the current cell, then checks it ten times, 100 ms apart.
		int first = u.getFrame();
		for (int i = 0; i < 10; i++) {
			sleep(100);
			if (u.getFrame() != first) {
				return true;
			}
		}
		return false;
	}

	private static boolean musicPlays() {
		// Waits 200 ms so a start or stop has taken effect. Returns false when no tune is set (id
		// below 0) or no players exist.
		sleep(200);
		int id = GameCanvas.currentSoundId;
		return id >= 0 && GameCanvas.audioPlayers != null && GameCanvas.audioPlayers[id] != null
				&& GameCanvas.audioPlayers[id].getState() == Player.STARTED;
	}
}
