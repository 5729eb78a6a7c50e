package com.obvilio.game;

/** Steps the battle tests share: wait for a hero's command, give commands with the keys, walk to a map object. */
final class Battles {

	private Battles() {
	}

	static GameWorld world() {
		return GameWorld.getInstance();
	}

	/** frames until a hero waits for a command (true) or the battle is over (false) */
	static boolean heroTurn(final GameDriver d) {
		if (!d.until(new GameDriver.Condition() {
			public boolean holds() {
				GameWorld w = world();
				// Mode other than 2 means the battle is over; otherwise the battle must be in
				// state 0 and its current actor a hero.
				return d.game.mode != 2 || w.state == 0 && w.currentActor >= 0 && w.actors[w.currentActor] instanceof StoreScreen2;
			}
		}, 20000))
			throw new IllegalStateException("battle stuck in state " + world().state);
		return d.game.mode == 2;
	}

	static StoreScreen2 hero() {
		return (StoreScreen2) world().actors[world().currentActor];
	}

	/** attack icon (up), confirm, the target under the cursor (fire) */
	static void attack(GameDriver d) {
		d.press(GameDriver.UP);
		d.press(GameDriver.SOFT_LEFT);
		d.press(GameDriver.FIRE);
	}

	/** "more" icon (down), the popup's n-th line (0 defend, 1 flee, 2 pharmacy) */
	static void more(GameDriver d, int n) {
		d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
		for (int i = 0; i < n; i++)
			d.press(GameDriver.DOWN);
		d.press(GameDriver.SOFT_LEFT);
	}

	/** attacks until the battle is over, closing the victory panels with the fire key; true if back on the map */
	static boolean fightToTheEnd(GameDriver d) {
		for (int i = 0; i < 40 && heroTurn(d); i++)
			attack(d);
		// Only mode 1 counts as back on the map; a lost battle ends in mode 333 instead.
		return d.game.mode == 1;
	}

	/** walks the hero (held arrows) toward map object id until a battle starts */
	static void walkInto(final GameDriver d, int id) {
		GameScene s = GameScene.getInstance();
		for (int i = 0; i < 400 && d.game.mode != 2; i++)
			step(d, s, id);
		if (d.game.mode != 2)
			throw new IllegalStateException("no battle at object " + id);
	}

	/** walks the hero toward the wandering monster id until the hero touches it, or a battle starts */
	static void touch(GameDriver d, int id) {
		GameScene s = GameScene.getInstance();
		for (int i = 0; i < 400 && d.game.mode != 2 && !((WanderActor) s.getObject(id)).overlapsPlayer(); i++)
			step(d, s, id);
	}

	private static void step(GameDriver d, GameScene s, int id) {
		EffectSprite o = s.getObject(id);
		// Steps go along the larger axis of the pixel distance, two frames per step.
		int dx = (o.posX - s.getPlayer().posX) >> 10;
		int dy = (o.posY - s.getPlayer().posY) >> 10;
		if (Math.abs(dx) > Math.abs(dy))
			d.hold(dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT, 2);
		else
			d.hold(dy > 0 ? GameDriver.DOWN : GameDriver.UP, 2);
	}
}
