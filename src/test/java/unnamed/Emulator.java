package unnamed;

import game.Main;

/**
 * Starts game.Main once per test run in MicroEmulator's headless host (the 240x320 device,
 * record stores in memory) and drives it through the canvas's own key handlers.
 */
final class Emulator {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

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
				return g.cursorIndex == state && !g.loading;
			}
		});
		sleep(150);
	}

	static final int KEY_5 = 53;
	static final int KEY_7 = 55;
	static final int KEY_9 = 57;

	/**
	 * From the sound prompt (sound off) through the title's first item to map 0, with the new
	 * game's opening scripts played to their end.
	 */
	static GameCanvas newGame() {
		GameCanvas g = canvas();
		waitState(2);
		press(RIGHT_SOFT);
		waitState(4);
		sleep(1600); // the title takes input once its 28 intro frames are painted
		press(FIRE);
		waitState(10);
		finishScripts();
		return g;
	}

	/** Pages every dialog, tip and notice with the 5 key until no script runs. */
	static void finishScripts() {
		for (int i = 0; i < 60 && (GameCanvas.busy2 || GameCanvas.initialized || GameCanvas.listActive
				|| GameCanvas.dialogOpen || GameCanvas.busy); i++) {
			press(KEY_5);
		}
		if (GameCanvas.busy2) {
			throw new AssertionError("a script is still running");
		}
	}

	/** Puts the leader at (x, y) on the current map, as a script's place-player command does. */
	static void placeLeader(int x, int y) {
		Unit.leader.posX = x;
		Unit.leader.posY = y;
		Unit.leader.frameHeight = y;
		sleep(150);
	}

	/** Presses and releases a key, giving the game loop time to read each edge. */
	static void press(int keyCode) {
		GameCanvas g = canvas();
		g.keyPressed(keyCode);
		sleep(120);
		g.keyReleased(keyCode);
		sleep(120);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
