/*
 * Shows the save's craftable entries as a paged list and turns a confirmed choice into a recipe
 * check that spends two materials and adds the result to the save. init loads the entries through
 * SaveState and DataManager, then updatePage copies the rows of the current page. update routes
 * input by mode: mode 0 moves the list cursor, and mode 1 drives the two-option confirm menu that
 * showCraftMenu opens. The menu answers through onChoice or onDismiss. craftItem reports its
 * outcome in a Dialog that paint draws on top until onStep clears it. Each cursor move in
 * handleInput is followed by updatePage, which keeps the page fields in step with cursor.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.MissionThing;
import com.obvilio.db.NpcData;
import com.obvilio.game.GameState;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 合成界面。
 * 列出存档中可合成的条目，按配方消耗两种材料并写回结果。
 */
public class CraftScreen implements Screen, Listener, IntListener {

    /** 列表页眉与状态标签。 */
    private static final String[] labels = new String[]{"\u540d\u79f0", "\u6570\u91cf", "\u4f7f\u7528\u6210\u529f", "", "\u8bf7\u9009\u62e9", "\u8840\u91cf\uff1a", "\u7cbe\u529b\uff1a", "\uff0f", "  "};

    /** 数据库入口。 */
    DataManager database;

    /** 当前存档。 */
    SaveState player;

    /**
     * Single-entry title strip passed to drawTitle; init resets titleIndex to 0, so it selects
     * this entry.
     */
    private static final String[] craftLabels = new String[]{"\u5408\u6210"};

    /** 合成界面模式。 */
    private int mode;

    /**
     * Replaced in init by the units array from the save; the two-slot array from initLayout only
     * holds the place until then.
     */
    private Hero[] heroes;

    boolean[] flags;

    private int[] positions;

    /** 当前场景管理器。 */
    private ScreenManager view;

    /** 合成确认菜单。 */
    private MenuScreen menu;

    /** 合成结果说明弹窗。 */
    private Dialog popup;

    /**
     * Left x of the list and the base for listY, which sits 2 pixels lower (48 gives 50).
     */
    private int listX;

    private int listY;

    /** 详情起始 x 坐标。 */
    private int detailX;

    /**
     * Top y of the wrapped description area, below the list.
     */
    private int detailY;

    /**
     * Height budget for the description, measured from detailY down to the 320-pixel screen bottom
     * less a 5-pixel margin and one line.
     */
    private int detailHeight;

    /**
     * Names for the current page only, rebuilt by updatePage; paint draws this slice rather than
     * names.
     */
    private String[] pageNames;

    /**
     * Values for the current page, sliced together with pageNames.
     */
    private String[] pageValues;

    /** 全部条目的名称。 */
    private String[] names;

    /** 全部条目的数值。 */
    private String[] values;

    /** 每个列表条目的行高。 */
    private int lineHeight;

    /**
     * Absolute index into names, itemIds and descriptions of the highlighted entry; it wraps at
     * both ends.
     */
    private int cursor;

    /** 光标在当前页内的行号。 */
    private int rowOffset;

    /**
     * Pixel height of the list area, divided by lineHeight to give pageSize.
     */
    private int listHeight;

    /** 当前页可显示条目数。 */
    private int pageSize;

    /** 条目总数。 */
    private int itemCount;

    private int pageCount;

    /**
     * 1-based page that holds cursor.
     */
    private int pageIndex;

    /** 当前页的条目数。 */
    private int pageItemCount;

    /** 顶部栏页码文本。 */
    private String pageLabel;

    /** 顶部标题条。 */
    private String[] titles;

    /** 当前标题索引。 */
    private int titleIndex;

    /** 存档中可合成条目的编号。 */
    byte[] itemIds;

    /** 全部条目的说明文本。 */
    String[] descriptions;

    /** 合成确认框的第一条材料说明。 */
    private String materialText1;

    /** 合成确认框的第二条材料说明。 */
    private String materialText2;

    /**
     * Keeps the manager for goBack and sets up the layout once; save data is read later, in init.
     */
    public CraftScreen(ScreenManager screenManager) {
        this.view = screenManager;
        this.initLayout();
    }

    /**
     * 初始化列表布局、分页参数和面板数组。
     */
    private void initLayout() {
        this.listX = 48;
        this.lineHeight = RandomUtil.lineHeight;
        this.listY = this.listX + 2;
        this.listHeight = 140;
        // Integer division: with a line height of 20, 140 / 20 gives 7 rows per page, and a taller
        // line gives fewer rows.
        this.pageSize = this.listHeight / this.lineHeight;
        this.pageNames = new String[this.pageSize];
        this.titles = craftLabels;
        this.database = DataManager.getInstance();
        this.detailX = 24;
        this.detailY = 236;
        // With a line height of 20 this is 320 - 236 - 5 - 20 = 59 pixels.
        this.detailHeight = 320 - this.detailY - 5 - RandomUtil.lineHeight;
        this.flags = new boolean[2];
        this.heroes = new Hero[2];
        this.positions = new int[2];
    }

    /**
     * Finds the page that holds cursor and copies that page's names and values. Example: with 17
     * entries, pageSize 7 and cursor 15, pageIndex is 3, pageCount is 3, and the last page holds
     * 17 % 7 = 3 rows.
     */
    private void updatePage() {
        this.pageIndex = this.cursor / this.pageSize + 1;
        if (this.itemCount % this.pageSize == 0) {
            this.pageCount = this.itemCount / this.pageSize;
            this.pageItemCount = this.pageSize;
            // With no entries the label reads 1/1 instead of a page count of 0.
            if (this.itemCount <= 0) {
                this.pageCount = 1;
            }
        } else {
            this.pageCount = this.itemCount / this.pageSize + 1;
            this.pageItemCount = this.itemCount % this.pageSize;
        }
        this.pageLabel = new StringBuffer().append(this.pageIndex).append("/").append(this.pageCount).toString();
        // Only the last page can be short; every other page holds a full pageSize rows.
        if (this.pageIndex == this.pageCount) {
            this.pageItemCount = this.pageItemCount;
        } else {
            this.pageItemCount = this.pageSize;
        }
        // With no entries the page arrays keep their old contents, and paint shows the empty
        // message instead of the list.
        if (this.itemCount <= 0) {
            return;
        }
        this.pageNames = new String[this.pageItemCount];
        this.pageValues = new String[this.pageItemCount];
        // First absolute index on the page; the loop copies pageItemCount entries from there into
        // rows 0 onward.
        int i = (this.pageIndex - 1) * this.pageSize;
        int end = i + this.pageItemCount;
        int index = i;
        int row = 0;
        do {
            if (index >= end) {
                return;
            }
            this.pageNames[row] = this.names[index];
            this.pageValues[row] = this.values[index];
            ++index;
            ++row;
        } while (true);
    }

    /**
     * 从存档读取可合成条目列表。
     */
    private void loadItems() {
        // Starts at the top so the cursor cannot point past a shorter new list.
        this.cursor = this.rowOffset = 0;
        // Each id is looked up as an NpcData record: its name fills the list and its title becomes
        // the description.
        this.itemIds = this.player.getOwnedIndices();
        this.names = new String[this.itemIds.length];
        this.values = new String[this.itemIds.length];
        this.descriptions = new String[this.itemIds.length];
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.names[i] = this.database.getNpc(this.itemIds[i]).getName();
            this.descriptions[i] = this.database.getNpc(this.itemIds[i]).getTitle();
        }
        this.itemCount = this.names.length;
    }

    /**
     * 渲染合成界面。
     */
    public final void paint(Graphics g, int x, int y) {
        // Sets a full 240x320 clip before the frame and title are drawn.
        g.setClip(0, 0, 240, 320);
        RandomUtil.drawFrame(g, true, true, false, "", this.pageLabel);
        RandomUtil.drawTitle(g, this.titleIndex, this.titles);
        // With no entries, paint draws only the frame, the title, a centred message and the soft
        // keys; descriptions[cursor] would be out of range here.
        if (this.itemCount <= 0) {
            g.setColor(0);
            RandomUtil.drawString(g, "\u6682\u65f6\u6ca1\u6709\u7269\u54c1", 120, 160, 0x20 | 1);
            RandomUtil.drawSoftKeys(g, 51);
            return;
        }
        RandomUtil.drawList(g, this.listX, this.listY, this.pageNames, this.lineHeight, this.rowOffset, 4 | 0x10);
        // Wraps the highlighted entry's description within detailX, detailY and detailHeight.
        RandomUtil.drawWrappedText(g, this.descriptions[this.cursor], this.detailX, this.detailY, this.lineHeight, this.detailHeight, RandomUtil.charWidth, 0);
        // In mode 0 the soft keys are drawn only when no popup is open, because the popup branch
        // below draws its own. In mode 1 the material lines are drawn under the confirm menu.
        switch (this.mode) {
            case 0: {
                if (this.popup != null) break;
                RandomUtil.drawSoftKeys(g, 51);
                break;
            }
            case 1: {
                this.drawMaterials(g);
                this.menu.paint(g);
                RandomUtil.drawSoftKeys(g, 5);
                break;
            }
        }
        // The popup is drawn last so it covers the list and the menu; it stays until onStep clears
        // it.
        if (this.popup != null) {
            this.popup.render(g);
            RandomUtil.drawSoftKeys(g, 51);
        }
    }

    /**
     * Runs on entry: reloads the save, rebuilds the list and returns to list mode.
     */
    public final void init() {
        this.titleIndex = 0;
        this.player = SaveState.getInstance();
        this.heroes = this.player.getUnits();
        this.loadItems();
        this.updatePage();
        this.itemCount = this.names.length;
        this.pageCount = this.itemCount / this.pageSize;
        this.mode = 0;
    }

    /**
     * Handles one frame of input by mode; only showCraftMenu switches to mode 1.
     */
    public final void update() {
        switch (this.mode) {
            case 0: {
                this.handleInput();
                break;
            }
            case 1: {
                this.handleMenuInput();
                break;
            }
        }
    }

    /**
     * 弹窗选择确认。
     */
    public void onChoice(int choice) {
        // Menu callback: choice 0 crafts the entry under the cursor, and any other choice goes
        // back to list mode. The menu reference is cleared first; showCraftMenu fetches the menu
        // again the next time.
        this.menu = null;
        switch (this.mode) {
            case 1: {
                if (choice == 0) {
                    this.craftItem(this.cursor);
                    break;
                }
                this.mode = 0;
                break;
            }
        }
    }

    /**
     * Menu dismissed: drops the reference and goes back to list mode.
     */
    public void onDismiss() {
        this.menu = null;
        this.resetMode();
    }

    /**
     * 处理主界面输入。
     */
    private final void handleInput() {
        // Checks confirm, back, page up and page down in that order and acts only on the first
        // that is set. clearKeys after each one keeps the same press from acting again.
        GameState state = GameState.getInstance();
        if (state.isConfirmPressed()) {
            // Confirm does nothing on an empty list, because showCraftMenu indexes
            // itemIds[cursor].
            if (this.itemCount <= 0) {
                return;
            }
            this.showCraftMenu();
            state.clearKeys();
            return;
        }
        if (state.isBackPressed()) {
            this.goBack();
            state.clearKeys();
            return;
        }
        if (state.isPageUpPressed()) {
            // Page up moves back a whole page; going below 0 wraps to the last entry. Example:
            // with 17 entries and pageSize 7, cursor 3 becomes -4 and wraps to 16.
            this.cursor -= this.pageSize;
            if (this.cursor < 0) {
                this.cursor = this.itemCount - 1;
            }
            this.rowOffset = this.cursor % this.pageSize;
            this.updatePage();
            RandomUtil.cursorMoved();
            state.clearKeys();
            return;
        }
        if (state.isPageDownPressed()) {
            this.cursor += this.pageSize;
            // Example: with 17 entries, cursor 12 plus 7 gives 19, which is past index 16, so it
            // wraps to 0.
            if (this.cursor > this.itemCount - 1) {
                this.cursor = 0;
            }
            this.rowOffset = this.cursor % this.pageSize;
            this.updatePage();
            RandomUtil.cursorMoved();
            state.clearKeys();
            return;
        }
        // Keys 1 and 7 move the cursor by one entry; other keys are read and cleared without
        // effect.
        int key = state.getKey();
        state.clearKeys();
        switch (key) {
            case 1: {
                if (this.itemCount <= 0) {
                    return;
                }
                this.selectPrev();
                this.updatePage();
                RandomUtil.cursorMoved();
                break;
            }
            case 7: {
                if (this.itemCount <= 0) {
                    return;
                }
                this.selectNext();
                this.updatePage();
                RandomUtil.cursorMoved();
                break;
            }
        }
    }

    /**
     * 处理合成菜单输入。
     */
    private final void handleMenuInput() {
        // Confirm passes the highlighted index to the menu. Back resets the mode before calling
        // menu.onBack, so the screen is in list mode whatever that call does.
        GameState state = GameState.getInstance();
        if (state.isConfirmPressed()) {
            this.menu.onOptionSelected(this.menu.selectedIndex);
            state.clearKeys();
            return;
        }
        if (state.isBackPressed()) {
            this.resetMode();
            this.menu.onBack();
            state.clearKeys();
            return;
        }
        int key = state.getKey();
        state.clearKeys();
        switch (key) {
            // Keys 1 and 7 move between the menu's two options, with wraparound.
            case 1: {
                this.selectPrevMenu();
                break;
            }
            case 7: {
                this.selectNextMenu();
                break;
            }
        }
    }

    private final void resetMode() {
        this.mode = 0;
    }

    private final void goBack() {
        this.view.pop();
    }

    /**
     * Draws a panel near the screen centre, then a heading and the two material lines built by
     * showCraftMenu. The clip is reset to the full screen after the panel is drawn.
     */
    private void drawMaterials(Graphics g) {
        RandomUtil.panelAnimation.drawFrame(g, 120, 150, 21, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        RandomUtil.drawString(g, "\u73b0\u6709\u6750\u6599", 120, 160 - RandomUtil.lineHeight - 10, 0x20 | 1);
        RandomUtil.drawString(g, this.materialText1, 120, 150, 0x20 | 1);
        RandomUtil.drawString(g, this.materialText2, 120, 160 + RandomUtil.lineHeight - 10, 0x20 | 1);
    }

    /**
     * 列表光标上移。
     */
    public void selectPrev() {
        // Wraps from the first entry to the last. rowOffset is the row within the page; for
        // example, cursor 9 with pageSize 7 is row 2.
        --this.cursor;
        if (this.cursor < 0) {
            this.cursor = this.itemCount - 1;
        }
        this.rowOffset = this.cursor % this.pageSize;
    }

    /**
     * 列表光标下移。
     */
    public void selectNext() {
        // Wraps from the last entry back to 0.
        ++this.cursor;
        if (this.cursor >= this.itemCount) {
            this.cursor = 0;
        }
        this.rowOffset = this.cursor % this.pageSize;
    }

    /**
     * 打开合成确认框。
     */
    public void showCraftMenu() {
        // Switches to mode 1 and opens a two-option popup. The recipe's getIds gives two
        // mission-thing ids, and each material line pairs that thing's title with the count the
        // save holds now, not the count the recipe needs.
        String[] items = new String[]{"\u5408\u6210", "\u8fd4\u56de"};
        this.mode = 1;
        this.menu = MenuScreen.getInstance(this);
        this.menu.openPopup(items, true);
        int[] indices = this.database.getNpc(this.itemIds[this.cursor]).getIds();
        MissionThing necessary1 = this.database.getMissionThing(indices[0]);
        MissionThing necessary2 = this.database.getMissionThing(indices[1]);
        int available1 = this.player.getMaterialCount(indices[0]);
        int available2 = this.player.getMaterialCount(indices[1]);
        this.materialText1 = new StringBuffer().append(necessary1.getTitle()).append("x").append(available1).toString();
        this.materialText2 = new StringBuffer().append(necessary2.getTitle()).append("x").append(available2).toString();
    }

    /**
     * 合成菜单光标上移。
     */
    public void selectPrevMenu() {
        // The menu has two options here, so the index wraps between 0 and 1.
        --this.menu.selectedIndex;
        if (this.menu.selectedIndex < 0) {
            this.menu.selectedIndex = 1;
        }
    }

    /**
     * 合成菜单光标下移。
     */
    public void selectNextMenu() {
        ++this.menu.selectedIndex;
        if (this.menu.selectedIndex > 1) {
            this.menu.selectedIndex = 0;
        }
    }

    /**
     * 执行合成：材料足够时扣除材料并发放结果。
     */
    private void craftItem(int itemIndex) {
        // Crafts only when both held counts reach the recipe's getValues amounts, and removes both
        // materials before granting the result. Example: needs {3, 1} with holdings {5, 0} fails,
        // and the message lists only the second material with a shortfall of 1.
        NpcData recipe = this.database.getNpc(this.itemIds[itemIndex]);
        int[] idx = recipe.getIds();
        int[] needs = recipe.getValues();
        int haveFirst = this.player.getMaterialCount(idx[0]);
        int haveSecond = this.player.getMaterialCount(idx[1]);
        if (haveFirst >= needs[0] && haveSecond >= needs[1]) {
            this.player.removeMaterials(idx[0], needs[0]);
            this.player.removeMaterials(idx[1], needs[1]);
            // getLevel chooses where the result goes: 2 adds it as an item and 5 adds it as a
            // tally, both keyed by getPriority. Other levels add nothing here.
            switch (recipe.getLevel()) {
                case 2: {
                    this.player.addItem(recipe.getPriority());
                    break;
                }
                case 5: {
                    this.player.addTally(recipe.getPriority());
                    break;
                }
            }
            this.popup = Dialog.getInstance(this);
            this.popup.showMessage("\u5408\u6210\u6210\u529f");
        } else {
            this.popup = Dialog.getInstance(this);
            // Each shortfall is appended as the material's title followed by the missing count; a
            // material already held in full adds nothing.
            String text = "";
            if (needs[0] - haveFirst > 0) {
                text = new StringBuffer().append(text).append(this.database.getMissionThing(idx[0]).getTitle()).append(needs[0] - haveFirst).toString();
            }
            if (needs[1] - haveSecond > 0) {
                text = new StringBuffer().append(text).append(this.database.getMissionThing(idx[1]).getTitle()).append(needs[1] - haveSecond).toString();
            }
            this.popup.showMessage(new StringBuffer().append("\u7f3a\u5c11\u6750\u6599").append(text).toString());
        }
        // Both outcomes return to list mode while the popup stays open.
        this.mode = 0;
    }

    /**
     * Dialog callback: clearing popup hides it and lets mode 0 draw its soft keys again. The step
     * value is ignored.
     */
    public void onStep(int step) {
        if (this.popup != null) {
            this.popup = null;
        }
    }
}
