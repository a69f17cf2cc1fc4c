/*
 * Stand-in for the SMS billing screen. The real screen belongs to a billing service that is not
 * rebuilt here. This one shows the offer and lets the player confirm or cancel, but it sends no
 * SMS, so it always answers "not paid" (or "free re-use" for an offer already bought).
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Offer screen shown by the game through {@code startSend}/{@code startSendWithFlag} and then
 * {@code showScreen}. When the player answers, the display goes back to the game and
 * {@link GameCanvas#onDialogResult(SmsSendCanvas)} reads {@link #msgIndex} and {@link #state}.
 */
public class SmsSendCanvas extends Canvas {

	/** Answer: paid. Only {@link #answerPaidForTest()} gives it. */
	static final int STATE_PAID = 3;
	/** Answer: not paid (cancel, and confirm too, since no SMS is sent). */
	static final int STATE_NOT_PAID = 4;
	/** Answer: free re-use of an offer bought before, confirmed by the player. */
	static final int STATE_FREE_REUSE = 6;

	/** Which offer is shown; the game gives it and reads it back unchanged. */
	public int msgIndex;
	/** 0 while an offer waits for the answer, then 3, 4 or 6 (see the constants). */
	public int state;

	private final Main midlet;
	private final GameCanvas gameCanvas;
	private final int screenWidth;
	private final int screenHeight;

	private String text = "";
	private int smsCount;
	/** The last argument of startSendWithFlag: the offer was bought before and is free now. */
	private boolean freeReuse;
	/** Set between start* and the answer, so one offer gets one answer. */
	private boolean waiting;
	/** The offer shown is a forced one (a story gate). */
	private boolean forced;
	/** The forced offers answered paid, as ",8,13,": they are not asked again. */
	private String paidForced = ",";

	/** The name is the real service's; the stand-in keeps no record store under it. */
	public SmsSendCanvas(Main midlet, GameCanvas gameCanvas, String name, int width, int height) {
		this.midlet = midlet;
		this.gameCanvas = gameCanvas;
		this.screenWidth = width;
		this.screenHeight = height;
		setFullScreenMode(true);
	}

	/**
	 * Stores the offer; returns whether the caller should show the screen: always, except for a
	 * forced offer (c true, the story gates) that was answered paid before. a and b are unused.
	 */
	public boolean startSend(int msgIndex, String text, int smsCount, int a, int b, boolean c) {
		if (c && paidForced.indexOf("," + msgIndex + ",") >= 0) {
			return false;
		}
		return startSendWithFlag(msgIndex, text, smsCount, a, b, c, false);
	}

	/** As startSend; alreadyPaid true makes a confirm answer 6 (free re-use). */
	public boolean startSendWithFlag(int msgIndex, String text, int smsCount, int a, int b, boolean c,
			boolean alreadyPaid) {
		this.msgIndex = msgIndex;
		this.text = text == null ? "" : text;
		this.smsCount = smsCount;
		this.freeReuse = alreadyPaid;
		this.forced = c;
		this.state = 0;
		this.waiting = true;
		return true;
	}

	/** Shows d (the game passes this screen itself). */
	public void showScreen(Displayable d) {
		Display.getDisplay(midlet).setCurrent(d == null ? this : d);
		repaint();
	}

	/**
	 * For tests only: answers the waiting offer as paid (state 3), as the real service would after
	 * the SMS went out. Nothing in the game calls it.
	 */
	public void answerPaidForTest() {
		answer(STATE_PAID);
	}

	/** The player confirmed: free re-use if the offer was bought before, otherwise not paid. */
	void confirm() {
		answer(freeReuse ? STATE_FREE_REUSE : STATE_NOT_PAID);
	}

	/** The player cancelled. */
	void cancel() {
		answer(STATE_NOT_PAID);
	}

	private void answer(int result) {
		if (!waiting) {
			return;
		}
		waiting = false;
		state = result;
		if (result == STATE_PAID && forced) {
			paidForced += msgIndex + ",";
		}
		// The game reads the answer first: once it is current again its map repaints, and a story
		// gate there would start the same offer anew.
		gameCanvas.onDialogResult(this);
		Display.getDisplay(midlet).setCurrent(gameCanvas);
	}

	protected void keyPressed(int keyCode) {
		// Soft keys as the game reads them (GameCanvas.mapKeyCode): -6/-22 left, -7/-21 right.
		if (keyCode == -6 || keyCode == -22) {
			confirm();
			return;
		}
		if (keyCode == -7 || keyCode == -21) {
			cancel();
			return;
		}
		if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -20) {
			confirm();
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
			// a code with no game action
		}
		if (action == FIRE) {
			confirm();
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth() > 0 ? getWidth() : screenWidth;
		int h = getHeight() > 0 ? getHeight() : screenHeight;
		Font font = Font.getDefaultFont();
		g.setFont(font);
		int lineHeight = font.getHeight() + 2;

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);

		int barTop = h - lineHeight - 4;
		g.drawLine(0, barTop, w, barTop);
		g.drawString("确定", 4, h - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("取消", w - 4, h - 2, Graphics.RIGHT | Graphics.BOTTOM);

		// The offer, then a note that this build sends none of the smsCount messages it names.
		String shown = freeReuse ? text : text + "^^（本版本为替代界面，不发送短信：" + smsCount + "条均不发送，确定也不会购买）";
		String[] lines = GameCanvas.wrapText(shown, font, w - 8, '^');
		int y = 4;
		g.setClip(0, 0, w, barTop);
		for (int i = 0; i < lines.length && y < barTop; i++) {
			g.drawString(lines[i], 4, y, Graphics.LEFT | Graphics.TOP);
			y += lineHeight;
		}
		g.setClip(0, 0, w, h);
	}
}
