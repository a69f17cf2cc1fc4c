/*
 * Tests the smith's shop and the crafting tab on one new game, with the tests run in name order
 * and sharing its state: the gold and wooden swords left by a, and the 百草丸 recipe learned in c.
 * openSmith walks to the smith and talks until the shop (state 27) opens, and toMap backs out
 * through states 12 and 10. craftWithRoll replaces GameCanvas.random so the crafting roll is
 * fixed; test d puts the original back in a finally block, so later code gets real randomness
 * again even if an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Random;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The smith's shop on map 0 (script command 18: group 0, levels 1 to 10), then tab 天书 (states 25,
 * 26) with recipes 精钢剑 (铁矿 2, 兽皮 1, rate 70), 玄铁甲, 百草丸 (灵芝 2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopCraftTest {

	private static GameCanvas game;

	@BeforeClass
	public static void start() {
		game = newGame();
	}

	@Test
	public void a_buyTakesThePriceSellPaysHalfAndRightSoftKeyLeaves() {
		// Starting from 100 gold, buying 木剑 at 50 leaves 50.
		GameCanvas.addGold(100); // as a battle reward pays
		openSmith();
		String[] goods = { "木剑", "玄铁重剑", "竹笛", "石斧", "布头巾", "布衣", "草鞋", "发簪", "青布袍", "布履", "玉佩" };
		assertEquals(goods.length, GameCanvas.activeBag.count);
		for (int i = 0; i < goods.length; i++) {
			Item offered = GameCanvas.activeBag.items[i];
			assertEquals(goods[i], offered.name);
			assertEquals(GameCanvas.goods[offered.id].price, offered.price);
		}
		assertEquals("购买木剑成功", tip(FIRE));
		assertEquals(50, GameCanvas.gold);
		assertEquals(1, GameCanvas.inventory.findById(0).count);
		// Adding 98 makes 99 wooden swords; at that count buying shows 已经拥有很多了 and takes no gold.
		for (int i = 0; i < 98; i++) {
			GameCanvas.inventory.addById(0);
		}
		assertEquals("已经拥有很多了", tip(FIRE));
		assertEquals(50, GameCanvas.gold);
		assertEquals(99, GameCanvas.inventory.findById(0).count);
		// RIGHT makes the inventory the active bag; selling pays half the price, so 50 + 25 = 75
		// gold and 99 becomes 98 swords.
		press(RIGHT);
		assertSame(GameCanvas.inventory, GameCanvas.activeBag);
		assertEquals("出售成功", tip(FIRE));
		assertEquals(75, GameCanvas.gold);
		assertEquals(98, GameCanvas.inventory.findById(0).count);
		go(RIGHT_SOFT, 10);
		finishScripts();
	}

	@Test
	public void b_goldShortShowsTheSmsGoldOffer() {
		openSmith();
		press(DOWN); // 玄铁重剑, 800
		press(FIRE);
		// At 75 gold the 800 price cannot be paid, so dialog2 takes the display with msgIndex 1 in
		// place of a purchase; on cancel the game screen returns, still in state 27.
		Display display = Display.getDisplay(game.game);
		assertSame(game.dialog2, display.getCurrent());
		assertEquals(1, game.dialog2.msgIndex);
		assertEquals(75, GameCanvas.gold);
		assertNull(GameCanvas.inventory.findById(2));
		game.dialog2.keyPressed(RIGHT_SOFT); // cancel: not paid
		sleep(150);
		assertSame(game, display.getCurrent());
		assertEquals(27, game.currentState);
		go(RIGHT_SOFT, 10);
		finishScripts();
		assertFalse(GameCanvas.scriptRunning);
	}

	@Test
	public void c_unlearnedRecipesCannotBeOpenedALearnedOneNeedsItsMaterials() {
		// KEY_9 opens the recipe tab (state 25) with three recipes, all locked; FIRE on a locked
		// one stays in state 25.
		go(KEY_9, 25);
		assertEquals(3, GameCanvas.activeBag.count);
		for (int i = 0; i < 3; i++) {
			assertFalse("shown as ? ? ?", GameCanvas.activeBag.items[i].unlocked);
		}
		press(FIRE);
		assertEquals(25, canvas().currentState);
		toMap();
		placeLeader(112, 280); // the doctor teaches 百草丸, then opens his shop
		press(KEY_5);
		assertEquals("获得新配方百草丸", tip(KEY_5));
		waitState(27);
		go(RIGHT_SOFT, 10);
		finishScripts();
		go(KEY_9, 25);
		press(DOWN);
		press(DOWN);
		// The third recipe is the one the doctor has just taught.
		assertEquals("百草丸", GameCanvas.activeBag.current().name);
		assertTrue(GameCanvas.activeBag.current().unlocked);
		go(FIRE, 26);
		// Nothing in this new game has supplied the lingzhi it needs, so the confirm only shows
		// 材料不足 and leaves craftDone false.
		assertEquals("材料不足", tip(FIRE));
		assertFalse(GameCanvas.craftDone);
		go(RIGHT_SOFT, 25);
		toMap();
	}

	@Test
	public void d_craftingUsesEveryMaterialAndTheRollDecides() {
		int[] ids = { 24, 19, 19, 19, 19, 20, 20 }; // 铸剑图谱, 铁矿 x4, 兽皮 x2
		for (int i = 0; i < ids.length; i++) {
			GameCanvas.inventory.addById(ids[i]);
		}
		// LEFT_SOFT opens state 12, FIRE state 15, and RIGHT reaches state 20, where FIRE gives
		// the tip that teaches 精钢剑.
		go(LEFT_SOFT, 12);
		go(FIRE, 15);
		press(RIGHT);
		go(RIGHT, 20);
		assertEquals("获得新配方精钢剑", tip(FIRE));
		press(RIGHT);
		go(RIGHT, 25);
		assertEquals("精钢剑", GameCanvas.activeBag.current().name);
		Random rng = GameCanvas.random;
		try {
			// Roll 70 against rate 70 succeeds and uses 2 铁矿 and 1 兽皮, so 4 becomes 2, 2 becomes
			// 1, and one 精钢剑 (id 1) appears.
			craftWithRoll(70);
			assertTrue("70 <= 70 succeeds", GameCanvas.craftSucceeded);
			assertEquals(1, GameCanvas.inventory.findById(1).count);
			assertEquals(2, GameCanvas.inventory.findById(19).count);
			assertEquals(1, GameCanvas.inventory.findById(20).count);
			// Roll 71 fails but still uses the materials: 2 铁矿 and 1 兽皮 become 0, the entries are
			// removed, and the sword count stays 1.
			craftWithRoll(71);
			assertFalse("71 > 70 fails", GameCanvas.craftSucceeded);
			assertEquals(1, GameCanvas.inventory.findById(1).count);
			assertNull(GameCanvas.inventory.findById(19));
			assertNull(GameCanvas.inventory.findById(20));
		} finally {
			GameCanvas.random = rng;
		}
		// Another FIRE after the result gives no second craft: craftDone stays true and the count
		// stays 1.
		press(FIRE);
		assertTrue("one craft per confirm", GameCanvas.craftDone);
		assertEquals(1, GameCanvas.inventory.findById(1).count);
	}

	private static void openSmith() {
		placeLeader(48, 280);
		press(KEY_5);
		go(KEY_5, 27);
	}

	/** Opens the selected recipe and confirms with randomInRange(0, 0, 100) giving the roll. */
	private static void craftWithRoll(final int roll) {
		// After an earlier craft the screen is still in state 26, so it backs out to 25 first so
		// that FIRE opens the recipe afresh.
		if (canvas().currentState == 26) {
			go(RIGHT_SOFT, 25);
		}
		go(FIRE, 26);
		// Only the no-argument nextInt is overridden, and it returns roll << 1 (140 for 70), the
		// value the javadoc says makes randomInRange(0, 0, 100) give the roll.
		GameCanvas.random = new Random() {
			public int nextInt() {
				return roll << 1;
			}
		};
		tip(FIRE);
		assertTrue(GameCanvas.craftDone);
	}

	private static void toMap() {
		go(RIGHT_SOFT, 12);
		go(RIGHT_SOFT, 10);
	}
}
