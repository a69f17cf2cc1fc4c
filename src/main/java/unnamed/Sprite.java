package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite read from a binary stream: parts are atlas rectangles, cells place parts, and
 * sequences list timed cell indices.
 */
public final class Sprite {
	private short[] frameParts;
	private short[][] frameCells;
	private short[][] frameSeq;
	private short[][] cellXs;
	private short[][] cellYs;

	private byte[] seqLengths;

	public byte[] seqParams;

	public int version;

	public int[] entryIds;

	public final void load(DataInputStream dis) throws Exception {
		version = dis.readInt();
		// Header fields. Each *_type value sets how wide later fields are for readValue. nframe,
		// ncord and nseq are unsigned shorts and nkey is an unsigned byte.
		int file_frame_type = readValue(dis, 0, true);
		int nframe = readValue(dis, 1, true);
		int cord_type = readValue(dis, 0, true);
		int ncord = readValue(dis, 1, true);
		int cordtag_type = readValue(dis, 0, true);
		int seqcord_type = readValue(dis, 0, true);
		int nseq = readValue(dis, 1, true);
		int keyt = readValue(dis, 0, true);
		int nkey = readValue(dis, 0, true);
		entryIds = new int[nkey];

		for (int i = 0; i < nkey; i++) {
			entryIds[i] = dis.readUnsignedShort();
		}

		// Each part has five values in the order draw reads them: atlas index, source x, source y,
		// width, height.
		frameParts = new short[nframe * 5];

		for (int i = 0; i < nframe * 5; i++) {
			frameParts[i] = (short) readValue(dis, file_frame_type, true);
		}

		frameCells = new short[ncord][];
		cellXs = new short[ncord][];
		cellYs = new short[ncord][];

		for (int i = 0; i < ncord; i++) {
			int tmp = readValue(dis, 0, false);
			cellXs[i] = new short[4];
			cellYs[i] = new short[4];

			// In the flag byte, a nonzero high part means four X values follow and a nonzero low
			// nibble means four Y values follow. A set that is absent stays zero.
			if (((tmp >> 4) & 0xff) > 0) {
				for (int j = 0; j < 4; j++) {
					cellXs[i][j] = (short) readValue(dis, cord_type, false);
				}
			}
			if ((tmp & 0xf) > 0) {
				for (int j = 0; j < 4; j++) {
					cellYs[i][j] = (short) readValue(dis, cord_type, false);
				}
			}
			int nphrase = 0;
			nphrase = readValue(dis, 1, true);
			// Each placement has four values: transform bits, part index, x offset, y offset.
			frameCells[i] = new short[4 * nphrase];

			for (int j = 0; j < nphrase * 4; j++) {
				if (j % 4 == 0) {
					frameCells[i][j] = (short) readValue(dis, 0, true);
				} else {
					frameCells[i][j] = (short) readValue(dis, cordtag_type, false);
				}
			}
		}

		frameSeq = new short[nseq][];
		seqLengths = new byte[nseq];
		seqParams = new byte[nseq * 5];

		for (int i = 0; i < nseq; i++) {
			// Each entry is a pair of cell index and hold time in ticks.
			int len = readValue(dis, 1, false);
			seqLengths[i] = (byte) len;
			frameSeq[i] = new short[len * 2];

			for (int j = 0; j < len; j++) {
				frameSeq[i][j * 2] = (short) readValue(dis, seqcord_type, false);
				frameSeq[i][j * 2 + 1] = (short) readValue(dis, 0, false);
			}

			int tmp = readValue(dis, 0, false);
			// The high nibble is always kept. The four further values are read only when the low
			// nibble is nonzero, and otherwise stay zero.
			seqParams[i * 5 + 0] = (byte) ((tmp & 0xf0) >> 4);

			if ((tmp & 0xf) != 0) {
				for (int j = 1; j < 5; j++) {
					seqParams[i * 5 + j] = (byte) readValue(dis, keyt, false);
				}
			}
		}

	}

	// type 0 reads a byte, type 1 a short, any other type an int
	private static int readValue(DataInputStream dis, int type, boolean isUnsigned) throws IOException {
		if (type == 0) {
			return isUnsigned ? dis.readUnsignedByte() : dis.readByte();
		} else if (type == 1) {
			return isUnsigned ? dis.readUnsignedShort() : dis.readShort();
		} else {
			return dis.readInt();
		}
	}

	public final int getFrame(int seq, int index) {
		// The mask reads the stored index as 0..255, so a stored -1 gives 255.
		int frameIndex = frameSeq[seq][index << 1] & 0xff;
		return frameIndex;
	}

	/**
	 * anim holds the current cell, sequence, position and tick count. Returns true when stepping
	 * past the last entry. Without loop it stays on the last entry and returns true again each
	 * time that entry's time elapses.
	 */
	public final boolean advance(int[] anim, boolean loop) {
		anim[3]++;

		// A hold time of 0 or 1 advances on every call.
		if (anim[3] < frameSeq[anim[1]][(anim[2] << 1) + 1]) {
			return false;
		}

		anim[2]++;
		boolean ended = false;

		if (anim[2] > seqLengths[anim[1]] - 1) {
			if (loop) {
				anim[2] = 0;
			} else {
				anim[2]--;
			}

			ended = true;
		}

		anim[0] = getFrame(anim[1], anim[2]);
		anim[3] = 0;
		return ended;
	}

	public final void draw(Graphics g, Image[] atlases, int x, int y, int frame, boolean hFlip, boolean vFlip) {
		short[] phrase = frameCells[frame];
		boolean flipX = hFlip;
		boolean flipY = vFlip;
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = 0; i < phrase.length; i += 4) {
			int partIdx = phrase[i + 1] * 5;
			int transform = phrase[i] & 0xff;
			short atlasIdx = frameParts[partIdx];
			short srcX = frameParts[partIdx + 1];
			short srcY = frameParts[partIdx + 2];
			short srcW = frameParts[partIdx + 3];
			short srcH = frameParts[partIdx + 4];
			// Part transform bits: 1 flips X, 2 flips Y, 4 swaps width and height. Sprite-level
			// flips combine with them by XOR.
			flipX = hFlip ^ ((transform & 1) != 0);
			flipY = vFlip ^ ((transform & 2) != 0);
			boolean swapDims = (transform & 4) != 0;
			// A sprite flip mirrors the offset around the anchor. For example, x 50 with offset 10
			// gives 40 when flipped.
			int destX = hFlip ? x - phrase[i + 2] : x + phrase[i + 2];
			int destY = vFlip ? y - phrase[i + 3] : y + phrase[i + 3];
			short displayW = swapDims ? srcH : srcW;
			short displayH = swapDims ? srcW : srcH;
			// Shift back by the drawn width so the part lies on the mirrored side of its anchor.
			destX -= (flipX ^ swapDims) ? displayW : 0;
			destY -= flipY ? displayH : 0;
			if (FrameSequence.rectsOverlap(destX, destY, displayW, displayH, 0, 0, clipW, clipH)) {
				int transformMode;
				int pivot;

				if (swapDims) {
					// The sum is 0..3 without swap and 4..7 with swap, following the numbering of
					// the MIDP Sprite transform constants.
					transformMode = (flipX ? 0 : 1) + (flipY ? 2 : 0);
					pivot = 4;
				} else {
					transformMode = (flipX ? 2 : 0);
					pivot = (flipY ? 1 : 0);
				}

				GameCanvas.drawImageAnchored(g, atlases[atlasIdx], srcX, srcY, srcW, srcH, transformMode + pivot, destX, destY, 0);
			}
		}

	}

	/**
	 * With a horizontal flip, directions 0 and 2 trade places and change sign, while 1 and 3 pass
	 * through unchanged.
	 */
	public final short getOffset(int cordIdx, int dir, boolean hFlipped) {
		if (hFlipped) {
			return dir == 0 ? (short) (-cellYs[cordIdx][2]) : (dir == 2 ? (short) (-cellYs[cordIdx][0]) : cellYs[cordIdx][dir]);
		} else {
			return cellYs[cordIdx][dir];
		}
	}
}
