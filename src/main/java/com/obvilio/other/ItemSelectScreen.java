/*
 * Lists the entries a hero can use on the current tab, shows each entry's cost and description,
 * and applies a chosen healing entry to party members. A small state machine drives it: state 0
 * browses a paged list, state 1 picks the target hero over a portrait panel, and state 2 plays a
 * rising number for a fixed number of frames before returning to 0. ScreenManager calls init when
 * the screen opens, then paint and update each frame. loadItems fills the full arrays, and
 * updatePage copies the visible slice out of them.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.engine.Animation;
import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Item use screen.
 * Lists the items of the hero on the current tab and uses the selected one on party members.
 */
public class ItemSelectScreen implements Screen, IntListener {
    DataManager itemDb;
    SaveState player;
    private int state;
    private int selectedCount;
    private Hero[] heroes;
    /**
     * Says which heroes appear in the target panel; openHeroSelect replaces it with the save's
     * cleared flags.
     */
    boolean[] heroSelected;
    /**
     * After buildTabs it holds the hero index for each tab. openHeroSelect rewrites it with the
     * indexes of the heroes offered as targets, using -1 for unused slots.
     */
    private int[] selectedIndexes;
    private ScreenManager screenManager;
    private int[] itemIds;
    private Dialog popup;
    private int listX;
    private int listY;
    private int infoX;
    private int infoY;
    private int infoHeight;
    private String[] pageNames;
    private String[] pageValues;
    private String[] allNames;
    private String[] allValues;
    private int[] pageColors;
    private int[] allColors;
    private int rowHeight;
    /**
     * Index into the full item arrays; pageCursor is the same position as a row within the visible
     * page.
     */
    private int cursor;
    private int pageCursor;
    private int listHeight;
    private int pageSize;
    private int totalCount;
    private int pageCount;
    private int currentPage;
    private int pageItems;
    private String pageLabel;
    private String[] tabNames;
    private int tab;
    String[] infos;
    private Animation[] portraits;
    private EffectSprite[] portraitViews;
    private int rowSpacing;
    private int portraitX;
    private int portraitY;
    private int statX;
    private int statY;
    private int statLineGap;
    /**
     * Per-hero snapshot taken by createPortraits: HP, MP and gold in columns 0 to 2, then the
     * three values drawn paired with them in columns 3 to 5.
     */
    private int[][] stats;
    private int nameX;
    private int nameY;
    private int selectedHero;
    /**
     * Number of frames the state-2 effect lasts. animTimer counts down from it, and the floating
     * number rises 4 pixels per elapsed frame.
     */
    private static int ANIM_FRAMES = 15;
    private int animTimer = 0;
    private int displayedHeroes = 0;
    private int effectX;
    private int effectY;
    private int effectFrame;  // 数字效果绘制的偏移量
    private int effectValue;//数值
    private int effectType;
    private int effectParam;

    private void initLayout() {
        this.listX = 48;
        this.rowHeight = RandomUtil.lineHeight;
        this.listY = 50;
        this.listHeight = 140;
        // Rows that fit in the 140-pixel list; for example, a 20-pixel line height gives 7 rows.
        this.pageSize = this.listHeight / this.rowHeight;
        this.pageNames = new String[this.pageSize];
        this.itemDb = DataManager.getInstance();
        this.infoX = 24;
        this.infoY = 236;
        // The description area runs from infoY to 5 pixels above 320, which is 79 pixels.
        this.infoHeight = 320 - this.infoY - 5;
        this.heroSelected = new boolean[2];
        // These two-slot placeholders are replaced by the save's units in init.
        this.heroes = new Hero[2];
        this.selectedIndexes = new int[2];
    }

    /**
     * 更新当前页道具信息
     */
    private void updatePage() {
        int row = 0;
        // Worked case with pageSize 7 and 16 entries: 16 % 7 = 2, so pageCount is 3 and the last
        // page holds 2 entries. Cursor 9 gives page 2, which holds 7 entries copied from indexes 7
        // to 13.
        this.currentPage = this.cursor / this.pageSize + 1;
        int remainder = 0;
        if (this.totalCount % this.pageSize == 0) {
            this.pageCount = this.totalCount / this.pageSize;
            // An empty list still reports one page, so the label reads 1/1.
            if (this.totalCount <= 0) {
                this.pageCount = 1;
            }
            remainder = this.pageSize;
        } else {
            this.pageCount = this.totalCount / this.pageSize + 1;
            remainder = this.totalCount % this.pageSize;
        }
        this.pageLabel = String.valueOf(new StringBuffer().append(this.currentPage).append("/").append(this.pageCount));
        if (this.currentPage == this.pageCount) {
            this.pageItems = remainder;
        } else {
            this.pageItems = this.pageSize;
        }
        // With no entries the page arrays keep their previous contents; paint returns before it
        // reads them.
        if (this.totalCount <= 0) {
            return;
        }
        this.pageNames = new String[this.pageItems];
        this.pageValues = new String[this.pageItems];
        this.pageColors = new int[this.pageItems];
        // First full-array index shown on the current page.
        int i = (this.currentPage - 1) * this.pageSize;


        for (row = 0; row < this.pageItems; row++) {
            this.pageNames[row] = this.allNames[i + row];
            this.pageValues[row] = this.allValues[i + row];
            this.pageColors[row] = this.allColors[i + row];
        }
    }

    /**
     * 生成道具数据信息
     */
    private void loadItems() {
        // The entry list changes with the tab, so the cursor goes back to the first entry.
        this.cursor = 0;
        this.pageCursor = 0;
        // Entries come from the hero mapped to the current tab by buildTabs.
        this.itemIds = this.heroes[this.selectedIndexes[this.tab]].getCandidates();
        this.allNames = new String[this.itemIds.length];
        this.allValues = new String[this.itemIds.length];
        this.allColors = new int[this.itemIds.length];
        this.infos = new String[this.itemIds.length];

        for (int i = 0; i < this.itemIds.length; i++) {
            this.allNames[i] = this.itemDb.getActor(this.itemIds[i]).getName();
            // The value column shows the first nonzero cost in this order: rage cost, then MP
            // cost, otherwise gold cost, each drawn in its own color.
            if (this.itemDb.getActor(this.itemIds[i]).getRageCost() > 0) {
                this.allValues[i] = Integer.toString(this.itemDb.getActor(this.itemIds[i]).getRageCost());
                this.allColors[i] = 370178;
            } else if (this.itemDb.getActor(this.itemIds[i]).getMpCost() > 0) {
                this.allValues[i] = Integer.toString(this.itemDb.getActor(this.itemIds[i]).getMpCost());
                this.allColors[i] = 4356570;
            } else {
                this.allValues[i] = Integer.toString(this.itemDb.getActor(this.itemIds[i]).getGoldCost());
                this.allColors[i] = 0;
            }
            this.infos[i] = this.itemDb.getActor(this.itemIds[i]).getDescription();
        }
        this.totalCount = this.itemIds.length;
    }

    private void buildTabs() {
        // Builds one tab per unlocked hero. The array is sized by the number of cleared heroes,
        // with a minimum of 1.
        boolean[] unlocked = this.player.getUnlocked();
        int unlockedCount = unlocked.length;
        int clearedCount = 0;

        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.player.getCleared()[i]) {
                ++clearedCount;
            }
        }

        // Keeping at least one tab means prevTab and nextTab always wrap inside a non-empty array.
        if (clearedCount <= 0) {
            clearedCount = 1;
        }

        this.tabNames = new String[clearedCount];
        int tabIndex = 0;

        for (int i = 0; i < this.heroes.length; ++i) {
            if (unlocked[i]) {
                // The label set switches once the first save value exceeds 50. createPortraits
                // uses the same test to change the second portrait's palette.
                if (SaveState.getInstance().getValues()[0] > 50) {
                    this.tabNames[tabIndex] = GameConfig.heroTabNames[i];
                } else {
                    this.tabNames[tabIndex] = GameConfig.heroShortNames[i];
                }

                // Maps each tab position to a hero index, which loadItems, applyItem and canAfford
                // read through selectedIndexes[tab].
                this.selectedIndexes[tabIndex++] = i;
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Drawing order: frame with page label, tab titles, then either the empty-list text or the
        // two columns and the cursor entry's description. In states 1 and 2 the target panel is
        // drawn over these, and an open popup takes the place of the soft keys.
        RandomUtil.drawFrame(graphics, true, true, false, "",
                this.pageLabel);
        RandomUtil.drawTitle(graphics, this.tab, this.tabNames);
        if (this.totalCount <= 0) {
            graphics.setColor(0);
            RandomUtil.drawString(graphics, GameConfig.noItemText, 120,
                    160, 0x20 | 1);
            return;
        }
        RandomUtil.drawList(graphics, this.listX, this.listY, this.pageNames,
                this.rowHeight, this.pageCursor, 4 | 0x10);
        // The value column sits at the mirror position 240 - listX, which is 192.
        RandomUtil.drawColoredList(graphics, 240 - this.listX, this.listY, this.pageValues,
                this.rowHeight, this.pageCursor, 8 | 0x10, this.pageColors);
        // The description uses the full-array cursor, not the row within the page.
        RandomUtil.drawWrappedText(graphics, this.infos[this.cursor], this.infoX,
                this.infoY, this.rowHeight, this.infoHeight, RandomUtil.charWidth, 0);
        switch (this.state) {
            case 1:
                this.drawDetails(graphics);
                break;
            case 2:
                this.drawDetails(graphics);
        }

        if (this.popup != null) {
            this.popup.render(graphics);
        } else {
            RandomUtil.drawSoftKeys(graphics, 4);
        }

    }

    public final void init() {
        // Order matters here: buildTabs fills the tab-to-hero mapping that loadItems reads, and
        // updatePage needs the arrays that loadItems builds.
        this.tab = 0;
        this.player = SaveState.getInstance();
        this.heroes = this.player.getUnits();
        this.buildTabs();
        this.loadItems();
        this.updatePage();
        this.totalCount = this.allNames.length;
        this.pageCount = this.totalCount / this.pageSize;
        this.state = 0;
    }

    public final void update() {
        switch (this.state) {
            case 0:
                this.handleListInput();
                break;
            case 1:
                this.handleDetailInput();
                break;
            case 2:
                // State 2 only counts down. Starting from 15, animTimer drops below zero on the
                // 16th update, and the screen then returns to browsing.
                this.animTimer--;
                if (this.animTimer < 0) {
                    this.state = 0;
                    this.animTimer = 0;
                }
        }

    }

    public void confirmSelection(int heroIndex) {
        // Acts only while a target is being picked. useItem works from the cursor and selectedHero
        // fields.
        switch (this.state) {
            case 1:
                this.useItem(heroIndex);
            default:
        }
    }

    private void exitDetail() {
        exitMode();
    }

    private final void handleListInput() {
        GameState gameState = GameState.getInstance();
        if (gameState.isConfirmPressed()) {
            // Confirm does nothing while the list is empty.
            if (this.totalCount <= 0) {
                return;
            }

            this.openHeroSelect();
            gameState.clearKeys();
        } else if (gameState.isBackPressed()) {
            this.goBack();
            gameState.clearKeys();
        } else if (gameState.isPageUpPressed()) {
            // Worked case with 10 entries and pageSize 7: page up from 2 gives -5, so the cursor
            // wraps to the last entry, 9, and pageCursor becomes 2.
            this.cursor -= this.pageSize;
            if (this.cursor < 0) {
                this.cursor = this.totalCount - 1;
            }

            this.pageCursor = this.cursor % this.pageSize;
            this.updatePage();
            RandomUtil.cursorMoved();
            gameState.clearKeys();
        } else if (gameState.isPageDownPressed()) {
            this.cursor += this.pageSize;
            // Page down past the end wraps to the first entry, not to the same row on the first
            // page.
            if (this.cursor > this.totalCount - 1) {
                this.cursor = 0;
            }

            this.pageCursor = this.cursor % this.pageSize;
            this.updatePage();
            RandomUtil.cursorMoved();
            gameState.clearKeys();
        } else {
            int key = gameState.getKey();
            gameState.clearKeys();
            // Keys 1 and 7 step through the list, and keys 3 and 5 switch tabs. A tab switch
            // reloads the entries for the new hero and resets the cursor.
            switch (key) {
                case 1:
                    if (this.totalCount <= 0) {
                        return;
                    }

                    this.prevItem();
                    this.updatePage();
                    RandomUtil.cursorMoved();
                    break;
                case 3:
                    this.prevTab();
                    RandomUtil.cursorMoved();
                    this.loadItems();
                    this.updatePage();
                    break;
                case 5:
                    this.nextTab();
                    RandomUtil.cursorMoved();
                    this.loadItems();
                    this.updatePage();
                    break;
                case 7:
                    if (this.totalCount <= 0) {
                        return;
                    }

                    this.nextItem();
                    this.updatePage();
                    RandomUtil.cursorMoved();
                    break;
            }

        }
    }

    private final void handleDetailInput() {
        GameState gameState = GameState.getInstance();
        if (gameState.isConfirmPressed()) {
            this.confirmSelection(this.selectedHero);
            // Rebuilding after a use refreshes the stat snapshot, so the panel shows the new HP
            // and MP.
            this.createPortraits();
            gameState.clearKeys();
        } else if (gameState.isBackPressed()) {
            // Back returns to browsing; both calls set state 0.
            this.exitMode();
            this.exitDetail();
            gameState.clearKeys();
        } else {
            int key = gameState.getKey();
            gameState.clearKeys();
            // Keys 1 and 7 cycle the target among the selectedCount offered heroes.
            switch (key) {
                case 1:
                    this.prevHero();
                    break;
                case 7:
                    this.nextHero();
            }

        }
    }

    private final void exitMode() {
        this.state = 0;
    }

    private final void prevTab() {
        --this.tab;
        if (this.tab < 0) {
            this.tab = this.tabNames.length - 1;
        }

    }

    private final void nextTab() {
        ++this.tab;
        if (this.tab > this.tabNames.length - 1) {
            this.tab = 0;
        }

    }

    private final void goBack() {
        this.screenManager.pop();
    }

    private void drawDetails(Graphics graphics) {
        // The panel frame and its position depend on whether more than one hero is shown.
        if (this.displayedHeroes > 1) {
            RandomUtil.panelAnimation.drawFrame(graphics, 120, 120, 22, 0, 0);
        } else {
            RandomUtil.panelAnimation.drawFrame(graphics, 120, 82, 23, 0, 0);
        }

        // Target kind 2 marks both rows, because applyItem then heals every shown hero; any other
        // kind marks only the row of selectedHero.
        if (this.itemDb.getActor(this.itemIds[this.cursor]).getTarget() != 2) {
            RandomUtil.uiSprite.drawFrameAt(graphics, this.nameX,
                    this.nameY + this.selectedHero * this.rowSpacing, 11);
        } else {
            RandomUtil.uiSprite.drawFrameAt(graphics, this.nameX, this.nameY, 11);
            RandomUtil.uiSprite.drawFrameAt(graphics, this.nameX,
                    this.nameY + this.rowSpacing, 11);
        }

        // Only shown heroes are drawn, each row rowSpacing pixels below the one before. Each hero
        // gets three number lines statLineGap apart, pairing stats columns 0 with 3, 1 with 4, and
        // 2 with 5.
        for (int i = 0; i < this.heroSelected.length; ++i) {
            if (this.heroSelected[i]) {
                this.portraitViews[i].draw(graphics, 0, 0, 0);
                this.portraitViews[i].updateMotion();//更新
                RandomUtil.drawNumber(graphics, this.statX,
                        this.statY + i * this.rowSpacing, this.stats[i][0],
                        this.stats[i][3], 0, 31, 2);
                RandomUtil.drawNumber(graphics, this.statX,
                        this.statY + i * this.rowSpacing + this.statLineGap,
                        this.stats[i][1], this.stats[i][4], 0, 31,
                        0);
                RandomUtil.drawNumber(graphics, this.statX,
                        this.statY + i * this.rowSpacing + this.statLineGap * 2,
                        this.stats[i][2], this.stats[i][5], 10, 31,
                        0);
            }
        }

        // The offset is 4 pixels per elapsed frame, and effectFrame adds each paint's offset.
        // Paints therefore use offsets 0, 4, 8, 12 and 16, after which the sum is 40, above 30,
        // and the number stops showing while the timer still runs.
        if (this.effectValue > 0 && this.effectFrame <= 30) {
            RandomUtil.drawNumber(graphics, this.effectX,
                    this.effectY - (ANIM_FRAMES - this.animTimer) * 4, -1,
                    this.effectValue, this.effectParam, 31, this.effectType);//绘制
            this.effectFrame += (ANIM_FRAMES - this.animTimer) * 4;
        }

    }

    public void prevItem() {
        // Wraps from the first entry to the last. Callers run updatePage afterwards so the page
        // follows the cursor.
        --this.cursor;
        if (this.cursor < 0) {
            this.cursor = this.totalCount - 1;
        }

        this.pageCursor = this.cursor % this.pageSize;
    }

    public void nextItem() {
        ++this.cursor;
        if (this.cursor >= this.totalCount) {
            this.cursor = 0;
        }

        this.pageCursor = this.cursor % this.pageSize;
    }

    public void openHeroSelect() {
        // Entries rejected by isUsableItem are ignored without feedback. An entry whose MP cost is
        // too high shows a popup instead of the panel.
        if (!this.isUsableItem()) {
            return;
        } else if (!this.canAfford()) {
            this.popup = Dialog.getInstance(this);
            this.popup.showMessage(GameConfig.notEnoughText);
        } else {
            int choiceCount = 0;
            // Offered targets are the heroes flagged as cleared in the save. Their indexes are
            // packed into selectedIndexes in order, in the same array buildTabs uses for the
            // per-tab mapping.
            this.heroSelected = this.player.getCleared();

            int i;
            // Slots with no hero left to fill stay -1.
            for (i = 0; i < 2; ++i) {
                this.selectedIndexes[i] = -1;
            }

            this.selectedCount = 0;

            for (i = 0; i < this.heroes.length; ++i) {
                if (this.heroSelected[i]) {
                    this.selectedIndexes[this.selectedCount] = i;
                    ++this.selectedCount;
                }
            }

            String[] heroNames = new String[this.selectedCount];

            for (i = 0; i < this.heroes.length; ++i) {
                if (this.heroSelected[i]) {
                    heroNames[choiceCount] = this.heroes[i].getName();
                    ++choiceCount;
                }
            }

            this.state = 1;
            this.createPortraits();
            // Clears any earlier effect number so it is not drawn in the new panel.
            this.effectValue = 0;
        }
    }

    public void prevHero() {
        // Wraps within the selectedCount offered heroes.
        --this.selectedHero;
        if (this.selectedHero < 0) {
            this.selectedHero = this.selectedCount - 1;
        }

    }

    public void nextHero() {
        ++this.selectedHero;
        if (this.selectedHero > this.selectedCount - 1) {
            this.selectedHero = 0;
        }

    }

    /***
     * 使用选中的道具
     * @param heroIndex 目标角色索引
     */
    public void useItem(int heroIndex) {
        // An empty list has no entry at the cursor.
        if (this.itemIds == null || this.itemIds.length == 0) {
            return;
        }

        this.applyItem();
        // Only startEffect raises animTimer, so the screen moves to state 2 only when some hero
        // was actually healed; otherwise it stays in state 1.
        if (this.animTimer > 0) {
            this.state = 2;
        }

    }

    public void applyItem() {
        // The heal amount is the entry's power plus column 7 of the chosen target's stats. The MP
        // cost is paid by the hero at selectedIndexes[tab].
        int amount = this.itemDb.getActor(this.itemIds[this.cursor]).getPower()
                + this.heroes[this.selectedIndexes[this.selectedHero]].getStats()[7];
        int value = this.itemDb.getActor(this.itemIds[this.cursor]).getMpCost();
        int subType = this.itemDb.getActor(this.itemIds[this.cursor]).getTarget();
        int used = 0;//使用标记
        int mp = 0;
        int maxHp = 0;
        int hp = 0;
        // mp holds the payer's MP; hp is reassigned for each hero in the loop below.
        mp = hp = this.heroes[this.selectedIndexes[this.tab]].getMp();
        // Nothing happens when MP is short or the amount is zero.
        if (mp >= value && amount != 0) {
            for (int i1 = 0; i1 < this.heroes.length; ++i1) {
                // With target kind 2 every shown hero is healed; with any kind the chosen hero is
                // healed. && binds tighter than ||.
                if (subType == 2 && this.heroSelected[i1] || i1 == this.selectedIndexes[this.selectedHero]) {
                    maxHp = this.heroes[i1].getStats()[4];
                    hp = this.heroes[i1].getHp();
                    // Worked case: max HP 100, HP 70, amount 50 gives HP 100 and a shown value of
                    // 30, the HP actually restored. A hero already at full HP is skipped.
                    if (hp != maxHp) {
                        this.heroes[i1].setHp(Math.min(maxHp, hp + amount));
                        used = 1;
                        this.startEffect(Math.min(maxHp - hp, amount), 2, 0, 0);
                    }
                }
            }

            // MP is paid once no matter how many heroes were healed, never goes below zero, and is
            // not paid at all if nobody needed healing.
            if (used != 0) {
                this.heroes[this.selectedIndexes[this.tab]]
                        .setMp(Math.max(0, mp - value));
            }

        }
    }

    private boolean isUsableItem() {
        // Only a fixed set of entry ids can be used from this screen.
        int itemId = this.itemIds[this.cursor];
        return itemId == 8 || itemId == 12 || itemId == 13 || itemId == 14 || itemId == 69 || itemId == 70 || itemId == 71;
    }

    /**
     * 创建主角数值绘图信息
     */
    private void createPortraits() {
        this.displayedHeroes = 0;
        // Runs on every open and after every use. selectedHero is clamped into the offered range,
        // so an earlier out-of-range choice becomes the last offered hero.
        this.selectedHero = Math.min(this.selectedHero, this.selectedCount - 1);
        int heroCount = this.heroSelected.length;
        this.portraitViews = new EffectSprite[heroCount];
        this.portraits = new Animation[heroCount];

        int i;
        for (i = 0; i < heroCount; ++i) {
            // Animations are fetched from the cache by hero index and loaded only when missing.
            this.portraits[i] = Animation.get(i);
            if (this.portraits[i] == null) {
                this.portraits[i] = Animation.load(i, 2);
            }
            this.portraitViews[i] = new EffectSprite(i, this.portraits[i]);
        }

        this.portraitX = 90;
        this.portraitY = 100;
        this.nameX = this.portraitX - 40;
        this.nameY = this.portraitY - 30;
        int viewY = this.portraitY;
        this.rowSpacing = 65;
        this.statLineGap = 18;
        this.statX = this.portraitX + 90;
        this.statY = 52;
        this.effectX = this.statX + 30;
        // The effect number appears beside the first or the second row, depending on the chosen
        // hero.
        if (this.selectedHero > 0) {
            this.effectY = this.statY + this.rowSpacing;
        } else {
            this.effectY = this.statY;
        }

        this.effectFrame = 0;
        // Snapshot of values shown in the panel; it is not updated until the next rebuild.
        this.stats = new int[heroCount][6];

        for (int i1 = 0; i1 < this.heroSelected.length; ++i1) {
            if (this.heroSelected[i1]) {
                Hero hero = this.player.getUnit(i1);
                this.stats[i1][0] = hero.getHp();
                this.stats[i1][1] = hero.getMp();
                this.stats[i1][2] = hero.getGold();
                this.stats[i1][3] = hero.stats[4];
                this.stats[i1][4] = hero.stats[6];
                this.stats[i1][5] = 100;
                // Positions are passed shifted left by 10 bits. viewY advances only for shown
                // heroes, so the portraits stack without gaps.
                this.portraitViews[i1].setPositionState(this.portraitX << 10, viewY << 10, -2147483640);//绘制位置
                this.portraitViews[i1].loop = true;
                viewY += this.rowSpacing;
                ++this.displayedHeroes;
            }
        }

        // Uses the same progress test as the tab labels in buildTabs.
        if (this.portraitViews[1] != null && SaveState.getInstance().getValues()[0] > 50) {
            this.portraitViews[1].paletteIndex = 1;
        }
    }

    private void startEffect(int value, int type, int param, int offsetY) {
        // Restarts the countdown and sets the floating number. offsetY adds to effectY, so
        // repeated calls accumulate until createPortraits resets it.
        this.animTimer = ANIM_FRAMES;
        this.effectValue = value;
        this.effectType = type;
        this.effectParam = param;
        this.effectY += offsetY;
    }

    private boolean canAfford() {
        // Compares the cursor entry's MP cost with the MP of the hero mapped to the current tab,
        // which is the hero applyItem charges.
        return this.itemDb
                .getActor(this.itemIds[this.cursor]).getMpCost() <= this.heroes[this.selectedIndexes[this.tab]].getMp();
    }

    public ItemSelectScreen(ScreenManager screenManager) {
        this.screenManager = screenManager;
        // Only the layout is set here. Save data is read in init, which has to run before paint or
        // update.
        this.initLayout();
    }

    /**
     * 对话框事件触发回调接口
     *
     * @param result 对话框返回值
     */
    public void onStep(int result) {
        // Any dialog result closes the popup, which brings back the soft keys.
        this.popup = null;
    }
}
