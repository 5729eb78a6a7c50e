/*
 * Opens the craft page of the menu (icon 4) on recipe 70 and confirms a craft. Recipe 70 comes
 * from DataManager as NpcData: getIds gives the two material ids, getValues the amount each takes,
 * and getPriority the product's item id. The class inherits the shared started game from Menus,
 * which returns to the map after each test. One test checks the two material lines and a
 * successful craft; the other empties the second material, checks that the craft is refused, and
 * adds the material back.
 */
package com.obvilio.other;

import static com.obvilio.game.GameDriver.field;
import static com.obvilio.other.Menus.intField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.obvilio.db.DataManager;
import com.obvilio.db.NpcData;
import com.obvilio.game.GameDriver;
import com.obvilio.game.SaveState;

/** Crafting (CraftScreen): owned recipes, the owned counts of both materials, crafting or its refusal. */
public class CraftScreenTest extends Menus {

	private static final SaveState s = SaveState.getInstance();

	private static final NpcData recipe = DataManager.getInstance().getNpc(70);

	private static final int[] mats = recipe.getIds(), needs = recipe.getValues();

	@Test
	public void craftingTakesBothMaterialsAndGivesTheProduct() {
		int a = s.getMaterialCount(mats[0]), b = s.getMaterialCount(mats[1]), product = s.getItemCount(recipe.getPriority());
		Object page = openRecipe();
		// Each material line is the title, "x" and the owned count, so a material with 3 owned
		// reads its title followed by "x3".
		assertEquals(title(mats[0]) + "x" + a, field(page, "materialText1"));
		assertEquals(title(mats[1]) + "x" + b, field(page, "materialText2"));
		d.press(GameDriver.SOFT_LEFT);
		// A craft takes needs[0] and needs[1] from the owned counts and adds one product.
		assertEquals(a - needs[0], s.getMaterialCount(mats[0]));
		assertEquals(b - needs[1], s.getMaterialCount(mats[1]));
		assertEquals(product + 1, s.getItemCount(recipe.getPriority()));
		assertNotNull(field(page, "popup"));
		d.press(GameDriver.FIRE);
	}

	@Test
	public void aMissingMaterialRefusesTheCraft() {
		int b = s.getMaterialCount(mats[1]);
		// The whole second material is removed so the craft must be refused; it is added back at
		// the end because every test shares this SaveState.
		s.removeMaterials(mats[1], b);
		int a = s.getMaterialCount(mats[0]), product = s.getItemCount(recipe.getPriority());
		Object page = openRecipe();
		d.press(GameDriver.SOFT_LEFT);
		// On refusal the first material and the product count are unchanged, and a popup still
		// opens.
		assertEquals(a, s.getMaterialCount(mats[0]));
		assertEquals(product, s.getItemCount(recipe.getPriority()));
		assertNotNull(field(page, "popup"));
		d.press(GameDriver.FIRE);
		s.addMaterials(mats[1], b);
	}

	/** The page, the cursor on recipe 70, its popup open. */
	private static Object openRecipe() {
		// The recipe's level must be 2, which the page's listing relies on.
		assertEquals(2, recipe.getLevel());
		Object page = Menus.open(d, 4);
		byte[] ids = (byte[]) field(page, "itemIds");
		// The page lists recipe ids in itemIds, and the cursor must start on 70.
		assertEquals(70, ids[intField(page, "cursor")]);
		d.press(GameDriver.SOFT_LEFT);
		// Mode 1 means the recipe's popup is open, so the next confirm crafts.
		assertEquals(1, intField(page, "mode"));
		return page;
	}

	private static String title(int material) {
		return DataManager.getInstance().getMissionThing(material).getTitle();
	}
}
