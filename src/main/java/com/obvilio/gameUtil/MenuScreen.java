/*
 * A single shared screen draws and drives three views: a filtered item list with counts (mode 0),
 * a catalog of actors filtered by quality (mode 2), and a small popup option menu (mode 3). Each
 * open method sets the mode and layout, fills the filtered parallel arrays and builds the first
 * page. paint then draws the active view and runs that view's update, which reads one input from
 * GameState, moves the selection and clears the keys. Confirm or back hands a value to the
 * Listener through onOptionSelected or onBack, which wipe the state first, so getInstance must
 * supply a listener before any input is handled.
 */
package com.obvilio.gameUtil;

import com.obvilio.db.DataManager;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.GameWorld;
import com.obvilio.game.StoreScreen2;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Only one instance exists; every getInstance call replaces its listener, and reset clears the
 * listener again after each choice or dismissal.
 */
public class MenuScreen {
   /**
    * Called directly by onOptionSelected and onBack, so it must be set through getInstance before
    * the user can confirm or go back.
    */
   private Listener listener;
   /**
    * 0 selects the item list, 2 the catalog and 3 the popup; paint draws nothing for any other
    * value.
    */
   private int mode;
   private String hint;
   private static final int[] buttonIconIds = new int[]{21, 19, 20, 22};
   private static final int[][] buttonPositions = new int[][]{{25, 240}, {0, 260}, {25, 280}, {50, 260}};
   /**
    * Parallel to itemCounts: the entry at index i in itemCounts is shown as the value text for the
    * entry at index i here.
    */
   private int[] itemIds;
   private int[] itemCounts;
   DataManager database;
   private boolean[] flags;
   /**
    * Parallel to itemIdList, indexed by the original position; loadCatalog copies the entries for
    * the current tab into statusList.
    */
   private int[] statuses;
   /**
    * One status per filtered catalog row. rebuildPage greys rows whose status is not positive, and
    * confirmCatalog only forwards status 1 or 2.
    */
   private int[] statusList;
   private String[] descriptions;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   private int pageSize;
   private int titleX;
   private int lineHeight;
   private String title;
   private int buttonHeight;
   private String[] options;
   private int[] optionValues;
   private String footer;
   /**
    * Popup cursor, wrapped at both ends by updatePopup and read back through getSelectedIndex.
    */
   public int selectedIndex;
   /**
    * In the list and catalog, holds the id of each filtered row. After openMenu, holds the
    * caller's values that a pendingConfirm popup reports.
    */
   private int[] itemKeys;
   /**
    * When true, a popup confirm at index 0 or 1 reports itemKeys instead of the raw index, and
    * index 2 opens the store.
    */
   private boolean pendingConfirm = false;
   private int pageIndex;
   private int iconX;
   private int iconY;
   private int textX;
   private int textY;
   private int textHeight;
   private String[] visibleLabels;
   private String[] visibleValues;
   private String[] itemNames;
   private String[] itemValueTexts;
   private int[] itemColors;
   private int[] visibleNameColors;
   private int[] visibleValueColors;
   private int rowHeight;
   /**
    * Index into the filtered arrays across all pages; rebuildPage derives the current page from
    * it.
    */
   private int selectedItem;
   /**
    * Row within the current page, always kept equal to selectedItem % rowsPerPage, so the painters
    * highlight the right row.
    */
   private int pageSelection;
   private int listHeight;
   private int rowsPerPage;
   public int itemCount;
   private int pageCount;
   private int currentPage;
   private int visibleCount;
   private String pageLabel;
   /**
    * Zero-based tab; loadItems and loadCatalog keep entries whose category or quality equals
    * categoryIndex + 1.
    */
   private int categoryIndex;
   String[] details;
   private int[] itemIdList;
   private int pendingAction = 0;
   private int pendingSlot = 0;
   private boolean[] triggered = new boolean[5];
   private static final int[][] offsets = new int[][]{{0, -20}, {-20, 0}, {20, 0}, {0, 20}};
   private static MenuScreen instance;
   private int popupX;
   private int popupY;
   private int contentX;
   private int contentY;
   /**
    * Frame index in RandomUtil.panelAnimation, chosen by the number of options.
    */
   private int popupImage;
   /**
    * When false, updatePopup ignores all input, so the popup is display only.
    */
   private boolean popupMode;

   /**
    * Drawing comes before the update, so a change made by this frame's input shows on the next
    * paint.
    */
   public final void paint(Graphics g) {
      switch(this.mode) {
      case 0:
         this.paintItemList(g);
         this.updateItemList();
         break;
      case 2:
         this.paintCatalog(g);
         this.updateCatalog();
         break;
      case 3:
         this.paintMenu(g);
         this.updatePopup();
      }

   }

   /**
    * The listener is read before reset nulls it, so onChoice runs last and can open a new menu
    * without reset wiping the new state.
    */
   public final void onOptionSelected(int choice) {
      Listener current = this.listener;
      this.reset();
      current.onChoice(choice);
   }

   public final void onBack() {
      Listener current = this.listener;
      this.reset();
      current.onDismiss();
   }

   /**
    * Mode, selection, paging and the filtered arrays are left alone; the next open call replaces
    * them.
    */
   private final void reset() {
      this.listener = null;
      this.options = null;
      this.statuses = null;
      this.flags = null;
      this.descriptions = null;
      this.hint = null;
      this.title = null;
      this.optionValues = null;
      this.footer = null;
      this.optionValues = null;
      this.selectedIndex = 0;
   }

   /**
    * Drops any pending key so the first update after opening starts with no input.
    */
   private final void resetInput() {
      GameState.getInstance().clearKeys();
   }

   /**
    * Centres a 160x137 panel on the 240x320 screen: panelX = (240-160)/2 = 40 and panelY =
    * (320-137)/2 = 91, so titleX = 96 and textY = 228 - lineHeight*3/2.
    */
   public final void initLayout() {
      this.panelWidth = 160;
      this.panelHeight = 137;
      this.panelX = 240 - this.panelWidth;
      this.panelY = 320 - this.panelHeight;
      this.panelX /= 2;
      this.panelY /= 2;
      this.lineHeight = RandomUtil.lineHeight;
      int span = this.lineHeight * 3 / 2;
      this.buttonHeight = this.lineHeight * 3 / 2;
      this.textY = this.panelY + this.panelHeight - span;
      this.titleX = this.panelY + 5;
   }

   /**
    * The database is fetched before loadItems, which needs it. loadItems must run before
    * rebuildPage, because rebuildPage slices the filtered arrays it builds.
    */
   public final void openItemList(int[] itemIds, int[] itemCounts) {
      this.mode = 0;
      this.itemIds = itemIds;
      this.itemCounts = itemCounts;
      this.database = DataManager.getInstance();
      this.iconX = 48;
      this.iconY = 117;
      this.rowHeight = RandomUtil.lineSpacing;
      // Four rows tall, so rowsPerPage works out to 4 whenever lineSpacing is non-zero.
      this.listHeight = this.rowHeight * 4;
      this.rowsPerPage = this.listHeight / this.rowHeight;
      this.visibleLabels = new String[this.rowsPerPage];
      this.textX = 47;
      this.textY = 18;
      this.textHeight = 45;
      this.categoryIndex = 0;
      this.loadItems();
      this.rebuildPage();
      this.resetInput();
   }

   /**
    * Options are drawn centred at x 120. With more than three options, contentY and popupImage
    * keep their values from the previous popup.
    */
   public void openPopup(String[] options, boolean enabled) {
      this.selectedIndex = 0;
      this.popupMode = enabled;
      this.mode = 3;
      this.popupX = 120;
      this.popupY = 64;
      this.contentX = 120;

      switch(options.length) {
      case 1:
         this.contentY = this.popupY + 30;
         this.popupImage = 17;
         break;
      case 2:
         this.contentY = this.popupY + 30;
         this.popupImage = 16;
         break;
      case 3:
         this.contentY = this.popupY + 30;
         this.popupImage = 15;
      }

      this.options = options;
      this.itemCount = this.options.length;
      this.pageIndex = 0;
      // With no key mapping, a confirm reports the selected index itself.
      this.pendingConfirm = false;
   }

   /**
    * Places the popup at the caller's x,y and indents the text 35 pixels. keys supplies the values
    * reported on confirm when confirm is true.
    */
   public void openMenu(String[] options, int x, int y, int[] keys, boolean confirm) {
      this.popupMode = true;
      this.mode = 3;
      this.popupX = x;
      this.popupY = y;
      this.contentX = this.popupX + 35;

      switch(options.length) {
      case 1:
         this.contentY = this.popupY + 30;
         this.popupImage = 17;
         break;
      case 2:
         this.contentY = this.popupY + 20;
         this.popupImage = 20;
         break;
      case 3:
         this.contentY = this.popupY + 30;
         this.popupImage = 15;
         // When the third option equals this label, the text starts at popupX instead of being
         // indented.
         if(options[2].equals("药店")) {
            this.contentX = this.popupX;
         }
         break;
      case 4:
         // Four options are not indented and start 18 pixels below the popup origin.
         this.contentX = this.popupX;
         this.contentY = this.popupY + 18;
         this.popupImage = 15;
      }

      this.options = options;
      this.itemCount = this.options.length;
      this.pageIndex = 0;
      this.itemKeys = keys;
      this.pendingConfirm = confirm;
   }

   /**
    * statuses must have the same length as itemIdList, since loadCatalog indexes both by the same
    * position. textY works out to 38 - 20 = 18.
    */
   public final void openCatalog(int[] itemIdList, int[] statuses) {
      this.mode = 2;
      this.statuses = statuses;
      int offset = 20;
      this.database = DataManager.getInstance();
      this.iconX = 48;
      this.iconY = 117;
      this.rowHeight = RandomUtil.lineSpacing;
      this.listHeight = this.rowHeight * 4;
      this.rowsPerPage = this.listHeight / this.rowHeight;
      this.visibleLabels = new String[this.rowsPerPage];
      this.textX = 47;
      this.textY = 38 - offset;
      this.textHeight = 45;
      this.selectedItem = 0;
      this.pageSelection = 0;
      this.categoryIndex = 0;
      this.itemIdList = itemIdList;
      this.loadCatalog();
      this.rebuildPage();
      this.resetInput();
   }

   /**
    * Checks confirm, back, page up and page down in that order, and otherwise reads one key code.
    * Every branch clears the keys so a single press acts only once.
    */
   private final void updateItemList() {
      GameState game = GameState.getInstance();
      if(game.isConfirmPressed()) {
         this.confirmItem();
         game.clearKeys();
      } else if(game.isBackPressed()) {
         this.onBack();
         game.clearKeys();
      } else if(game.isPageUpPressed()) {
         // Page up wraps to the last item rather than to the last page. With 10 items and
         // selectedItem 2, the index goes to -2, then to 9, so pageSelection becomes 1 on page 3.
         this.selectedItem -= this.rowsPerPage;
         if(this.selectedItem < 0) {
            this.selectedItem = this.itemCount - 1;
         }

         this.pageSelection = this.selectedItem % this.rowsPerPage;
         this.rebuildPage();
         RandomUtil.cursorMoved();
         game.clearKeys();
      } else if(game.isPageDownPressed()) {
         // With 10 items and selectedItem 7, the index becomes 11, which is past 9, so it wraps to
         // 0.
         this.selectedItem += this.rowsPerPage;
         if(this.selectedItem > this.itemCount - 1) {
            this.selectedItem = 0;
         }

         this.pageSelection = this.selectedItem % this.rowsPerPage;
         this.rebuildPage();
         RandomUtil.cursorMoved();
         game.clearKeys();
      } else {
         int action = game.getKey();
         game.clearKeys();
         // Key 1 moves up a row, 7 moves down a row, and 3 and 5 step back and forward through the
         // tabs.
         switch(action) {
         case 1:
            // With no rows, moving would push selectedItem to -1, so the key is ignored.
            if(this.itemCount <= 0) {
               return;
            }

            this.previousItem();
            RandomUtil.cursorMoved();
            break;
         case 3:
            --this.categoryIndex;
            if(this.categoryIndex < 0) {
               this.categoryIndex = GameConfig.catalogTabs.length - 1;
            }

            // A tab change reloads the filtered arrays, which resets the selection to the first
            // row before the page is rebuilt.
            this.loadItems();
            this.rebuildPage();
            RandomUtil.cursorMoved();
            break;
         case 5:
            ++this.categoryIndex;
            if(this.categoryIndex > GameConfig.catalogTabs.length - 1) {
               this.categoryIndex = 0;
            }

            this.loadItems();
            this.rebuildPage();
            RandomUtil.cursorMoved();
            break;
         case 7:
            if(this.itemCount <= 0) {
               return;
            }

            this.nextItem();
            RandomUtil.cursorMoved();
         }

      }
   }

   public final void updatePopup() {
      if(!this.popupMode) {
         return;
      }

      GameState game = GameState.getInstance();
      if(game.isConfirmPressed()) {
         if(this.pendingConfirm) {
            // Indexes 0 and 1 report the mapped key. Index 2 shakes the world, sets the game mode
            // to 4 and opens the store without notifying the listener or resetting, so this
            // popup's state stays in place.
            if(this.selectedIndex <= 1) {
               this.onOptionSelected(this.itemKeys[this.selectedIndex]);
            } else if(this.selectedIndex == 2) {
               GameWorld.getInstance().shake(0, 0);
               game.mode = 4;
               StoreScreen2.open();
            }
         } else {
            this.onOptionSelected(this.selectedIndex);
         }

         game.clearKeys();
      } else if(game.isBackPressed()) {
         this.onBack();
         game.clearKeys();
      } else {
         int action = game.getKey();
         game.clearKeys();
         // Same wrap as the lists: moving up from 0 lands on the last option, and moving down from
         // the last lands on 0.
         switch(action) {
         case 1:
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = this.itemCount - 1;
            }
            break;
         case 7:
            ++this.selectedIndex;
            if(this.selectedIndex > this.itemCount - 1) {
               this.selectedIndex = 0;
            }
         }

      }
   }

   /**
    * Mirrors updateItemList, but tab changes go through previousCategory and nextCategory, which
    * reload the catalog instead of the item list.
    */
   public final void updateCatalog() {
      GameState game = GameState.getInstance();
      if(game.isConfirmPressed()) {
         this.confirmCatalog();
         game.clearKeys();
      } else if(game.isBackPressed()) {
         this.onBack();
         game.clearKeys();
      } else if(game.isPageUpPressed()) {
         this.selectedItem -= this.rowsPerPage;
         if(this.selectedItem < 0) {
            this.selectedItem = this.itemCount - 1;
         }

         this.pageSelection = this.selectedItem % this.rowsPerPage;
         this.rebuildPage();
         RandomUtil.cursorMoved();
         game.clearKeys();
      } else if(game.isPageDownPressed()) {
         this.selectedItem += this.rowsPerPage;
         if(this.selectedItem > this.itemCount - 1) {
            this.selectedItem = 0;
         }

         this.pageSelection = this.selectedItem % this.rowsPerPage;
         this.rebuildPage();
         RandomUtil.cursorMoved();
         game.clearKeys();
      } else {
         int action = game.getKey();
         game.clearKeys();
         switch(action) {
         case 1:
            this.previousItem();
            RandomUtil.cursorMoved();
            break;
         case 3:
            this.previousCategory();
            RandomUtil.cursorMoved();
            break;
         case 5:
            this.nextCategory();
            RandomUtil.cursorMoved();
            break;
         case 7:
            this.nextItem();
            RandomUtil.cursorMoved();
         }

      }
   }

   /**
    * Reports the id of the selected filtered row, not its position.
    */
   private final void confirmItem() {
      if(this.itemCount <= 0) {
         return;
      }

      this.onOptionSelected(this.itemKeys[this.selectedItem]);
   }

   private final void confirmCatalog() {
      if(this.itemCount <= 0) {
         return;
      }

      this.currentIndex();
      // Rows with a status other than 1 or 2 are ignored, so greyed entries cannot be chosen while
      // statuses are present.
      if(this.statuses == null || this.statusList[this.selectedItem] == 2 || this.statusList[this.selectedItem] == 1) {
         this.onOptionSelected(this.itemKeys[this.selectedItem]);
      }

   }

   /**
    * Wraps from the first tab to the last; loadCatalog then resets the selection to the top.
    */
   private final void previousCategory() {
      --this.categoryIndex;
      if(this.categoryIndex < 0) {
         this.categoryIndex = GameConfig.catalogTabs.length - 1;
      }

      this.loadCatalog();
      this.rebuildPage();
   }

   private final void nextCategory() {
      ++this.categoryIndex;
      if(this.categoryIndex > GameConfig.catalogTabs.length - 1) {
         this.categoryIndex = 0;
      }

      this.loadCatalog();
      this.rebuildPage();
   }

   private final int currentIndex() {
      return this.pageIndex * this.pageSize + this.selectedIndex;
   }

   /**
    * With 6 items and selectedItem 5, the index wraps to 0, giving pageSelection 0 on page 1.
    */
   private final void nextItem() {
      ++this.selectedItem;
      if(this.selectedItem >= this.itemCount) {
         this.selectedItem = 0;
      }

      this.pageSelection = this.selectedItem % this.rowsPerPage;
      this.rebuildPage();
   }

   private final void previousItem() {
      --this.selectedItem;
      if(this.selectedItem < 0) {
         this.selectedItem = this.itemCount - 1;
      }

      this.pageSelection = this.selectedItem % this.rowsPerPage;
      this.rebuildPage();
   }

   private final void paintItemList(Graphics g) {
      //绘制背景
      RandomUtil.panelAnimation.drawFrame(g, 120, 40, 18, 0, 0);
      RandomUtil.panelAnimation.drawFrame(g, 120, 160, 19, 0, 0);

      //绘制分类标签
      RandomUtil.drawTabs(g, this.categoryIndex, GameConfig.itemTabs, 21, 110, 42, 43);

      // An empty tab shows only the hint, centred on the screen (TOP|HCENTER).
      if(this.itemCount <= 0) {
         g.setColor(0);
         RandomUtil.drawString(g, GameConfig.emptyHint, 120, 160, 16 | 1);
      } else {
         //绘制名称
         RandomUtil.drawList(g, this.iconX,this.iconY, this.visibleLabels,
                  this.rowHeight, this.pageSelection, 16 | 4);

         //绘制数量
         RandomUtil.drawList(g, 240 - this.iconX, this.iconY,
                  this.visibleValues, this.rowHeight,
                  this.pageSelection, 16 | 8);

         //绘制页数
         g.setColor(0);
         // BOTTOM|HCENTER anchor, so the label's baseline sits at y 235, under the four rows.
         RandomUtil.drawString(g, this.pageLabel, 120, 235, 32 | 1);

         //绘制描述
         RandomUtil.drawWrappedText(g, this.details[this.selectedItem], this.textX, this.textY, this.rowHeight, this.textHeight, RandomUtil.charWidth, 0);
      }
   }

   private final void paintMenu(Graphics g) {
      paintPopupBox(g);
      paintOptions(g);
   }

   private void paintPopupBox(Graphics g) {
      RandomUtil.panelAnimation.drawFrame(g, this.popupX, this.popupY, this.popupImage, 0, 0);
   }

   private final void paintCatalog(Graphics g) {
      //绘制背景
      RandomUtil.panelAnimation.drawFrame(g, 120, 40, 18, 0, 0);
      RandomUtil.panelAnimation.drawFrame(g, 120, 160, 19, 0, 0);

      //绘制分类标签
      RandomUtil.drawTabs(g, this.categoryIndex, GameConfig.catalogTabs, 21, 110, 42, 43);

      // Resets the clip to the full screen so the list and text are not cut by a clip left over
      // from earlier drawing.
      g.setClip(0, 0, 240, 320);
      if(this.itemCount <= 0) {
         g.setColor(0);
         RandomUtil.drawString(g, GameConfig.emptyHint, 120, 160, 16 | 1);
      } else {
         //绘制名称
         RandomUtil.drawColoredList(g, this.iconX, this.iconY,
                  this.visibleLabels, this.rowHeight,
                  this.pageSelection, 16 | 4,
                  this.visibleNameColors);

         //绘制数值
         RandomUtil.drawColoredList(g, 240 - this.iconX, this.iconY,
                  this.visibleValues, this.rowHeight,
                  this.pageSelection, 16 | 8,
                  this.visibleValueColors);

         //绘制页数
         g.setColor(0);
         RandomUtil.drawString(g, this.pageLabel, 120, 235, 32 | 1);

         //绘制描述
         RandomUtil.drawWrappedText(g, this.details[this.selectedItem], this.textX, this.textY, this.rowHeight, this.textHeight, RandomUtil.charWidth, 0);
      }
   }

   /**
    * Example: 10 items, 4 rows per page, selectedItem 9 gives currentPage 3. Since 10 % 4 = 2,
    * pageCount is 3, the label is "3/3" and visibleCount is 2, so rows 8 and 9 are copied.
    */
   private void rebuildPage() {
      int pageRemain = 0;
      this.currentPage = this.selectedItem / this.rowsPerPage + 1;
      if(this.itemCount % this.rowsPerPage == 0) {
         this.pageCount = this.itemCount / this.rowsPerPage;
         // With no items, pageCount is forced to 1 so the label reads "1/1" rather than "1/0".
         if(this.itemCount <= 0) {
            this.pageCount = 1;
         }

         pageRemain = this.rowsPerPage;
      } else {
         this.pageCount = this.itemCount / this.rowsPerPage + 1;
         pageRemain = this.itemCount % this.rowsPerPage;
      }

      this.pageLabel = (new StringBuffer()).append(this.currentPage).append("/").append(this.pageCount).toString();
      if(this.currentPage == this.pageCount) {
         this.visibleCount = pageRemain;
      } else {
         this.visibleCount = this.rowsPerPage;
      }

      // With no items the visible arrays keep their old contents, but both painters show the empty
      // hint instead of the rows.
      if(this.itemCount <= 0) {
         return;
      }

      this.visibleLabels = new String[this.visibleCount];
      this.visibleValues = new String[this.visibleCount];
      if(this.mode == 2) {
         this.visibleValueColors = new int[this.visibleCount];
         this.visibleNameColors = new int[this.visibleCount];
      }

      int start = (this.currentPage - 1) * this.rowsPerPage;
      int end = start + this.visibleCount;
      int idx = 0;

      // idx counts up in the loop header while i counts up at the end of the body, so idx runs
      // 0..visibleCount-1 as i runs start..end-1.
      for(int i = start; i < end; ++idx) {
         this.visibleLabels[idx] = this.itemNames[i];
         this.visibleValues[idx] = this.itemValueTexts[i];
         if(this.mode == 2) {
            // Available rows show the value in its cost colour and the name in black. All other
            // rows draw both in the single colour 14602351.
            if(this.statusList[i] > 0) {
               this.visibleValueColors[idx] = this.itemColors[i];
               this.visibleNameColors[idx] = 0;
            } else {
               this.visibleValueColors[idx] = 14602351;
               this.visibleNameColors[idx] = 14602351;
            }
         }

         ++i;
      }

   }

   /**
    * Makes two passes, one to count the matching actors and one to fill the arrays, so every array
    * is sized exactly. For ids a,b,c with qualities 1,2,1 on tab 0, the row ids are a,c and the
    * statuses taken are those at positions 0 and 2.
    */
   private void loadCatalog() {
      this.selectedItem = 0;
      this.pageSelection = 0;
      int l = 0;
      int k = 0;
      int i = 0;

      for(; i < this.itemIdList.length; ++i) {
         if(this.database.getActor(this.itemIdList[i]).getQuality() == this.categoryIndex + 1) {
            ++l;
         }
      }

      this.itemNames      = new String[l];
      this.itemValueTexts = new String[l];
      this.itemColors     = new int[l];
      this.details        = new String[l];
      this.statusList     = new int[l];
      this.itemKeys       = new int[l];
      i = 0;

      while(i < this.itemIdList.length) {
         if(this.database.getActor(this.itemIdList[i]).getQuality() == this.categoryIndex + 1) {
            this.itemNames[k] = this.database.getActor(this.itemIdList[i]).getName();
            // Rage cost takes priority over MP cost, and gold cost is shown only when both are
            // zero. Each kind has its own value colour.
            if(this.database.getActor(this.itemIdList[i]).getRageCost() > 0) {
               this.itemValueTexts[k] = Integer.toString(this.database.getActor(this.itemIdList[i]).getRageCost());
               this.itemColors[k]     = 370178;
            } else if(this.database.getActor(this.itemIdList[i]).getMpCost() > 0) {
               this.itemValueTexts[k] = Integer.toString(this.database.getActor(this.itemIdList[i]).getMpCost());
               this.itemColors[k]     = 4356570;
            } else {
               this.itemValueTexts[k] = Integer.toString(this.database.getActor(this.itemIdList[i]).getGoldCost());
               this.itemColors[k]     = 0;
            }

            this.details[k] = this.database.getActor(this.itemIdList[i]).getDescription();
            this.itemKeys[k] = this.itemIdList[i];
            this.statusList[k] = this.statuses[i];
            ++k;
         }

         ++i;
      }

      this.itemCount = this.itemNames.length;
   }

   /**
    * Same two-pass filter as loadCatalog, matching getCategory against the tab. The value shown is
    * the count passed in at the same position.
    */
   private void loadItems() {
      this.selectedItem = 0;
      this.pageSelection = 0;
      int l = 0;
      int k = 0;
      int i = 0;

      for(; i < this.itemIds.length; ++i) {
         if(this.database.getItem(this.itemIds[i]).getCategory() == this.categoryIndex + 1) {
            ++l;
         }
      }

      this.itemNames = new String[l];
      this.itemValueTexts = new String[l];
      this.details = new String[l];
      this.itemKeys = new int[l];
      i = 0;

      while(i < this.itemIds.length) {
         if (this.database.getItem(this.itemIds[i]).getCategory() == this.categoryIndex + 1) {
            this.itemNames[k] = this.database.getItem(this.itemIds[i]).getName();
            this.itemValueTexts[k] = Integer.toString(this.itemCounts[i]);
            this.details[k] = this.database.getItem(this.itemIds[i]).getDescription();
            this.itemKeys[k] = this.itemIds[i];
            ++k;
         }

         ++i;
      }

      this.itemCount = this.itemNames.length;
   }

   private void paintOptions(Graphics g) {
      g.setClip(0, 0, 240, 320);

      // Options are null after reset, so a paint after a choice or dismissal draws only the box.
      if(this.options == null) {
         return;
      }

      // Uses the TOP|HCENTER anchor, so contentX is the horizontal centre of each option line.
      RandomUtil.drawList(g, this.contentX, this.contentY, this.options, RandomUtil.lineSpacing, this.selectedIndex, 16 | 1);
   }

   /**
    * Creates the instance lazily on first use. Each call hands callbacks to the latest caller's
    * listener.
    */
   public static final MenuScreen getInstance(Listener listener) {
      if(instance == null) {
         instance = new MenuScreen();
      }

      instance.setListener(listener);
      return instance;
   }

   private final void setListener(Listener listener) {
      this.listener = listener;
   }

   private MenuScreen() {
      this.init();
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   private void init() {
   }
}
