/*
 * Checks that answering the sound prompt (state 2) with RIGHT_SOFT turns sound off and leads to
 * the title, state 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void soundPromptThenSoftKeyLeadsToTitle() {
		Emulator.waitState(2);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(4);
		assertEquals(false, GameCanvas.soundOn);
	}
}
