/*
 * Shows one unlocked hero at a time: a sprite, three bar lines built from getHp, getMp and
 * getGold, and a list of level, exp and three stats. init reads the save, builds the title options
 * from the unlocked flags, and then calls loadCharacter to fill the texts for the selected option
 * and updatePage to slice the list. Left and right keys change selected and repeat those last two
 * steps. availableIndexes maps each title option to a hero index, and save value 0 above 50
 * switches the title labels and the second hero's sprite frame.
 */
package com.obvilio.other;

import com.obvilio.engine.Animation;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 角色状态界面。
 * 顶部切换已解锁角色，下方展示选中角色的等级与属性。
 */
public class StatusScreen implements Screen {

    /** 当前场景管理器。 */
    ScreenManager view;

    /** 标题选项的一组文本。 */
    public static final String[] leftLabels = new String[]{GameConfig.heroNameFirst, GameConfig.heroNameSecond};

    /** 标题选项的另一组文本。 */
    public static final String[] rightLabels = new String[]{GameConfig.heroNameFirst, GameConfig.heroNameSecondAlt};

    /** 当前存档。 */
    SaveState player;

    /**
     * Gold as text, taken once in init and drawn in the frame; it is not refreshed while the
     * screen is open.
     */
    private String goldText;

    /**
     * Heroes from the save; availableIndexes picks which one is shown.
     */
    private Hero[] characters;

    /** 标题选项对应的角色下标。 */
    private int[] availableIndexes;

    /** 左边距。 */
    private int marginX;

    /** 上边距。 */
    private int marginY;

    /**
     * Stat labels for the current page, copied from allTexts by updatePage.
     */
    private String[] pageNames;

    /**
     * Stat values for the current page, copied from valueTexts.
     */
    private String[] pageValues;

    /** 左排列表行文本。 */
    private String[] allTexts;

    /** 左排列表值文本。 */
    private String[] valueTexts;

    /** 每行高度。 */
    private int lineHeight;

    private int itemTotal;

    /**
     * A list height of 252 pixels gives 12 rows per page at a line height of 20.
     */
    private int listHeight;

    private int pageSize;

    /**
     * Number of stat labels, set in init from allTexts.
     */
    private int itemCount;

    private int pageCount;

    private int currentPage;

    private int pageItemCount;

    /** 顶部标题条选项。 */
    private String[] options;

    /** 当前选中的标题下标。 */
    private int selected;

    /** 右排数值的颜色。 */
    private int[] colors = new int[3];

    /**
     * Loaded again in loadCharacter for each hero; paint draws frame effectFrame of it.
     */
    private Animation sprite;

    private int effectFrame;

    /**
     * Sprite position derived from the margins: 40 - 30 = 10 across and 50 + 100 = 150 down.
     */
    private int panelX;

    private int panelY;

    /** 角色属性标签。 */
    private String[] attrLabels = new String[3];

    /** 角色属性值。 */
    private String[] attrValues = new String[3];

    /**
     * 初始化列表布局、分页参数和角色数组。
     */
    private void initLayout() {
        this.marginX = 40;
        this.marginY = 50;
        this.lineHeight = RandomUtil.lineHeight;
        this.listHeight = 252;
        this.pageSize = this.listHeight / this.lineHeight;
        this.pageNames = new String[this.pageSize];
        // The labels come directly from GameConfig, and valueTexts is sized to match so that row i
        // of each lines up.
        this.allTexts = GameConfig.statusLabels;
        this.valueTexts = new String[GameConfig.statusLabels.length];
        this.characters = new Hero[2];
        this.availableIndexes = new int[this.characters.length];
        this.panelX = this.marginX - 30;
        this.panelY = this.marginY + 100;
    }

    /**
     * 按当前页截取左排列表的名称和数值。
     */
    private void updatePage() {
        // Same page arithmetic as the list screens. Example: 5 labels with pageSize 12 give 1 page
        // of 5 rows.
        int rowsForLast;
        this.currentPage = this.itemTotal / this.pageSize + 1;
        if (this.itemCount % this.pageSize == 0) {
            this.pageCount = this.itemCount / this.pageSize;
            rowsForLast = this.pageSize;
        } else {
            this.pageCount = this.itemCount / this.pageSize + 1;
            rowsForLast = this.itemCount % this.pageSize;
        }
        if (this.currentPage == this.pageCount) {
            this.pageItemCount = rowsForLast;
        } else {
            this.pageItemCount = this.pageSize;
        }
        this.pageNames = new String[this.pageItemCount];
        this.pageValues = new String[this.pageItemCount];
        int i = (this.currentPage - 1) * this.pageSize;
        int row = 0;
        do {
            if (i >= this.pageItemCount) {
                return;
            }
            this.pageNames[row] = this.allTexts[i];
            this.pageValues[row] = this.valueTexts[i];
            ++i;
            ++row;
        } while (true);
    }

    /**
     * 载入当前角色的属性文本和动画。
     */
    private void loadCharacter() {
        // getStats entries 1 to 3 fill the list, and entries 4 and 6 are the maxima shown after
        // the hp and mp values. valueTexts 0 to 4 are written, so statusLabels needs at least five
        // entries.
        int[] attrs = this.characters[this.availableIndexes[this.selected]].getStats();
        this.valueTexts[0] = Integer.toString(this.characters[this.availableIndexes[this.selected]].getLevel());
        this.valueTexts[1] = new StringBuffer().append(Integer.toString(this.characters[this.availableIndexes[this.selected]].getExp())).append("/").append(this.characters[this.availableIndexes[this.selected]].getExpNeeded()).toString();
        this.valueTexts[2] = Integer.toString(attrs[1]);
        this.valueTexts[3] = Integer.toString(attrs[2]);
        this.valueTexts[4] = Integer.toString(attrs[3]);
        this.attrLabels = GameConfig.barLabels;
        this.attrValues[0] = new StringBuffer().append(this.characters[this.availableIndexes[this.selected]].getHp()).append("/").append(attrs[4]).toString();
        this.attrValues[1] = new StringBuffer().append(this.characters[this.availableIndexes[this.selected]].getMp()).append("/").append(attrs[6]).toString();
        // The third bar shows getGold over a fixed 100.
        this.attrValues[2] = new StringBuffer().append(this.characters[this.availableIndexes[this.selected]].getGold()).append("/").append(100).toString();
        // Fixed colours for the three bar values, passed to drawColoredList.
        this.colors[0] = 13510945;
        this.colors[1] = 5406961;
        this.colors[2] = 370178;
        int spIndex;
        // Hero 0 uses animation 150 at frame 0. The other hero uses 151, whose frame changes from
        // 0 to 4 once save value 0 exceeds 50.
        if (this.availableIndexes[this.selected] == 0) {
            spIndex = 150;
            this.effectFrame = 0;
        } else {
            spIndex = 151;
            this.effectFrame = 0;
            if (SaveState.getInstance().getValues()[0] > 50) {
                this.effectFrame = 4;
            }
        }
        this.sprite = Animation.load(spIndex, 2);
    }

    /**
     * 渲染角色状态界面。
     */
    public final void paint(Graphics g, int x, int y) {
        // Labels are drawn left-aligned and values right-aligned at 240 - marginX, using the MIDP
        // anchor flags. The bars start one line below marginY, and the stat list starts five lines
        // down.
        g.setClip(0, 0, 240, 320);
        RandomUtil.drawFrame(g, false, false, true, this.goldText, "");
        RandomUtil.drawTitle(g, this.selected, this.options);
        this.sprite.drawFrame(g, this.panelX, this.panelY, this.effectFrame, 0, 0);
        RandomUtil.drawList(g, this.marginX + 80, this.marginY + this.lineHeight, this.attrLabels, this.lineHeight, -1, 4 | 0x10);
        RandomUtil.drawColoredList(g, 240 - this.marginX + RandomUtil.charWidth * 3 / 2, this.marginY + this.lineHeight, this.attrValues, this.lineHeight, -1, 8 | 0x10, this.colors);
        RandomUtil.drawList(g, this.marginX, this.marginY + 5 * this.lineHeight, this.pageNames, this.lineHeight, -1, 4 | 0x10);
        RandomUtil.drawList(g, 240 - this.marginX, this.marginY + 5 * this.lineHeight, this.pageValues, this.lineHeight, -1, 8 | 0x10);
        RandomUtil.drawSoftKeys(g, 1);
    }

    /**
     * Order matters here: loadOptions fills availableIndexes before loadCharacter reads it, and
     * loadCharacter fills valueTexts before updatePage copies them.
     */
    public final void init() {
        this.player = SaveState.getInstance();
        this.characters = this.player.getUnits();
        this.selected = 0;
        this.itemCount = this.allTexts.length;
        this.pageCount = this.itemCount / this.pageSize;
        this.loadOptions();
        this.loadCharacter();
        this.updatePage();
        this.goldText = String.valueOf(this.player.getGold());
    }

    /**
     * 根据存档里已解锁的角色生成顶部标题选项。
     */
    private void loadOptions() {
        // If neither hero is unlocked, hero 0 is marked unlocked so at least one option gets
        // filled.
        int cleared = 0;
        boolean[] unlocked = this.player.getUnlocked();
        if (!unlocked[0] && !unlocked[1]) {
            unlocked[0] = true;
        }
        // The number of options comes from the cleared flags, with a minimum of 1, while the fill
        // loop below walks the unlocked flags.
        for (int i = 0; i < this.characters.length; ++i) {
            if (!this.player.getCleared()[i]) continue;
            ++cleared;
        }
        if (cleared <= 0) {
            cleared = 1;
        }
        this.options = new String[cleared];
        int optionIndex = 0;
        for (int i = 0; i < this.characters.length; ++i) {
            if (!unlocked[i]) continue;
            // A save value above 50 selects rightLabels; the two sets share their first entry and
            // differ at the second.
            if (SaveState.getInstance().getValues()[0] > 50) {
                this.options[optionIndex] = rightLabels[i];
            } else {
                this.options[optionIndex] = leftLabels[i];
            }
            this.availableIndexes[optionIndex++] = i;
        }
    }

    /**
     * 处理返回与左右切换角色。
     */
    public final void update() {
        // Back pops the screen. Keys 3 and 5 step the option with wraparound and reload the hero,
        // and only those branches clear the keys.
        GameState state = GameState.getInstance();
        if (state.isBackPressed()) {
            this.goBack();
            state.clearKeys();
            return;
        }
        switch (state.getKey()) {
            case 3: {
                this.selectPrevOption();
                this.loadCharacter();
                this.updatePage();
                state.clearKeys();
                break;
            }
            case 5: {
                this.selectNextOption();
                this.loadCharacter();
                this.updatePage();
                state.clearKeys();
                break;
            }
        }
    }

    /**
     * Wraps from the first option to the last.
     */
    private final void selectPrevOption() {
        --this.selected;
        if (this.selected < 0) {
            this.selected = this.options.length - 1;
        }
    }

    /**
     * Wraps from the last option back to the first.
     */
    private final void selectNextOption() {
        ++this.selected;
        if (this.selected > this.options.length - 1) {
            this.selected = 0;
        }
    }

    private final void goBack() {
        this.view.pop();
    }

    /**
     * Keeps the manager for goBack and sets up the layout; save data is read later, in init.
     */
    public StatusScreen(ScreenManager screenManager) {
        this.view = screenManager;
        this.initLayout();
    }
}
