/*
 * Manages one block of a map laid out by `TileMap.activeLayout`; the block is loaded in two steps
 * by `enter` and kept in the GameConfig2 registries. In modes 0 and 1, `update` moves objects,
 * fires cell events, runs scripts and moves the camera. Moving the camera runs `transferCells`,
 * which spawns objects from up to four neighbouring blocks, and `collectObjects`, which drops
 * those no longer nearby. Object ids are encoded as cell * 10 + local id, and the static
 * `activeKeys` list, shared by all scenes, stops one object being spawned twice. Camera
 * coordinates carry 10 fractional bits, so `>> 10` gives pixels.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;
import com.obvilio.engine.TileMapLayer;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene extends GameScene2 implements IntListener {

  /** 已放置对象的Id */
  static Vector activeKeys = new Vector();

  public static Scene current;

  /**
   * 获取当前场景的主角
   * @return 主角
   */
  public PlayerSprite getPlayer() {
    // Always reads the scene registered under `GameState.currentSceneId`, whichever scene this is.
    return GameConfig2.getScene(GameState.currentSceneId).player;
  }

  /** 覆盖绘制 */
  public void paint(Graphics g) {
    // Modes 5 and 6 draw only their transition, mode 4 adds the menu over the base picture, and
    // any mode not listed draws nothing.
    switch (mode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 15:
        paintBase(g);
        break;
      case 4:
        paintBase(g);
        paintMenu(g);
        break;
      case 5:
        paintExit(g);
        break;
      case 6:
        paintEnter(g);
        break;
      case 7:
        paintBase(g);
        break;
    }
  }

  /** 每次更新时调用 */
  public final void update() {
    switch (mode) {
      case 0:
      case 1:
        updateObjects();
        fireCellEvents();
        tickScripts();
        followFocus();
        break;
    }
    // Runs in every mode, not only 0 and 1.
    checkAdvance();
  }

  /** 绘制场景基础画面 */
  public void paintBase(Graphics g) {
    // The shake is advanced once per frame, before the sprites are drawn with `shakeOffset`.
    updateShake();
    paintScene(g);
    paintSprites(g);
    paintHud(g);
    paintTitle(g);
    if (gameState.mode != 3)
      paintDialog(g);
  }

  /** 绘制对话框 */
  private final void paintDialog(Graphics g) {
    if (dialog != null)
      dialog.render(g);
  }

  /** 绘制底部按键提示 */
  private final void paintHud(Graphics g) {
    // Nothing is drawn while the player is dead or while the script runner is not running.
    if (!getPlayer().alive) {}
    else {
      if (!scriptRunner.isRunning()) return;
      if (gameState.mode != 1)
        RandomUtil.drawSoftKeys(g, 0x02);
      else {
        RandomUtil.drawBorderedString(g, GameConfig.leftSoftKey,
            0x00 | 0x02, 318, 0x00 | 0x04 | 0x20, 273, 0xfcfcec);
        RandomUtil.drawBorderedString(g, GameConfig.rightSoftKey,
            238, 318, 0x08 | 0x20, 273, 0xfcfcec);
      }
    }
  }

  /** 获取指定像素位置所在的场景 */
  public Scene getSceneAt(int x, int y) {
    // Pixel position divided by block size gives the layout column and row; past the last column
    // or row the result is null.
    int cols = TileMap.activeLayout[0].length;
    if (x / renderer.getPixelWidth() > cols - 1
        || y / renderer.getPixelHeight() > TileMap.activeLayout.length - 1)
      return null;

    return GameConfig2.getScene(TileMap.activeLayout
        [y / renderer.getPixelHeight()][x / renderer.getPixelWidth()]);
  }

  public void setup(GameState gameState, int sceneId) {
    // Ids 39 to 51 and 75 to 77 use `TileMap`, all others `TileMapLayer`, each sized 240x320.
    if (sceneId < 52 && sceneId > 38)
      renderer = new TileMap(240, 320);
    else if (sceneId >= 75 && sceneId <= 77)
      renderer = new TileMap(240, 320);
    else renderer = new TileMapLayer(240, 320);
    this.gameState = gameState;
  }

  /** 只有主角所在的一块记下初始对象 */
  public boolean keepsActiveIds() {
    return sceneId == GameState.getPlayerSceneId();
  }

  /** 绘制场景名称 */
  public void paintTitle(Graphics g) {
    if (sceneId == 0) {}
    else RandomUtil.drawBorderedString(g, gameState.getSceneName(sceneId), 120, 0, 0x01 | 0x10, 0xFFFFFF, 255);
  }

  /** 绘制本场景的所有对象 */
  public void paintSprites(Graphics g) {
    EffectSprite[] sprites = objectList;
    int size = objectCount;
    // Sorted every frame before drawing, and the clip is reset for each sprite because drawing may
    // change it.
    sortObjects(sprites, size);
    int cameraPx = cameraX >> 10;
    int cameraPy = cameraY >> 10;
    for (int i = 0; i < size; i++) {
      g.setClip(0, 0, 240, 320);
      sprites[i].paintOverlay(g);
      sprites[i].draw(g, cameraPx, cameraPy, shakeOffset);
    }
  }

  /** 镜头跟随焦点，并更新所在区域的对象 */
  public void followFocus() {
    // The camera moves first, so `transferCells` and the renderer offset use the new position.
    moveTowards(getFocus(), getMapWidth(), getMapHeight());
    transferCells();
    int cameraPx = cameraX >> 10;
    int cameraPy = cameraY >> 10;
    renderer.setOffset(cameraPx, cameraPy);
  }

  /** 触发镜头所在区域的事件 */
  public void fireCellEvents() {
    // Events come from the block under the camera's top-left pixel; each id in `c[0]` has its
    // trigger paused and its object activated.
    Scene scene = getSceneAt(cameraX >> 10, cameraY >> 10);
    int[][] c = scene.cellEvents;
    if (c[0] == null) return;
    int[] buf = c[0];
    for (int i = 0; i < buf.length; i++) {
      scene.findTriggerById(buf[i]).pause();
      scene.activateObject(buf[i]);
    }
  }

  /** 从此场景移除指定对象 */
  public void removeObject(int dataId) {
    // The visible list lives in the player's scene and is invalidated there; leaving `activeKeys`
    // lets the object spawn again later.
    GameConfig2.getScene(GameState.getPlayerSceneId()).invalidateList();
    EffectSprite a = (EffectSprite)spriteTable.remove(String.valueOf(dataId));
    activeKeys.removeElement(String.valueOf(dataId));
    if (a != null) a.active = false;
  }

  /** 在场景中放置一个对象 */
  public EffectSprite spawnUnit(int unitId, int dataId,
      int cellIndex) {
    EffectSprite unit = null;
    StageData trigger = null;
    EffectSprite[][] c = objectGrid;
    if (activeKeys.contains(String.valueOf(dataId))) return null;

    // With a negative `unitId`, the trigger is the local id `dataId % 10` (e.g. 127 gives 7), and
    // its variant selects the pool.
    if (unitId < 0) {
      int id = dataId % 10;
      trigger = findTriggerById(id);
      if (trigger == null) return null;
      unitId = trigger.getVariant();
    }
    for (int i = 0, length = c[unitId].length; i < length; i++) {
      unit = c[unitId][i];
      if (!unit.active) break;
    }
    // Position comes from the encoded cell. Example: with 3 columns, cellIndex 4 gives column 4 %
    // 3 = 1 and row 4 / 3 = 1, scaled by `cellSize` and `blockSize`.
    if (dataId >= 0) {
      trigger.resume();
      activeKeys.addElement(String.valueOf(dataId));
        unit.attach(GameConfig2.getScene(GameState.getPlayerSceneId()), dataId);
      unit.loadAt(trigger, cellIndex % TileMap.activeLayout[0].length
          * cellSize, cellIndex / TileMap.activeLayout[0].length * blockSize);
      unit.owner.putObject(unit, dataId);
    } else {
      // Only -1 makes a fresh object, with an id from `nextId` in this scene; any other negative
      // id returns null.
      if (dataId == (-1)) {
        int id = nextId();
        unit.attach(this, id);
        unit.reset();
        putObject(unit, id);
      } else
        return null;
    }
    return unit;
  }

  /** 主角所在的一块：放置加载时就有的对象（主角等） */
  public void loadScene() {
    for (int i = 0; i < activeCount; i++)
      spawnObject(-1, activeIds[i]);
  }

  /** 刷新镜头位置，并重置当前区域 */
  public void refreshNearby() {
    // Setting `currentCell` to -1 makes the next `transferCells` treat the area as new and fill
    // all four blocks.
    centerOn(focus, getMapWidth(), getMapHeight());
    int cameraPx = cameraX >> 10;
    int cameraPy = cameraY >> 10;
    renderer.setOffset(cameraPx, cameraPy);
    currentCell = -1;
  }

  /** 镜头进入新区域时放置周围区域的对象 */
  public void transferCells() {
    int cameraPx = cameraX >> 10;
    int cameraPy = cameraY >> 10;
    Scene s = getSceneAt(cameraPx, cameraPy);
    renderer.setOffset(cameraPx, cameraPy);
    s.renderer.setOffset(cameraPx, cameraPy);

    // The camera's block plus its right, lower and diagonal neighbours. Example: with 4 columns at
    // column 1, row 2, the cells are 9, 10, 13 and 14.
    int col = cameraPx / renderer.getPixelWidth();
    int row = cameraPy / renderer.getPixelHeight();
    // 获取CellId
    int[] cell = { row * TileMap.activeLayout[0].length + col,
        row * TileMap.activeLayout[0].length + col + 1,
        (row + 1) * TileMap.activeLayout[0].length + col,
        (row + 1) * TileMap.activeLayout[0].length + col + 1
    };

    // Still on the same top-left cell, so nothing new has to be placed.
    if (cell[0] == currentCell) return;

    Scene[] s2 = new Scene[4];
    // 刚进入（currentCell 为 -1）时周围还没有任何对象，不论朝哪个方向走都要放置
    boolean fresh = currentCell == -1;

    // Slot 0 is the camera block, 1 its right neighbour, 2 the block below and 3 the diagonal one.
    // The right and lower blocks are filled only when not moving left or up respectively, unless
    // the area is fresh; the diagonal is filled whenever it lies inside the layout.
    if (fresh || getPlayer().velX < 0 || getPlayer().velY < 0
        || s.getSceneId() == GameState.getPlayerSceneId()
        || s.getSceneId() == GameState.getLinkedSceneId())
      s2[0] = s;
    if (col < TileMap.activeLayout[0].length - 1
        && (fresh || getPlayer().velX >= 0))
      s2[1] = getSceneAt(cameraPx + renderer.getPixelWidth(), cameraPy);
    if (row < TileMap.activeLayout.length - 1
        && (fresh || getPlayer().velY >= 0))
      s2[2] = getSceneAt(cameraPx, cameraPy + renderer.getPixelHeight());
    if (col < TileMap.activeLayout[0].length - 1
        && row < TileMap.activeLayout.length - 1)
      s2[3] = getSceneAt(cameraPx + renderer.getPixelWidth(), cameraPy
          + renderer.getPixelHeight());

    int i = 0, j = 0, k = 0, spawned = 0;
    int[][] buf = new int[4][];
    for (i = 0; i < s2.length; i++) {
      if (s2[i] != null) {
        buf[i] = s2[i].cellObjects[0];
        if (buf[i] != null) spawned++;
      }
    }
    i = 0;
    k = 0;
    while (k < s2.length) {
      int n = 0;
      for (j = 0; buf[k] != null && j < buf[k].length; j++, i++)
        pendingIds[n++] = cell[k] * 10 + buf[k][j];
      for (j = 0; j < n; j++)
        s2[k].spawnUnit(-1, pendingIds[j], cell[k]);
      k++;
    }
    // Invalidating first forces `collectObjects` to rebuild the list instead of returning the
    // cache.
    invalidateList();
    currentCell = cell[0];
    collectObjects();
  }

  /** 整理当前可见的对象列表 */
  public void collectObjects() {
    // Only rebuilds after `invalidateList` has cleared `listValid`.
    if (listValid) return;
    listValid = true;
    int size = 0;
    EffectSprite[] s = objectList;
    Enumeration e = spriteTable.elements();
    while (e.hasMoreElements()) {
      EffectSprite a = (EffectSprite)e.nextElement();
      if (isVisible(a.slotId)) {
        // 可见且就绪的对象加入列表
        if (a.isReady())
          s[size++] = a;
      } else
        // 不可见的对象从其场景移除
        a.owner.removeObject(a.slotId);
    }
    objectCount = size;
  }

  /** 判断指定Id的对象是否在当前区域附近 */
  public boolean isVisible(int dataId) {
    if (isActiveObjectId(dataId) || currentCell == -1) return true;
    // Visible means within one row and one column of `currentCell`. Example: with 4 columns and
    // currentCell 9 (row 2, col 1), id 143 (cell 14, row 3, col 2) is visible, but 163 (cell 16,
    // row 4) is not.
    int encodedCell = dataId / 10;
    int cols = TileMap.activeLayout[0].length;
    if (encodedCell / cols <= currentCell / cols + 1
        && encodedCell / cols >= currentCell / cols - 1) {
      if (encodedCell % cols <= currentCell % cols + 1
          && encodedCell % cols >= currentCell % cols - 1)
        return true;
      else return false;
    }
    else return false;
  }

  public void clampCamera(int w, int h) {
    // The full map size is the per-block size times the layout's columns and rows.
    int w1 = w * TileMap.activeLayout[0].length;
    int h1 = h * TileMap.activeLayout.length;
    super.clampCamera(w1, h1);
  }

  /** 卸载所有已加载的场景 */
  public void dispose() {
    // Clears both scene ids and `activeKeys`, then disposes every registered scene and drops it
    // from both registries.
    Enumeration e = GameConfig2.getObjectRegistry().elements();
    GameState.currentSceneId = -1;
    GameState.previousSceneId = -1;
    activeKeys.removeAllElements();
    while (e.hasMoreElements()) {
      Scene scene = (Scene)e.nextElement();
      scene.resetSuper();
      GameConfig2.removeEngineObject(scene.getSceneId());
      GameConfig2.removeObject(scene.getSceneId());
    }
  }

  public void resetSuper() {
    // Reaches the base-class `dispose`, which this class's own `dispose` overrides.
    super.dispose();
  }

  /** 交给主场景处理 */
  public void startEncounter(int[] enemyIds, int scene, int kind) {
    // Encounters are always handled by the player's scene, whichever scene reports them.
    GameConfig2.getScene(GameState.getPlayerSceneId())
        .beginEncounter(enemyIds, scene, kind);
  }

  /** 记下敌人，进入战斗 */
  public void beginEncounter(int[] enemyIds, int scene, int kind) {
    battleSceneId = scene;
    battleKind = kind;
    GameConfig2 gameConfig = GameConfig2.getGameConfig();
    gameConfig.setSlots(enemyIds);
    enterBattle(gameConfig.areAllClear(enemyIds));
  }

  /**
   * 分步加载指定Id的场景
   * @param sceneId 目标场景Id
   */
  public static boolean enter(GameState gameState, int sceneId) {
    // Ids 0 and 1 are redirected to `menuValues[1]` while menu input is pending, not yet done and
    // that value is positive.
    if ((sceneId == 1 || sceneId == 0)
        && GameScreen.inputPending && !GameScreen.inputDone
        && GameScreen.menuValues[1] > 0)
      sceneId = GameScreen.menuValues[1];

    try {
      // Needs two calls. Step 0 creates the scene and reads its header; step 2 reads cells and
      // triggers, builds pools, registers the scene and returns true. In between the method
      // returns false, and `current` and `inputStream` are static, so only one load can run at a
      // time.
      switch (loadStep) {
        case 0:
          if (GameConfig2.getObjectRegistry().get(new Integer(sceneId)) != null)
            return true;
          current = new Scene();
          current.setup(gameState, sceneId);
          // The resource is chosen by tens and units: scene 43 reads entry 3 of /res/scene4.bin.
          int section = sceneId / 10;
          int sub = sceneId % 10;
          current.sceneId = sceneId;
          inputStream = DataReader.openResource("/res/scene"
              + section + ".bin", sub);
          current.loadHeader();
          loadStep = 2;
          break;
        case 2:
          current.loadCells();
          current.loadTriggers();
          loadStep = 4;
          current.createPools();
          current.onLoad();
          current.onEvent(sceneId);
          GameConfig2.getObjectRegistry().put(
              new Integer(sceneId), current);
          GameConfig2.getEngineRegistry().put(
              new Integer(sceneId), current.renderer);
          loadStep = 0;
          return true;
      }
    }
    catch (Exception e) {
      // `loadStep` is left as it was, so the next call resumes at the same step.
      e.printStackTrace();
      return false;
    }
    return false;
  }

  public void onStep(int step) {
  }
}
