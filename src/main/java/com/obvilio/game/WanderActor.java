/*
 * Each tick, updateBehaviour freezes the actor while SaveState.lastSelected is positive. Otherwise
 * it randomly reverses direction now and then, steers toward the player when the player's position
 * lies inside the box, and clamps position to the box. The box extends 51200 fixed-point units (50
 * pixels at the >>10 scale) around originX/originY. The same tick then checks for an encounter.
 * updateMotion copies velocity into slideX/slideY, runs the four directional tryMove checks and
 * adds the slide values to the position. An encounter picks one to three enemy ids from the skills
 * linked to the owner's scene, starts the battle, hands the stage's scripts to GameWorld and ends
 * the actor through onAnimEnd.
 */
package com.obvilio.game;

import com.obvilio.db.DataManager;
import com.obvilio.engine.Animation;
import com.obvilio.util.RandomUtil;
import java.util.Vector;

/**
 * Roaming enemy. Wanders inside a fixed box around its anchor point,
 * occasionally reversing direction, steers toward the player when the player
 * is inside the box, and starts a battle on contact.
 */
public class WanderActor extends ScriptedActor {

    /**
     * Rebuilt on each pickEnemyIndices call and returned directly to the caller.
     */
    private int[] enemyIds;

    public WanderActor(int type, Animation sprite) {
        super(type, sprite);
    }

    public void setPositionState(int x, int y, int state) {
        super.setPositionState(x, y, state);
    }

    public void updateBehaviour() {
        // A positive lastSelected stops the actor but leaves its position unchanged.
        if (SaveState.getInstance().lastSelected > 0) {
            velX = 0;
            velY = 0;
            return;
        }
        randomizeHorizontal();
        randomizeVertical();
        steerIfInside();
        clampToBounds();
        trySpawnEnemies();
    }

    public void updateMotion() {
        updateFrame();
        // Velocity is copied before the four tryMove checks, and the position moves by the slide
        // values only after all four have run.
        saveVelocity();
        tryMoveLeft();
        tryMoveDown();
        tryMoveRight();
        tryMoveUp();
        posX += slideX;
        posY += slideY;
    }

    public void saveVelocity() {
        slideX = velX;
        slideY = velY;
    }

    /**
     * Requires a live player, no open dialog, overlapping hitboxes, menuValues[0] equal to 0 and
     * no running item timer.
     */
    public void trySpawnEnemies() {
        if (!owner.getPlayer().alive || owner.dialog != null) {
            return;
        }
        if (!overlapsPlayer()) {
            return;
        }
        if (GameScreen.menuValues[0] != 0 || SaveState.getInstance().itemTimer > 0) {
            return;
        }
        owner.getPlayer().resetAnim();
        // A roll of 20 or less gives 3 enemies, 21 to 69 gives 2, and 70 or more gives 1. A roll
        // of 45 gives 2.
        int roll = RandomUtil.nextInt(100, true);
        int count;
        if (roll <= 20) {
            count = 3;
        } else if (roll > 20 && roll < 70) {
            count = 2;
        } else {
            count = 1;
        }
        int iconType = GameConfig.getIconType(owner.sceneId);
        owner.startEncounter(pickEnemyIndices(count), iconType, iconType);
        // The scripts are read from stageData before onAnimEnd, because onAnimEnd sets stageData
        // to null.
        GameWorld.getInstance().battleTriggers = stageData.getScripts();
        GameWorld.getInstance().setTriggerIndex(stageData.getScriptCount());
        onAnimEnd();
    }

    /**
     * Returns null when the scene has no linked skills. Otherwise each of the count slots is an
     * independent random pick, so duplicates are possible: linked ids {7, 9} with count 3 could
     * give {9, 7, 9}.
     */
    public int[] pickEnemyIndices(int count) {
        enemyIds = new int[count];
        Vector vector = DataManager.getInstance().getSkillsByLinkedId(owner.sceneId);
        if (vector.isEmpty()) {
            System.out.println(new StringBuffer().append(" scene.id:  ").append(owner.sceneId).append("  enemyInx: isEmpty").toString());
            return null;
        }
        int[] ids = new int[vector.size()];
        Object[] objs = new Object[ids.length];
        vector.copyInto(objs);
        for (int i = 0; i < objs.length; i++) {
            ids[i] = ((Integer) objs[i]).intValue();
        }
        int index = 0;
        int validCount = 0;
        while (index < ids.length) {
            ids[validCount++] = ((Integer) vector.elementAt(index++)).intValue();
        }
        if (validCount <= 0) {
            System.out.println(new StringBuffer().append(" scene.id:  ").append(owner.sceneId).append("  validCount: isEmpty").toString());
            return null;
        }
        int[] validIds = new int[validCount];
        System.arraycopy(ids, 0, validIds, 0, validCount);
        for (int k = 0; k < count; k++) {
            enemyIds[k] = validIds[RandomUtil.nextInt(validIds.length, true)];
        }
        return enemyIds;
    }

    /**
     * On crossing an edge, the position is pinned to it and velocity on that axis points back
     * inward at 3072, which is 3 pixels per updateMotion call at the >>10 scale.
     */
    public void clampToBounds() {
        if (posX < originX - 51200) {
            posX = originX - 51200;
            velX = 3072;
        } else if (posX > originX + 51200) {
            posX = originX + 51200;
            velX = -3072;
        }
        if (posY < originY - 51200) {
            posY = originY - 51200;
            velY = 3072;
        } else if (posY > originY + 51200) {
            posY = originY + 51200;
            velY = -3072;
        }
    }

    /**
     * A zero velocity is first set to +3072. It then reverses when the roll exceeds 88.
     * randomizeVertical does the same with a limit of 95, so vertical reversals are rarer.
     */
    public void randomizeHorizontal() {
        if (velX == 0) {
            velX = 3072;
        }
        if (RandomUtil.nextInt(100, true) > 88) {
            velX = -velX;
        }
    }

    public void randomizeVertical() {
        if (velY == 0) {
            velY = 3072;
        }
        if (RandomUtil.nextInt(100, true) > 95) {
            velY = -velY;
        }
    }

    private void steerIfInside() {
        if (isInsideRange()) {
            steerTowardPlayer();
        }
    }

    /**
     * Uses the same ±51200 box as clampToBounds with inclusive edges. It tests the player's
     * position point, not the player's hitbox.
     */
    private boolean isInsideRange() {
        int left = originX - 51200;
        int right = originX + 51200;
        int top = originY - 51200;
        int bottom = originY + 51200;
        int playerX = owner.getPlayer().posX;
        int playerY = owner.getPlayer().posY;
        return playerX <= right && playerX >= left && playerY <= bottom && playerY >= top;
    }

    /**
     * When the coordinates are equal on an axis, that axis keeps its current velocity.
     */
    public void steerTowardPlayer() {
        EffectSprite player = owner.getPlayer();
        if (posX < player.posX) {
            velX = 3072;
        } else if (posX > player.posX) {
            velX = -3072;
        }
        if (posY < player.posY) {
            velY = 3072;
        } else if (posY > player.posY) {
            velY = -3072;
        }
    }
}
