/*
 * Opens the items page (icon 1, a HeroSelectPanel) from the map, uses items on the party, and
 * checks hero HP, item counts, itemTimer, the save screen and each tab's itemCount. choose moves
 * the cursor on tab 0 with at most 20 down presses until records[selectedIndex][0] is the wanted
 * item id. The first left soft key picks the item (mode 1), and the second uses it. Tests change
 * the shared SaveState and restore what they took away, such as the party order, flags, gold and
 * itemTimer.
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameDriver;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

/** Items (HeroSelectPanel): the four tabs, a consumable used on the party, items 47 and 48, an empty tab. */
public class ItemsScreenTest extends Menus {

	private static final SaveState s = SaveState.getInstance();

	@Test
	public void aHerbHealsTheHeroChosenAndIsUsedUp() {
		Hero hero = s.getUnit(0);
		// stats[4] is the hero's HP ceiling.
		int max = hero.getStats()[4];
		hero.setHp(max - 80);
		int herbs = s.getItemCount(1);
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		choose(panel, 1);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(1, intField(panel, "mode"));
		d.press(GameDriver.SOFT_LEFT);
		// Item 1 restores 50 HP, so a hero at max - 80 ends at max - 30.
		assertEquals(max - 30, hero.getHp());
		assertEquals(herbs - 1, s.getItemCount(1));
	}

	@Test
	public void withTheFirstHeroOutOfThePartyAHerbHealsTheHeroListed() {
		Hero first = s.getUnit(0), second = s.getUnit(1);
		// Unit 1 is unlocked and unit 0 locked, so the panel lists the second hero and the heal
		// must land on it.
		s.unlockUnit(s.getUnitId(1));
		s.lockUnit(s.getUnitId(0));
		first.setHp(first.getStats()[4] - 80);
		second.setLevel(7);
		second.setHp(1);
		int herbs = s.getItemCount(1), hp = first.getHp();
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		choose(panel, 1);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		s.unlockUnit(s.getUnitId(0));
		s.lockUnit(s.getUnitId(1));
		// The second hero goes from 1 HP to 1 + 50 = 51, and the first hero, now out of the party,
		// is untouched.
		assertEquals(51, second.getHp());
		assertEquals(hp, first.getHp());
		assertEquals(herbs - 1, s.getItemCount(1));
	}

	@Test
	public void aHerbOnAHeroAtFullHealthIsKept() {
		Hero hero = s.getUnit(0);
		hero.setHp(hero.getStats()[4]);
		int herbs = s.getItemCount(1);
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		choose(panel, 1);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		// A hero already at full HP gets no healing, and the item is not used up.
		assertEquals(herbs, s.getItemCount(1));
	}

	@Test
	public void item48StartsItsTimedEffect() {
		int left = s.getItemCount(48);
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		choose(panel, 48);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		// Item 48 sets itemTimer to 600; it is reset afterwards so that later tests start with no
		// effect running.
		assertEquals(600, s.itemTimer);
		assertEquals(left - 1, s.getItemCount(48));
		assertNotNull(field(panel, "dialog"));
		d.press(GameDriver.FIRE);
		assertNull(field(panel, "dialog"));
		s.itemTimer = 0;
	}

	@Test
	public void item47OpensTheSaveScreenAndIsUsedUpBySaving() {
		// The test expects exactly one of item 47 at the start.
		assertEquals(1, s.getItemCount(47));
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		choose(panel, 47);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(0, d.game.mode);
		assertEquals(25, d.screen());
		// Opening the save screen alone does not use the item; only the save that follows does.
		assertEquals(1, s.getItemCount(47));
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		// Two confirms write save slot 0, and only then does the count of item 47 drop to 0.
		assertTrue(RandomUtil.hasSlot(0));
		assertEquals(0, s.getItemCount(47));
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void anEmptyTabShowsItsTextAndIgnoresConfirm() {
		// Every flag is cleared so that the key tab is empty; LEFT from tab 0 wraps to tab 3.
		byte[] keys = s.getFlagIndices();
		for (int i = 0; i < keys.length; i++)
			s.clearFlag(keys[i]);
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		d.press(GameDriver.LEFT);
		assertEquals(3, intField(panel, "tab"));
		assertEquals(0, intField(panel, "itemCount"));
		assertNotNull(GameConfig.emptyListText);
		// Confirming on an empty tab leaves the mode at 0.
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(0, intField(panel, "mode"));
		d.press(GameDriver.RIGHT);
		assertTrue(intField(panel, "itemCount") > 0);
		for (int i = 0; i < keys.length; i++)
			s.setFlag(keys[i]);
	}

	@Test
	public void afterLoadingTheTabsListWhatWasSaved() {
		// Slot 1 is saved first, then material 50 and one flag are removed, so only the load can
		// bring the counts back. Two RIGHT presses reach the materials tab and a third reaches the
		// key tab.
		RandomUtil.saveSlot(1);
		int materials = s.getMaterialPairs().length, keys = s.getFlagIndices().length;
		s.removeMaterials(50, s.getMaterialCount(50));
		s.clearFlag(s.getFlagIndices()[0]);
		assertEquals(materials - 1, s.getMaterialPairs().length);
		assertEquals(keys - 1, s.getFlagIndices().length);
		RandomUtil.loadSlot(1);
		HeroSelectPanel panel = (HeroSelectPanel) Menus.open(d, 1);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.RIGHT);
		assertEquals(materials, intField(panel, "itemCount"));
		d.press(GameDriver.RIGHT);
		assertEquals(keys, intField(panel, "itemCount"));
	}

	/** Tab 0, the cursor on item id. */
	private static void choose(HeroSelectPanel panel, int id) {
		assertEquals(0, intField(panel, "tab"));
		// At most 20 down presses are made, so a missing id fails the assertion instead of looping
		// forever.
		for (int i = 0; i < 20 && panel.records[intField(panel, "selectedIndex")][0] != id; i++)
			d.press(GameDriver.DOWN);
		assertEquals(id, panel.records[intField(panel, "selectedIndex")][0]);
	}
}
