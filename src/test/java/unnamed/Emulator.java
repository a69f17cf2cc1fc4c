/*
 * Runs the game in MicroEmulator for every test class and holds the inputs and waits they share.
 * canvas() starts the MIDlet once, and every other helper works on the running GameCanvas. Presses
 * call its key handlers with pauses in between. The waits poll game fields until a state has
 * loaded, a script has ended or a dialog shows. Dice replaces the game's random source with fixed
 * rolls, and unit, field and actorAt reach into the scene for checks.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Starts game.Main once per test run in MicroEmulator's headless host (the 240x320 device,
 * record stores in memory) and drives it through the canvas's own key handlers.
 */
final class Emulator {

	/**
	 * Key codes passed straight to keyPressed and keyReleased; soft and arrow keys are negative.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	/**
	 * Set under the class lock, so Headless.main runs once per JVM even when several test classes
	 * call canvas().
	 */
	private static boolean started;

	private Emulator() {
	}

	/** The running canvas; the MIDlet is started on the first call. */
	static synchronized GameCanvas canvas() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
					"--rms", "memory", "--appclassloader", "system", "game.Main" });
		}
		// Main.gameCanvas is set only once the MIDlet has started, so every call waits for it,
		// including the first.
		waitFor("the MIDlet", new Condition() {
			public boolean holds() {
				return Main.gameCanvas != null;
			}
		});
		return Main.gameCanvas;
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to ten seconds for the condition; fails the test if it never holds. */
	static void waitFor(String what, Condition c) {
		// Polls every 20 ms. On timeout it throws AssertionError naming what it waited for, which
		// fails the calling test.
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Waits until the game has committed the state and finished loading it. */
	static void waitState(final int state) {
		final GameCanvas g = canvas();
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				// Both conditions are needed: currentState can already hold the new number while
				// its resources are still loading.
				return g.currentState == state && !g.loading;
			}
		});
		// Gives the game loop a few frames in the new state before the next key arrives.
		sleep(150);
	}

	static final int KEY_5 = Canvas.KEY_NUM5;
	static final int KEY_7 = Canvas.KEY_NUM7;
	static final int KEY_9 = Canvas.KEY_NUM9;

	/** From the sound prompt (sound off) to the title, once it takes input. */
	static GameCanvas toTitle() {
		return toTitle(RIGHT_SOFT);
	}

	/** From the sound prompt, answered with soundKey (LEFT_SOFT turns sound on), to the title. */
	static GameCanvas toTitle(int soundKey) {
		GameCanvas g = canvas();
		// Waits for state 2 (the sound prompt) before answering it, then for state 4, then for the
		// intro frames.
		waitState(2);
		press(soundKey);
		waitState(4);
		waitTitle();
		return g;
	}

	/**
	 * From the sound prompt (sound off) through the title's first item to map 0, with the new
	 * game's opening scripts played to their end.
	 */
	static GameCanvas newGame() {
		return newGame(RIGHT_SOFT);
	}

	/** As newGame(), with the sound prompt answered by soundKey. */
	static GameCanvas newGame(int soundKey) {
		GameCanvas g = toTitle(soundKey);
		press(FIRE);
		waitState(10);
		finishScripts();
		return g;
	}

	/** Waits until the title takes input: once its 28 intro frames are painted. */
	static void waitTitle() {
		final GameCanvas g = canvas();
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return g.animStep >= 28;
			}
		});
	}

	/** Pages every dialog, tip and notice with the 5 key until no script runs. */
	static void finishScripts() {
		// Presses 5 at most 60 times, stopping once none of the five flags is set. If a script is
		// still running after that, it fails instead of letting later steps act inside the script.
		for (int i = 0; i < 60 && (GameCanvas.scriptRunning || GameCanvas.messageOpen || GameCanvas.listActive
				|| GameCanvas.tipOpen || GameCanvas.saveDialogOpen); i++) {
			press(KEY_5);
		}
		if (GameCanvas.scriptRunning) {
			throw new AssertionError("a script is still running");
		}
	}

	/** Puts the leader at (x, y) on the current map, as a script's place-player command does. */
	static void placeLeader(int x, int y) {
		// groundY is moved together with posY; the pause lets the game loop see the new spot
		// before the next key.
		Unit.leader.posX = x;
		Unit.leader.posY = y;
		Unit.leader.groundY = y;
		sleep(150);
	}

	/** For answer(): the test's own call of the SMS stand-in's answerPaidForTest. */
	static final int PAID = 0;

	/** Presses key and returns which offer the SMS screen that it brings up shows. */
	static int offer(int key) {
		final GameCanvas g = canvas();
		press(key);
		waitFor("the SMS screen", new Condition() {
			public boolean holds() {
				return g.dialog2.isShown();
			}
		});
		return g.dialog2.msgIndex;
	}

	/**
	 * Answers the SMS screen with one of its keys, or PAID, on the event thread as the phone
	 * delivers keys (so no paint runs between the answer and GameCanvas.onDialogResult).
	 */
	static void answer(final int key) {
		final GameCanvas g = canvas();
		final boolean[] done = new boolean[1];
		// callSerially runs the answer on the display's event thread. The wait needs both the done
		// flag and the canvas shown again.
		Display.getDisplay(g.game).callSerially(new Runnable() {
			public void run() {
				if (key == PAID) {
					g.dialog2.answerPaidForTest();
				} else {
					g.dialog2.keyPressed(key);
				}
				done[0] = true;
			}
		});
		waitFor("the answer", new Condition() {
			public boolean holds() {
				return done[0] && g.isShown();
			}
		});
		sleep(100);
	}

	/** The purchase stages as record store "LT_SMS" holds them. */
	static int[] smsRecord() throws Exception {
		// Opening with false throws when the store does not exist; record 1 is read as four ints
		// in order.
		RecordStore rs = RecordStore.openRecordStore("LT_SMS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		int[] p = new int[4];
		for (int i = 0; i < 4; i++) {
			p[i] = in.readInt();
		}
		return p;
	}

	/**
	 * Stands in GameCanvas.random for battle tests: every roll gives value; while the game loads
	 * a screen, the queue's values come first.
	 */
	static final class Dice extends java.util.Random {
		volatile int value = 50;
		int[] queue = {};
		int next;

		/**
		 * The queue is used only while loading, and each entry only once, since next never resets;
		 * after that, value is returned. The shift doubles the result, so 50 comes back as 100.
		 */
		public synchronized int nextInt() {
			GameCanvas g = Main.gameCanvas;
			return (g != null && g.loading && next < queue.length ? queue[next++] : value) << 1;
		}
	}

	/** The battle unit in slot (party slots first, then the enemies). */
	static Unit unit(int slot) {
		// Matches on each unit's index field, so the lookup does not depend on the order of the
		// scene's array.
		Unit[] units = GameCanvas.scene.units;
		for (int i = 0; i < units.length; i++) {
			if (units[i].index == slot) {
				return units[i];
			}
		}
		throw new AssertionError("no slot " + slot);
	}

	/** A private field of o, for what the game shows only on screen (a popup's text). */
	static Object field(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones; any reflection failure becomes an AssertionError.
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, giving the game loop time to read each edge. */
	static void press(int keyCode) {
		GameCanvas g = canvas();
		// 120 ms after each edge, so a loop that reads keys once a frame sees both the press and
		// the release.
		g.keyPressed(keyCode);
		sleep(120);
		g.keyReleased(keyCode);
		sleep(120);
	}

	/** Game menu, fifth row: back to the title. */
	static void menuToTitle() {
		// The left soft key opens the menu (state 12); four downs reach row 4; fire goes to the
		// title (state 4).
		go(LEFT_SOFT, 12);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		go(FIRE, 4);
		waitTitle();
	}

	/** The map object placed at (x, y). */
	static Unit actorAt(int x, int y) {
		for (int i = 0; i < GameCanvas.sceneActorCount; i++) {
			Unit a = GameCanvas.actors[i];
			// Matches on home position, so an actor that has walked away is still found.
			if (a.homeX == x && a.homeY == y) {
				return a;
			}
		}
		throw new AssertionError("no object at " + x + "," + y);
	}

	/** Presses the key and waits for the state. */
	static void go(int key, int state) {
		press(key);
		waitState(state);
	}

	/** Presses the key and returns the tip it shows (null if none), then closes the tip. */
	static String tip(int key) {
		press(key);
		// The tip is read once press() has waited 240 ms; it is then closed with 5 so the next
		// step starts with no tip open.
		String shown = GameCanvas.tipOpen ? GameCanvas.tipText : null;
		if (GameCanvas.tipOpen) {
			press(KEY_5);
		}
		return shown;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag rather than losing it.
			Thread.currentThread().interrupt();
		}
	}
}
