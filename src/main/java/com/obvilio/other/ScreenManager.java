/*
 * Holds the root stage screen plus up to seven sub-screens that are created on first use, and
 * decides each frame which one to paint and update. Opening a screen initializes it and starts a
 * slide-in. While a transition runs, only paint is called; update resumes once the slide finishes.
 * getInstance hands out one shared manager and resets it to the root screen on every call.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {
    private int drawState;//绘制状态 0 无动画绘制
    private int screenIndex;//当前页面索引
    /**
     * Slot 0 is the root; slots 1 to 7 hold the screens opened by types 0 to 6.
     */
    private Screen[] screens = new Screen[8];
    public boolean needsUpdate;
    private int slideOffset;
    private int slideY;
    private boolean pendingUpdate;
    private static ScreenManager instance;

    private final void resetAndInit() {
        this.drawState = 0;
        this.needsUpdate = true;
        this.screenIndex = 0;//根页面
        this.screens[0].init();
    }

    /***
     * 打开某页面
     * @param screenType 页面类型参数
     */
    public final void open(int screenType) {
        // Type n lives in slot n + 1. A created screen is cached and reused, but init runs on
        // every open.
        this.screenIndex = screenType + 1;
        if (this.screens[this.screenIndex] == null) {
            switch (this.screenIndex) {
                case 1:
                    this.screens[1] = new StatusScreen(this);
                    break;
                case 2:
                    this.screens[2] = new HeroSelectPanel(this);
                    break;
                case 3:
                    this.screens[3] = new ItemListScreen(this);
                    break;
                case 4:
                    this.screens[4] = new ItemSelectScreen(this);//使用道具页面
                    break;
                case 5:
                    this.screens[5] = new CraftScreen(this);
                    break;
                case 6:
                    this.screens[6] = new GameMenu(this);
                    break;
                case 7:
                    this.screens[7] = new TaskScreen(this);
            }
        }
        this.screens[this.screenIndex].init();
        this.startEnter();//入场动画
    }

    public final void pop() {
        // Returns to the root without calling its init, so the root keeps its earlier state.
        this.screenIndex = 0;
        this.startEnter();
    }

    public final void startEnter() {
        this.drawState = 4;
        this.slideOffset = 0;
        // Starts one 320-pixel height above. slideDown adds 50 per frame, reaching -20 after six
        // frames and ending on the seventh at 30.
        this.slideY = -320;
    }

    private final void finishTransition() {
        this.drawState = 0;
        this.needsUpdate = true;
        this.slideOffset = 0;
        this.slideY = 0;
    }

    public final void draw(Graphics graphics) {//绘制
        switch (this.drawState) {
            case 0:
                this.drawStatic(graphics);
                break;
            case 1:
                this.slideInLeft(graphics);
                break;
            case 2:
                this.slideInRight(graphics);
                break;
            case 3:
                this.slideUp(graphics);
                break;
            case 4:
                this.slideDown(graphics);
        }
    }

    private final void slideInLeft(Graphics graphics) {
        this.slideOffset -= 50;
        if (this.slideOffset <= 0) {
            this.finishTransition();
        }
        this.screens[this.screenIndex].paint(graphics, this.slideOffset, this.slideY);
    }

    private final void slideInRight(Graphics graphics) {
        this.slideOffset += 50;
        if (this.slideOffset >= 0) {
            this.finishTransition();
        }

        this.screens[this.screenIndex].paint(graphics, this.slideOffset,
                this.slideY);
    }

    private final void slideUp(Graphics graphics) {
        this.slideY -= 50;
        if (this.slideY <= 0) {
            this.finishTransition();
        }

        this.screens[this.screenIndex].paint(graphics, this.slideOffset,
                this.slideY);
    }

    private final void slideDown(Graphics graphics) {
        this.slideY += 50;
        // finishTransition sets slideY to 0 before the translate below, so the last frame is drawn
        // in place.
        if (this.slideY >= 0) {
            this.finishTransition();
        }
        graphics.translate(0, this.slideY);
        this.screens[this.screenIndex].paint(graphics, 0, 0);//绘制当前页面
        graphics.translate(0, -this.slideY);
    }

    private final void drawStatic(Graphics graphics) {
        this.screens[this.screenIndex].paint(graphics, this.slideOffset, this.slideY);
        // Only the resting state calls update, so screens get no input handling during a
        // transition.
        this.screens[this.screenIndex].update();//更新
    }

    public void requestUpdate() {
        this.pendingUpdate = true;
    }

    public final boolean canUpdate() {
        // Returns false only for a non-root screen at rest with no pending request. Any true
        // result consumes the pending request.
        if (this.drawState == 0 && this.screenIndex != 0) {
            if (!this.pendingUpdate) {
                return false;
            }
        }

        if (this.pendingUpdate) {
            this.pendingUpdate = false;
        }
        return true;
    }

    public static final ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        // Every call resets to the root screen and runs its init again.
        instance.resetAndInit();
        return instance;
    }

    private ScreenManager() {
        this.screens[0] = new StageSelectScreen(this);
    }
}
