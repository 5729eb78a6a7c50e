/*
 * Starts a new game and sets the lead hero to level 59, one point short of the next level, then
 * walks into object 3 to start a battle. It checks that the battle map is 80 and that the hero and
 * enemies stand on the slots GameConfig2 gives for map 80, with positions shifted right by 10.
 * After the win, the mode must be 22, gold must rise by 10 per enemy, the level must be 60, and
 * scene 0 must come back.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene 0: walking into the wandering monster starts a battle; it is won with attacks and the map comes back. */
public class BattleVictoryTest {

	@Test
	public void theWanderingMonsterIsFoughtAndBeatenAndTheMapComesBack() {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		SaveState save = SaveState.getInstance();
		Hero lead = save.getUnit(0);
		lead.setLevel(59);
		lead.setExp(lead.getExpNeeded() - 1);
		int gold = save.getGold();

		Battles.walkInto(d, 3);
		assertTrue(Battles.heroTurn(d));
		GameWorld w = Battles.world();
		assertEquals("background map = header value + 40", 80, w.battleMap);
		GameConfig2 slots = GameConfig2.getGameConfig();
		int enemies = slots.getSlotCount();
		assertEquals(slots.pickSlotCoords(true, 0, 80)[0], Battles.hero().getPosX() >> 10);
		for (int i = 0; i < enemies; i++)
			assertEquals(slots.pickSlotCoords(false, i, 80)[1], w.enemies[i].getPosYValue() >> 10);

		assertTrue("back on the map", Battles.fightToTheEnd(d));
		assertEquals("stripe wipe", 22, GameScene.getInstance().mode);
		assertEquals("10 gold a monster", gold + 10 * enemies, save.getGold());
		assertEquals("level-up", 60, lead.getLevel());
		MapTests.waitScene(d, 0);
	}
}
