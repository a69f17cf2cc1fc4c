/*
 * Couples an on-screen position with a cursor into a Sprite's animation tables. setSequence picks
 * a sequence and its first cell, update steps the cursor once per tick through Sprite.advance, and
 * the draw methods pass the current or a given cell, plus the frames atlas, to Sprite.draw. The
 * anim array is the only playback state, so getFrame and getSequence read it directly. The two
 * static overlap tests differ only in how they treat touching edges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position and animation state of a drawn object. The animation data is a Sprite (frameTable) and
 * its atlas images (frames). The playback state is kept in the layout that Sprite.advance expects.
 */
public class FrameSequence {
	public int posX;
	// Drawn y. jumpSpeed moves it, while groundY stays on the ground line.
	public int posY;
	public int groundY;

	public Sprite frameTable;
	public Image[] frames;

	// True for the update in which the sequence stepped past its last entry.
	public boolean finished;
	public boolean looping = true;
	// While set, update does not advance the animation.
	public boolean locked;

	// current cell, sequence, position in the sequence, ticks spent on that position
	private final int[] anim = new int[4];

	/**
	 * Starts sequence seq at its first entry. Without restart, a call for the sequence that is
	 * already playing changes nothing.
	 */
	public final void setSequence(int seq, boolean restart, boolean loop) {
		// Only the sequence number is compared, so asking again for a finished non-looping
		// sequence does not restart it, and the loop flag passed in is ignored.
		if (!restart && seq == anim[1]) {
			return;
		}

		anim[1] = seq;
		anim[2] = 0;
		anim[3] = 0;
		// Without a Sprite there is no cell to look up, so cell 0 is used until frameTable is set.
		anim[0] = frameTable != null ? frameTable.getFrame(seq, 0) : 0;
		finished = false;
		looping = loop;
	}

	public final void reset() {
		// Also returns to sequence 0, but keeps looping and locked as they were.
		for (int i = 0; i < anim.length; i++) {
			anim[i] = 0;
		}

		finished = false;
	}

	// the sequence being played
	public final int getSequence() {
		return anim[1];
	}

	// the cell shown now, an index into the Sprite's cells
	public final int getFrame() {
		return anim[0];
	}

	/**
	 * Advances the animation by one tick. finished reports whether this tick passed the end of the
	 * sequence; a locked object or one without animation data keeps its state.
	 */
	public final void update() {
		if (locked || frameTable == null) {
			return;
		}

		finished = frameTable.advance(anim, looping);
	}

	public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY) {
		draw(g, x, y, anim[0], flipX, flipY);
	}

	// Draws the given cell instead of the current one.
	public final void draw(Graphics g, int x, int y, int cell, boolean flipX, boolean flipY) {
		if (frameTable != null) {
			frameTable.draw(g, frames, x, y, cell, flipX, flipY);
		}
	}

	/**
	 * Boxes given as left, top, right, bottom. Edges count as inside, so boxes that only touch
	 * overlap, and a box of zero size hits any box that contains its point.
	 */
	public static boolean checkHit(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
		// Example: (0, 0, 10, 10) and (10, 5, 20, 8) overlap because 10 <= 10 holds on both x
		// tests.
		return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
	}

	/**
	 * Rectangles given as x, y, width, height. Rectangles that only touch do not overlap, so a part
	 * lying just beside the clip is skipped.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Example: (0, 0, 10, 10) and (10, 0, 5, 5) do not overlap, since 10 < 10 fails.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}
