package com.obvilio.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Scene 0, north-east corner: a region of kind 20 opens the paid store's story offer only at story progress 15;
 * the stand-in answers unpaid, and backing out of the offer leaves the game for the main menu.
 */
public class MapPaywallTest {

	@Test
	public void storyOfferOpensAtProgressFifteenAndAnUnpaidAnswerEndsInTheMainMenu() {
		GameDriver d = new GameDriver();
		d.newGame();
		MapTests.finishScripts(d);
		d.hold(GameDriver.RIGHT, 40);
		d.hold(GameDriver.UP, 75);
		// On the region at progress 1 the map stays in mode 1.
		assertEquals("progress 1: nothing", 1, d.game.mode);
		// Steps off the region and back on, so it triggers again with the new value.
		d.hold(GameDriver.DOWN, 10);
		SaveState.getInstance().setValue(0, 15);
		d.hold(GameDriver.UP, 10);
		assertEquals("progress 15: the offer", 333, d.game.mode);
		assertEquals(0, GameState.storePage);
		// Two SOFT_LEFT presses ask to pay; the answer is unpaid, so the offer comes back.
		d.press(GameDriver.SOFT_LEFT, 3);
		d.press(GameDriver.SOFT_LEFT, 3);
		assertEquals("unpaid: asked again", 333, d.game.mode);
		d.press(GameDriver.SOFT_RIGHT, 3);
		// Backing out records nothing as bought in byte 5.
		assertEquals(0, StoreScreen.saveData[5]);
		assertEquals("main menu", 0, d.game.mode);
		assertEquals(2, d.screen());
	}
}
