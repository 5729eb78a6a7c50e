package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.obvilio.db.DataManager;
import com.obvilio.game.GameDriver;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;

/** Equipment (ItemListScreen): five slots per hero; equip after the before/after table, the level check, remove. */
public class EquipmentScreenTest extends Menus {

	private static final SaveState s = SaveState.getInstance();

	@Test
	public void aWeaponIsEquippedAfterTheComparison() {
		Hero hero = s.getUnit(0);
		// The weapon slot is emptied first, so the comparison starts from the hero's unequipped
		// stats.
		hero.unequip(0);
		int had = s.getTally(1);
		int[] before = hero.getStats().clone();
		Object page = Menus.open(d, 2);
		// One name per equipment slot, five in all.
		assertEquals(5, ((String[]) field(page, "names")).length);
		chooseForSlot0(page, 1);
		d.press(GameDriver.SOFT_LEFT);
		int[][] table = (int[][]) field(page, "compareValues");
		assertEquals(0, hero.getEquipIds()[0]);
		// The table is read before FIRE: the weapon is not worn yet and row 0 still holds the
		// current values.
		assertEquals(before[5], table[0][5]);
		d.press(GameDriver.FIRE);
		assertEquals(1, hero.getEquipIds()[0]);
		assertEquals(had - 1, s.getTally(1));
		int[] after = hero.getStats();
		// Entry i of the after-row is stat rows[i], so 6 comes before 5 and 9 is last; e.g.
		// table[1][4] is stat 6.
		int[] rows = { 1, 2, 3, 4, 6, 5, 9 };
		for (int i = 0; i < rows.length; i++)
			assertEquals(after[rows[i]], table[1][i]);
		assertEquals(DataManager.getInstance().getShopItem(1).getName(), ((String[]) field(page, "values"))[0]);
	}

	@Test
	public void aWeaponAboveTheHerosLevelIsRefused() {
		Hero hero = s.getUnit(0);
		int worn = hero.getEquipIds()[0], had = s.getTally(7);
		// Equipment 7 needs level 99, above the hero's, so equipping must be refused and nothing
		// used.
		assertEquals(99, DataManager.getInstance().getShopItem(7).getRate());
		Object page = Menus.open(d, 2);
		chooseForSlot0(page, 7);
		d.press(GameDriver.SOFT_LEFT);
		assertNotNull(field(page, "dialog"));
		d.press(GameDriver.FIRE);
		assertNull(field(page, "dialog"));
		assertEquals(worn, hero.getEquipIds()[0]);
		assertEquals(had, s.getTally(7));
	}

	@Test
	public void removeActsOnTheHeroShown() {
		Hero first = s.getUnit(0), second = s.getUnit(1);
		s.addTally(1);
		first.equip(0, 1);
		s.addTally(5);
		second.equip(0, 5);
		// The second hero is put in the party and the first taken out, so the page shows the
		// second hero first; the swap is undone at the end.
		s.unlockUnit(s.getUnitId(1));
		s.lockUnit(s.getUnitId(0));
		Object page = Menus.open(d, 2);
		assertEquals(1, ((int[]) field(page, "selections"))[0]);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(0, second.getEquipIds()[0]);
		assertEquals(1, s.getTally(5));
		assertEquals(1, first.getEquipIds()[0]);
		s.unlockUnit(s.getUnitId(0));
		s.lockUnit(s.getUnitId(1));
	}

	@Test
	public void aBonusToAStatWithoutABaseValueGoesWithTheEquipment() {
		Hero hero = s.getUnit(0);
		hero.unequip(0);
		s.addTally(1);
		int[] bonus = DataManager.getInstance().getShopItem(1).getSlots();
		// Stat 8 gets a bonus of 3 for this test only; it is set back to 0 before the final
		// checks.
		bonus[8] = 3;
		int base = hero.getStats()[8];
		Object page = Menus.open(d, 2);
		chooseForSlot0(page, 1);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.FIRE);
		assertEquals(base + 3, hero.getStats()[8]);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		bonus[8] = 0;
		assertEquals(0, hero.getEquipIds()[0]);
		assertEquals(base, hero.getStats()[8]);
	}

	@Test
	public void theBestEquipmentOfAKindIsFoundAndNoneIsMinusOne() {
		Hero joining = s.getUnit(1);
		assertEquals("the last of kind 4 among ids 1..38", 35, joining.findBestEquipment(60, 4));
		assertEquals("no equipment of kind 8", -1, joining.findBestEquipment(60, 8));
	}

	/** Slot 0 (weapon), "装备", the cursor on equipment id. */
	private static void chooseForSlot0(Object page, int id) {
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(1, intField(page, "mode"));
		String name = DataManager.getInstance().getShopItem(id).getName();
		String[] names = (String[]) field(page, "names");
		// Bounded by the list length so a missing name fails the assert instead of looping.
		for (int i = 0; i < names.length && !names[intField(page, "cursor")].equals(name); i++)
			d.press(GameDriver.DOWN);
		assertEquals(name, names[intField(page, "cursor")]);
	}
}
