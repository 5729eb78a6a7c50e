/*
 * Walks from scene 0's start to the inn keeper and stays twice. The first stay, with the new
 * game's 1000 gold, must leave 950 and hp at the maximum in stats[4]. After spending 930 to leave
 * 20 gold, the second stay must show the refusal caption, take no gold and leave hp at 1.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene 0: the inn keeper takes 50 gold and heals the party; without the gold he says so and heals nobody. */
public class MapInnTest {

	/**
	 * Fires until the dialog reaches mode 3 (the choice), confirms it, waits up to 20 frames for
	 * the reply box, checks its caption and then closes the rest of the script.
	 */
	static void stay(GameDriver d, String expected) throws Exception {
		GameScene scene = GameScene.getInstance();
		d.press(GameDriver.FIRE, 3);
		for (int i = 0; i < 10 && !new Integer(3).equals(MapTests.field(scene.dialog, "mode")); i++)
			d.press(GameDriver.FIRE, 3);
		d.press(GameDriver.FIRE, 3);
		for (int i = 0; i < 20 && scene.dialog == null; i++)
			d.frame();
		assertEquals(expected, MapTests.field(scene.dialog, "caption"));
		MapTests.finishScripts(d);
	}

	@Test
	public void innKeeperTakesFiftyGoldAndHealsThePartyOrRefusesWithoutGold() throws Exception {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		SaveState save = SaveState.getInstance();
		Hero hero = save.getUnit(0);
		d.hold(GameDriver.LEFT, 23);
		d.hold(GameDriver.UP, 60);
		hero.setHp(1);
		stay(d, "休息了一晚，精神百倍！");
		assertEquals(950, save.getGold());
		assertEquals("healed", hero.getStats()[4], hero.getHp());
		assertTrue(hero.getHp() > 1);
		save.spendGold(930);
		hero.setHp(1);
		stay(d, "店小二：客官，银两不够啊。");
		assertEquals(20, save.getGold());
		assertEquals("not healed", 1, hero.getHp());
	}
}
