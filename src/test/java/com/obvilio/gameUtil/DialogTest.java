/*
 * Checks three ways a Dialog closes by counting calls to its IntListener's onStep. The first is a
 * level-up choice table rendered frame by frame onto an offscreen 240x320 image. The second is a
 * timed menu with five null entries and zero time, and the third is a map message closed with the
 * right soft key. The count lives in a one-element array so that the anonymous listener can change
 * it.
 */
package com.obvilio.gameUtil;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.obvilio.game.GameDriver;
import com.obvilio.game.GameScene;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.other.Menus;

/** The level-up table a won battle shows (Dialog.showChoices), a timed menu and a timed message: each closes once. */
public class DialogTest {

	@Test
	public void theLevelUpTableDrawsItsFourRowsAndCloses() {
		new GameDriver();
		Hero hero = SaveState.getInstance().getUnit(1);
		hero.setLevel(1);
		// Gaining exactly getExpNeeded lifts the hero from level 1 to 2, and rows[0] holds the
		// table that is shown.
		String[][] rows = hero.gainExp(hero.getExpNeeded());
		assertEquals(2, hero.getLevel());
		final int[] closed = new int[1];
		Dialog dialog = Dialog.getInstance(new IntListener() {
			public void onStep(int value) {
				closed[0]++;
			}
		});
		dialog.showChoices(rows[0]);
		Graphics g = Image.createImage(240, 320).getGraphics();
		int frames = 0;
		// At most 30 frames are rendered and the loop stops at the first close, so frames counts
		// the renders needed, 19 here.
		for (; frames < 30 && closed[0] == 0; frames++)
			dialog.render(g);
		assertEquals(1, closed[0]);
		assertEquals(19, frames);
	}

	@Test
	public void aTimedMenuWithNoEntriesClosesOnce() {
		new GameDriver();
		final int[] closed = new int[1];
		Dialog dialog = Dialog.getInstance(new IntListener() {
			public void onStep(int value) {
				closed[0]++;
			}
		});
		// With zero time, a single render is enough to close the menu.
		dialog.showMenuWithTimer(new String[5], 0);
		dialog.render(Image.createImage(240, 320).getGraphics());
		assertEquals(1, closed[0]);
	}

	@Test
	public void theRightSoftKeyOnTheLastFrameOfAMapMessageClosesIt() {
		GameDriver d = Menus.started();
		GameScene scene = GameScene.getInstance();
		scene.onText("\u884c\u56ca");
		// After ten frames the message is still open, so the right soft key on its last frame is
		// what closes it and returns mode 1.
		d.frames(10);
		assertEquals(false, scene.hasNoDialog());
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(true, scene.hasNoDialog());
		assertEquals(1, d.game.mode);
	}
}
