package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The phone pauses the MIDlet (GameMIDlet.pauseApp: hideNotify) and resumes it (startApp: setCurrent of the canvas that is
 * shown already, which MicroEmulator answers with showNotify and then hideNotify): the game stops, then goes on each time.
 */
public class PauseResumeTest {

	@Test
	public void theGameGoesOnEachTimeThePhoneResumesIt() {
		final GameDriver d = new GameDriver();
		d.toMainMenu();
		Display display = Display.getDisplay(d.game.midlet);
		// The canvas is shown first, so each later setCurrent is of a canvas already shown.
		display.setCurrent(d.game);
		assertTrue(d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.isShown();
			}
		}, 5000));
		for (int i = 0; i < 3; i++) {
			d.game.hideNotify();
			assertFalse("paused", d.game.isRunning());
			display.setCurrent(d.game);
			// A condition that never holds turns until into a plain 300 ms wait.
			d.until(new GameDriver.Condition() { // MicroEmulator's event thread delivers the notifications meanwhile
				public boolean holds() {
					return false;
				}
			}, 300);
			// The notifications follow setCurrent as showNotify, then hideNotify, so running now
			// means the game survived the trailing hideNotify.
			assertTrue("resumed " + i, d.game.isRunning());
			int item = ((Integer) GameDriver.field(d.game.gameScreen, "selectedIndex")).intValue();
			// The main menu cursor; one DOWN must move it by one item.
			d.press(GameDriver.DOWN);
			assertEquals("answers keys", item + 1, ((Integer) GameDriver.field(d.game.gameScreen, "selectedIndex")).intValue());
		}
	}
}
