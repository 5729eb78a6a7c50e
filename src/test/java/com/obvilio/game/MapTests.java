package com.obvilio.game;

/** Steps the map tests share: run the scripts that are going, closing their dialogs with the fire key. */
final class MapTests {

	private MapTests() {
	}

	/** a private field of the game (dialog state and the like) */
	static Object field(Object o, String name) throws Exception {
		// A missing object, such as a closed dialog, reads as null, so loops can test it without a
		// guard.
		if (o == null)
			return null;
		return GameDriver.field(o, name);
	}

	/**
	 * field without the checked exception, for use inside Condition bodies.
	 */
	static Object get(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** frames until scene id is loaded and playing (after the wipe) */
	static GameScene waitScene(GameDriver d, final int id) {
		final GameDriver g = d;
		// Fails the test after 10 s rather than return a scene that is not yet playing.
		if (!d.until(new GameDriver.Condition() {
			public boolean holds() {
				GameScene s = GameScene.getInstance();
				return g.game.mode == 1 && s != null && s.sceneId == id && s.mode == 0;
			}
		}, 10000))
			throw new IllegalStateException("scene " + id + " not reached");
		return GameScene.getInstance();
	}

	static int tileX(GameScene s) {
		return s.getPlayer().getTileX();
	}

	static int tileY(GameScene s) {
		return s.getPlayer().getTileY();
	}

	/** From the map: the in-game menu (left soft key), its items page, the cursor on item id. */
	static void chooseItem(GameDriver d, int id) {
		d.press(GameDriver.SOFT_LEFT, 10);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.SOFT_LEFT, 10);
		// Screen 2 of ScreenManager is the items panel; byte 0 of each record is the item id.
		Object panel = ((Object[]) get(GameDriver.field(com.obvilio.other.ScreenManager.class, null, "instance"), "screens"))[2];
		// At most 20 steps down; if the id is absent, the cursor stays where it ends.
		for (int i = 0; i < 20 && ((byte[][]) get(panel, "records"))[((Integer) get(panel, "selectedIndex")).intValue()][0] != id; i++)
			d.press(GameDriver.DOWN);
	}

	static void finishScripts(GameDriver d) {
		// Two frames first, so a script that starts on arrival has begun.
		d.frames(2);
		// Up to 600 steps: fire closes an open dialog, otherwise a frame lets the script go on.
		for (int i = 0; i < 600 && (ScriptManager.getScriptManager().isScriptRunning() || GameScene.getInstance().dialog != null); i++) {
			if (GameScene.getInstance().dialog != null)
				d.press(GameDriver.FIRE, 1);
			else
				d.frame();
		}
	}
}
