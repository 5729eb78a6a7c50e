/*
 * Drives a map sprite that may be the player-controlled hero. attach asks the owning scene whether
 * this sprite is the hero. If it is, attach makes it the scene's focus and player and sets
 * active2. active2 then gates the starting state chosen in loadFrom, key-driven facing and the
 * overlay. Each frame, updateMotion adds acceleration to velocity, runs the tile and direction
 * checks on the resulting step, moves, and then aligns with the first colliding object.
 * updateBehaviour reads the held key only while the sprite is idle and no dialog is open.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import javax.microedition.lcdui.Graphics;

public class PlayerSprite extends EffectSprite {
    public static int startAction = 6;
    public static int idleAction = 0;
    public static int maxAction = 7;
    public static int walkAction = 0;
    public boolean active2;
    int overlayFrame;
    /**
     * Shared by all instances; paintOverlay draws only while it equals 1.
     */
    public static int displayMode = 0;
    private int imageId;

    public PlayerSprite(int tier, Animation anim) {
        super(tier, anim);
    }

    /**
     * After the base load, a hero sprite of type 0 starts in idleAction and type 1 in walkAction,
     * and both default to 0. Other types keep whatever state the base load left. Always returns
     * true.
     */
    public boolean loadFrom(StageData data) {
        super.loadFrom(data);
        if (this.active2) {
            switch (this.type) {
                case 0: {
                    this.setState(idleAction);
                    break;
                }
                case 1: {
                    this.setState(walkAction);
                    break;
                }
            }
        }
        return true;
    }

    public EffectSprite attach(GameScene2 owner, int state) {
        super.attach(owner, state);
        if (this.owner.isPlayerHero(this.type, state)) {
            owner.setFocus(this);
            owner.setPlayer(this);
            this.active2 = true;
        } else {
            this.active2 = false;
        }
        return this;
    }

    public void updateMotion() {
        if (!this.canMove()) {
            return;
        }
        this.updateFrame();
        this.velX += this.accelX;
        this.velY += this.accelY;
        // The four direction checks run between copying velocity into slideX/slideY and adding
        // slideX/slideY to the position, so the step applied is whatever the slide values hold
        // after them.
        this.slideX = this.velX;
        this.slideY = this.velY;
        this.clearOnSpecialTile();
        this.checkTiles();
        this.tryMoveLeft();
        this.tryMoveRight();
        this.tryMoveUp();
        this.tryMoveDown();
        this.posX += this.slideX;
        this.posY += this.slideY;
        this.stopAtObjects();
    }

    private final boolean isPaused() {
        ScriptManager mgr = ScriptManager.getScriptManager();
        return mgr.isScriptRunning();
    }

    private final void stopAtObjects() {
        if (this.isPaused()) {
            return;
        }
        if (GameState.busy) {
            return;
        }
        // One-element array used as an out parameter; the loop reads count[0] as the number of
        // entries of the returned array to scan.
        int[] count = new int[]{0};
        EffectSprite[] candidates = this.owner.getObjectList(count);
        int i = 0;
        while (i < count[0]) {
            EffectSprite other = candidates[i];
            // Only the first active, colliding object that is not this sprite and not of type 98,
            // 99 or 100 is handled, and the method returns right after it.
            if (other.active && other != this && other.getType() != 99 && other.getType() != 98 && other.getType() != 100 && this.collidesWith(other)) {
                if (!this.isSpecialType2(other.type)) {
                    this.alignWith(other);
                }
                return;
            }
            ++i;
        }
    }

    private boolean isSpecialType2(int type) {
        switch (type) {
            case 100: {
                return true;
            }
        }
        return false;
    }

    public void updateBehaviour() {
        // Facing and the turn hook run only while the sprite is idle.
        if (this.isIdle()) {
            this.onTurnStart();
            this.updateFacing();
        }
    }

    /**
     * Empty here; called on each idle update before facing is applied.
     */
    public void onTurnStart() {
    }

    public void updateFacing() {
        if (this.owner.dialog != null) {
            // While a dialog is open, keys are ignored, and a sprite that is still moving has its
            // animation reset.
            if (this.velX != 0 || this.velY != 0) {
                this.resetAnim();
            }
            return;
        }
        this.applyKeyDirection();
    }

    private final void applyKeyDirection() {
        // Only the hero reacts to keys. Held key codes 0 to 3 and 5 to 8 each pick a direction,
        // and any other code, such as 4, falls through to resetAnim.
        if (!this.active2) {
            return;
        }
        switch (GameState.getInstance().getHeldKey()) {
            case 0: {
                this.setDirection(-2147483639);
                return;
            }
            case 1: {
                this.setDirection(7);
                return;
            }
            case 2: {
                this.setDirection(9);
                return;
            }
            case 3: {
                this.setDirection(-2147483642);
                return;
            }
            case 5: {
                this.setDirection(6);
                return;
            }
            case 6: {
                this.setDirection(-2147483640);
                return;
            }
            case 7: {
                this.setDirection(5);
                return;
            }
            case 8: {
                this.setDirection(8);
                return;
            }
        }
        this.resetAnim();
    }

    public void paintOverlay(Graphics g) {
        if (!GameState.busy || !this.active2 || displayMode != 1) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // Subtraction binds tighter than the shift, so the camera-relative offset is shifted right
        // by 10 bits. Example: posX 20480 with cameraX 10240 gives 10240 >> 10 = 10.
        int offsetX = this.posX - GameState.getCurrentScene().cameraX >> 10;
        int offsetY = (this.posY - GameState.getCurrentScene().cameraY >> 10) - 5;
        // Counts paint calls; taking it modulo 6 below cycles frames 0 to 5.
        ++this.overlayFrame;
        // Animation 149 is loaded the first time it is needed.
        if (Animation.get(149) == null) {
            Animation.load(149, 1);
        }
        Animation.get(149).drawFrame(g, offsetX - 2, offsetY + 4, 0, this.overlayFrame % 6, 0);
    }

    public final void setImageId(int id) {
        // The engine is looked up only when the id changes. Since imageId starts at 0, a first
        // call with 0 leaves engine unchanged.
        if (this.imageId != id) {
            this.imageId = id;
            this.engine = Animation.get(id);
        }
    }
}
