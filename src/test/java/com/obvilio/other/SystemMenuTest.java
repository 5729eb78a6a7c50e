/*
 * Opens the system page (icon 5, screen 6) and confirms its entries. Entry 0 returns to the map,
 * entries 1 and 2 open screens 10 and 24, whose back key returns to the menu, entry 3 opens the
 * tasks page (screen 7), and entry 4 asks on screen 27 before going to the main menu. choose
 * presses down at most 6 times until selected is n, then confirms.
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameDriver;
import com.obvilio.game.SaveState;

/** The system page (GameMenu): continue, help, sound, tasks, back to the main menu. */
public class SystemMenuTest extends Menus {

	@Test
	public void continueReturnsToTheMap() {
		choose(Menus.open(d, 5), 0);
		assertEquals(1, d.game.mode);
	}

	@Test
	public void helpAndSoundOpenTheirScreensAndComeBack() {
		Object page = Menus.open(d, 5);
		choose(page, 1);
		assertEquals(10, d.screen());
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, d.game.mode);
		choose(page, 2);
		assertEquals(24, d.screen());
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, d.game.mode);
		assertEquals(6, intField(Menus.manager(), "screenIndex"));
	}

	@Test
	public void tasksShowTheTextOfTheStoryProgress() {
		SaveState s = SaveState.getInstance();
		int story = s.getValues()[0];
		Object page = Menus.open(d, 5);
		choose(page, 3);
		assertEquals(7, intField(Menus.manager(), "screenIndex"));
		// At the current story value, both task lines are the default text.
		assertArrayEquals(new String[] { GameConfig.defaultTaskText, GameConfig.defaultTaskText },
				(String[]) field(Menus.page(7), "taskTexts"));
		d.press(GameDriver.SOFT_RIGHT, 10);
		assertEquals(6, intField(Menus.manager(), "screenIndex"));
		// At story value 15 the task page shows routeTable[5]; the old story value is put back
		// afterwards.
		s.setValue(0, 15);
		choose(page, 3);
		assertArrayEquals(GameConfig.routeTable[5], (String[]) field(Menus.page(7), "taskTexts"));
		s.setValue(0, story);
	}

	@Test
	public void backToTheMainMenuAsksFirst() {
		Object page = Menus.open(d, 5);
		choose(page, 4);
		assertEquals(27, d.screen());
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, d.game.mode);
		choose(page, 4);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(0, d.game.mode);
		// Screen 2 is the main menu; a new game then starts, and if screen 5 appears the right
		// soft key skips it, so the map is reached as Menus's @After expects.
		assertEquals(2, d.screen());
		// a new game again for the other tests
		d.press(GameDriver.SOFT_LEFT);
		if (d.screen() == 5)
			d.press(GameDriver.SOFT_RIGHT);
		d.waitForMap();
	}

	/** The cursor to entry n, confirm. */
	private static void choose(Object page, int n) {
		for (int i = 0; i < 6 && intField(page, "selected") != n; i++)
			d.press(GameDriver.DOWN);
		assertEquals(n, intField(page, "selected"));
		d.press(GameDriver.SOFT_LEFT, 10);
	}
}
