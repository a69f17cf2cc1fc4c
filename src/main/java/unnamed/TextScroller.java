/*
 * Wraps a string into lines that fit a box, then paints them with vertical scrolling and an
 * optional scrollbar. setup must run first; it clears old lines, computes the geometry, wraps the
 * text and sizes the scrollbar thumb. scroll moves textY and scrollPos together by one line
 * height, and paint derives the first visible line from textY.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {

	public int x;
	public int y;
	public int width;
	public int height;

	public int textX;
	public int textY;
	public int lineCount;
	public int maxLineWidth;

	public String[] lines;

	public int scrollPos;
	public int thumbHeight;
	public int contentHeight;
	public int scrollStep;

	public boolean visible;
	public boolean hasBar;

	private Font font;
	private int color;
	private int charWidth;
	private int lineHeight;

	private void clearLines() {
		try {
			if (lines == null) {
				return;
			}
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
			lines = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
		}
	}

	public TextScroller() {
		lines = null;
	}

	/**
	 * maxLineWidth is rounded down to a multiple of charWidth, with 5 pixels reserved when a bar
	 * is shown, and the spare pixels are centred. For example, width 100 and charWidth 12 with a
	 * bar give 95, so maxLineWidth is 84 and textX is x+5.
	 */
	public final int setup(int x, int y, int width, int height, Font font, String text, int color, boolean visible, boolean hasBar) {
		this.clearLines();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
		this.color = color;
		textY = y + 4;
		this.visible = visible;
		this.hasBar = hasBar;
		charWidth = font.charWidth('\u5a9b');
		lineHeight = font.getHeight() + 2;
		scrollStep = lineHeight;

		if (hasBar) {
			maxLineWidth = width - 5 - (width - 5) % charWidth;
			textX = x + ((width - 5) % charWidth >> 1);
		} else {
			maxLineWidth = width - width % charWidth;
			textX = x + (width % charWidth >> 1);
		}

		lineCount = 0;
		contentHeight = 0;
		lines = wrapText(text, -1);
		lineCount += lines.length;
		// One extra line height is added. With lineHeight 16 and 5 lines, contentHeight is 96, so
		// height 64 gives a thumb of 64*64/96 = 42. Empty text gives contentHeight = lineHeight,
		// which avoids dividing by zero.
		contentHeight += (lineHeight * lines.length + lineHeight);
		thumbHeight = height * height / contentHeight;
		scrollPos = height;
		return contentHeight;
	}

	/**
	 * A maxLines of -1 never matches count, which starts at 0 and only grows, so wrapping is
	 * unlimited. A line breaks before a character that would push it past maxLineWidth.
	 */
	private String[] wrapText(String text, int maxLines) {
		Object lineArray = null;
		int textLen = text.length();
		StringBuffer buf = new StringBuffer();
		int count = 0;
		Vector v = new Vector();

		for (int i = 0; i < textLen; i++) {
			char ch;

			if ((ch = text.charAt(i)) == '\r') {
				v.addElement(buf.toString());
				buf.delete(0, buf.capacity());
				count++;
				// This skips the character after '\r' as well; the branch below skips both
				// characters with i += 2.
				i++;
			} else {
				buf.append(ch);

				if (i == textLen - 1) {
					v.addElement(buf.toString());
					buf.delete(0, buf.capacity());
					count++;
				} else if (text.charAt(i + 1) != '\r') {
					if (font.stringWidth(buf.toString()) + font.charWidth(text.charAt(i + 1)) > maxLineWidth) {
						v.addElement(buf.toString());
						buf.delete(0, buf.capacity());
						count++;
					}
				} else {
					v.addElement(buf.toString());
					buf.delete(0, buf.capacity());
					count++;
					i += 2;
				}
			}

			if (count == maxLines) {
				break;
			}
		}

		String[] lineArr = new String[count];

		for (int i = 0; i < count; i++) {
			lineArr[i] = (String) v.elementAt(i);
		}

		v.removeAllElements();
		buf.delete(0, buf.length());
		System.gc();
		return lineArr;
	}

	private int firstVisibleLine() {
		return -(textY - y - 4) / lineHeight;
	}

	private int visibleLineCount() {
		return height / lineHeight;
	}

	public final void scroll(int direction) {
		switch (direction) {
			case Canvas.UP:
				if (scrollPos > height) {
					scrollPos -= scrollStep;
					textY += scrollStep;
				}
				break;
			case Canvas.DOWN:
				if (scrollPos < contentHeight) {
					scrollPos += scrollStep;
					textY -= scrollStep;
				}
		}

	}

	public final void paint(Graphics g) {
		g.setFont(font);
		g.setClip(x, y, width, height);

		// Nothing is drawn unless visible is set.
		if (visible) {
			if (hasBar) {
				g.setColor(7838141);
				g.fillRect(x + width - 4, y, 4, height);
				g.setColor(16743936);
				int scrollTop = scrollPos * height / contentHeight;
				g.fillRect(x + width - 4, y + scrollTop - thumbHeight, 4, thumbHeight);
			}

			g.setColor(color);
			int firstVisible = firstVisibleLine();
			int lastVisible = firstVisible + visibleLineCount() - 1;

			for (int i = firstVisible; i < lastVisible && i < lines.length; i++) {
				g.drawString(lines[i], textX, textY + lineHeight * i, Graphics.LEFT | Graphics.TOP);
			}
		}

	}
}
