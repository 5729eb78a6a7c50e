/*
 * Runs a single canvas that draws each frame into a 240x320 off-screen buffer and then copies it
 * to the screen. paint is the frame loop: it promotes the key pressed since the last frame, notes
 * any mode change, adds to play time, draws the current mode, and in a finally block clears the
 * key and copies the buffer. Key events only fill pendingKey, so each press is visible to game
 * code for exactly one frame. Map loading is spread over frames: enterMap sets loading, and
 * paintWorld runs one stepLoader call per frame until the scene is ready and mode becomes 1.
 * Entering store modes 333/444 records the previous mode so closeStore and resumePlay can return
 * to it.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.TileMap;
import com.obvilio.other.ItemListModel;
import com.obvilio.other.ScreenManager;
import com.obvilio.other.ShopScreen;
import com.obvilio.util.RandomUtil;

/**
 * 游戏画布（唯一实例）：每帧画到后台缓冲区再拷到屏幕，按 mode 分派：
 * 0 前端界面（GameScreen），1 地图，2 战斗，3 游戏内菜单，4 城中商店，333/444 付费商店页面。
 */
public class GameState extends Canvas {

	private static GameState instance;

	// 付费商店当前页：0 计费对话框，1 推荐游戏面板，2 已开通页，10 无
	public static int storePage = 10;

	public static int exitCode;

	// 飞行：可通过9-12号地块，不碰怪物
	public static boolean altMode;

	public static boolean busy;

	public static boolean autoPlay;

	public static boolean guideActive;

	// 各场景的物件标记（宝箱已开等），随存档保存
	public static RecordStore2 recordStore;

	public static int currentSceneId = -1;

	public static int previousSceneId = -1;

	public int mode;

	public int previousMode;

	public StoreScreen service;

	public GameScreen gameScreen;

	public MIDlet midlet;

	public int lineHeight;

	// 遇敌步数
	public int stepCount;

	/**
	 * Off-screen buffer the size of the 240x320 screen; every mode draws into it through
	 * bufferGraphics.
	 */
	private Image buffer;

	private static Graphics bufferGraphics;

	// GameMIDlet 的线程在暂停时空转读它：volatile 才能看到恢复
	private volatile boolean running;

	private boolean staysShown;

	// 本帧按下的键（-1 为无），每帧结束时清除
	private int key = -1;

	// 两帧之间按下、下一帧才生效的键
	private int pendingKey = -1;

	// 当前按住的方向键（行走用）
	private int heldKey = -1;

	/**
	 * 0 keeps the default soft key mapping; any other value swaps the two soft keys in mapKey.
	 */
	private int softKeyLayout = 0;

	// 上一帧结束时的 mode，用来发现别处直接改写 mode 的情况
	private int paintedMode;

	private boolean loading;

	/**
	 * Scene id being loaded; chosen in enterMap and read by stepLoader on every frame until
	 * loading finishes.
	 */
	private int loadSceneId;

	// 正在玩的拼接迷宫（主角所在的一块），不在迷宫中为 null
	private Scene maze;

	// 游戏内菜单
	private ScreenManager menu;

	// 城中的金钱商店（模式4）
	private ShopScreen shop;

	// 游戏时间（毫秒），在地图、战斗和游戏内菜单中计时
	private long playTime;

	/**
	 * Timestamp of the previous frame; starts at 0, so the first gap is huge and is not counted.
	 */
	private long lastFrameTime;

	private GameState(MIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		RandomUtil.init();
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		lineHeight = RandomUtil.lineHeight;
		recordStore = new RecordStore2();
		running = true;
		mode = 0;
		paintedMode = 0;
	}

	public static GameState getInstance(MIDlet m) {
		if (instance == null) {
			instance = new GameState(m);
			instance.gameScreen = new GameScreen(instance);
			instance.service = new StoreScreen(instance);
		}
		return instance;
	}

	public static GameState getInstance() {
		return instance;
	}

	public static Graphics getBufferGraphics() {
		return bufferGraphics;
	}

	/** 当前的场景：战斗中是战斗场景，否则是地图（迷宫中是主角所在的一块） */
	public static GameScene2 getCurrentScene() {
		// Battle mode always uses the battle scene; before the canvas exists it falls back to the
		// map scene singleton.
		if (instance != null && instance.mode == 2)
			return GameWorld.getInstance();
		return instance != null ? instance.mapScene() : GameScene.getInstance();
	}

	private GameScene2 mapScene() {
		if (maze != null)
			return maze;
		return GameScene.getInstance();
	}

	/** 拼接迷宫的场景 Id：39-51（布局A）、75-77（布局B） */
	private static boolean isMaze(int sceneId) {
		return (sceneId >= 39 && sceneId <= 51) || (sceneId >= 75 && sceneId <= 77);
	}

	public static int getPlayerSceneId() {
		return currentSceneId;
	}

	public static int getLinkedSceneId() {
		return previousSceneId;
	}

	// ---------------------------------------------------------------- 生命周期

	public void hideNotify() {
		if (staysShown) {
			staysShown = false;
			return;
		}
		running = false;
		RandomUtil.stopMusic();
	}

	// 恢复时 startApp 再次 setCurrent 已在显示的画布：显示之后补发的那一次 hideNotify 不是暂停
	public void showNotify() {
		running = true;
		staysShown = isShown();
	}

	public boolean isRunning() {
		return running;
	}

	public void repaintScreen() {
		repaint();
	}

	public Font getFont() {
		return RandomUtil.font;
	}

	public int getSoftKeyLayout() {
		return softKeyLayout;
	}

	// ---------------------------------------------------------------- 绘制

	protected void paint(Graphics g) {
		// A key pressed between frames becomes this frame's key; if several presses arrive before
		// a frame, only the last one is kept.
		if (pendingKey != -1) {
			key = pendingKey;
			pendingKey = -1;
		}
		// trackMode runs at the start and end of the frame so a mode set during drawing is seen
		// before another frame runs.
		trackMode();
		countPlayTime();
		Graphics bg = bufferGraphics;
		bg.setClip(0, 0, 240, 320);
		try {
			switch (mode) {
			case 0:
				gameScreen.paint(bg);
				break;
			case 1:
				paintWorld(bg);
				paintHud(bg);
				break;
			case 2:
				GameWorld.getInstance().paint(bg);
				break;
			case 3:
				paintMenu(bg);
				break;
			case 4:
				shop.paint(bg);
				break;
			case 333:
				service.paintPage(bg, storePage);
				break;
			case 444:
				service.paintShop(bg);
				// The 444 store page takes its input during paint, using this frame's key.
				service.handleInput();
				break;
			}
		} finally {
			// 帧结束：清除本帧的按键，把缓冲区拷到屏幕
			trackMode();
			// Running in finally means the key is cleared and the buffer shown even if drawing
			// throws.
			key = -1;
			g.setClip(0, 0, 240, 320);
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void countPlayTime() {
		long now = System.currentTimeMillis();
		long elapsed = now - lastFrameTime;
		lastFrameTime = now;
		// 暂停后的第一帧不计入
		if ((mode == 1 || mode == 2 || mode == 3) && elapsed > 0 && elapsed < 1000)
			playTime += elapsed;
	}

	// 商店页面（333/444）由 StoreScreen 和地图直接切换，进入时记下原来的 mode 以便返回
	private void trackMode() {
		if (mode != paintedMode) {
			// Example: going from 1 to 444 stores 1; moving on from 444 to 333 keeps 1, so closing
			// the store returns to the map.
			if ((mode == 333 || mode == 444) && paintedMode != 333 && paintedMode != 444)
				previousMode = paintedMode;
			paintedMode = mode;
		}
	}

	/** 地图：加载中每帧走一步加载，否则更新并绘制当前场景 */
	public void paintWorld(Graphics g) {
		if (loading) {
			// While loading, the frame only advances the loader and draws nothing new into the
			// buffer.
			stepLoader();
			return;
		}
		GameScene2 scene = mapScene();
		if (scene != null) {
			scene.update();
			scene.paint(g);
		}
	}

	public void paintHud(Graphics g) {
	}

	// 游戏内菜单：菜单切换动画和根页面时先画地图（场景此时不画对话框），再画菜单
	private void paintMenu(Graphics g) {
		GameScene2 scene = mapScene();
		if (menu.canUpdate() && scene != null)
			scene.paint(g);
		menu.draw(g);
	}

	// ---------------------------------------------------------------- 按键

	protected void keyPressed(int keyCode) {
		int code = mapKey(keyCode);
		pendingKey = code;
		// Digit and direction codes all fall in 0..8, so only they become the held walking key.
		if (code >= 0 && code <= 8)
			heldKey = code;
	}

	protected void keyReleased(int keyCode) {
		// Releasing any key that maps to the held code stops walking, whichever physical key set
		// it.
		if (mapKey(keyCode) == heldKey)
			heldKey = -1;
	}

	// 数字键1-9 -> 0..8；上下左右/确认 -> 1/7/3/5/4；左软键 65536，右软键 131072；0键 48；其余保持原值
	private int mapKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return softKeyLayout == 0 ? 65536 : 131072;
		case -7:
			return softKeyLayout == 0 ? 131072 : 65536;
		case KEY_NUM0:
			return 48;
		case KEY_STAR:
		case KEY_POUND:
			return keyCode;
		}
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
			return keyCode - KEY_NUM1;
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for codes it does not know; action
			// stays 0 and the raw code is returned.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 7;
		case LEFT:
			return 3;
		case RIGHT:
			return 5;
		case FIRE:
			return 4;
		}
		return keyCode;
	}

	public int getKey() {
		return key;
	}

	/** 当前按住的方向（0..8），没有为 -1 */
	public int getHeldKey() {
		return heldKey;
	}

	public void clearKeys() {
		key = -1;
	}

	public boolean isConfirmPressed() {
		return key == 65536;
	}

	public boolean isBackPressed() {
		return key == 131072;
	}

	public boolean isPageUpPressed() {
		return key == KEY_STAR;
	}

	public boolean isPageDownPressed() {
		return key == KEY_POUND;
	}

	public boolean isKeyPressed() {
		return key != -1;
	}

	// 跳过提示文字：右软键
	public boolean isSkipPressed() {
		return key == 131072;
	}

	// ---------------------------------------------------------------- 前端界面

	/** 显示 GameScreen 的第 n 个界面 */
	public void showScreen(int n) {
		// 战斗失败回主菜单：先释放战斗
		if (mode == 2 && n == 2)
			GameWorld.getInstance().releaseBattle();
		previousMode = mode;
		mode = 0;
		switch (n) {
		case 10:
			gameScreen.loadHelpText();
			break;
		case 11:
			gameScreen.loadAboutText();
			break;
		case 24:
			gameScreen.initLayout();
			break;
		case 25:
			gameScreen.openSaveScreen();
			break;
		}
		gameScreen.setScreen(n);
	}

	// ---------------------------------------------------------------- 游戏流程

	public void prepareNewGame() {
		gameScreen.initLayout();
		clearKeys();
	}

	/**
	 * Disposes the map and maze, empties both registries, and replaces recordStore, which drops
	 * every per-scene object flag.
	 */
	public void resetWorld() {
		GameScene scene = GameScene.getInstance();
		if (scene != null)
			scene.dispose();
		GameScene.instance = null;
		if (maze != null)
			maze.dispose();
		maze = null;
		GameConfig2.getObjectRegistry().clear();
		GameConfig2.getEngineRegistry().clear();
		currentSceneId = -1;
		previousSceneId = -1;
		loading = false;
		GameScene2.loadStep = 0;
		recordStore = new RecordStore2();
		ScriptManager.getScriptManager().clearScript();
		playTime = 0;
	}

	public void resetHero() {
		SaveState.getInstance().reset();
	}

	public void initMap() {
		stepCount = 0;
		clearKeys();
	}

	public void startPlay() {
		altMode = false;
		busy = false;
		autoPlay = false;
	}

	/** 开始加载 SaveState 的目标场景，之后每帧由 paintWorld 走一步 */
	public void enterMap() {
		int from = currentSceneId;
		GameScene old = GameScene.getInstance();
		if (old != null)
			old.dispose();
		// 离开迷宫：释放所有已加载的块
		if (maze != null)
			maze.dispose();
		maze = null;
		// For an ordinary scene currentSceneId stays the old id until stepLoader finishes and
		// reads the loaded scene's id.
		currentSceneId = from;
		loadSceneId = SaveState.getInstance().getTargetX();
		// 迷宫：主角所在的一块先定下来，加载时只有它放置主角
		if (isMaze(loadSceneId)) {
			previousSceneId = currentSceneId;
			currentSceneId = loadSceneId;
		}
		GameScene2.loadStep = 0;
		loading = true;
	}

	private void stepLoader() {
		if (isMaze(loadSceneId)) {
			if (stepMaze()) {
				loading = false;
				GameScene2.loadStep = 0;
				// The maze block is only fetched once every block of the layout is loaded; then
				// the saved target is applied and nearby blocks are refreshed.
				maze = GameConfig2.getScene(loadSceneId);
				SaveState.getInstance().applyTarget();
				maze.refreshNearby();
				mode = 1;
				RandomUtil.playMusic(3, -1);
			}
			return;
		}
		// runStep does one loading step per frame and returns true when the scene is ready.
		if (GameScene.runStep(this, loadSceneId)) {
			loading = false;
			GameScene2.loadStep = 0;
			GameScene scene = GameScene.getInstance();
			previousSceneId = currentSceneId;
			currentSceneId = scene.getSceneId();
			SaveState.getInstance().applyTarget();
			scene.startWipe();
			mode = 1;
			RandomUtil.playMusic(3, -1);
		}
	}

	/**
	 * 迷宫每帧加载一步：先是主角所在的一块（它的地图选定布局 TileMap.activeLayout），再是布局中还没加载的各块；
	 * 全部加载完返回 true
	 */
	private boolean stepMaze() {
		int next = loadSceneId;
		// The first call loads the hero's block, whose map chooses TileMap.activeLayout; later
		// calls load the first unloaded block in row-major order.
		if (GameConfig2.getScene(next) != null) {
			next = -1;
			int[][] layout = TileMap.activeLayout;
			for (int r = 0; r < layout.length && next < 0; r++)
				for (int c = 0; c < layout[r].length && next < 0; c++)
					if (GameConfig2.getScene(layout[r][c]) == null)
						next = layout[r][c];
			// Each call loads at most one block, so completion is reported one frame after the
			// last block loads.
			if (next < 0)
				return true;
		}
		GameConfig2.enterScene(this, next);
		return false;
	}

	/** 城中的金钱商店：返回键（resume）回到城市画面的柜台列表 */
	public void openShop(ItemListModel model, int title) {
		shop = new ShopScreen(model);
		shop.setTitle(title);
		mode = 4;
	}

	public void leaveMenu() {
		mode = 1;
	}

	public void resume() {
		// Leaving the city shop (mode 4) goes back to the front screens (mode 0); any other mode
		// returns to the map.
		mode = mode == 4 ? 0 : 1;
	}

	public void resetScreen() {
		clearKeys();
	}

	/** 地图上：左软键打开游戏内菜单 */
	public boolean isMenuPressed() {
		// Confirm is code 65536, which is the left soft key under the default layout.
		return isConfirmPressed();
	}

	public void openMenu() {
		menu = ScreenManager.getInstance();
		mode = 3;
	}

	/** 地图上：右软键打开商店 */
	public boolean isStorePressed() {
		return isBackPressed();
	}

	public void prepareTasks() {
		if (menu == null)
			menu = ScreenManager.getInstance();
	}

	public void openTasks() {
		menu.open(6);
	}

	/** 开始战斗 */
	public void startBattle(int targetX, int targetY, boolean reverse) {
		previousMode = mode;
		mode = 2;
		GameWorld.getInstance().startTransition(targetX, targetY, reverse);
	}

	/** 战斗结束回到地图；战斗与地图共用图块缓存，地图要重画 */
	public void onBattleEnd() {
		mode = 1;
		GameScene2 scene = mapScene();
		if (scene != null) {
			// The tile cache is shared with the battle, so it is reset and the map offset restored
			// from the camera.
			scene.renderer.resetCache();
			scene.renderer.setOffset(scene.cameraX >> 10, scene.cameraY >> 10);
		}
	}

	public void closeStore() {
		if (mode == 333 || mode == 444)
			mode = previousMode;
	}

	public void resumePlay() {
		if (mode == 333 || mode == 444)
			mode = previousMode;
	}

	/** 剧情值改变后，重新收集当前场景的物件 */
	public void updateStatus() {
		GameScene2 scene = mapScene();
		if (scene != null)
			scene.invalidateList();
	}

	/** 调试数值（GameScreen 第20界面）生效时保留 */
	public boolean isAutoAllowed() {
		return GameScreen.inputPending;
	}

	public void confirm(int index, int choice) {
		SaveState.getInstance().setValue(index, choice);
		updateStatus();
	}

	// ---------------------------------------------------------------- 存档

	/** 存档开头的两个字节：游戏时间的小时和分钟（存档位预览显示它们） */
	public int[] getPlayTime() {
		long minutes = playTime / 60000;
		// Example: 5,430,000 ms is 90 minutes, giving [1, 30]; hours are capped at 127 so they fit
		// in a signed byte.
		return new int[] { (int) Math.min(minutes / 60, 127), (int) (minutes % 60) };
	}

	public void setPlayTime(int[] hoursAndMinutes) {
		// Uses long arithmetic so large hour values do not overflow int.
		playTime = (hoursAndMinutes[0] * 60L + hoursAndMinutes[1]) * 60000L;
	}

	/** 物件在该场景中已用过（宝箱已开等） */
	public boolean isObjectUsed(int sceneId, int objectId) {
		IntPairStore record = (IntPairStore) recordStore.getRecord(sceneId);
		if (record == null)
			return false;
		Integer value = (Integer) record.getEntry(objectId);
		// Any non-zero stored value counts as used; a missing scene record or entry counts as
		// unused.
		return value != null && value.intValue() != 0;
	}

	public void setObjectFlag(int objectId, int value) {
		// Flags always go to the current scene's record, which is created on first use.
		IntPairStore record = (IntPairStore) recordStore.getRecord(currentSceneId);
		if (record == null) {
			record = new IntPairStore();
			recordStore.putRecord(currentSceneId, record);
		}
		record.putEntry(objectId, value);
	}

	// 场景名：城市和城内地点取自 GameConfig 的城市表，其余用通用名
	public String getSceneName(int sceneId) {
		// Cities come first, then the three town tables in order, then fallback names for mazes
		// and for everything else.
		if (sceneId >= 90 && sceneId < 90 + GameConfig.cityNames.length)
			return GameConfig.cityNames[sceneId - 90];
		String name = findPlace(GameConfig.townMenus1, GameConfig.mapLayouts1, sceneId);
		if (name == null)
			name = findPlace(GameConfig.townMenus2, GameConfig.mapLayouts2, sceneId);
		if (name == null)
			name = findPlace(GameConfig.townMenus3, GameConfig.mapLayouts3, sceneId);
		if (name != null)
			return name;
		if (isMaze(sceneId))
			return "\u8ff7\u5bab";
		return "\u91ce\u5916";
	}

	private static String findPlace(String[][] names, int[][][] layouts, int sceneId) {
		// Each layouts[i][j][0] holds a scene id and names[i][j] is its matching name; the first
		// match wins.
		for (int i = 0; i < layouts.length; i++)
			for (int j = 0; j < layouts[i].length; j++)
				if (layouts[i][j][0] == sceneId)
					return names[i][j];
		return null;
	}
}
