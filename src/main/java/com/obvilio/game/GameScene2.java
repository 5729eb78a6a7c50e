/*
 * Provides the shared loading, object, trigger, camera and shake logic for map, maze and battle
 * scenes. Scene data comes from the static inputStream and must be read in order: loadHeader
 * (header, then map), then loadObjects (pool table, cell tables, trigger table; the stream is
 * closed at the end), then initObjects to build the pools. Objects are taken from per-type pools
 * in objectGrid and registered in spriteTable under String ids. Any change to that table clears
 * listValid, so the next collectObjects rebuilds objectList. Per-frame helpers update objects,
 * fire cell triggers, move the camera and offset the map for screen shake.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMapLayer;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.script.WorldScript;
import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

/**
 * 场景基类：地图场景 GameScene、拼接迷宫 Scene 与战斗场景 GameWorld 共用。
 * 负责读取场景数据（头部、格子表、触发点表、对象池）、对象表、镜头、震屏、
 * 每帧对象更新与区域触发，以及脚本回调的默认实现。
 */
public abstract class GameScene2 {
    /** 分步加载的当前步骤 */
    public static int loadStep;
    /** 正在读取的场景数据（/res/scene{id/10}.bin 第 id%10 项） */
    public static InputStream inputStream;

    public int sceneId;
    public GameState gameState;
    public TileMapLayer renderer;
    /** 场景状态 */
    public int mode;
    public int returnMode;
    /** 当前对话框，null 表示没有 */
    public Dialog dialog;
    public WorldScript scriptRunner;
    /** 隐藏并冻结所有对象 */
    public boolean objectsHidden;
    /** 主角 */
    public PlayerSprite player;
    /** 镜头焦点 */
    public EffectSprite focus;

    // 镜头（定点数，<<10，视口左上角）
    public int cameraX;
    public int cameraY;
    public int targetX;
    public int targetY;
    public boolean targetSet;
    /** 视口大小（定点数） */
    public int viewWidth = 240 << 10;
    public int viewHeight = 320 << 10;
    /** 上一帧镜头没有移动 */
    public boolean cameraSettled = true;

    // 震屏
    public int shakeTimer;
    public int shakeAmplitude;
    public int shakeOffset;

    /** 战斗的场景与参数 */
    public int battleSceneId;
    public int battleKind;

    // 场景头部
    public int cellSize;
    public int blockSize;
    public int mapId;
    public int battleMapId;

    // 格子表
    public int gridCellCount;
    public int poolCount;
    public int[][] poolTypeCounts = new int[256][2];
    /**
     * Indexed by grid cell; each entry is the list of trigger ids for that cell, or null when the
     * cell has none.
     */
    public int[][] cellEvents;
    public int[][] cellObjects;
    /**
     * Ids read at load time (the hero and similar); only the first activeCount entries are
     * searched by isActiveObjectId.
     */
    public int activeCount;
    public int[] activeIds = new int[0];
    public StageData[] triggers = new StageData[0];
    /** 每种动画类型的对象池 */
    public EffectSprite[][] objectGrid = new EffectSprite[256][];
    /** 场景中的对象，键为 String.valueOf(id) */
    public Hashtable spriteTable = new Hashtable();
    /**
     * Only the first objectCount entries are meaningful; collectObjects refills it and nulls the
     * stale tail.
     */
    public EffectSprite[] objectList = new EffectSprite[64];
    public int objectCount;
    public boolean listValid;
    /** 镜头所在格子，-1 表示没有 */
    public int currentCell = -1;
    public int[] pendingIds = new int[50];
    /**
     * Ids for objects created without trigger data start here; nextId skips any id already in
     * spriteTable.
     */
    private int nextObjectId = 1000;

    /** 绘制（每帧） */
    public abstract void paint(Graphics g);

    /** 更新（每帧） */
    public void update() {
    }

    // ------------------------------------------------------------ 加载

    /** 读取场景头部并加载地图 */
    public void loadHeader() throws IOException {
        loadResources();
        loadMap();
    }

    /** 读取场景头部 */
    public void loadResources() throws IOException {
        // The field order is fixed by the data format: two ints, a skipped header block, one
        // discarded byte, then two shorts.
        cellSize = DataReader.readInt(inputStream);
        blockSize = DataReader.readInt(inputStream);
        DataReader.skipHeader(inputStream);
        inputStream.read();
        mapId = DataReader.readShort(inputStream);
        // The stored battle map id is offset by 40, so a stored 3 becomes 43.
        battleMapId = DataReader.readShort(inputStream) + 40;
    }

    /** 加载场景的地图 */
    public void loadMap() {
        renderer.setLayer(mapId);
    }

    /** 读取对象池、各格子的区域触发点、初始对象与各格子的对象 */
    public void loadCells() throws IOException {
        // Each pool entry has an unsigned type byte and a count made of two signed bytes added
        // together; type 99 always gets 20 objects.
        poolCount = inputStream.read();
        for (int i = 0; i < poolCount; i++) {
            poolTypeCounts[i][0] = DataReader.readByte(inputStream);
            // Turns a signed byte back into 0..255, so -56 becomes 200; objectGrid has 256 rows to
            // match.
            poolTypeCounts[i][0] += poolTypeCounts[i][0] < 0 ? 256 : 0;
            byte a2 = DataReader.readByte(inputStream);
            poolTypeCounts[i][1] = DataReader.readByte(inputStream) + a2;
            if (poolTypeCounts[i][0] == 99)
                poolTypeCounts[i][1] = 20;
        }

        // Needs the map dimensions, so loadMap must run first. Example: a 480x640 map with
        // cellSize 240 and blockSize 320 gives 640/320 * 480/240 = 4 cells.
        gridCellCount = renderer.getPixelHeight() / blockSize
                * (renderer.getPixelWidth() / cellSize);
        cellEvents = new int[gridCellCount][];
        for (int i = 0; i < gridCellCount; i++) {
            byte count = DataReader.readByte(inputStream);
            // A zero or negative (signed) count leaves the cell's entry null, which fireCellEvents
            // treats as no triggers.
            if (count > 0) {
                cellEvents[i] = new int[count];
                for (int j = 0; j < count; j++)
                    cellEvents[i][j] = DataReader.readInt(inputStream);
            }
        }

        if (keepsActiveIds()) {
            activeCount = DataReader.readByte(inputStream);
            if (activeCount < 0) activeCount = 0;
            activeIds = new int[activeCount];
            for (int i = 0; i < activeCount; i++)
                activeIds[i] = DataReader.readInt(inputStream);
        } else
            for (int i = DataReader.readByte(inputStream); i > 0; i--)
                DataReader.readInt(inputStream);

        cellObjects = new int[gridCellCount][];
        for (int i = 0; i < gridCellCount; i++) {
            // Read unsigned here (0..255); -1 at end of stream also leaves the entry null.
            int count = inputStream.read();
            if (count > 0) {
                cellObjects[i] = new int[count];
                for (int j = 0; j < count; j++)
                    cellObjects[i][j] = DataReader.readInt(inputStream);
            }
        }
    }

    /** 是否记下初始对象（主角等）；拼接迷宫中只有主角所在的一块记下 */
    public boolean keepsActiveIds() {
        return true;
    }

    /** 读取场景的触发点表，然后关闭场景数据 */
    public void loadTriggers() throws IOException {
        int count = inputStream.read();
        // read() returns -1 at end of stream, which becomes an empty trigger table.
        if (count < 0) count = 0;
        triggers = new StageData[count];
        for (int i = 0; i < count; i++)
            triggers[i] = StageData.readStage(inputStream);
        // After this the scene data cannot be read again; inputStream is left null for the next
        // load.
        inputStream.close();
        inputStream = null;
    }

    /** 为场景用到的每种对象类型建立对象池 */
    public void createPools() {
        for (int i = 0; i < poolCount; i++)
            createPool(poolTypeCounts[i][0], poolTypeCounts[i][1]);
    }

    /**
     * 为指定类型建立对象池
     * @param type 对象类型（动画 Id）
     * @param count 需要的对象数，至少 5 个
     */
    public void createPool(int type, int count) {
        if (type < 0) type += 256;
        // An existing pool is kept as it is, even when a larger count is asked for.
        if (objectGrid[type] != null) return;
        // Minimum of five objects: a count of 3 gives 5, a count of 12 gives 12.
        int size = count > 5 ? count : 5;
        Animation anim = Animation.get(type);
        objectGrid[type] = new EffectSprite[size];
        for (int i = 0; i < size; i++)
            objectGrid[type][i] = EffectSprite.create(type, anim);
    }

    public void loadObjects() throws IOException {
        loadCells();
        loadTriggers();
    }

    public void initObjects() {
        createPools();
    }

    public void onLoad() {
        initScripts();
    }

    /** 建立本场景的脚本桥 */
    public void initScripts() {
        if (scriptRunner == null)
            scriptRunner = new WorldScript(GameState.getBufferGraphics(), this);
    }

    public void onEvent(int id) {
        enterScene(id);
    }

    /** 进入场景：放置初始对象，再放置镜头所在格子的对象 */
    public void enterScene(int id) {
        loadScene();
        enterCell();
    }

    /** 放置初始对象（子类实现） */
    public void loadScene() {
    }

    /** 镜头对准焦点并放置所在格子的对象（子类实现） */
    public void enterCell() {
    }

    public void clearCache() {
        if (renderer != null)
            renderer.resetCache();
    }

    /** 清空对象表 */
    public void clearObjects() {
        spriteTable.clear();
        objectCount = 0;
        listValid = false;
        currentCell = -1;
    }

    /** 释放本场景：地图资源、对象表和对象池 */
    public void dispose() {
        if (renderer != null)
            renderer.releaseResources();
        spriteTable.clear();
        for (int i = 0; i < objectGrid.length; i++)
            objectGrid[i] = null;
        for (int i = 0; i < objectList.length; i++)
            objectList[i] = null;
        objectCount = 0;
        listValid = false;
        focus = null;
        player = null;
        dialog = null;
    }

    // ------------------------------------------------------------ 对象

    /** 按 Id 查找触发点数据，找不到返回 null */
    public StageData findTriggerById(int id) {
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] != null && triggers[i].getStageId() == id)
                return triggers[i];
        }
        return null;
    }

    /**
     * 在场景中放置一个对象
     * @param type 对象类型；小于 0 时取触发点数据的类型
     * @param id 触发点 Id；-1 表示新建一个没有数据的对象
     * @return 放置的对象
     */
    public EffectSprite spawnObject(int type, int id) {
        StageData trigger = null;
        // Trigger data is looked up when the type must come from it or an id is given; an unknown
        // trigger id makes the whole call return null.
        if (type < 0 || id >= 0) {
            trigger = findTriggerById(id);
            if (trigger == null) return null;
            if (type < 0) type = trigger.getVariant();
        }
        if (objectGrid[type] == null)
            createPool(type, 5);
        EffectSprite[] pool = objectGrid[type];
        EffectSprite unit = null;
        // Takes the first inactive object in the pool; removeObject is what clears active so a
        // slot can be used again.
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].active) {
                unit = pool[i];
                break;
            }
        }
        // The pool grows by exactly one object each time it is full, so repeated spawns past
        // capacity reallocate each time.
        if (unit == null) {
            // 对象池已满：加一个对象
            EffectSprite[] grown = new EffectSprite[pool.length + 1];
            System.arraycopy(pool, 0, grown, 0, pool.length);
            unit = EffectSprite.create(type, Animation.get(type));
            grown[pool.length] = unit;
            objectGrid[type] = grown;
        }
        // A trigger-backed object takes its state from the trigger data; a new one gets the next
        // free dynamic id and a reset state.
        if (id >= 0) {
            unit.attach(this, id);
            unit.loadFrom(trigger);
            putObject(unit, id);
        } else {
            id = nextId();
            unit.attach(this, id);
            unit.reset();
            putObject(unit, id);
        }
        return unit;
    }

    public EffectSprite getObject(int id) {
        return (EffectSprite) spriteTable.get(String.valueOf(id));
    }

    public Hashtable getObjects() {
        return spriteTable;
    }

    public void putObject(EffectSprite s, int id) {
        spriteTable.put(String.valueOf(id), s);
        invalidateList();
    }

    /** 下一个动态对象 Id */
    public int nextId() {
        // Example: with nextObjectId 1000 and ids 1000 and 1001 already used, this returns 1002
        // and leaves 1003 for the next call.
        while (spriteTable.get(String.valueOf(nextObjectId)) != null)
            nextObjectId++;
        return nextObjectId++;
    }

    /** 从场景移除对象，其对象池位置可再用 */
    public void removeObject(int id) {
        EffectSprite s = (EffectSprite) spriteTable.remove(String.valueOf(id));
        // Setting active to false hands the pool slot back to spawnObject; the list is invalidated
        // even when the id was not present.
        if (s != null) s.active = false;
        invalidateList();
    }

    /** 效果结束时移除对象 */
    public void removeObjectSilently(int id) {
        removeObject(id);
    }

    public void invalidateList() {
        listValid = false;
    }

    /** 重建就绪对象的列表 */
    public void collectObjects() {
        if (listValid) return;
        listValid = true;
        // Grows to the table size plus 16 spare slots so small additions do not reallocate every
        // rebuild.
        if (objectList.length < spriteTable.size())
            objectList = new EffectSprite[spriteTable.size() + 16];
        int size = 0;
        Enumeration e = spriteTable.elements();
        while (e.hasMoreElements()) {
            EffectSprite a = (EffectSprite) e.nextElement();
            // Only objects that report ready are listed; order follows Hashtable enumeration, not
            // depth, so drawing code sorts separately.
            if (a.isReady())
                objectList[size++] = a;
        }
        // Clears references left from a larger previous list so old objects are not kept alive.
        for (int i = size; i < objectCount; i++)
            objectList[i] = null;
        objectCount = size;
    }

    public EffectSprite[] getObjectList(int[] count) {
        count[0] = objectCount;
        return objectList;
    }

    /** 该 Id 是否是加载时就放置的对象（主角等） */
    public boolean isActiveObjectId(int id) {
        for (int i = 0; i < activeCount; i++) {
            if (activeIds[i] == id) return true;
        }
        return false;
    }

    /** 每帧更新所有就绪对象：先行为，再运动 */
    public void updateObjects() {
        collectObjects();
        // Works on a local copy of the list and count; objects added or removed during this loop
        // only take effect after the next rebuild.
        EffectSprite[] objects = objectList;
        int count = objectCount;
        for (int i = 0; i < count; i++) {
            objects[i].updateBehaviour();
            objects[i].updateMotion();
        }
    }

    /** 按 y 坐标排序（插入排序） */
    public void sortObjects(EffectSprite[] objects, int count) {
        // Stable ascending sort by posY: objects with equal y keep their relative order.
        for (int i = 1; i < count; i++) {
            EffectSprite s = objects[i];
            int y = s.posY;
            int j = i;
            while (j > 0 && objects[j - 1].posY > y) {
                objects[j] = objects[j - 1];
                j--;
            }
            objects[j] = s;
        }
    }

    /** 对象所在格子的索引，超出地图返回 -1 */
    public int getCellIndex(EffectSprite s) {
        if (s == null || cellSize <= 0 || blockSize <= 0) return -1;
        // Positions are 10-bit fixed point. Example: cellSize 240, blockSize 320, map 480 wide
        // gives 2 columns; a position of (300, 400) px lands in cell 1*2 + 1 = 3.
        int x = s.posX >> 10;
        int y = s.posY >> 10;
        int cols = renderer.getPixelWidth() / cellSize;
        if (x < 0 || y < 0 || x / cellSize >= cols) return -1;
        int index = y / blockSize * cols + x / cellSize;
        // Rows past the bottom of the map are caught here because their index reaches
        // gridCellCount.
        return index < gridCellCount ? index : -1;
    }

    /**
     * 区域触发：主角所在格子的每个区域，按其触发方式（0 不触发，1 按确定键且重叠，
     * 2 重叠，3 总是）满足时触发一次；条件不再满足后重新待命。
     */
    public void fireCellEvents() {
        if (cellEvents == null) return;
        EffectSprite f = getPlayer();
        if (f == null) return;
        // Nothing fires while a dialog is open or a script is running.
        if (dialog != null || ScriptManager.getScriptManager().isScriptRunning()) return;
        // First re-arms every paused trigger, in any cell, whose condition no longer holds. A mode
        // 3 trigger is always hit, so once fired it never re-arms.
        for (int i = 0; i < triggers.length; i++) {
            StageData t = triggers[i];
            if (t != null && t.isPaused() && t.getOffsets() != null && !isRegionHit(t, f))
                t.resume();
        }
        int index = getCellIndex(f);
        if (index < 0 || cellEvents[index] == null) return;
        int[] ids = cellEvents[index];
        // At most one trigger fires per call; it is paused before dispatch so it cannot fire again
        // next frame while the condition still holds.
        for (int i = 0; i < ids.length; i++) {
            StageData t = findTriggerById(ids[i]);
            if (t == null || t.getOffsets() == null) continue;
            if (!t.isPaused() && isRegionHit(t, f)) {
                t.pause();
                activateObject(ids[i]);
                return;
            }
        }
    }

    /** 区域的触发条件是否满足 */
    public boolean isRegionHit(StageData t, EffectSprite f) {
        switch (t.getTriggerMode()) {
            case 1:
                // Key code 4 is the mapped FIRE action or the 5 key, so mode 1 needs that key
                // pressed this frame while the player overlaps the region.
                return gameState.getKey() == 4 && f.overlapsBounds(t);
            case 2:
                return f.overlapsBounds(t);
            case 3:
                return true;
            default:
                return false;
        }
    }

    public void activateObject(int id) {
        StageData t = findTriggerById(id);
        if (t != null) dispatchTrigger(t);
    }

    /** 区域触发后的处理（子类实现） */
    public void dispatchTrigger(StageData trigger) {
    }

    /** 该类型是否已有对象池（战斗场景的对象有池时随地图一起绘制） */
    public boolean hasPool(int type) {
        return type >= 0 && type < objectGrid.length && objectGrid[type] != null;
    }

    // ------------------------------------------------------------ 主角与镜头

    public PlayerSprite getPlayer() {
        return player;
    }

    public void setFocus(EffectSprite object) {
        focus = object;
    }

    public EffectSprite getFocus() {
        return focus;
    }

    public void setPlayer(PlayerSprite player) {
        this.player = player;
    }

    /** 该主角对象是否由玩家控制：当前选中的角色 */
    public boolean isPlayerHero(int type, int id) {
        SaveState w = SaveState.getInstance();
        // True only when no camera focus is set, the id was loaded with the scene, and the type
        // matches the tier of the selected unit.
        return getFocus() == null && isActiveObjectId(id)
                && type == w.getUnit(w.getSelected()).getTier();
    }

    public int getMapWidth() {
        return renderer.getPixelWidth();
    }

    public int getMapHeight() {
        return renderer.getPixelHeight();
    }

    /** 镜头限制在地图内 */
    public void clampCamera(int w, int h) {
        // Works in whole pixels. Example: a 480 px wide map allows at most 480 - 240 = 240, so x =
        // 300 becomes 240; maps smaller than the view pin the camera to 0.
        int x0 = cameraX >> 10;
        int y0 = cameraY >> 10;
        int x1 = Math.max(Math.min(x0, w - 240), 0);
        int y1 = Math.max(Math.min(y0, h - 320), 0);
        cameraX = x1 << 10;
        cameraY = y1 << 10;
    }

    /** 镜头立即对准对象 */
    public void centerOn(EffectSprite object, int w, int h) {
        if (object != null) {
            cameraX = object.getLeft(viewWidth);
            cameraY = object.getTop(viewHeight);
        }
        clampCamera(w, h);
    }

    /** 镜头每帧移向目标点；没有目标时跟随对象 */
    public void moveTowards(EffectSprite object, int w, int h) {
        int oldX = cameraX;
        int oldY = cameraY;
        // A target point takes priority over following the object; with neither, the camera keeps
        // its position and is only clamped.
        if (targetSet) {
            cameraX = approach(cameraX, targetX);
            cameraY = approach(cameraY, targetY);
        } else if (object != null) {
            cameraX = object.getLeft(viewWidth);
            cameraY = object.getTop(viewHeight);
        }
        clampCamera(w, h);
        // Compared after clamping, so a camera pushed against the map edge counts as settled.
        cameraSettled = cameraX == oldX && cameraY == oldY;
    }

    private static int approach(int from, int to) {
        int d = to - from;
        // Moves a quarter of the remaining distance, but at least one pixel (1 << 10). Example: 40
        // px away, the step is 10 px; 0.8 px away, it snaps to the target.
        int step = Math.abs(d) >> 2;
        if (step < 1 << 10) step = 1 << 10;
        if (Math.abs(d) <= step) return to;
        return d > 0 ? from + step : from - step;
    }

    /** 镜头跟随并更新地图偏移 */
    public void updateView() {
        moveTowards(getFocus(), getMapWidth(), getMapHeight());
        renderer.setOffset(cameraX >> 10, cameraY >> 10);
    }

    /** 设置镜头目标点（定点数） */
    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        targetSet = true;
    }

    /** 镜头直接移到指定点（定点数） */
    public void setPosition(int x, int y) {
        cameraX = x;
        cameraY = y;
        clampCamera(getMapWidth(), getMapHeight());
        renderer.setOffset(cameraX >> 10, cameraY >> 10);
    }

    public void clearTarget() {
        targetSet = false;
    }

    public void startShake(int n) {
        shakeTimer = n;
        shakeAmplitude = 3;
    }

    public void stopShake() {
        shakeTimer = 0;
        shakeOffset = 0;
    }

    public void updateShake() {
        if (shakeTimer > 0) {
            // The sign alternates on each frame. Example: startShake(4) gives offsets -3, +3, -3,
            // +3, then 0.
            if ((--shakeTimer & 1) == 0) shakeOffset = shakeAmplitude;
            else shakeOffset = -shakeAmplitude;
        } else {
            shakeOffset = 0;
        }
    }

    /** 绘制地图 */
    public void paintScene(Graphics g) {
        renderer.drawWithOffset(g, shakeOffset);
    }

    public void paintMenu(Graphics g) {
    }

    public void paintExit(Graphics g) {
    }

    public void paintEnter(Graphics g) {
    }

    /** 运行脚本 */
    public void tickScripts() {
        ScriptManager.getScriptManager().tickScript();
    }

    public boolean canProceed() {
        return isIdle();
    }

    /** 没有对话框，也没有脚本在运行 */
    public boolean isIdle() {
        if (!hasNoDialog()) return false;
        return !ScriptManager.getScriptManager().isScriptRunning();
    }

    /** 空闲时：左软键打开游戏内菜单，右软键打开商店 */
    public void checkAdvance() {
        // Only in modes 0 and 1. The store key is checked before the menu key, and keys are
        // cleared so the same press is not handled again this frame.
        if (!canProceed()) return;
        switch (mode) {
            case 0:
            case 1:
                if (gameState.isStorePressed()) {
                    gameState.mode = 444;
                    gameState.clearKeys();
                } else if (gameState.isMenuPressed()) {
                    gameState.openMenu();
                    gameState.clearKeys();
                }
                break;
        }
    }

    /** 进入战斗 */
    public void enterBattle(boolean canFlee) {
        gameState.startBattle(battleSceneId, battleKind, canFlee);
    }

    /** 遇敌：记下敌人，进入战斗 */
    public void startEncounter(int[] enemyIds, int scene, int kind) {
        battleSceneId = scene;
        battleKind = kind;
        GameConfig2 config = GameConfig2.getGameConfig();
        config.setSlots(enemyIds);
        // Whether fleeing is allowed is taken from GameConfig2 for these enemy ids.
        enterBattle(config.areAllClear(enemyIds));
    }

    /** 脚本战斗 */
    public void startBattle(int[] enemyIds, int scene, int kind, boolean canFlee) {
        battleSceneId = scene;
        battleKind = kind;
        GameConfig2.getGameConfig().setSlots(enemyIds);
        enterBattle(canFlee);
    }

    /**
     * 切换场景：90-92 打开城市画面，其他为场景 Id，主角出现在 (cellX, cellY) 格
     */
    public void changeScene(int type, int cellX, int cellY) {
        switch (type) {
            case 90: case 91: case 92:
                // Scene types 90, 91 and 92 select city stages 0, 1 and 2.
                GameState.getInstance().gameScreen.enterStage(type - 90);
                break;
            default:
                SaveState w = SaveState.getInstance();
                // The target is the pixel centre of the given cell. Example: cellX 3 with
                // tileWidth 16 gives 3*16 + 8 = 56.
                w.setTarget(type, cellX * renderer.tileWidth + (renderer.tileWidth >> 1),
                        cellY * renderer.tileHeight + (renderer.tileHeight >> 1));
                w.setSelectedById(getPlayer().getType());
                mode = 1;
                getPlayer().resetFrame();
                w.setTargetW(getPlayer().state);
                // showScreen stores the current mode as previousMode before switching the canvas
                // to mode 0.
                gameState.showScreen(7);
                break;
        }
    }

    public GameState getState() {
        return gameState;
    }

    public TileMapLayer getEngine() {
        return renderer;
    }

    public int getSceneId() {
        return sceneId;
    }

    // ------------------------------------------------------------ 脚本回调（默认）

    public void onText(String text) {
    }

    public void onMessage(int type, String text, int hAlign, int vAlign) {
    }

    public void onLink(String option0, String option1, String option2) {
    }

    public int getResult() {
        return 0;
    }

    public boolean hasNoDialog() {
        return dialog == null;
    }

    public void onSelect(int type, int flag) {
    }

    public void onTimer(int effectType, int cellX, int cellY) {
    }

    public void onPause() {
    }

    public void onBack() {
    }

    public StageData getCurrentTrigger() {
        return null;
    }

    public boolean isLastScript() {
        return false;
    }

    public void onKey(int key) {
    }

    public void onReset() {
    }

    public void onStop() {
    }

    public boolean isLocked() {
        return true;
    }

    public void onExit() {
    }

    public void onResume() {
    }

    /** 镜头已停在目标点 */
    public boolean isCameraSettled() {
        return cameraSettled;
    }

    public void onCustom(int type) {
    }

    public void showOverlay(int type, int a, int b, int c, int d) {
    }

    public void hideOverlay() {
    }
}
