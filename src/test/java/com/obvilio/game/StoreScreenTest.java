/*
 * Drives one started game from the map into the paid store page with key presses, and checks what
 * each purchase changes. The first test snapshots the store bytes, gold, and the item and tally
 * pairs, then presses through all three offers with payment unset and checks that nothing moved
 * and no record was written. The second test sets SmsSender.paid around one purchase and checks
 * what it grants. The GameDriver is built once for the class, so each test waits for the map
 * before it ends, and the second test also resets the player level and the record stores.
 */
package com.obvilio.game;

import static com.obvilio.game.GameDriver.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.MidpHost;
import com.obvilio.other.Menus;
import com.obvilio.util.RecordStorage;

import feeLibs.qq.dosms.SmsSender;

/** The paid store page (right soft key on the map): every purchase is asked for, answered unpaid, and grants nothing. */
public class StoreScreenTest {

	private static GameDriver d;

	@BeforeClass
	public static void start() {
		d = Menus.started();
	}

	@Test
	public void unpaidPurchasesGrantNothingAndThePageClosesBackToTheGame() throws Exception {
		SaveState s = SaveState.getInstance();
		// The array is cloned so that later writes to StoreScreen.saveData cannot change the
		// snapshot compared at the end.
		byte[] store = StoreScreen.saveData.clone();
		int gold = s.getGold();
		// copy clones every row, so later changes to the live pair arrays cannot reach this
		// snapshot.
		byte[][] items = copy(s.getItemPairs()), equipment = copy(s.getTallyPairs());
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(444, d.game.mode);
		int asked = 0;
		for (int i = 0; i < 3; i++) {
			d.press(GameDriver.SOFT_LEFT);
			// pendingAction is 200, 201 or 202 for the offer under the cursor, which sets bit 0, 1
			// or 2; the cursor moves down after each pass, so asked reaches 7 only if the three
			// offers were all asked for.
			asked |= 1 << (d.game.service.pendingAction - 200);
			assertEquals(333, d.game.mode);
			assertEquals(0, GameState.storePage);
			d.press(GameDriver.SOFT_LEFT);
			// With payment unset, confirming the request gives a dialog whose resultOk is false
			// and whose text is the second-to-last item description.
			assertEquals(Boolean.FALSE, field(d.game.service.dialog, "resultOk"));
			assertEquals(StoreScreen.itemDescriptions[StoreScreen.itemDescriptions.length - 2],
					field(d.game.service.dialog, "resultText"));
			// One key closes the result and the right soft key returns to the store page, mode
			// 444, before the cursor moves to the next offer.
			d.press(GameDriver.SOFT_LEFT);
			d.press(GameDriver.SOFT_RIGHT);
			assertEquals(444, d.game.mode);
			d.press(GameDriver.DOWN);
		}
		assertEquals(7, asked);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, d.game.mode);
		assertArrayEquals(store, StoreScreen.saveData);
		assertEquals(1, GameConfig.expMultiplier);
		assertEquals(0, EffectSprite.difficulty);
		assertEquals(gold, s.getGold());
		assertArrayEquals(items, copy(s.getItemPairs()));
		assertArrayEquals(equipment, copy(s.getTallyPairs()));
		// The record store opened by name must hold no records, and slot 2 of RecordStorage must
		// read null.
		assertEquals(0, RecordStore.openRecordStore("xianjianrpg", true).getNumRecords());
		assertEquals(null, new RecordStorage().read(2));
		d.waitForMap();
	}

	@Test
	public void paidSilverGivesGoldAndOneOfTheTopMedicines() {
		SaveState s = SaveState.getInstance();
		int gold = s.getGold(), a = s.getItemCount(4), b = s.getItemCount(8), c = s.getItemCount(46);
		byte[][] equipment = copy(s.getTallyPairs());
		// paid is reset in finally, so a failing key press cannot leave later purchases in this
		// class paid.
		SmsSender.paid = true;
		try {
			d.press(GameDriver.SOFT_RIGHT);
			d.press(GameDriver.DOWN);
			d.press(GameDriver.SOFT_LEFT);
			d.press(GameDriver.SOFT_LEFT);
		} finally {
			SmsSender.paid = false;
		}
		// One paid purchase on the second offer grants 5000 gold and one each of items 4, 8 and
		// 46, and it leaves the tally pairs unchanged.
		assertEquals(gold + 5000, s.getGold());
		assertEquals(a + 1, s.getItemCount(4));
		assertEquals(b + 1, s.getItemCount(8));
		assertEquals(c + 1, s.getItemCount(46));
		assertArrayEquals(equipment, copy(s.getTallyPairs()));
		assertFalse(new RecordStorage().read(2) == null);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(25, d.screen());
		d.press(GameDriver.SOFT_RIGHT);
		d.waitForMap();
		// Resetting the level and clearing the record stores undoes the save this purchase wrote
		// to slot 2.
		SaveState.playerLevel = 0;
		MidpHost.clearRecordStores();
	}

	private static byte[][] copy(byte[][] pairs) {
		byte[][] c = new byte[pairs.length][];
		for (int i = 0; i < pairs.length; i++)
			c[i] = pairs[i].clone();
		return c;
	}
}
