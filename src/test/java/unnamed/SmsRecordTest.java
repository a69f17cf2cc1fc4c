/*
 * Checks that the LT_SMS purchase record is read when the MIDlet starts. It writes a record of
 * four ints before the title, ends the MIDlet through the title's last item and starts it again in
 * the same emulator. The new canvas must load progress[] from the record. The levels row then
 * offers msgIndex 11 as a free re-use, and confirming it grants level 100 and 10000 gold while the
 * record stays the same.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import game.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** The purchase record LT_SMS is read when the MIDlet starts. */
public class SmsRecordTest {

	@Test
	public void stageBoughtBeforeARestartStandsAndIsOfferedAsAFreeReuse() throws Exception {
		GameCanvas first = Emulator.canvas();
		Emulator.waitState(2);
		// LT_SMS as saveProgress leaves it after levels to 100 (stage 2), money and revive stage 1
		int[] bought = { 1, 2, 0, 1 };
		// DataOutputStream writes each int as 4 bytes, so the four stages make the 16 bytes
		// stored.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 4; i++) {
			out.writeInt(bought[i]);
		}
		RecordStore rs = RecordStore.openRecordStore("LT_SMS", true);
		rs.addRecord(bytes.toByteArray(), 0, 16);
		rs.closeRecordStore();
		// RIGHT_SOFT at the sound prompt (state 2) leads to the title, state 4.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(4);
		Emulator.waitTitle();
		for (int i = 0; i < 5; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE); // the title's last item ends the MIDlet
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() {
				return Main.gameCanvas == null;
			}
		});
		// Ending the MIDlet clears progress[], so the values checked after the restart must come
		// from the record.
		assertArrayEquals(new int[4], GameCanvas.progress);
		// what the emulator's launcher does on Start: the same emulator and record stores
		((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		final GameCanvas game = Emulator.canvas();
		assertNotSame(first, game);
		assertArrayEquals(bought, GameCanvas.progress);

		Emulator.newGame();
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(29);
		Emulator.press(Emulator.DOWN); // 购买等级, bought to level 100 before
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the SMS screen", new Emulator.Condition() {
			public boolean holds() {
				return game.dialog2.isShown();
			}
		});
		assertEquals(11, game.dialog2.msgIndex);
		final boolean[] done = new boolean[1];
		// The key is sent through callSerially so the answer runs on the display's event thread,
		// and done tells the wait that it has run.
		Display.getDisplay(game.game).callSerially(new Runnable() {
			public void run() {
				game.dialog2.keyPressed(Emulator.FIRE); // on the event thread, as keys come
				done[0] = true;
			}
		});
		Emulator.waitFor("the answer", new Emulator.Condition() {
			public boolean holds() {
				return done[0] && game.isShown();
			}
		});
		// State 6 is the confirmed free re-use: levels 100 and 10000 gold are granted again, and
		// the record does not change.
		assertEquals(6, game.dialog2.state);
		for (int i = 0; i < 3; i++) {
			assertEquals(100, GameCanvas.party[i].level);
		}
		assertEquals(10000, GameCanvas.gold);
		assertArrayEquals(bought, Emulator.smsRecord());
	}
}
