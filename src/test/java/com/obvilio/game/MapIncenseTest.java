/*
 * Uses item 48 from the in-game menu. It then checks that touching wandering object 3 leaves the
 * game on the map (mode 1) while SaveState.itemTimer is above zero. Once the timer is forced down
 * to 2 and runs out, walking into the same object starts a battle (mode 2).
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Scene 0: while 驱魔香 (item 48) burns, touching the wandering monster starts no battle; once it has gone out, it does. */
public class MapIncenseTest {

	@Test
	public void noBattleUntilTheIncenseHasGoneOut() {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		SaveState s = SaveState.getInstance();
		MapTests.chooseItem(d, 48);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.FIRE);
		// Backs out of the menu pages with the right soft key, at most six times, until map mode 1
		// is back.
		for (int i = 0; i < 6 && d.game.mode != 1; i++)
			d.press(GameDriver.SOFT_RIGHT, 10);
		assertTrue(s.itemTimer > 0);

		Battles.touch(d, 3);
		assertTrue("the monster is touched", ((WanderActor) GameScene.getInstance().getObject(3)).overlapsPlayer());
		d.frames(10);
		assertEquals("no battle while it burns", 1, d.game.mode);
		s.itemTimer = 2;
		d.frames(3);
		assertNotNull("道具效果已消失", GameScene.getInstance().dialog);
		d.press(GameDriver.FIRE);
		Battles.walkInto(d, 3);
		assertEquals(2, d.game.mode);
	}
}
