/*
 * Holds two independent checks. A new game starts on map 0 with no gold and only 云飞, at level 1,
 * in the party. Sprite.draw decides whether a turned part is drawn from the part's turned size,
 * not its stored size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {

	@Test
	public void newGameStartsOnMapZeroWithOneLevelOneHero() {
		Emulator.newGame();
		assertEquals(0, GameCanvas.currentMap);
		assertEquals(0, GameCanvas.gold);
		assertTrue(GameCanvas.party[0].inParty);
		assertEquals(1, GameCanvas.party[0].level);
		assertTrue(!GameCanvas.party[1].inParty && !GameCanvas.party[2].inParty);
	}

	@Test
	public void aTurnedPartIsDrawnWhereItsTurnedSizeReachesIntoTheView() throws Exception {
		// Starts the emulator so the MIDP Image and Graphics classes have their implementation
		// before images are made.
		Emulator.canvas();
		// one part (atlas 0, 10 wide, 40 high) placed once with transform 4, and no sequences
		byte[] data = { 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0,
				0, 0, 0, 10, 40, 0, 0, 1, 4, 0, 0, 0 };
		Sprite sprite = new Sprite();
		sprite.load(new DataInputStream(new ByteArrayInputStream(data)));
		Image atlas = Image.createImage(10, 40);
		Graphics a = atlas.getGraphics();
		a.setColor(0xff0000);
		a.fillRect(0, 0, 10, 40);
		Image view = Image.createImage(40, 40);
		// turned, the part is 40 wide and lies at x -20..19: its right half is in the view
		sprite.draw(view.getGraphics(), new Image[] { atlas }, 20, 0, 0, false, false);
		int[] pixel = new int[1];
		// Pixel (5, 5) lies in the view's left half, which only the turned part covers.
		view.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// getRGB returns ARGB, so the alpha byte is masked off before comparing.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}
