/*
 * Runs one map scene: loading it in stages, ticking objects, scripts and effects each frame, and
 * painting it through a mode-driven state machine of overlays and transitions. runStep builds a
 * scene one stage per call, and loadScene then restores object states from the save, applies
 * one-time menu-driven setup and leaves the scene frozen in mode 21. The mode field selects both
 * the work done in update and the picture drawn in paint. Many transitions advance one step per
 * paint call, such as the bars, slide, wave and wipe sequences, and each hands over to the next
 * mode when its counter reaches its limit. Dialog callbacks such as onStep, onSelect and onTimer
 * switch modes, set effect flags or start particle bursts for later frames.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMapLayer;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.script.ScriptReader;
import com.obvilio.script.WorldScript;
import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

public class GameScene extends GameScene2 implements IntListener {
    /**
     * Set by step 0 of runStep, so it points at a scene that may still be part-way through
     * loading.
     */
    public static GameScene instance = null;
    /**
     * Index of the option last reported through onStep; handleChoiceResult reads it.
     */
    private int result;
    /**
     * Index handed to GameState.confirm after each accepted choice; setPendingIndex stores it.
     */
    private int pendingIndex;
    /**
     * Height in pixels of the centred black panel, which grows by 15 per frame up to 160 and
     * shrinks back to 0.
     */
    private int panelHeight;
    private int textX;
    private int textY;
    private int lineCount;
    private int charsPerLine;
    /**
     * Left edge of the black rectangle in the slide transition, running from -240 to 240.
     */
    private int slideX;
    /**
     * Frames left in mode 13, starting at 20.
     */
    private int countdown;
    // per particle: 0 animation id, 1 frame, 2/3 position, 4/5 velocity, 6 life, 8 visible flag
    private int[][] particles = new int[300][9];
    /**
     * Selects the effect that updateEffect and renderEffect run; only 0, the particle burst, does
     * anything, and the field starts at 0.
     */
    public int effectType;
    public int particleCount;
    /**
     * How many particles, counted from index 0, stepParticles has started; it grows by 5 per tick.
     */
    public int particlesShown;
    public boolean effectActive;
    private boolean flashing;
    private boolean pulsing;
    private boolean tinted;
    private boolean particlesOn;
    /**
     * Flips on every paint while pulsing, so the two fills alternate frame by frame.
     */
    private boolean pulsePhase;
    /**
     * waitCounter climbs to waitLimit in mode 18 and gives the half-height of each wave stripe;
     * waitStep is the spacing between stripe centres.
     */
    private int waitCounter;
    private int waitStep;
    private int waitLimit;
    public StageData currentScript;
    /**
     * Half-width of each wipe bar, 0 to 12; at 12 the 24-pixel bars at 24-pixel spacing cover the
     * whole screen.
     */
    private int wipeWidth;
    private boolean wipeFull;

    public void setPlayer(PlayerSprite player) {
        this.player = player;
        // Stores the player's type as the selected unit, which isPlayerHero and the companion
        // methods read back.
        SaveState.getInstance().setSelected(player.getType());
    }

    public void fireCellEvents() {
        // Cell events are not fired while the game state is in mode 2.
        if (gameState.mode == 2) {
            return;
        }
        super.fireCellEvents();
    }

    /**
     * Only modes 0 and 1 tick scripts, and modes 21 to 23 skip that step; checkAdvance runs after
     * the switch in every mode, including modes with no case.
     */
    public final void update() {
        switch (mode) {
            case 0:
            case 1:
                updateObjects();
                fireCellEvents();
                tickScripts();
                updateView();
                updateEffect();
                break;
            case 2:
                updateObjects();
                // openChoices moves to mode 3, so the list opens once and update then stops
                // calling updateObjects until onStep returns to mode 2.
                openChoices();
                break;
            case 18:
                // Mode 18 updates nothing but the wait counter, so objects, scripts and the view
                // stay frozen while the waves play.
                updateWaitTimer();
                break;
            case 21:
                updateObjects();
                fireCellEvents();
                updateView();
                updateEffect();
                break;
            case 22:
                updateObjects();
                fireCellEvents();
                updateView();
                updateEffect();
                break;
            case 23:
                updateObjects();
                fireCellEvents();
                updateView();
                updateEffect();
                break;
        }
        checkAdvance();
    }

    private void enterPanelState() {
        mode = 21;
    }

    public void onUnused() {
        mode = 0;
    }

    /**
     * The object list is still collected in modes 21 to 23, but no object runs its behaviour or
     * motion there, so every object stays still during the panel and wipe modes.
     */
    public void updateObjects() {
        if (objectsHidden) {
            return;
        }
        collectObjects();
        EffectSprite[] objects = objectList;
        int count = objectCount;
        for (int i = 0; i < count; i++) {
            if (mode == 21 || mode == 22 || mode == 23) {
                continue;
            }
            objects[i].updateBehaviour();
            objects[i].updateMotion();
        }
    }

    /**
     * Auto play is switched off, and menu value 0 is reset, whenever the player is dead or
     * GameState no longer allows it; the check repeats every tick after the script step.
     */
    public void tickScripts() {
        ScriptManager.getScriptManager().tickScript();
        if (!getPlayer().alive) {
            GameState.autoPlay = false;
            GameScreen.menuValues[0] = 0;
        }
        if (!GameState.getInstance().isAutoAllowed()) {
            GameState.autoPlay = false;
            GameScreen.menuValues[0] = 0;
        }
    }

    /**
     * Modes without a case, such as 16, 17, 19 and 20, paint nothing at all.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 15:
                paintFrame(g);
                renderEffect(g);
                break;
            case 4:
                paintFrame(g);
                paintMenu(g);
                break;
            case 5:
                paintExit(g);
                break;
            case 6:
                paintEnter(g);
                break;
            case 7:
                paintFrame(g);
                break;
            case 8:
                expandBars(g);
                break;
            case 9:
                typeText(g);
                break;
            case 10:
                showTitle(g);
                break;
            case 11:
                collapseBars(g);
                break;
            case 12:
                slideBlack(g);
                break;
            case 13:
                paintCountdown(g);
                break;
            case 14:
                slideBack(g);
                break;
            case 18:
                paintWaves(g);
                break;
            case 21:
                paintFrame(g);
                break;
            case 22:
                paintWipeIn(g);
                // Mode 22 draws only the bars, with no scene beneath; when expandWipe reports full
                // cover, mode 23 repaints the scene and shrinks the bars again.
                if (wipeFull) enterWipeOut();
                break;
            case 23:
                paintFrame(g);
                paintWipeOut(g);
                break;
        }
    }

    /**
     * Layers are drawn back to front: scene, tint mask, units, flash fills, skip hint and title,
     * then the dialog unless the game state is in mode 3.
     */
    private final void paintFrame(Graphics g) {
        updateShake();
        paintScene(g);
        paintTint(g);
        paintUnits(g);
        paintFlash(g);
        paintHint(g);
        paintTitle(g);
        if (gameState.mode != 3) {
            paintDialog(g);
        }
    }

    public final void paintFlash(Graphics g) {
        // Flash and tint cover the whole 240x320 screen, over the units and under the hint, title
        // and dialog.
        if (flashing) RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
        if (tinted) RandomUtil.drawMask(g, 0, 0, 240, 320);
        if (pulsing) {
            if (pulsePhase) {
                RandomUtil.fillRect(g, 0, 0, 240, 320, 0);
                pulsePhase = false;
            } else {
                RandomUtil.fillRect(g, 0, 0, 240, 320, 16777215);
                pulsePhase = true;
            }
        }
    }

    public final void paintTint(Graphics g) {
        // particlesOn darkens the scene under the units; spawnParticles turns it on with its own
        // mask settings, and stepParticles turns it off once every particle has expired.
        if (particlesOn) RandomUtil.drawMask(g, 0, 0, 240, 320);
    }

    private final void paintHint(Graphics g) {
        // The hint appears only while the player is alive and the script runner reports it is
        // skipping.
        if (!getPlayer().alive || !scriptRunner.isSkipping()) return;
        if (gameState.mode != 1) {
            RandomUtil.drawSoftKeys(g, 2);
        } else {
            // Anchors 32|4 and 32|8 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two labels sit in the
            // bottom corners, 2 pixels in from each side.
            RandomUtil.drawBorderedString(g, GameConfig.leftSoftKey, 2, 318, 32 | 4, 273, 16579820);
            RandomUtil.drawBorderedString(g, GameConfig.rightSoftKey, 238, 318, 32 | 8, 273, 16579820);
        }
    }

    public boolean canAct() {
        return getFocus().isReady();
    }

    /**
     * The order matters: the old script runner is replaced before running scripts are passed to
     * it, and objects are deactivated and cleared before the active ids are spawned again and
     * their saved state restored.
     */
    public void loadScene() {
        clearCache();
        scriptRunner = null;
        GameState.getInstance();
        scriptRunner = new WorldScript(GameState.getBufferGraphics(), this);
        // 换场景时仍在运行的脚本改由新场景执行
        ScriptManager.getScriptManager().handleEvent(scriptRunner);
        // Rows of objectGrid may be null, so each row is checked before its entries are
        // deactivated.
        for (int i = 0; i < objectGrid.length; i++) {
            for (int j = 0; objectGrid[i] != null && j < objectGrid[i].length; j++) {
                objectGrid[i][j].active = false;
            }
        }
        clearObjects();
        int n = triggers.length;
        for (int i = 0; i < n; i++) {
            triggers[i].resume();
        }
        // Objects already used in this scene are set again from their saved state: types that stay
        // removed, and state 5, end their animation, while states 2 and 3 become 4 and all other
        // states become 1.
        for (int i = 0; i < activeCount; i++) {
            spawnObject(-1, activeIds[i]);
            if (!getState().isObjectUsed(sceneId, activeIds[i])) {
                continue;
            }
            EffectSprite object = getObject(activeIds[i]);
            if (EffectSprite.staysRemoved(object.getType())) {
                object.onAnimEnd();
                continue;
            }
            // The mask ignores the sign bit, which objects with state flags use as a flag, so
            // flagged and plain 2 or 3 match alike; -2147483644 is the sign bit plus 4 and
            // -2147483647 the sign bit plus 1.
            if (object.state == 2 || object.state == 3 || (object.state & 0x7FFFFFFF) == 2 || (object.state & 0x7FFFFFFF) == 3) {
                object.setState(object.hasStateFlags ? -2147483644 : 4);
                continue;
            }
            if (object.state == 5) {
                object.onAnimEnd();
            } else if (object.hasStateFlags) {
                object.setState(-2147483647);
            } else {
                object.setState(1);
            }
        }
        // This runs before the image checks below and before inputDone is set, so those checks
        // already see the new save value 0.
        if (GameScreen.inputPending && !GameScreen.inputDone && GameScreen.menuValues[4] > 0) {
            SaveState.getInstance().setValue(0, GameScreen.menuValues[4]);
        }
        if (sceneId == 6 && SaveState.getInstance().getValues()[0] == 8) {
            GameScreen.gameImages[4] = DataReader.loadImage("/res/g3.png");
        }
        if (sceneId == 68 && SaveState.getInstance().getValues()[0] == 41) {
            GameScreen.gameImages[5] = DataReader.loadImage("/res/g4.png");
        }
        if (sceneId == 96 && SaveState.getInstance().getValues()[0] == 90) {
            GameScreen.gameImages[6] = DataReader.loadImage("/res/g5.png");
        }
        // inputDone is set first, so this setup runs for one load only. Example: menu value 3
        // equal to 9 gives 9 % 7 = 2, which unlocks both units, while remainders 3 to 6 leave both
        // locked; gold grows by 100 for each point of menu value 7.
        if (GameScreen.inputPending && !GameScreen.inputDone) {
            GameScreen.inputDone = true;
            int n2 = GameScreen.menuValues[3] % 7;
            SaveState w = SaveState.getInstance();
            w.addGold(GameScreen.menuValues[7] * 100);
            w.lockUnit(0);
            w.lockUnit(1);
            switch (n2) {
                case 0:
                    w.unlockUnit(0);
                    w.getUnit(0).setExp(GameScreen.menuValues[6] * 10);
                    break;
                case 1:
                    w.unlockUnit(1);
                    w.getUnit(1).setExp(GameScreen.menuValues[6] * 10);
                    break;
                case 2:
                    w.unlockUnit(0);
                    w.unlockUnit(1);
                    break;
                default:
                    break;
            }
        }
        if (sceneId == 0) {
            SaveState.getInstance().unlockUnit(0);
            SaveState.getInstance().getUnit(0).setLevel(60);
        }
        // 主角先到目标位置，镜头和格子对象随后按此位置放置
        SaveState.getInstance().applyTarget();
        // The scene is left in mode 21, where objects are collected but not moved and scripts do
        // not tick.
        enterPanelState();
        System.gc();
    }

    /**
     * The block index is row times blocks per row plus column. Example: with cellSize 240,
     * blockSize 320 and a 960-pixel map width, a camera at (500, 400) gives row 1 and column 2, so
     * index 1 * 4 + 2 = 6.
     */
    public void enterCell() {
        centerOn(focus, getMapWidth(), getMapHeight());
        int cellX = cameraX >> 10;
        int cellY = cameraY >> 10;
        renderer.setOffset(cellX, cellY);
        int index = cellY / blockSize * (renderer.getPixelWidth() / cellSize) + cellX / cellSize;
        // A block with no object list is null, and then nothing is spawned; currentCell is still
        // updated.
        for (int i = 0; cellObjects[index] != null && i < cellObjects[index].length; i++) {
            spawnObject(-1, cellObjects[index][i]);
            if (!getState().isObjectUsed(sceneId, cellObjects[index][i])) {
                continue;
            }
            EffectSprite object = getObject(cellObjects[index][i]);
            // The same state restore as in loadScene, minus the stays-removed and state 5 cases,
            // which here fall through to state 1.
            if (object.state == 2 || object.state == 3 || (object.state & 0x7FFFFFFF) == 2 || (object.state & 0x7FFFFFFF) == 3) {
                object.setState(object.hasStateFlags ? -2147483644 : 4);
                continue;
            }
            if (object.hasStateFlags) {
                object.setState(-2147483647);
            } else {
                object.setState(1);
            }
        }
        currentCell = index;
    }

    public void dispatchTrigger(StageData trigger) {
        // The first extra byte picks the action: 1 runs the trigger's script and 20 may open
        // dialog 5; any other value does nothing.
        switch (trigger.getExtraBytes()[0]) {
            case 1:
                runTriggerScript(trigger);
                break;
            case 20:
                GameState.getInstance();
                if (StoreScreen.saveData[5] < 1 && SaveState.getInstance().getValues()[0] == 15) {
                    GameState.getInstance().service.showDialog(5, 240, 320, "", 1);
                }
                break;
        }
    }

    public void runTriggerScript(StageData trigger) {
        ScriptReader[] scripts = trigger.getActiveScript();
        // With no active script neither a script starts nor currentScript changes, so
        // getCurrentTrigger keeps returning the earlier trigger.
        if (scripts != null) {
            ScriptManager.getScriptManager().startScript(scripts, scriptRunner);
            currentScript = trigger;
        }
    }

    public void showItemMessage(int type) {
        dialog = Dialog.getInstance(this);
        dialog.showMessage(GameConfig.messageIds[type]);
    }

    /**
     * Each call does one loading stage and advances the static loadStep; the call that finishes
     * stage 5 resets it to 0 and is the only one that returns true. An exception is printed and
     * leaves loadStep unchanged, so the next call retries the same stage. Stages 0 and 5 each use
     * the sceneId passed on their own call.
     */
    public static boolean runStep(GameState state, int sceneId) {
        // While menu setup is pending, scene 0 is swapped for the scene in menu value 1 when that
        // value is positive.
        if (sceneId == 0 && GameScreen.inputPending && !GameScreen.inputDone && GameScreen.menuValues[1] > 0) {
            sceneId = GameScreen.menuValues[1];
        }
        try {
            switch (GameScene2.loadStep) {
                case 0:
                    instance = createScene(state, sceneId);
                    instance.sceneId = sceneId;
                    GameScene2.loadStep = 1;
                    break;
                case 1:
                    instance.loadResources();
                    GameScene2.loadStep = 2;
                    break;
                case 2:
                    instance.loadMap();
                    GameScene2.loadStep = 3;
                    break;
                case 3:
                    instance.loadObjects();
                    GameScene2.loadStep = 4;
                    break;
                case 4:
                    instance.initObjects();
                    instance.initScripts();
                    GameScene2.loadStep = 5;
                    break;
                case 5:
                    instance.enterScene(sceneId);
                    GameScene2.loadStep = 0;
                    return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static GameScene createScene(GameState state, int sceneId) {
        GameScene scene = new GameScene();
        scene.renderer = new TileMapLayer(240, 320);
        scene.gameState = state;
        // Ten scenes share one resource file. Example: scene 68 opens entry 8 of /res/scene6.bin.
        // The stream is stored statically for the later load stages.
        int file = sceneId / 10;
        int index = sceneId % 10;
        GameScene2.inputStream = DataReader.openResource("/res/scene" + file + ".bin", index);
        return scene;
    }

    public boolean isPlayerHero(int type, int id) {
        // While menu setup is pending, the hero type is menu value 2 modulo 3. Example: 5 gives
        // type 2, and only an active object of that type counts.
        if (GameScreen.inputPending && !GameScreen.inputDone) {
            int n = GameScreen.menuValues[2] % 3;
            if (type == n && isActiveObjectId(id)) {
                onSubStep(n);
                return true;
            }
            return false;
        }
        switch (sceneId) {
            case 0:
                if (isActiveObjectId(id)) {
                    onSubStep(0);
                    return true;
                }
                break;
            default:
                SaveState w = SaveState.getInstance();
                // Outside scene 0 a match needs no current focus, an active id and the selected
                // unit's tier as the type.
                if (getFocus() == null && isActiveObjectId(id) && type == w.getUnit(w.getSelected()).getTier()) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void onSubStep(int sub) {
        switch (sub) {
            case 0:
                break;
        }
    }

    public void paintUnits(Graphics g) {
        if (objectsHidden) {
            return;
        }
        EffectSprite[] objects = objectList;
        int count = objectCount;
        // Objects are sorted in place first, so later entries are painted over earlier ones.
        sortUnits(objects, count);
        // Camera coordinates carry 10 fraction bits; shifting right by 10 gives the whole offset
        // passed to each object.
        int cellX = cameraX >> 10;
        int cellY = cameraY >> 10;
        for (int i = 0; i < count; i++) {
            g.setClip(0, 0, 240, 320);
            objects[i].paintOverlay(g);
            objects[i].draw(g, cellX, cellY, shakeOffset);
        }
    }

    public final void sortUnits(EffectSprite[] objects, int count) {
        sortObjects(objects, count);
    }

    private final void paintDialog(Graphics g) {
        if (dialog != null) dialog.render(g);
    }

    public void onText(String text) {
        dialog = Dialog.getInstance(this);
        dialog.showTimedMessage(text, 10);
    }

    public final void showDialogBox(int tag, String title, String body, int hAlign, int vAlign) {
        dialog = Dialog.getInstance(this);
        dialog.showDialog(tag, title, body, hAlign, vAlign);
    }

    /**
     * The tens of type pick the text code and the units pick the display id. Example: type 37
     * gives code 3 and display 7. Text must contain a full-width colon: "A：B" gives title "A" and
     * body "B", and with no colon substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public void onMessage(int type, String text, int hAlign, int vAlign) {
        int textId = type / 10;
        int displayId = type % 10;
        int sep = text.indexOf("\uff1a");
        String title = text.substring(0, sep);
        String body = text.substring(sep + 1);
        showDialogBox(GameConfig2.getGameConfig().lookupCode(textId), title, body, displayId, hAlign);
        RandomUtil.setMask(3550053, 64);
    }

    public boolean hasNoDialog() {
        return dialog == null;
    }

    public void onLink(String option0, String option1, String option2) {
        String[] options = new String[3];
        options[0] = option0;
        options[1] = option1;
        options[2] = option2;
        dialog = Dialog.getInstance(this);
        dialog.showOptions(options);
    }

    public int getResult() {
        return result;
    }

    /**
     * Every cleared unit other than the selected one is spawned on the player's current tile.
     */
    public void markOthers() {
        int x = player.getTileX();
        int y = player.getTileY();
        SaveState w = SaveState.getInstance();
        int activeId = w.getSelected();
        boolean[] active = w.getCleared();
        int count = active.length;
        for (int i = 0; i < count; i++) {
            if (!active[i] || i == activeId) continue;
            spawnObject(w.getUnitId(i), -1).place(x, y, 0);
        }
    }

    public void clearOthers() {
        SaveState w = SaveState.getInstance();
        int activeId = w.getSelected();
        boolean[] active = w.getCleared();
        int count = active.length;
        for (int i = 0; i < count; i++) {
            if (!active[i] || i == activeId) continue;
            // These objects are looked up under the unit id plus 1000, and missing ones are
            // skipped.
            EffectSprite objectGC = getObject(w.getUnitId(i) + 1000);
            if (objectGC != null) objectGC.onAnimEnd();
        }
    }

    public void updateOthers() {
        int x = player.getPixelX();
        int y = player.getPixelY();
        SaveState w = SaveState.getInstance();
        int activeId = w.getSelected();
        boolean[] active = w.getCleared();
        int count = active.length;
        for (int i = 0; i < count; i++) {
            if (!active[i] || i == activeId) continue;
            // Pixel position is divided by tile size to give the tile each companion paths toward.
            getObject(w.getUnitId(i)).findPath(x / renderer.tileWidth, y / renderer.tileHeight);
        }
    }

    /**
     * Unlike the other companion methods this also checks the selected unit, and with no cleared
     * units it returns true.
     */
    public boolean allOthersDone() {
        SaveState w = SaveState.getInstance();
        boolean[] active = w.getCleared();
        int count = active.length;
        for (int i = 0; i < count; i++) {
            if (!active[i]) continue;
            if (!getObject(w.getUnitId(i)).isPathArrived()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog is dropped before the mode is handled, so handleChoiceResult can open a new one.
     */
    public void onStep(int stepValue) {
        result = stepValue;
        dialog = null;
        switch (mode) {
            case 3:
                handleChoiceResult();
                break;
            case 7:
                mode = returnMode;
                break;
            case 15:
                gameState.showScreen(8);
                break;
        }
    }

    public void setPendingIndex(int index) {
        pendingIndex = index;
        mode = 2;
    }

    private final void openChoices() {
        mode = 3;
        dialog = Dialog.getInstance(this);
        String[] options = {GameConfig.texts[1], GameConfig.texts[2], GameConfig.texts[3]};
        dialog.showList(options, 1);
    }

    /**
     * Options 0 and 1 confirm and return to mode 2, where the next update opens the list again;
     * any other result ends the loop in mode 0.
     */
    private final void handleChoiceResult() {
        switch (result) {
            case 0:
            case 1:
                mode = 2;
                GameState.getInstance().confirm(pendingIndex, result);
                break;
            default:
                mode = 0;
                break;
        }
    }

    private final void paintTitle(Graphics g) {
        // The title is centred at x 120, on the top edge.
        if (sceneId >= 0) {
            RandomUtil.drawBorderedString(g, gameState.getSceneName(sceneId), 120, 0, 1 | Graphics.TOP, 0, 16777215);
        }
    }

    public void onBack() {
        mode = 8;
        panelHeight = 0;
    }

    public void paintBars(Graphics g) {
        if (panelHeight == 0) return;
        // Subtraction binds tighter than the shift, so top is (320 - panelHeight) / 2; at 160 the
        // panel spans y 80 to 240, with each border colour drawn one line further out above and
        // below.
        int top = 320 - panelHeight >> 1;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, top, 240, panelHeight);
        int[] colors = RandomUtil.barColors;
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.drawLine(0, top - i, 240, top - i);
            g.drawLine(0, top + panelHeight + i, 240, top + panelHeight + i);
        }
    }

    public void expandBars(Graphics g) {
        paintFrame(g);
        // From 0 it takes 11 frames: 150 after ten, then 165 is clamped to 160 and the text panel
        // starts.
        panelHeight += 15;
        if (panelHeight >= 160) {
            panelHeight = 160;
            showPanel();
        }
        paintBars(g);
    }

    /**
     * One column is kept spare and the rest centred. Example: charWidth 12 gives 19 columns, 228
     * pixels wide, so textX = 6. lineCount rounds the text length up to whole lines, and textY
     * starts at the panel's bottom edge, 240 for a 160-pixel panel.
     */
    public void showPanel() {
        mode = 9;
        charsPerLine = 240 / RandomUtil.charWidth - 1;
        textX = 240 - charsPerLine * RandomUtil.charWidth >> 1;
        String text = "";
        lineCount = text.length() / charsPerLine;
        if (text.length() % charsPerLine != 0) ++lineCount;
        textY = 320 - (320 - panelHeight >> 1);
    }

    private final void typeText(Graphics g) {
        paintFrame(g);
        int top = 320 - panelHeight >> 1;
        // Scrolling ends once the last line has passed above the panel top, lineCount line heights
        // above it.
        int threshold = top - lineCount * RandomUtil.lineHeight;
        textY -= 2;
        if (textY <= threshold) finishTyping();
        paintBars(g);
        // The clip stays one pixel inside the panel, so the border lines are not drawn over.
        g.setClip(0, top + 1, 240, panelHeight - 2);
        RandomUtil.drawTextBlock(g, textX, textY, RandomUtil.charWidth, RandomUtil.lineHeight, "", 0, charsPerLine, lineCount,
                16645629);
    }

    private final void finishTyping() {
        mode = 10;
        gameState.clearKeys();
    }

    private final void showTitle(Graphics g) {
        paintFrame(g);
        paintBars(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(16645629);
        RandomUtil.drawString(g, GameConfig.texts[5], 120, 320 - RandomUtil.lineHeight >> 1, 16 | Graphics.HCENTER);
        // Keys are cleared both on entry to mode 10 and on leaving it, so a key held while typing
        // cannot skip the title.
        if (gameState.isKeyPressed()) {
            mode = 11;
            gameState.clearKeys();
        }
    }

    private final void collapseBars(Graphics g) {
        paintFrame(g);
        panelHeight -= 15;
        if (panelHeight <= 0) {
            panelHeight = 0;
            // Screen 2 is shown only after the panel has fully closed.
            gameState.showScreen(2);
        }
        paintBars(g);
    }

    public void startSlideOut() {
        mode = 12;
        slideX = -240;
    }

    private final void fillBlack(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The rectangle covers x from slideX to slideX + 240, so the slide-in covers the screen
        // from the left and the slide-back uncovers it from the left.
        g.fillRect(slideX, 0, 240, 320);
    }

    private final void slideBlack(Graphics g) {
        paintFrame(g);
        // From -240 at 10 pixels per frame the screen is covered after 24 frames, and the
        // countdown then starts.
        slideX += 10;
        if (slideX >= 0) {
            slideX = 0;
            startCountdown();
        }
        fillBlack(g);
    }

    private final void startCountdown() {
        mode = 13;
        // Units are refreshed as soon as the screen is fully black.
        countdown = 20;
        resetUnits();
    }

    private final void paintCountdown(Graphics g) {
        paintFrame(g);
        fillBlack(g);
        RandomUtil.drawBorderedString(g, GameConfig.texts[6], 120, 160, 16 | Graphics.HCENTER, 16777215, 14543185);
        // Counts down from 20, so the text shows for 20 frames before the slide back.
        if (--countdown <= 0) {
            mode = 14;
        }
    }

    private final void slideBack(Graphics g) {
        paintFrame(g);
        slideX += 10;
        if (slideX >= 240) {
            slideX = 240;
            mode = 0;
        }
        fillBlack(g);
    }

    private final void resetUnits() {
        Hero[] units = SaveState.getInstance().getUnits();
        for (Hero unit : units) {
            unit.refresh();
        }
    }

    public void onSelect(int type, int flag) {
        switch (type) {
            case 1:
                // Type 1 clears flashing for any flag other than 1, while types 2, 3, 6 and 8
                // change only on flag 1 or 2 and ignore other flags.
                if (flag == 1) flashing = true;
                else flashing = false;
                break;
            case 2:
                if (flag == 1) pulsing = true;
                else if (flag == 2) pulsing = false;
                break;
            case 3:
                if (flag == 1) {
                    tinted = true;
                    RandomUtil.setMask(3550053, 70);
                } else if (flag == 2) {
                    tinted = false;
                }
                break;
            case 4:
                // Targets the camera's current position.
                setTarget(cameraX, cameraY);
                break;
            case 5:
                clearTarget();
                break;
            case 6:
                if (flag == 1) {
                    particlesOn = true;
                    RandomUtil.setMask(3550053, 70);
                } else if (flag == 2) {
                    particlesOn = false;
                }
                break;
            case 7:
                onCustom(flag);
                break;
            case 8:
                if (flag == 1) objectsHidden = true;
                else if (flag == 2) objectsHidden = false;
                break;
            case 9:
                RandomUtil.playMusic(flag, -1);
                break;
        }
    }

    public void onTimer(int effectType, int cellX, int cellY) {
        effectActive = true;
        this.effectType = effectType;
        // Only type 0 spawns anything, 100 particles at the given cell; other types just mark the
        // effect active with nothing to step.
        switch (this.effectType) {
            case 0:
                spawnParticles(100, cellX, cellY);
                break;
        }
    }

    public void updateEffect() {
        // itemTimer counts down to 1, then fires the item message once and parks at -1. Example: 3
        // becomes 2, then 1, and the message appears on the third tick; zero and negatives do
        // nothing.
        if (SaveState.getInstance().itemTimer > 1) {
            SaveState.getInstance().itemTimer--;
        } else if (SaveState.getInstance().itemTimer == 1) {
            SaveState.getInstance().itemTimer = -1;
            showItemMessage(GameConfig.itemMessage);
        }
        switch (effectType) {
            case 0:
                stepParticles();
                break;
        }
    }

    public void renderEffect(Graphics g) {
        switch (effectType) {
            case 0:
                drawParticles(g);
                break;
        }
    }

    /**
     * Particles start at cell times 16 plus a random offset, scaled by 1024. Every 20th particle,
     * such as 0, 20 and 40, uses speed 50 and frame 3, the rest speed 120 and frame 11; the
     * division by 1024 treats the cos and sin results as fractions scaled by 1024.
     */
    private void spawnParticles(int count, int cellX, int cellY) {
        RandomUtil.setMask(0, 75);
        particlesOn = true;
        particleCount = count;
        for (int i = 0; i < particleCount; i++) {
            // Each particle starts hidden with 10 ticks of life; stepParticles shows it on the
            // tick it is started.
            particles[i][8] = 0;
            particles[i][6] = 10;
            particles[i][2] = ((cellX << 4) + RandomUtil.nextInt(20, false)) << 10;
            particles[i][3] = ((cellY << 4) + RandomUtil.nextInt(80, false)) << 10;
            particles[i][4] = ((i % 20 == 0 ? 50 : 120) << 10) * RandomUtil.cos(150) / 1024;
            particles[i][5] = -((i % 20 == 0 ? 50 : 120) << 10) * RandomUtil.sin(150) / 1024;
            particles[i][0] = 107;
            particles[i][1] = i % 20 == 0 ? 3 : 11;
        }
        particlesShown = 0;
    }

    private void stepParticles() {
        if (!effectActive) return;
        particlesShown += 5;
        if (particlesShown > particleCount) particlesShown = particleCount;
        // With life 10 a particle becomes visible on its first tick, moves on the next ten, and is
        // hidden on the twelfth, when life drops to -1 so it never reappears. With 100 particles,
        // 5 more start per tick, so all are started after 20 ticks.
        for (int i = 0; i < particlesShown; i++) {
            if (particles[i][8] > 0) {
                if (particles[i][6]-- > 0) {
                    particles[i][2] += particles[i][4];
                    particles[i][3] += particles[i][5];
                } else {
                    particles[i][8] = 0;
                }
            } else if (particles[i][6] > 0) {
                particles[i][8] = 1;
            }
        }
        int i = 0;
        while (i < particleCount && particles[i][8] == 0) ++i;
        if (i >= particleCount) {
            effectActive = false;
            particlesOn = false;
        }
    }

    private void drawParticles(Graphics g) {
        if (!effectActive) return;
        for (int i = 0; i < particleCount; i++) {
            if (particles[i][8] == 1) {
                // Positions are shifted right by 10 to give pixels.
                Animation.get(particles[i][0])
                        .drawFrame(g, particles[i][2] >> 10, particles[i][3] >> 10, particles[i][1], 0, 0);
            }
        }
    }

    public void onPause() {
        SaveState w = SaveState.getInstance();
        // Every unit gets hp and mp restored.
        for (int i = 0; i < w.getUnitCount(); i++) {
            w.getUnit(i).restoreHp();
            w.getUnit(i).restoreMp();
        }
    }

    private void updateWaitTimer() {
        waitCounter++;
        // Mode 18 ends on the tick the counter reaches waitLimit, and flashing is turned on for
        // the following frames.
        if (waitCounter >= waitLimit) {
            waitCounter = waitLimit;
            mode = 0;
            flashing = true;
        }
    }

    private void paintWaves(Graphics g) {
        // Each stripe is centred at i and reaches waitCounter pixels above and below it, so the
        // stripes widen as the counter climbs.
        for (int i = waitLimit; i <= 320 + waitLimit; i += waitStep) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, i - waitCounter, 240, waitCounter << 1);
        }
    }

    public boolean isLastScript() {
        ScriptManager manager = ScriptManager.getScriptManager();
        // True once the current script's index reaches its last entry or goes past it.
        if (manager.getScript().getIndex() >= manager.getScript().scripts.length - 1) return true;
        return false;
    }

    public StageData getCurrentTrigger() {
        return currentScript;
    }

    public static GameScene getInstance() {
        return instance;
    }

    private final void drawBars(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Eleven bars are centred at x 12, 36 and so on up to 252, each 2 * wipeWidth wide.
        for (int x = 12; x <= 252; x += 24) {
            g.fillRect(x - wipeWidth, 0, wipeWidth << 1, 320);
        }
    }

    private final void resetWipe() {
        wipeWidth = 0;
    }

    private final void expandWipe(Graphics g) {
        wipeWidth++;
        // Widths 1 to 12 are drawn on the first twelve frames; the thirteenth clamps at 12 and
        // sets wipeFull, which paint then turns into mode 23.
        if (wipeWidth > 12) {
            wipeWidth = 12;
            wipeFull = true;
        }
        drawBars(g);
    }

    private final void shrinkWipe(Graphics g) {
        wipeWidth--;
        // The bars shrink to 0, and the frame that would go below 0 returns the scene to mode 0.
        if (wipeWidth < 0) {
            wipeWidth = 0;
            mode = 0;
        }
        drawBars(g);
    }

    /**
     * wipeFull is cleared here so that paint does not jump straight to mode 23.
     */
    public final void startWipe() {
        mode = 22;
        wipeFull = false;
        resetWipe();
    }

    private final void paintWipeIn(Graphics g) {
        expandWipe(g);
    }

    private final void paintWipeOut(Graphics g) {
        paintFrame(g);
        shrinkWipe(g);
    }

    private final void enterWipeOut() {
        mode = 23;
    }
}
