/*
 * Tests the SMS mall opened from the map, the answers to its offers and how onDialogResult grants
 * by msgIndex, on one new game with the tests run in name order. progress[] holds one purchase
 * stage per row (money, levels, pack, revive), is saved to the LT_SMS record store and is shared
 * from test to test. a shows that unpaid answers change nothing; b pays each stage; c shows the
 * stages survive a new game; d and e set progress[] directly to reach each offer. assertParty
 * checks every hero's level, the gold and progress[], and checks LT_SMS when gold was granted.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS mall on the map, the answers, and onDialogResult's dispatch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsMallTest {

	private static GameCanvas game;

	@BeforeClass
	public static void toMap() {
		game = Emulator.newGame();
	}

	@Test
	public void a_mallWrapsOffersStageZeroAndUnpaidChangesNothing() throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(29);
		// RIGHT_SOFT opens the mall, state 29, with one row per purchase.
		assertArrayEquals(new String[] { "购买金钱", "购买等级", "购买大礼包" }, GameCanvas.menuItems);
		// The cursor wraps: UP from row 0 goes to row 2, and DOWN from row 2 goes back to 0.
		Emulator.press(Emulator.UP);
		assertEquals(2, GameCanvas.menuCursor);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, GameCanvas.menuCursor);
		// each row's offer, answered by the stand-in's cancel, left soft and fire keys: all unpaid
		int[] keys = { Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT, Emulator.FIRE };
		for (int row = 0; row < 3; row++) {
			// At stage 0 rows 0, 1 and 2 offer msgIndex 1, 3 and 5 (2 * row + 1).
			assertEquals(2 * row + 1, Emulator.offer(Emulator.FIRE));
			Emulator.answer(keys[row]);
			// Each unpaid answer leaves dialog2 in state 4, keeps the mall open and leaves level
			// 1, gold 0 and progress[] unchanged.
			assertEquals(4, game.dialog2.state);
			assertEquals(29, game.currentState);
			assertParty(1, 0, new int[4]);
			Emulator.press(Emulator.DOWN);
		}
		assertEquals(0, GameCanvas.menuCursor);
		// With create set to false, opening LT_SMS throws RecordStoreNotFoundException unless a
		// grant has saved it.
		try {
			RecordStore.openRecordStore("LT_SMS", false);
			fail("an unpaid answer wrote LT_SMS");
		} catch (RecordStoreNotFoundException e) {
			// nothing bought, nothing saved
		}
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(10);
	}

	@Test
	public void b_paidAnswersGrantAdvanceTheStageAndSave() throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(29);
		Emulator.press(Emulator.DOWN);
		// Row 1 (levels): offer 3 raises every hero to 11 with 10000 gold, and offer 4 to 100 with
		// 20000 more; row 0's offers 1 and 2 then bring gold to 40000 and 99999999.
		assertEquals(3, Emulator.offer(Emulator.FIRE));
		Emulator.answer(Emulator.PAID);
		assertParty(11, 10000, new int[] { 0, 1, 0, 0 });
		assertEquals(4, Emulator.offer(Emulator.FIRE));
		Emulator.answer(Emulator.PAID);
		assertParty(100, 20000, new int[] { 0, 2, 0, 0 });
		Emulator.press(Emulator.UP);
		assertEquals(1, Emulator.offer(Emulator.FIRE));
		Emulator.answer(Emulator.PAID);
		assertParty(100, 40000, new int[] { 1, 2, 0, 0 });
		assertEquals(2, Emulator.offer(Emulator.FIRE));
		Emulator.answer(Emulator.PAID);
		assertParty(100, 99999999, new int[] { 2, 2, 0, 0 });
	}

	@Test
	public void c_giftPackAfterANewGameGrantsEverything() throws Exception {
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(10);
		// A new game resets levels to 1 and gold to 0 but keeps progress[] {2, 2, 0, 0}; the pack
		// (offer 5) then sets levels 100, gold 99999999 and progress[] {2, 2, 1, 2}.
		Emulator.menuToTitle();
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertParty(1, 0, new int[] { 2, 2, 0, 0 }); // the purchases outlive the new game
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(29);
		Emulator.press(Emulator.UP);
		assertEquals(5, Emulator.offer(Emulator.FIRE));
		Emulator.answer(Emulator.PAID);
		assertParty(100, 99999999, new int[] { 2, 2, 1, 2 });
	}

	@Test
	public void d_laterStagesOfferTheNextStepOrAFreeReuse() {
		// {row, stage, msgIndex, answer to a confirm: 4 not paid, 6 free re-use}
		int[][] table = { { 0, 1, 2, 4 }, { 0, 2, 10, 6 }, { 1, 1, 4, 4 }, { 1, 2, 11, 6 }, { 2, 1, 12, 6 } };
		// Test c ends on row 2, so the cursor is wrapped back to row 0 first.
		while (GameCanvas.menuCursor != 0) {
			Emulator.press(Emulator.DOWN);
		}
		for (int i = 0; i < table.length; i++) {
			int[] t = table[i];
			while (GameCanvas.menuCursor != t[0]) {
				Emulator.press(Emulator.DOWN);
			}
			// For example {0, 2, 10, 6}: progress[] becomes {2, 0, 0, 0}, row 0 offers msgIndex
			// 10, and FIRE gives state 6, a free re-use.
			Arrays.fill(GameCanvas.progress, 0);
			GameCanvas.progress[t[0]] = t[1];
			assertEquals("row " + t[0] + " stage " + t[1], t[2], Emulator.offer(Emulator.FIRE));
			Emulator.answer(Emulator.FIRE);
			assertEquals("msgIndex " + t[2], t[3], game.dialog2.state);
		}
	}

	@Test
	public void e_dialogResultGrantsByMsgIndexAndAnswer() throws Exception {
		// onMenuAction run per msgIndex 1..13 (-1: none) for a paid answer and a confirmed free re-use
		int[] paid = { 0, 0, 1, 1, 2, 3, 3, -1, -1, -1, -1, -1, -1 };
		int[] free = { -1, -1, -1, -1, -1, 3, 3, -1, 0, 0, 1, 2, -1 };
		// progress[] after each onMenuAction from stage 0: money, levels, pack, revive
		int[][] after = { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 2, 2, 1, 2 }, { 0, 0, 0, 1 } };
		// Each msgIndex 1 to 13 is tried with three answers; a cancel is skipped for 8 and 13
		// because it sends the game back to the title.
		for (int index = 1; index <= 13; index++) {
			for (int a = 0; a < 3; a++) { // cancelled, paid, free re-use confirmed
				if (a == 0 && (index == 8 || index == 13)) {
					continue; // the story gates, SmsGateTest
				}
				Arrays.fill(GameCanvas.progress, 0);
				Arrays.fill(GameCanvas.memberLevels, 1);
				// The last argument is true only for a == 2, so only that case opens as a free
				// re-use for FIRE to confirm.
				game.dialog2.startSendWithFlag(index, "", 2, 0, -1, false, a == 2);
				Emulator.answer(a == 0 ? Emulator.RIGHT_SOFT : a == 1 ? Emulator.PAID : Emulator.FIRE);
				// For example msgIndex 6 paid gives paid[5] = 3, the revive row after[3] {0, 0, 0,
				// 1}; msgIndex 9 re-used gives free[8] = 0, the money row {1, 0, 0, 0}.
				int grant = a == 0 ? -1 : (a == 1 ? paid : free)[index - 1];
				String what = "msgIndex " + index + " answered " + game.dialog2.state;
				assertArrayEquals(what, grant < 0 ? new int[4] : after[grant], GameCanvas.progress);
				if (grant >= 0) {
					// Each grant also saves progress[], so LT_SMS must match it.
					assertArrayEquals(what, GameCanvas.progress, Emulator.smsRecord());
				}
			}
		}
	}

	/** Every hero at the level, the gold and progress[]; after a grant (gold > 0) full HP and LT_SMS. */
	private static void assertParty(int level, int gold, int[] progress) throws Exception {
		// Checks the first three heroes, in memberLevels and in their party stats.
		for (int i = 0; i < 3; i++) {
			assertEquals(level, GameCanvas.memberLevels[i]);
			assertEquals(level, GameCanvas.party[i].level);
			if (gold > 0) {
				assertEquals(GameCanvas.party[i].maxHp, GameCanvas.party[i].currentHp);
			}
		}
		assertEquals(gold, GameCanvas.gold);
		assertArrayEquals(progress, GameCanvas.progress);
		if (gold > 0) {
			assertArrayEquals(progress, Emulator.smsRecord());
		}
	}

}
