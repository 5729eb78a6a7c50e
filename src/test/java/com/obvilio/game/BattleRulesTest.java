/*
 * Starts one new game for the whole class, runs scene 0's scripts to their end, then begins each
 * battle through GameScene.startEncounter at (80, 80) with a list of monster ids. Each battle is
 * driven with the Battles key helpers, and the checks read GameWorld, the acting hero, SaveState
 * or private fields. A test must end with its battle won or fled, because the After method waits
 * for scene 0's map before the next test. Bag, gold and hero changes carry over between tests, so
 * the level test puts the lead's level and experience back.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a battle rests on, each in a battle started from scene 0 the way an encounter starts one, and won or fled. */
public class BattleRulesTest {

	/**
	 * Static so that the game started in BeforeClass is shared by every test.
	 */
	static GameDriver d;

	@BeforeClass
	public static void newGame() {
		d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
	}

	@After
	public void backOnTheMap() {
		// Runs after every test, so the next one starts its battle from the idle map.
		MapTests.waitScene(d, 0);
	}

	/** as the wandering monster does (flee allowed) */
	static void encounter(int... ids) {
		GameScene.getInstance().startEncounter(ids, 80, 80);
		// Fails unless the first turn goes to a hero rather than the battle ending at once.
		assertTrue(Battles.heroTurn(d));
	}

	@Test
	public void choosingATargetAttacksItAndDoesNotDefend() {
		encounter(1);
		StoreScreen2 hero = Battles.hero();
		BattleUnit2 enemy = Battles.world().enemies[0];
		// Attacks at most 9 times. After each attack the action must be 0 and the hero must not be
		// defending. heroTurn's result is not asserted here, because the enemy's death ends the
		// loop.
		for (int i = 0; i < 9 && enemy.isAlive(); i++) {
			Battles.attack(d);
			assertEquals("attack", 0, hero.actionParams[0]);
			assertFalse("not defending", hero.isDefending());
			Battles.heroTurn(d);
		}
		assertTrue(Battles.fightToTheEnd(d));
	}

	@Test
	public void aKilledMonsterStaysDeadWhileTheOtherFightsOn() {
		encounter(2, 2);
		BattleUnit2 first = Battles.world().enemies[0];
		for (int i = 0; i < 9 && first.isAlive(); i++) {
			Battles.attack(d); // the cursor starts on the first
			assertTrue(Battles.heroTurn(d));
		}
		// Defends for up to two rounds while the second monster lives. Each round the first must
		// still be dead with 0 HP.
		for (int round = 0; round < 2 && Battles.world().enemies[1].isAlive(); round++) {
			Battles.more(d, 0); // defend: the other one fights on
			assertTrue(Battles.heroTurn(d));
			assertTrue("stays dead", first.isDead());
			assertEquals(0, first.getHp());
		}
		assertTrue(Battles.fightToTheEnd(d));
	}

	@Test
	public void theItemListSkipsItemsNotForBattleAndUsesTheChosenOne() {
		SaveState save = SaveState.getInstance();
		assertTrue("the bag holds the save item 47, not for battle, before 48", save.getItemCount(47) > 0 && save.getItemCount(48) > 0);
		encounter(1);
		StoreScreen2 hero = Battles.hero();
		int herbs = save.getItemCount(1);
		// RIGHT and two confirms open the item list and take its first line, giving action 3 with
		// item 1 in param 16. FIRE then finishes the command, and one herb is used.
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT); // the first line: item 1
		assertEquals("item", 3, hero.actionParams[0]);
		assertEquals(1, hero.actionParams[16]);
		d.press(GameDriver.FIRE);
		assertTrue(Battles.heroTurn(d));
		assertEquals("used", herbs - 1, save.getItemCount(1));
		assertTrue(Battles.fightToTheEnd(d));
	}

	@Test
	public void anItemsFountainPlaysUntilItsLastDropHasFallen() {
		SaveState.getInstance().addItem(17); // items 17..20 heal with a fountain
		encounter(1);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_LEFT);
		int[] ids = (int[]) GameDriver.field(StoreScreen2.dialog, "itemKeys");
		// Reads itemKeys and selectedItem from the dialog by reflection and presses DOWN until the
		// selected key is 17, at most once per key.
		for (int i = 0; i < ids.length && ids[((Integer) GameDriver.field(StoreScreen2.dialog, "selectedItem")).intValue()] != 17; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(17, Battles.hero().actionParams[16]);
		d.press(GameDriver.FIRE);
		EffectScene fountain = Battles.world().getEffects();
		// Waits up to 200 frames for the effect to start and checks its param 4. It then runs
		// frames until the effect stops, after which the first slot of each of the first 100
		// particle rows must be 0.
		for (int i = 0; i < 200 && !fountain.isRunning(); i++)
			d.frame();
		assertEquals(113, ((int[]) GameDriver.field(fountain, "params"))[4]);
		while (fountain.isRunning())
			d.frame();
		int[][] drops = (int[][]) GameDriver.field(fountain, "particleTable");
		for (int i = 0; i < 100; i++)
			assertEquals("drop " + i + " has fallen", 0, drops[i][0]);
		assertTrue(Battles.fightToTheEnd(d));
	}

	@Test
	public void fleeingEndsTheBattleWithoutRewards() {
		int gold = SaveState.getInstance().getGold();
		encounter(2);
		for (int i = 0; i < 40 && Battles.heroTurn(d); i++)
			Battles.more(d, 1);
		assertEquals(1, d.game.mode);
		assertEquals(gold, SaveState.getInstance().getGold());
	}

	@Test
	public void theEncountersTriggersRunAtTheStartAndAreDroppedWithTheBattle() throws IOException {
		GameScene.getInstance().startEncounter(new int[] {1}, 80, 80);
		// as WanderActor hands them in: the first runs at the battle's start, the second at the end of the first round
		Battles.world().battleTriggers = new ConditionSet[] {say(), say()};
		Battles.world().setTriggerIndex(0);
		assertTrue(Battles.heroTurn(d));
		assertFalse("the first trigger speaks", Battles.world().hasNoDialog());
		assertEquals(1, Battles.world().triggerIndex);
		assertTrue(Battles.fightToTheEnd(d));
		assertNull(Battles.world().battleTriggers);

		encounter(1); // a battle started without triggers
		assertTrue(Battles.world().hasNoDialog());
		assertTrue(Battles.fightToTheEnd(d));
	}

	@Test
	public void aWinWorthSeveralLevelsTakesEachLevelsOwnNeedFromTheExperience() {
		Hero lead = SaveState.getInstance().getUnit(0);
		int level = lead.getLevel(), exp = lead.getExp();
		lead.setLevel(2);
		int second = lead.getExpNeeded();
		lead.setLevel(1);
		int first = lead.getExpNeeded();
		// Worked example: if the first need is 10 and the second 20, exp is set to 29. A win of 5
		// makes 34, the two needs take 30, and 4 is left, which is gained - 1 at level 3.
		lead.setExp(first + second - 1);
		encounter(1);
		assertTrue(Battles.fightToTheEnd(d));
		// The experience handed out is read from GameWorld's private expShare after the battle.
		int gained = ((Integer) GameDriver.field(Battles.world(), "expShare")).intValue();
		assertEquals(3, lead.getLevel());
		assertEquals(gained - 1, lead.getExp());
		// Restores the lead hero so later tests see the old level and experience.
		lead.setLevel(level);
		lead.setExp(exp);
	}

	/** a ConditionSet without conditions whose one script says 你好。 (op 231) */
	static ConditionSet say() throws IOException {
		byte[] script = {1, 0, 0, 0, 1, 4, 0, (byte) 0xE7, 1, 1, 1, 0, 6, 0x4F, 0x60, 0x59, 0x7D, 0x30, 0x02};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Eleven zero bytes come first, then the script count 1, then the script's length as an
		// int and its bytes, in the order ConditionSet.read takes them.
		o.write(new byte[9 + 2]);
		o.writeByte(1);
		o.writeInt(script.length);
		o.write(script);
		return ConditionSet.read(new ByteArrayInputStream(b.toByteArray()));
	}
}
