package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene 0: two chests opened with the fire key give an item and gold, say so, and stay opened on re-entry. */
public class MapChestTest {

	@Test
	public void chestsGiveAnItemAndGoldAndStayOpenedWhenTheSceneIsEnteredAgain() throws Exception {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		SaveState save = SaveState.getInstance();
		GameScene scene = GameScene.getInstance();
		int items = save.getItemCount(2), gold = save.getGold();
		// Holding LEFT for 27 frames and then DOWN for 10 leaves the hero facing the item chest,
		// object 6.
		d.hold(GameDriver.LEFT, 27);
		d.hold(GameDriver.DOWN, 10);
		d.press(GameDriver.FIRE, 3);
		// stateIndex 1 is the opened chest.
		assertEquals("the item chest opens", 1, scene.getObject(6).stateIndex);
		assertEquals(items + 1, save.getItemCount(2));
		assertEquals("获得金创药", MapTests.field(scene.dialog, "caption"));
		MapTests.finishScripts(d);
		d.hold(GameDriver.UP, 3);
		d.hold(GameDriver.RIGHT, 4);
		d.hold(GameDriver.DOWN, 10);
		d.press(GameDriver.FIRE, 3);
		assertEquals("the gold chest opens", 1, scene.getObject(7).stateIndex);
		assertEquals(gold + 500, save.getGold());
		assertTrue(((String) MapTests.field(scene.dialog, "caption")).startsWith("获得500"));
		MapTests.finishScripts(d);
		// out through the west door and back
		d.hold(GameDriver.UP, 25);
		d.hold(GameDriver.LEFT, 10);
		MapTests.waitScene(d, 1);
		d.hold(GameDriver.RIGHT, 10);
		scene = MapTests.waitScene(d, 0);
		assertEquals("still opened", 1, scene.getObject(6).stateIndex);
		assertEquals(1, scene.getObject(7).stateIndex);
		d.hold(GameDriver.DOWN, 30);
		d.press(GameDriver.FIRE, 3);
		assertNull("nothing more to take", scene.dialog);
		assertEquals(items + 1, save.getItemCount(2));
		assertEquals(gold + 500, save.getGold());
		// once more, the item chest read as one drawn mirrored whose closed state is 2: entered again, it shows opened (4), still mirrored
		d.hold(GameDriver.UP, 25);
		d.hold(GameDriver.LEFT, 10);
		MapTests.waitScene(d, 1);
		// The key is held through the scene's load so the trigger's status can be patched at load
		// step 5, before the scene finishes, and only then released.
		d.game.keyPressed(GameDriver.RIGHT);
		assertTrue(d.until(new GameDriver.Condition() {
			public boolean holds() {
				return GameScene2.loadStep == 5 && GameScene.getInstance().sceneId == 0;
			}
		}, 10000));
		byte[] status = (byte[]) MapTests.field(GameScene.getInstance().findTriggerById(6), "statusBytes");
		status[0] = 2;
		status[3] = 1;
		d.game.keyReleased(GameDriver.RIGHT);
		scene = MapTests.waitScene(d, 0);
		// 0x80000004 is the top bit, kept for the mirrored drawing, with state 4 in the low bits.
		assertEquals(0x80000004, scene.getObject(6).state);
	}
}
