/*
 * Checks the party menu in name order after 青萝 joins, each test starting from the screen the last
 * one left. It covers the member cards and tab order, equipping with the swap back into the bag
 * and the recomputed stats, and level limits. It also checks field skills against HP and energy,
 * and which items heal, revive, teach a recipe or are refused. Party HP and bag contents are set
 * directly before each check so that results follow from fixed numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tabs 状态, 技能, 物品: cards, detail and equipment, field skills, items; 青萝 has joined. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {

	@BeforeClass
	public static void qingluoJoins() {
		newGame();
		placeLeader(288, 160);
		press(KEY_5);
		finishScripts();
		assertTrue(GameCanvas.party[1].inParty);
	}

	@Test
	public void a_statusTabShowsOneCardPerMemberAndLeftRightChangeTabs() {
		go(LEFT_SOFT, 12);
		go(FIRE, 15);
		UnitStats qingluo = GameCanvas.party[1];
		assertEquals(3, qingluo.level);
		assertEquals(260, qingluo.currentHp);
		assertEquals(260, qingluo.maxHp);
		assertEquals(160, qingluo.energy);
		assertEquals(48, qingluo.expLimit); // EXP to the next level: 3 * 4 * 4
		press(DOWN);
		assertEquals(1, GameCanvas.currentPlayer);
		press(DOWN);
		// A down from the last member wraps to 0, skipping members who are not in the party.
		assertEquals("石磊 is not in the party", 0, GameCanvas.currentPlayer);
		go(LEFT, 15);
		// Each right moves one tab; the last right stays on 25, so the tabs do not wrap at the
		// end.
		int[] tabs = { 18, 20, 23, 25, 25 };
		for (int i = 0; i < tabs.length; i++) {
			press(RIGHT);
			waitState(tabs[i]);
		}
		// Lefts walk back from 25 through 23, 20 and 18 to 15.
		for (int i = 3; i >= 0; i--) {
			press(LEFT);
			waitState(new int[] { 15, 18, 20, 23 }[i]);
		}
		assertEquals(0, GameCanvas.currentTab);
	}

	@Test
	public void b_equippingSwapsTheWornItemBackIntoTheBagAndRecomputesStats() {
		GameCanvas.inventory.addById(3); // 竹笛 attack +12
		GameCanvas.inventory.addById(36); // 短笛 attack +15 defence +7
		openSlot(1, 1);
		assertEquals(2, GameCanvas.activeBag.count);
		assertEquals("竹笛", GameCanvas.activeBag.current().name);
		go(FIRE, 16);
		// 竹笛 adds 12, so 青萝's attack without a weapon is 210.
		assertEquals(222, GameCanvas.party[1].attack);
		openSlot(-1, 1);
		// 竹笛 is now worn, so only 短笛 fits the slot.
		assertEquals(1, GameCanvas.activeBag.count);
		go(FIRE, 16);
		assertEquals("短笛", GameCanvas.party[1].equipment.items[1].name);
		// 210 + 15 = 225. Defence 35 after +7 puts her defence without the weapon at 28.
		assertEquals(225, GameCanvas.party[1].attack);
		assertEquals(35, GameCanvas.party[1].defense);
		// The worn 竹笛 went back into the bag when 短笛 replaced it.
		assertEquals(1, GameCanvas.inventory.findById(3).count);
		assertNull(GameCanvas.inventory.findById(36));
	}

	@Test
	public void c_anItemAboveTheMembersLevelSaysNeedLevelAndChangesNothing() {
		GameCanvas.inventory.addById(2); // 玄铁重剑, level 10
		go(RIGHT_SOFT, 15);
		openSlot(0, 1);
		assertEquals("需要等级10", tip(FIRE));
		assertEquals(17, canvas().currentState);
		// An id of -1 means 云飞's slot 1 stays empty.
		assertEquals(-1, GameCanvas.party[0].equipment.items[1].id);
		assertEquals(210, GameCanvas.party[0].attack);
		assertEquals(1, GameCanvas.inventory.findById(2).count);
		go(RIGHT_SOFT, 16);
	}

	@Test
	public void e_fieldSkillHealsAndSpendsEnergyOthersCannotBeUsed() {
		go(RIGHT_SOFT, 15);
		toSkillsOf(0);
		assertEquals(2, GameCanvas.usableSkillCount); // 剑气, 回春术 at level 1
		GameCanvas.party[0].addHp(-200); // as a battle hit does
		assertEquals("无法使用", tip(FIRE)); // 剑气 is no field skill
		press(RIGHT);
		go(FIRE, 22);
		assertEquals("使用技能回春术", tip(FIRE));
		waitState(19);
		// 320 - 200 = 120, then 60 + 11 × level 1 = 71, giving 191.
		assertEquals(120 + 60 + 11, GameCanvas.party[0].currentHp);
		assertEquals(105, GameCanvas.party[0].energy);
		GameCanvas.party[0].addEnergy(-100);
		press(RIGHT);
		go(FIRE, 22);
		// With 5 energy the skill is refused and nothing changes.
		assertEquals("too little energy", "无法使用", tip(FIRE));
		assertEquals(191, GameCanvas.party[0].currentHp);
		assertEquals(5, GameCanvas.party[0].energy);
		go(RIGHT_SOFT, 19);
	}

	@Test
	public void g_itemsHealOneAndThePartyReviveTheFallenAndTeachARecipe() {
		give(new int[] { 13, 14, 17, 24 }); // 金创药, 回春散, 还魂草, 铸剑图谱
		hurt(200, 100);
		go(RIGHT_SOFT, 18);
		go(RIGHT, 20);
		assertEquals(4, GameCanvas.activeBag.count);
		assertEquals(1, GameCanvas.activeBag.current().count);
		assertEquals("恢复一人体力100。", GameCanvas.itemDescLines[0]);
		use(0, "使用金创药");
		// 320 - 200 + 100 = 220; the single 金创药 is used up.
		assertEquals(220, GameCanvas.party[0].currentHp);
		assertNull(GameCanvas.inventory.findById(13));
		use(0, "使用回春散");
		// 回春散 heals each member 80: 220 → 300 and 160 → 240.
		assertEquals(300, GameCanvas.party[0].currentHp);
		assertEquals(240, GameCanvas.party[1].currentHp);
		GameCanvas.party[1].addHp(-999);
		use(1, "使用还魂草");
		// 还魂草 brings the fallen 青萝 back to 150.
		assertEquals(150, GameCanvas.party[1].currentHp);
		assertEquals("获得新配方精钢剑", tip(FIRE));
		assertTrue(GameCanvas.recipeBook.findById(1).unlocked);
		// All four items are used up.
		assertEquals(0, GameCanvas.activeBag.count);
	}

	@Test
	public void h_refusedItemUsesChangeNothing() {
		int[] ids = { 17, 13, 16, 19, 23, 25 }; // 还魂草, 金创药, 大还丹 (level 10), 铁矿, 金元宝, 书信
		give(ids);
		hurt(0, 999);
		go(LEFT, 18);
		go(RIGHT, 20);
		String[] refusal = { "无法使用", "无法使用", "需要等级10" }; // revive the living, heal the fallen
		for (int i = 0; i < 3; i++) {
			// Pressing i downs each time relies on the list cursor being back on row 0 after each
			// return to state 20.
			for (int k = 0; k < i; k++) {
				press(DOWN);
			}
			go(FIRE, 21);
			if (i == 1) {
				press(DOWN); // 青萝
			}
			assertEquals(refusal[i], tip(FIRE));
			go(RIGHT_SOFT, 20);
		}
		// Rows 3, 4 and 5 hold the material, the valuables and the key item.
		for (int k = 0; k < 3; k++) {
			press(DOWN);
		}
		assertEquals("无法使用", tip(FIRE)); // material
		press(DOWN);
		assertEquals("无法使用", tip(FIRE)); // valuables
		press(DOWN);
		assertNull("a key item does nothing", tip(FIRE));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(1, GameCanvas.inventory.findById(ids[i]).count);
		}
		assertEquals(0, GameCanvas.party[1].currentHp);
		assertEquals(320, GameCanvas.party[0].currentHp);
	}

	private static void give(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			GameCanvas.inventory.addById(ids[i]); // what a script's give-item calls
		}
	}

	/** Full HP, then the damage a battle would deal to 云飞 and 青萝. */
	private static void hurt(int yunfei, int qingluo) {
		// HP is restored first so the damage counts from full: with 200, 云飞 ends at 120.
		GameCanvas.party[0].restoreHp();
		GameCanvas.party[0].addHp(-yunfei);
		GameCanvas.party[1].restoreHp();
		GameCanvas.party[1].addHp(-qingluo);
	}

	/** The first item of the list used on the member, back in state 20. */
	private static void use(int member, String expectedTip) {
		go(FIRE, 21);
		for (int i = 0; i < member; i++) {
			press(DOWN);
		}
		assertEquals(expectedTip, tip(FIRE));
		waitState(20);
	}

	/** From state 15 or 16: member (-1 = stay in 16), slot, fire: state 17 lists the fitting bag items. */
	private static void openSlot(int member, int slot) {
		if (member >= 0) {
			for (int i = 0; i < member; i++) {
				press(DOWN);
			}
			go(FIRE, 16);
		}
		for (int i = 0; i < slot; i++) {
			press(DOWN);
		}
		go(FIRE, 17);
	}

	/** From state 15 or 18: the member's skill list (state 19). */
	private static void toSkillsOf(int member) {
		if (canvas().currentState == 15) {
			go(RIGHT, 18);
		}
		for (int i = 0; i < member; i++) {
			press(DOWN);
		}
		go(FIRE, 19);
		assertEquals(member, GameCanvas.skillMember);
	}
}
