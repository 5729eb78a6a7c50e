/*
 * Draws the battle HUD: a status panel per registered party unit, showing rage and animated hp/mp,
 * plus the four command icons for the unit whose turn it is. Units and enemies are registered with
 * addUnit and addEnemy and cleared by reset. Each paint call first runs syncValues, which steps
 * the displayed values and picks the selected unit from GameWorld's current actor, then draws from
 * that state. One shared instance is created lazily by getInstance.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.util.RandomUtil;

class BattlePanel
{
	private StoreScreen2[] units = new StoreScreen2[3];
	private BattleUnit[] enemies = new BattleUnit[3];
	public boolean[] ready = new boolean[3];
	private StoreScreen2 selected;
	private BattleUnit2 target;
	private int unitCount;
	private int enemyCount;
	/**
	 * Per unit, the hp and mp figures currently on screen ([i][0] hp, [i][1] mp), which trail the
	 * real values so changes animate over several frames.
	 */
	private int[][] displayValues = new int[3][2];
	GameState curMode;
	GameWorld world;
	private static BattlePanel instance;
	private static final int[] iconIds = { 21, 19, 20, 22 };
	private static final int[] iconSizes = { 39, 40 };
	private static final int[][] iconPos = { { 25, 240 }, { 0, 260 }, { 25, 280 }, { 50, 260 } };
	private static final int[][] panelPos = { { 80, 250 }, { 160, 250 } };
	private static final int[][] labelPos = { { 77, 34 }, { 72, 43 }, { 66, 53 } };
	private static final int[][] valuePos = { { 42, 39 }, { 38, 48 }, { 34, 58 } };
	private int baseX;
	private int step;
	private int baseY;
	private int offsetY;

	// moves the displayed hp/mp towards the real values by at most 99 per call
	private final void syncValues()
	{
		// Example: shown hp 50 and real hp 200 give 149 on this call and 200 on the next, where
		// the min clamp stops the overshoot.
		for (int i = 0; i < unitCount; i++)
		{
			StoreScreen2 unit = units[i];
			int v = unit.getHp();
			if (displayValues[i][0] < v)
			{
				displayValues[i][0] += 99;
				displayValues[i][0] = Math.min(displayValues[i][0], v);
			}
			else if (v < displayValues[i][0])
			{
				displayValues[i][0] -= 99;
				displayValues[i][0] = Math.max(displayValues[i][0], v);
			}
			v = unit.getMp();
			if (displayValues[i][1] < v)
			{
				displayValues[i][1] += 99;
				displayValues[i][1] = Math.min(displayValues[i][1], v);
			}
			else if (v < displayValues[i][1])
			{
				displayValues[i][1] -= 99;
				displayValues[i][1] = Math.max(displayValues[i][1], v);
			}
		}
		// The acting unit becomes the selection only when its engine id is 0 or 1; otherwise the
		// previous selection stays, so the command icons keep showing.
		if ((world.currentActor >= 0) && (world.actors[world.currentActor] != null))
		{
			target = world.actors[world.currentActor];
			if ((target.engine.getId() == 0) || (target.engine.getId() == 1))
				selected = ((StoreScreen2)target);
		}
	}

	private final void drawUnit(Graphics g, int i, int x, int y)
	{
		RandomUtil.uiSprite.drawFrameAt(g, panelPos[i][0], panelPos[i][1], iconSizes[i]);
		RandomUtil.uiSprite.drawFrameAt(g, panelPos[i][0] + RandomUtil.uiSprite.partWidth(iconSizes[i]), panelPos[i][1] + 17, 38);
		// The second panel gets an extra frame only while the first saved value is above 50.
		if ((i == 1) && (SaveState.getInstance().getValues()[0] > 50))
		{
			RandomUtil.uiSprite.drawFrameAt(g, panelPos[i][0] + 7, panelPos[i][1] + 21, 46);
		}
		RandomUtil.drawValue(g, panelPos[i][0] + labelPos[0][0], panelPos[i][1] + labelPos[0][1], displayValues[i][0], units[i].getMaxHp());
		RandomUtil.drawValue(g, panelPos[i][0] + labelPos[1][0], panelPos[i][1] + labelPos[1][1], displayValues[i][1], units[i].getMaxMp());
		RandomUtil.drawValue(g, panelPos[i][0] + labelPos[2][0], panelPos[i][1] + labelPos[2][1], units[i].getRage(), units[i].getMaxRage());
		// Restores the full 240x320 clip before the icon-bar values are drawn.
		g.setClip(0, 0, 240, 320);
		RandomUtil.drawValueWithIcon(g, panelPos[i][0] + valuePos[0][0], panelPos[i][1] + valuePos[0][1], displayValues[i][0], units[i].getMaxHp(), 1);
		RandomUtil.drawValueWithIcon(g, panelPos[i][0] + valuePos[1][0], panelPos[i][1] + valuePos[1][1], displayValues[i][1], units[i].getMaxMp(), 2);
		RandomUtil.drawValueWithIcon(g, panelPos[i][0] + valuePos[2][0], panelPos[i][1] + valuePos[2][1], units[i].getRage(), units[i].getMaxRage(), 3);
		units[i].paintHeader(g, panelPos[i][0], panelPos[i][1]);
	}

	public void drawExtra(Graphics g, int c)
	{
	}

	public final void paint(Graphics g)
	{
		syncValues();
		int x = baseX;
		int y = baseY;
		int p = offsetY;
		for (int i = 0; i < unitCount; i++)
		{
			drawUnit(g, i, p, y);
			p += step;
			y += step;
		}
		// Icons are drawn only while a unit is selected; the one matching its menu index uses the
		// frame four below its normal one, e.g. index 2 draws frame 16 instead of 20.
		for (int i = 0; i < iconIds.length; i++)
			if (selected != null)
			{
				if (selected.getMenuIndex() == i)
					RandomUtil.uiSprite.drawFrameAt(g, iconPos[i][0], iconPos[i][1], iconIds[i] - 4);
				else
					RandomUtil.uiSprite.drawFrameAt(g, iconPos[i][0], iconPos[i][1], iconIds[i]);
			}
		boolean flag = true;
		// Any living enemy ends paint here, so drawExtra runs for each enemy only when none is
		// alive, or not at all when no enemies are registered.
		for (int i = 0; i < enemyCount; i++)
			if (enemies[i].isAlive())
			{
				flag = false;
				break;
			}
		if (!flag)
			return;
		for (int i = 0; i < enemyCount; i++)
			drawExtra(g, i);
	}

	private final void resetState()
	{
		// Clears all three ready flags and caches the GameState instance.
		for (int i = 0; i < 3; i++)
			ready[i] = false;
		curMode = GameState.getInstance();
	}

	public final void addUnit(StoreScreen2 u)
	{
		// Seeds the shown hp/mp with the real values, so a newly added unit's bars start at their
		// real values instead of counting up from zero.
		displayValues[unitCount][0] = u.getHp();
		displayValues[unitCount][1] = u.getMp();
		units[(this.unitCount++)] = u;
	}

	public final void addEnemy(BattleUnit a)
	{
		enemies[(this.enemyCount++)] = a;
	}

	public final void reset()
	{
		// Unloads or releases every non-null slot. The arrays keep their references, but the
		// counts drop to zero, so later adds overwrite from slot 0.
		int n = units.length;
		for (int i = 0; i < n; i++)
			if (units[i] != null)
				units[i].unload();
		n = enemies.length;
		for (int i = 0; i < n; i++)
			if (enemies[i] != null)
				enemies[i].release();
		unitCount = 0;
		enemyCount = 0;
		selected = null;
	}

	public static final BattlePanel getInstance()
	{
		if (instance == null)
			instance = new BattlePanel();
		return instance;
	}

	private BattlePanel()
	{
		resetState();
		units = new StoreScreen2[3];
		enemies = new BattleUnit[3];
		world = GameWorld.getInstance();
	}
}
