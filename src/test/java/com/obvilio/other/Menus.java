package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;

import com.obvilio.game.GameDriver;
import com.obvilio.game.SaveState;

/**
 * A started game for the in-game menu's tests: the map after the start script, and the menu's pages.
 * A test class that extends it gets one started game, and is back on the map after each test.
 */
public abstract class Menus {

	protected static GameDriver d;

	@BeforeClass
	public static void start() {
		d = started();
	}

	@After
	public void backToMap() {
		toMap(d);
	}

	/** A new game, past the start script (story value 1) and idle on scene 0. */
	public static GameDriver started() {
		final GameDriver d = new GameDriver();
		d.newGame();
		// Story value 1 marks the start script as done.
		assertEquals(1, SaveState.getInstance().getValues()[0]);
		return d;
	}

	/** From the map: the menu (left soft key), the cursor to icon i, confirm; returns the page. */
	static Object open(GameDriver d, int i) {
		assertEquals(1, d.game.mode);
		d.press(GameDriver.SOFT_LEFT, 12);
		assertEquals(3, d.game.mode);
		for (int k = 0; k < i; k++)
			d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_LEFT, 10);
		// Icon i opens page i + 1, since page 0 is the root.
		assertEquals(i + 1, field(manager(), "screenIndex"));
		return page(i + 1);
	}

	/** Back keys until the map. */
	static void toMap(GameDriver d) {
		// At most six rounds of back keys, so a page that never returns to the map fails the
		// assert instead of looping.
		for (int k = 0; k < 6 && d.game.mode != 1; k++)
			d.press(GameDriver.SOFT_RIGHT, 10);
		assertEquals(1, d.game.mode);
	}

	static ScreenManager manager() {
		// The manager's static instance, read with a null target.
		return (ScreenManager) field(ScreenManager.class, null, "instance");
	}

	/** Page n of the menu (0 root, 1 status ... 7 tasks). */
	static Object page(int n) {
		return ((Object[]) field(manager(), "screens"))[n];
	}

	static int intField(Object o, String name) {
		return ((Integer) field(o, name)).intValue();
	}
}
