/*
 * Shows a paged, four-tab list built from save-state data, and lets the player pick a hero to
 * receive a consumable from the first tab. The value of mode drives both update and paint: 0
 * browses the list, 1 picks a hero, 2 holds the screen while a gained amount floats up, and 100
 * shows a one-line message. loadRecords fills the names, values and descriptions arrays for the
 * current tab, and updatePage copies the current page's rows into pageNames and pageValues. Using
 * an item runs activate, then applyNewItem, which enters mode 1 and calls setupHeroViews; a
 * confirm then runs confirmSelection, applyItem and useItemOnHeroes, which calls showBonus. init
 * must run before update or paint, because it sets gameState.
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

public class HeroSelectPanel implements Screen, IntListener {

	/**
	 * Static, so it is shared by every panel. applyNewItem sets it to true when the selected item
	 * id is 47, and nothing in this class clears it.
	 */
	public static boolean keyObtained = false;

	// menu
	SaveState gameState;
	/**
	 * 0 browse, 1 choose hero, 2 bonus countdown, 100 message shown by paint until the back key is
	 * pressed.
	 */
	private int mode;
	private ScreenManager owner;

	// data
	DataManager database;
	/**
	 * Ranges from 0 to tabNames.length - 1 and wraps at both ends; loadRecords uses it to pick the
	 * loader.
	 */
	private int tab;
	/**
	 * A position inside selectedIndices, not an index into heroes; useItemOnHeroes maps it through
	 * selectedIndices.
	 */
	private int heroIndex;
	private int selectedHeroCount = 0;
	/**
	 * Number of true flags counted by applyNewItem; prevHero and nextHero wrap heroIndex within
	 * it.
	 */
	private int selectedCount;
	private Hero[] heroes;
	/**
	 * Maps each choice position to a hero array index; unused slots hold -1.
	 */
	private int[] selectedIndices;
	/**
	 * Per-hero flags. applyNewItem replaces this array with gameState.getCleared(), so its length
	 * follows that array from then on.
	 */
	boolean[] selected;
	private Dialog dialog;

	// for list paint
	private int itemCount;
	/**
	 * Absolute index into names, values, descriptions and records; pageCursor is the same row's
	 * position within its page.
	 */
	private int selectedIndex;
	private int pageCursor;
	private int itemsPerPage;
	String[] descriptions;
	private int detailX;
	private int detailY;
	private int detailHeight;

	private int listX;
	private int listY;
	private int pageItemCount;
	private int pageCount;
	private int currentPage;
	private String pageLabel;
	private int listHeight;
	private int lineHeight;
	private String[] names;
	private String[] values;
	private String[] tabNames;
	// for paging use
	private String[] pageNames;
	private String[] pageValues;
	/**
	 * Rows of [id, count] filled by the loaders for tabs 0 to 2; the applyNewItem and
	 * useItemOnHeroes paths read them through selectedIndex.
	 */
	byte[][] records;
	// select hero
	private EffectSprite[] heroViews;
	// for portrait and stats
	private int baseX;
	private int baseY;
	private int statX;
	private int statY;
	private int statSpacing;
	private int bonusX;
	private int bonusY;
	private int bonusOffset;// how far the bonus number has risen
	private int bonusAmount;
	private int bonusMode;
	private int bonusColor;
	private int portraitX;
	private int portraitY;
	private int rowHeight;
	private int[][] stats;// hp, mp, sp, max hp, max mp, max sp per hero
	/**
	 * How long the bonus number is shown: showBonus sets flashTimer to 15, and update's mode 2
	 * counts it down.
	 */
	private static int displayFrames = 15;
	private int flashTimer = 0;
	private Animation[] sprites;

	/**
	 * Layout for a fixed 240x320 screen. If lineHeight were 20, 140 / 20 gives 7 rows per page and
	 * detailHeight is 320 - 236 - 5 - 20 = 59.
	 */
	private void initLayout() {
		listX = 48;
		lineHeight = RandomUtil.lineHeight;
		listY = 50;
		listHeight = 140;
		itemsPerPage = listHeight /lineHeight;
		pageNames = new String[itemsPerPage];

		tabNames = GameConfig.tabNames;

		database = DataManager.getInstance();
		detailX = 24;
		detailY = 236;
		detailHeight = 320 - detailY - 5 - RandomUtil.lineHeight;

		selected = new boolean[2];
		heroes = new Hero[2];
		selectedIndices = new int[2];
	}

	/**
	 * Example: with 17 items, 7 per page and selectedIndex 15, currentPage is 3, pageCount is 3
	 * and pageItemCount is 17 % 7 = 3, so rows 14 to 16 are copied. Any page other than the last
	 * shows a full page.
	 */
	private void updatePage() {
		currentPage = selectedIndex / itemsPerPage + 1;
		if (itemCount % itemsPerPage == 0) {
			pageCount = itemCount / itemsPerPage;
			if(itemCount<=0)
				pageCount=1;
			pageItemCount = itemsPerPage;
		} else {
			pageCount = itemCount / itemsPerPage + 1;
			pageItemCount = itemCount % itemsPerPage;
		}
		pageLabel = new StringBuffer().append(currentPage).append("/")
				.append(pageCount).toString();
		if (currentPage == pageCount) {
			pageItemCount = pageItemCount;
		} else {
			pageItemCount = itemsPerPage;
		}
		// An empty list still gets a "1/1" label, because currentPage is 0 / itemsPerPage + 1. It
		// returns before slicing, so the page arrays are left as they were.
		if(itemCount<=0)
			return;
		pageNames = new String[pageItemCount];
		pageValues = new String[pageItemCount];
		int start = (currentPage - 1) * itemsPerPage;
		int end = start + pageItemCount;
		for (int i = start, j = 0; i < end; i++, j++) {
			pageNames[j] = names[i];
			pageValues[j] = values[i];
		}
	}

	/**
	 * Resets the cursor to the top because the new list can be shorter. Tab values outside 0 to 3
	 * load nothing.
	 */
	private void loadRecords() {
		selectedIndex = 0;
		pageCursor = 0;
		switch (tab) {
		case 0:
			loadInventory();
			break;
		case 1:
			loadEquipment();
			break;
		case 2:
			loadMaterials();
			break;
		case 3:
			loadTreasures();
			break;
		}
	}
	/**
	 * Each row of getItemPairs holds an item id and a count; the count becomes the value shown in
	 * the right column.
	 */
	public void loadInventory() {
		records = gameState.getItemPairs();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getItem(records[i][0])
					.getName();
			values[i] = Integer.toString(records[i][1]);
			descriptions[i] = database.getItem(records[i][0])
					.getDescription();
		}
		itemCount = records.length;
	}

	public void loadEquipment() {
		records = gameState.getTallyPairs();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getShopItem(records[i][0])
					.getName();
			values[i] = Integer.toString(records[i][1]);
			descriptions[i] = database.getShopItem(records[i][0])
					.getDescription();
		}
		itemCount = records.length;
	}

	public void loadMaterials() {
		records = gameState.getMaterialPairs();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getMissionThing(records[i][0])
					.getTitle();
			values[i] = Integer.toString(records[i][1]);
			descriptions[i] = database.getMissionThing(records[i][0])
					.getDescription();
		}
		itemCount = records.length;
	}

	/**
	 * The local array shadows the records field, so the records field keeps the previous tab's
	 * rows. Each entry shows a count of "1" and uses the mission content as its description.
	 */
	public void loadTreasures() {
		byte[] records = gameState.getFlagIndices();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getMission(records[i])
					.getTitle();
			values[i] = "1";
			descriptions[i] = database.getMission(records[i])
					.getContent();
		}

		itemCount = records.length;
	}

	/**
	 * Draws the frame with the page label and the tab title. An empty list draws only the
	 * empty-list text and soft keys, then returns before the list, the description and any hero
	 * panel.
	 */
	public final void paint(Graphics g, int gx, int gy) {

		// top
		g.setClip(0, 0, 240, 320);
		RandomUtil.drawFrame(g, true, true, false, "", pageLabel);
		RandomUtil.drawTitle(g, tab, tabNames);
		g.setClip(0, 0, 240, 320);
		if (itemCount <= 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			RandomUtil.drawString(g, GameConfig.emptyListText, 240 / 2, 320 / 2, Graphics.BOTTOM
					| Graphics.HCENTER);
			RandomUtil.drawSoftKeys(g, 21);
			return;
		}
		// draw content
		RandomUtil.drawList(g, listX, listY, pageNames, lineHeight, pageCursor,
				Graphics.LEFT | Graphics.TOP);
		RandomUtil.drawList(g, 240 - listX, listY, pageValues, lineHeight, pageCursor,
				Graphics.RIGHT | Graphics.TOP);

		// The description follows selectedIndex, not pageCursor, so it always matches the
		// highlighted row.
		RandomUtil.drawWrappedText(g, descriptions[selectedIndex], detailX, detailY, lineHeight,
				detailHeight, RandomUtil.charWidth, 0);

		// Modes 1 and 2 both draw the hero panel, so the floating bonus stays visible while mode 2
		// counts down.
		switch (mode) {
		case 1:
			drawHeroes(g);
			break;
		case 2:
			drawHeroes(g);
			break;
		// update has no case for mode 100, so the back key is polled here during painting and
		// returns the screen to mode 1.
		case 100: {
			// item can only be used inside the maze
			Animation.get(111).drawFrame(g, 120, 120,
					6, 0, 0);
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.drawString("\u4e0d\u5728\u8ff7\u5bab\u65e0\u6cd5\u4f7f\u7528", 120, 110,
					Graphics.TOP | Graphics.HCENTER);
			if (GameState.getInstance().isBackPressed()) {
				mode = 1;
			}
		}
			break;
		}
			
		if (dialog != null) {
			dialog.render(g);

		}
		// Soft key set 3 is used only on the inventory tab with no dialog open; every other case
		// uses set 21.
		if(tab==0&&dialog == null)
			RandomUtil.drawSoftKeys(g, 3);
		else
		RandomUtil.drawSoftKeys(g, 21);

	}

	/**
	 * Reloads the heroes and goes back to tab 0 each time the screen is opened. After updatePage,
	 * pageCount is set again to itemCount / itemsPerPage, rounded down.
	 */
	public final void init() {
		tab = 0;
		gameState = SaveState.getInstance();
		heroes = gameState.getUnits();
		loadRecords();
		updatePage();
		itemCount = names.length;
		pageCount = itemCount / itemsPerPage;
		mode = 0;

	}

	/**
	 * In mode 2, flashTimer counts down from 15 to -1, which takes 16 updates, and then the screen
	 * returns to browsing.
	 */
	public final void update() {
		switch (mode) {
		case 0:
			handleMenuInput();
			break;
		case 1:
			handleSelectInput();
			break;
		case 2:
			flashTimer--;
			if (flashTimer < 0) {
				mode = 0;
				flashTimer = 0;
			}
			break;
		}
	}

	/**
	 * Acts only in mode 1 on tab 0. After the item is used and the list reloaded, selectedIndex is
	 * clamped to the new last row: using up the last of 5 entries leaves 4, so the index drops
	 * from 4 to 3.
	 */
	private void confirmSelection(int index) {
		switch (mode) {
		case 1:
			switch (tab) {
			case 0:
				applyItem(index);
				loadInventory();
				selectedIndex = Math.min(selectedIndex, itemCount - 1);
				pageCursor = selectedIndex % itemsPerPage;
				updatePage();
				break;
			}
			break;
		}
	}

	public void onBack() {
		resetMode();
	}

	/**
	 * Checks keys in this order: confirm, back, page up, page down, then direction keys. Each path
	 * clears the keys, so one press acts only once.
	 */
	private final void handleMenuInput() {
		GameState state = GameState.getInstance();
		if (state.isConfirmPressed()) {
			if (itemCount <= 0)
				return;
			activate();
			state.clearKeys();
			return;
		}
		if (state.isBackPressed()) {
			notifyOwner();
			state.clearKeys();
			return;
		}
		// Page up wraps to the last item, not to the same row on the last page: with 17 items and
		// 7 per page, index 3 becomes -4 and then 16.
		if (state.isPageUpPressed()) {
			selectedIndex -= itemsPerPage;
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
			}
			pageCursor = selectedIndex % itemsPerPage;
			updatePage();
			RandomUtil.cursorMoved();
			state.clearKeys();
			return;
		}
		// Page down past the end wraps to the first item: 12 + 7 = 19 is greater than 16, so the
		// index becomes 0.
		if (state.isPageDownPressed()) {
			selectedIndex += itemsPerPage;
			if (selectedIndex > itemCount - 1) {
				selectedIndex = 0;
			}
			pageCursor = selectedIndex % itemsPerPage;
			updatePage();
			RandomUtil.cursorMoved();
			state.clearKeys();
			return;
		}

		int k = state.getKey();
		state.clearKeys();
		// Key codes 1 and 7 move the item cursor. Codes 3 and 5 switch tabs and reload the list
		// from the top.
		switch (k) {
		case 1:
			if (itemCount <= 0)
				return;
			prevItem();
			updatePage();
			RandomUtil.cursorMoved();
			break;
		case 3:
			prevTab();
			RandomUtil.cursorMoved();
			loadRecords();
			updatePage();
			break;
		case 5:
			nextTab();
			RandomUtil.cursorMoved();
			loadRecords();
			updatePage();
			break;
		case 7:
			if (itemCount <= 0)
				return;
			nextItem();
			updatePage();
			RandomUtil.cursorMoved();
			break;
		}

	}

	/**
	 * After a confirm the hero views are rebuilt, so the stat numbers show the values after the
	 * item was used.
	 */
	private final void handleSelectInput() {
		GameState state = GameState.getInstance();
		if (state.isConfirmPressed()) {
			confirmSelection(heroIndex);
			setupHeroViews();
			state.clearKeys();
			return;
		}
		if (state.isBackPressed()) {
			resetMode();
			onBack();
			state.clearKeys();
			return;
		}
		int k = state.getKey();
		state.clearKeys();
		switch (k) {
		case 1:
			prevHero();
			break;
		case 7:
			nextHero();
			break;
		}
	}

	private final void resetMode() {
		mode = 0;
	}

	private final void prevTab() {
		tab--;
		if (tab < 0) {
			tab = tabNames.length - 1;
		}
	}

	private final void nextTab() {
		tab++;
		if (tab > tabNames.length - 1) {
			tab = 0;
		}
	}

	/**
	 * Leaves this screen by popping it from the owning screen manager.
	 */
	private final void notifyOwner() {
		owner.pop();
	}

	// draw hero info and select hero
	private void drawHeroes(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (tab) {
		case 0:
			// draw canvas
			if (selectedHeroCount > 1) {
				RandomUtil.panelAnimation.drawFrame(g, 120,
						120, 22, 0, 0);
			} else {
				RandomUtil.panelAnimation.drawFrame(g, 120, 82,
						23, 0, 0);
			}
			g.setClip(0, 0, 240, 320);
			// draw selection cursor
			if (database
					.getItem(records[selectedIndex][0])
					.getSubType() == 2) {
				RandomUtil.uiSprite.drawFrameAt(g, portraitX,
						portraitY, 11);
				RandomUtil.uiSprite.drawFrameAt(g, portraitX,
						portraitY + rowHeight, 11);
			} else {
				RandomUtil.uiSprite.drawFrameAt(g, portraitX,
						portraitY + heroIndex * rowHeight, 11);
			}

			// stats
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					heroViews[i].draw(g, 0, 0, 0);
					heroViews[i].updateMotion();

					RandomUtil.drawNumber(g, statX, statY + i * rowHeight, stats[i][0],
							stats[i][3], 0, 31, 2);
					RandomUtil.drawNumber(g, statX, statY + i * rowHeight + statSpacing,
							stats[i][1], stats[i][4], 0, 31,
							0);
					RandomUtil.drawNumber(g, statX, statY + i * rowHeight + statSpacing * 2,
							stats[i][2], stats[i][5], 10, 31, 0);
				}
			}
			// bonusAmount becomes positive only through showBonus; applyNewItem resets it to 0 so
			// no stale number is drawn.
			if (bonusAmount > 0 && bonusOffset <= 30) {

				RandomUtil.drawNumber(g, bonusX,
						bonusY - (displayFrames - flashTimer) * 4, -1,
						bonusAmount, bonusMode, 31, bonusColor);
				bonusOffset += (displayFrames - flashTimer) * 4;
			}

			break;
		}
	}

	public HeroSelectPanel(ScreenManager owner) {
		this.owner = owner;
		initLayout();
	}

	public void prevItem() {
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = itemCount - 1;
		}
		pageCursor = selectedIndex % itemsPerPage;
	}

	public void nextItem() {
		selectedIndex++;
		if (selectedIndex >= itemCount) {
			selectedIndex = 0;
		}
		pageCursor = selectedIndex % itemsPerPage;
	}

	/**
	 * targetX values from 39 to 51 jump to 52 with the pair (4, 57), and values from 34 to 37 jump
	 * to 38 with (4, 14). Any other value shows the mode 100 message and does not change the
	 * scene.
	 */
	private void applyEnhance() {
		int prevChapter = 0;
		int chapter = 0;
		if (SaveState.getInstance().targetX > 38
				&& SaveState.getInstance().targetX < 52) {
			SaveState.getInstance().targetX = 52;
			prevChapter = 4;
			chapter = 57;
		} else if (SaveState.getInstance().targetX >= 34
				&& SaveState.getInstance().targetX < 38) {
			SaveState.getInstance().targetX = 38;
			prevChapter = 4;
			chapter = 14;
		} else {
			mode = 100;
			return;
		}
		GameState.getCurrentScene()
				.changeScene(SaveState.getInstance().targetX, prevChapter, chapter);
	}

	/**
	 * Tab 0 starts using an item. Tab 3 acts only when SaveState.hasBonus is set and the entry
	 * under the cursor equals a fixed name. Tabs 1 and 2 do nothing.
	 */
	public void activate() {
		switch (tab) {
		case 0:
			applyNewItem();
			break;
		case 3:
			if (SaveState.hasBonus) {
				if(pageNames[pageCursor].compareTo("\u5f15\u8def\u8702")==0){
				applyEnhance();}
			}
			break;
		}
	}

	/**
	 * Item 47 opens screen 25 and still goes on. Items of subtype 0 return before hero selection.
	 * Example: selected {false, true} gives selectedIndices {1, -1} and selectedCount 1.
	 */
	private void applyNewItem() {
		if (records[selectedIndex][0] == 47) {
			GameState.getInstance().showScreen(25);
			keyObtained = true;

		}
		if (database.getItem(records[selectedIndex][0])
				.getSubType()==0)
			return;
		// select hero
		int choiceCount = 0;
		selected = gameState.getCleared();
		// initialize
		for (int i = 0; i < selectedIndices.length; i++) {
			selectedIndices[i] = -1;
		}
		selectedCount = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (selected[i]) {
				selectedIndices[selectedCount] = i;
				selectedCount++;
			}
		}
		String[] heroNames = new String[selectedCount];
		for (int i = 0; i < heroes.length; i++) {
			if (selected[i]) {
				heroNames[choiceCount] = heroes[i].getName();
				choiceCount++;
			}
		}
		mode = 1;
		setupHeroViews();
		bonusAmount = 0;

	}

	public void prevHero() {
		heroIndex--;
		if (heroIndex < 0) {
			heroIndex = selectedCount - 1;
		}
	}

	public void nextHero() {
		heroIndex++;
		if (heroIndex > selectedCount - 1) {
			heroIndex = 0;
		}
	}

	/**
	 * flashTimer becomes positive only when showBonus ran, so mode 2 starts only if some stat
	 * changed.
	 */
	public void applyItem(int itemIndex) {
		if (records == null) {
			return;
		}
		if (records.length == 0) {
			return;
		}

		switch (tab) {
		case 0:
			useItemOnHeroes();
			
			loadInventory();
			if (flashTimer > 0) {
				mode = 2;
			}
			break;
		}
	}

	/**
	 * Item 48 shows a dialog, sets itemTimer to 10 * 60 = 600 and counts as having an effect.
	 * Subtype 2 affects every selected hero; any other subtype affects only
	 * selectedIndices[heroIndex]. The hero's gold acts as a third gauge with a maximum of 100. One
	 * item is removed per use, however many heroes gained, and none is removed when nothing
	 * changed.
	 */
	public void useItemOnHeroes() {
		int selectType = database.getItem(records[selectedIndex][0])
				.getSubType();
		boolean hasEffect = false;
		if(records[selectedIndex][0] == 48){
			dialog=Dialog.getInstance(this);
			dialog.showMessage(GameConfig.itemUsedText);
			hasEffect = true;
			gameState.itemTimer=10*60;
		}
		
		int hpBase = database.getItem(records[selectedIndex][0])
				.getHp();
		int mpBase = database.getItem(records[selectedIndex][0])
				.getMp();
		int spBase = database.getItem(records[selectedIndex][0])
				.getRage();

		int maxHp = 0;
		int maxMp = 0;
		int maxSp = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (selectType != 2) {
				if (i != selectedIndices[heroIndex]) {
					continue;
				}
			} else if (!selected[i]) {
				continue;
			}
			maxHp = heroes[i].getStats()[4];
			maxMp = heroes[i].getStats()[6];
			maxSp = 100;

			int currentHp = heroes[i].getHp();
			int currentMp = heroes[i].getMp();
			int currentSp = heroes[i].getGold();

			// values up to 10 are tenths of the maximum
			int hp = hpBase > 10 ? hpBase : maxHp * hpBase / 10;
			// Example: mpBase 3 with maxMp 120 gives 36; mpBase 40 gives a flat 40.
			int mp = mpBase > 10 ? mpBase : maxMp * mpBase / 10;
			int sp = spBase > 10 ? spBase : maxSp * spBase / 10;

			// A full gauge or a zero amount is skipped. The gain is capped: HP 200 + 75 with a
			// maximum of 250 is set to 250, and the bonus shown is 50.
			if (currentHp != maxHp && hp != 0) {
				heroes[i].setHp(Math.min(maxHp, currentHp
						+ hp));
				hasEffect = true;
				showBonus(Math.min(maxHp - currentHp, hp),
						2, 0, 0);
			}

			if (currentMp != maxMp && mp != 0) {
				heroes[i].setMp(Math.min(maxMp, currentMp
						+ mp));
				hasEffect = true;
				// Each call to showBonus replaces the displayed amount, so the last gauge that
				// changed is the one shown. Its offset is added to bonusY and builds up until
				// setupHeroViews resets bonusY.
				showBonus(Math.min(maxMp - currentMp, mp),
						0, 0, 1);

			}

			if (currentSp != maxSp && sp != 0) {
				heroes[i].setGold(Math.min(maxSp, currentSp
						+ sp));
				hasEffect = true;
				showBonus(Math.min(maxSp - currentSp, sp),
						2, 10, 2);
			}

		}
		if (hasEffect) {
			// remove one item
			gameState.removeItems(records[selectedIndex][0], 1);
		}
	}

	/**
	 * Creates one view per flag, loading animation i when it is not cached. Selected heroes are
	 * stacked 65 pixels apart starting at y = 100, with coordinates scaled by 1024 through the
	 * left shift. The stats are a snapshot from the save state, so it must be called again after
	 * any change.
	 */
	private void setupHeroViews() {
		selectedHeroCount = 0;
		// Keeps heroIndex within range when fewer heroes can be chosen now.
		heroIndex = Math.min(heroIndex, selectedCount - 1);
		int length = selected.length;
		heroViews = new EffectSprite[length];
		sprites = new Animation[length];
		for (int i = 0; i < length; i++) {
			sprites[i] = Animation.get(i);
			if (sprites[i] == null) {
				sprites[i] = Animation.load(i, 2);
			}
			heroViews[i] = new EffectSprite(i, sprites[i]);
		}
		baseX = 90;
		baseY = 100;
		// hero position and size
		portraitX = baseX - 40;
		portraitY = baseY - 30;
		int mapY = baseY;
		rowHeight = 63 + 2;
		statSpacing = 18;
		statX = baseX + 90;
		statY = 52;
		bonusX = statX + 30;
		if (heroIndex > 0) {
			bonusY = statY + rowHeight;
		} else {
			bonusY = statY;
		}
		bonusOffset = 0;

		stats = new int[length][6];
		// set up hero info and positions
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				Hero hero;
				hero = gameState.getUnit(i);
				stats[i][0] = hero.getHp();
				stats[i][1] = hero.getMp();
				stats[i][2] = hero.getGold();
				stats[i][3] = hero.stats[4];
				stats[i][4] = hero.stats[6];
				stats[i][5] = 100;
				heroViews[i].setPositionState(baseX << 10,
						mapY << 10,
						-2147483640);
				heroViews[i].loop = true;
				mapY = mapY + rowHeight;
				selectedHeroCount++;
			}
		}
		// The second view switches to palette 1 when the first save value exceeds 50.
		if (heroViews[1] != null && SaveState.getInstance().getValues()[0] > 50) {
			heroViews[1].paletteIndex = 1;
		}
	}

	/**
	 * Restarts the countdown from 15, so drawHeroes shows the new number from the bottom of its
	 * rise.
	 */
	private void showBonus(int amount, int color, int mode, int offset) {
		flashTimer = displayFrames;
		bonusAmount = amount;
		bonusColor = color;

		bonusMode = mode;

		bonusY += offset * rowHeight;
	}

	/**
	 * Any callback from the dialog closes it, which brings back soft key set 3 on the inventory
	 * tab.
	 */
	public void onStep(int state) {
		if (dialog != null) {
			dialog=null;
		}
	
	}

}
