package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMapLayer;
import com.obvilio.gameUtil.PathFinder;
import com.obvilio.util.RandomUtil;

/**
 * EffectSprite - base class for game entity sprites.
 * <p>
 * Combines animation, physics, position, collision detection, rendering delegation,
 * path movement (via PathFinder) and scene interaction in a single class.
 * </p>
 */
public class EffectSprite {

    //--------------------------------------------------------------------------------
    // Instance variables

    // Set once the sprite has been attached to a scene
    public boolean active;

    // True if the sprite was drawn in the last draw() call
    public boolean visible;

    // Sprite type
    protected int type;

    // Blink timer: while counting down, only every other frame is drawn
    protected int pauseTimer;

    // Total frame count of the animation resource
    protected int frameTotal;

    // Current state (low 16 bits = animation index, high bits = flip flags)
    public int state;

    // Animation index of the current state
    public int stateIndex;

    // High 4 bits of the state: 0x80000000 = flip X, 0x40000000 = flip Y
    protected int stateFlags;

    // True if any of the high state bits are set
    protected boolean hasStateFlags;

    // Alive flag
    protected boolean alive;

    // Sprite enable flag
    protected boolean enabled;

    // If true the animation loops, otherwise it holds the last frame
    public boolean loop;

    // Current frame within the current animation
    protected int animFrame;

    // Set true when animFrame reaches the second-to-last frame
    protected boolean animEnded;

    // Frame count of the current animation
    protected short frameCount;

    // Collision box left edge (X offset from position)
    protected int boxLeft;

    // Collision box right edge (X offset from position)
    protected int boxRight;

    // Collision box top edge (Y offset from position)
    protected int boxTop;

    // Collision box bottom edge (Y offset from position)
    protected int boxBottom;

    // Draw bounds relative to the position, used for on-screen culling
    protected int spriteWidth;

    /**
     * Right draw bound; setState() fills it with getBoundRight() (or the negated left bound when
     * flipped). draw() culls when screenX plus this is below 0.
     */
    protected int drawOffsetX;

    /**
     * Top draw bound; setState() fills it with getBoundTop(). draw() culls when screenY plus this
     * exceeds 320.
     */
    protected int spriteHeight;

    /**
     * Bottom draw bound; setState() fills it with getBoundBottom(). draw() culls when screenY plus
     * this is below 0.
     */
    protected int drawOffsetY;

    //--------------------------------------------------------------------------------
    // Global entity properties

    // Slot index in the owning scene
    public int slotId;

    // X position (fixed-point, 10 fractional bits)
    public int posX;

    // Y position (fixed-point, 10 fractional bits)
    public int posY;

    // Horizontal velocity (fixed-point)
    public int velX;

    // Vertical velocity (fixed-point)
    public int velY;

    // Horizontal acceleration (fixed-point)
    public int accelX;

    // Vertical acceleration (fixed-point)
    public int accelY;

    // Palette index passed to the animation when drawing
    public int paletteIndex;

    // 1 while moving towards a target set by moveTo(), else 0
    public int moveState;

    // Pending horizontal displacement checked against the tile map
    public int slideX;

    // Pending vertical displacement checked against the tile map
    public int slideY;

    // Spawn X position
    public int originX;

    // Spawn Y position
    public int originY;

    // Remaining animation repeats
    public int repeatCount;

    //--------------------------------------------------------------------------------
    // Rendering engine

    // Animation resource used for drawing
    protected Animation engine;

    // Extra value passed to drawFrameScaled()
    protected int colorIndex;

    // Owning game state
    protected GameState gameState;

    // Owning scene
    protected GameScene2 owner;

    // Tile map used for collision detection
    protected TileMapLayer tileMap;

    /**
     * Read from byte 2 of the map entry's extra data; see getMarkerStep().
     */
    private int markerStep = 0;

    // Countdown used by type 101 before it reappears
    private int flashCounter;

    // If true, drawFrameScaled() is used instead of drawFrame()
    private boolean altPaint;

    // Current step of the fade effect
    private int fadeStep;

    // Number of steps of the fade effect
    private int fadeMax;

    // Fade mode: 1 = fade in, 2 = fade out
    private int fadeMode;

    // True while the fade effect is running
    private boolean fading;

    /**
     * Together with GameState.altMode, the value 1 makes setDirection() use applyDirection().
     */
    static int difficulty = 0x0;

    // Set when the destination has been reached
    private boolean arrived;

    // Diagonal velocity components for 30 degree movement
    private static final int diagPosXA =         RandomUtil.cos(30) * 7 / 1024 << 10;
    private static final int diagNegYA = -(RandomUtil.sin(30)  * 7 / 1024) << 10;
    private static final int diagNegXB = -(RandomUtil.cos(30) * 7 / 1024) << 10;
    private static final int diagNegYB = -(RandomUtil.sin(30)  * 7 / 1024) << 10;
    private static final int diagPosXB =               RandomUtil.cos(30) * 7 / 1024 << 10;
    private static final int diagPosYB =     RandomUtil.sin(30)  * 7 / 1024 << 10;
    private static final int diagNegXA = -(RandomUtil.cos(30) * 7 / 1024) << 10;
    private static final int diagPosYA =        RandomUtil.sin(30)  * 7 / 1024 << 10;

    // Offset from the current position to the first path segment
    private int pendingDx;
    private int pendingDy;

    // Path as [tileX, tileY] pairs
    private byte[][] path;

    // Index of the next waypoint in path
    private int pathIndex;

    /**
     * True when updatePath() should pick the next target; chooseDirection() clears it and
     * reachedTarget() sets it.
     */
    private boolean pathActive;

    /**
     * Target in fixed point; tile corner for moveTo(), tile centre for path waypoints.
     */
    private int targetX;

    private int targetY;

    // Hint animation shown above the sprite, -1 means none
    private int hintId;

    /**
     * Remaining drawn frames of the hint; it is cleared once this drops below 0.
     */
    private int hintTime;

    private int hintFrame;

    private int hintFrames;

    /**
     * A single shared out parameter for scanLine() and scanLineChecked(). Read it right after the
     * call that filled it.
     */
    private int[] scanResult = new int[1];

    // Set when the sprite stands on a special tile
    public boolean onSpecialTile;

//--------------------------------------------------------------------------------
// Constructor & initialization

    /**
     * Constructor - sets type, animation engine and frame count.
     */
    public EffectSprite(int spriteType, Animation anim) {
        this.type        = spriteType;
        this.engine      = anim;
        this.frameTotal  = anim.getFrameCount();
        this.active      = false;
    }

    public Animation getEngine() {
        return engine;
    }

    public int getType() {
        return type;
    }

    /**
     * Factory: creates the correct EffectSprite subclass based on sprite type.
     */
    public final static EffectSprite create(int spriteType, Animation anim) {
        switch (spriteType) {
            case 0:
            case 1:
                return new PlayerSprite(spriteType, anim);

            case 99:
                return new WanderActor(spriteType, anim);

            case 98:
                return new WanderActor(spriteType, anim);

            case 118:
                return new RewardHandler(spriteType, anim);

            default:
                if (usesMovingActor(spriteType)) {
                    return new MovingActor(spriteType, anim);
                }
                return new EffectSprite(spriteType, anim);
        }
    }

    private static final boolean usesMovingActor(int spriteType) {
        switch (spriteType) {
            case 10:
            case 100:
                return true;
            default:
                return false;
        }
    }

//--------------------------------------------------------------------------------
    /**
     * Load position, state, palette and extra data of this sprite from a map entry.
     */
    public boolean loadFrom(StageData data) {
        reset();

        posX = data.getScrollDx() << 10;
        posY = data.getScrollDy () << 10;
        originX = posX;
        originY = posY;
        paletteIndex = 0;
        // Map flip flags are ORed into the high bits before setState() derives the boxes from
        // them.
        int st = data.getFirstStatus();
        if (data.isFlippedX())
            st |= 0x80000000;
        if (data.isFlippedY())
            st |= 0x40000000;

        enabled = data.checkConditions();

        setState(st);

        // The extra bytes need at least six entries. Java bytes are signed, so values above 127
        // arrive negative.
        if ( data.getExtraBytes() != null){

            paletteIndex = data.getExtraBytes()[5];
            markerStep  = data.getExtraBytes()[2];
        }else
        {
            markerStep  = 0;
        }

        return true;
    }

    /**
     * Returns the story step at which MovingActor draws its marker, read from the map entry, minus one.
     */
    public int getMarkerStep(){
        // Without extra bytes markerStep is 0, so this returns -1.
        return markerStep - 1;
    }

    //--------------------------------------------------------------------------------
        public void reset() {
            this.alive            = true;
            this.enabled          = true;
            this.velX              = this.velY = 0;
            this.pauseTimer              = 0;
            loop               = true;
            this.hintId              = -1;
        }

//--------------------------------------------------------------------------------
    /**
     * Sets position (x,y) and state directly.
     */
        public void setPositionState(int x, int y, int st) {
            this.posX    = x;
            this.posY    = y;
            this.originX  = x;
            this.originY  = y;
            setState(st);
        }

//--------------------------------------------------------------------------------
    /**
     * Initialize sprite attributes from a map entry, shifted by the given pixel offset.
     */
        public void loadAt(StageData data, int dx, int dy)
        {
            loadFrom(data);

            // The origin is taken after the shift, so it includes the offset.
            posX += (dx << 10);
            posY += (dy << 10);
            originX = posX;
            originY = posY;
        }

//--------------------------------------------------------------------------------
    /**
     * Set the alive flag and stop the current movement.
     */
        public void setAlive(boolean value) {
            alive = value;
            // resetAnim() runs for both values, so the sprite always stops and switches to its
            // standing state.
            resetAnim();
        }

    /**
     * Bind this sprite to a GameScene2 container.
     * Sets the slot ID, activates the sprite, and stores back-references.
     */
        public EffectSprite attach(GameScene2 sc, int slot) {
            // owner, gameState and tileMap stay null until this runs, and setReady(), the removal
            // calls, moveTo(), place() and every tile check dereference them.
            this.slotId   = slot;
            active       = true;
            this.owner  = sc;
            this.gameState   = sc.getState();
            this.tileMap = sc.getEngine();
            return this;
        }

    //--------------------------------------------------------------------------------
    /**
     * Set the sprite's enabled state and let the scene know.
     */
        public final void setReady(boolean ready) {
            enabled = ready;
            owner.invalidateList();
        }

    /**
     * Called when the animation has finished: remove this sprite from the scene.
     */
    public void onAnimEnd()
    {
        owner.removeObject(slotId);
    }

    /**
     * Remove this sprite from the scene without the regular removal.
     */
    public void onStep()
    {
        owner.removeObjectSilently(slotId);
    }

/**
 * Sets the animation state and recalculates frame-related properties.
 *
 * @param st the new state; low 16 bits select the animation, high bits are flip flags
 */
    public void setState(int st)
    {
        // The low 16 bits select the animation and bits 31 and 30 flip it, so the negative
        // constants used in this class are flipped states. Examples: -2147483647 is 0x80000001
        // (animation 1 flipped in X), -2147483642 is 0x80000006, -2147483640 is 0x80000008 and
        // -2147483639 is 0x80000009.
        this.state = st;
        int nStatus = ( st & 0xffff );
        if ( ( this.state & 0x80000000 ) != 0 )
        {
            // Flipping in X mirrors the box: left and right swap and change sign. Example: a box
            // from -4 to 6 becomes -6 to 4. Y flipping below does the same with top and bottom.
            this.boxLeft  = -engine.getBoxRight  ( nStatus );
            this.boxRight = -engine.getBoxLeft  ( nStatus );
            this.spriteWidth  = -engine.getBoundRight ();
            this.drawOffsetX  = -engine.getBoundLeft();
        }
        else
        {
            this.boxLeft  =  engine.getBoxLeft  ( nStatus );
            this.boxRight =  engine.getBoxRight  ( nStatus );
            this.spriteWidth  =  engine.getBoundLeft();
            this.drawOffsetX  =  engine.getBoundRight ();
        }

        if ( ( this.state & 0x40000000 ) != 0 )
        {
            this.boxTop    = -engine.getBoxBottom    ( nStatus );
            this.boxBottom = -engine.getBoxTop     ( nStatus );
            this.spriteHeight  = -engine.getBoundBottom();
            this.drawOffsetY  = -engine.getBoundTop ();
        }
        else
        {
            this.boxTop    =  engine.getBoxTop     ( nStatus );
            this.boxBottom =  engine.getBoxBottom    ( nStatus );
            this.spriteHeight  =  engine.getBoundTop ();
            this.drawOffsetY  =  engine.getBoundBottom();
        }

        this.frameCount = engine.getFrameLength(nStatus);
        this.animFrame   = 0;
        this.stateIndex      = nStatus;
        this.animEnded    = false;
        this.stateFlags    = ( this.state & 0xf0000000 );
        this.hasStateFlags  = ( this.state & 0xf0000000 ) != 0;

    }

    /**
     * Advances the animation frame counter based on loop state.
     */
    public final void updateFrame()
    {
        this.animFrame++;

        // animEnded turns true on reaching the last frame index and is cleared on the next wrap.
        // Example: with 4 frames it is true only while animFrame is 3. A 1-frame animation never
        // sets it, because the index goes straight from 0 to 1 and wraps.
        if ( this.animFrame == this.frameCount - 1 )
        {
            this.animEnded = true;
        }

        if ( this.animFrame >= this.frameCount )
        {
            if ( this.loop )
            {
                this.animFrame = 0;
            }
            else
            {
                // hold the last frame
                this.animFrame--;
            }

            // repeatCount is decremented on every wrap, including each call that holds the last
            // frame of a non-looping animation. While it stays above 0 the animation restarts from
            // frame 0, even when loop is false.
            this.repeatCount--;
            if ( this.repeatCount > 0 )
            {
                this.animFrame = 0;
                this.animEnded = false;
            }

            this.animEnded = false;
        }
    }

//--------------------------------------------------------------------------------
    /**
     * Apply velocity and acceleration each cycle unless path or target movement is running.
     */
    public void updateMotion()
    {
        if (canMove()) {
            updateFrame();
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
        }
    }

//--------------------------------------------------------------------------------
    /**
     * Per-frame behaviour for certain sprite types.
     */
        public void updateBehaviour() {
            switch (type) {
                case 95:
                case 102:
                case 105:
                case 107:
                case 123: {
                    // Animation indices 2 and 3 are never removed here. Any other index removes
                    // the sprite once its animation reaches the last frame.
                    int index = state & 0x0000FFFF;
                    if ((index == 3) || (index == 2)) { return; }
                    if (animEnded) { onStep(); }
                    break;
                }
                case 101:
                    if (animEnded) {
                        // The full state is compared, so flipped variants of 4 and 5 go straight
                        // to onStep(). Re-entering state 5 re-rolls the countdown.
                        if ((state == 4) || (state == 5)) {
                            setState(5);
                            flashCounter = 5 + RandomUtil.nextInt(20, true);
                        } else {
                            onStep();
                        }
                    }
                    // reappear at a random spot near the origin when the countdown ends
                    if (state == 5) {
                        flashCounter--;
                        if (flashCounter == 0) {
                            setState(4);
                            // The offset is a whole number of tiles in fixed point: right of the
                            // origin in X, above it in Y.
                            posX = originX + (RandomUtil.nextInt(9, true) << 10) * tileMap.tileWidth;
                            posY = originY - (RandomUtil.nextInt(9, true) << 10) * tileMap.tileHeight;
                        }
                    }
                    break;
                default:
                    break;
        }
    }

//--------------------------------------------------------------------------------
    /**
     * Whether the sprite is enabled.
     */
        public final boolean isReady() { return enabled; }

    /**
     * True if no path is being followed and the sprite is alive.
     */
    public final boolean isIdle() { return !updatePath() && alive; }

    /**
     * True if neither path nor target movement moved the sprite this frame.
     */
    public final boolean canMove() { return !stepAlongPath() && !stepToTarget(); }

    //--------------------------------------------------------------------------------
        /**
         * Draw the sprite relative to the camera.
         * Dispatches to drawFade, drawFrameScaled or drawFrame.
         */
        public void draw(Graphics graphics, int camX, int camY, int offset) {
            visible = false;
            // Blink rule: a zero pauseTimer always draws. Otherwise the timer is decremented
            // first, and the sprite is drawn only if the new value is positive and odd. Example:
            // starting at 4, the sprite is drawn at 3 and 1, skipped at 2 and 0, then drawn every
            // frame once the timer is back at 0.
            if (pauseTimer == 0 || --pauseTimer > 0 && (pauseTimer & 0x1) != 0) {

                // Positions are fixed point with 10 fractional bits. Example: pixel 37 is 37888,
                // and >> 10 gives 37 back. The same offset is added to both axes.
                int screenX = (this.posX >> 10) - camX + offset;
                int screenY = (this.posY >> 10) - camY + offset;

                // skip sprites outside the screen
                if ((screenX + drawOffsetX) < 0 || (screenX + spriteWidth) > 240)
                    return;
                if ((screenY + drawOffsetY) < 0 || (screenY + spriteHeight) > 320)
                    return;

                visible = true;
                // Exceptions from drawing are caught so the hint and the map cell redraw below
                // still run.
                try {
                    if(fading) {
                        // The last two arguments are the draw-bound width and height. Example:
                        // bounds -12 to 12 give 24.
                        drawFade(graphics, screenX, screenY, state, animFrame, paletteIndex, -spriteWidth + drawOffsetX, -spriteHeight + drawOffsetY);
                    }
                    else if (altPaint) {
                        engine.drawFrameScaled(graphics, screenX, screenY, state, this.animFrame, this.paletteIndex, this.colorIndex);
                    } else {
                        engine.drawFrame(graphics, screenX, screenY, state, this.animFrame, this.paletteIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                drawHint(graphics, screenX, screenY);
                drawTileMap(graphics);
            }
        }

    //--------------------------------------------------------------------------------
    /**
     * Draw the sprite with a clipping region.
     */
        public void drawClipped(Graphics graphics, int camX, int camY, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
            visible = false;
            if (pauseTimer == 0 || --pauseTimer > 0 && (pauseTimer & 0x1) != 0) {

                int screenX = (this.posX >> 10) - camX + offsetX;
                int screenY = (this.posY >> 10) - camY + offsetY;

                // skip sprites outside the screen
                if ((screenX + drawOffsetX) < 0 || (screenX + spriteWidth) > 240)
                    return;
                if ((screenY + drawOffsetY) < 0 || (screenY + spriteHeight) > 320)
                    return;

                visible = true;

                engine.drawFrameClipped(graphics, screenX , screenY, state, this.animFrame, this.paletteIndex, clipX, clipY, clipW, clipH);
            }
        }

    //--------------------------------------------------------------------------------
    /**
     * Enable alternate paint mode (drawFrameScaled).
     */
        public void useAltPaint() { altPaint = true; }

    //--------------------------------------------------------------------------------
    /**
     * Start the fade effect: mode 1 fades in, mode 2 fades out and removes the sprite.
     */
        public void startFade(int mode)
        {
            fadeMode = mode;
            fading = true;
            fadeDone = false;
            switch(mode)
            {
                case 1:
                    // Fade in draws steps 1 to 10, and the 11th call ends the fade. Fade out draws
                    // steps 9 to 0, and the 11th call removes the sprite from the scene.
                    fadeStep = 0;
                    break;

                case 2:
                    fadeStep = 10;
                    break;

                default:
                    break;
            }
            fadeMax = 10;
        }

        private boolean fadeDone;
    //--------------------------------------------------------------------------------
    /**
     * Draw one step of the fade effect.
     * Called from draw() after startFade() has been called.
     */
        public void drawFade(Graphics graphics, int x, int y, int animCase, int frame, int scale, int w, int h)
        {
            switch(fadeMode)
                {
                    default:
                        break;

                    case 1 :
                        if (fadeStep < 10) {
                            fadeStep++;
                            drawRing(graphics, fadeStep, fadeMax, 0, engine, animCase, frame, scale, x, y, w, h, 5);
                        }else {
                            fadeDone = true;
                        }
                        break;

                    case 2 :
                        if (fadeStep > 0) {
                            fadeStep--;
                            drawRing(graphics, fadeStep, fadeMax, 0, engine, animCase, frame, scale, x, y, w, h, 5);
                        }else {
                            fadeDone = true;
                            owner.removeObject(slotId);
                        }
                        break;
                }

                if(fadeDone) {
                    fadeDone = false;
                    fading = false;
                }
        }

    //--------------------------------------------------------------------------------
    /**
     * Draw the frame as one-pixel strips, each shifted by a wave offset.
     */
        public void drawRing(Graphics g, int progress, int totalStages, int mode, Animation anima, int animCase, int frame, int scale, int posX, int posY, int width, int heigt, int totalGap)
        {
            int base;
            int altitude;
            if(mode == 0) {
                base = width;
                altitude = heigt;
            } else {
                altitude = heigt;
                base = width;
            }
            int mid_base = base / 2;
            int stage = 1;
            int mid_altitude = altitude / 1;
            // The strip width grows with progress while the wave amplitude shrinks to 0. Example:
            // base 24, 10 stages, progress 5 gives a 12 px wide strip, amplitude 24 * 5 / 40 = 3
            // and a start angle of 180. A zero height makes the gapAngle division throw, which
            // draw() catches.
            int height = base * progress / totalStages;
            int offset = base * (totalStages - progress) / (totalStages * 4);
            int initialAngle = 360 * progress / totalStages;
            int gapAngle = 360 * totalGap / mid_altitude;
            for(int i = 0; i < mid_altitude; i++)
            {
                // The product is shifted down by 10 bits, matching the / 1024 used with the other
                // RandomUtil trigonometry in this class.
                int posLength = offset * RandomUtil.cos(initialAngle) >> 10;
                if(mode == 0)
                    anima.drawFrameClipped(g, posX + posLength, posY, animCase, frame, scale, posX + spriteWidth + mid_base - height / 2 + posLength, posY + spriteHeight + i * stage, height, stage);
                else
                    anima.drawFrameClipped(g, posX, posY + posLength, animCase, frame, scale, posX + spriteWidth + i * stage, posY + spriteHeight + mid_base - height / 2 + posLength, stage, height);
                initialAngle += gapAngle;
            }
        }

    //--------------------------------------------------------------------------------
    /**
     * Redraw the map cells around the sprite whose columns are clear down to the bottom row.
     */
        private final void drawTileMap(Graphics g) {
            TileMapLayer mapLayer = this.tileMap;
            if (this.tileMap == null)
                return;
            int firstX = this.posX >> 10;
            int firstY = this.posY >> 10;
            // The window reaches from 18 px left to 12 px right and from 50 px above to 4 px below
            // the position. A cell is redrawn only when columnClear() succeeds from its row down
            // to the window's last row.
            int startX = mapLayer.toCellX(firstX - 18);
            int endX = mapLayer.toCellXCeil(firstX + (18 - 6));
            int startY = mapLayer.toCellY(firstY - 50);
            int endY = mapLayer.toCellYCeil(firstY + (18 - 14));
            for (int i = startY; i <= endY; i++) {
                for (int j = startX; j <= endX; j++) {
                    if (columnClear(endY, j, i)) {
                        mapLayer.drawCell(g, j, i);
                    }
                }
            }
        }

    /**
     * Check if the cells of a column are all set from startRow down to endRow.
     */
    private final boolean columnClear(int endRow, int col, int startRow) {
        TileMapLayer mapLayer = this.tileMap;
        // Returns true only if updateCellState() succeeds for every row from startRow through
        // endRow. The first failing row ends the check with false.
        for (int row = startRow;; row++) {
            if (!mapLayer.updateCellState(col, row))
                break;
            if (row >= endRow)
                return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    /**
     * Whether the sprite was drawn in the last draw() call.
     */
        public final boolean isDrawn() { return visible; }

    //--------------------------------------------------------------------------------
        /**
         * Check if this sprite's collision box overlaps a rectangle.
         */
        public boolean overlapsRect(int left, int top, int right, int bottom) {
            if (boxLeft != boxRight && boxTop != boxBottom) {
                if( left != right && top != bottom)
                {
                    int x_0 = (this.posX >> 10) + this.boxLeft;
                    int x_1 = (this.posX >> 10) + this.boxRight;
                    int y_0 = (this.posY >> 10) + this.boxTop;
                    int y_1 = (this.posY >> 10) + this.boxBottom;
                    // Strict comparisons: boxes that only touch, as after alignWith(), do not
                    // overlap. A zero-width or zero-height box never overlaps.
                    return (x_1 > left) && (x_0 < right) && (y_1 > top) && (y_0 < bottom);
                }
            }
            return false;
        }

    /**
     * Check if this sprite's collision box overlaps the bounds of a map entry.
     */
        public final boolean overlapsBounds(StageData data) {
            short[] bounds = data.getOffsets();
            // The bounds array is ordered left, right, top, bottom and needs at least four
            // entries; overlapsRect() takes them as left, top, right, bottom.
            short x_left = bounds[0];
            short x_right = bounds[1];
            short y_top = bounds[2];
            short y_bottom = bounds[3];
            return overlapsRect(x_left, y_top, x_right, y_bottom);
         }

    //--------------------------------------------------------------------------------
    /**
     * Align this sprite against another one so they no longer overlap.
     */
    protected final void alignWith(EffectSprite other) {
        // The full state is compared, flags included. Horizontal states snap X to the other box's
        // near edge, vertical states snap Y, and the diagonal states 8/9 undo this frame's move.
        // Example: the other sprite at 100 px with boxLeft -8, and this boxRight 6, puts this at
        // 86 px, so both edges meet at 92.
        switch (this.state) {
            case -2147483647:
            case -2147483642:
            case 1:
            case 6: {
                if (this.posX < other.posX) {
                    this.posX = other.posX + (other.boxLeft << 10) - (this.boxRight << 10);
                } else {
                    this.posX = other.posX + (other.boxRight << 10) - (this.boxLeft << 10);
                }
                this.velX = 0;
                break;
            }
            case -2147483640:
            case -2147483639:
            case 8:
            case 9: {
                this.posX -= this.velX;
                this.posY -= this.velY;
                this.velX = 0;
                this.velY = 0;
                break;
            }
            case 0:
            case 2:
            case 5:
            case 7:
                if (this.posY < other.posY) {
                    this.posY = other.posY + (other.boxTop << 10) - (this.boxBottom << 10);
                } else {
                    this.posY = other.posY + (other.boxBottom << 10) - (this.boxTop << 10);
                }
                this.velY = 0;
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * Check if this sprite's collision box overlaps another sprite's collision box.
     */
        public boolean collidesWith(EffectSprite other) {
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            int l = boxLeft;
            int r = boxRight;
            int t = boxTop;
            int b = boxBottom;

            if (l != r && t != b) {
                int x_0 = l + (this.posX >> 10);
                int x_1 = r + (this.posX >> 10);
                return other.overlapsRect(x_0, t + (this.posY >> 10), x_1, b + (this.posY >> 10));
            }
            return false;
        }

    //--------------------------------------------------------------------------------
    /**
     * Position minus half the given width / height.
     */
        public int getLeft(int w) {
            return posX - (w >> 1);
        }

        public int getTop(int h) {
            return posY - (h >> 1);
        }

    // Empty draw hook for subclasses
    public void paintOverlay(Graphics g) { }

    /**
     * Returns the tile X coordinate on the current map grid.
     */
    public final int getTileX() { return (posX >> 10) / tileMap.tileWidth; }

    /**
     * Returns the tile Y coordinate on the current map grid.
     */
    public final int getTileY() { return (posY >> 10) / tileMap.tileHeight; }

    public final int getPosX() { return posX; }
    public final int getPosY() { return posY; }

    public final int getPixelX() { return posX >> 10; }
    public final int getPixelY() { return posY >> 10; }
    public final void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Set a fast straight velocity and the matching state for a direction.
     */
    private void applyDirection(int dir) {
        switch (dir) {
            case -2147483642:
                velX = -10240;
                velY = 0;
                setState(-2147483647);
                break;
            case 5:
                velX = 0;
                velY = 10240;
                setState(0);
                break;
            case 6:
                velX = 10240;
                velY = 0;
                setState(1);
                break;
            case 7:
                velX = 0;
                velY = -10240;
                setState(2);
                break;
            default:
                break;
        }
    }

    /**
     * Set velocity and state according to a movement state.
     */
    protected void setDirection(int dir) {
        // In this mode only the four straight directions are handled, at 10 px per frame (10240).
        // The state is set to the standing variant of the direction; other directions leave
        // velocity and state unchanged.
        if (GameState.altMode && difficulty == 1) {
            applyDirection(dir);
        } else {
            if (path != null) {
                switch (dir) {
                    case -2147483642:
                        velX = -7168;
                        velY = 0;
                        break;
                    case -2147483640:
                        velX = diagNegXA;
                        velY = diagPosYA;
                        break;
                    case -2147483639:
                        velX = diagNegXB;
                        velY = diagNegYB;
                        break;
                    case 5:
                        velX = 0;
                        velY = 7168;
                        break;
                    case 6:
                        velX = 7168;
                        velY = 0;
                        break;
                    case 7:
                        velX = 0;
                        velY = -7168;
                        break;
                    case 8:
                        velX = diagPosXB;
                        velY = diagPosYB;
                        break;
                    case 9:
                        velX = diagPosXA;
                        velY = diagNegYA;
                        break;
                    default:
                        break;
                }

                // For type 10 on a path the state becomes 3 whatever the direction, while the
                // velocity still follows dir.
                switch (type) {
                    case 10:
                        dir = 3;
                        break;
                    default:
                        break;
                }
            } else {
                switch (dir) {
                    case -2147483642:
                        velX = -7168;
                        velY = 0;
                        break;
                    case -2147483640:
                        velX = diagNegXA;
                        velY = diagPosYA;
                        break;
                    case -2147483639:
                        velX = diagNegXB;
                        velY = diagNegYB;
                        break;
                    case 5:
                        velX = 0;
                        velY = 7168;
                        break;
                    case 6:
                        velX = 7168;
                        velY = 0;
                        break;
                    case 7:
                        velX = 0;
                        velY = -7168;
                        break;
                    case 8:
                        velX = diagPosXB;
                        velY = diagPosYB;
                        break;
                    case 9:
                        velX = diagPosXA;
                        velY = diagNegYA;
                        break;
                    default:
                        break;
                }
            }
            // Path velocities are the same as the free ones below; the only difference in the path
            // branch is the type 10 state.
            int newState = dir;
            // On a special tile, scene 24 turns two diagonals and every other scene turns the
            // other two into 45 degree moves. A successful turn returns early, so the state check
            // below is skipped.
            if (onSpecialTile) {
                if (owner.getSceneId() == 24) {
                    if (tryTurnB(newState)) { return; }
                } else {
                    if (tryTurnA(newState)) { return; }
                }
            }
            // setState() restarts the animation at frame 0, so an unchanged direction must not
            // call it again.
            if (state == newState) { return; }
            setState(newState);
        }
    }

    public final void resetFrame() {
        resetAnim();
    }

    /**
     * Stop moving and switch to the standing state for the current direction.
     */
    protected void resetAnim() {
        velY = 0;
        velX = 0;
        // Walking states 5 to 9 map to standing states 0 to 4, flipped variants included;
        // 0x80000006 maps to 0x80000001. Any other state is kept, but velocity is still cleared.
        switch (state) {
            case -2147483642:
                setState(-2147483647);
                break;
            case -2147483640:
                setState(-2147483645);
                break;
            case -2147483639:
                setState(-2147483644);
                break;
            case 5:
                setState(0);
                break;
            case 6:
                setState(1);
                break;
            case 7:
                setState(2);
                break;
            case 8:
                setState(3);
                break;
            case 9:
                setState(4);
                break;
            default:
                break;
        }
    }

    /**
     * Move towards the target set by moveTo() while moveState is 1.
     */
    public boolean stepToTarget() {
        // Returns true even on the call that arrives, since moveState is cleared only inside
        // stopIfReached().
        if (moveState == 1) {
            updateFrame();
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
            stopIfReached();
            return true;
        }
        return false;
    }


    /**
     * Set movement target in tile coordinates, with duration.
     */
    public void moveTo(int destTileX, int destTileY, int duration) {
        arrived = false;
        moveState = 1;
        // The target is the tile's top-left corner in fixed point. Example: tile 5 at 16 px is 5 *
        // 16 * 1024 = 81920.
        targetX = (destTileX << 10) * tileMap.tileWidth;
        targetY = (destTileY << 10) * tileMap.tileHeight;
        // Per-frame velocity is the distance divided by the duration, truncated, so the last step
        // may overshoot; reachedTarget() snaps it back. Example: from pixel 32 to tile 5 (16 px)
        // over 12 frames gives 49152 / 12 = 4096, i.e. 4 px per frame. A zero duration throws
        // ArithmeticException.
        velY = (targetY - posY) / duration;
        velX = (targetX - posX) / duration;
    }

    /**
     * Stop movement if destination reached.
     */
    private void stopIfReached() {
        if (reachedTarget()) {
            velX = 0;
            velY = 0;
        }
    }

    /**
     * Place the sprite at a tile position and set its state.
     */
    public void place(int tileX, int tileY, int placeState) {
        posX = (tileX << 10) * tileMap.tileWidth;
        posY = (tileY << 10) * tileMap.tileHeight;
        setState(placeState);
    }

    /**
     * Set pixel position (converted to fixed-point).
     */
    public void setPixelPos(int pixelX, int pixelY) {
        posX = pixelX << 10;
        posY = pixelY << 10;
    }

    /**
     * Direction code of the current state.
     */
    protected final int getDirCode() {
        // Full state compare, flags included. Flipped 1/6 give 0, 0/5 give 3, 1/6 give 1, and
        // every other state, including diagonals, gives 2.
        switch (state) {
            case -2147483647:
            case -2147483642:
                return 0;
            case 0:
            case 5:
                return 3;
            case 1:
            case 6:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * True if an offset to the first path segment is still pending.
     */
    private final boolean hasPending() {
        return (pendingDx != 0) || (pendingDy != 0);
    }

    /**
     * Move one step along the current path.
     */
    private boolean stepAlongPath() {
        // Path steps ignore acceleration. The arrival result is not needed here, because
        // reachedTarget() itself sets pathActive.
        if (path != null) {
            updateFrame();
            posX += velX;
            posY += velY;

            reachedTarget();
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    /**
     * Pick the next target while following a path.
     */
    private boolean updatePath() {
        if (path == null) {
            return false;
        }

        // While pathActive is false the sprite is still walking towards its current target; the
        // method only reports that a path exists.
        if (pathActive == true) {
            if (hasPending()) {
                applyPending();
            } else {
                // At the end of the path nextWaypoint() clears path but leaves the target at the
                // snapped position. chooseDirection() below then finds no offset and calls
                // resetAnim().
                nextWaypoint();
            }
            chooseDirection();
        }
        return true;
    }

    /**
     * Use the pending offset (horizontal first) as the next target.
     */
    private final void applyPending() {
        // Only one axis is consumed per call, X first, so the sprite moves in an L onto the path
        // before following waypoints.
        if (pendingDx != 0) {
            targetX = posX + pendingDx;
            targetY = posY;
            pendingDx = 0;
        } else if (pendingDy != 0) {
            targetX = posX;
            targetY = posY + pendingDy;
            pendingDy = 0;
        }
    }

    /**
     * True if no path is being followed.
     */
    public final boolean isNoPath() {
        return path == null;
    }

    //--------------------------------------------------------------------------------
    /**
     * Calculate a path from the current tile to the destination tile.
     */
    public final void findPath(int destTileX, int destTileY) {
        PathFinder pf = PathFinder.getInstance();
        TileMapLayer tm = tileMap;

        // path is an array of [tileX, tileY] pairs
        path = pf.findPath((posX >> 10) / tm.tileWidth, (posY >> 10) / tm.tileHeight, destTileX, destTileY, tm);
        if (path == null) { return; } // target cannot be reached: stay put

        this.computePending();

        targetX = posX;
        targetY = posY;
        pathActive = true;
        // targetX/targetY equal the position, so the first updatePath() starts from here without
        // moving.
        pathIndex = 1;    // index 0 is the start position
    }

//--------------------------------------------------------------------------------
    /**
     * Compute the offset from the current position onto the first path segment.
     */
    private final void computePending() {
        // With fewer than two points there is no first segment, and the pending offsets are left
        // as they are.
        if (path.length < 2) {
            return;
        }
        TileMapLayer tm = tileMap;

        int curX = posX >> 10;
        int curY = posY >> 10;

        int bx0 = path[0][0] * tm.tileWidth + (tm.tileWidth >> 1);
        int by0 = path[0][1] * tm.tileHeight + (tm.tileHeight >> 1);
        int bx1 = path[1][0] * tm.tileWidth + (tm.tileWidth >> 1);
        int by1 = path[1][1] * tm.tileHeight + (tm.tileHeight >> 1);

        // The first segment spans between the centres of path[0] and path[1]. Each axis gets the
        // distance needed to move onto that span, or 0 if already inside it. Example with 16 px
        // tiles: the path from (2,3) to (3,3) spans x 40 to 56. A sprite at pixel 35 gets
        // pendingDx 5 (5120 in fixed point); with y centre 56 and pixel y 60, pendingDy is -4.
        int ax0 = Math.min(bx0, bx1);
        int ax1 = Math.max(bx0, bx1);
        if (curX < ax0) {
            pendingDx = (ax0 - curX);
        } else if (ax1 < curX) {
            pendingDx = (ax1 - curX);
        } else {
            pendingDx = 0;
        }

        int ay0 = Math.min(by0, by1);
        int ay1 = Math.max(by0, by1);
        if (curY < ay0) {
            pendingDy = ay0 - curY;
        } else if (ay1 < curY) {
            pendingDy = ay1 - curY;
        } else {
            pendingDy = 0;
        }
        pendingDx = pendingDx << 10;
        pendingDy = pendingDy << 10;
    }

    /**
     * Whether the destination position has been reached.
     */
    public boolean isPathArrived() {
        return arrived;
    }
//--------------------------------------------------------------------------------
    /**
     * Proceed to the next waypoint of the path, or stop at its end.
     */
    private final void nextWaypoint() {
        if (pathIndex >= path.length)    // reached destination
        {
            resetAnim();
            path = null;
            return;
        }

        TileMapLayer tm = tileMap;
        // tile coordinates to the tile's center in fixed-point pixels
        targetX = ((path[pathIndex][0] * tm.tileWidth + (tm.tileWidth >> 1)) << 10);
        targetY = (path[pathIndex][1] * tm.tileHeight + (tm.tileHeight >> 1)) << 10;
        pathIndex++;
    }

    /**
     * Select the movement direction from the current position towards the target.
     */
    private final void chooseDirection() {
        pathActive = false;

        // Direction codes: 5 down, 6 right, 7 up, 8 down-right, 9 up-right. The X-flipped 6, 8 and
        // 9 cover left, down-left and up-left. Y grows downwards.
        if (posX > targetX) {
            if (posY > targetY) {
                setDirection(-2147483639);
            } else if (posY < targetY) {
                setDirection(-2147483640);
            } else {
                setDirection(-2147483642);
            }
        } else if (posX < targetX) {
            if (posY > targetY) {
                setDirection(9);
            } else if (posY < targetY) {
                setDirection(8);
            } else {
                setDirection(6);
            }
        } else if (posY > targetY) {
            setDirection(7);
        } else if (posY < targetY) {
            setDirection(5);
        } else {
            resetAnim();
        }
    }

    /**
     * Check whether the sprite has reached its target; if so, snap to it.
     */
    private final boolean reachedTarget() {
        // Only the first non-zero velocity component is tested, X before Y. Once it passes the
        // target, both axes snap to the target. With zero velocity the target counts as reached at
        // once.
        if (velX > 0) {
            if (posX < targetX) {
                return false;
            }
        } else if (velX < 0) {
            if (posX > targetX) {
                return false;
            }
        } else if (velY > 0) {
            if (posY < targetY) {
                return false;
            }
        } else if (velY < 0) {
            if (posY > targetY) {
                return false;
            }
        }

        // Snapping clears moveState and sets pathActive, so the next updatePath() call picks the
        // following waypoint.
        posX = targetX;
        posY = targetY;
        moveState = 0;
        pathActive = true;
        arrived = true;
        return true;
    }
    //--------------------------------------------------------------------------------
        /**
         * Set a hint animation drawn above the sprite for the given number of frames.
         */
        public final void setHint(int hintID, int duration) {
            this.hintId       = hintID;
            this.hintTime       = duration;
            this.hintFrames   = Animation.get(93).getFrameLength(this.hintId);
        }

        /**
         * Draw the hint animation above the sprite.
         */
        private final void drawHint(Graphics g, int screenX, int screenY) {
            // hintTime counts drawn frames, since this runs only when the sprite is visible.
            // Example: a duration of 3 shows the hint on three draws. hintFrame is not reset by
            // setHint(), so a new hint continues from the old frame and wraps at hintFrames.
            if (this.hintId == -1) { return; }
            hintTime = hintTime - 1;
            if (hintTime < 0) {
                this.hintId = -1;
                return;
            }
            if (hintFrame >= hintFrames) { hintFrame = 0; }
            Animation.get(93).drawFrame(g, screenX + 0, screenY - 50, hintId, hintFrame, 0);
            hintFrame = hintFrame + 1;
        }

    protected EffectSprite() {}

//--------------------------------------------------------------------------------
// Tile collision for movement
//--------------------------------------------------------------------------------
/**
 * Check a leftward move (negative slideX) against the tile map, clamping slideX on a hit.
 */
    public boolean tryMoveLeft()
    {
        if(this.slideX >= 0) { return false; }

        int scanLeft;
        int scanRight;
        if (onSpecialTile) {
            scanLeft = -8;
            scanRight = 8;
        } else {
            scanLeft = boxLeft;
            scanRight = boxRight;
        }

        TileMapLayer tileMapLayer = tileMap;
        int cellWidth = tileMapLayer.cellWidth;
        int cellHeight = tileMapLayer.cellHeight;
        int startCellX = tileMapLayer.toCellX ( (posX >> 10) + scanLeft)  * cellWidth;
        int endCellX = tileMapLayer.toCellX ((posX + this.slideX  >> 10) + scanLeft) * cellWidth;
        int startCellY = tileMapLayer.toCellY( (posY   >> 10) + boxTop) * cellHeight;
        int endCellY = tileMapLayer.toCellYCeil( (posY   >> 10) + boxBottom) * cellHeight;
        int cellY_0 = startCellY;

        // First pass: fully blocking tiles on every cell row the box spans, from the current
        // leading edge to the one after slideX. Only if none is hit does the second pass look for
        // half-blocked tiles.
        while(cellY_0 <= endCellY)
        {
            if(scanLine(startCellX, cellY_0, endCellX, cellY_0, -cellWidth, 0, scanResult)) {
                velX = 0;
                // After the clamp the box's left edge sits at the hit cell's x plus cellWidth plus
                // 1. Example: a blocking cell at x 32 with 16 px cells leaves the left edge at 49.
                slideX = (scanResult[0] + cellWidth << 10) - (posX + ( (boxLeft - 1) << 10) );
                return true;
            }

            cellY_0 += cellHeight;
        }

        cellY_0 = startCellY;
        while(cellY_0 <= endCellY)
        {
            // Edge rows pick which half tile to skip. On the top row, mode 2 (skip tile 9) applies
            // when the box top after slideY lies more than 8 px below the row's top; otherwise
            // mode 1 (skip tile 10) applies. The bottom row mirrors this with the box bottom.
            // Middle rows check both. The 8 px threshold is fixed and not derived from cellHeight.
            int edgeMode = -1;
            if(cellY_0 == startCellY)
            {
                if( (posY + this.slideY >> 10) + boxTop - cellY_0 > 8)
                    edgeMode = 2;
                else
                    edgeMode = 1;
            }
            else
            if(cellY_0 == endCellY)
                if(cellY_0 - ( (posY + this.slideY >> 10) + boxBottom) > 8)
                    edgeMode = 1;
                else
                    edgeMode = 2;
            if(scanLineChecked(startCellX, cellY_0, endCellX, cellY_0, -cellWidth, 0, scanResult, edgeMode, 0))
            {
                velX = 0;
                slideX = (scanResult[0] + cellWidth << 10) - (posX + ( (boxLeft - 1) << 10) );
                return true;
            }
            cellY_0 += cellHeight;
        }

        return false;
    }

/**
 * Check a rightward move (positive slideX) against the tile map, clamping slideX on a hit.
 */
    public boolean tryMoveRight()
    {
        int scanLeft;
        int scanRight;
        if (onSpecialTile) {
            scanLeft = -8;
            scanRight = 8;
        } else {
            scanLeft = boxLeft;
            scanRight = boxRight;
        }

        if(this.slideX <= 0) { return false; }

        TileMapLayer tileMapLayer = tileMap;
        int cellWidth = tileMapLayer.cellWidth;
        int cellHeight = tileMapLayer.cellHeight;
        int startCellX = tileMapLayer.toCellXCeil( (posX   >> 10) + scanRight) * cellWidth;
        int endCellX = tileMapLayer.toCellXCeil( (posX + this.slideX  >> 10) + scanRight) * cellWidth;
        int startCellY_0 = tileMapLayer.toCellY( (posY   >> 10) + boxTop) * cellHeight;
        int endCellY_0 = tileMapLayer.toCellYCeil( (posY   >> 10) + boxBottom) * cellHeight;
        int startCellY_1 = startCellY_0;

        while(startCellY_1 <= endCellY_0)
        {
            if(scanLine(startCellX, startCellY_1, endCellX, startCellY_1, cellWidth, 0, scanResult)) {
                velX = 0;
                // After the clamp the box's right edge sits one pixel before the hit cell.
                // Example: a cell at x 64 leaves the right edge at 63.
                slideX = (scanResult[0] << 10) - (posX + ( (boxRight + 1) << 10) );
                return true;
            }

            startCellY_1 += cellHeight;
        }

        startCellY_1 = startCellY_0;
        while(startCellY_1 <= endCellY_0)
        {
            int edgeMode = -1;
            if(startCellY_1 == startCellY_0)
            {
                if( (posY + this.slideY >> 10) + boxTop - startCellY_1 > 8)
                    edgeMode = 2;
                else
                    edgeMode = 1;
            }
            else
            if(startCellY_1 == endCellY_0)
                if(startCellY_1 - ( (posY + this.slideY >> 10) + boxBottom) > 8)
                    edgeMode = 1;
                else
                    edgeMode = 2;
            if(scanLineChecked(startCellX, startCellY_1, endCellX, startCellY_1, cellWidth, 0, scanResult, edgeMode, 0))
            {
                velX = 0;
                slideX = (scanResult[0] << 10) - (posX + ( (boxRight + 1) << 10) );
                return true;
            }
            startCellY_1 += cellHeight;
        }

        return false;
    }

/**
 * Check an upward move (negative slideY) against the tile map, clamping slideY on a hit.
 */
    public boolean tryMoveUp()
    {
        int scanLeft;
        int scanRight;
        if (onSpecialTile) {
            scanLeft = -8;
            scanRight = 8;
        } else {
            scanLeft = boxLeft;
            scanRight = boxRight;
        }

        if(this.slideY >= 0) { return false; }

        TileMapLayer tileMapLayer = tileMap;
        int cellWidth = tileMapLayer.cellWidth;
        int cellHeight = tileMapLayer.cellHeight;
        int startCellX = tileMapLayer.toCellX( (posX   >> 10) + scanLeft) * cellWidth;
        int endCellX = tileMapLayer.toCellXCeil( (posX   >> 10) + scanRight) * cellWidth;
        int startCellY = tileMapLayer.toCellY( (posY   >> 10) + boxTop) * cellHeight;
        int endCellY = tileMapLayer.toCellY( (posY + this.slideY  >> 10) + boxTop) * cellHeight;
        int startCellX_0 = startCellX;

        while(startCellX_0 <= endCellX)
        {
            if(scanLine(startCellX_0, startCellY, startCellX_0, endCellY, 0, -cellHeight, scanResult)) {
                velY = 0;
                // After the clamp the box's top edge sits at the hit cell's y plus cellHeight plus
                // 1.
                slideY = (scanResult[0] + cellHeight << 10) - (posY + ( (boxTop - 1) << 10) );
                return true;
            }

            startCellX_0 += cellWidth;
        }

        startCellX_0 = startCellX;
        while(startCellX_0 <= endCellX)
        {
            // Edge columns pick which half tile to skip. On the first column, mode 4 (skip tile
            // 11) applies when the box left after slideX lies more than 8 px right of the column;
            // otherwise mode 3 (skip tile 12) applies. The last column mirrors this with the box
            // right.
            int edgeMode = -1;
            if(startCellX_0 == startCellX)
            {
                if( (posX + this.slideX >> 10) + scanLeft - startCellX_0 > 8)
                    edgeMode = 4;
                else
                    edgeMode = 3;
            }
            else
            if(startCellX_0 == endCellX)
                if(startCellX_0 - ( (posX + this.slideX >> 10) + scanRight) > 8)
                    edgeMode = 3;
                else
                    edgeMode = 4;
            if(scanLineChecked(startCellX_0, startCellY, startCellX_0, endCellY, 0, -cellHeight, scanResult, 0, edgeMode))
            {
                velY = 0;
                slideY = (scanResult[0] + cellHeight << 10) - (posY + ( (boxTop - 1) << 10) );
                return true;
            }
            startCellX_0 += cellWidth;
        }

        return false;
    }

/**
 * Check a downward move (positive slideY) against the tile map, clamping slideY on a hit.
 */
    public boolean tryMoveDown()
    {
        int scanLeft;
        int scanRight;
        if (onSpecialTile) {
            scanLeft = -8;
            scanRight = 8;
        } else {
            scanLeft = boxLeft;
            scanRight = boxRight;
        }

        if(this.slideY <= 0) { return false; }

        TileMapLayer tileMapLayer = tileMap;
        int cellWidth = tileMapLayer.cellWidth;
        int cellHeight = tileMapLayer.cellHeight;
        int startCellX_1 = tileMapLayer.toCellX( (posX   >> 10) + scanLeft) * cellWidth;
        int endCellX_0 = tileMapLayer.toCellXCeil( (posX   >> 10) + scanRight) * cellWidth;
        int startCellY = tileMapLayer.toCellYCeil( (posY   >> 10) + boxBottom) * cellHeight;
        int endCellY_0 = tileMapLayer.toCellYCeil( (posY + this.slideY  >> 10) + boxBottom) * cellHeight;
        int startCellX_2 = startCellX_1;

        while(startCellX_2 <= endCellX_0)
        {
            if(scanLine(startCellX_2, startCellY, startCellX_2, endCellY_0, 0, cellHeight, scanResult)) {
                velY = 0;
                // After the clamp the box's bottom edge sits one pixel above the hit cell.
                slideY = (scanResult[0] << 10) - (posY + ( (boxBottom + 1) << 10) );
                return true;
            }
            startCellX_2 += cellWidth;
        }

        startCellX_2 = startCellX_1;
        while(startCellX_2 <= endCellX_0)
        {
            int edgeMode = -1;
            if(startCellX_2 == startCellX_1)
            {
                if( (posX + this.slideX >> 10) + scanLeft - startCellX_2 > 8)
                    edgeMode = 4;
                else
                    edgeMode = 3;
            }
            else
            if(startCellX_2 == endCellX_0)
                if(startCellX_2 - ( (posX + this.slideX >> 10) + scanRight) > 8)
                    edgeMode = 3;
                else
                    edgeMode = 4;
            if(scanLineChecked(startCellX_2, startCellY, startCellX_2, endCellY_0, 0, cellHeight, scanResult, 0, edgeMode))
            {
                velY = 0;
                slideY = (scanResult[0] << 10) - (posY + ( (boxBottom + 1) << 10) );
                return true;
            }
            startCellX_2 += cellWidth;
        }

        return false;
    }

/**
 * Scan a line of cells for the first blocking cell; its coordinate goes to outIndex[0].
 */
    public boolean scanLine(int startX, int startY, int endX, int endY, int dx, int dy, int[] outIndex)
    {
        TileMapLayer tileMapLayer = tileMap;
        int cur_x = startX;
        int cur_y = startY;
        // A non-zero dx scans along row startY and ignores endY; otherwise it scans along column
        // startX. The step's sign picks the direction, and a start already past the end scans
        // nothing and returns false. dx and dy must not both be 0, or the vertical loop never
        // advances.
        if(dx != 0)
        {
            if(dx < 0)
            {
                while(cur_x >= endX)
                {
                    // Cells are looked up by pixel coordinate. outIndex[0] receives the pixel
                    // coordinate of the hit cell along the scan axis.
                    if(isBlocking(tileMapLayer.getCellAt(cur_x, startY))) {
                        outIndex[0] = cur_x;
                        return true;
                    }
                    cur_x += dx;
                }

                return false;
            } else
            {
                while(cur_x <= endX)
                {
                    if(isBlocking( tileMapLayer.getCellAt(cur_x, startY))) {
                        outIndex[0] = cur_x;
                        return true;
                    }
                    cur_x += dx;
                }

                return false;
            }
        }
        if(dy < 0)
        {
            while(cur_y >= endY)
            {
                if(isBlocking( tileMapLayer.getCellAt(startX, cur_y ))) {
                    outIndex[0] = cur_y;
                    return true;
                }
                cur_y += dy;
            }

            return false;
        } else
        {
            while(cur_y <= endY)
            {
                if(isBlocking( tileMapLayer.getCellAt(startX, cur_y) )) {
                    outIndex[0] = cur_y;
                    return true;
                }
                cur_y += dy;
            }

            return false;
        }
    }

/**
 * Scan a line of cells for the half-blocking tiles (tiles 9 to 12, each blocked in one half).
 * rowEdgeMode and edgeMode skip some tile kinds at the ends of the scanned edge.
 */
    public boolean scanLineChecked(int startX, int startY, int endX, int endY, int dx, int dy, int resultRef[], int rowEdgeMode, int edgeMode)
    {
        TileMapLayer tileMapLayer = tileMap;
        int cur_x = startX;
        int cur_y = startY;
        if(dx != 0)
        {
            if(dx < 0)
            {
                while(cur_x >= endX)
                {
                    int cell = tileMapLayer.getCellAt(cur_x, startY);
                    if(isTopHalfBlocked(cell) && rowEdgeMode != 2) {
                        resultRef[0] = cur_x;
                        return true;
                    }
                    if(isBottomHalfBlocked(cell) && rowEdgeMode != 1) {
                        resultRef[0] = cur_x;
                        return true;
                    }
                    if(isRightHalfBlocked(cell)) {
                        resultRef[0] = cur_x;
                        return true;
                    }
                    if(isLeftHalfBlocked(cell)) {
                        // For tile 11 the result is moved back 8 px so the clamp in tryMoveLeft()
                        // lands at the middle of the cell. Example with 16 px cells: tile 11 at x
                        // 32 gives 24, so the left edge stops at 41, just right of the blocked
                        // half 32 to 39.
                        resultRef[0] = cur_x - 8;
                        return true;
                    }
                    cur_x += dx;
                }

                return false;
            }
            while(cur_x <= endX)
            {
                int cell = tileMapLayer.getCellAt(cur_x, startY);
                if(isTopHalfBlocked(cell) && rowEdgeMode != 2) {
                    resultRef[0] = cur_x;
                    return true;
                }
                if(isBottomHalfBlocked(cell) && rowEdgeMode != 1) {
                    resultRef[0] = cur_x;
                    return true;
                }
                if(isRightHalfBlocked(cell)) {
                    resultRef[0] = cur_x - 8;
                    return true;
                }
                if(isLeftHalfBlocked(cell)) {
                    resultRef[0] = cur_x;
                    return true;
                }
                cur_x += dx;
            }

            return false;
        }
        if(dy < 0)
        {
            while(cur_y >= endY)
            {
                int cell = tileMapLayer.getCellAt(startX, cur_y);
                if(isTopHalfBlocked(cell)) {
                    // Same idea vertically: tile 9 at y 32 gives 24, and tryMoveUp() stops the box
                    // top at 41, just below the blocked top half.
                    resultRef[0] = cur_y - 8;
                    return true;
                }
                if(isBottomHalfBlocked(cell)) {
                    resultRef[0] = cur_y;
                    return true;
                }
                if(isRightHalfBlocked(cell) && edgeMode != 3) {
                    resultRef[0] = cur_y;
                    return true;
                }
                if(isLeftHalfBlocked(cell) && edgeMode != 4) {
                    resultRef[0] = cur_y;
                    return true;
                }
                cur_y += dy;
            }

            return false;
        }
        while(cur_y <= endY)
        {
            int cell = tileMapLayer.getCellAt(startX, cur_y);
            if(isTopHalfBlocked(cell)) {
                resultRef[0] = cur_y;
                return true;
            }
            if(isBottomHalfBlocked(cell)) {
                resultRef[0] = cur_y - 8;
                return true;
            }
            if(isRightHalfBlocked(cell) && edgeMode != 3) {
                resultRef[0] = cur_y;
                return true;
            }
            if(isLeftHalfBlocked(cell) && edgeMode != 4) {
                resultRef[0] = cur_y;
                return true;
            }
            cur_y += dy;
        }

        return false;
    }

    /**
     * Check if a tile ID stops movement in scanLine().
     */
    public boolean isBlocking(int tile) {
        // In altMode the half tiles 9 to 12 block fully, and the is*HalfBlocked() checks return
        // false, so scanLineChecked() never hits.
        if (GameState.altMode)
        {
            return tile == 1 || tile == 30 || tile == 3 || tile == 5 ||  tile == 9
                    || tile == 10 || tile == 12 || tile == 11;
        }

        return tile == 1 || tile == 30 || tile == 3 || tile == 5;
    }

    /**
     * Tile kinds checked by scanLineChecked().
     */
    public boolean isTopHalfBlocked(int tile) {
        if (GameState.altMode)
            return false;

        return tile == 9;
    }
    public boolean isBottomHalfBlocked(int tile) {
        if (GameState.altMode)
            return false;

        return tile == 10;
    }
    public boolean isRightHalfBlocked(int tile) {
        if (GameState.altMode)
            return false;

        return tile == 12;
    }
    public boolean isLeftHalfBlocked(int tile) {
        if (GameState.altMode)
            return false;

        return tile == 11;
    }

    /**
     * Check if a tile ID is a special tile.
     */
    public final boolean isSpecialTile(int tile) {
        return (tile == 8) || (tile == 7);
    }

    /**
     * Check the tiles under the sprite's collision box for special tiles.
     */
    public final void checkTiles() {
        TileMapLayer tileMapLayer = tileMap;
        int cellW = tileMapLayer.cellWidth;
        int cellH = tileMapLayer.cellHeight;
        // Pixel coordinates are rounded down to cell starts by division here, instead of toCellX()
        // as in the tryMove methods.
        int startCellX = ((posX >> 10) + boxLeft) / cellW * cellW;
        int endCellX = ((posX >> 10) + boxRight) / cellW * cellW;
        int startCellY = ((posY >> 10) + boxTop) / cellH * cellH;
        int endCellY = ((posY >> 10) + boxBottom) / cellH * cellH;

        int cellX = startCellX;

        while(cellX <= endCellX)
        {
            // This steps by a fixed 16 px rather than by cellW/cellH, so it visits every cell only
            // when cells are 16 px. It stops at the first special tile. It never clears
            // onSpecialTile; that is done by clearOnSpecialTile().
            for(int cellY = startCellY; cellY <= endCellY; cellY += 16)
                if(checkTile(this.tileMap.getCellAt(cellX, cellY)))
                    return;

            cellX += 16;
        }
    }

    /**
     * Clear the special tile flag.
     */
    public void clearOnSpecialTile() {
        onSpecialTile = false;
    }

    /**
     * Set onSpecialTile if the tile is a special tile.
     */
    public boolean checkTile(int tile) {
        if(isSpecialTile(tile))
        {
            onSpecialTile = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Replace some diagonal moves with 45 degree moves (variant A).
     */
    private boolean tryTurnA( int dir)
    {
        switch(dir)
        {
            case -2147483639:
                velX = -(7 * RandomUtil.sin(45) / 1024 << 10);
                velY = -(7 * RandomUtil.sin(45) / 1024 << 10);
                if(state !=  -2147483639)
                    setState( -2147483639);
                return true;

            case 8:
                velX = 7 * RandomUtil.sin(45) / 1024 << 10;
                velY = 7 * RandomUtil.sin(45) / 1024 << 10;
                if(state != 8)
                    setState(8);
                return true;

            default:
                return false;
        }
    }

    /**
     * Replace some diagonal moves with 45 degree moves (variant B).
     */
    private boolean tryTurnB( int dir)
    {
        switch(dir)
        {
            case -2147483640:
                velX = -(7 * RandomUtil.sin(45) / 1024 << 10);
                velY = 7 * RandomUtil.sin(45) / 1024 << 10;
                if(state != -2147483640)
                    setState(-2147483640);
                return true;

            case 9:
                velX = 7 * RandomUtil.sin(45) / 1024 << 10;
                velY = -(7 * RandomUtil.sin(45) / 1024 << 10);
                if(state !=  9)
                    setState( 9);
                return true;

            default:
                return false;
        }
    }

    /**
     * Category of the sprite type.
     */
    public int getCategory()
    {
        switch(type)
        {
            case 31:
            case 22:
                return 1;

            case 101:
            case 102:
            case 105:
            case 107:
                return 3;

            default:
                return 2;

            case 0:
                // Type 0's category depends on GameState.altMode; every type not listed is 2.
                return GameState.altMode ? 3 : 2;

            case 124:
                return 0;
        }
    }
//--------------------------------------------------------------------------------
    /**
     * Notify the game state about this sprite's slot.
     */
    public void notifyDone()
    {
        owner.getState().setObjectFlag(slotId, 1);
    }

//--------------------------------------------------------------------------------
    /**
     * Whether this sprite should be ignored, based on animation ID and state.
     */
    public boolean shouldIgnore()
    {
        if((engine.getId() == 10 && stateIndex != 4)
                || (engine.getId() == 11 &&
                ((stateIndex == 0)
                || stateIndex == 3
                || stateIndex == 4 )
        ))
        {
            return true;
        }

        if(engine.getId() == 23 && stateIndex != 6)
        {
            return true;
        }


        for(int id = 12; id < 22; )
        {
            // Engine 12 decides at once: ignored only at stateIndex 0. Engines 13 to 21 are
            // ignored at stateIndex 1.
            if(engine.getId() == 12)
            {
                if(stateIndex == 0 )
                {
                    return true;
                }

                return false;
            }

            if(engine.getId() == id
                    && stateIndex == 1)
            {
                return true;
            }
            id++;
        }


        if(engine.getId() == 24
                && stateIndex == 0 )
        {
            return true;
        }

        return false;
    }

    public static boolean staysRemoved(int type) {
        return type == 1 || type == 57 || type == 59 || type == 66 || type == 67
                || type == 69 || type == 70 || type == 71;
    }
}
