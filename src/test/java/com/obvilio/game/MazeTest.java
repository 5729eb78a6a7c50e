package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.engine.TileMap;
import com.obvilio.util.RandomUtil;

/**
 * The stitched maze B (scenes 75-76-77 on map 33, 7 pieces of 240x320 in a row): in from scene 1's west door, east across
 * the piece borders, out by the door of piece 77 back to scene 1.
 */
public class MazeTest {

	GameDriver d;

	/** Holds a key down until the condition holds (at most 20 s). */
	void walk(int key, GameDriver.Condition until) {
		d.game.keyPressed(key);
		boolean done = d.until(until, 20000);
		d.game.keyReleased(key);
		assertTrue("walked with key " + key, done);
	}

	Scene maze() {
		GameScene2 s = GameState.getCurrentScene();
		return s instanceof Scene && d.game.mode == 1 ? (Scene) s : null;
	}

	int heroX() {
		return maze().getScreen().posX >> 10;
	}

	boolean placed(int objectId) {
		return maze().getObject(objectId) != null;
	}

	@Test
	public void theHeroWalksIntoTheMazeAcrossItsPiecesAndOut() {
		d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		d.hold(GameDriver.LEFT, 34);
		d.hold(GameDriver.UP, 20);
		d.hold(GameDriver.LEFT, 10);
		MapTests.waitScene(d, 1);
		walk(GameDriver.LEFT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() != null;
			}
		});
		Scene maze = maze();
		assertEquals(75, maze.getSceneId());
		assertEquals(75, GameState.getPlayerSceneId());
		for (int id = 75; id <= 77; id++)
			assertNotNull("piece " + id + " loaded", GameConfig2.getWidget(id));
		assertEquals("hero at tile (2,10) of the first piece", 40, heroX());
		d.hold(GameDriver.LEFT, 5);
		assertTrue("the first piece's sign (cell 0, id 2)", placed(2));
		assertTrue("the next piece's sign (cell 1)", placed(12));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return heroX() > 240 + 40;
			}
		});
		assertEquals("the hero walks on into the second piece", 168, maze.getScreen().posY >> 10);
		assertSame("drawn and walked on from piece 76", GameConfig2.getEngineObject(76),
				TileMap.spriteForCell(heroX(), 168, 240, 320));
		assertEquals("a wall of the second piece's gate blocks", 1,
				maze.renderer.getCellAt(240 + 8, 5 * 16));
		RandomUtil.saveSlot(0);
		RandomUtil.loadSlot(0);
		assertEquals("a save records the maze's scene", 75, SaveState.getInstance().getTargetX());
		assertEquals("and the hero's place in it", heroX(), MapTests.get(SaveState.getInstance(), "targetY"));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return heroX() > 4 * 240;
			}
		});
		assertTrue("camera past the first piece", (maze.cameraX >> 10) > 240);
		assertNull("the far first piece's sign has gone", maze.getObject(2));
		assertTrue("the near pieces' signs are there", placed(32) && placed(42));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() != null && heroX() > 6 * 240 + 120;
			}
		});
		assertEquals("the camera stops at the end of the layout", 7 * 240 - 240, maze.cameraX >> 10);
		assertTrue(placed(62));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() == null;
			}
		});
		GameScene s1 = MapTests.waitScene(d, 1);
		assertSame(s1, GameState.getCurrentScene());
		assertEquals(2, MapTests.tileX(s1));
		assertEquals(10, MapTests.tileY(s1));
		assertTrue("the pieces are released", GameConfig2.getObjectRegistry().isEmpty());
		assertNull(GameConfig2.getEngineObject(76));
	}
}
