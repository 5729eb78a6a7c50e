/*
 * Shows the task text for the current progress value, which is the first of the save values.
 * refreshTask maps that value through taskIds to the same position in GameConfig.routeTable and
 * keeps the result until the value changes. paint draws the two strings under a single tab title.
 * The back key leaves for the screen that ScreenManager opens with type 5.
 */
package com.obvilio.other;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 任务界面
 */
public class TaskScreen implements Screen, Listener {
    private ScreenManager screenManager;
    private GameState input;
    private static final String[] headerLabels = new String[1];
    private int state;
    private int labelCount;
    private boolean active = false;
    MenuScreen dialog;
    private boolean confirmed = false;
    private boolean dirty = false;
    private int textX;
    private int boxX;
    private int boxWidth;
    SaveState player;
    private int tickCounter;
    private int textY;
    private int volumeBarWidth;
    private int volume;
    private int lastTaskId;
    private String[] taskTexts;

    /**
     * Position i here selects row i of GameConfig.routeTable, so the two must stay in the same
     * order and length.
     */
    private static final int[] taskIds = new int[]{3, 4, 7, 8, 9, 15, 16, 17, 18, 25, 26, 27, 30, 35, 36, 40, 42, 43, 50, 51, 52, 53, 54, 55, 60, 61, 62, 63, 64, 65, 66, 70, 71, 72, 73, 74, 75, 80, 81, 82, 83, 84, 85};
    private int titleHeight;
    private int listY;
    private int padding;
    private int listHeight;

    static {
        headerLabels[0] = "任务";
    }

    public TaskScreen(ScreenManager screenManager) {
        this.screenManager = screenManager;
        this.input = GameState.getInstance();
        this.setup();
    }

    public void paint(Graphics graphics, int x, int y) {
        switch (this.state) {
            //任务详情
            case 0:
                RandomUtil.drawFrame(graphics, false, false, false, "", "");

                // The first string is boxed to about one line. The second starts 5 pixels below it
                // and gets the rest of the height.
                RandomUtil.drawWrappedText(graphics, this.taskTexts[0], 20, 50, RandomUtil.lineHeight, RandomUtil.lineHeight + 5, RandomUtil.charWidth, 0);
                RandomUtil.drawWrappedText(graphics, this.taskTexts[1], 20, 50 + RandomUtil.lineHeight + 5, RandomUtil.lineHeight, 320 - RandomUtil.lineHeight * 2 + 5, RandomUtil.charWidth, 0);
        }

        RandomUtil.drawTitle(graphics, this.state, headerLabels);

        RandomUtil.drawSoftKeys(graphics, 7);
    }

    private void refreshTask() {
        this.player = SaveState.getInstance();
        int[] values = this.player.getValues();
        // The lookup runs only when the progress value changes. lastTaskId starts at 0, which is
        // not in taskIds, so a value of 0 keeps the default texts set in setup.
        if (this.lastTaskId != values[0]) {
            this.lastTaskId = values[0];
            this.taskTexts = this.findTexts(this.lastTaskId);
        }

    }

    private final String[] findTexts(int taskId) {
        for (int i = 0; i < taskIds.length; i++) {
            if (taskId == taskIds[i]) {
                return GameConfig.routeTable[i];
            }
        }

        // Values not found in taskIds show the default text in both slots.
        return new String[]{GameConfig.defaultTaskText, GameConfig.defaultTaskText};
    }

    private void initLayout() {
        this.titleHeight = 24;
        this.padding = 16;
        this.listY = 60;
        this.listHeight = 80 - this.padding;
    }

    private void clearState() {
    }

    public void update() {
        GameState gameState = GameState.getInstance();
        // Confirm is consumed with no effect; only back leaves the screen.
        if (gameState.isConfirmPressed()) {
            gameState.clearKeys();
        } else if (gameState.isBackPressed()) {
            this.returnToMenu();
            gameState.clearKeys();
        }
    }

    private void initCompactLayout() {
        this.titleHeight = 24;
        this.padding = 16;
        this.listY = 53;
        this.listHeight = 80 - this.padding;
    }

    private final void returnToMenu() {
        GameState gameState = GameState.getInstance();
        // Type 5 maps to slot 6 in ScreenManager, which holds the GameMenu screen.
        this.screenManager.open(5);
        gameState.mode = 3;
    }

    public void init() {
        this.state = 0;
        this.volume = RandomUtil.getVolume();
        // The bar width scales part 41's width by volume over 80. For example, an 80-pixel part at
        // volume 40 gives 40.
        this.volumeBarWidth = RandomUtil.uiSprite.partWidth(41) * this.volume
                / 80;
        this.initCompactLayout();
        this.clearState();
        this.refreshTask();
    }

    private void setup() {
        this.state = 0;
        this.textX = 24;
        // The box position is derived from part 2's height, and its width runs to 5 pixels short
        // of 320.
        this.boxX = 320 - RandomUtil.uiSprite.partHeight(2) - 26 + 13;
        this.boxWidth = 320 - this.boxX - 5;
        this.initLayout();
        this.player = SaveState.getInstance();
        this.labelCount = headerLabels.length;
        this.textY = 120
                - RandomUtil.uiSprite.partWidth(41) / 2;
        this.taskTexts = new String[]{GameConfig.defaultTaskText, GameConfig.defaultTaskText};
        // setup ends on the compact layout and init applies it again, so listY is 53 whenever the
        // screen is shown.
        this.initCompactLayout();
    }

    public void onDismiss() {
        // Closing the dialog clears it and restarts tickCounter; onChoice does the same for any
        // choice.
        this.dialog = null;
        this.tickCounter = 0;
    }

    public void onChoice(int choice) {
        this.dialog = null;
        switch (this.state) {
            default:
                this.tickCounter = 0;
        }
    }
}
