/*
 * Tests the payment offers shown outside the mall, on one new game with the tests run in name
 * order. Running short of gold in the smith's shop or the battle mall offers msgIndex 1, 2 or 9
 * depending on progress[0]. A defeat in a type 1 battle offers a revive, 6 and then 7; once two
 * have been bought it revives with no offer. toBattle talks to the bandit to start that battle,
 * defeatParty sets the party's HP to 0 at the command menu and waits for the revive prompt, and
 * assertRevived checks full HP back at the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The offers from the shop, the battle mall and the revive prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsOfferTest {

	private static GameCanvas game;

	@BeforeClass
	public static void toMap() {
		game = Emulator.newGame();
	}

	@Test
	public void a_goldShortInTheShopOffersGoldByStage() {
		Emulator.placeLeader(48, 280); // below the smith
		Emulator.press(Emulator.UP);
		// Tries up to 10 presses of 5, until the smith's shop (state 27) opens.
		for (int i = 0; i < 10 && game.currentState != 27; i++) {
			Emulator.press(Emulator.KEY_5);
		}
		Emulator.waitState(27);
		int[] offers = { 1, 2, 9 }; // progress[0] 0, 1, 2
		for (int stage = 0; stage < 3; stage++) {
			GameCanvas.progress[0] = stage;
			assertEquals(offers[stage], Emulator.offer(Emulator.FIRE));
			// Stages 0 and 1 are cancelled, so gold stays 0; at stage 2 FIRE confirms the free
			// re-use, which sets gold to 99999999.
			Emulator.answer(stage < 2 ? Emulator.RIGHT_SOFT : Emulator.FIRE);
			assertEquals(stage < 2 ? 0 : 99999999, GameCanvas.gold);
			assertEquals(27, game.currentState);
		}
		// With the gold from the re-use, FIRE buys the selected item and its price comes off.
		Emulator.press(Emulator.FIRE); // the free re-use paid for it
		assertEquals(99999999 - GameCanvas.activeBag.current().price, GameCanvas.gold);
		// Gold and stage are set back to 0 so the battle mall starts from the same first offer.
		GameCanvas.gold = 0; // spent again, for the battle mall below
		GameCanvas.progress[0] = 0;
		while (GameCanvas.tipOpen) {
			Emulator.press(Emulator.KEY_5); // the tip "购买…成功"
		}
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(10);
		Emulator.finishScripts();
	}

	@Test
	public void b_battleMallAndRevivePromptOfferAndADeclinedReviveGivesUp() {
		BattleScene scene = toBattle();
		// Three RIGHT presses move to 商城 in the battle command row.
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT); // 商城
		}
		Emulator.press(Emulator.FIRE);
		int[] offers = { 1, 2, 9 };
		for (int stage = 0; stage < 3; stage++) {
			GameCanvas.progress[0] = stage;
			assertEquals(offers[stage], Emulator.offer(Emulator.FIRE));
			Emulator.answer(stage < 2 ? Emulator.RIGHT_SOFT : Emulator.FIRE);
			assertEquals(stage < 2 ? 0 : 99999999, GameCanvas.gold);
			assertEquals(9, scene.state);
		}
		Emulator.press(Emulator.FIRE);
		// FIRE in the battle mall takes spellCosts[0] from the gold.
		assertEquals(99999999 - BattleScene.spellCosts[0], GameCanvas.gold);
		Emulator.press(Emulator.RIGHT_SOFT);
		int gold = GameCanvas.gold;
		defeatParty(scene);
		// Declining the revive offer shows the defeat page (rewardStage 4) and leaves the gold and
		// progress[3] unchanged.
		assertEquals(6, Emulator.offer(Emulator.LEFT_SOFT));
		Emulator.answer(Emulator.RIGHT_SOFT);
		assertEquals(4, scene.rewardStage); // the defeat page
		assertEquals(gold, GameCanvas.gold);
		assertEquals(0, GameCanvas.progress[3]);
		// From the defeat page, state 13 and then state 4 lead back to the title, where a new game
		// is started for test c.
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(13);
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(4);
		Emulator.waitTitle();
		Emulator.press(Emulator.FIRE); // a new game for the next battle
		Emulator.waitState(10);
		Emulator.finishScripts();
	}

	@Test
	public void c_paidRevivesThenUnlimitedReviveNeedsNoOffer() throws Exception {
		BattleScene scene = toBattle();
		// Each paid revive heals the party and adds 5000 gold: offer 6 gives 5000 and progress[3]
		// 1, and offer 7 gives 10000 and progress[3] 2, saved to LT_SMS.
		for (int offer = 6; offer <= 7; offer++) {
			defeatParty(scene);
			assertEquals(offer, Emulator.offer(Emulator.LEFT_SOFT));
			Emulator.answer(Emulator.PAID);
			assertRevived(scene);
			assertEquals(5000 * (offer - 5), GameCanvas.gold);
			assertEquals(offer - 5, GameCanvas.progress[3]);
			assertEquals(offer - 5, Emulator.smsRecord()[3]);
		}
		defeatParty(scene);
		// At stage 2 LEFT_SOFT revives straight away, with no dialog and no more gold.
		Emulator.press(Emulator.LEFT_SOFT);
		assertFalse(game.dialog2.isShown());
		assertRevived(scene);
		assertEquals(10000, GameCanvas.gold);
	}

	/** Talks to the bandit on map 0: a battle of type 1, which has the revive prompt. */
	private static BattleScene toBattle() {
		// The leader is put just below the bandit and UP turns them toward him; 5 is pressed until
		// the battle state 28 opens.
		Emulator.placeLeader(288, 84);
		Emulator.press(Emulator.UP);
		for (int i = 0; i < 10 && game.currentState != 28; i++) {
			Emulator.press(Emulator.KEY_5);
		}
		Emulator.waitState(28);
		return GameCanvas.scene;
	}

	/** At the command menu the party drops to 0 HP (instead of losing a fight) until the prompt. */
	private static void defeatParty(final BattleScene scene) {
		Emulator.waitFor("the command menu", new Emulator.Condition() {
			public boolean holds() {
				return scene.state == 0;
			}
		});
		// Only units whose index is below memberCount are party members, so the enemies keep their
		// HP.
		for (int i = 0; i < scene.units.length; i++) {
			if (scene.units[i].index < scene.memberCount) {
				scene.units[i].stats.currentHp = 0;
			}
		}
		Emulator.waitFor("the revive prompt", new Emulator.Condition() {
			public boolean holds() {
				return scene.state == 10;
			}
		});
	}

	private static void assertRevived(BattleScene scene) {
		assertEquals(0, scene.state);
		for (int i = 0; i < scene.units.length; i++) {
			if (scene.units[i].index < scene.memberCount) {
				assertEquals(scene.units[i].stats.maxHp, scene.units[i].stats.currentHp);
			}
		}
	}

}
