/*
 * Plays the scripts of map 0 on one shared game, with the tests run in name order, so each test
 * relies on what the earlier ones left: the game and gold from a, quest 2 accepted in b, a gold
 * ingot from c. Test a starts the game from the title. The others place the leader beside a
 * character or object and call talk, which keeps pressing 5 until the script stops and returns
 * each dialog page and tip it saw, in order. The tests then check the game's static state, and
 * count reads item counts from the inventory.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scripts of map 0 (tools/make_data.py, scene0) played by talking with 5: each command's
 * effect on the game state. Opcodes: a 11 23 21 1 8 25 9 12 0; b 0 1 5 6 9 14; c 1 2 14 15 16;
 * d 16 17 26 27 15 24; e 16 24; f 10 13; g 19 18; h 22. TravelTest: 7 12 20 29; SaveTest: 28.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	/**
	 * Item ids for count and addById; PILL_RECIPE is looked up in recipeBook instead.
	 */
	private static final int HERB = 22, GOLD_INGOT = 23, SCROLL = 24, LETTER = 25, LINGZHI = 21, PILL_RECIPE = 18;
	/**
	 * Assigned only in test a, yet talk reads game.currentState, so the later tests need a to have
	 * run first.
	 */
	private static GameCanvas game;
	/** Set by talk when a dialog box turned to a second page. */
	private static boolean paged;

	@Test
	public void a_newGameScriptsFadeInPlaceTheHeroAndShowDialogTipAndNotice() {
		// FIRE on the title starts a new game, whose opening script runs once state 10 is reached.
		game = Emulator.toTitle();
		Emulator.press(Emulator.FIRE);
		Emulator.waitState(10);
		Emulator.waitFor("the narrator", () -> GameCanvas.messageOpen);
		Emulator.sleep(100); // a key pressed while the box opens is cleared with it
		assertFalse("faded in", GameCanvas.clearScreen);
		// The opening script has finished fading in, set the encounter range and map tune, named
		// the narrator and put the leader at (192, 408).
		assertArrayEquals(new int[] { 1, 3 }, GameCanvas.encounterRange);
		assertEquals("map tune", 1, GameCanvas.currentSoundId);
		assertEquals("[旁白]", GameCanvas.speakerName);
		assertEquals(192, Unit.leader.posX);
		assertEquals(408, Unit.leader.posY);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("the tip", () -> GameCanvas.tipOpen);
		assertEquals("东北角有一只宝箱", GameCanvas.tipText);
		// While the tip is open the camera follows the actor at (344, 72), the chest opened in
		// test e, and it returns to the leader when the notice comes.
		assertSame("the camera shows the chest", Emulator.actorAt(344, 72), GameCanvas.cameraTarget);
		Emulator.waitFor("the tip to close by itself", () -> !GameCanvas.tipOpen);
		Emulator.waitFor("the notice", () -> GameCanvas.listActive);
		assertSame(Unit.leader, GameCanvas.cameraTarget);
		// listReveal is read twice, 200 ms apart, to show the lines appear over time; a 5 shows
		// them all at once, and only a second 5 closes the list.
		int shown = GameCanvas.listReveal;
		Emulator.sleep(200);
		assertTrue("the lines reveal", GameCanvas.listReveal > shown && GameCanvas.listReveal < GameCanvas.listHeight);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("all lines", () -> GameCanvas.listReveal == GameCanvas.listHeight);
		assertTrue(GameCanvas.listActive);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("the script to end", () -> !GameCanvas.scriptRunning);
		assertEquals(1, GameCanvas.scriptVars[20]);
	}

	@Test
	public void b_elderTakesEachBranchOfIfAndGoto() {
		// Each talk with the elder takes a different branch depending on scriptVars[21]: from 0
		// the first talk accepts quest 2 and sets [21] and [22] to 1, and the second sets [21] to
		// 2.
		Emulator.placeLeader(192, 168);
		List<String> shown = talk();
		// The whole list is the failure message, so a wrong first speaker shows everything that
		// was collected.
		assertTrue(shown.toString(), shown.get(0).startsWith("[村长]") && shown.contains("tip:接受任务：拜见青萝"));
		assertTrue(GameCanvas.quests[2].accepted);
		assertEquals(1, GameCanvas.scriptVars[21]);
		assertEquals(1, GameCanvas.scriptVars[22]);
		assertTrue("a dialog longer than two lines turns its page with 5", paged);
		assertEquals("[[村长]累了就去石碑那里歇歇，记得保存。]", talk().toString());
		assertEquals(2, GameCanvas.scriptVars[21]);
		// the jump to "again" lands on its first command: 3 mod 3 = 0 takes the other branch
		assertEquals("[[村长]路上小心。]", talk().toString());
		// The third talk leaves scriptVars[21] at 0, so the cycle starts again.
		assertEquals(0, GameCanvas.scriptVars[21]);
	}

	@Test
	public void c_hunterRewardsEachQuestOnceItIsReady() {
		// The three herbs are added before the talk, so the collect quest already shows progress 3
		// when it is accepted.
		for (int i = 0; i < 3; i++) {
			GameCanvas.inventory.addById(HERB); // as bought from the grocer
		}
		Emulator.placeLeader(96, 168);
		talk();
		Quest kill = GameCanvas.quests[0], collect = GameCanvas.quests[1];
		assertTrue(kill.accepted && collect.accepted);
		assertEquals(Quest.KIND_KILL, kill.kind);
		assertEquals(3, kill.targetId);
		assertEquals(Quest.KIND_COLLECT, collect.kind);
		assertEquals(3, collect.progress);
		// The second talk turns in only the collect quest and gives two separate 获得灵芝 tips, one
		// for each lingzhi; the kill quest stays open.
		assertEquals("[[猎户]草药够了，这两颗灵芝送你。, tip:获得灵芝, tip:获得灵芝]", talk().toString());
		assertTrue(collect.completed && !kill.completed);
		assertEquals(2, count(LINGZHI));
		// Calling incrementTaskProgress with the kill quest's targetId 3 twice makes that quest
		// ready for the next talk.
		GameCanvas.incrementTaskProgress(3); // two wolves beaten in battle
		GameCanvas.incrementTaskProgress(3);
		Emulator.sleep(200);
		assertEquals("[[猎户]狼患除了，多谢！这个金元宝你收下。, tip:获得金元宝, [猎户]按7键可以看任务。]", talk().toString());
		assertTrue(kill.completed);
		assertEquals(1, count(GOLD_INGOT));
	}

	@Test
	public void d_qingluoGivesAndTakesTheLetterJoinsAtLevelThreeAndLeaves() {
		Emulator.placeLeader(288, 168);
		// The tip shows the letter was given, yet count is 0, so the same script gives the letter
		// and takes it back.
		assertTrue(talk().contains("tip:获得书信"));
		assertEquals(0, count(LETTER));
		UnitStats member = GameCanvas.party[1];
		assertTrue(member.inParty);
		assertEquals(3, member.level);
		assertEquals(member.maxHp, member.currentHp);
		assertTrue(GameCanvas.quests[2].completed);
		assertEquals(1, GameCanvas.scriptVars[34]);
		// Flag 16 is the same flag the chest gets once it has been opened in test e.
		assertTrue("she leaves the map", Emulator.actorAt(288, 144).hasFlag(16));
	}

	@Test
	public void e_chestGivesItsItemsOnlyOnce() {
		Emulator.placeLeader(344, 96);
		// Gold ingots reach 2 because the one from the hunter in test c is already in the bag.
		assertEquals("[tip:获得金元宝, tip:获得铸剑图谱]", talk().toString());
		assertEquals(2, count(GOLD_INGOT));
		assertTrue(Emulator.actorAt(344, 72).hasFlag(16));
		// A second talk gets an empty list and the counts do not change, so the chest gives its
		// items only once.
		assertEquals("[]", talk().toString());
		assertEquals(2, count(GOLD_INGOT));
		assertEquals(1, count(SCROLL));
	}

	@Test
	public void f_wellWaitsForKeyFiveThenFlashesAndShakes() {
		// The well is worked by hand rather than with talk: after its dialog the script waits for
		// a 5 while nothing is open, and talk would stop at that point.
		Emulator.placeLeader(320, 360);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("the dialog", () -> GameCanvas.messageOpen);
		Emulator.sleep(100);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("the dialog to close", () -> !GameCanvas.messageOpen);
		Emulator.press(Emulator.FIRE);
		Emulator.sleep(200);
		// The FIRE pressed before this does not move the script on; it goes on waiting for 5 only.
		assertTrue("waits for 5", GameCanvas.scriptRunning && !GameCanvas.flashActive && !GameCanvas.shiftActive);
		Emulator.press(Emulator.KEY_5);
		Emulator.waitFor("the flash", () -> GameCanvas.flashActive);
		// The effects run one after another: the shake starts after the flash is over, and the tip
		// opens after the shake is over.
		Emulator.waitFor("the shake", () -> GameCanvas.shiftActive && !GameCanvas.flashActive);
		Emulator.waitFor("the tip", () -> GameCanvas.tipOpen && !GameCanvas.shiftActive);
		assertEquals("什么也没有。", GameCanvas.tipText);
		Emulator.finishScripts();
	}

	@Test
	public void g_doctorTeachesARecipeThenTheScriptWaitsForTheShop() {
		// The doctor's script unlocks the recipe and then opens his shop (state 27), which ends
		// talk while the script is still running.
		Emulator.placeLeader(112, 288);
		assertTrue(talk().contains("tip:获得新配方百草丸"));
		assertTrue(GameCanvas.recipeBook.findById(PILL_RECIPE).unlocked);
		Emulator.waitState(27);
		assertTrue(GameCanvas.scriptRunning);
		// RIGHT_SOFT leaves the shop for state 10, and the script then ends by setting
		// scriptVars[35].
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitState(10);
		Emulator.waitFor("the script to end", () -> !GameCanvas.scriptRunning);
		assertEquals(1, GameCanvas.scriptVars[35]);
	}

	@Test
	public void h_banditStartsAFixedBattle() {
		// talk returns once the state leaves 10; state 28 then holds the fixed battle, with
		// background 1, type 1 and the single enemy 5.
		Emulator.placeLeader(288, 88);
		talk();
		Emulator.waitState(28);
		assertEquals("background", 1, GameCanvas.battleBackground);
		assertEquals("mode", 1, GameCanvas.battleType);
		assertArrayEquals(new int[] { 5 }, GameCanvas.battleEnemies);
	}

	/** Presses 5 and pages through the script it starts; returns its dialogs and tips. */
	private static List<String> talk() {
		// Each pass records what is newly shown, then presses 5 if a box is open or sleeps 20 ms
		// so the running script can reach its next command.
		List<String> shown = new ArrayList<String>();
		// Compared by reference, so a page or tip is recorded once however many passes see it,
		// while a new object with equal text, such as the second 获得灵芝 tip, is still recorded.
		Object last = null;
		Emulator.press(Emulator.KEY_5);
		// The loop stops after 100 passes, when no script, box, tip or list is left, when the
		// state leaves 10 (shop or battle) or when the save dialog opens.
		for (int i = 0; i < 100 && (GameCanvas.scriptRunning || GameCanvas.messageOpen || GameCanvas.tipOpen
				|| GameCanvas.listActive) && game.currentState == 10 && !GameCanvas.saveDialogOpen; i++) {
			if (GameCanvas.messageOpen && GameCanvas.messageLines != last) {
				last = GameCanvas.messageLines;
				shown.add(GameCanvas.speakerName + String.join("", GameCanvas.messageLines));
			} else if (GameCanvas.tipOpen && GameCanvas.tipText != last) {
				last = GameCanvas.tipText;
				shown.add("tip:" + GameCanvas.tipText);
			}
			// paged is never reset, so once any dialog turns a page it stays true for every later
			// test.
			paged |= GameCanvas.messagePage > 0;
			if (GameCanvas.messageOpen || GameCanvas.tipOpen || GameCanvas.listActive) {
				Emulator.press(Emulator.KEY_5);
			} else {
				Emulator.sleep(20);
			}
		}
		return shown;
	}

	/**
	 * A missing item counts as 0, so tests can check items that have been used up or never
	 * received.
	 */
	private static int count(int id) {
		Item item = GameCanvas.inventory.findById(id);
		return item == null ? 0 : item.count;
	}
}
