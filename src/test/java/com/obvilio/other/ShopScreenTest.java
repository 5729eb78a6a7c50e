/*
 * Walks from the map to the city's shop counters, then buys and sells there. open travels south
 * when the game is on the map, waits up to 10000 for screen 21 with its dialog, then picks a place
 * and a counter with down presses and expects mode 4 with the game's shop. Each place and counter
 * gives a data source class, which each test checks. Gold emptied by a test is added back before
 * it ends.
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.obvilio.db.DataManager;
import com.obvilio.game.GameDriver;
import com.obvilio.game.SaveState;

/** The gold shops, reached from the city's places: the quantity panel, buying with and without gold, selling. */
public class ShopScreenTest extends Menus {

	private static final SaveState s = SaveState.getInstance();

	/** The shop's back key returns to the city's counter list; its last line goes back to the districts. */
	@After
	public void backToMap() {
		// This backToMap overrides Menus's @After method of the same name, so under JUnit only
		// this one runs; it leaves the shop for the counter list in mode 0.
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, d.game.mode);
		assertTrue(d.until(new GameDriver.Condition() {
			public boolean holds() {
				return field(d.game.gameScreen, "dialog") != null;
			}
		}, 10000));
		// The cursor goes down to the last line of the list, which returns to the districts.
		while (intField(d.game.gameScreen, "itemCursor") < ((String[]) field(d.game.gameScreen, "itemNames")).length - 1)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
	}

	@Test
	public void thePharmacySellsForGold() {
		int gold = s.getGold(), herbs = s.getItemCount(1), price = DataManager.getInstance().getItem(1).getBuyPrice();
		ShopScreen shop = open(2, 0);
		assertEquals(ShopItemMenu.class, field(shop, "dataSource").getClass());
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(1, intField(shop, "screenState"));
		// The quantity panel (state 1) starts at 0, and two RIGHT presses make 2, so a buy price
		// of 10 would cost 20 gold.
		assertEquals(0, shop.quantity);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.RIGHT);
		assertEquals(2, shop.quantity);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(gold - 2 * price, s.getGold());
		assertEquals(herbs + 2, s.getItemCount(1));
		// State 2 shows the result, and FIRE returns to state 0.
		assertEquals(2, intField(shop, "screenState"));
		d.press(GameDriver.FIRE);
		assertEquals(0, intField(shop, "screenState"));
	}

	@Test
	public void withoutGoldNothingIsBought() {
		int gold = s.getGold();
		s.spendGold(gold);
		ShopScreen shop = open(0, 0);
		assertEquals(MaterialItemList.class, field(shop, "dataSource").getClass());
		byte[][] owned = s.getTallyPairs();
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.RIGHT);
		// With no gold, RIGHT cannot raise the quantity above 0, so confirming buys nothing and
		// the shop stays in state 0.
		assertEquals(0, shop.quantity);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(0, s.getGold());
		assertEquals(owned.length, s.getTallyPairs().length);
		assertEquals(0, intField(shop, "screenState"));
		s.addGold(gold);
	}

	@Test
	public void thePharmacyBuysHerbsBack() {
		int gold = s.getGold(), herbs = s.getItemCount(1), price = DataManager.getInstance().getItem(1).getSellPrice();
		ShopScreen shop = open(2, 1);
		assertEquals(InventoryItemMenu.class, field(shop, "dataSource").getClass());
		// The selling counter lists the owned item pairs, and its cursor starts on item 1.
		assertEquals(1, s.getItemPairs()[intField(shop, "selectedIndex")][0]);
		d.press(GameDriver.SOFT_LEFT);
		// When selling, the quantity starts at 1, so one confirm sells one herb for its sell
		// price.
		assertEquals(1, shop.quantity);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(gold + price, s.getGold());
		assertEquals(herbs - 1, s.getItemCount(1));
		assertNotNull(field(shop, "infoDialog"));
		d.press(GameDriver.FIRE);
	}

	/** From the map, the road south to the city (or from the city's districts), its first district, then a place's counter. */
	private static ShopScreen open(int place, int counter) {
		if (d.game.mode == 1) {
			// Up for 6 and then down for 40 is the road south from the map's start to the city.
			d.hold(GameDriver.UP, 6);
			d.hold(GameDriver.DOWN, 40);
		}
		// The wait ends only once screen 21 is up with its dialog, which makes the FIRE that
		// follows land on the district list.
		assertTrue(d.until(new GameDriver.Condition() {
			public boolean holds() {
				return d.game.mode == 0 && d.screen() == 21 && field(d.game.gameScreen, "dialog") != null;
			}
		}, 10000));
		d.press(GameDriver.FIRE);
		for (int i = 0; i < place; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
		for (int i = 0; i < counter; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.FIRE);
		assertEquals(4, d.game.mode);
		return (ShopScreen) field(d.game, "shop");
	}
}
