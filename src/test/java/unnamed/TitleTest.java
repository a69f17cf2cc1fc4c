/*
 * Plays the title menu of one MIDlet, reached once through Emulator.toTitle, with the tests run in
 * name order. The menu keeps its index when a page returns to the title, so each test moves on
 * from where the last one stopped: 0 after a, 2 for sound, 3 for help, 4 for about and 5 to quit.
 * c and d check the page text against help.txt and check that the page scrolls. e ends the MIDlet,
 * so it has to be last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Main;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, played from the sound prompt in one MIDlet; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	private static GameCanvas game;

	@BeforeClass
	public static void toTitle() {
		game = Emulator.toTitle();
	}

	@Test
	public void a_upAndDownStayWithinTheSixItems() {
		// UP on row 0 stays on 0 rather than wrapping round.
		Emulator.press(Emulator.UP);
		assertEquals(0, game.menuIndex);
		// Seven DOWN presses from row 0 would pass six rows, so the index stops at 5.
		for (int i = 0; i < 7; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(5, game.menuIndex);
		// Five UP presses from 5 land exactly on 0.
		for (int i = 0; i < 5; i++) {
			Emulator.press(Emulator.UP);
		}
		assertEquals(0, game.menuIndex);
	}

	@Test
	public void b_soundItemTogglesMusic() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		// Sound starts off here, so the first FIRE turns it on and starts tune 0.
		assertFalse(GameCanvas.soundOn);
		Emulator.press(Emulator.FIRE);
		assertTrue(GameCanvas.soundOn);
		assertEquals(0, GameCanvas.currentSoundId);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void c_helpScrollsLineZeroAndBackReturnsToTitle() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// State 6 is the help page, and right soft returns to the title (4).
		Emulator.waitState(6);
		assertPageShows(helpLine(0));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(4);
	}

	@Test
	public void d_aboutScrollsLineOne() {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(5);
		assertPageShows(helpLine(1));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(4);
	}

	@Test
	public void e_lastItemEndsTheMidlet() {
		// d left the index on 4, so one DOWN reaches the last row.
		Emulator.press(Emulator.DOWN);
		assertEquals(5, game.menuIndex);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() {
				return Main.gameCanvas == null;
			}
		});
		// Both the MIDlet's static canvas and GameCanvas.getMain are cleared when it ends.
		assertNull(GameCanvas.getMain());
	}

	/** Line i of help.txt (UTF-16 with a byte-order mark, CR LF line ends). */
	private static String helpLine(int i) {
		try {
			java.io.InputStream in = GameCanvas.class.getResourceAsStream("/help.txt");
			// The size comes from available(), and readFully reads exactly that many bytes.
			byte[] data = new byte[in.available()];
			new java.io.DataInputStream(in).readFully(data);
			// Java's "UTF-16" charset reads the byte-order mark to pick the byte order and drops
			// it, so element i is the clean text of line i.
			return new String(data, "UTF-16").split("\r\n")[i];
		} catch (java.io.IOException e) {
			// The IOException is rethrown as an AssertionError, so the test fails without the
			// helper declaring it.
			throw new AssertionError(e);
		}
	}

	private static void assertPageShows(String text) {
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < GameCanvas.pageLines.length; i++) {
			shown.append(GameCanvas.pageLines[i]);
		}
		// The shown lines carry no ^ marks, so they are removed from the file text before the two
		// are compared.
		assertEquals(text.replace("^", ""), shown.toString());
		// The page has to move up (pageLayoutY falls) within 300 ms.
		int y = GameCanvas.pageLayoutY;
		Emulator.sleep(300);
		assertTrue("the page scrolls up", GameCanvas.pageLayoutY < y);
	}
}
