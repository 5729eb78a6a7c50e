package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scene 0: the battle zone's scripted fight against 妖王 is lost; the revive offer goes through the paid store, whose
 * billing answers unpaid, so the game goes back to the main menu with the battle released, and the next battle starts clean.
 */
public class BattleDefeatTest {

	@Test
	public void aLostBattleOffersTheReviveThenUnpaidGoesToTheMainMenuAndTheNextBattleStartsClean() {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		// Object 4 is the scripted fight this class describes.
		Battles.walkInto(d, 4);
		assertFalse("a lost battle does not go back to the map", Battles.fightToTheEnd(d));
		// Mode 333 with store page 0 is the revive offer.
		assertEquals("the revive offer", 333, d.game.mode);
		assertEquals(0, GameState.storePage);

		d.press(GameDriver.SOFT_LEFT); // buy: the billing answers unpaid
		d.press(GameDriver.SOFT_LEFT); // the failure page, back to the offer
		assertEquals(333, d.game.mode);
		d.press(GameDriver.SOFT_RIGHT); // no revive
		assertEquals("main menu", 2, d.screen());
		// Every actor slot must be null after the defeat, or an actor from this battle would carry
		// into the next one.
		for (int i = 0; i < Battles.world().actors.length; i++)
			assertNull("released", Battles.world().actors[i]);

		d.press(GameDriver.SOFT_LEFT);
		MapTests.waitScene(d, 0);
		MapTests.finishScripts(d);
		// This starts the battle the same way BattleRulesTest.encounter does: one hero against
		// three monsters.
		GameScene.getInstance().startEncounter(new int[] {1, 2, 1}, 80, 80);
		assertTrue(Battles.heroTurn(d));
		BattleUnit2[] a = Battles.world().actors;
		assertEquals(1, Battles.world().collectActiveHeroes(new BattleUnit2[6]));
		assertEquals(3, Battles.world().collectActiveEnemies(new BattleUnit2[6]));
		// The first four actors are the hero and the three monsters; all must be at full hp, with
		// no damage carried over from the lost battle.
		for (int i = 0; i < 4; i++)
			assertEquals(a[i].getMaxHp(), a[i].getHp());
	}
}
