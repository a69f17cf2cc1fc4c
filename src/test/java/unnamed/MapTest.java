package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

	@Test
	public void newGameStartsOnMapZeroWithOneLevelOneHero() {
		Emulator.newGame();
		assertEquals(0, GameCanvas.frameCount);
		assertEquals(0, GameCanvas.gold);
		assertTrue(GameCanvas.cells[0].acted);
		assertEquals(1, GameCanvas.cells[0].level);
		assertTrue(!GameCanvas.cells[1].acted && !GameCanvas.cells[2].acted);
	}
}
