package com.obvilio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scene 0: the south road opens the city screen; a district and a place load that place's map, whose exit leads back. */
public class MapCityTest {

	@Test
	public void southRoadOpensTheCityWhosePlacesLeadToMaps() throws Exception {
		final GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		d.hold(GameDriver.DOWN, 25);
		d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.mode == 0 && d.screen() == 21 && MapTests.get(d.game.gameScreen, "dialog") != null;
			}
		}, 10000);
		assertEquals("city screen", 21, d.screen());
		assertEquals("余杭城", MapTests.field(d.game.gameScreen, "cityName"));
		d.press(GameDriver.DOWN, 2);
		d.press(GameDriver.FIRE, 2);
		d.press(GameDriver.FIRE, 2);
		GameScene town = MapTests.waitScene(d, 2);
		assertEquals("逍遥客栈", d.game.getSceneName(2));
		assertEquals("arrives at the place's cell", 11, MapTests.tileX(town));
		assertEquals(29, MapTests.tileY(town));
		d.hold(GameDriver.DOWN, 10);
		d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.mode == 0 && d.screen() == 21;
			}
		}, 10000);
		assertEquals("the exit leads back to the city", 21, d.screen());
	}
}
