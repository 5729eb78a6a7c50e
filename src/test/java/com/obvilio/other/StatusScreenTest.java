/*
 * Opens the status page (icon 0) and compares its valueTexts and attrValues with the heroes' own
 * numbers. These are the level, exp over the amount needed, stats 1 to 3, HP over stats[4], MP
 * over stats[6], and a third bar the test passes in. Right and left switch between the two heroes.
 * setGold(40) on the first hero shows as "40/100" in the third bar, while the second hero reads
 * "0/100".
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.obvilio.game.GameDriver;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;

/** Status: level, experience, attributes and HP/MP/SP of the hero shown; left/right switches hero. */
public class StatusScreenTest extends Menus {

	@Test
	public void showsEachHeroOfTheParty() {
		SaveState s = SaveState.getInstance();
		s.unlockUnit(s.getUnitId(1));
		Hero first = s.getUnit(0), second = s.getUnit(1);
		second.setLevel(7);
		first.setGold(40);
		Object page = Menus.open(d, 0);
		assertRows(page, first, "40/100");
		d.press(GameDriver.RIGHT);
		assertRows(page, second, "0/100");
		d.press(GameDriver.LEFT);
		assertRows(page, first, "40/100");
		// The back key returns to the root, screen 0, and toMap then leaves the menu.
		d.press(GameDriver.SOFT_RIGHT, 10);
		assertEquals(0, field(Menus.manager(), "screenIndex"));
		Menus.toMap(d);
	}

	@Test
	public void withTheFirstHeroOutOfThePartyShowsTheSecond() {
		SaveState s = SaveState.getInstance();
		s.unlockUnit(s.getUnitId(1));
		// With the first hero locked when the page opens, the page shows the second hero; the
		// first is unlocked afterwards and the shown rows stay the second's.
		s.lockUnit(s.getUnitId(0));
		Hero second = s.getUnit(1);
		second.setLevel(7);
		Object page = Menus.open(d, 0);
		s.unlockUnit(s.getUnitId(0));
		assertRows(page, second, "0/100");
	}

	private static void assertRows(Object page, Hero h, String sp) {
		int[] stats = h.getStats();
		String[] values = (String[]) field(page, "valueTexts");
		assertEquals("" + h.getLevel(), values[0]);
		assertEquals(h.getExp() + "/" + h.getExpNeeded(), values[1]);
		assertEquals("" + stats[1], values[2]);
		assertEquals("" + stats[2], values[3]);
		assertEquals("" + stats[3], values[4]);
		String[] bars = (String[]) field(page, "attrValues");
		assertEquals(h.getHp() + "/" + stats[4], bars[0]);
		assertEquals(h.getMp() + "/" + stats[6], bars[1]);
		assertEquals(sp, bars[2]);
	}
}
