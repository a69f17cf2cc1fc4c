/*
 * Reads a binary sprite definition in load, then draws frames and steps animations, so load must
 * run before any other method. Parts are five shorts each: atlas index, source x, source y, width
 * and height. Each cell is a list of four-short placements holding a transform, a part index and x
 * and y offsets. Each sequence is a list of (cell, duration) pairs. advance mutates a caller-owned
 * int[4] holding the current cell, sequence, position and tick counter, and draw blits every
 * placement of a cell from the atlases.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private short[] frameParts;
	private short[][] frameCells;
	private short[][] frameSeq;
	private short[][] cellXs;
	private short[][] cellYs;

	private byte[] seqLengths;

	public byte[] seqParams;

	public int flags;

	public int[] atlasIds;

	public final void load(DataInputStream dis) throws Exception {
		flags = dis.readInt();
		// Header fields. Each *ValueType value sets how wide later fields are for readValue.
		// partCount, cellCount and seqCount are unsigned shorts and atlasCount is an unsigned byte.
		int partValueType = readValue(dis, 0, true);
		int partCount = readValue(dis, 1, true);
		int boxValueType = readValue(dis, 0, true);
		int cellCount = readValue(dis, 1, true);
		int placementValueType = readValue(dis, 0, true);
		int seqCellValueType = readValue(dis, 0, true);
		int seqCount = readValue(dis, 1, true);
		int motionValueType = readValue(dis, 0, true);
		int atlasCount = readValue(dis, 0, true);
		atlasIds = new int[atlasCount];

		for (int i = 0; i < atlasCount; i++) {
			atlasIds[i] = dis.readUnsignedShort();
		}

		frameParts = new short[partCount * 5];

		for (int i = 0; i < partCount * 5; i++) {
			frameParts[i] = (short) readValue(dis, partValueType, true);
		}

		frameCells = new short[cellCount][];
		cellXs = new short[cellCount][];
		cellYs = new short[cellCount][];

		for (int i = 0; i < cellCount; i++) {
			int boxFlags = readValue(dis, 0, false);
			cellXs[i] = new short[4];
			cellYs[i] = new short[4];

			// The shift keeps bits 4 and above, so any set high bit enables the four x values;
			// otherwise they stay zero.
			if (((boxFlags >> 4) & 0xff) > 0) {
				for (int j = 0; j < 4; j++) {
					cellXs[i][j] = (short) readValue(dis, boxValueType, false);
				}
			}
			if ((boxFlags & 0xf) > 0) {
				for (int j = 0; j < 4; j++) {
					cellYs[i][j] = (short) readValue(dis, boxValueType, false);
				}
			}
			// The first value of each four-value placement is read as an unsigned byte because
			// draw masks it as transform bits; the other three are signed.
			int placementCount = readValue(dis, 1, true);
			frameCells[i] = new short[4 * placementCount];

			for (int j = 0; j < placementCount * 4; j++) {
				if (j % 4 == 0) {
					frameCells[i][j] = (short) readValue(dis, 0, true);
				} else {
					frameCells[i][j] = (short) readValue(dis, placementValueType, false);
				}
			}
		}

		frameSeq = new short[seqCount][];
		seqLengths = new byte[seqCount];
		seqParams = new byte[seqCount * 5];

		for (int i = 0; i < seqCount; i++) {
			int len = readValue(dis, 1, false);
			seqLengths[i] = (byte) len;
			frameSeq[i] = new short[len * 2];

			for (int j = 0; j < len; j++) {
				frameSeq[i][j * 2] = (short) readValue(dis, seqCellValueType, false);
				frameSeq[i][j * 2 + 1] = (short) readValue(dis, 0, false);
			}

			// The high nibble is always stored in the first slot; the four remaining slots are
			// read only when the low nibble is nonzero and stay zero otherwise.
			int motionFlags = readValue(dis, 0, false);
			seqParams[i * 5 + 0] = (byte) ((motionFlags & 0xf0) >> 4);

			if ((motionFlags & 0xf) != 0) {
				for (int j = 1; j < 5; j++) {
					seqParams[i * 5 + j] = (byte) readValue(dis, motionValueType, false);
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
			// readInt is signed regardless of isUnsigned.
			return dis.readInt();
		}
	}

	public final int getFrame(int seq, int index) {
		// The stored cell id is masked to 0–255.
		return frameSeq[seq][index << 1] & 0xff;
	}

	/**
	 * Each call adds one tick, and the entry changes only when the tick count reaches that entry's
	 * duration. For example, with duration 3, ticks 1 and 2 return false and tick 3 moves on. Past
	 * the last entry, looping wraps to 0; otherwise the position stays on the last entry and true
	 * is returned each time its duration elapses again.
	 */
	public final boolean advance(int[] anim, boolean loop) {
		anim[3]++;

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
		short[] placements = frameCells[frame];
		boolean flipX = hFlip;
		boolean flipY = vFlip;
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		for (int i = 0; i < placements.length; i += 4) {
			int partIdx = placements[i + 1] * 5;
			int transform = placements[i] & 0xff;
			short atlasIdx = frameParts[partIdx];
			short srcX = frameParts[partIdx + 1];
			short srcY = frameParts[partIdx + 2];
			short srcW = frameParts[partIdx + 3];
			short srcH = frameParts[partIdx + 4];
			flipX = hFlip ^ ((transform & 1) != 0);
			flipY = vFlip ^ ((transform & 2) != 0);
			boolean swapDims = (transform & 4) != 0;
			// When the whole sprite is flipped, offsets are mirrored around x or y. For example,
			// with hFlip, offset 10 and width 8, destX becomes x-10 and then x-18 below, so the
			// part covers x-18..x-10, mirroring x+10..x+18.
			int destX = hFlip ? x - placements[i + 2] : x + placements[i + 2];
			int destY = vFlip ? y - placements[i + 3] : y + placements[i + 3];
			short displayW = swapDims ? srcH : srcW;
			short displayH = swapDims ? srcW : srcH;
			destX -= (flipX ^ swapDims) ? displayW : 0;
			destY -= flipY ? displayH : 0;
			// Culling tests against a rectangle at the origin with the clip's width and height.
			if (FrameSequence.rectsOverlap(destX, destY, displayW, displayH, 0, 0, clipW, clipH)) {
				int transformMode;
				int pivot;

				if (swapDims) {
					transformMode = (flipX ? 0 : 1) + (flipY ? 2 : 0);
					pivot = 4;
				} else {
					transformMode = (flipX ? 2 : 0);
					pivot = (flipY ? 1 : 0);
				}

				// transformMode and pivot are summed into a single code for
				// GameCanvas.drawImageAnchored.
				GameCanvas.drawImageAnchored(g, atlases[atlasIdx], srcX, srcY, srcW, srcH, transformMode + pivot, destX, destY, 0);
			}
		}

	}

	public final short getOffset(int cell, int dir, boolean hFlipped) {
		if (hFlipped) {
			// Entries 0 and 2 swap places and are negated. For example, values -5 and 10 come back
			// as -10 and 5, so the smaller value stays in entry 0.
			return dir == 0 ? (short) (-cellYs[cell][2]) : (dir == 2 ? (short) (-cellYs[cell][0]) : cellYs[cell][dir]);
		} else {
			return cellYs[cell][dir];
		}
	}
}
