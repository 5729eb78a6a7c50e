/*
 * Plays the shipped story from a new game and reads story value 0 after each stage. The start
 * trigger sets it to 1 along with its gifts. The first talk to object 2 raises it to 2 while
 * trading one item 1 for one item 3, and a second talk changes nothing. Walking north runs the
 * shrine script up to 15. The sage in scene 1 sets 1000 and starts the ending.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story of the shipped data, played through: story value 0 -> the start trigger gives the first things (once);
 * 1 -> the old man gives and takes; 2 -> the shrine (shake, pulse, tint, camera, shared script) -> 15;
 * the sage of scene 1 ends the journey (value 1000 -> the ending bars -> the main menu).
 */
public class MapStoryTest {

	GameDriver d;

	SaveState save;

	int value() {
		return save.getValues()[0];
	}

	/** fire until the running script ends */
	void talk() {
		// A script must be running three frames after fire, so a talk that starts nothing fails
		// here instead of passing.
		d.press(GameDriver.FIRE, 3);
		assertTrue(ScriptManager.getScriptManager().isScriptRunning());
		MapTests.finishScripts(d);
	}

	@Test
	public void storyValuesChooseTheScriptsThatGiveTakeAndMoveTheCameraUpToTheEnding() throws Exception {
		d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		save = SaveState.getInstance();
		GameScene scene = GameScene.getInstance();
		assertEquals("start trigger ran", 1, value());
		assertEquals(5, save.getItemCount(1));
		assertEquals(3, save.getMaterialCount(50));
		assertEquals(1, save.getTally(7));
		assertTrue(save.flags[2]);
		assertTrue(save.owned[70]);
		assertEquals(1000, save.getGold());
		d.hold(GameDriver.UP, 30);
		talk();
		assertEquals("the old man's first words (value 1)", 2, value());
		assertEquals("took one", 4, save.getItemCount(1));
		assertEquals("gave one", 3, save.getItemCount(3));
		PlayerSprite hero = scene.getPlayer();
		EffectSprite oldMan = scene.getObject(2);
		d.hold(GameDriver.LEFT, 15);
		d.hold(GameDriver.UP, 30);
		d.hold(GameDriver.RIGHT, 15);
		d.hold(GameDriver.DOWN, 10);
		// The hero ends 16 pixels above the old man, which is 16 << 10 in the 10-bit fixed point
		// of posY.
		assertEquals("next to the old man", oldMan.posY - (16 << 10), hero.posY);
		talk();
		assertEquals("other words now (value 2)", 2, value());
		assertEquals(4, save.getItemCount(1));
		assertEquals(3, save.getItemCount(3));
		// the shrine
		d.hold(GameDriver.UP, 20);
		assertTrue(ScriptManager.getScriptManager().isScriptRunning());
		// While the shrine script runs, alive is false and the hero is held; it must be true again
		// once the script is over.
		assertFalse("the hero is held", hero.alive);
		boolean shook = false, pulsed = false, tinted = false, camera = false;
		// At most 600 steps, each confirming an open dialog or else running one frame; the |=
		// flags latch effects that last only a few frames and may be gone before the script ends.
		for (int i = 0; i < 600 && ScriptManager.getScriptManager().isScriptRunning(); i++) {
			if (scene.dialog != null)
				d.press(GameDriver.FIRE, 1);
			else
				d.frame();
			shook |= scene.shakeTimer > 0;
			pulsed |= MapTests.field(scene, "pulsing").equals(Boolean.TRUE);
			tinted |= MapTests.field(scene, "tinted").equals(Boolean.TRUE);
			// The camera only counts once a target is set and cameraY has reached 0.
			camera |= scene.targetSet && scene.cameraY == 0;
			if ("旁白：石碑的光芒散去，北方的道路打开了。".equals(MapTests.field(scene.dialog, "caption")))
				assertEquals("shared script 1 of script.bin ends the scene", 15, value());
		}
		assertTrue(shook && pulsed && tinted && camera);
		assertEquals(15, value());
		assertTrue(hero.alive);
		assertFalse(scene.targetSet);
		assertTrue("key item given", save.flags[5]);
		assertEquals("item taken", 2, save.getItemCount(3));
		// the ending: scene 1, the sage
		MapTests.finishScripts(d);
		d.hold(GameDriver.DOWN, 15);
		d.hold(GameDriver.LEFT, 40);
		d.hold(GameDriver.DOWN, 40);
		scene = MapTests.waitScene(d, 1);
		d.hold(GameDriver.LEFT, 11);
		d.hold(GameDriver.UP, 20);
		d.press(GameDriver.FIRE, 3);
		for (int i = 0; i < 10 && !new Integer(3).equals(MapTests.field(scene.dialog, "mode")); i++)
			d.press(GameDriver.FIRE, 3);
		d.press(GameDriver.FIRE, 3);
		assertEquals(1000, value());
		assertEquals("the ending bars", 8, scene.mode);
		final GameScene ending = scene;
		// Mode 8 (the bars) must give way to mode 10 within the limit; fire then returns to the
		// main menu (screen 2, mode 0).
		assertTrue(d.until(new GameDriver.Condition() {
			public boolean holds() {
				return ending.mode == 10;
			}
		}, 10000));
		d.press(GameDriver.FIRE, 30);
		assertEquals("main menu", 2, d.screen());
		assertEquals(0, d.game.mode);
	}
}
