package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.other.ScreenManager;

/**
 * Maze A (scenes 39-51 on map 8): the in-game menu opens in it; the guide bee (key item 6) confirmed in the items page
 * does nothing unless it was paid for (SaveState.hasBonus), and when paid takes the hero to the maze's end, scene 52.
 */
public class MazeGuideBeeTest {

	GameDriver d;

	/** Menu (left soft key), items page, key items tab, the cursor on 引路蜂, confirm. */
	void useBee() throws Exception {
		// Mode 3 is the in-game menu, and it must open in a maze scene too.
		d.press(GameDriver.SOFT_LEFT, 12);
		assertEquals("the menu opens in the maze", 3, d.game.mode);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_LEFT, 10);
		Object panel = ((Object[]) GameDriver.field(GameDriver.field(ScreenManager.class, null, "instance"), "screens"))[2];
		// LEFT selects tab 3, the key items.
		d.press(GameDriver.LEFT);
		assertEquals(3, ((Integer) MapTests.get(panel, "tab")).intValue());
		// At most five steps down to the bee's name on the page.
		for (int i = 0; i < 5 && !"\u5f15\u8def\u8702".equals(bee(panel)); i++)
			d.press(GameDriver.DOWN);
		assertEquals("\u5f15\u8def\u8702", bee(panel));
		d.press(GameDriver.SOFT_LEFT, 5);
	}

	static String bee(Object panel) {
		return ((String[]) MapTests.get(panel, "pageNames"))[((Integer) MapTests.get(panel, "pageCursor")).intValue()];
	}

	@Test
	public void theBeeLeadsToTheMazesEndOnlyWhenPaidFor() throws Exception {
		d = new GameDriver();
		Scene maze = MazeTest.enterMazeA(d);
		SaveState s = SaveState.getInstance();
		assertFalse("the start script gives no bee", s.flags[6]);
		assertEquals(42, maze.getSceneId());
		for (int id = 39; id <= 51; id++)
			assertNotNull("piece " + id + " loaded", GameConfig2.getScene(id));

		// After unlockBonus the bee must still do nothing; only hasBonus, set below, counts as
		// paid.
		s.unlockBonus();
		useBee();
		d.frames(10);
		assertEquals("unpaid: nothing happens", 3, d.game.mode);
		assertSame(maze, GameState.getCurrentScene());
		// Backs out to the map (mode 1) before the paid try.
		for (int k = 0; k < 6 && d.game.mode != 1; k++)
			d.press(GameDriver.SOFT_RIGHT, 10);
		assertEquals(1, d.game.mode);

		SaveState.hasBonus = true;
		useBee();
		GameScene end = MapTests.waitScene(d, 52);
		assertEquals(4, MapTests.tileX(end));
		assertEquals(57, MapTests.tileY(end));
		// Leaving for scene 52 releases every maze piece from the registry.
		assertTrue("the pieces are released", GameConfig2.getObjectRegistry().isEmpty());
		// hasBonus is static; it is reset so it does not carry into other tests.
		SaveState.hasBonus = false;
	}
}
