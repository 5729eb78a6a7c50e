/*
 * Computer-driven battle unit that loads its stats, skill list and per-skill chances in load(k)
 * from a slot definition and the game config. Each turn, onTurnUpdate runs processTurn, which
 * steps to the next enabled skill, picks an action and then decides how to move. The action is a
 * flee roll first, which can only happen below 20 percent of max HP. Otherwise it tries the
 * current skill with a chance of ten times its chances entry in percent, and falls back to the
 * plain action. Exp, gold and drop ids are reported only once the unit is dead.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

public class BattleUnit extends BattleUnit2 {

	protected final void collectAllies() {
		// The world's active enemies count as this unit's allies, so it fights on that side, and
		// the returned count becomes unitCount.
		unitCount = world.collectActiveEnemies(units);
	}

	protected final void collectFoes() {
		unitCount = world.collectDeadHeroes(units);
	}

	public boolean hasSpecialKind() {
		switch (unitData.getAnimationId()) {
		case 66:
		case 67:
		case 69:
		case 70:
		case 71:
		case 72:
			return true;
		}
		return false;
	}

	private final boolean isFleeing() {
		return actionParams[0] == 4;
	}

	protected void onRemove() {
		world.requestVictoryCheck();
	}

	public void runAway() {
		// Each velocity is a third of the negated start offset, truncated toward zero; with posX 0
		// the start X is 8192, giving velX -2730.
		velX = -getStartX() / 3;
		velY = -getStartY() / 3;
		turnTimer = 3;
	}

	protected boolean hasNextTurn() {
		return false;
	}

	protected void onTurnStart() {
	}

	protected boolean isStatusActive() {
		return true;
	}

	public void onRemoveFinish() {
		state = 4;
		turnTimer = 4;
		velX = -2048;
		if (shouldRefresh()) {
			resetCounter();
		}
	}

	private final void resetThresholds() {
		// Multiplying before dividing keeps integer precision; maxHp 100 gives limits 30, 20 and
		// 10.
		highHpLimit = maxHp * 30 / 100;
		midHpLimit = maxHp * 20 / 100;
		lowHpLimit = maxHp * 10 / 100;
	}

	protected void onTurnUpdate() {
		if (notFinished()) {
			onHitEnd();
			return;
		}
		processTurn();
	}

	protected void onFled() {
		velX = 0;
		velY = 0;
		world.requestVictoryCheck();
	}

	private final void processTurn() {
		if (isHeld()) {
			return;
		}
		nextSkill();
		chooseAction();
		decideMove();
		onHitEnd();
	}

	protected int getElement() {
		return element;
	}

	private final boolean isSkillEnabled(int skill) {
		switch (skill) {
		case -1:
			return false;

		case 0:
			return true;
		}
		return true;
	}

	private final boolean isLowHealth() {
		// Recomputed from maxHp, so maxHp 100 counts as low health at hp 20 or less.
		return hp <= maxHp * 20 / 100;
	}

	private final void nextSkill() {
		if (isHeld()) {
			return;
		}
		findNextSkill();
	}

	/**
	 * Skips -1 entries and, after the last skill, parks skillIndex at -1 so the following call
	 * restarts at 0. With skills {5,-1,7} successive calls give index 0, then 2, then -1. An empty
	 * list always yields -1.
	 */
	private final void findNextSkill() {
		do {
			if (skillIndex >= skills.length - 1) {
				skillIndex = -1;
				return;
			}
		} while (!isSkillEnabled(skills[++skillIndex]));
	}

	public final void resetCounter() {
		chance = 40;
	}

	public final void refreshStats() {
		chance = unitData.getFlag();
		speedMod = unitData.getCost();
	}

	private final void chooseAction() {
		if (isHeld()) {
			return;
		}
		// Special kinds at low health keep their current chance and speedMod; all other units have
		// them restored from data every turn.
		if (!shouldRefresh()) {
			refreshStats();
		}
		int id;
		if (rollFlee()) {
			id = 100;
		} else if (skillIndex == -1 || !isNotSealed()) {
			id = 0;
		} else if (com.obvilio.util.RandomUtil.nextInt(100, true) < chances[skillIndex] * 10) {
			id = skills[skillIndex];
		} else {
			id = 0;
		}
		// Ids 0 and 100 are handled here as plain action and flee, so a skill list entry with
		// either value behaves that way instead of loading a skill.
		switch (id) {
		default:
			loadSkill(id, 0);
			break;

		case 0:
			saveActionParams();
			break;

		case 100:
			flee();
			break;
		}
	}

	private void flee() {
		chooseFlee();
	}

	private final void decideMove() {
		if (isFleeing()) {
			return;
		}
		// actionParams[1] selects the movement. A value of 2 or 4 clears slots and the row, 1
		// starts a selection containing only this unit, and anything else also clears.
		if (isStateTwoOrFour()) {
			clearSlots();
			resetRow();
		} else if (isStateOne()) {
			startSelection();
		} else {
			finishTurn2();
		}
	}

	private final void startSelection() {
		units[0] = this;
		unitCount = 1;
		refillSlotsAppend();
		currentRow = 0;
	}

	private final void finishAction() {
		clearSlots();
		resetRow();
	}

	private final void finishTurn2() {
		finishAction();
	}

	private final boolean isStateOne() {
		return actionParams[1] == 1;
	}

	private final boolean isStateTwoOrFour() {
		return actionParams[1] == 4 || actionParams[1] == 2;
	}

	public boolean fleeSucceeds() {
		return true;
	}

	protected boolean isSpecialReady() {
		return !hasFled();
	}

	protected void onReset() {
		actionParams[0] = 5;
	}

	public void onFleeFailed() {
		endTurn();
	}

	public boolean rollFlee() {
		// Both conditions must hold, with the flee percentage taken from the data's hit-times
		// value.
		return isLowHealth() && com.obvilio.util.RandomUtil.nextInt(100, true) < unitData.getHitTimes();
	}

	protected int[] getDropIds() {
		if (!isDead()) {
			return null;
		}
		com.obvilio.db.DataManager dataManager = com.obvilio.db.DataManager.getInstance();
		int[] ids = unitData.getEffectIds();
		if (ids == null) {
			return null;
		}
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] > 0 && dataManager.getShopItem(ids[i]) == null) {
				int missing = -1;
			}
		}

		return ids;
	}

	protected boolean shouldRefresh() {
		return hasSpecialKind() && isLowHealth();
	}

	protected int getGoldReward() {
		if (isDead()) {
			return unitData.getSpeedUp();
		}
		return 0;
	}

	protected int getBaseDamage() {
		return 0;
	}

	protected int stealItem() {
		int values[] = unitData.getEffectValues();
		int rates[] = unitData.getEffectRates();
		// turnFlag indexes rates, so once it passes the last rate every call fails. With rates
		// {50} and turnFlag 0, a roll of 30 succeeds and sets turnFlag to 1, so the next call
		// returns -1. A success always returns values[0].
		if (turnFlag > rates.length - 1) {
			return -1;
		}
		if (com.obvilio.util.RandomUtil.nextInt(100, true) > rates[turnFlag]) {
			return -1;
		}
		// The random roll is consumed before this check, so a blocked call still advances the
		// generator.
		if (finishedFlag) {
			return -1;
		}
		turnFlag++;
		finishedFlag = true;
		return values[0];
	}

	protected int getExpReward() {
		if (isDead()) {
			return unitData.getDamage();
		}
		return 0;
	}

	boolean canTarget(int i) {
		return false;
	}

	protected boolean isSelectable() {
		return false;
	}

	protected String[][] gainExp(int exp) {
		return null;
	}

	protected final void onStatusEnd(int stat) {
		// Restores the field tied to the ended status from data: 3 is attackMod, 4 is kind and 5
		// is speedMod.
		switch (stat) {
		case 3:
			attackMod = unitData.getDelay();
			break;

		case 4:
			kind = unitData.getFlag();
			break;

		case 5:
			speedMod = unitData.getCost();
			break;

		default:
			break;
		}
	}

	protected int getTargetX() {
		return posX + 25600;
	}

	protected int getTargetY() {
		return posY + 12800;
	}

	protected int getStartX() {
		return posX + 8192;
	}

	protected int getStartY() {
		return posY;
	}

	protected int getExitX() {
		return posX - 25600;
	}

	protected int getExitY() {
		return posY - 25600;
	}

	protected void drawDeadAt(Graphics g, int x, int y) {
	}

	protected void drawOverlay(Graphics g) {
	}

	public void load(int k) {
		GameConfig2 gameConfig = GameConfig2.getGameConfig();
		unitData = gameConfig.loadSlotDefinition(k);
		skills = new int[unitData.getTargets().length];
		// Copied so skills is a separate array from the data's targets.
		System.arraycopy(unitData.getTargets(), 0, skills, 0, skills.length);
		chances = unitData.getExtraIds();
		int i = unitData.getAnimationId();
		unitId = i;
		engine = com.obvilio.engine.Animation.load(i, 2);
		maxHp = unitData.getHp();
		speedMod = unitData.getCost();
		powerScale = unitData.getMaxLevel();
		attackMod = unitData.getDelay();
		chance = gameConfig.getCooldown(1);
		defense = gameConfig.getThreshold(1);
		attackPower = gameConfig.getComplement(1);
		baseDefense = gameConfig.getBonusCount(1);
		element = unitData.getElement();
		hp = maxHp;
		// Must follow the maxHp assignment, since all three limits derive from it.
		resetThresholds();
		skillIndex = -1;
		kind = unitData.getFlag();
		int ai[] = gameConfig.fillSlots(k, world.battleMap);
		// Unit ids 69, 70 and 71 override the first two filled values before initFromData reads
		// them.
		switch (unitId) {
		case 69:
		case 70:
			ai[0] = 96;
			ai[1] = 160;
			break;

		case 71:
			ai[0] = 96;
			ai[1] = 128;
			break;

		default:
			break;
		}
		initFromData(ai);
		resetOffsets();
		drawLayer = unitData.getGroup();
		visible = false;
	}

	public final void release() {
		unitData = null;
		engine = null;
	}

	public void onAttackReady() {
		actionParams[2] = 1;
	}

	public BattleUnit(GameWorld world) {
		super(world);
		scratch = new int[3];
	}

	private int scratch[];
	public com.obvilio.db.SkillData unitData;
	private int highHpLimit;
	private int midHpLimit;
	private int lowHpLimit;
	private int skills[];
	private int chances[];
	private int skillIndex;
}
