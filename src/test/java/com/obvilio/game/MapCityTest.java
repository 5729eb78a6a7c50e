/*
 * Drives a new game off scene 0's south road into the city screen (screen 21) and checks the
 * routes out of it. Choosing a place loads scene 2 at cell (11,29), and walking down its exit
 * returns to the city. A shop's buy entry switches to mode 4, and the right soft key brings mode 0
 * back at the counter list. A suburb choice loads scene 5, whose southward walk ends on scene 0 at
 * (15,36). Each step waits through waitCity or MapTests.waitScene because screens and scenes
 * change over several frames.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Scene 0: the south road opens the city screen; a district and a place load that place's map, whose exit leads back; a gold
 * shop's back key returns to the city; a suburb (出城) leads out to the road.
 */
public class MapCityTest {

	@Test
	public void southRoadOpensTheCityWhosePlacesLeadToMaps() throws Exception {
		final GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		d.hold(GameDriver.DOWN, 25);
		waitCity(d);
		assertEquals("city screen", 21, d.screen());
		assertEquals("余杭城", MapTests.field(d.game.gameScreen, "cityName"));
		// One down press then two confirms pick a district and then a place; the number of presses
		// decides which entry is taken.
		d.press(GameDriver.DOWN, 2);
		d.press(GameDriver.FIRE, 2);
		d.press(GameDriver.FIRE, 2);
		GameScene town = MapTests.waitScene(d, 2);
		assertEquals("逍遥客栈", d.game.getSceneName(2));
		assertEquals("arrives at the place's cell", 11, MapTests.tileX(town));
		assertEquals(29, MapTests.tileY(town));
		d.hold(GameDriver.DOWN, 10);
		waitCity(d);
		assertEquals("the exit leads back to the city", 21, d.screen());
		d.press(GameDriver.FIRE);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
		d.press(GameDriver.FIRE);
		assertEquals("药店 -> 购买 opens the gold shop", 4, d.game.mode);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals("the shop's back key returns to the city", 0, d.game.mode);
		assertEquals(21, d.screen());
		assertEquals("at the counter list", 2, ((Integer) MapTests.field(d.game.gameScreen, "itemMode")).intValue());
		waitCity(d);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
		d.press(GameDriver.FIRE);
		MapTests.waitScene(d, 5);
		assertEquals("余杭西郊", d.game.getSceneName(5));
		d.hold(GameDriver.DOWN, 40);
		GameScene road = MapTests.waitScene(d, 0);
		assertEquals("出城 leads out to scene 0's south road", 15, MapTests.tileX(road));
		assertEquals(36, MapTests.tileY(road));
	}

	/**
	 * All three conditions must hold together, so a screen id that has already switched while its
	 * dialog field is still null counts as not ready.
	 */
	private static void waitCity(final GameDriver d) {
		d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.mode == 0 && d.screen() == 21 && MapTests.get(d.game.gameScreen, "dialog") != null;
			}
		}, 10000);
	}
}
