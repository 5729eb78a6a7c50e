/*
 * Runs the game's front-end screens: the logo sequence, sound prompt, intro cutscene, main menu,
 * help and about pages, confirm dialogs, a value editor, the city menu with its animated backdrop,
 * and the save/load slot screen. The host calls paint once per frame, and paint dispatches on the
 * screen field, so each paint method draws its screen and also reads and clears the host's keys in
 * the same call. Screens change by assigning screen directly, through setScreen, or through
 * host.showScreen and host.mode. Static fields (the image arrays, the per-city fresh flags and the
 * editor values) outlive any one instance, while the slot screen and city menu keep their cursors
 * and modes in instance fields. Popups and dialogs created here are handed this object and call
 * back into onChoice, onDismiss or onStep.
 */
package com.obvilio.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.effect.SparkleEffect;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.other.EquipItemList;
import com.obvilio.other.ExchangeItemList;
import com.obvilio.other.HeroSelectPanel;
import com.obvilio.other.InventoryItemMenu;
import com.obvilio.other.ItemListModel;
import com.obvilio.other.ItemModel;
import com.obvilio.other.MaterialItemList;
import com.obvilio.other.ProductItemList;
import com.obvilio.other.ShopItemMenu;
import com.obvilio.other.ShopItemModel;
import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;

public class GameScreen implements IntListener, Listener {
	/**
	 * Main-menu entry, an index into menuIcons; paintMainMenu wraps it to stay within 0..7.
	 */
	private int selectedIndex;

	private int animTick;

	/**
	 * Step of the logo sequence in paintLogo, from 0 to 5; steps 1 and 2 advance after 1700 ms,
	 * the others on the next frame.
	 */
	private int stage;

	/**
	 * Selects which paint method paint() runs; a value with no case in that switch draws nothing.
	 */
	private int screen;

	/**
	 * Screen restored when Back is pressed in sound options, help and about; set to 2 when they
	 * are opened from the main menu.
	 */
	public int returnScreen;

	private GameState host;

	/**
	 * Frame ids in menuSprite, one per main-menu entry; the order must match the cases of
	 * onMenuSelect.
	 */
	private static final int[] menuIcons = { 10, 11, 15, 25, 24, 13, 14, 12 };

	/**
	 * Both timestamps are in milliseconds from System.currentTimeMillis and time the logo steps.
	 */
	private long now;

	private long stageStart;

	/**
	 * paintLogo loads only slots 0 and 2 and nulls each after it has been shown.
	 */
	private static Image[] logoImages = new Image[5];

	/**
	 * Slots 2 and 3 hold the intro backdrops; imageIndex picks which one paintScene draws.
	 */
	public static Image[] gameImages = new Image[8];

	public static Image[] bgImages = new Image[5];

	/**
	 * One flag per city; true means the next entry resets the backdrop animations and plays the
	 * scroll-in, and enterCity clears it.
	 */
	private static boolean[] cityFresh = new boolean[GameConfig.cityNames.length];

	/**
	 * Left edge of the volume track, chosen so that the track is centred on x = 120.
	 */
	private int sliderX;

	/**
	 * Volume from 0 to 80, changed in steps of 20 and passed to RandomUtil.setVolume.
	 */
	private int sliderValue;

	/**
	 * Knob offset in pixels from sliderX; each 20-step of volume moves it by a quarter of
	 * sliderRange.
	 */
	private int sliderPos;

	/**
	 * Track width minus knob width, so a sliderPos of sliderRange puts the knob flush with the
	 * right end.
	 */
	private int sliderRange;

	private int textX;

	private int textY;

	private int textHeight;

	private String[] menuTexts;

	/**
	 * Filled by DataReader.loadText: the help and about pages advance pageOffset by [1], show the
	 * page counter only when [0] exceeds [1], print [2] as the page count and pass [3] and [4] to
	 * drawPage.
	 */
	private static int[] loadState = new int[5];

	/**
	 * Start of the visible page in pageText, always a multiple of loadState[1].
	 */
	private int pageOffset;

	private String pageText;

	public int counter;

	/**
	 * Countdown for the current intro phase, decremented once per paintIntro frame.
	 */
	private int introTimer = -1;

	/**
	 * Intro state from -2 to 7; phase 7 leaves for the main menu.
	 */
	private int introPhase = 0;

	/**
	 * Backdrop index into gameImages; 0 means paintScene draws only a black screen.
	 */
	private int imageIndex;

	/**
	 * When true, paintScene covers the screen with RandomUtil.drawOverlay.
	 */
	private boolean overlayOn;

	EffectSprite[] sprites = new EffectSprite[7];

	/**
	 * Draw position of the backdrop image, anchored at its top-left corner.
	 */
	private int spriteX;

	private int spriteY;

	/**
	 * Pool of up to 20 moving effects; a null slot is free and spawnEffect fills the first free
	 * one.
	 */
	protected EffectSprite[] effects = new EffectSprite[20];

	/**
	 * Frames each effect has been updated; updateEffects frees the effect once this reaches 70.
	 */
	protected int[] effectAge = new int[20];

	private int namesX;

	private int namesY;

	private int titlesX;

	private int titlesY;

	/**
	 * Frames since the credits roll began; rollEnd plus 10 ends it.
	 */
	private int rollTick;

	private int rollEnd;

	/**
	 * Row labels for the value editor; menuValues holds one number per row in the same order.
	 */
	private static String[] menuLabels = { "\u602a\u7269\u89e6\u53d1\u6218\u6597", "\u573a\u666f\u5207\u6362",
			"\u573a\u666f\u4e2d\u7684\u4e3b\u89d2\u63a7\u5236", "\u6218\u6597\u4e2d\u4e3b\u89d2\u63a7\u5236",
			"\u5267\u60c5\u4e4b\u4fee\u6539", "\u4e3b\u89d2\u7b49\u7ea7", "\u4e3b\u89d2\u7ecf\u9a8c",
			"\u4eba\u6c11\u5e01" };

	public static int[] menuValues = new int[menuLabels.length];

	/**
	 * The value editor sets this false, and inputDone true, when it is left with every value still
	 * zero.
	 */
	public static boolean inputPending;

	public static boolean inputDone;

	private int menuCursor;

	/**
	 * 0 makes the next digit append to the row's value, 1 makes it replace it; inputDigit flips it
	 * after each digit.
	 */
	private int digitMode;

	private int menuTextX;

	private int menuTextY;

	/**
	 * City entry phase: 0 scrolls the backdrop, 1 slides the menu panel down, 2 takes input.
	 */
	public int scrollState;

	public Image cityImage;

	/**
	 * Horizontal position of the city backdrop, 0 or -240 at rest; the scroll-in moves it 6 px per
	 * frame.
	 */
	public int scrollX;

	/**
	 * How far above its resting place the city panel is drawn; it counts from 100 to 0 in steps of
	 * 5.
	 */
	public int panelSlide;

	public int cityIndex;

	public int itemCursor;

	/**
	 * City menu level: 0 lists the city's exits, 1 lists the entries of the chosen exit, 2 lists
	 * the counters of a shop.
	 */
	public int itemMode;

	public String cityName;

	public String[] itemNames;

	/**
	 * Each row holds the three ints that handleCityInput passes to changeScene for the matching
	 * entry.
	 */
	public int[][] itemTargets;

	// 城中当前商店（GameConfig.shopTitles 的下标）
	private int shopTitle;

	public Dialog dialog;

	/**
	 * Part slot passed to loadImage; -1 loads the base image with no part patched in.
	 */
	public int cityImageId;

	/**
	 * The slot-screen layout fields below are computed once in initFields from the 240x320 screen.
	 */
	private int slotWidth;

	private int slotY;

	private int rowX;

	private int rowY;

	private int sideWidth;

	private int slotBaseY;

	private int slotSpacing;

	private int rowHeight;

	/**
	 * Per save slot, the party flags read from its preview; slotUsed says whether the slot holds a
	 * save at all.
	 */
	private boolean[][] slotFlags;

	private boolean[] slotUsed;

	/**
	 * One sprite per party member per slot, placed by loadSlots and animated by paintSlotRows.
	 */
	private EffectSprite[][] slotSprites;

	private Animation[][] slotEngine;

	SaveState backend;

	/**
	 * 0 while choosing a slot, 1 while the yes/no popup is open; up, down and confirm act on the
	 * popup only in state 1.
	 */
	private int optionState;

	/**
	 * 0 when the slot screen loads a save, 1 when it writes one.
	 */
	private int menuKind = 0;

	MenuScreen listMenu;

	private String[] optionTexts;

	/**
	 * Highlighted save slot, 0 or 1, wrapping in both directions.
	 */
	private int optionCursor = 0;

	private int[] slotHours = new int[2];

	private int[] slotMinutes = new int[2];

	/**
	 * The animation fields from here on start with the same values that resetAnim restores; a
	 * change to one must be made in both places.
	 */
	private int waveFrame = 0;

	private int waveFrame2 = 3;

	private int waveFrame3 = 0;

	private int petalFrame = 0;

	private int petalFrame2 = 0;

	private int petalFrame3 = 0;

	private int petalFrame4 = 0;

	private int petalFrame5 = 0;

	private int cloudFrame = 0;

	/**
	 * Frames since each walker in paintSprites last turned round.
	 */
	private int swingTickA = 0;

	private int swingTickC = 0;

	private int cloudTimer = 0;

	private int cloudRestTick = 0;

	/**
	 * Direction of each walker, -1 or 1; it flips at every turn.
	 */
	private int swingSpeedA = -1;

	private int swingSpeedB = -1;

	private int swingSpeedC = 1;

	/**
	 * 0 or Integer.MIN_VALUE, OR'ed into the frame slot so the walker is drawn mirrored on
	 * alternate legs.
	 */
	private int swingPhaseA = 0;

	private int swingPhaseB = Integer.MIN_VALUE;

	private int swingPhaseC = 0;

	/**
	 * Distance each walker had covered when it last turned, so its position stays continuous
	 * across the turn.
	 */
	private int swingOffA = 0;

	private int swingOffB = 0;

	private int swingOffC = 0;

	private int cloudOffX = 0;

	private int cloudOffY = 0;

	private int swingTickB = 0;

	private int scrollCount = 0;

	private int overlayTick = 0;

	private int overlayTimer = 0;

	private int scrollSpeedA = -1;

	private int scrollSpeedB = 5;

	private int scrollSpeedC = 0;

	private int tick = 0;

	/**
	 * Start positions of the two drifting weather animations in paintWeather, in backdrop pixels.
	 */
	private int fieldX1 = 480;

	private int fieldY1 = 160;

	private int fieldX2 = 500;

	private int fieldY2 = 180;

	/**
	 * The third weather animation starts at (0, 160) and is put back there by resetCloud.
	 */
	private int overlayX = 0;

	private int lineY = 160;

	private int cloudDirX = -1;

	private int cloudDirY = -1;

	private int cloudState = 0;

	/**
	 * Created on the first frame city 2 is shown and kept for later visits; update() moves it with
	 * the backdrop.
	 */
	private SparkleEffect sparkle;

	/**
	 * The stage and screen start at 0 so that the first paint runs the logo sequence; initFields
	 * computes the slot-screen layout.
	 */
	public GameScreen(GameState host) {
		this.host = host;

		this.stage = 0;

		this.screen = 0;

		initFields();
	}

	/**
	 * Asks whether to go back to the main menu: confirm stops the music and shows the main menu,
	 * Back sets host.mode to 3.
	 */
	private void paintExitDialog(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(16442677);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(14219722);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 120, 160, 17,
				11878689, 16777215);

		String leftLabel;

		String rightLabel;

		int bottomY = 312;

		int shadow = 0;

		int textColor = 16771377;

		// Layout 0 puts dialogTexts[3] at the left soft key and dialogTexts[4] at the right; any
		// other value swaps them.
		if (host.getSoftKeyLayout() == 0) {
			leftLabel = GameConfig.dialogTexts[3];

			rightLabel = GameConfig.dialogTexts[4];

		} else {
			leftLabel = GameConfig.dialogTexts[4];

			rightLabel = GameConfig.dialogTexts[3];

		}

		// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two labels sit in the bottom
		// corners at y = 312.
		RandomUtil.drawBorderedString(graphics, leftLabel, 10, bottomY, 36, shadow, textColor);

		RandomUtil.drawBorderedString(graphics, rightLabel, 230, bottomY, 40, shadow, textColor);

		boolean handled = false;

		if (host.isConfirmPressed()) {
			RandomUtil.stopMusic();

			showMainMenu();

			handled = true;

		} else if (host.isBackPressed()) {
			if (screen == 26)

				host.mode = 3;
			else

				host.mode = 3;

			handled = true;

		}

		// Clearing the keys keeps the same press from being read again by whichever screen is
		// shown next frame.
		if (handled) {
			host.clearKeys();

			host.clearKeys();

		}

	}

	/**
	 * Screen 25 also runs updateSlotScreen after drawing, the only case that splits drawing and
	 * input into two calls.
	 */
	public final void paint(Graphics graphics) {
		switch (screen) {
		case 0:

			paintLogo(graphics);

			break;

		case 1:

			paintSplash(graphics);

			break;

		case 2:

			paintMainMenu(graphics);

			break;

		case 4:

			paintMap(graphics);

			break;

		case 5:

			paintContinueDialog(graphics);

			break;

		case 7:

			paintMapEntry(graphics);

			break;

		case 8:

			paintCreditsRoll(graphics);

			break;

		case 9:

			paintChapterEndDialog(graphics);

			break;

		case 10:

			paintHelp(graphics);

			break;

		case 11:

			paintAbout(graphics);

			break;

		case 14:

			paintSoundPrompt(graphics);

			break;

		case 15:

			paintIntro(graphics);

			break;

		case 17:

		case 26:

			paintConfirmDialog(graphics);

			break;

		case 18:

			paintEmpty(graphics);

			break;

		case 20:

			paintValueEditor(graphics);

			break;

		case 21:

			paintCity(graphics);

			break;

		case 24:

			paintSoundOptions(graphics);

			break;

		case 25:

			paintSlotScreen(graphics);

			updateSlotScreen();

			break;

		case 27:

			paintExitDialog(graphics);

			break;

		case 202:

			paintConnectDialog(graphics);

			break;

		}

	}

	/**
	 * Reads the current volume and turns it into a knob offset, e.g. with a track of 100 px and a
	 * knob of 20 px the range is 80, and volume 60 gives sliderPos 60.
	 */
	public void initLayout() {
		sliderX = 120 - RandomUtil.uiSprite.partWidth(41) / 2;

		sliderValue = RandomUtil.getVolume();

		sliderRange = RandomUtil.uiSprite.partWidth(41) - RandomUtil.uiSprite.partWidth(3);

		sliderPos = sliderRange * sliderValue / 80;

		textX = 24;

		textY = 236;

		// Leaves 5 px below the text at the bottom of the 320 px screen, so with textY 236 the
		// text area is 79 px high.
		textHeight = 320 - textY - 5;

		menuTexts = new String[] { "\u58f0\u97f3" };

	}

	/**
	 * Confirm returns at once without clearing keys; Back restores returnScreen and the host's
	 * previous mode; left and right step the volume.
	 */
	private void paintSoundOptions(Graphics graphics) {
		RandomUtil.drawFrame(graphics, false, true, false, "", "");

		RandomUtil.drawTitle(graphics, 0, menuTexts);

		RandomUtil.uiSprite.drawFrame(graphics, 120, 128, 41, 17);

		RandomUtil.uiSprite.drawFrame(graphics, sliderX + sliderPos, 135, 3, 20);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		// Anchor 16|4 is TOP|LEFT and 16|8 is TOP|RIGHT, placing the two labels 10 px outside each
		// end of the track.
		RandomUtil.drawString(graphics, "\u5f00",
				120 + RandomUtil.uiSprite.partWidth(41) / 2 + 10,
				128, 16 | 4);

		RandomUtil.drawString(graphics, "\u5173",
				120 - RandomUtil.uiSprite.partWidth(41) / 2 - 10,
				128, 16 | 8);

		RandomUtil.drawWrappedText(graphics, GameConfig.soundOptionText, textX, textY,
				RandomUtil.lineHeight, textHeight, RandomUtil.charWidth, 0);

		graphics.setClip(0, 0, 240, 320);

		GameState state = GameState.getInstance();

		if (state.isConfirmPressed())

			return;

		if (state.isBackPressed()) {
			screen = returnScreen;

			host.mode = host.previousMode;

			state.clearKeys();

			if (screen == 2)

				;

			return;
		}

		// The key is read before clearKeys so the switch still sees it after the host state is
		// wiped.
		int action = state.getKey();

		state.clearKeys();

		switch (action) {

		case 3:

			// At 0, a left press gives -20, which is clamped back to 0 and leaves the knob still,
			// so the knob has exactly five positions from 0 to 80.
			sliderValue -= 20;

			if (sliderValue < 0)

				sliderValue = 0;

			else

				sliderPos -= sliderRange / 4;

			RandomUtil.setVolume(sliderValue);

			break;

		case 5:

			sliderValue += 20;

			if (sliderValue > 80)

				sliderValue = 80;

			else

				sliderPos += sliderRange / 4;

			RandomUtil.setVolume(sliderValue);

			break;

		}

		RandomUtil.drawSoftKeys(graphics, 61);
	}

	/**
	 * Only switches the screen; the main menu keeps its last selectedIndex.
	 */
	private final void showMainMenu() {
		screen = 2;
	}

	/**
	 * Switches the host to screen 21, starts music track 2 looping (-1), then sets up the chosen
	 * city.
	 */
	public final void enterStage(int slot) {
		host.showScreen(21);

		RandomUtil.playMusic(2, -1);

		enterCity(slot);

	}

	/**
	 * The key is read before the menu is drawn; confirm opens the highlighted entry, key 1 moves
	 * back and key 7 forward, both wrapping across the eight icons.
	 */
	private void paintMainMenu(Graphics graphics) {
		int key = host.getKey();

		clearScreen(graphics);

		paintScene(graphics);

		int iconId = menuIcons[selectedIndex];

		// Centres the icon on the text line at y = 256 by adding half the difference between icon
		// height and line height.
		int iconY = 256 + (RandomUtil.menuSprite.partHeight(10) - RandomUtil.lineHeight)
				/ 2;

		RandomUtil.menuSprite.drawFrame(graphics, 120, iconY, iconId, 17);

		RandomUtil.drawArrows(graphics, 120, iconY
				+ RandomUtil.lineHeight / 2, 30, true, true);

		if (animTick >= 10)

			animTick = 0;

		if (GameState.getInstance().isConfirmPressed())

			onMenuSelect(selectedIndex);

		host.clearKeys();

		switch (key) {

		case 1:

			selectedIndex--;

			if (selectedIndex < 0)

				selectedIndex = menuIcons.length - 1;

			break;

		case 7:

			selectedIndex++;

			if (selectedIndex >= menuIcons.length)

				selectedIndex = 0;

			break;

		}

	}

	/**
	 * Order matters: data, world and hero are reset before settings are reloaded, every city is
	 * marked fresh, and the map screen is entered before the host builds the map and starts play.
	 */
	private final void restartGame() {
		RandomUtil.resetData();

		host.resetWorld();

		host.resetHero();

		SaveState.getInstance().loadSettings();

		resetCityFlags();

		showMap();

		host.initMap();

		host.startPlay();

	}

	/**
	 * Cases follow the order of menuIcons; 3 and 7 both hand control to host.service with exitCode
	 * 1 and mode 333, and differ only in StoreScreen.exiting and the argument to open.
	 */
	private final void onMenuSelect(int index) {
		switch (index) {

		case 0:

			// With save data present the player is first asked in screen 5 whether to continue;
			// otherwise a new game starts at once.
			if (RandomUtil.hasSaveData()) {
				screen = 5;

			} else {
				restartGame();

			}
			break;

		case 1:

			setScreen(25);

			openLoadScreen();

			break;

		case 2:

			host.showScreen(24);

			returnScreen = 2;

			break;

		case 3:

			GameState.exitCode = 1;

			StoreScreen.exiting = false;

			host.service.open(0);

			host.mode = 333;

			break;

		case 4:

			screen = 202;

			break;

		case 5:

			host.showScreen(10);

			returnScreen = 2;

			loadHelpText();

			break;

		case 6:

			host.showScreen(11);

			returnScreen = 2;

			loadAboutText();

			break;

		case 7:

			GameState.exitCode = 1;

			StoreScreen.exiting = true;

			host.service.open(1);

			host.mode = 333;

			break;

		}

	}

	/**
	 * Stage 0 does all loading in a single frame, stages 1 and 2 each show one logo for 1700 ms,
	 * stages 3 and 4 pass straight through, and stage 5 draws a line of text and moves on to
	 * screen 1.
	 */
	public final void paintLogo(Graphics graphics) {
		if (stage == 0) {
			loadLogo();

			GameConfig.loadParameters();

			GameConfig.loadScriptData();

			stage++;

			stageStart = System.currentTimeMillis();

		} else if (stage == 1) {
			graphics.setColor(255, 148, 0);

			graphics.fillRect(0, 0, 240, 320);

			// Anchor 17 is TOP|HCENTER, so x = 120 centres the logo and (320 - height) / 2 centres
			// it vertically.
			graphics.drawImage(logoImages[0], 120,
					(320 - logoImages[0].getHeight()) / 2, 17);

			now = System.currentTimeMillis();

			if (now - stageStart > 1700L) {
				stage++;

				stageStart = System.currentTimeMillis();

				logoImages[0] = null;
			}

		} else if (stage == 2) {
			RandomUtil.fillRect(graphics, 0, 0, 240, 320, 16777215);

			graphics.drawImage(logoImages[2], 120,
					(320 - logoImages[2].getHeight()) / 2, 17);

			now = System.currentTimeMillis();

			if (now - stageStart > 1700L) {
				stage++;

				stageStart = System.currentTimeMillis();

				logoImages[1] = null;

				logoImages[2] = null;

			}

		} else if (stage == 3) {
			stage++;

		} else if (stage == 4) {
			stage++;

		} else if (stage == 5) {
			RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

			graphics.setColor(16776368);

			RandomUtil.drawString(graphics, GameConfig.dialogTexts[6], 120,
					320 - RandomUtil.lineHeight * 2, 32 | 1);

			returnToMain();

		}

	}

	private final void loadLogo() {
		logoImages[0] = DataReader.loadImage("/res/logo.bin", 0);

		logoImages[2] = DataReader.loadImage("/res/logo.bin", 2);

	}

	/**
	 * Screen 14 is the sound prompt, which starts the intro once answered.
	 */
	private void resetMenu() {
		selectedIndex = 0;

		screen = 14;

	}

	private void clearBattle() {
	}

	/**
	 * Runs whenever screen 1 is painted, so showMainScreen leads to the sound prompt on the next
	 * frame.
	 */
	private void initNewGame() {
		host.prepareNewGame();

		clearBattle();

		resetMenu();

	}

	/**
	 * Loads text entry 0 and its paging data into loadState, and starts at the first page.
	 */
	public void loadHelpText() {
		pageText = DataReader.loadText("/res/string.bin", 0, loadState);

		pageOffset = 0;
	}

	/**
	 * Key 5 turns forward unless drawPage reports the last page, key 3 turns back while pageOffset
	 * is above 0, and Back returns to returnScreen.
	 */
	private final void paintHelp(Graphics graphics) {
		RandomUtil.drawFrame(graphics, false, false, false, "", "");

		RandomUtil.drawTitle(graphics, 0, GameConfig.storyTitles);

		if (loadState[0] > loadState[1]) {
			// With loadState[1] = 10 and pageOffset = 20 this shows page 3.
			int page = pageOffset / loadState[1] + 1;

			int pages = loadState[2];

			StringBuffer buffer = new StringBuffer()
					.append(page).append("/").append(pages);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);

			RandomUtil.drawString(graphics, buffer.toString(), 120,
					320 - RandomUtil.lineHeight, 32 | 1);

		}

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		boolean atEnd = RandomUtil.drawPage(graphics, pageText, pageOffset,
				loadState[1], 120, loadState[3],
				loadState[4], 17);

		int key = host.getKey();

		if (key == 5) {
			if (!atEnd)

				pageOffset += loadState[1];

			host.clearKeys();
		} else if (key == 3) {
			if (pageOffset > 0)

				pageOffset -= loadState[1];

			host.clearKeys();
		}

		if (host.isBackPressed()) {
			screen = returnScreen;

			host.mode = host.previousMode;

			host.clearKeys();
		}

		RandomUtil.drawSoftKeys(graphics, 61);

	}

	/**
	 * Same as loadHelpText but with text entry 1.
	 */
	public void loadAboutText() {
		pageText = DataReader.loadText("/res/string.bin", 1, loadState);

		pageOffset = 0;
	}

	/**
	 * Pages exactly as paintHelp does, over the text loaded by loadAboutText.
	 */
	private final void paintAbout(Graphics graphics) {
		RandomUtil.drawFrame(graphics, false, false, false, "", "");

		RandomUtil.drawTitle(graphics, 0, GameConfig.aboutTitles);

		if (loadState[0] > loadState[1]) {
			int page = pageOffset / loadState[1] + 1;

			int pages = loadState[2];

			StringBuffer buffer = new StringBuffer()
					.append(page).append("/").append(pages);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);

			RandomUtil.drawString(graphics, buffer.toString(), 120,
					320 - RandomUtil.lineHeight, 32 | 1);

		}

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		boolean atEnd = RandomUtil.drawPage(graphics, pageText, pageOffset,
				loadState[1], 120, loadState[3],
				loadState[4], 17);

		int key = host.getKey();

		if (key == 5) {
			if (!atEnd)

				pageOffset += loadState[1];

			host.clearKeys();
		} else if (key == 3) {
			if (pageOffset > 0)

				pageOffset -= loadState[1];

			host.clearKeys();
		}

		if (host.isBackPressed()) {
			screen = returnScreen;

			host.mode = host.previousMode;

			host.clearKeys();
		}

		RandomUtil.drawSoftKeys(graphics, 61);

	}

	private final void resetCounter() {
		counter = 0;

	}

	private void paintSplash(Graphics graphics) {
		initNewGame();

	}

	/**
	 * Clears a 98 px black band at the bottom of the screen before the host draws the world and
	 * the HUD over it.
	 */
	private void paintMap(Graphics graphics) {
		int barHeight = 98;

		RandomUtil.fillRect(graphics, 0, 320 - barHeight,
				240, barHeight, 0);

		host.paintWorld(graphics);

		paintHud(graphics);

	}

	private final void paintHud(Graphics graphics) {
		host.paintHud(graphics);

	}

	private final void startIntro() {
		screen = 15;

		loadIntroImages();

	}

	/**
	 * Starting in phase -2 with the timer at 0 makes the first paintIntro frame move straight into
	 * phase -1.
	 */
	private void loadIntroImages() {
		introPhase = -2;

		introTimer = 0;

		loadIntroAnimation();

		gameImages[2] = DataReader
				.loadImage("/res/g1.png");

		gameImages[3] = DataReader
				.loadImage("/res/g2.png");

		RandomUtil.playMusic(0, -1);

	}

	/**
	 * Shows RandomUtil.introLines in a scrolling dialog; paintOverlay draws it every intro frame
	 * until closeOverlay drops it.
	 */
	private void startDialog() {
		dialog = Dialog.getInstance(this);

		dialog.showScroll(RandomUtil.introLines);

	}

	private void loadIntroAnimation() {
		Animation.load(105, 2);

	}

	/**
	 * Key 131072 skips to phase 7 with the second backdrop centred, removing every effect and the
	 * dialog; the next paintIntro frame then goes to the main menu.
	 */
	private final void handleIntroSkip(Graphics graphics) {
		switch (host.getKey()) {

		case 131072:

			// Reloads the image if it was freed, so the centring below always has a width to read.
			if (gameImages[3] == null)

				gameImages[3] = DataReader.loadImage("/res/g2.png");

			introPhase = 7;

			overlayOn = false;

			imageIndex = 3;

			host.clearKeys();

			spriteY = 38;

			// Subtraction binds tighter than the shift, so this is (240 - width) >> 1, e.g. a 200
			// px image gives x = 20.
			spriteX = 240
					- gameImages[3].getWidth() >> 1;

			clearEffects();

			closeOverlay();

			break;

		}

	}

	private final void paintOverlay(Graphics graphics) {
		if (dialog != null)

			dialog.render(graphics);

	}

	private final void closeOverlay() {
		if (dialog != null) {
			dialog.release();

			dialog = null;

		}

	}

	/**
	 * A timeline driven by introTimer: after the timer of a phase runs below 0 the next phase is
	 * set up, and in between the frames pan the backdrop and fade RandomUtil's mask.
	 */
	private final void paintIntro(Graphics graphics) {
		paintScene(graphics);

		switch (introPhase) {

		case -2:

			if (--introTimer < 0) {
				introPhase = -1;

				imageIndex = 2;

				introTimer = 20;

				overlayOn = true;

				// The mask level falls by 5 per frame from 100, fading the black cover out over 20
				// frames.
				RandomUtil.setMask(0, introTimer * 5);

			}

			break;

		case -1:

			if (--introTimer < 0) {
				playTransition(0, false);

				overlayOn = false;

				introTimer = 30;

				introPhase = 0;

			} else {
				RandomUtil.setMask(0, introTimer * 5);

			}

			break;

		case 0:

			if (--introTimer < 0) {
				startDialog();

				playTransition(1, false);

				introTimer = 75;

				introPhase = 1;

			} else if (spriteX < 0 && spriteY < 0) {
				spriteX++;

				spriteY++;

			}

			break;

		case 1:

			if (--introTimer < 0) {
				playTransition(2, true);

				introPhase = 2;

				introTimer = 20;

			} else if (spriteX < 0 && spriteY < 0) {
				spriteX++;

				spriteY++;

			}

			break;

		case 2:

			if (--introTimer < 0) {
				introPhase = 3;

				playTransition(3, true);

				introTimer = 30;

			} else
				spriteX--;

			break;

		case 3:

			if (--introTimer < 0) {
				introPhase = 4;

				overlayOn = true;

				introTimer = 50;

			} else
				spriteX--;

			break;

		case 4:

			if (--introTimer < 0) {
				introPhase = 5;

				introTimer = 2;

			} else {
				// The dialog started in phase 0 is dropped 30 frames into this 50-frame phase.
				if (introTimer == 20)

					closeOverlay();

				spriteX--;

				// Fades to white: level 100 - 2 * timer climbs from 2 at timer 49 to 100 at timer
				// 0.
				RandomUtil.setMask(16777215, 100 - introTimer * 2);

			}

			break;

		case 5:

			if (--introTimer < 0) {
				spriteY = 38;

				spriteX = 240
						- gameImages[3].getWidth() >> 1;

				imageIndex = 3;

				introPhase = 6;

				introTimer = 20;

			} else {
				// Two frames of black at levels 85 and 100 cover the backdrop swap.
				RandomUtil.setMask(0, 100 - introTimer * 15);

			}

			break;

		case 6:

			if (--introTimer < 0) {
				introPhase = 7;

				overlayOn = false;

			} else {
				RandomUtil.setMask(0, introTimer * 5);

			}

			break;

		case 7:

			// The first backdrop is no longer needed once the intro ends, so its image is
			// released.
			gameImages[2] = null;

			screen = 2;

			break;

		}

	}

	/**
	 * Loads animation 126 and spawns one effect whose start and end points are fixed-point with 10
	 * fractional bits, so case 0 runs from (240, 270) to (-13, 170) in screen pixels.
	 */
	private final void playTransition(int type, boolean flash) {
		Animation.load(126, 2);

		switch (type) {

		case 0:

			spawnEffect(126, 245760, 276480, -13312, 174080, 0, flash);

			break;

		case 1:

			spawnEffect(126, 307200, 256000, -13312, 143360, 0, flash);

			break;

		case 2:

			spawnEffect(126, 0, 122880, 245760, 138240, 0, flash);

			break;

		case 3:

			spawnEffect(126, -51200, 122880, 225280, 148480, 0, flash);

			break;

		}

	}

	private final void paintEmpty(Graphics graphics) {
	}

	/**
	 * With imageIndex 0 only a black screen is drawn, so effects are neither drawn nor aged and
	 * neither the skip key nor the dialog is handled.
	 */
	private final void paintScene(Graphics graphics) {
		if (imageIndex == 0) {
			RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

			return;
		}

		// The second backdrop may not cover the whole screen, so black is filled behind it.
		if (imageIndex == 3)

			RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

		graphics.setClip(0, 0, 240, 320);

		graphics.drawImage(gameImages[imageIndex], spriteX, spriteY,
				16 | 4);

		// the transition effect is drawn above the overlay, all others below it
		if (effects[0] != null && effects[0].getType() == 126) {
			if (overlayOn)

				RandomUtil.drawOverlay(graphics, 0, 240, 0,
						0, 240, 320, true);

			paintEffects(graphics, 0);

		} else {
			paintEffects(graphics, 0);

			if (overlayOn)

				RandomUtil.drawOverlay(graphics, 0, 240, 0,
						0, 240, 320, true);

		}

		// Effects move only after they have been drawn, so a new effect first appears at its start
		// position.
		updateEffects();

		if (screen == 15)

			handleIntroSkip(graphics);

		// The dialog is drawn last so it sits above the backdrop, effects and overlay.
		paintOverlay(graphics);

	}

	/**
	 * Takes the first free slot in effects; when all 20 are in use nothing is spawned.
	 */
	public void spawnEffect(int type, int x1, int y1, int x2, int y2,
			int flags, boolean flash) {
		int i = 0;

		while (i < effects.length) {
			if (effects[i] != null) {
				i++;

				continue;
			}

			Animation anim = Animation.get(type);

			effects[i] = EffectSprite.create(type, anim);

			effects[i].setPositionState(x1, y1, flags);

			if (type == 126) {
				// Spreads the distance over 70 frames to match the 70-frame life in updateEffects;
				// integer division truncates, e.g. -259072 / 70 = -3701 per frame for transition
				// 0.
				effects[i].velX = (x2 - x1)
						/ 70;

				effects[i].velY = (y2 - y1)
						/ 70;

				effects[i].loop = true;

				effects[i].useAltPaint();

				effects[i].colorIndex = -40;

				if (flash) {
					effects[i].colorIndex = -110;

					effects[i]
							.setState(Integer.MIN_VALUE);

				}
			} else {
				// Other effect types get twice the 25-frame average speed plus an opposing
				// acceleration of one 25th of that speed.
				effects[i].velX = (x2 - x1)
						/ 25 * 2;

				effects[i].velY = (y2 - y1)
						/ 25 * 2;

				effects[i].accelX = -effects[i].velX
						/ 25;

				effects[i].accelY = -effects[i].velY
						/ 25;

				// Flags 1 and 8 leave loop false; any other flags value makes the effect loop.
				if (flags != 1)

					if (flags != 8)

						effects[i].loop = true;

			}

			// A reused slot must start at age 0 or it would be freed early.
			effectAge[i] = 0;

			break;
		}

	}

	private void clearEffects() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null)

				effects[i] = null;

		}

	}

	private void paintEffects(Graphics graphics, int layer) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].draw(graphics, 0, 0, layer);

			}
		}

	}

	/**
	 * Each live effect loses one colorIndex step per frame, moves for 70 frames and is freed on
	 * the frame after its age reaches 70.
	 */
	private void updateEffects() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].colorIndex--;

				int limit = 70;

				if (effectAge[i] < limit) {
					effects[i].updateMotion();

					effectAge[i]++;

				} else if (effectAge[i] == limit) {
					effects[i] = null;

				}

			}
		}

	}

	/**
	 * Shared by screens 17 and 26: confirm hands control to host.service exactly as main-menu
	 * entry 7 does; Back sets host.mode to 3 on screen 26 and shows the main menu on screen 17.
	 */
	private void paintConfirmDialog(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(16442677);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(14219722);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, GameConfig.confirmPrompt, 120,
				160, 17, 11878689, 16777215);

		String leftLabel;

		String rightLabel;

		int bottomY = 312;

		int shadow = 0;

		int textColor = 16771377;

		if (host.getSoftKeyLayout() == 0) {
			leftLabel = GameConfig.dialogTexts[3];

			rightLabel = GameConfig.dialogTexts[4];

		} else {
			leftLabel = GameConfig.dialogTexts[4];

			rightLabel = GameConfig.dialogTexts[3];

		}

		RandomUtil.drawBorderedString(graphics, leftLabel, 10, bottomY, 36, shadow, textColor);

		RandomUtil.drawBorderedString(graphics, rightLabel, 230, bottomY, 40, shadow, textColor);

		boolean handled = false;

		if (host.isConfirmPressed()) {
			GameState.exitCode = 1;

			StoreScreen.exiting = true;

			host.mode = 333;

			host.service.open(1);

			handled = true;

		} else if (host.isBackPressed()) {
			if (screen == 26)

				host.mode = 3;
			else

				showMainMenu();

			handled = true;

		}

		if (handled) {
			host.clearKeys();

			host.clearKeys();

		}

	}

	/**
	 * Confirm asks host.service to open an external link and stays on this screen; Back returns to
	 * the main menu.
	 */
	private void paintConnectDialog(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(16442677);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(14219722);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, "\u662f\u5426\u8fde\u63a5\u5230",
				120, 140, 17, 11878689, 16777215);

		RandomUtil.drawBorderedString(graphics, "QQ\u6e38\u620f\u4e2d\u5fc3",
				120, 160, 17, 11878689, 16777215);

		String leftLabel;

		String rightLabel;

		int bottomY = 312;

		int shadow = 0;

		int textColor = 16771377;

		if (host.getSoftKeyLayout() == 0) {
			leftLabel = GameConfig.dialogTexts[3];

			rightLabel = GameConfig.dialogTexts[4];

		} else {
			leftLabel = GameConfig.dialogTexts[4];

			rightLabel = GameConfig.dialogTexts[3];

		}

		RandomUtil.drawBorderedString(graphics, leftLabel, 10, bottomY, 36, shadow, textColor);

		RandomUtil.drawBorderedString(graphics, rightLabel, 230, bottomY, 40, shadow, textColor);

		boolean handled = false;

		if (host.isConfirmPressed()) {
			host.service.openQqGameUrl();

			handled = true;

		} else if (host.isBackPressed()) {
			showMainMenu();

			handled = true;

		}

		if (handled) {
			host.clearKeys();

			host.clearKeys();

		}

	}

	/**
	 * Only Back does anything here and returns to the main menu; layout 0 puts the back label at
	 * the right soft key.
	 */
	private final void paintChapterEndDialog(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(11878689);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(16759411);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, GameConfig.dialogTexts[7], 120,
				120, 17, 11878689, 16777215);

		int bottomY = 312;

		int shadow = 11878689;

		int textColor = 16777215;

		if (host.getSoftKeyLayout() == 0) {
			RandomUtil.drawBorderedString(graphics, GameConfig.backText,
					230, bottomY, 40, shadow, textColor);

		} else {
			RandomUtil.drawBorderedString(graphics, GameConfig.backText, 10, bottomY,
					36, shadow, textColor);

		}

		if (host.isBackPressed())

			setScreen(2);

	}

	/**
	 * Darkens the current buffer once with a 50% mask and sets the start positions, so the roll
	 * draws over a frozen, tinted frame.
	 */
	public void initCreditsRoll() {
		RandomUtil.setMask(11936256, 50);

		RandomUtil.drawMask(GameState.getBufferGraphics(), 0, 0, 240, 320);

		namesX = 96;

		namesY = (320 - host.lineHeight
				* GameConfig.creditTitles.length)
				/ 2;

		titlesX = 144;

		titlesY = RandomUtil.lineHeight * 2;

		rollTick = 0;

		// Allows 5 ticks per line of titles and names, plus the 10 extra ticks paintCreditsRoll
		// waits before leaving.
		rollEnd = (GameConfig.creditTitles.length + GameConfig.creditNames.length)
				* 5;

	}

	/**
	 * Titles appear one every 3 ticks and names start once every title is out, e.g. with 4 titles
	 * and 6 names the titles show at ticks 1, 4, 7 and 10, the first name at tick 13, and the main
	 * menu returns at tick 61.
	 */
	private final void paintCreditsRoll(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		for (int i = 0; i < GameConfig.creditNames.length; i++) {
			if (rollTick > (i + GameConfig.creditTitles.length) * 3) {
				// Names are left-anchored (TOP|LEFT) at x = 96 and titles right-anchored
				// (TOP|RIGHT) at x = 144.
				RandomUtil.drawBorderedString(graphics, GameConfig.creditNames[i], namesX, namesY
						+ i * (host.lineHeight + 1), 16 | 4,
						16018209, 16771415);
			}

		}

		for (int i = 0; i < GameConfig.creditTitles.length; i++) {
			if (rollTick > i * 3) {
				RandomUtil.drawBorderedString(graphics, GameConfig.creditTitles[i], titlesX, titlesY
						+ i * (host.lineHeight + 1), 16 | 8,
						16018209, 16771415);
			}

		}

		rollTick++;

		if (rollTick > rollEnd + 10) {
			rollTick = rollEnd + 10;

			showMainMenu();

		}

	}

	private void paintMapEntry(Graphics graphics) {
		showMap();

	}

	/**
	 * Either answer records the sound choice and starts the intro; confirm turns sound on, Back
	 * turns it off.
	 */
	private void paintSoundPrompt(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(11878689);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(16759411);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, GameConfig.dialogTexts[0], 120,
				160, 17, 11878689, 16777215);

		String leftLabel;

		String rightLabel;

		int bottomY = 312;

		int shadow = 11878689;

		int textColor = 16777215;

		if (host.getSoftKeyLayout() == 0) {
			leftLabel = GameConfig.dialogTexts[3];

			rightLabel = GameConfig.dialogTexts[4];

		} else {
			leftLabel = GameConfig.dialogTexts[4];

			rightLabel = GameConfig.dialogTexts[3];

		}

		RandomUtil.drawBorderedString(graphics, leftLabel, 10, bottomY, 36, shadow, textColor);

		RandomUtil.drawBorderedString(graphics, rightLabel, 230, bottomY, 40, shadow, textColor);

		boolean handled = false;

		if (host.isConfirmPressed()) {
			RandomUtil.setSoundEnabled(true);

			handled = true;

		} else if (host.isBackPressed()) {
			RandomUtil.setSoundEnabled(false);

			handled = true;

		}

		if (handled) {
			host.clearKeys();

			host.clearKeys();

			startIntro();

		}

	}

	/**
	 * Confirm opens the slot screen for loading; Back discards the old save data and starts a new
	 * game.
	 */
	private final void paintContinueDialog(Graphics graphics) {
		clearScreen(graphics);

		graphics.setColor(11878689);

		graphics.drawRect(4, 4, 232, 312);

		graphics.setColor(16759411);

		graphics.drawRect(5, 5, 230, 310);

		RandomUtil.drawBorderedString(graphics, GameConfig.dialogTexts[5], 120,
				120, 17, 11878689, 16777215);

		String leftLabel;

		String rightLabel;

		int bottomY = 312;

		int shadow = 11878689;

		int textColor = 16777215;

		if (host.getSoftKeyLayout() == 0) {
			leftLabel = GameConfig.dialogTexts[3];

			rightLabel = GameConfig.dialogTexts[4];

		} else {
			leftLabel = GameConfig.dialogTexts[4];

			rightLabel = GameConfig.dialogTexts[3];

		}

		RandomUtil.drawBorderedString(graphics, leftLabel, 10, bottomY, 36, shadow, textColor);

		RandomUtil.drawBorderedString(graphics, rightLabel, 230, bottomY, 40, shadow, textColor);

		if (host.isConfirmPressed()) {
			setScreen(25);

			openLoadScreen();

		} else if (host.isBackPressed()) {
			restartGame();

		}

	}

	/**
	 * Screen 1 runs initNewGame on its next paint, which leads on to the sound prompt.
	 */
	public void showMainScreen() {
		screen = 1;

		resetCounter();

	}

	/**
	 * Besides switching to screen 4, host.enterMap is called here so every path into the map goes
	 * through the host.
	 */
	public void showMap() {
		screen = 4;

		host.enterMap();

		resetCounter();

	}

	public void returnToMain() {
		showMainScreen();

	}

	public void clearScreen(Graphics graphics) {
		RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

	}

	/**
	 * Only screen 8 needs set-up before it is shown; every other value is assigned as it is.
	 */
	public final void setScreen(int type) {
		switch (type) {

		case 8:

			initCreditsRoll();

			screen = type;

			break;

		case 21:

			screen = type;

			break;

		default:

			screen = type;

			break;

		}

	}

	// editor for the values in menuValues, typed in with the number keys
	private void paintValueEditor(Graphics graphics) {
		// The highlighted row is drawn with a coloured border and the others with a black one;
		// labels are left-anchored and values right-anchored at the same margin.
		RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

		for (int i = 0; i < menuLabels.length; i++) {
			if (menuCursor == i) {
				RandomUtil.drawBorderedString(graphics, menuLabels[i], menuTextX, menuTextY + i
						* RandomUtil.lineHeight, 16 | 4, 11878689,
						16777215);

				RandomUtil.drawBorderedString(graphics, String.valueOf(menuValues[i]),
						240 - menuTextX, menuTextY + i
								* RandomUtil.lineHeight, 16 | 8,
						11878689, 16777215);

			} else {
				RandomUtil.drawBorderedString(graphics, menuLabels[i], menuTextX, menuTextY + i
						* RandomUtil.lineHeight, 16 | 4, 0,
						16777215);

				RandomUtil.drawBorderedString(graphics, String.valueOf(menuValues[i]),
						240 - menuTextX, menuTextY + i
								* RandomUtil.lineHeight, 16 | 8, 0,
						16777215);

			}
		}

		RandomUtil.drawBorderedString(graphics, "\u4e0b\u4e00\u9879", 2, 318,
				32 | 4, 11878689, 16777215);

		RandomUtil.drawBorderedString(graphics, "\u7ee7\u7eed", 238, 318,
				32 | 8, 11878689, 16777215);

		int key = host.getKey();

		switch (key) {

		// Key 65536 moves to the next row, wrapping to the first, and sets digitMode 1 so the
		// first digit typed replaces the old value.
		case 65536:

			if (++menuCursor > menuLabels.length - 1)

				menuCursor = 0;

			digitMode = 1;

			host.clearKeys();

			break;

		case 131072:

			int index;

			// The loop stops at the first non-zero value, so index reaching the array length means
			// every value is zero.
			for (index = 0; index < menuValues.length; index++)

				if (menuValues[index] != 0)

					break;

			if (index >= menuValues.length) {
				inputPending = false;

				inputDone = true;

			}

			// The game restarts whether or not any value was entered.
			restartGame();

			host.clearKeys();

			break;

		default:

			inputDigit(keyToDigit(key));

			host.clearKeys();

			break;

		}

	}

	/**
	 * Alternates replace and append: after moving to a row, typing 4, 2, 7 gives 4, then 42, then
	 * 7, so a value never exceeds two digits.
	 */
	private void inputDigit(int digit) {
		if (digit < 0)

			return;

		switch (digitMode) {

		case 0:

			menuValues[menuCursor] = digit + menuValues[menuCursor] * 10;

			break;

		case 1:

			menuValues[menuCursor] = digit;

			break;

		}

		if (digitMode == 0)

			digitMode = 1;

		else

			digitMode = 0;

	}

	/**
	 * Key codes 0 to 8 map to digits 1 to 9 and key code 48 to digit 0; any other code gives -1,
	 * which inputDigit ignores.
	 */
	private int keyToDigit(int key) {
		switch (key) {

		case 0:

			return 1;

		case 1:

			return 2;

		case 2:

			return 3;

		case 3:

			return 4;

		case 4:

			return 5;

		case 5:

			return 6;

		case 6:

			return 7;

		case 7:

			return 8;

		case 8:

			return 9;

		case 48:

			return 0;

		default:

			return -1;

		}

	}

	/**
	 * Must run before the city screen paints, since paintCity reads cityImage, itemNames and the
	 * scroll fields set here.
	 */
	public void enterCity(int index) {
		cityIndex = index;

		cityName = GameConfig.cityNames[cityIndex];

		// Checked before the flag is cleared below, so the animation counters are reset only on
		// the first visit since resetCityFlags.
		if (cityFresh[cityIndex])

			resetAnim();

		host.stepCount = 0;

		itemCursor = 0;

		itemMode = 0;

		panelSlide = 100;

		// Only city 2 patches a part into the backdrop; the others load the base image.
		switch (index) {

		case 2:

			cityImageId = 0;

			break;

		default:

			cityImageId = -1;

			break;

		}

		cityImage = loadImage("/res/city.bin",
				0, cityImageId);

		RandomUtil.setMask(3550053, 64);

		refreshItemList();

		// A first visit starts at the far end and scrolls in: city 1 from -240 rightwards to 0,
		// the others from 0 leftwards to -240; later visits start at rest with the panel sliding
		// in.
		if (cityFresh[index]) {
			scrollState = 0;

			cityFresh[index] = false;

			switch (cityIndex) {

			case 1:

				scrollX = -240;

				break;

			default:

				scrollX = 0;

				break;

			}
		} else {
			scrollState = 1;

			switch (cityIndex) {

			case 1:

				scrollX = 0;

				break;

			default:

				scrollX = -240;

				break;

			}

		}

	}

	/**
	 * Mode 0 lists the exits of the current city; mode 1 lists the entries of the exit at
	 * itemCursor and titles the panel with that exit's name; mode 2 and city indices above 2 leave
	 * the lists unchanged.
	 */
	public void refreshItemList() {
		switch (itemMode) {

		case 0:

			switch (cityIndex) {

			case 0:

				itemNames = GameConfig.exitsCity1;

				break;

			case 1:

				itemNames = GameConfig.exitsCity2;

				break;

			case 2:

				itemNames = GameConfig.exitsCity3;

				break;

			}

			cityName = GameConfig.cityNames[cityIndex];

			break;

		case 1:

			switch (cityIndex) {

			case 0:

				itemNames = GameConfig.townMenus1[itemCursor];

				itemTargets = GameConfig.mapLayouts1[itemCursor];

				cityName = GameConfig.exitsCity1[itemCursor];

				break;

			case 1:

				itemNames = GameConfig.townMenus2[itemCursor];

				itemTargets = GameConfig.mapLayouts2[itemCursor];

				cityName = GameConfig.exitsCity2[itemCursor];

				break;

			case 2:

				itemNames = GameConfig.townMenus3[itemCursor];

				itemTargets = GameConfig.mapLayouts3[itemCursor];

				cityName = GameConfig.exitsCity3[itemCursor];

				break;

			}

			break;

		}

	}

	/**
	 * Reads the entries of the exit at itemCursor, so it must run before the cursor is reset.
	 */
	public void loadCurrentItem() {
		switch (cityIndex) {

		case 0:

			itemNames = GameConfig.townMenus1[itemCursor];

			itemTargets = GameConfig.mapLayouts1[itemCursor];

			cityName = GameConfig.exitsCity1[itemCursor];

			break;

		case 1:

			itemNames = GameConfig.townMenus2[itemCursor];

			itemTargets = GameConfig.mapLayouts2[itemCursor];

			cityName = GameConfig.exitsCity2[itemCursor];

			break;

		case 2:

			itemNames = GameConfig.townMenus3[itemCursor];

			itemTargets = GameConfig.mapLayouts3[itemCursor];

			cityName = GameConfig.exitsCity3[itemCursor];

			break;

		}

	}

	/**
	 * Subtraction binds before the shift, so the backdrop is vertically centred at (320 - height)
	 * / 2.
	 */
	private void paintCity(Graphics graphics) {
		RandomUtil.fillRect(graphics, 0, 0, 240, 320, 0);

		graphics.drawImage(cityImage, scrollX,
				320 - cityImage.getHeight() >> 1, 4 | 16);

		// City 2 shows the sparkle effect; every other city shows the walkers, the cloud and the
		// weather animations.
		if (cityIndex != 2) {
			paintSprites(graphics);

			paintCloud(graphics);

			paintWeather(graphics);
		} else {
			if (sparkle == null)

				sparkle = SparkleEffect.getInstance(cityImage.getWidth(),
						130, scrollX,
						110);

			sparkle.render(graphics);

			sparkle.update(scrollX, 110);

		}

		switch (scrollState) {

		case 0:

			// While scrolling, the panel is not drawn; the return skips the shared panel call at
			// the end, and city 1 draws the panel only on the frame the scroll stops.
			switch (cityIndex) {

			case 1:

				if (scrollX >= 0) {
					scrollX = 0;

					scrollState = 1;

					graphics.setClip(0, 0, 240, 320);

					paintCityPanel(graphics);

					return;
				}

				scrollX += 6;

				return;

			default:

				scrollX -= 6;

				if (scrollX <= -240) {
					scrollX = -240;

					scrollState = 1;

				}

				return;

			}

		case 1:

			// At 5 px per frame the panel takes 20 frames to slide in from 100; then the guide
			// greeting is shown and input starts.
			if (panelSlide <= 0) {
				panelSlide = 0;

				showMessage(10,
						GameConfig.guideName
								+ GameConfig.guideGreeting, 2, 0);

				scrollState = 2;

			} else {
				panelSlide -= 5;

			}
			break;

		case 2:

			if (dialog != null)

				dialog.render(graphics);

			handleCityInput();

			break;

		}

		graphics.setClip(0, 0, 240, 320);

		paintCityPanel(graphics);
	}

	/**
	 * Draws a masked box 110 px wide from x = 120, with ruled lines under it and edge pieces from
	 * sprite 125, all shifted up by panelSlide so the whole panel slides as one.
	 */
	private void paintCityPanel(Graphics graphics) {
		Sprite sprite = Sprite.load(125, 2);

		int centerX = 120;

		int y = 2 - panelSlide;

		int width = 110;

		int height = sprite.partHeight(4) * 2
				+ sprite.partHeight(5) * 2 - 10;

		int bottom = y + height;

		RandomUtil.drawMask(graphics, centerX, y, width, height);

		graphics.setClip(0, 0, 240, 320);

		int inset = 12;

		int offset = 6;

		graphics.setColor(1254966);

		graphics.drawLine(centerX + inset, bottom + 3, centerX + width - inset,
				bottom + 3);

		graphics.setColor(11067135);

		graphics.drawLine(centerX + inset, bottom + 2, centerX + width - inset,
				bottom + 2);

		graphics.setColor(4356570);

		graphics.drawLine(centerX + inset, bottom + 1, centerX + width - inset,
				bottom + 1);

		graphics.setColor(1254966);

		graphics.drawLine(centerX + inset, bottom, centerX + width - inset,
				bottom);

		graphics.setColor(11067135);

		graphics.drawLine(centerX + inset, bottom - 1, centerX + width - inset,
				bottom - 1);

		graphics.setColor(1254966);

		graphics.drawLine(centerX + inset, bottom - 2, centerX + width - inset,
				bottom - 2);

		// The left edge uses the same parts 4 and 5 as the right edge but with the sign bit set,
		// the bit the walkers in paintSprites use to mirror a frame; the bottom pieces also set
		// bit 30.
		sprite.drawFrameAt(graphics, sprite.partWidth(4) + centerX, y - offset,
				-2147483644);

		sprite.drawFrameAt(graphics, sprite.partWidth(4) + centerX,
				y + sprite.partHeight(4) - offset,
				-2147483643);

		sprite.drawFrameAt(graphics, sprite.partWidth(4) + centerX,
				y + sprite.partHeight(4) + sprite.partHeight(5) - offset,
				-2147483643);

		sprite.drawFrameAt(graphics, sprite.partWidth(4) + centerX, y + sprite
				.partHeight(4) * 2 - offset + sprite.partHeight(5)
				* 2, -1073741820);

		sprite.drawFrameAt(graphics, width + centerX - sprite.partWidth(4), y - offset, 4);

		sprite.drawFrameAt(graphics, width + centerX - sprite.partWidth(4),
				y - offset + sprite.partHeight(4), 5);

		sprite.drawFrameAt(graphics, width + centerX - sprite.partWidth(4),
				y - offset + sprite.partHeight(4) + sprite.partHeight(5), 5);

		sprite.drawFrameAt(graphics, width + centerX - sprite.partWidth(4), y + sprite.partHeight(4)
				* 2 + sprite.partHeight(5)
				* 2 - offset, 1073741828);

		graphics.setColor(11067135);

		graphics.drawLine(centerX + inset, y - 2, centerX + width - inset, y - 2);

		// Entries are centred at x = 175 one line apart, starting 35 px from the top of the
		// sliding panel.
		for (int i = 0; i < itemNames.length; i++) {
			if (itemCursor == i)

				RandomUtil.drawBorderedString(graphics, itemNames[i], 175,
						35 - panelSlide
								+ RandomUtil.lineHeight * i,
						17, 16740864, 16645629);
			else {
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(16645629);

				RandomUtil.drawString(graphics, itemNames[i], 175,
						35 - panelSlide
								+ RandomUtil.lineHeight * i,
						17);
			}

		}

		graphics.setColor(16645629);

		RandomUtil.drawString(graphics, cityName, 175,
				5 - panelSlide, 17);

		graphics.setColor(11067135);

		graphics.drawLine(centerX + inset + 3, 5
				- panelSlide + RandomUtil.lineHeight, centerX + width - inset
				- 6, 5 - panelSlide
				+ RandomUtil.lineHeight);

	}

	/**
	 * The code gives the dialog's group and item, e.g. code 10 gives group 1 and item 0.
	 */
	public void showMessage(int code, String text, int timeout, int extra) {
		int group = code / 10;

		int item = code % 10;

		// the text holds the title and the body, split by a full-width colon
		int sep = text.indexOf("\uff1a");

		// The text must contain the full-width colon; without it indexOf returns -1 and substring
		// throws StringIndexOutOfBoundsException.
		String title = text.substring(0, sep);

		String body = text
				.substring(sep + 1);

		GameConfig2 bank = GameConfig2.getGameConfig();

		dialog = Dialog.getInstance(this);

		dialog.showDialog(bank
				.lookupCode(group), title, body, item, timeout);

		// The dialog is locked after being shown; handleCityInput still reads keys while it is on
		// screen.
		dialog.setLocked(true);

	}

	/**
	 * Keys are cleared before the switch, so each press is handled once: 1 and 7 move the cursor
	 * with wrap-around, 4 selects, and 131072 returns to the exit list from any deeper level.
	 */
	public void handleCityInput() {
		int key = host.getKey();

		host.clearKeys();

		switch (key) {

		case 1:

			itemCursor--;

			if (itemCursor < 0)

				itemCursor = itemNames.length - 1;

			break;

		case 4:

			switch (itemMode) {

			case 0:

				loadCurrentItem();

				itemMode = 1;

				itemCursor = 0;

				return;

			case 1:

				// An entry past the last target row acts as the way back to the exit list.
				if (itemCursor >= itemTargets.length) {
					itemMode = 0;

					itemCursor = 0;

					refreshItemList();

					return;
				}

				// 商店：先选柜台
				for (shopTitle = GameConfig.shopTitles.length - 1; shopTitle >= 0
						&& !itemNames[itemCursor].endsWith(GameConfig.shopTitles[shopTitle]); shopTitle--)
					;
				if (shopTitle >= 0) {
					cityName = GameConfig.shopTitles[shopTitle];
					itemNames = GameConfig.shopCounters[shopTitle];
					itemMode = 2;
					itemCursor = 0;
					return;
				}

				// The entry leads elsewhere: the menu is left, the scene changes to the row's
				// three targets and the city image and dialog are released.
				host.leaveMenu();

				GameState.getCurrentScene().changeScene(itemTargets[itemCursor][0],
						itemTargets[itemCursor][1], itemTargets[itemCursor][2]);

				cityImage = null;

				dialog = null;

				return;

			case 2:

				// Every counter except the last opens a shop; the last entry goes back to the exit
				// list.
				if (itemCursor < itemNames.length - 1) {
					// Counter ids are shopTitle * 10 + itemCursor, e.g. shop 2, counter 1 gives
					// 21.
					host.openShop(shopModel(shopTitle * 10 + itemCursor), shopTitle);
					dialog = null;
					// Since panelSlide is already 0, returning to state 1 makes the next city
					// frame show the guide greeting again and take input.
					scrollState = 1;
					return;
				}
				itemMode = 0;
				itemCursor = 0;
				refreshItemList();
				return;

			}

			break;

		case 7:

			itemCursor++;

			if (itemCursor >= itemNames.length)

				itemCursor = 0;

			break;

		case 131072:

			if (itemMode >= 1) {
				itemMode = 0;

				itemCursor = 0;

				refreshItemList();

			}

			break;

		}

	}

	// 商店柜台（商店序号*10+柜台）的商品表：铁匠铺兵器、绣庄其他装备、药店药品、当铺材料和配方；出售装备、药品、材料
	private static ItemListModel shopModel(int counter) {
		// Ids 0, 10, 20, 21, 40, 41 and 42 each get their own list; any other id, such as 30, gets
		// an ExchangeItemList.
		switch (counter) {
		case 0:
			return new MaterialItemList();
		case 10:
			return new ProductItemList();
		case 20:
			return new ShopItemMenu();
		case 21:
			return new InventoryItemMenu();
		case 40:
			return new EquipItemList();
		case 41:
			return new ShopItemModel();
		case 42:
			return new ItemModel();
		default:
			return new ExchangeItemList();
		}
	}

	// reads an image entry; when slot >= 0 that part replaces the bytes at its offset
	public static Image loadImage(String path, int index, int slot) {
		// Layout: a flag byte (when above 0, one more byte is skipped), a part count, then if
		// there are parts an int offset, an int part size and that many parts, followed by an int
		// length and the image bytes.
		InputStream stream = DataReader.openResource(path, index);

		int destOffset = 0;

		int partSize = 0;

		byte[] part = null;

		try {
			if (DataReader.readByte(stream) > 0)

				DataReader.readByte(stream);

			// The count is a signed byte, so a stored value above 127 reads as negative and the
			// part block is not read.
			byte partCount = DataReader.readByte(stream);

			if (partCount > 0) {
				destOffset = DataReader.readInt(stream);

				partSize = DataReader.readInt(stream);

				if (slot >= 0)

					part = new byte[partSize];

				// Only the part whose index equals slot is kept; every other part is skipped, and
				// with slot -1 all of them are.
				for (int i = 0; i < partCount; i++) {
					if (slot == i)

						stream.read(part);

					else

						stream.skip(partSize);

				}

			}

			int length = DataReader.readInt(stream);

			byte[] data = new byte[length];

			stream.read(data);

			if (part != null) {
				// The chosen part overwrites the image bytes from destOffset before decoding.
				System.arraycopy(part, 0, data, destOffset, partSize);

				part = null;

			}

			Image image = Image.createImage(data, 0, length);

			stream.close();

			return image;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Drops the dialog reference so that paintCity and paintOverlay stop drawing it.
	 */
	public void onStep(int step) {
		dialog = null;
	}

	/**
	 * Slot previews are re-read every time the screen opens, so they match what is stored now.
	 */
	public void openLoadScreen() {
		menuKind = 0;

		loadSlots();

		optionTexts = new String[] { GameConfig.slotMenuTitles[0] };

	}

	public void openSaveScreen() {
		menuKind = 1;

		loadSlots();

		optionTexts = new String[] { GameConfig.slotMenuTitles[1] };

	}

	private void paintSlotScreen(Graphics graphics) {
		RandomUtil.drawFrame(graphics, false, false, false, "", "");

		RandomUtil.drawTitle(graphics, 0, optionTexts);

		paintSlotDividers(graphics);

		paintSlotRows(graphics);

		RandomUtil.drawSoftKeys(graphics, 21);

	}

	/**
	 * Confirm acts by menuKind, Back closes the screen or passes to the open popup, and up and
	 * down move either the slot cursor or the popup's selection.
	 */
	public void updateSlotScreen() {
		GameState state = GameState.getInstance();

		if (state.isConfirmPressed()) {
			switch (menuKind) {

			case 0:

				onLoadConfirm();

				break;

			case 1:

				onSaveConfirm();

				break;

			}

			state.clearKeys();

			return;
		}

		if (state.isBackPressed()) {
			if (listMenu == null)

				closeSlotScreen();

			else

				listMenu.onBack();

			state.clearKeys();

			return;
		}

		int key = state.getKey();

		state.clearKeys();

		switch (key) {

		case 1:

			switch (optionState) {

			case 0:

				optionCursor--;

				if (optionCursor < 0)

					optionCursor = 1;

				break;

			case 1:

				listMenu.selectedIndex--;

				// Popup selection wraps within 1..itemCount-1, since index 0 holds the prompt line
				// rather than a choice.
				if (listMenu.selectedIndex < 1)

					listMenu.selectedIndex = listMenu.itemCount - 1;

				break;

			}

			break;

		case 7:

			switch (optionState) {

			case 0:

				optionCursor++;

				if (optionCursor > 1)

					optionCursor = 0;

				break;

			case 1:

				listMenu.selectedIndex++;

				if (listMenu.selectedIndex > listMenu.itemCount - 1)

					listMenu.selectedIndex = 1;

				break;

			}

			break;

		}

	}

	/**
	 * An empty slot cannot be loaded, so confirm on it does nothing; otherwise a popup opens with
	 * the prompt and yes/no, preselecting index 1.
	 */
	private void onLoadConfirm() {
		switch (optionState) {

		case 0:

			if (slotUsed[optionCursor]) {
				String[] labels = new String[] { GameConfig.loadPrompt,
						GameConfig.yesText,
						GameConfig.noText };

				listMenu = MenuScreen.getInstance(this);

				listMenu.openPopup(labels, false);

				listMenu.selectedIndex = 1;

				optionState = 1;

			}

			break;

		case 1:

			listMenu.onOptionSelected(listMenu.selectedIndex);

			break;

		}

	}

	/**
	 * Saving is allowed into either slot; an occupied slot gets the overwrite prompt instead of
	 * the save prompt.
	 */
	private void onSaveConfirm() {
		switch (optionState) {

		case 0:

			String[] labels = new String[3];

			if (slotUsed[optionCursor])

				labels[0] = GameConfig.overwritePrompt;

			else

				labels[0] = GameConfig.savePrompt;

			labels[1] = GameConfig.yesText;

			labels[2] = GameConfig.noText;

			listMenu = MenuScreen.getInstance(this);

			listMenu.openPopup(labels, false);

			listMenu.selectedIndex = 1;

			optionState = 1;

			break;

		case 1:

			listMenu.onOptionSelected(listMenu.selectedIndex);

			break;

		}

	}

	/**
	 * Leaving a load goes back to the main menu; leaving a save returns to play and restarts music
	 * track 3 looping.
	 */
	private void closeSlotScreen() {
		if (menuKind == 0)

			setScreen(2);

		else {
			host.leaveMenu();

			RandomUtil.playMusic(3, -1);

		}

	}

	/**
	 * Each of the two rows shows its number after slotMenuTitles[1], and either the saved time and
	 * party or the empty-slot text.
	 */
	private void paintSlotRows(Graphics graphics) {
		int x = rowX + 5;

		// Centres the label line within the first row.
		int y = rowY + rowHeight / 2 - RandomUtil.lineHeight / 2;

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(0);

		for (int row = 0; row < 2; row++) {
			if (optionCursor == row) {
				RandomUtil.drawBorderedString(graphics,
						GameConfig.slotMenuTitles[1] + (row + 1), x, y + row
								* rowHeight, 16 | 4, 16740864,
						16777215);

			} else {
				graphics.setColor(0);

				RandomUtil.drawString(graphics,
						GameConfig.slotMenuTitles[1] + (row + 1), x, y + row
								* rowHeight, 16 | 4);

			}

			if (slotUsed[row]) {
				RandomUtil.drawSlotInfo(graphics, slotWidth,
						slotY + row * rowHeight,
						slotHours[row], slotMinutes[row], 32,
						RandomUtil.slotInfoStyle);

				for (int slot = 0; slot < slotFlags.length; slot++) {
					if (slotFlags[row][slot]) {
						slotSprites[row][slot].draw(graphics, 0, 0,
								0);

						slotSprites[row][slot].updateMotion();

					}

				}

				switch (optionState) {

				case 1:

					listMenu.paint(graphics);

					break;

				}

			} else {
				graphics.setClip(0, 0, 240, 320);

				graphics.setColor(0);

				RandomUtil.drawString(graphics, GameConfig.emptySlotText,
						120, y + row * rowHeight,
						17);

				switch (optionState) {

				case 1:

					listMenu.paint(graphics);

					break;

				}

			}
		}

	}

	/**
	 * Draws a three-line bevel under each row, the first growing upward from the row boundary and
	 * the second downward.
	 */
	private void paintSlotDividers(Graphics graphics) {
		int margin = 3;

		graphics.setColor(11878689);

		graphics.drawLine(margin, rowY + rowHeight,
				240 - margin, rowY + rowHeight);

		graphics.setColor(16759411);

		graphics.drawLine(margin, rowY + rowHeight - 1,
				240 - margin, rowY + rowHeight - 1);

		graphics.setColor(16776092);

		graphics.drawLine(margin, rowY + rowHeight - 2,
				240 - margin, rowY + rowHeight - 2);

		graphics.setColor(11878689);

		graphics.drawLine(margin, rowY + rowHeight * 2,
				240 - margin, rowY + rowHeight * 2);

		graphics.setColor(16759411);

		graphics.drawLine(margin, rowY + rowHeight * 2 + 1,
				240 - margin, rowY + rowHeight * 2 + 1);

		graphics.setColor(16776092);

		graphics.drawLine(margin, rowY + rowHeight * 2 + 2,
				240 - margin, rowY + rowHeight * 2 + 2);

	}

	/**
	 * With rowY 32 each row is (320 - 32) / 3 = 96 px high, and slotBaseY is 113; with a 12 px
	 * charWidth sideWidth is 73 and slotSpacing (216 - 73) / 4 = 35.
	 */
	private void initFields() {
		backend = SaveState.getInstance();

		slotEngine = new Animation[2][2];

		slotSprites = new EffectSprite[2][2];

		slotUsed = new boolean[2];

		slotFlags = new boolean[2][];

		rowX = 24;

		rowY = 32;

		rowHeight = (320 - rowY) / 3;

		slotWidth = 240 - rowX - 5;

		slotY = rowY + rowHeight - RandomUtil.lineHeight;

		slotBaseY = rowY + rowHeight - 15;

		sideWidth = rowX + 25 + RandomUtil.charWidth * 2;

		slotSpacing = (240 - rowX - sideWidth) / 4;

	}

	/**
	 * Reads each slot's preview through RandomUtil.readSlot, which leaves it in SaveState's static
	 * preview fields for copying.
	 */
	private void loadSlots() {
		for (int i = 0; i < 2; i++) {
			if (RandomUtil.hasSlot(i)) {
				slotUsed[i] = true;

				RandomUtil.readSlot(i);

				slotHours[i] = SaveState.previewHours;

				slotMinutes[i] = SaveState.previewMinutes;

				slotFlags[i] = SaveState.previewParty;

				// The per-slot member count is slotFlags.length, which initFields fixes at 2.
				int length = slotFlags.length;

				slotSprites[i] = new EffectSprite[length];

				for (int j = 0; j < length; j++) {
					// Reuses an animation already loaded and loads only those not yet present.
					slotEngine[i][j] = Animation.get(j);

					if (slotEngine[i][j] == null)

						slotEngine[i][j] = Animation.load(j, 2);

					slotSprites[i][j] = new EffectSprite(i,
							slotEngine[i][j]);

				}

				// Only flagged members are placed, left to right from sideWidth, each slotSpacing
				// pixels after the previous one.
				int startX = sideWidth;

				for (int j = 0; j < slotFlags.length; j++) {
					if (slotFlags[i][j]) {
						// positions are fixed-point with 10 fractional bits
						slotSprites[i][j].setPositionState(startX << 10,
								(slotBaseY + i * rowHeight) << 10,
								Integer.MIN_VALUE | 8);

						slotSprites[i][j].loop = true;

						startX += slotSpacing;

					}

				}

				// The second member is drawn with palette 1 once the saved story value is past 50.
				if (slotSprites[i][1] != null)

					if (SaveState.previewStory > 50)

						slotSprites[i][1].paletteIndex = 1;

			} else {
				slotUsed[i] = false;

			}

		}

	}

	/**
	 * Closing the popup without a choice goes back to choosing a slot.
	 */
	public void onDismiss() {
		listMenu = null;

		optionState = 0;

	}

	/**
	 * In both modes choice 1 is what loads or saves, matching the yes label at index 1 of the
	 * popup.
	 */
	public void onChoice(int choice) {
		listMenu = null;

		switch (menuKind) {

		case 0:

			switch (choice) {

			case 1:

				try {
					// If the load throws, the break leaves the inner switch, so the screen stays
					// on the slot list with the popup closed.
					RandomUtil.loadSlot(optionCursor);
				} catch (RuntimeException e) {
					// 存档读不全：不进入游戏，留在读档画面
					break;
				}

				showMap();

				optionState = 0;

				return;

			}

			optionState = 0;

			return;

		case 1:

			switch (choice) {

			case 1:

				// An item 47 marked as obtained is taken out of the inventory and the flag cleared
				// before saving; a failed save puts both back so the slot and the inventory are as
				// they were.
				boolean token = HeroSelectPanel.keyObtained;

				if (token) {
					SaveState.getInstance().removeItems(47, 1);

					HeroSelectPanel.keyObtained = false;

				}

				try {
					RandomUtil.saveSlot(optionCursor);
				} catch (RuntimeException e) {
					// 没有存成：存档位保持原样，存档令退回
					if (token) {
						SaveState.getInstance().addItems(47, 1);

						HeroSelectPanel.keyObtained = true;
					}
				}

				break;

			}

			// Every save-mode choice, including no, refreshes the previews so a new save shows at
			// once.
			loadSlots();

			break;

		}

		optionState = 0;

	}

	/**
	 * Marks every city as fresh; restartGame calls this so a new game plays each city's scroll-in
	 * again.
	 */
	public static void resetCityFlags() {
		for (int i = 0; i < cityFresh.length; i++)

			cityFresh[i] = true;

	}

	/**
	 * Every figure is placed relative to scrollX, so the figures move with the backdrop while it
	 * scrolls.
	 */
	private void paintSprites(Graphics graphics) {
		int baseX = scrollX + 385;

		int baseY = (320 - cityImage.getHeight())
				/ 2 + 130;

		Animation anim = Animation.load(106, 2);

		int slot1 = 3;

		short len1 = anim.getFrameLength(slot1);

		anim.drawFrame(graphics, baseX, baseY, slot1, petalFrame, 0);

		// Each looping frame counter wraps to 0 when it reaches its slot's frame length.
		petalFrame++;

		if (petalFrame == len1)

			petalFrame = 0;

		swingTickA++;

		// walk back and forth, mirroring the sprite at each turn
		if (Math.abs(swingTickA * swingSpeedA) >= 50) {
			// Walker A turns after 50 frames at speed 1; e.g. moving left, after 50 frames
			// swingOffA becomes -50 and the walker heads right from there.
			if (swingPhaseA == 0)

				swingPhaseA = Integer.MIN_VALUE;

			else

				swingPhaseA = 0;

			swingOffA += swingSpeedA * swingTickA;

			swingSpeedA = -swingSpeedA;

			swingTickA = 0;

		}

		int x2 = baseX + 55 + swingTickA * swingSpeedA + swingOffA;

		int y2 = baseY + 20;

		int slot2 = 2;

		short len2 = anim.getFrameLength(slot2);

		anim.drawFrame(graphics, x2, y2, slot2 | swingPhaseA, petalFrame2, 0);

		petalFrame2++;

		if (petalFrame2 == len2)

			petalFrame2 = 0;

		swingTickB++;

		// Walkers B and C walk 240 px before turning.
		if (Math.abs(swingTickB * swingSpeedB) >= 240) {
			if (swingPhaseB == 0)

				swingPhaseB = Integer.MIN_VALUE;

			else

				swingPhaseB = 0;

			swingOffB += swingSpeedB * swingTickB;

			swingSpeedB = -swingSpeedB;

			swingTickB = 0;

		}

		int x3 = baseX - 55 + swingTickB * swingSpeedB + swingOffB;

		int y3 = baseY + 30;

		int slot3 = 1;

		short len3 = anim.getFrameLength(slot3);

		anim.drawFrame(graphics, x3, y3, slot3 | swingPhaseB, petalFrame3, 0);

		petalFrame3++;

		if (petalFrame3 == len3)

			petalFrame3 = 0;

		int x4 = baseX - 38;

		int y4 = baseY - 65;

		int slot4 = 5;

		anim.getFrameLength(slot4);

		anim.drawFrame(graphics, x4, y4, slot4, 0, 0);

		swingTickC++;

		if (Math.abs(swingTickC * swingSpeedC) >= 240) {
			if (swingPhaseC == 0)

				swingPhaseC = Integer.MIN_VALUE;

			else

				swingPhaseC = 0;

			swingOffC += swingSpeedC * swingTickC;

			swingSpeedC = -swingSpeedC;

			swingTickC = 0;

		}

		int x5 = scrollX + 100 + swingTickC * swingSpeedC + swingOffC;

		int y5 = baseY + 37;

		int slot5 = 5;

		short len5 = anim.getFrameLength(slot5);

		anim.drawFrame(graphics, x5, y5, slot5 | swingPhaseC, petalFrame4, 0);

		petalFrame4++;

		if (petalFrame4 == len5)

			petalFrame4 = 0;

		int x6 = scrollX + 65;

		int y6 = baseY + 60;

		int slot6 = 4;

		anim.getFrameLength(slot6);

		// This figure is always drawn mirrored and on frame 0.
		anim.drawFrame(graphics, x6, y6, slot6 | Integer.MIN_VALUE, 0, 0);

		int x7 = x6 + 10;

		int y7 = y6;

		int slot7 = 3;

		short len7 = anim.getFrameLength(slot7);

		anim.drawFrame(graphics, x7, y7, slot7, petalFrame5, 0);

		petalFrame5++;

		if (petalFrame5 == len7)

			petalFrame5 = 0;

	}

	/**
	 * Clipped to the backdrop's height so the animations vanish at its top edge; each is drawn
	 * only while its y is below that edge.
	 */
	private void paintWeather(Graphics graphics) {
		graphics.setClip(0, (320 - cityImage.getHeight())
				/ 2, 240, cityImage
				.getHeight());

		Animation anim = Animation.load(103, 2);

		short frameCount = anim.getFrameLength(0);

		if (fieldY1 > (320 - cityImage
				.getHeight())
				/ 2) {
			// While both drifting animations are on screen they move 5 px left and 2 px up on two
			// frames of every three; on the third they hold still and their last drawFrameOffset
			// argument grows by 1, up to 30.
			if (++scrollCount > 2) {
				scrollSpeedA++;

				if (scrollSpeedA >= 30)

					scrollSpeedA = 30;

			} else {
				fieldX1 -= 5;

				fieldY1 -= 2;

			}

			anim.drawFrameOffset(graphics, scrollX + fieldX1, fieldY1, 0,
					waveFrame, 0, scrollSpeedA);

			if (++waveFrame > frameCount - 1)

				waveFrame = 0;

		}

		if (fieldY2 > (320 - cityImage
				.getHeight())
				/ 2) {
			if (scrollCount > 2) {
				scrollSpeedB++;

				scrollCount = 0;

				if (scrollSpeedB >= 30)

					scrollSpeedB = 30;

			} else {
				fieldX2 -= 5;

				fieldY2 -= 2;

			}

			anim.drawFrameOffset(graphics, scrollX + fieldX2, fieldY2, 0,
					waveFrame2, 0, scrollSpeedB);

			if (++waveFrame2 > frameCount - 1)

				waveFrame2 = 0;

		}

		// The third animation runs only once the city menu is taking input, moving 6 px right and
		// 2 px up, and restarts from its origin every 300 frames.
		if (scrollState == 2) {
			if (++overlayTick > 2) {
				scrollSpeedC++;

				overlayTick = 0;

				if (scrollSpeedC >= 30)

					scrollSpeedC = 30;

			} else {
				overlayX += 6;

				lineY -= 2;

			}

			if (++overlayTimer > 300) {
				resetCloud();

				overlayTimer = 0;

			}

			anim.drawFrameOffset(graphics, overlayX, lineY, Integer.MIN_VALUE,
					waveFrame3, 0, scrollSpeedC);

			if (++waveFrame3 > frameCount - 1)

				waveFrame3 = 0;

		}

	}

	/**
	 * The cloud drifts 120 px diagonally, rests 100 frames, then drifts back the other way; it
	 * starts by moving up and left.
	 */
	private void paintCloud(Graphics graphics) {
		Animation anim = Animation.load(104, 2);

		switch (cloudState) {

		case 0:

			cloudTimer++;

			break;

		case 1:

			if (++cloudRestTick > 100) {
				cloudState = 0;

				cloudRestTick = 0;

			}

			break;

		}

		// The offsets keep the position where the leg ended, so reversing both directions does not
		// make the cloud jump.
		if (Math.abs(cloudTimer * cloudDirX) >= 120) {
			cloudOffX += cloudDirX * cloudTimer;

			cloudOffY += cloudDirY * cloudTimer;

			cloudDirX = -cloudDirX;

			cloudDirY = -cloudDirY;

			cloudTimer = 0;

			cloudState = 1;

		}

		int x = scrollX + 40 + cloudTimer * cloudDirX + cloudOffX;

		int y = 180 + cloudTimer * cloudDirY + cloudOffY;

		int slot = 0;

		short len = anim.getFrameLength(slot);

		anim.drawFrame(graphics, x, y, slot, cloudFrame, 0);

		cloudFrame++;

		if (cloudFrame == len)

			cloudFrame = 0;

	}

	/**
	 * Puts the third weather animation back at its starting point.
	 */
	private void resetCloud() {
		overlayX = 0;

		lineY = 160;

		scrollSpeedC = 0;

	}

	/**
	 * Restores every backdrop animation field to its initial value, so a fresh city visit starts
	 * the animations exactly as on first load.
	 */
	private void resetAnim() {
		waveFrame = 0;

		waveFrame2 = 3;

		waveFrame3 = 0;

		petalFrame = 0;

		petalFrame2 = 0;

		petalFrame3 = 0;

		petalFrame4 = 0;

		petalFrame5 = 0;

		cloudFrame = 0;

		swingTickA = 0;

		swingTickC = 0;

		cloudTimer = 0;

		cloudRestTick = 0;

		swingSpeedA = -1;

		swingSpeedB = -1;

		swingSpeedC = 1;

		swingPhaseA = 0;

		swingPhaseB = Integer.MIN_VALUE;

		swingPhaseC = 0;

		swingOffA = 0;

		swingOffB = 0;

		swingOffC = 0;

		cloudOffX = 0;

		cloudOffY = 0;

		swingTickB = 0;

		scrollCount = 0;

		overlayTick = 0;

		overlayTimer = 0;

		scrollSpeedA = -1;

		scrollSpeedB = 5;

		scrollSpeedC = 0;

		tick = 0;

		fieldX1 = 480;

		fieldY1 = 160;

		fieldX2 = 500;

		fieldY2 = 180;

		overlayX = 0;

		lineY = 160;

		cloudDirX = -1;

		cloudDirY = -1;

		cloudState = 0;

	}

}
