/*
 * Checks the shipped data tables through DataManager's singleton, fetched once before any test.
 * Most tests walk an id range and assert that each entry resolves with a non-empty name and
 * positive or linked values: hero growth for levels 1..60, items and equipment from id 1, hero
 * skills without gaps, materials from 50 and recipes from 70, key items, and monsters per scene.
 * One test instead feeds hand-written bytes to ShopItem.read to check how an entry with more stat
 * ids than values is parsed.
 */
package com.obvilio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads the shipped /res/data.bin through DataManager: every section and the minimums the game code relies on. */
public class DataManagerTest {

	private static DataManager data;

	@BeforeClass
	public static void load() {
		data = DataManager.getInstance();
	}

	@Test
	public void bothHeroesGrowForSixtyLevels() {
		// Heroes are numbered 0 and 1.
		for (int hero = 0; hero < 2; hero++) {
			final MapData growth = data.getMapData(hero);
			assertNotNull("hero " + hero, growth);
			for (int level = 1; level <= 60; level++) {
				// Each level needs a positive experience value and positive first three values
				// from getPoints.
				assertTrue("exp to next level " + level, growth.getTime(level) > 0);
				assertTrue(growth.getPoints(level)[0] > 0 && growth.getPoints(level)[1] > 0 && growth.getPoints(level)[2] > 0);
			}
		}
	}

	@Test
	public void itemsAndEquipmentAreNumberedFromOneToAtLeast66() {
		assertTrue(data.getItemCount() >= 66);
		// Ids run from 1 up to the count, so every id in that range must resolve to a named entry.
		for (int id = 1; id <= data.getItemCount(); id++) {
			assertNamed("item " + id, data.getItem(id).getName());
			assertNamed("item " + id, data.getItem(id).getDescription());
		}
		assertTrue(data.getShopCount() >= 66);
		for (int id = 1; id <= data.getShopCount(); id++) {
			final ShopItem equipment = data.getShopItem(id);
			assertNamed("equipment " + id, equipment.getName());
			assertNamed("equipment " + id, equipment.getDescription());
			assertTrue(equipment.getCost() > 0);
		}
	}

	@Test
	public void equipmentWithMoreStatsThanValuesKeepsItsPairsAndLaterFields() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The entry is written field by field: two UTF strings (each a 2-byte length plus modified
		// UTF-8), a stat-id count and ids, a value count and values, then four trailing fields.
		out.writeUTF("装备");
		out.writeUTF("攻击+5");
		out.writeByte(2); // stats 5 and 9, one value
		out.writeShort(5);
		out.writeShort(9);
		out.writeByte(1);
		out.writeShort(5);
		out.writeByte(0); // slot, level, price, sell price
		out.writeByte(1);
		out.writeShort(100);
		out.writeShort(50);
		final ShopItem equipment = ShopItem.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Stat 5 takes the single value 5, stat 9 gets 0, and the trailing fields still read as 1,
		// 100 and 50, which shows the parser stayed aligned.
		assertEquals(5, equipment.getSlots()[5]);
		assertEquals(0, equipment.getSlots()[9]);
		assertEquals(1, equipment.getRate());
		assertEquals(100, equipment.getCost());
		assertEquals(50, equipment.getDuration());
	}

	@Test
	public void heroSkillIdsHaveNoGap() {
		final Hashtable skills = data.getActors();
		assertFalse(skills.isEmpty());
		// Skill ids must run 1..size without holes, since every id in that span is looked up.
		for (int id = 1; id <= skills.size(); id++) {
			assertNamed("skill " + id, data.getActor(id).getName());
		}
	}

	@Test
	public void recipesFrom70NeedTwoMaterialsFromTheMissionThingsFrom50() {
		assertTrue(data.getMissionThingCount() > 0);
		// Materials are numbered from 50, the same start as RandomUtil.isMissionId.
		for (int id = 50; id < 50 + data.getMissionThingCount(); id++) {
			assertNamed("material " + id, data.getMissionThing(id).getTitle());
		}
		assertTrue(data.getNpcCount() > 0);
		for (int id = 70; id < 70 + data.getNpcCount(); id++) {
			final NpcData recipe = data.getNpc(id);
			assertNamed("recipe " + id, recipe.getName());
			// Both ingredient ids of a recipe must name materials.
			assertNotNull(data.getMissionThing(recipe.getIds()[0]));
			assertNotNull(data.getMissionThing(recipe.getIds()[1]));
			assertTrue(recipe.getRange() != 0);
		}
	}

	@Test
	public void keyItemsCoverTheBonusFlag() {
		assertTrue(data.getMissionCount() >= 6);
		for (int id = 1; id <= data.getMissionCount(); id++) {
			assertNamed("key item " + id, data.getMission(id).getTitle());
		}
	}

	@Test
	public void monstersDropSomethingAndLiveInScenes() {
		boolean anyMonster = false;
		// Scenes 0..97 are scanned; each scene yields a collection of Integer monster ids.
		for (int scene = 0; scene < 98; scene++) {
			final Enumeration ids = data.getSkillsByLinkedId(scene).elements();
			while (ids.hasMoreElements()) {
				anyMonster = true;
				final SkillData monster = data.getSkill(((Integer) ids.nextElement()).intValue());
				assertTrue(monster.getHp() > 0);
				assertTrue(monster.getEffectIds().length > 0);
				// The target and extra-id arrays of a monster must have equal lengths.
				assertEquals(monster.getTargets().length, monster.getExtraIds().length);
				for (int k = 0; k < monster.getEffectIds().length; k++) {
					final int drop = monster.getEffectIds()[k];
					// A drop of 0 is accepted without lookup; any other drop must resolve as an
					// item, a material or a recipe.
					assertTrue("drop " + drop, drop == 0 || data.getItem(drop) != null
							|| data.getMissionThing(drop) != null || data.getNpc(drop) != null);
				}
			}
		}
		assertTrue(anyMonster);
		// Beyond some monster existing somewhere, scene 1 in particular must have one.
		assertFalse("scene 1 has monsters", data.getSkillsByLinkedId(1).isEmpty());
	}

	private static void assertNamed(final String what, final String name) {
		// A name must be non-null and non-empty; what labels the failure.
		assertNotNull(what, name);
		assertTrue(what, name.length() > 0);
	}
}
