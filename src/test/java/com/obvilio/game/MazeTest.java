/*
 * Walks through the two stitched mazes with one static GameDriver shared by all three tests.
 * toScene1 skips the new game when the map already shows scene 1, so a test may start where the
 * last one ended. Inside a maze the current scene is a Scene and maze() returns it; once the hero
 * leaves, maze() returns null. walk holds a key until a condition built on maze() or heroX()
 * holds. Pieces are 240 by 320 pixels, so heroX() > 4 * 240 = 960 puts the hero in the fifth piece
 * column.
 */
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
 * The stitched mazes. B (scenes 75-76-77 on map 33, 7 pieces of 240x320 in a row): in from scene 1's west door, east across
 * the piece borders, out by the door of piece 77 back to scene 1. A (scenes 39-51 on map 8, 9 x 6 pieces): in from scene 1's
 * north door, east along the top row to piece 50, out to its end, scene 52, and down its road to scene 1.
 */
public class MazeTest {

	static final GameDriver d = new GameDriver();

	/** Holds a key down until the condition holds (at most 20 s). */
	void walk(int key, GameDriver.Condition until) {
		// The key is pressed and released directly so it stays down across every frame until the
		// condition holds. It is released before the assert, so a walk that times out does not
		// leave the key held for the next step.
		d.game.keyPressed(key);
		boolean done = d.until(until, 20000);
		d.game.keyReleased(key);
		assertTrue("walked with key " + key, done);
	}

	Scene maze() {
		GameScene2 s = GameState.getCurrentScene();
		// Returns null whenever the current scene is not a Scene or the mode is not 1, so heroX()
		// and placed() may only be called while the hero is inside a maze.
		return s instanceof Scene && d.game.mode == 1 ? (Scene) s : null;
	}

	int heroX() {
		return maze().getPlayer().posX >> 10;
	}

	boolean placed(int objectId) {
		return maze().getObject(objectId) != null;
	}

	/** Scene 1: from a new game, west through scene 0's door, unless the hero stands there already. */
	static void toScene1(GameDriver d) {
		// Returns early only on the map in scene 1. Otherwise it starts a new game and takes the
		// route west through scene 0's door.
		if (d.game.mode == 1 && GameState.currentSceneId == 1)
			return;
		d.newGame();
		MapTests.finishScripts(d);
		d.hold(GameDriver.LEFT, 34);
		d.hold(GameDriver.UP, 20);
		d.hold(GameDriver.LEFT, 10);
		MapTests.waitScene(d, 1);
	}

	/** From scene 1, under its north door (column 12) and up through it: maze A's first piece. */
	static Scene enterMazeA(final GameDriver d) {
		toScene1(d);
		// Steps right two frames at a time until the tile column reaches 12; a hero already at or
		// past column 12 is not moved.
		while (MapTests.tileX(GameScene.getInstance()) < 12)
			d.hold(GameDriver.RIGHT, 2);
		// Up is held until the current scene becomes a Scene in mode 1, and only then released.
		d.game.keyPressed(GameDriver.UP);
		assertTrue("in maze A", d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.mode == 1 && GameState.getCurrentScene() instanceof Scene;
			}
		}, 10000));
		d.game.keyReleased(GameDriver.UP);
		return (Scene) GameState.getCurrentScene();
	}

	@Test
	public void theNorthDoorOfScene1LeadsThroughMazeAToItsEnd() {
		Scene maze = enterMazeA(d);
		assertEquals(42, maze.getSceneId());
		// With pieces of 240x320, x < 240 and y < 320 means the top-left piece.
		assertTrue("in the top-left piece", heroX() < 240 && (maze.getPlayer().posY >> 10) < 320);
		d.hold(GameDriver.UP, 40);
		assertTrue("the top wall stops the hero", (maze.getPlayer().posY >> 10) > 32);
		walk(GameDriver.DOWN, new GameDriver.Condition() {
			public boolean holds() {
				return maze().getPlayer().posY >> 10 >= 168;
			}
		});
		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return heroX() > 4 * 240;
			}
		});
		assertTrue("the camera follows", (maze.cameraX >> 10) > 3 * 240);
		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() == null;
			}
		});
		// Leaving piece 50 loads scene 52 at tile (4,57); walking down from there returns to scene
		// 1 at column 2.
		GameScene end = MapTests.waitScene(d, 52);
		assertEquals(4, MapTests.tileX(end));
		assertEquals(57, MapTests.tileY(end));
		d.hold(GameDriver.DOWN, 20);
		GameScene s1 = MapTests.waitScene(d, 1);
		assertEquals(2, MapTests.tileX(s1));
	}

	@Test
	public void alongMazeATopEdgeThePieceBelowTheLastGetsNoExit() {
		final Scene maze = enterMazeA(d);
		walk(GameDriver.UP, new GameDriver.Condition() {
			public boolean holds() {
				return maze().getPlayer().posY >> 10 <= 152;
			}
		});
		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				// 7 * 240 + 120 = 1800 is the middle of the eighth piece column, which the
				// camera's column must match.
				return heroX() > 7 * 240 + 120;
			}
		});
		assertEquals("the camera on the layout's top edge", 0, maze.cameraY >> 10);
		assertEquals("in the camera's column 7", 7, (maze.cameraX >> 10) / 240);
		assertTrue("the exit of piece 50 (cell 8)", placed(83));
		// The checked ids fit cell * 10 + local id: piece 50 sits at cell 8 with exit 83, and cell
		// 17 would hold 173.
		assertNull("none in the piece below it (cell 17, scene 47)", maze.getObject(173));
		walk(GameDriver.DOWN, new GameDriver.Condition() {
			public boolean holds() {
				return maze().getPlayer().posY >> 10 >= 168;
			}
		});
		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() == null;
			}
		});
		MapTests.waitScene(d, 52);
		d.hold(GameDriver.DOWN, 20);
		MapTests.waitScene(d, 1);
	}

	@Test
	public void theHeroWalksIntoTheMazeAcrossItsPiecesAndOut() {
		toScene1(d);
		walk(GameDriver.LEFT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() != null;
			}
		});
		Scene maze = maze();
		assertEquals(75, maze.getSceneId());
		assertEquals(75, GameState.getPlayerSceneId());
		for (int id = 75; id <= 77; id++)
			assertNotNull("piece " + id + " loaded", GameConfig2.getScene(id));
		// 40 is the middle of tile column 2 with 16-pixel tiles: 2 * 16 + 8.
		assertEquals("hero at tile (2,10) of the first piece", 40, heroX());
		d.hold(GameDriver.LEFT, 5);
		assertTrue("the first piece's sign (cell 0, id 2)", placed(2));
		assertTrue("the next piece's sign (cell 1)", placed(12));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return heroX() > 240 + 40;
			}
		});
		assertEquals("the hero walks on into the second piece", 168, maze.getPlayer().posY >> 10);
		assertSame("drawn and walked on from piece 76", GameConfig2.getEngineObject(76),
				TileMap.spriteForCell(heroX(), 168, 240, 320));
		assertEquals("a wall of the second piece's gate blocks", 1,
				maze.renderer.getCellAt(240 + 8, 5 * 16));
		// After a save and load round trip, getTargetX holds the scene id 75 and the private
		// targetY holds the hero's x.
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
		// With the camera past the first piece, its sign (id 2) is unloaded, while the signs of
		// cells 3 and 4 (ids 32 and 42) are present.
		assertNull("the far first piece's sign has gone", maze.getObject(2));
		assertTrue("the near pieces' signs are there", placed(32) && placed(42));

		walk(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return maze() != null && heroX() > 6 * 240 + 120;
			}
		});
		// Seven pieces of 240 make the layout 1680 wide, so camera x stops at 1680 - 240 = 1440.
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
