package com.obvilio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scene 0 -> the west door -> scene 1 at its given cell -> the east door -> scene 0 at its given cell, twice. */
public class MapDoorTest {

	@Test
	public void doorLeadsToSceneOneAndBackArrivingAtTheGivenCells() {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		// Walks to just east of the west door; each round's LEFT then steps through it.
		d.hold(GameDriver.LEFT, 34);
		d.hold(GameDriver.UP, 20);
		for (int round = 0; round < 2; round++) {
			d.hold(GameDriver.LEFT, 10);
			GameScene s1 = MapTests.waitScene(d, 1);
			assertEquals("arrives at tile (12,10) of scene 1", 12, MapTests.tileX(s1));
			assertEquals(10, MapTests.tileY(s1));
			// Positions carry 10 fraction bits. 200 px lies in tile 12 of 16 px (200 / 16 = 12.5),
			// the cell asserted above.
			assertEquals(200, s1.getPlayer().posX >> 10);
			d.hold(GameDriver.RIGHT, 10);
			GameScene s0 = MapTests.waitScene(d, 0);
			assertEquals("back at tile (3,21) of scene 0", 3, MapTests.tileX(s0));
			assertEquals(21, MapTests.tileY(s0));
			assertEquals(1, GameState.getLinkedSceneId());
		}
	}
}
