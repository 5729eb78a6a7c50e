/*
 * Checks movement, the camera and drawing on scene 0 with one game shared by tests that run in
 * name order, so each test starts where the previous one left the hero. Positions are fixed point
 * with 10 fraction bits: x() and y() shift them down to pixels, so 248 << 10 reads back as 248. d_
 * replaces one row of the renderer's cell table and restores it in finally, so the tests that
 * follow see the shipped data.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scene 0 of a new game: walking with arrows and keypad, blocked cells and objects, the camera, the labels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapWalkTest {

	static GameDriver d;

	static GameScene scene;

	static PlayerSprite hero;

	@BeforeClass
	public static void newGame() {
		d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		scene = GameScene.getInstance();
		hero = scene.getPlayer();
	}

	static int x() {
		return hero.posX >> 10;
	}

	static int y() {
		return hero.posY >> 10;
	}

	@Test
	public void a_walksWithHeldKeysInEightDirectionsAndStopsAtCellsAndObjects() {
		assertEquals(248, x());
		assertEquals(496, y());
		d.hold(GameDriver.LEFT, 4);
		d.frame();
		assertTrue("arrow left", x() < 248 && y() == 496);
		int x0 = x();
		// GameDriver.key('6') gives the keypad key code; keys 6, 7, 3 and 2 cover the straight and
		// diagonal moves that the arrows alone do not.
		d.hold(GameDriver.key('6'), 4);
		d.frame();
		assertTrue("keypad 6 = right", x() > x0);
		x0 = x();
		int y0 = y();
		d.hold(GameDriver.key('7'), 4);
		d.frame();
		assertTrue("keypad 7 = down-left", x() < x0 && y() > y0);
		x0 = x();
		y0 = y();
		d.hold(GameDriver.key('3'), 4);
		d.frame();
		assertTrue("keypad 3 = up-right", x() > x0 && y() < y0);
		// Puts x back at the start column so walking up meets the old man at a known spot: 368,
		// where the two boxes touch.
		hero.posX = 248 << 10;
		d.hold(GameDriver.UP, 60);
		assertEquals("stops under the old man (his box top)", 368, y());
		d.hold(GameDriver.key('6'), 4);
		d.hold(GameDriver.key('2'), 60);
		assertTrue("passed the old man", x() > 264);
		assertTrue("stops under the rock (blocked cells to y 320): " + y(), y() >= 336 && y() < 340);
	}

	@Test
	public void b_cameraFollowsAndIsClampedToTheMap() {
		d.hold(GameDriver.DOWN, 20);
		d.hold(GameDriver.RIGHT, 60);
		assertTrue("hero at the right edge of the map", x() > 464);
		assertEquals("camera x clamped: 480 - 240", 240, scene.cameraX >> 10);
		d.hold(GameDriver.DOWN, 60);
		assertEquals("camera y clamped: 640 - 320", 320, scene.cameraY >> 10);
		d.hold(GameDriver.UP, 30);
		assertEquals("camera y follows: hero y - 160", y() - 160, scene.cameraY >> 10);
	}

	@Test
	public void c_sceneNameAndSoftKeysAreDrawn() throws Exception {
		d.frame();
		// Reads the game's private back buffer so the drawn frame can be sampled.
		Image screen = (Image) GameDriver.field(GameState.class, d.game, "buffer");
		assertTrue("scene name at the top", light(screen, 90, 0, 60, 16) > 10);
		assertTrue("left soft key", light(screen, 0, 300, 40, 20) > 10);
		assertTrue("right soft key", light(screen, 200, 300, 40, 20) > 10);
	}

	@Test
	public void d_aCellBlockedInItsLeftHalfLetsTheHeroPassUpAndDownOnItsRightHalf() {
		byte[][] cells = (byte[][]) GameDriver.field(scene.renderer, "cellData");
		byte[] row = cells[11];
		cells[11] = new byte[] {2, 3, 0, 9, 11, 1, 0, 20}; // cell (9,11): kind 11, blocked in its left half
		try {
			hero.posX = 162 << 10; // the hero's box (154..170) covers only the right half of column 9 (144..159)
			hero.posY = 208 << 10;
			d.hold(GameDriver.UP, 30);
			assertTrue("up past the cell: " + y(), y() < 176);
			d.hold(GameDriver.DOWN, 30);
			assertTrue("down past the cell: " + y(), y() > 208);
		} finally {
			cells[11] = row;
		}
	}

	/** pixels of light text (the map is dark green) */
	static int light(Image img, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		// getRGB fills px row by row with w as the scan length. A pixel counts only when its blue,
		// green and red bytes all exceed 0xC0 (192), so near-white text stands out against the
		// dark map.
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFF) > 0xC0 && (px[i] >> 8 & 0xFF) > 0xC0 && (px[i] >> 16 & 0xFF) > 0xC0)
				n++;
		return n;
	}
}
