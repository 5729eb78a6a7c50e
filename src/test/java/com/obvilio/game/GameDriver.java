package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.MidpHost;

/**
 * Runs the game's canvas in the test's own process: frames are painted one by one, keys are pressed as the
 * phone sends them (MIDP key codes), and the game is taken through its own screens.
 */
public final class GameDriver {

	/** MIDP key codes as MicroEmulator sends them. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final GameState game;

	private final Graphics screen;

	public GameDriver() {
		MidpHost.start();
		// An offscreen 240 x 320 image stands in for the phone's screen.
		screen = Image.createImage(240, 320).getGraphics();
		// The game only needs a MIDlet of its own, so every lifecycle method here does nothing.
		game = GameState.getInstance(new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		});
	}

	/** Paints one frame, as the MIDlet's loop does. */
	public void frame() {
		game.paint(screen);
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** One press and release of a key, then n frames. */
	public void press(int keyCode, int n) {
		game.keyPressed(keyCode);
		// The game sees the key held down for exactly one painted frame before it is released.
		frame();
		game.keyReleased(keyCode);
		frames(n);
	}

	public void press(int keyCode) {
		press(keyCode, 2);
	}

	/** Holds a key down for n frames. */
	public void hold(int keyCode, int n) {
		game.keyPressed(keyCode);
		frames(n);
		game.keyReleased(keyCode);
	}

	/** Paints frames until the condition holds, at most for the given milliseconds; false if it never did. */
	public boolean until(Condition condition, long millis) {
		// The limit is wall-clock time, and every frame also sleeps 10 ms, so fewer than millis /
		// 10 frames can run.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			frame();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupted wait counts as the condition never holding.
				return false;
			}
		}
		return true;
	}

	/** From the start of the MIDlet: logos, "sound?" (no), the intro skipped, the main menu. */
	public void toMainMenu() {
		if (!until(new Condition() {
			public boolean holds() {
				return game.mode == 0 && screen() == 14;
			}
		}, 10000))
			throw new IllegalStateException("no sound question, screen " + screen());
		press(SOFT_RIGHT);
		if (!until(new Condition() {
			public boolean holds() {
				// The condition itself presses SOFT_RIGHT whenever screen 15 shows, so that screen
				// is skipped however long it stays up.
				if (screen() == 15)
					press(SOFT_RIGHT);
				return screen() == 2;
			}
		}, 10000))
			throw new IllegalStateException("no main menu, screen " + screen());
	}

	/** Main menu "start game" with no save: the new game runs until the hero stands on the first map, idle. */
	public void newGame() {
		toMainMenu();
		press(SOFT_LEFT);
		waitForMap();
	}

	/**
	 * Paints frames until the map is played (mode 1, scene loaded, wipe done) and no dialog or script has run for
	 * 30 frames; a dialog the map's own script opens meanwhile is closed with FIRE.
	 */
	public void waitForMap() {
		if (!until(new Condition() {
			int idle;

			public boolean holds() {
				GameScene scene = GameScene.getInstance();
				if (game.mode != 1 || scene == null || scene.mode != 0)
					return false;
				// Pressing FIRE here closes a dialog the map's script opens while the test waits.
				if (!scene.hasNoDialog())
					press(FIRE);
				// Any frame with activity resets the count, so 31 idle frames in a row are needed.
				idle = scene.isIdle() ? idle + 1 : 0;
				return idle > 30;
			}
		}, 15000))
			throw new IllegalStateException("no map, mode " + game.mode);
	}

	/** The front end's current screen (GameScreen.screen). */
	public int screen() {
		// The field is looked up on GameScreen.class rather than on the object's own class, which
		// may differ.
		return ((Integer) field(GameScreen.class, game.gameScreen, "screen")).intValue();
	}

	/** A private field of the game's objects (dialog state, menu pages and the like). */
	public static Object field(Object o, String name) {
		return field(o.getClass(), o, name);
	}

	/** Field name of class c in o; o is null for a static field. */
	public static Object field(Class c, Object o, String name) {
		try {
			// getDeclaredField searches c alone and not its superclasses, so an inherited field
			// needs its declaring class passed in, as destroyed() does.
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public interface Condition {
		boolean holds();
	}

	static int key(char digit) {
		// key('5') gives KEY_NUM0 + 5; only the digits '0' to '9' map to number keys.
		return Canvas.KEY_NUM0 + (digit - '0');
	}
}
