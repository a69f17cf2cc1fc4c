/*
 * Runs one MIDlet through a save cycle in name order, with game, chest and qingluo carried between
 * the tests. With no save, continue starts a new game. A scripted route then collects items, gold,
 * a recipe and 青萝, and saves at the stele of map 1 into record store "LT". A new game from the
 * title must show none of it, and continue must bring it all back. Last, a record store manager
 * that reports no free space must make the save fail.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Continue without a save, saving at the stele of map 1, a new game after returning to the title,
 * continue after it, and a save that a full phone cannot hold, all in one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	/**
	 * Item and recipe ids checked after continue.
	 */
	private static final int SCROLL = 24, PILL_RECIPE = 18;
	private static GameCanvas game;
	/**
	 * Actor indices recorded during the route and compared later with map 0's hidden-actor list.
	 */
	private static int chest, qingluo;

	@Test
	public void a_continueWithoutASaveStartsANewGame() {
		game = Emulator.toTitle();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		// Waits for the welcome so finishScripts does not return before the opening script has
		// started.
		Emulator.waitFor("the welcome", () -> GameCanvas.messageOpen);
		Emulator.finishScripts();
		assertEquals(0, GameCanvas.currentMap);
		assertEquals(0, GameCanvas.gold);
		assertTrue(GameCanvas.party[0].inParty && !GameCanvas.party[1].inParty);
		assertEquals(1, GameCanvas.party[0].level);
		assertEquals(408, Unit.leader.posY);
	}

	@Test
	public void b_steleOfMapOneAsksAndFireSavesIntoRecordStoreLT() throws Exception {
		talkAt(344, 96); // the chest: 金元宝 and 铸剑图谱
		// Found by home position; the index is kept for the later checks.
		chest = Emulator.actorAt(344, 72).index;
		talkAt(288, 168); // 青萝 joins at level 3, quest 2 done, and leaves the map
		qingluo = Emulator.actorAt(288, 144).index;
		Emulator.placeLeader(112, 288); // the doctor: recipe 百草丸, then his shop
		Emulator.press(Emulator.KEY_5);
		// Up to 100 polls 50 ms apart; 5 is pressed only while a message or tip is open, and the
		// loop stops once state 27 is reached.
		for (int i = 0; i < 100 && game.currentState != 27; i++) {
			if (GameCanvas.messageOpen || GameCanvas.tipOpen) {
				Emulator.press(Emulator.KEY_5); // never into the shop: 5 buys there
			}
			Emulator.sleep(50);
		}
		Emulator.waitState(27);
		Emulator.press(Emulator.RIGHT); // the bag
		Emulator.press(Emulator.FIRE); // sells 金元宝 for 1000
		Emulator.waitFor("the sale", () -> GameCanvas.gold == 1000 && !GameCanvas.tipOpen);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(10);
		Emulator.placeLeader(192, 64); // the north gate
		// UP is held until the map change starts loading, then released.
		game.keyPressed(Emulator.UP);
		Emulator.waitFor("the gate", () -> game.loading);
		game.keyReleased(Emulator.UP);
		Emulator.waitState(10);
		Emulator.finishScripts();
		Emulator.placeLeader(176, 248); // the stele of map 1
		askToSave();
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the save", () -> !GameCanvas.saveDialogOpen);
		assertEquals("保存成功", GameCanvas.tipText);
		// The save writes exactly one record.
		assertEquals(1, RecordStore.openRecordStore("LT", false).getNumRecords());
		assertEquals(1000, GameCanvas.gold);
		Emulator.finishScripts();
	}

	@Test
	public void c_newGameAfterReturningToTheTitleStartsClean() {
		Emulator.menuToTitle();
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertEquals(0, GameCanvas.gold);
		assertFalse(GameCanvas.party[1].inParty);
		assertFalse(GameCanvas.quests[2].accepted);
		assertEquals(0, GameCanvas.scriptVars[34]);
		// Built as one string so a failure shows all three values at once.
		assertEquals("nothing of the last game", "items 0, recipe false, chest false", "items " + GameCanvas.inventory.count
				+ ", recipe " + GameCanvas.recipeBook.findById(PILL_RECIPE).unlocked + ", chest " + GameCanvas.actors[chest].hasFlag(16));
	}

	@Test
	public void d_continueRestoresTheSavedGame() {
		Emulator.menuToTitle();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.finishScripts();
		assertEquals(1, GameCanvas.currentMap);
		assertEquals(176, Unit.leader.posX);
		assertEquals(248, Unit.leader.posY);
		assertEquals(1000, GameCanvas.gold);
		assertTrue(GameCanvas.party[1].inParty);
		assertEquals(3, GameCanvas.party[1].level);
		assertEquals(1, GameCanvas.inventory.count);
		assertEquals(1, GameCanvas.inventory.findById(SCROLL).count);
		assertTrue(GameCanvas.quests[2].completed);
		assertTrue(GameCanvas.recipeBook.findById(PILL_RECIPE).unlocked);
		assertEquals(1, GameCanvas.scriptVars[34]);
		assertEquals(1, GameCanvas.scriptVars[35]);
		// Order matters: 青萝's index first, then the chest's.
		assertArrayEquals("map 0: 青萝 gone, the chest opened", new int[] { qingluo, chest }, GameCanvas.hiddenActors[0]);
	}

	@Test
	public void e_aFullStoreSavesNothingAndSaysSo() {
		Common phone = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = phone.getRecordStoreManager();
		// Replaces the phone's manager with one that reports no bytes available, which must make
		// the save fail.
		phone.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0; // no room left on the phone
			}
		});
		try {
			askToSave(); // the leader stands at the stele where the save was made
			Emulator.press(Emulator.FIRE);
			Emulator.waitFor("the save", () -> !GameCanvas.saveDialogOpen);
			assertEquals("保存失败", GameCanvas.tipText);
		} finally {
			// Restored in finally, so the original stores are back even when an assertion fails.
			phone.setRecordStoreManager(stores);
		}
	}

	/** Talks to the stele under the leader and waits for its save prompt. */
	private static void askToSave() {
		Emulator.press(Emulator.KEY_5);
		// The first 5 opens the stele's message; after a short pause, the second pages it and the
		// save prompt must appear.
		Emulator.waitFor("the stele", () -> GameCanvas.messageOpen);
		Emulator.sleep(100);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("是否保存?", () -> GameCanvas.saveDialogOpen);
	}

	private static void talkAt(int x, int y) {
		Emulator.placeLeader(x, y);
		Emulator.press(Emulator.KEY_5);
		Emulator.finishScripts();
	}
}
