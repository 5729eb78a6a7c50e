/*
 * Opens the system page (icon 5), moves to entry 5 and confirms. Screen 26 asks first, and a
 * second confirm gives mode 333 with store page 1. The right soft key there ends the MIDlet, which
 * is checked through MainMenuTest.destroyed. The test builds its own started game because this one
 * ends.
 */
package com.obvilio.other;

import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.game.GameDriver;
import com.obvilio.game.MainMenuTest;
import com.obvilio.game.GameState;

/** The system page's exit: asks, shows the stand-in intro panel, then the MIDlet ends. */
public class SystemExitTest {

	@Test
	public void exitAsksThenShowsTheIntroPanelThenEnds() {
		GameDriver d = Menus.started();
		Object page = Menus.open(d, 5);
		// At most 6 down presses are made to reach entry 5.
		for (int i = 0; i < 6 && intField(page, "selected") != 5; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(26, d.screen());
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(333, d.game.mode);
		assertEquals(1, GameState.storePage);
		// The MIDlet is still alive on the store page and ends only on the right soft key.
		assertFalse(MainMenuTest.destroyed(d));
		d.press(GameDriver.SOFT_RIGHT);
		assertTrue(MainMenuTest.destroyed(d));
	}
}
