/*
 * From the main menu, item 7 opens mode 333 on store page 1 with the MIDlet still alive.
 * SOFT_RIGHT there must then destroy it.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitShowsTheIntroPanelThenEndsTheMidlet() {
		GameDriver d = new GameDriver();
		d.toMainMenu();
		MainMenuTest.choose(d, 7);
		assertEquals(333, d.game.mode);
		assertEquals(1, GameState.storePage);
		assertFalse(MainMenuTest.destroyed(d));
		d.press(GameDriver.SOFT_RIGHT);
		assertTrue(MainMenuTest.destroyed(d));
	}
}
