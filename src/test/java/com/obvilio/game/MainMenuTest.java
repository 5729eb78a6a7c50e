/*
 * Shares one GameDriver among all tests through a static field created on first use. Before each
 * test the code checks that the main menu shows (mode 0, screen 2), so every test must end with
 * the keys that bring it back. choose() reaches a menu item by pressing DOWN until selectedIndex
 * matches. Screen state is read from private fields of the game screen.
 */
package com.obvilio.game;

import static com.obvilio.game.GameDriver.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;

/** The main menu's items, one game for the class: each test starts and ends on the main menu. */
public class MainMenuTest {

	private static GameDriver d;

	@Before
	public void onMainMenu() {
		// The field is null only before the first test, and later tests reuse the same running
		// game.
		if (d == null) {
			d = new GameDriver();
			d.toMainMenu();
		}
		assertEquals(0, d.game.mode);
		assertEquals(2, d.screen());
	}

	@Test
	public void startGameWithNoSaveBeginsANewGameInSceneZero() {
		choose(0);
		d.waitForMap();
		assertEquals(0, GameState.currentSceneId);
		// back through the in-game menu: system page, "返回主菜单", yes
		d.press(GameDriver.SOFT_LEFT, 10);
		d.press(GameDriver.LEFT);
		d.press(GameDriver.SOFT_LEFT, 10);
		for (int i = 0; i < 4; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		// Screen 27 is the confirmation. Its SOFT_LEFT answers yes and returns to the main menu
		// the next test expects.
		assertEquals(27, d.screen());
		d.press(GameDriver.SOFT_LEFT);
	}

	@Test
	public void continueShowsTheLoadScreenWithBothSlotsEmpty() {
		choose(1);
		assertEquals(25, d.screen());
		assertEquals(0, field(d.game.gameScreen, "menuKind"));
		boolean[] used = (boolean[]) field(d.game.gameScreen, "slotUsed");
		assertFalse(used[0] || used[1]);
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void volumeLeftAndRightChangeIt() {
		choose(2);
		assertEquals(24, d.screen());
		int volume = RandomUtil.getVolume();
		// Each LEFT lowers the volume by 20 and RIGHT raises it by 20, so 60 goes to 40 and back
		// to 60.
		d.press(GameDriver.LEFT);
		assertEquals(volume - 20, RandomUtil.getVolume());
		d.press(GameDriver.RIGHT);
		assertEquals(volume, RandomUtil.getVolume());
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void helpPagesTurn() {
		choose(5);
		assertEquals(10, d.screen());
		// pageOffset is 0 on the first page, above 0 after RIGHT, and 0 again after LEFT.
		assertEquals(0, field(d.game.gameScreen, "pageOffset"));
		d.press(GameDriver.RIGHT);
		int second = ((Integer) field(d.game.gameScreen, "pageOffset")).intValue();
		assertTrue(second > 0);
		d.press(GameDriver.LEFT);
		assertEquals(0, field(d.game.gameScreen, "pageOffset"));
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void aboutShowsItsOwnText() {
		choose(5);
		d.press(GameDriver.SOFT_RIGHT);
		choose(6);
		assertEquals(11, d.screen());
		// The about text must equal entry 1 of string.bin, loaded with a five-int array.
		String about = DataReader.loadText("/res/string.bin", 1, new int[5]);
		assertEquals(about, field(d.game.gameScreen, "pageText"));
		d.press(GameDriver.SOFT_RIGHT);
	}

	@Test
	public void moreGamesShowsTheIntroPanelThenTheMenuAgain() {
		choose(3);
		assertEquals(333, d.game.mode);
		assertEquals(1, GameState.storePage);
		// Leaving the panel must not destroy the MIDlet, unlike the exit item.
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_RIGHT);
		assertFalse(destroyed(d));
	}

	@Test
	public void qqGameCentreAsksThenRequestsItsPage() {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final String[] requested = new String[1];
		// Puts a proxy in place of the emulator. getAppProperty for the URL key answers a fixed
		// address, platformRequest records its argument and returns false, and every other call
		// goes to the real host.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("getAppProperty") && "QQGameUrl".equals(args[0]))
							return "http://qqgame.example/";
						if (m.getName().equals("platformRequest")) {
							requested[0] = (String) args[0];
							return Boolean.FALSE;
						}
						return m.invoke(host, args);
					}
				}));
		try {
			choose(4);
			// Screen 202 asks first. Its SOFT_LEFT must request exactly the address the proxy
			// answered.
			assertEquals(202, d.screen());
			d.press(GameDriver.SOFT_LEFT);
			assertEquals("http://qqgame.example/", requested[0]);
			d.press(GameDriver.SOFT_RIGHT);
		} finally {
			// Restores the real host even on failure, so later tests do not run against the proxy.
			MIDletBridge.setMicroEmulator(host);
		}
	}

	/** Moves the main menu's cursor to item n and chooses it. */
	static void choose(GameDriver d, int n) {
		// Presses DOWN at most 8 times. The assert then fails if item n was never reached.
		for (int i = 0; i < 8 && ((Integer) field(d.game.gameScreen, "selectedIndex")).intValue() != n; i++)
			d.press(GameDriver.DOWN);
		assertEquals(n, field(d.game.gameScreen, "selectedIndex"));
		d.press(GameDriver.SOFT_LEFT);
	}

	private static void choose(int n) {
		choose(d, n);
	}

	public static boolean destroyed(GameDriver d) {
		// destroyed is declared on MIDlet itself, not on the anonymous subclass, so the lookup
		// names MIDlet.class instead of using field(o, name).
		return ((Boolean) GameDriver.field(javax.microedition.midlet.MIDlet.class, d.game.midlet, "destroyed")).booleanValue();
	}
}
