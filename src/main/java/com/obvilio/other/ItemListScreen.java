/*
 * Equipment screen driven by a static mode. Mode 0 lists each equipment slot of the unit on the
 * current tab beside the item fitted there, mode 2 overlays a three-option popup, and mode 1 shows
 * a paged list of owned items whose tier matches the highlighted slot. update routes keys to one
 * handler per mode, and each handler reads and clears the shared GameState keys. Picking an item
 * in mode 1 shows a before/after stat table and equips on the dialog callback, or shows a message
 * when the unit's level is below the item's rate.
 */
package com.obvilio.other;

import com.obvilio.db.DataManager;
import com.obvilio.db.ShopItem;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public class ItemListScreen implements Screen, Listener, IntListener {
	

    private ScreenManager owner;
    /**
     * 0 is the slot list, 1 the paged item list, 2 the open popup; static, so resetMode can change
     * it without an instance and all instances share it.
     */
    private static int mode;
	private Hero[] units;
    boolean[] unitFlags;
    /**
     * selections[tab] holds the unit index shown on that tab; filled by buildMenu and read
     * wherever selections[menuIndex] picks the unit.
     */
    private int[] selections;
    private MenuScreen subMenu;
    private static final String[] categoryNames = new String[]{GameConfig.paramAq,GameConfig.paramJ};
    private static final String[] categoryNamesAlt = new String[]{GameConfig.paramAq,GameConfig.paramT};
    private static final String[] singleNames = new String[]{GameConfig.paramAH};
    DataManager database;
    /**
     * Rows from getTallyPairs: index 0 is an item id looked up in DataManager, index 1 is the
     * count shown in the right column.
     */
    private byte[][] records;
    private int[] recordIds;
    /**
     * Tier that each slot category 0 to 4 accepts; -1 after resetFilters means no tier matches.
     */
    private int filterA;
    private int filterB;
    private int filterC;
    private int filterD;
    private int filterE;
    private int currentCategory;
    private int pageCount;
    /**
     * Index into the full names list; cursorInPage is its row within the visible page.
     */
    private int cursor;
    private int itemCount;
    private int listX;
    private int listY;
    private int pageSize;
    private int rowHeight;
    private int cursorInPage;
    private int listHeight;
    private int textX;
    private int textY;
    private int textHeight;
    private int pageItemCount;
    private int currentPage;
    private String pageText;
    private String[] menuItems;
    private int menuIndex;
    private String[] leftNames;
    private String[] rightNames;
    private String[] names;
    private String[] values;
	String[] descriptions;
	private static Dialog dialog;
	private int defaultMode = 1;
	private int defaultPage = 0;
	private int defaultCursor = 0;
	private int optionIndex = 0;
	private int headerOffset = 23;
	private GameState gameState;
    SaveState gameData;
    /**
     * Row 0 holds seven stats before equipping and row 1 the same stats after; filled by
     * compareUnits for the score dialog.
     */
    private int[][] compareValues = new int[2][7];
    private int pendingId;
    /**
     * True only while the stat-comparison dialog, not the level message, is open, so onStep knows
     * whether to equip.
     */
    private static boolean compareShown = false;
    private int[] compareColors = new int[7];
    private static int KIND_0 = 0;
    private static int KIND_2 = 2;
    private static int KIND_1 = 1;
    private static int KIND_3 = 3;
    private static int KIND_4 = 4;
    private static int KIND_6 = 6;
    private static int KIND_5 = 5;
    private static int KIND_7 = 7;
    private static int KIND_8 = 8;
    
    
    /**
     * pageSize = listHeight / rowHeight, e.g. 140 / 20 = 7 rows per page; with the same line
     * height textHeight = 320 - 236 - 5 - 20 = 59. lineHeight must be nonzero for the division.
     */
    private void initFields() {
        this.listX = 48;
        this.rowHeight = RandomUtil.lineHeight;
        this.listY = 50;
        this.listHeight = 140;
        this.pageSize = this.listHeight / this.rowHeight;
        this.leftNames = new String[this.pageSize];
        this.database = DataManager.getInstance();
        this.textX = 24;
        this.textY = 236;
        this.textHeight = 320 - this.textY - 5 - RandomUtil.lineHeight;
        this.unitFlags = new boolean[2];
        this.units = new Hero[2];
        this.selections = new int[2];
    }
    private void updatePage()
    {
    	// Mode 0 shows all slots at once, so the full arrays are used and pageText is left as it
    	// was.
    	switch(mode)
    	{
    	case 0:
    		leftNames = new String[GameConfig.list19.length];
            rightNames = new String[GameConfig.list19.length];
    		leftNames = names;
    		rightNames = values;
    		break;
    	case 1:
    		// Worked case: itemCount 17, pageSize 7 and cursor 15 give currentPage 3, pageCount 3,
    		// lastPageCount 3 and pageText 3/3, and rows 14 to 16 are copied.
    		currentPage = cursor/pageSize+1;
    		int lastPageCount = pageSize;
    		if(itemCount%pageSize==0)
    		{
    			pageCount = itemCount/pageSize;
    			// An empty list still reports one page, so pageText reads 1/1.
    			if(itemCount<=0)
    				pageCount = 1;
    			lastPageCount = pageSize;
    		}
    		else
    		{
    			pageCount = itemCount/pageSize+1;
    			lastPageCount = itemCount%pageSize;
    		}
    		pageText = (new StringBuffer()).append(currentPage).append("/").append(pageCount).toString();
    		if(pageCount==currentPage)
    			pageItemCount = lastPageCount;
    		else
    			pageItemCount = pageSize;
    		// With no items the row arrays are left unchanged; paint shows the empty message
    		// instead.
    		if(itemCount<=0)
    			return ;
    		leftNames = new String[pageItemCount];
            rightNames = new String[pageItemCount];
            int start = (currentPage-1)*pageSize;
            int end = start+pageItemCount; 
            int row = 0;
            for(int i=start;i<end;i++) {
	            leftNames[row] = names[i];
	            rightNames[row] = values[i];      
	            row++;
            }
    		break;
    	}
    	
    }  
    private void loadData() {

        // Mode 0 reloads the slot list for the unit on the current tab and puts the cursor back on
        // slot 0.
        switch (ItemListScreen.mode) {
            case 0:
                cursor = 0;
                cursorInPage = 0;
                currentCategory = 0;
                recordIds = units[selections[menuIndex]].getEquipIds();
                names = new String[GameConfig.list19.length];
                values = new String[GameConfig.list19.length];
                descriptions = new String[GameConfig.list19.length];
                for (int i = 0; i < GameConfig.list19.length; i++) {
                    // Ids 0 and -1 both mark an empty slot, shown with paramT2 and an empty
                    // description.
                    if (recordIds[i] != 0 && recordIds[i] != -1) {
                        values[i] = database.getShopItem(recordIds[i]).getName();
                        descriptions[i] = database.getShopItem(recordIds[i]).getDescription();
                    } else {
                        values[i] = GameConfig.paramT2;
                        descriptions[i] = "";
                    }
                }
                // The left column shows the slot labels from list19; recordIds needs at least that
                // many entries.
                names = GameConfig.list19;
                itemCount = names.length;
                break;

            // Mode 1 only resets the cursor; the item rows themselves are built by reloadList.
            case 1:
                cursor = 0;
                cursorInPage = 0;
                break;
        }
    }
    /**
     * Builds the tab labels and the tab-to-unit map in selections.
     */
    private void buildMenu()
    {
    	int i, idx, len;
    	String[] items;
    	switch(mode)
    	{
    	case 0:
            boolean[] unlocked = gameData.getUnlocked();
            len = unlocked.length;
            int clearedCount = 0;
            // The label array is sized by the number of cleared flags, at least one, while the
            // second loop adds one label per unlocked unit.
            for (i = 0; i < units.length; i++) {
                if(gameData.getCleared()[i])
                    clearedCount++;
            }

            if(clearedCount <= 0){
                clearedCount = 1;
            }
            items = new String[clearedCount];
            idx = 0;
            for (i = 0; i < units.length; i++) {
                if(unlocked[i]) {
    	    		// When the first saved value exceeds 50 the alternate label set is used.
    	    		if(SaveState.getInstance().getValues()[0]>50)
        				items[idx] = categoryNamesAlt[i];
                    else
                        items[idx] = categoryNames[i];
                    selections[idx++] = i;
                }

            }
	    	menuItems = items;
            break;
    	case 1:
    		items = new String[singleNames.length];
    		items = singleNames;
    		menuItems = items;
    		break;
    	}
    }

    private void resetFilters() {
        filterA = -1;
        filterB = -1;
        filterC = -1;
        filterD = -1;
        filterE = -1;
    }

    /**
     * Unit 0 accepts tiers 0, 2, 1, 3 and 8 for slots 0 to 4, and unit 1 accepts 4, 6, 5, 7 and 8;
     * any other unit index keeps the -1 values, so nothing matches. Must run after resetFilters.
     */
    private void applyFilters(){
        switch(selections[menuIndex]){

            case 0:
                filterA = KIND_0;
                filterB = KIND_2;
                filterC = KIND_1;
                filterD = KIND_3;
                filterE = KIND_8;
                break;

            case 1:
                filterA = KIND_4;
                filterB = KIND_6;
                filterC = KIND_5;
                filterD = KIND_7;
                filterE = KIND_8;
                break;
        }
    }

    /**
     * The clip is reset to the full 240x320 screen first. Each mode draws two columns, names
     * left-aligned at x 48 and values right-aligned at 240 - 48 = 192, with the cursor row
     * highlighted, plus the description of the item under the cursor.
     */
    public final void paint(Graphics g, int offsetX, int offsetY)
    {
    	g.setClip(0, 0, 240, 320);
    	switch(mode)
    	{
    	case 0:
    		RandomUtil.drawFrame(g, false,true,false,"",pageText);
    		RandomUtil.drawTitle(g, menuIndex, menuItems);
    		if(itemCount<=0) {
        		g.setColor(0);
        		RandomUtil.drawString(g, GameConfig.paramAv, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        		RandomUtil.drawSoftKeys(g, 31);
        		break;
    		}
    		RandomUtil.drawList(g, listX, listY, leftNames, rowHeight, cursorInPage, Graphics.LEFT | Graphics.TOP);
    		RandomUtil.drawList(g, 240-listX, listY, rightNames, rowHeight, cursorInPage, Graphics.RIGHT | Graphics.TOP);
    	    RandomUtil.drawSoftKeys(g, 3);
    	    if(descriptions!=null)
    	    	RandomUtil.drawWrappedText(g, descriptions[cursor], textX,textY, rowHeight, textHeight, RandomUtil.charWidth,0);
    		break;
    	case 1:
    		RandomUtil.drawFrame(g, true,true,false,"",pageText);
    		RandomUtil.drawTitle(g, menuIndex, menuItems);
    		if(itemCount<=0) {
        		g.setColor(0);
        		RandomUtil.drawString(g, GameConfig.paramAv, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        		RandomUtil.drawSoftKeys(g, 31);
        		break;
    		}

    		RandomUtil.drawList(g, listX, listY, leftNames, rowHeight, cursorInPage, Graphics.LEFT | Graphics.TOP);
    		RandomUtil.drawList(g, 240-listX, listY, rightNames, rowHeight, cursorInPage, Graphics.RIGHT | Graphics.TOP);
    	    if(descriptions!=null)
    	    	RandomUtil.drawWrappedText(g, descriptions[cursor], textX,textY, rowHeight, textHeight, RandomUtil.charWidth,0);
    	    // An open dialog is drawn over the list in place of the soft-key bar.
    	    if(dialog != null)
    	    {
    	    	dialog.render(g);
    	    	break;
    	    }
    	    RandomUtil.drawSoftKeys(g, 31);
    		break;
    	case 2:
    		RandomUtil.drawFrame(g, false,true,false,"",pageText);
    		RandomUtil.drawTitle(g, menuIndex, menuItems);
    		if(itemCount<=0) {
        		g.setColor(0);
        		RandomUtil.drawString(g, GameConfig.paramAv, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        		RandomUtil.drawSoftKeys(g, 31);
        		break;
    		}

    		RandomUtil.drawList(g, listX, listY, leftNames, rowHeight, cursorInPage, Graphics.LEFT | Graphics.TOP);
    		RandomUtil.drawList(g, 240-listX, listY, rightNames, rowHeight, cursorInPage, Graphics.RIGHT | Graphics.TOP);
    	    if(descriptions!=null)
    	    	RandomUtil.drawWrappedText(g, descriptions[cursor], textX,textY, rowHeight, textHeight, RandomUtil.charWidth,0);
    	    // The popup is drawn last so it appears on top; openSubMenu sets subMenu before
    	    // switching to mode 2.
    	    subMenu.paint(g);
    	    break;
    	}
    }
    
    /**
     * Dispatches input by mode; mode 2 handles only the popup.
     */
    public final void update() {
    	switch(mode)
    	{
        case 0:
            handleMainInput();
            break;
    	case 1:
    		handlePagedInput();
    		break;
    	case 2:
    		handleSubInput();
            break;
    	}
    }
    /**
     * Confirm picks the item under the cursor and back returns to the slot list; navigation is
     * skipped on an empty list.
     */
    private void handlePagedInput() {
        GameState gameState = GameState.getInstance();

        if (gameState.isConfirmPressed()) {
            if (itemCount != 0)
                confirmSelection(cursor);

            gameState.clearKeys();
            return;
        } else if (gameState.isBackPressed()) {
            refresh();
            gameState.clearKeys();
            return;
        }

        if (itemCount == 0)
            return;

        if (gameState.isPageUpPressed()) {
            // Jumps a whole page, and going below zero wraps to the last item, e.g. pageSize 7,
            // itemCount 17 and cursor 3 give -4, then 16, which is row 2 of page 3.
            cursor -= pageSize;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }

            cursorInPage = cursor % pageSize;
            updatePage();
            RandomUtil.cursorMoved();
            gameState.clearKeys();
            return;

        } else if (gameState.isPageDownPressed()) {
            // Passing the end wraps to item 0, e.g. cursor 10 + 7 = 17 > 16 gives 0.
            cursor += pageSize;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }

            cursorInPage = (cursor) % pageSize;
            updatePage();
            RandomUtil.cursorMoved();
            gameState.clearKeys();
            return;
        }

        int key = gameState.getKey();
        gameState.clearKeys();

        switch (key) {
            case 1: // up
                // Up and down move one item with wrap; updatePage then rebuilds the page from the
                // new cursor.
                previousPage();
                RandomUtil.cursorMoved();
                updatePage();
                break;


            case 7: // down
                nextPage();
                RandomUtil.cursorMoved();
                updatePage();
                break;
        }
    }
    /**
     * Moves the popup's selection fields directly, wrapping at both ends; confirm and back are
     * handed to the MenuScreen.
     */
    private void handleSubInput() {
        GameState gameState = GameState.getInstance();

        if (gameState.isConfirmPressed()) {
            subMenu.onOptionSelected(subMenu.getSelectedIndex());
            gameState.clearKeys();
            return;
        } else if (gameState.isBackPressed()) {
            subMenu.onBack();
            gameState.clearKeys();
            return;
        }

        int key = gameState.getKey();
        gameState.clearKeys();

        switch (key) {
            case 1: // up
                subMenu.selectedIndex--;
                if(subMenu.selectedIndex < 0) {
                	subMenu.selectedIndex = subMenu.itemCount-1;
                }
                break;


            case 7: // down
                subMenu.selectedIndex++;
                if(subMenu.selectedIndex > subMenu.itemCount-1) {
                	subMenu.selectedIndex = 0;
                }
                break;
        }
    }

    private final void goBack() {
        owner.pop();
    }
    /**
     * Order matters: buildMenu fills selections, loadData needs selections to find the unit, and
     * updatePage needs the names and values from loadData.
     */
    public final void init() {
		menuIndex = 0;
		mode = 0;
		gameData = SaveState.getInstance();
		units = gameData.getUnits();
		records = gameData.getTallyPairs();
		buildMenu();
        loadData();
        updatePage();
    }

    /**
     * Returns to the slot list for the current tab; loadData runs in mode 0 here, so it rebuilds
     * names and values.
     */
    private final void refresh()
    {
    	mode = 0;
    	loadData();
    	updatePage();
    }

    private final void handleMainInput() {
        GameState gameState = GameState.getInstance();

        if (gameState.isConfirmPressed()) {
            openSubMenu();
            gameState.clearKeys();
            return;
        }
        if (gameState.isBackPressed()) {
            goBack();
            gameState.clearKeys();
            return;
        }

        int key = gameState.getKey();
        gameState.clearKeys();

        switch (key) {
            // Left and right switch tabs with wrap and rebuild the slot list for the new unit.
            case 3: // left

                menuIndex--;
                if(menuIndex < 0)
                	menuIndex = menuItems.length-1;
                loadData();
                updatePage();
                break;

            case 5: // right
                menuIndex++;
                if(menuIndex > menuItems.length-1)
                	menuIndex = 0;
            	loadData();
                updatePage();
                break;

            case 1: // up
            	
                // Mode 0 shows every slot on one page, so previousItem and nextItem set
                // cursorInPage to the cursor itself.
                previousItem();
                RandomUtil.cursorMoved();
                break;

            case 7: // down

                nextItem();
                RandomUtil.cursorMoved();
                break;
        }
    }

    /**
     * onChoice switches on this option order: 0 opens the item list, 1 unequips the slot, 2
     * returns to the slot list.
     */
    private final void openSubMenu() {

        String[] popupOptions = {
            GameConfig.paramAH,
            GameConfig.paramAr,
            GameConfig.paramAt
        };
        subMenu = MenuScreen.getInstance(this);
        subMenu.openPopup(popupOptions, true);
        optionIndex = 0;
        mode = 2;
    }
    private final void nextItem() {
        cursor++;
        if (cursor > itemCount - 1) {
            cursor = 0;
        }
        cursorInPage = cursor;
        // The highlighted slot becomes currentCategory, which later selects the tier filter for
        // the item list and the slot to equip.
        currentCategory = cursor;
    }

    private final void previousItem() {
        cursor--;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        cursorInPage = cursor;
        currentCategory = cursor;
    }
    /**
     * Moves one item back with wrap and recomputes the row within the page.
     */
    public void previousPage() {
		cursor--;
	    if (cursor < 0) {
	        cursor = itemCount - 1;
	    }
	    cursorInPage = cursor%pageSize;
    }
    public void nextPage() {
		cursor++;
	    if (cursor >= itemCount) {
	        cursor = 0;
	    }
	    cursorInPage = cursor%pageSize;
    }


    /**
     * Counts matches first so the arrays are sized exactly; with no match the lists stay cleared
     * and itemCount is 0.
     */
    private final void reloadList() {
        int count = countItems();
        clearLists();
        if (count <= 0) {
            return;
        }
        names = new String[count];
        descriptions = new String[count];
        values = new String[count];
        int i = 0;
        byte[][] list = records;
        int len = list.length;
        int category = currentCategory;
        ShopItem item;
        resetFilters();
        applyFilters();
        // Each test is gated by category, so at most one of the five can pass per record and i
        // never exceeds count. Example: category 1 on unit 0 keeps records whose tier is 2.
        for (int j = 0; j < len; j++) {
            item = database.getShopItem(list[j][0]);
            if (item.getTier() == filterA && category == 0) {
                descriptions[i] = item.getDescription();
                values[i] = Integer.toString(list[j][1]);
                names[i] = item.getName();
                i++;
            }
            if (item.getTier() == filterB && category == 1) {
                descriptions[i] = item.getDescription();
                values[i] = Integer.toString(list[j][1]);
                names[i] = item.getName();
                i++;
            }

            if (item.getTier() == filterC && category == 2) {
                descriptions[i] = item.getDescription();
                values[i] = Integer.toString(list[j][1]);
                names[i] = item.getName();
                i++;
            }
            if (item.getTier() == filterD && category == 3) {
                descriptions[i] = item.getDescription();
                values[i] = Integer.toString(list[j][1]);
                names[i] = item.getName();
                i++;
            }
            if (item.getTier() == filterE && category == 4) {
                descriptions[i] = item.getDescription();
                values[i] = Integer.toString(list[j][1]);
                names[i] = item.getName();
                i++;
            }
        }  
        itemCount = names.length;
    }
    /**
     * Uses the same tier test as reloadList and confirmSelection, which must stay in step so the
     * cursor maps to the right record. An exception while scanning returns the count reached so
     * far.
     */
    private final int countItems(){
        int categoryId = currentCategory;
        int count = 0;
        int i = records.length;
        resetFilters();
        applyFilters();
        int j;
        ShopItem item;
        try {
            for (j = 0; j < i; j++) {
                item = database.getShopItem(records[j][0]);
                if (item.getTier() == filterA && categoryId == 0)
                    count++;

                if (item.getTier() == filterB && categoryId == 1)
                    count++;

                if (item.getTier() == filterC && categoryId == 2)
                    count++;
                if (item.getTier() == filterD && categoryId == 3)
                    count++;
                if (item.getTier() == filterE && categoryId == 4)
                    count++;
            }
            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return count;
    }
    /**
     * Acts only while the popup is open, in mode 2.
     */
    public void onChoice(int index) {
        switch (mode) {

            case 2:
                switch (index) {
                    case 0:
                        // mode is set to 1 before loadData and updatePage so they take their paged
                        // branches; reloadList builds rows from the records held before this call.
                        mode = 1;
                        reloadList();
                        records = gameData.getTallyPairs();
                        loadData();
                        updatePage();
                        break;

                    case 1:
                        unequipCurrent();            
                        records = gameData.getTallyPairs();
                        refresh();
                        break;
                        
                    case 2:
                        refresh();
                        break;
                }

                break;

        }
    }
    /**
     * Finds the record behind the cursor by counting matching records: with cursorIndex 2 and
     * matches at records 1, 4 and 6, the counter reaches -1 at record 6. Relies on cursorIndex
     * being below the match count.
     */
    private final void confirmSelection(int cursorIndex) {
        int category = currentCategory;
        int count = records.length;
        ShopItem item;
        int recordIndex = 0;
        resetFilters();
        applyFilters();
        for (recordIndex = 0; recordIndex < count; recordIndex++) {
            item = database.getShopItem(records[recordIndex][0]);
            if (item.getTier() == filterA && category == 0) {
                if (--cursorIndex < 0) {
                    break;
                }
            }
            if (item.getTier() == filterB && category == 1) {
                if (--cursorIndex < 0) {
                    break;
                }
            }
            if (item.getTier() == filterC && category == 2) {
                if (--cursorIndex < 0) {
                    break;
                }
            }
            if (item.getTier() == filterD && category == 3) {
                if (--cursorIndex < 0) {
                    break;
                }
            }
            if (item.getTier() == filterE && category == 4) {
                if (--cursorIndex < 0) {
                    break;
                }
            }
        }

        // The unit's level must be at least the item's rate; otherwise only a message dialog opens
        // and nothing is equipped.
        if (gameData.getUnit(selections[menuIndex]).getLevel() >= database.getShopItem(records[recordIndex][0]).getRate()) {

            pendingId = records[recordIndex][0];
            compareUnits(currentCategory, pendingId);
            // compareShown is set only here, so onStep equips only after this comparison dialog.
            dialog = Dialog.getInstance(this);
            dialog.showScores(GameConfig.list16, compareValues[0], compareValues[1], compareColors);
            compareShown = true;
        } else {
            dialog = Dialog.getInstance(this);
            dialog.showMessage(GameConfig.paramAW);
        }
    } 


    /**
     * Clears the highlighted slot on the unit of the current tab.
     */
    private final void unequipCurrent() {
        SaveState.getInstance().getUnit(selections[menuIndex]).unequip(currentCategory);
    }
    /**
     * Leaving the popup returns to the slot list; in mode 1 the item list stays up.
     */
    public void onDismiss() {

        subMenu = null;
        if (mode != 1) {
            refresh();

        }
    }

    private void clearLists() {
        descriptions = null;
        values = null;
        names = null;
        this.itemCount = 0;
    }

    public ItemListScreen(ScreenManager owner) {
        this.owner = owner;
        this.gameState = GameState.getInstance();

        this.initFields();
    }

    /**
     * Dialog callback: closes the dialog and, when it was the comparison, equips pendingId in the
     * highlighted slot and returns to the slot list.
     */
    public void onStep(int value) {
        dialog = null;
        if (mode == 1 && compareShown) {
            units[selections[menuIndex]].equip(currentCategory, pendingId);
            refresh();
            records = gameData.getTallyPairs();
            compareShown = false;
        }
    }

    // Fills the before/after stat table for equipping itemId in the given slot
    private void compareUnits(int slot, int itemId) {
        // The before values are copied into a new array so they stay fixed whatever the equip
        // calls below do to the array getStats returned.
        int stats[] = units[selections[menuIndex]].getStats();
        int before[] = new int[stats.length];
        System.arraycopy(stats, 0, before, 0, stats.length);
        int oldId = units[selections[menuIndex]].getEquipIds()[slot];
        // The item is fitted only to read the resulting stats, then the old id is put back;
        // records is refreshed after each change.
        units[selections[menuIndex]].equip(currentCategory,itemId);
        records = gameData.getTallyPairs();
        int after[] = new int[stats.length];
        after = units[selections[menuIndex]].getStats();
        units[selections[menuIndex]].equip(currentCategory, oldId);
        records = gameData.getTallyPairs();
        // The seven columns take stats 1, 2, 3, 4, 6, 5 and 9 in that order, for both rows.
        compareValues[0][0] = before[1];
        compareValues[0][1] = before[2];
        compareValues[0][2] = before[3];
        compareValues[0][3] = before[4];
        compareValues[0][4] =  before[6];
        compareValues[0][5] =  before[5];
        compareValues[0][6] =  before[9];
        compareValues[1][0] = after[1];
        compareValues[1][1] = after[2];
        compareValues[1][2] =  after[3];
        compareValues[1][3] =  after[4];
        compareValues[1][4] =  after[6];
        compareValues[1][5] =  after[5];
        compareValues[1][6] =  after[9];
        // Each column gets 65280 when the value drops, 0xff0000 when it rises and 0 when it is
        // unchanged; e.g. before 10 and after 12 give 0xff0000.
        for(int l = 0; l < compareValues[0].length; l++)
            if(compareValues[0][l] > compareValues[1][l])
                compareColors[l] = 65280;
            else
            if(compareValues[0][l] < compareValues[1][l])
                compareColors[l] = 0xff0000;
            else
                compareColors[l] = 0;
    }
    
    
    /**
     * Puts the screen into paged mode and drops any open dialog and the comparison flag; static,
     * so it works without an instance.
     */
    public static void resetMode() {
    	mode = 1;
    	if(dialog != null) {
    		dialog = null;
    	}
    	compareShown = false;
    }
}
