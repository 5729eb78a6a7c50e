package com.obvilio.other;

import com.obvilio.db.Database;
import com.obvilio.engine.Animation;
import com.obvilio.game.Game;
import com.obvilio.game.GameData;
import com.obvilio.game.Hero;
import com.obvilio.game.HeroView;
import com.obvilio.game.Texts;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.MessageDialog;
import com.obvilio.util.UiUtil;

import javax.microedition.lcdui.Graphics;

public class HeroSelectPanel implements Panel, DialogListener {

	public static boolean keyObtained = false;

	// menu
	GameData gameState;
	private int mode;
	private PanelHost owner;

	// data
	Database database;
	private int tab;
	private int heroIndex;
	private int selectedHeroCount = 0;
	private int selectedCount;
	private Hero[] heroes;
	private int[] selectedIndices;
	boolean[] selected;
	private MessageDialog dialog;

	// for list paint
	private int itemCount;
	private int selectedIndex;
	private int pageCursor;
	private int itemsPerPage;
	String[] descriptions;
	private int detailX;
	private int detailY;
	private int detailWidth;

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
	byte[][] records;
	// select hero
	private HeroView[] heroViews;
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
	private static int displayFrames = 15;
	private int flashTimer = 0;
	private Animation[] sprites;

	private void initLayout() {
		listX = 48;
		lineHeight = UiUtil.fontHeight;
		listY = 50;
		listHeight = 140;
		itemsPerPage = listHeight /lineHeight;
		pageNames = new String[itemsPerPage];

		tabNames = Texts.tabNames;

		database = Database.getInstance();
		detailX = 24;
		detailY = 236;
		detailWidth = 320 - detailY - 5 - UiUtil.softKeyBarHeight;

		selected = new boolean[2];
		heroes = new Hero[2];
		selectedIndices = new int[2];
	}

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

	private void loadRecords() {
		selectedIndex = 0;
		pageCursor = 0;
		switch (tab) {
		case 0:
			loadInventory();
			break;
		case 1:
			loadStore();
			break;
		case 2:
			loadQuests();
			break;
		case 3:
			loadMaterials();
			break;
		}
	}
	public void loadInventory() {
		records = gameState.getItemRecords();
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

	public void loadStore() {
		records = gameState.getStoreRecords();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getStoreEntry(records[i][0])
					.getName();
			values[i] = Integer.toString(records[i][1]);
			descriptions[i] = database.getStoreEntry(records[i][0])
					.getDescription();
		}
		itemCount = records.length;
	}

	public void loadQuests() {
		records = gameState.getQuestRecords();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getQuest(records[i][0])
					.getName();
			values[i] = Integer.toString(records[i][1]);
			descriptions[i] = database.getQuest(records[i][0])
					.getDescription();
		}
		itemCount = records.length;
	}

	public void loadMaterials() {
		byte[] records = gameState.getMaterials();
		names = new String[records.length];
		values = new String[records.length];
		descriptions = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			names[i] = database.getMaterial(records[i])
					.getName();
			values[i] = "1";
			descriptions[i] = database.getMaterial(records[i])
					.getDescription();
		}

		itemCount = records.length;
	}

	public final void paint(Graphics g, int gx, int gy) {

		// top
		g.setClip(0, 0, 240, 320);
		UiUtil.drawHeader(g, true, true, false, "", pageLabel);
		UiUtil.drawTabs(g, tab, tabNames);
		g.setClip(0, 0, 240, 320);
		if (itemCount <= 0) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			UiUtil.drawText(g, Texts.emptyListText, 240 / 2, 320 / 2, Graphics.BOTTOM
					| Graphics.HCENTER);
			UiUtil.drawSoftKeys(g, 21);
			return;
		}
		// draw content
		UiUtil.drawList(g, listX, listY, pageNames, lineHeight, pageCursor,
				Graphics.LEFT | Graphics.TOP);
		UiUtil.drawList(g, 240 - listX, listY, pageValues, lineHeight, pageCursor,
				Graphics.RIGHT | Graphics.TOP);

		UiUtil.drawWrappedText(g, descriptions[selectedIndex], detailX, detailY, lineHeight,
				detailWidth, UiUtil.textColor, 0);

		switch (mode) {
		case 1:
			drawHeroes(g);
			break;
		case 2:
			drawHeroes(g);
			break;
		case 100: {
			// item can only be used inside the maze
			Animation.get(111).draw(g, 120, 120,
					6, 0, 0);
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.drawString("\u4e0d\u5728\u8ff7\u5bab\u65e0\u6cd5\u4f7f\u7528", 120, 110,
					Graphics.TOP | Graphics.HCENTER);
			if (Game.getInstance().isBackPressed()) {
				mode = 1;
			}
		}
			break;
		}
			
		if (dialog != null) {
			dialog.paint(g);

		}
		if(tab==0&&dialog == null)
			UiUtil.drawSoftKeys(g, 2);
		else
		UiUtil.drawSoftKeys(g, 21);

	}

	public final void init() {
		tab = 0;
		gameState = GameData.getInstance();
		heroes = gameState.getHeroes();
		loadRecords();
		updatePage();
		itemCount = names.length;
		pageCount = itemCount / itemsPerPage;
		mode = 0;

	}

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

	private final void handleMenuInput() {
		Game state = Game.getInstance();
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
		if (state.isPageUpPressed()) {
			selectedIndex -= itemsPerPage;
			if (selectedIndex < 0) {
				selectedIndex = itemCount - 1;
			}
			pageCursor = selectedIndex % itemsPerPage;
			updatePage();
			UiUtil.playCursorSound();
			state.clearKeys();
			return;
		}
		if (state.isPageDownPressed()) {
			selectedIndex += itemsPerPage;
			if (selectedIndex > itemCount - 1) {
				selectedIndex = 0;
			}
			pageCursor = selectedIndex % itemsPerPage;
			updatePage();
			UiUtil.playCursorSound();
			state.clearKeys();
			return;
		}

		int k = state.getKey();
		state.clearKeys();
		switch (k) {
		case 1:
			if (itemCount <= 0)
				return;
			prevItem();
			updatePage();
			UiUtil.playCursorSound();
			break;
		case 3:
			prevTab();
			UiUtil.playCursorSound();
			loadRecords();
			updatePage();
			break;
		case 5:
			nextTab();
			UiUtil.playCursorSound();
			loadRecords();
			updatePage();
			break;
		case 7:
			if (itemCount <= 0)
				return;
			nextItem();
			updatePage();
			UiUtil.playCursorSound();
			break;
		}

	}

	private final void handleSelectInput() {
		Game state = Game.getInstance();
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

	private final void notifyOwner() {
		owner.closePanel();
	}

	// draw hero info and select hero
	private void drawHeroes(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (tab) {
		case 0:
			// draw canvas
			if (selectedHeroCount > 1) {
				UiUtil.panelFrame.draw(g, 120,
						120, 22, 0, 0);
			} else {
				UiUtil.panelFrame.draw(g, 120, 82,
						23, 0, 0);
			}
			g.setClip(0, 0, 240, 320);
			// draw selection cursor
			if (database
					.getItem(records[selectedIndex][0])
					.getTargetType() == 2) {
				UiUtil.cursor.drawFrame(g, portraitX,
						portraitY, 11);
				UiUtil.cursor.drawFrame(g, portraitX,
						portraitY + rowHeight, 11);
			} else {
				UiUtil.cursor.drawFrame(g, portraitX,
						portraitY + heroIndex * rowHeight, 11);
			}

			// stats
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					heroViews[i].draw(g, 0, 0, 0);
					heroViews[i].nextFrame();

					UiUtil.drawGauge(g, statX, statY + i * rowHeight, stats[i][0],
							stats[i][3], 0, 31, 2);
					UiUtil.drawGauge(g, statX, statY + i * rowHeight + statSpacing,
							stats[i][1], stats[i][4], 0, 31,
							0);
					UiUtil.drawGauge(g, statX, statY + i * rowHeight + statSpacing * 2,
							stats[i][2], stats[i][5], 10, 31, 0);
				}
			}
			if (bonusAmount > 0 && bonusOffset <= 30) {

				UiUtil.drawGauge(g, bonusX,
						bonusY - (displayFrames - flashTimer) * 4, -1,
						bonusAmount, bonusMode, 31, bonusColor);
				bonusOffset += (displayFrames - flashTimer) * 4;
			}

			break;
		}
	}

	public HeroSelectPanel(PanelHost owner) {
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

	private void applyEnhance() {
		int prevChapter = 0;
		int chapter = 0;
		if (GameData.getInstance().mapId > 38
				&& GameData.getInstance().mapId < 52) {
			GameData.getInstance().mapId = 52;
			prevChapter = 4;
			chapter = 57;
		} else if (GameData.getInstance().mapId >= 34
				&& GameData.getInstance().mapId < 38) {
			GameData.getInstance().mapId = 38;
			prevChapter = 4;
			chapter = 14;
		} else {
			mode = 100;
			return;
		}
		Game.getInstance().getMap()
				.teleport(GameData.getInstance().mapId, prevChapter, chapter);
	}

	public void activate() {
		switch (tab) {
		case 0:
			applyNewItem();
			break;
		case 3:
			if (GameData.inMaze) {
				if(pageNames[pageCursor].compareTo("\u5f15\u8def\u8702")==0){
				applyEnhance();}
			}
			break;
		}
	}

	private void applyNewItem() {
		if (records[selectedIndex][0] == 47) {
			Game.getInstance().triggerEvent(25);
			keyObtained = true;

		}
		if (database.getItem(records[selectedIndex][0])
				.getTargetType()==0)
			return;
		// select hero
		int choiceCount = 0;
		selected = gameState.getPartyFlags();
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
		String[] n = new String[selectedCount];
		for (int i = 0; i < heroes.length; i++) {
			if (selected[i]) {
				n[choiceCount] = heroes[i].getName();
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

	public void useItemOnHeroes() {
		int selectType = database.getItem(records[selectedIndex][0])
				.getTargetType();
		boolean hasEffect = false;
		if(records[selectedIndex][0] == 48){
			dialog=MessageDialog.create(this);
			dialog.setMessage(Texts.itemUsedText);
			hasEffect = true;
			gameState.itemEffectTimer=10*60;
		}
		
		int hp = database.getItem(records[selectedIndex][0])
				.getHpValue();
		int mp = database.getItem(records[selectedIndex][0])
				.getMpValue();
		int sp = database.getItem(records[selectedIndex][0])
				.getSpValue();

		int maxHp = 0;
		int maxMp = 0;
		int maxSp = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (selectType != 2) {
				if (i != heroIndex) {
					continue;
				}
			}
			maxHp = heroes[i].getAttributes()[4];
			maxMp = heroes[i].getAttributes()[6];
			maxSp = 100;

			int currentHp = heroes[i].getHp();
			int currentMp = heroes[i].getMp();
			int currentSp = heroes[i].getSp();

			// values up to 10 are tenths of the maximum
			hp = hp > 10 ? hp : maxHp * hp / 10;
			mp = mp > 10 ? mp : maxMp * mp / 10;
			sp = sp > 10 ? sp : maxSp * sp / 10;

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
				showBonus(Math.min(maxMp - currentMp, mp),
						0, 0, 1);

			}

			if (currentSp != maxSp && sp != 0) {
				heroes[i].setSp(Math.min(maxSp, currentSp
						+ sp));
				hasEffect = true;
				showBonus(Math.min(maxSp - currentSp, sp),
						2, 10, 2);
			}

		}
		if (hasEffect) {
			// remove one item
			gameState.removeItem(records[selectedIndex][0], 1);
		}
	}

	private void setupHeroViews() {
		selectedHeroCount = 0;
		heroIndex = Math.min(heroIndex, selectedCount - 1);
		int length = selected.length;
		heroViews = new HeroView[length];
		sprites = new Animation[length];
		for (int i = 0; i < length; i++) {
			sprites[i] = Animation.get(i);
			if (sprites[i] == null) {
				sprites[i] = Animation.load(i, 2);
			}
			heroViews[i] = new HeroView(i, sprites[i]);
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
				hero = gameState.getHero(i);
				stats[i][0] = hero.getHp();
				stats[i][1] = hero.getMp();
				stats[i][2] = hero.getSp();
				stats[i][3] = hero.attributes[4];
				stats[i][4] = hero.attributes[6];
				stats[i][5] = 100;
				heroViews[i].setPosition(baseX << 10,
						mapY << 10,
						-2147483640);
				heroViews[i].loop = true;
				mapY = mapY + rowHeight;
				selectedHeroCount++;
			}
		}
		if (heroViews[1] != null && UiUtil.gameProgress > 50) {
			heroViews[1].paletteIndex = 1;
		}
	}

	private void showBonus(int amount, int color, int mode, int offset) {
		flashTimer = displayFrames;
		bonusAmount = amount;
		bonusColor = color;

		bonusMode = mode;

		bonusY += offset * rowHeight;
	}

	public void onStep(int state) {
		if (dialog != null) {
			dialog=null;
		}
	
	}

}
