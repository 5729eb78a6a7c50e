/*
 * Exercises save slots 0 and 1 with one GameDriver kept across tests, while noSaves clears the
 * record stores before each test so no slot carries over. Tests reach the map through toMap and
 * leave through toMainMenu, both of which walk the menus by key presses; slot moves the save
 * screen's cursor. The checks cover saving through item 47, overwriting only after yes, refusing
 * an empty or truncated slot, per-slot previews, the settings record in store 2, and reading the
 * paid-store record back. Some tests put back the static values they changed.
 */
package com.obvilio.game;

import static com.obvilio.game.GameDriver.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;

import com.obvilio.MidpHost;
import com.obvilio.util.RandomUtil;
import com.obvilio.util.RecordStorage;

/** Saving in the two slots and loading from them, one game for the class; each test starts with no save. */
public class SaveLoadTest {

	private static GameDriver d;

	@Before
	public void noSaves() {
		// Built once, lazily; later tests reuse whatever screen the last one ended on, and toMap
		// and toMainMenu handle either state.
		if (d == null) {
			d = new GameDriver();
			d.toMainMenu();
		}
		MidpHost.clearRecordStores();
	}

	@Test
	public void savedByItem47TheGameComesBackFromContinue() {
		toMap();
		SaveState s = SaveState.getInstance();
		d.hold(GameDriver.RIGHT, 8);
		s.addGold(345);
		s.addItems(3, 2);
		s.setValue(2, 9);
		s.setFlag(2);
		d.game.setObjectFlag(5, 1);
		// Item 47 gives the item panel something that opens the save screen; saving uses it up,
		// which is checked after loading.
		s.addItems(47, 1);
		int scene = GameState.currentSceneId;
		PlayerSprite hero = GameScene.getInstance().getPlayer();
		int x = hero.getPixelX(), y = hero.getPixelY();
		int gold = s.getGold(), herbs = s.getItemCount(3), tokens = s.getItemCount(47);

		// the item panel: item 47 opens the save screen; slot 1, yes
		MapTests.chooseItem(d, 47);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(25, d.screen());
		assertEquals(1, field(d.game.gameScreen, "menuKind"));
		slot(0);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		assertTrue(RandomUtil.hasSlot(0));
		assertTrue(((boolean[]) field(d.game.gameScreen, "slotUsed"))[0]);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, d.game.mode);

		// a new game over it ("start game", "no" to loading), then "continue", slot 1
		toMainMenu();
		MainMenuTest.choose(d, 0);
		assertEquals(5, d.screen());
		d.press(GameDriver.SOFT_RIGHT);
		d.waitForMap();
		assertEquals(gold - 345, s.getGold());
		assertFalse(d.game.isObjectUsed(scene, 5));
		toMainMenu();
		MainMenuTest.choose(d, 1);
		slot(0);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		d.waitForMap();

		assertEquals(scene, GameState.currentSceneId);
		hero = GameScene.getInstance().getPlayer();
		assertEquals(x, hero.getPixelX());
		assertEquals(y, hero.getPixelY());
		assertEquals(gold, s.getGold());
		assertEquals(herbs, s.getItemCount(3));
		assertEquals("the 存档令 used up by saving", tokens - 1, s.getItemCount(47));
		assertEquals(9, s.getValues()[2]);
		assertTrue(s.flags[2]);
		assertTrue(d.game.isObjectUsed(scene, 5));
		assertTrue(s.getCleared()[0]);
		d.hold(GameDriver.LEFT, 8);
		assertTrue(hero.getPixelX() < x);
	}

	@Test
	public void aUsedSlotIsOverwrittenOnlyAfterYes() {
		toMap();
		RandomUtil.saveSlot(0);
		byte[] old = new RecordStorage().read(0);
		SaveState.getInstance().addGold(1);
		d.game.showScreen(25);
		slot(0);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(com.obvilio.game.GameConfig.overwritePrompt, ((String[]) field(d.game.gameScreen.listMenu, "options"))[0]);
		// Down and then left soft pick the second option, so the record must stay the same byte
		// for byte.
		d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		assertArrayEquals(old, new RecordStorage().read(0));
		// This pick of the first option overwrites the slot, and the bytes now differ because of
		// the extra gold.
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		assertFalse(java.util.Arrays.equals(old, new RecordStorage().read(0)));
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void anEmptySlotIsNotLoaded() {
		toMap();
		RandomUtil.saveSlot(0);
		toMainMenu();
		MainMenuTest.choose(d, 0);
		// With a save present, a new game offers loading; left soft opens the load screen
		// (menuKind 0), and confirming the empty slot 1 leaves it on screen 25 in mode 0.
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(25, d.screen());
		assertEquals(0, field(d.game.gameScreen, "menuKind"));
		slot(1);
		d.press(GameDriver.SOFT_LEFT, 10);
		assertNull(d.game.gameScreen.listMenu);
		assertEquals(25, d.screen());
		assertEquals(0, d.game.mode);
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void aSaveTheStreamCannotTakeWholeDoesNotEndAsIfDone() {
		toMap();
		// The stream takes 40 bytes: room counts 40 down to 1, and the 41st write sees 0 and
		// throws. save must let that failure surface as a RuntimeException instead of returning
		// normally.
		final int[] room = { 40 };
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException {
				if (room[0]-- == 0)
					throw new IOException("full");
			}
		};
		try {
			SaveState.getInstance().save(new DataOutputStream(full));
			fail("a save cut short ended as if done");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void aSlotCutShortIsNotPlayedFrom() {
		toMap();
		RandomUtil.saveSlot(0);
		byte[] whole = new RecordStorage().read(0);
		new RecordStorage().write(java.util.Arrays.copyOf(whole, whole.length / 2), 0);
		toMainMenu();
		MainMenuTest.choose(d, 1);
		slot(0);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT, 10);
		assertEquals(25, d.screen());
		assertEquals(0, d.game.mode);
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void eachPreviewRowShowsItsOwnPartyAndPlayTime() {
		toMap();
		SaveState s = SaveState.getInstance();
		// setPlayTime takes {hours, minutes}, as slotHours and slotMinutes read back: {1,5} for
		// slot 0 and {2,40} for slot 1.
		d.game.setPlayTime(new int[] { 1, 5 });
		RandomUtil.saveSlot(0);
		// The second party member is unlocked between the two saves, so only slot 1 shows it; it
		// is locked again at the end.
		s.unlockUnit(s.getUnitId(1));
		d.game.setPlayTime(new int[] { 2, 40 });
		RandomUtil.saveSlot(1);
		d.game.showScreen(25);
		boolean[][] party = (boolean[][]) field(d.game.gameScreen, "slotFlags");
		assertFalse(party[0][1]);
		assertTrue(party[1][1]);
		assertArrayEquals(new int[] { 1, 2 }, (int[]) field(d.game.gameScreen, "slotHours"));
		assertArrayEquals(new int[] { 5, 40 }, (int[]) field(d.game.gameScreen, "slotMinutes"));
		d.press(GameDriver.SOFT_RIGHT);
		s.lockUnit(s.getUnitId(1));
	}

	@Test
	public void theSettingsRecordIsReadOnANewGameAndOnLoad() {
		SaveState s = SaveState.getInstance();
		toMap();
		int gold = s.getGold(), medicine = s.getItemCount(46), equipment = s.getTally(44);
		toMainMenu();
		new RecordStorage().write(new byte[] { 1, 2, 1 }, 2);
		MainMenuTest.choose(d, 0);
		d.waitForMap();
		assertEquals(gold + 5000, s.getGold());
		assertEquals(medicine + 1, s.getItemCount(46));
		assertEquals(equipment + 2, s.getTally(44));
		assertTrue(s.flags[6]);
		RandomUtil.saveSlot(0);
		// A different record before loading must change tally 44 to 3, which shows the record is
		// read again on load and not only for a new game.
		new RecordStorage().write(new byte[] { 1, 3, 1 }, 2);
		toMainMenu();
		MainMenuTest.choose(d, 1);
		slot(0);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		d.waitForMap();
		assertEquals(3, s.getTally(44));
		MidpHost.clearRecordStores();
		// Resets the statics that the settings record changes so later tests start without them.
		SaveState.playerLevel = SaveState.rank = 0;
		SaveState.hasBonus = false;
	}

	@Test
	public void thePaidStoreRecordIsReadAgainAtStart() {
		byte[] bought = { 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		StoreScreen.saveData = bought;
		StoreScreen.accessRecordStore(1);
		// Clears the array in memory so the assert can only pass if the constructor reads the
		// record store back; the lines after it restore the defaults.
		StoreScreen.saveData = new byte[11];
		new StoreScreen(d.game);
		assertArrayEquals(bought, StoreScreen.saveData);
		assertEquals(1, EffectSprite.difficulty);
		StoreScreen.saveData = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		EffectSprite.difficulty = 0;
		PlayerSprite.displayMode = 0;
	}

	/** A new game from the main menu ("no" when it asks to load). */
	private static void toMap() {
		toMainMenu();
		MainMenuTest.choose(d, 0);
		// Screen 5 appears only when a save exists, and no is answered so a fresh game starts.
		if (d.screen() == 5)
			d.press(GameDriver.SOFT_RIGHT);
		d.waitForMap();
	}

	/** Moves the slot screen's cursor to slot n (0 or 1). */
	private static void slot(int n) {
		// With two slots, one down press is enough; the assert catches a cursor that did not land
		// on n.
		if (((Integer) field(d.game.gameScreen, "optionCursor")).intValue() != n)
			d.press(GameDriver.DOWN);
		assertEquals(n, field(d.game.gameScreen, "optionCursor"));
	}

	/** From a map, the in-game menu's "返回主菜单". */
	private static void toMainMenu() {
		if (d.game.mode == 0 && d.screen() == 2)
			return;
		assertEquals(1, d.game.mode);
		d.press(GameDriver.SOFT_LEFT, 10);
		d.press(GameDriver.LEFT);
		d.press(GameDriver.SOFT_LEFT, 10);
		Object menu = menuPage(6);
		// Presses down until the page's selected entry is 4, at most six times; two left soft
		// presses then choose it and confirm.
		for (int i = 0; i < 6 && ((Integer) field(menu, "selected")).intValue() != 4; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(2, d.screen());
	}

	/** A page of the in-game menu (ScreenManager.screens). */
	private static Object menuPage(int i) {
		return ((Object[]) field(field(com.obvilio.other.ScreenManager.class, null, "instance"), "screens"))[i];
	}
}
