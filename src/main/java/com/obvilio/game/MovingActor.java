/*
 * Runs an actor through a small phase machine. Stage data with extra bytes puts it in phase 1,
 * otherwise phase 0, and both phases start the stage script through runStageIfReady when it
 * triggers. Starting a run saves the current state, applies a speed chosen from the player's
 * direction code and moves to phase 3. Phase 3 waits until ScriptManager reports no script
 * running, then recomputes the phase and passes the saved state to setSpeed. updateMotion moves
 * the actor only in phase 2. moveStep returns it to phase 1 once it touches the player or reaches
 * targetX2/targetY2.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Actor that starts its stage script when triggered and draws a marker
 * above itself when it is the current target.
 */
public class MovingActor extends ScriptedActor {

    /**
     * Copy of state taken by beginRun and passed back through setSpeed once the script ends.
     */
    private int savedState;
    protected int phase;
    /**
     * Reset to 20 plus RandomUtil.nextInt(20, true) every time the actor enters phase 1.
     */
    private int randomDelay;
    private int targetX2;
    private int targetY2;

    private static final int[] stateCodes = {1, -2147483647, 0, 2};

    public MovingActor(int type, Animation sprite) {
        super(type, sprite);
    }

    /**
     * Both reload paths recompute the phase, so new stage data or a new position takes effect on
     * the next tick.
     */
    public boolean loadFrom(StageData stageData) {
        super.loadFrom(stageData);
        refreshMoveState();
        return true;
    }

    public void setPositionState(int x, int y, int state) {
        super.setPositionState(x, y, state);
        refreshMoveState();
    }

    private final void randomizeDelay() {
        randomDelay = RandomUtil.nextInt(20, true) + 20;
    }

    /**
     * Phase 1 needs both stage data and its extra bytes. readStage allocates those six bytes only
     * when the stream flags them.
     */
    private final boolean hasStageData() {
        return stageData != null && stageData.getExtraBytes() != null;
    }

    private final void refreshMoveState() {
        if (hasStageData()) {
            phase = 1;
            randomizeDelay();
        } else {
            phase = 0;
        }
    }

    /**
     * Does nothing unless isIdle. A stopped actor, such as type 100, only tries its script and
     * skips the phase switch.
     */
    public void updateBehaviour() {
        if (!isIdle()) {
            return;
        }
        if (isStopped()) {
            if (runStageIfReady()) {
                beginRun();
            }
            return;
        }
        switch (phase) {
            case 0:
                tryStartMove();
                break;
            case 1:
                pursueStep();
                break;
            case 3:
                resumeAfterScript();
                break;
            default:
                break;
        }
    }

    public void pursueStep() {
        if (runStageIfReady()) {
            beginRun();
            return;
        }
    }

    public final void tryStartMove() {
        if (runStageIfReady()) {
            beginRun();
            return;
        }
    }

    /**
     * Polled each tick. Until the script manager is idle, the actor stays in phase 3.
     */
    public final void resumeAfterScript() {
        if (!ScriptManager.getScriptManager().isScriptRunning()) {
            refreshMoveState();
            setSpeed(savedState);
        }
    }

    /**
     * state is saved before applySpeedByState so that resumeAfterScript can restore it later.
     */
    public final void beginRun() {
        savedState = state;
        applySpeedByState();
        phase = 3;
    }

    /**
     * Maps the player's direction code: 0 gives Integer.MIN_VALUE, 1 and 2 give 0, and 3 gives 2.
     * Any other code leaves the speed unchanged.
     */
    public final void applySpeedByState() {
        if (!canMove2()) {
            return;
        }
        switch (owner.getPlayer().getDirCode()) {
            case 0:
                setSpeed(Integer.MIN_VALUE);
                break;
            case 1:
                setSpeed(0);
                break;
            case 2:
                setSpeed(0);
                break;
            case 3:
                setSpeed(2);
                break;
            default:
                break;
        }
    }

    /**
     * In this class, every call stops the actor by clearing both velocities.
     */
    public void setSpeed(int direction) {
        velX = 0;
        velY = 0;
    }

    /**
     * The frame advances before the stopped check, so stopped actors still animate.
     */
    public void updateMotion() {
        if (!canMove()) {
            return;
        }
        updateFrame();
        if (isStopped()) {
            return;
        }
        switch (phase) {
            case 0:
            case 1:
            case 3:
                return;
            case 2:
                moveStep();
                break;
            default:
                break;
        }
    }

    public boolean isStopped() {
        switch (type) {
            case 100:
                return true;
            default:
                return false;
        }
    }

    /**
     * Contact with the player is checked first. snapToTarget runs only when attaching fails,
     * because || short-circuits.
     */
    public final void moveStep() {
        posX += velX;
        posY += velY;
        if (tryAttachToPlayer() || snapToTarget()) {
            phase = 1;
            randomizeDelay();
            resetAnim();
        }
    }

    public final boolean tryAttachToPlayer() {
        PlayerSprite player = owner.getPlayer();
        if (collidesWith(player)) {
            alignWith(player);
            return true;
        }
        return false;
    }

    /**
     * Checks only the axis of the first non-zero velocity, X before Y. Once that axis reaches or
     * passes its target, both coordinates jump to the target. With velX 1024, posX 5000 and
     * targetX2 4800, posX is not below the target, so it snaps. With zero velocity it snaps at
     * once.
     */
    public final boolean snapToTarget() {
        if (velX > 0) {
            if (posX < targetX2) {
                return false;
            }
        } else if (velX < 0) {
            if (posX > targetX2) {
                return false;
            }
        } else if (velY > 0) {
            if (posY < targetY2) {
                return false;
            }
        } else if (velY < 0 && posY > targetY2) {
            return false;
        }
        posX = targetX2;
        posY = targetY2;
        return true;
    }

    public final boolean canMove2() {
        return true;
    }

    /**
     * The marker sits 16 pixels above the actor's pixel position, which is the fixed-point
     * position shifted right by 10. Its frame counter is the static RandomUtil.hintFrame, which
     * cycles 0 to 3 and is shared with anything else that draws it.
     */
    public void draw(Graphics graphics, int viewportX, int viewportY, int dirCode) {
        super.draw(graphics, viewportX, viewportY, dirCode);
        if (getMarkerStep() == SaveState.getInstance().getValues()[0]) {
            RandomUtil.hintAnimation.drawFrame(graphics, (posX >> 10) - viewportX, (posY >> 10) - viewportY - 16, 3, RandomUtil.hintFrame, 0);
            RandomUtil.hintFrame++;
            if (RandomUtil.hintFrame > 3) {
                RandomUtil.hintFrame = 0;
            }
        }
    }
}
