package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obvilio.gameUtil.Dialog;

/** Scene 0: the old man talks (portrait line, wait, choice), then walks around the rock; the monster wanders. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTalkTest {

	static GameDriver d;

	@BeforeClass
	public static void newGame() {
		d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
	}

	@Test
	public void b_oldManTalksWaitsForTheDialogOffersAChoiceAndWalksAroundTheRock() throws Exception {
		GameScene scene = GameScene.getInstance();
		EffectSprite oldMan = scene.getObject(2);
		d.hold(GameDriver.UP, 30);
		assertNull(scene.dialog);
		d.press(GameDriver.FIRE, 3);
		Dialog box = scene.dialog;
		assertNotNull("fire next to him opens his line", box);
		assertEquals("portrait line", 0, MapTests.field(box, "mode"));
		assertEquals("name before the ：", "老伯", MapTests.field(box, "titleText"));
		d.frames(20);
		assertTrue("the script waits while the box is open", ScriptManager.getScriptManager().isScriptRunning());
		assertEquals(0, MapTests.field(box, "mode"));
		// Fire advances the lines until the mode leaves 0, with at most ten presses.
		for (int i = 0; i < 10 && MapTests.field(box, "mode").equals(new Integer(0)); i++)
			d.press(GameDriver.FIRE, 3);
		assertEquals("question and two answers", 3, MapTests.field(box, "mode"));
		d.press(GameDriver.DOWN, 1);
		d.press(GameDriver.FIRE, 3);
		assertEquals("second answer chosen", "老伯：这是余杭镇外。", MapTests.field(scene.dialog, "caption"));
		int[] start = {oldMan.getTileX(), oldMan.getTileY()};
		boolean left = false;
		for (int i = 0; i < 600 && ScriptManager.getScriptManager().isScriptRunning(); i++) {
			if (scene.dialog != null)
				d.press(GameDriver.FIRE, 1);
			else
				d.frame();
			int tx = oldMan.getTileX(), ty = oldMan.getTileY();
			// The tile is checked after every step, so even one frame on a blocked cell fails the
			// test.
			assertTrue("never on the rock: " + tx + "," + ty, scene.renderer.isWalkable(tx, ty));
			left |= tx != start[0];
		}
		assertFalse(ScriptManager.getScriptManager().isScriptRunning());
		assertTrue("went round the rock", left);
		assertEquals(15, oldMan.getTileX());
		assertEquals("north of the rock", 14, oldMan.getTileY());
	}

	@Test
	public void a_monsterWandersAroundItsPlace() {
		GameScene scene = GameScene.getInstance();
		EffectSprite monster = scene.getObject(3);
		int x = monster.posX, y = monster.posY;
		boolean moved = false;
		// Over 100 frames the monster must move at least once and never stray more than 53 pixels
		// (53 << 10) from its origin on either axis.
		for (int i = 0; i < 100; i++) {
			d.frame();
			moved |= monster.posX != x || monster.posY != y;
			assertTrue(Math.abs(monster.posX - monster.originX) <= 53 << 10);
			assertTrue(Math.abs(monster.posY - monster.originY) <= 53 << 10);
		}
		assertTrue(moved);
	}
}
