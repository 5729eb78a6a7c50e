/*
 * Adds stage data to an effect sprite and decides when that stage's script starts. runStageIfReady
 * checks the trigger mode, and runScript then asks the stage for its best-matching script set and
 * hands it to ScriptManager with the owner's WorldScript runner. Stage data is cleared when the
 * animation ends and on each onStep, so no trigger fires again until loadFrom supplies new data.
 * overlapsPlayer compares both hitboxes in pixels, derived from fixed-point positions shifted
 * right by 10.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.script.ScriptReader;
import com.obvilio.script.WorldScript;
import javax.microedition.lcdui.Graphics;

/**
 * Base for actors that carry stage data and can start the stage's script
 * when its trigger condition holds.
 */
public abstract class ScriptedActor extends EffectSprite {

    /**
     * Null makes isStageTriggered return false, so the actor cannot start a script.
     */
    protected StageData stageData;

    public ScriptedActor(int type, Animation sprite) {
        super(type, sprite);
    }

    public boolean loadFrom(StageData stageData) {
        this.stageData = stageData;
        return super.loadFrom(stageData);
    }

    public void onAnimEnd() {
        stageData = null;
        super.onAnimEnd();
    }

    public void onStep() {
        stageData = null;
        super.onStep();
    }

    /**
     * If the stage is triggered, run its script and return whether it started.
     */
    protected boolean runStageIfReady() {
        if (isStageTriggered()) {
            return runScript();
        }
        return false;
    }

    // Trigger mode: 0 never, 1 fire key and overlap, 2 overlap, 3 always.
    protected boolean isStageTriggered() {
        if (stageData == null) {
            return false;
        }
        switch (stageData.getTriggerMode()) {
            case 0:
                return false;
            case 1:
                return isFireKeyPressed() && overlapsPlayer();
            case 2:
                return overlapsPlayer();
            case 3:
                return true;
            default:
                return false;
        }
    }

    public void draw(Graphics graphics, int viewportX, int viewportY, int dirCode) {
        super.draw(graphics, viewportX, viewportY, dirCode);
    }

    /**
     * Reads the current key from the GameState singleton and compares it with 4.
     */
    public final boolean isFireKeyPressed() {
        return GameState.getInstance().getKey() == 4;
    }

    /**
     * An all-zero box on this actor, or a player box of zero width or height, never overlaps.
     * Edges are inclusive, so boxes that share one pixel count as overlapping. A player at posX
     * 10240 (pixel 10) with box -4..4 spans pixels 6 to 14, so this actor spanning 14 to 20
     * overlaps it.
     */
    public final boolean overlapsPlayer() {
        if (boxLeft == 0 && boxRight == 0 && boxTop == 0 && boxBottom == 0) {
            return false;
        }
        EffectSprite player = owner.getPlayer();
        int playerLeft = (player.posX >> 10) + player.boxLeft;
        int playerRight = (player.posX >> 10) + player.boxRight;
        int playerTop = (player.posY >> 10) + player.boxTop;
        int playerBottom = (player.posY >> 10) + player.boxBottom;
        if (playerLeft == playerRight || playerTop == playerBottom) {
            return false;
        }
        int thisLeft = (posX >> 10) + boxLeft;
        int thisRight = (posX >> 10) + boxRight;
        int thisTop = (posY >> 10) + boxTop;
        int thisBottom = (posY >> 10) + boxBottom;
        return thisRight >= playerLeft && thisLeft <= playerRight
                && thisBottom >= playerTop && thisTop <= playerBottom;
    }

    /**
     * The WorldScript runner is created on the owner the first time any of its actors needs it,
     * then reused. Returns startScript's result, or false when the stage has no matching script.
     */
    protected boolean runScript() {
        ScriptReader[] scripts = stageData.getActiveScript();
        if (scripts != null) {
            ScriptManager manager = ScriptManager.getScriptManager();
            if (owner.scriptRunner == null) {
                owner.scriptRunner = new WorldScript(GameState.getBufferGraphics(), owner);
            }
            return manager.startScript(scripts, owner.scriptRunner);
        }
        return false;
    }
}
