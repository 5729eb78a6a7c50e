/*
 * Walks the menu's root bar of six icons. The left soft key opens the menu (mode 3), and left from
 * the first icon wraps to index 5. Confirm opens a page whose screenIndex is the cursor plus one,
 * because screen 0 is the root. Back keys return first to screen 0 and then to the map (mode 1).
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.obvilio.game.GameDriver;

/** The in-game menu's root: the bar of six icons, left/right, confirm opens a page, back returns. */
public class MenuRootTest {

	@Test
	public void theBarOpensEachPageAndBackReturnsToTheMap() {
		GameDriver d = Menus.started();
		d.press(GameDriver.SOFT_LEFT, 12);
		assertEquals(3, d.game.mode);
		Object root = Menus.page(0);
		assertEquals(1, intField(root, "phase"));
		d.press(GameDriver.LEFT);
		// Left from icon 0 wraps to 5, and two rights then pass through 0 to 1.
		assertEquals(5, intField(root, "cursorIndex"));
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.RIGHT);
		assertEquals(1, intField(root, "cursorIndex"));
		d.press(GameDriver.SOFT_LEFT, 10);
		// Confirming on icon 1 opens screen 2, the items panel.
		assertEquals(2, intField(Menus.manager(), "screenIndex"));
		assertEquals(HeroSelectPanel.class, Menus.page(2).getClass());
		d.press(GameDriver.SOFT_RIGHT, 10);
		assertEquals(0, field(Menus.manager(), "screenIndex"));
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, d.game.mode);
	}
}
