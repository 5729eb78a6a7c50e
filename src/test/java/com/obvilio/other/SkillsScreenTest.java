/*
 * Opens the skills page (icon 3) for the first hero and casts skill 8, which is read from
 * DataManager as ActorData. The page lists the hero's candidates in allNames and their MP costs in
 * allValues. choose presses down until itemIds at the cursor is the skill id. With enough MP, the
 * cast heals the hero and takes the MP cost; with one MP short, a popup opens, the state stays 0
 * and the HP stays 1.
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.obvilio.db.ActorData;
import com.obvilio.db.DataManager;
import com.obvilio.game.GameDriver;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;

/** Skills (ItemSelectScreen): the hero's skills with their costs; a healing skill cast on the party for MP. */
public class SkillsScreenTest extends Menus {

	private static final Hero hero = SaveState.getInstance().getUnit(0);

	@Test
	public void theHealingSkillHealsForItsMp() {
		// stats[4] is the HP ceiling and stats[6] the MP ceiling; MP is filled so that the cost
		// can be paid.
		int max = hero.getStats()[4], mp = hero.getStats()[6];
		hero.setHp(1);
		hero.setMp(mp);
		ActorData heal = DataManager.getInstance().getActor(8);
		Object page = Menus.open(d, 3);
		String[] names = (String[]) field(page, "allNames"), costs = (String[]) field(page, "allValues");
		assertEquals(hero.getCandidates().length, names.length);
		choose(page, 8);
		int row = intField(page, "cursor");
		assertEquals(heal.getName(), names[row]);
		// The cost column shows the skill's MP cost as text.
		assertEquals("" + heal.getMpCost(), costs[row]);
		d.press(GameDriver.SOFT_LEFT);
		assertEquals(1, intField(page, "state"));
		d.press(GameDriver.SOFT_LEFT);
		// The heal is power plus stats[7] on top of 1 HP, capped at max; power 40 and stats[7] 10
		// would give 51.
		assertEquals(Math.min(max, 1 + heal.getPower() + hero.getStats()[7]), hero.getHp());
		assertEquals(mp - heal.getMpCost(), hero.getMp());
	}

	@Test
	public void withoutEnoughMpTheSkillIsRefused() {
		hero.setHp(1);
		hero.setMp(DataManager.getInstance().getActor(8).getMpCost() - 1);
		Object page = Menus.open(d, 3);
		choose(page, 8);
		d.press(GameDriver.SOFT_LEFT);
		assertNotNull(field(page, "popup"));
		assertEquals(0, intField(page, "state"));
		d.press(GameDriver.FIRE);
		assertEquals(1, hero.getHp());
	}

	private static void choose(Object page, int id) {
		int[] ids = (int[]) field(page, "itemIds");
		// The number of presses is capped at the number of entries, so a missing id fails instead
		// of looping.
		for (int i = 0; i < ids.length && ids[intField(page, "cursor")] != id; i++)
			d.press(GameDriver.DOWN);
		assertEquals(id, ids[intField(page, "cursor")]);
	}
}
