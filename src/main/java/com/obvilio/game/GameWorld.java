/*
 * Runs a battle as a lazily created singleton. Each paint call renders the frame and then calls
 * the handler for the current `state`, and that handler picks the next state itself. A battle
 * opens with closing stripes (state 9), loads the map and units, and reopens the stripes (state
 * 10). Each round first gives each eligible actor its own `onTurnStart`/`onTurnUpdate` phase in
 * turn (state 0), then calls `finishTurn` on each actor that `canAttack`, with a pause between
 * them (states 1 and 11). The round ends with status ticks and trigger checks (states 4 and 8).
 * `turnTimer`, `currentActor` and `stripeStep` carry progress from one frame to the next, and
 * `onStep` moves the victory and fled message queues forward.
 */
package com.obvilio.game;

import com.obvilio.db.DataManager;
import com.obvilio.db.ItemData;
import com.obvilio.db.MissionThing;
import com.obvilio.db.NpcData;
import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMapLayer;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.script.HostScript;
import com.obvilio.script.ScriptReader;
import com.obvilio.util.DataReader;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

public class GameWorld extends GameScene2 implements IntListener {
    int tickCount = 0;
    String pendingText = null;
    /**
     * Phase read by paint: 0 per-actor turn, 1 stepping through `finishTurn`, 2 victory messages,
     * 3 after defeat, 4 end of round, 6 fled, 7 script running, 8 pause before triggers, 9 stripes
     * closing, 10 stripes opening, 11 pause between actors, 12 pause before victory, 13 defeat
     * handling, 14 talk message.
     */
    protected int state;
    /**
     * Music id played once the stripes finish opening. `loadEnemies` sets it to 6, or to 7 when
     * any enemy `hasSpecialKind`.
     */
    private int sceneMode = 2;
    private boolean resumeFlag;

    // Data fields
    public boolean isBusy;
    /**
     * `startTransition` stores the scene code here and `loadScene` reads it back. `loadSceneFile`
     * then overwrites it with a map layer number read from the file plus 40, so it holds the scene
     * code only until loading runs.
     */
    public int battleMap;
    /**
     * Scene kind. A value of 1 makes `loadSceneData` set `lossGoesOn`.
     */
    public int mapKind;
    public boolean canFlee;
    public boolean hasActiveTurn;
    private boolean paused;
    public static Dialog messageBox;
    /**
     * Frames of shake left. While it is above zero, `shake` ignores new requests.
     */
    public int shakeTimer;
    public int shakeAmplitude;
    /**
     * Horizontal offset passed to the map renderer each frame. It swings between plus and minus
     * `shakeAmplitude` while shaking and is 0 otherwise.
     */
    public int shakeOffset2;
    /**
     * Set by `requestSort`. The next `drawActors` re-sorts `sortedActors` by Y once and clears it.
     */
    private boolean sortPending;
    /**
     * Set by `requestNextActor`. `updateAfterWait2` switches to the next actor only after the
     * current actor's update for that frame has run.
     */
    private boolean turnPending;
    /**
     * One-shot end check read by `checkBattleEnd`: 0 none, 1 defeat check, 2 victory check. It is
     * cleared as soon as it is read.
     */
    private int nextAction;
    private int totalExp;
    /**
     * Experience handed to each unit through `gainExp`. It is `totalExp` divided among selectable
     * units after a victory, and 0 after fleeing or defeat.
     */
    private int expShare;
    private int totalGold;
    /**
     * Victory summary lines: three header lines (title, experience, gold), then the name of each
     * dropped reward.
     */
    private String[] logLines = new String[20];
    private String[] eventLines = new String[20];
    private int logCount;
    /**
     * Message pages returned by `gainExp` for the current actor. `messageIndex` is the next page
     * to show, and null means the next actor must be asked.
     */
    String[][] pendingMessages;
    private int messageIndex;
    /**
     * Ids of rewards dropped this battle, with -1 marking an empty slot. They are filled by
     * `pickRandomRewards` and turned into names by `openSelectionArrays`.
     */
    private int[] selectedIds = new int[20];
    protected EffectSprite[] effects;
    /**
     * Always set to 0 by `resetTransition`, so only the stripe transition is ever chosen.
     */
    private int transitionType;
    private boolean readyFlag;
    /**
     * Half-width of each black stripe in pixels, running from 0 (open) to 12 (screen fully
     * covered).
     */
    private int stripeStep;
    private static EffectScene effectManager = new EffectScene();
    public boolean interactionLocked;

    private GameState gameCore;
    /**
     * Panel fetched from `BattlePanel.getInstance` on each load. Units are added to it while
     * loading and it is reset on release.
     */
    private BattlePanel panel;
    private StoreScreen2[] heroes;
    /**
     * Fixed pool of three enemy units. It is reloaded for each battle, and `loadEnemies` uses the
     * first `getSlotCount` entries.
     */
    public BattleUnit[] enemies;
    /**
     * Turn order of the loaded units, sorted by descending `getKind`. Only the first `actorCount`
     * entries are valid.
     */
    public BattleUnit2[] actors;
    private int actorCount;
    /**
     * Index into `actors` of the unit being processed. It is -1 before the first unit of a pass,
     * so the searches start at index 0.
     */
    public int currentActor;
    /**
     * Draw order of the same units, kept separate from `actors` so that sorting by Y never changes
     * the turn order.
     */
    private BattleUnit2[] sortedActors;
    private static GameWorld instance;
    /**
     * When true, a defeat restores a hero and ends the battle instead of opening the loss dialog.
     */
    private boolean lossGoesOn;
    /**
     * Frame countdown shared by the wait states 8, 11 and 12. Each of them sets its own start
     * value.
     */
    private int turnTimer;
    public HostScript battleScript;
    public ConditionSet[] battleTriggers;
    /**
     * Index of the next entry in `battleTriggers` to test. The triggers fire strictly in array
     * order.
     */
    public int triggerIndex;
    /**
     * Value passed to the last `onStep`, exposed by `getResult`.
     */
    private int result;

    public void requestResume() {
        resumeFlag = true;
    }

    /**
     * Puts back on stage each hero slot matching a set cleared flag, in flag order; for example,
     * flags false, true, true use `heroes[0]` and `heroes[1]`. It then enters the state-8 wait.
     * `turnTimer` is not reset here, so the wait lasts only the count left over, and it ends on
     * the first frame if that count is already used up.
     */
    public void beginRound() {
        gameCore.mode = 2;
        boolean[] cleared = SaveState.getInstance().getCleared();
        int length = cleared.length;
        int index = 0;
        for (int i = 0; i < length; i++) {
            if (cleared[i]) {
                heroes[index].enterStage();
                ++index;
            }
        }
        isBusy = false;
        this.state = 8;
    }

    /**
     * Except for states 9 and 10, every branch renders the full frame first and then runs that
     * state's update. States missing from the switch draw nothing.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                this.renderFrame(graphics);
                this.drawCurrentActor(graphics);
                this.updateActorsNoPause();
                return;
            case 1:
                this.renderFrame(graphics);
                this.drawAllActors(graphics);
                this.updateSelection();
                this.stopEffects();
                return;
            case 2:
                this.renderFrame(graphics);
                this.updateWait2();
                StoreScreen2.setHideSprites(false);
                return;
            case 3:
                this.renderFrame(graphics);
                this.updateWait();
                StoreScreen2.setHideSprites(false);
                return;
            case 4:
                this.renderFrame(graphics);
                this.updateBattleEnd();
                return;
            case 6:
                this.renderFrame(graphics);
                this.prepareTurn();
                StoreScreen2.setHideSprites(false);
                return;
            case 7:
                this.renderFrame(graphics);
                this.releaseScriptAndWait();
                return;
            case 8:
                this.renderFrame(graphics);
                this.updateAfterWait();
                return;
            case 9:
                this.drawTransition(graphics);
                // `readyFlag` turns true on the frame the stripes fully cover the screen, so the
                // map and units are replaced behind the black stripes in that same frame.
                if (this.readyFlag) {
                    this.loadScene(this.battleMap, this.mapKind, this.canFlee);
                }
                return;
            case 10:
                this.updateEndStripes(graphics);
                return;
            case 11:
                this.renderFrame(graphics);
                this.updateRewardWait();
                StoreScreen2.setHideSprites(false);
                return;
            case 12:
                this.renderFrame(graphics);
                this.tickWait();
                return;
            // `updateEnd` switches to state 3 straight away, so this branch runs for only one
            // frame.
            case 13:
                this.renderFrame(graphics);
                this.updateEnd(graphics);
                this.updateWait();
                return;
            case 14:
                this.renderFrame(graphics);
                this.prepareTurn();
                StoreScreen2.setHideSprites(false);
                return;
            default:
                return;
        }
    }

    /**
     * The shake is updated before any drawing so the map and actors use the same offset. Effect
     * sprites are moved and finished ones dropped before they are drawn, so a sprite is never
     * drawn after its animation has ended. The panel is drawn last so it sits on top of
     * everything.
     */
    private final void renderFrame(Graphics graphics) {
        this.updateShake();
        this.renderer.setOffset(0, 0);
        this.drawWithOffsetShake(graphics);
        this.drawPausedOverlay(graphics);
        this.renderEffectsBack(graphics);
        this.drawActors(graphics);
        this.renderEffectsLayer(graphics);
        this.drawMessage(graphics);
        this.moveEffects();
        this.removeDoneEffects();
        this.drawOverlayEffects(graphics, 0);
        this.drawPanel(graphics);
    }

    public void pauseScene() {
        this.paused = true;
    }

    public void resumeScene() {
        this.paused = false;
    }

    /**
     * While paused, darkens the whole 240x320 screen over the map, under the actors and effects.
     */
    public void drawPausedOverlay(Graphics graphics) {
        if (this.paused) {
            RandomUtil.setMask(0, 75);
            RandomUtil.drawOverlay(graphics, 0, 240, 0, 0, 240, 320, true);
        }
    }

    /**
     * The panel is hidden while input is blocked (states 7, 10 or paused) and while any dialog is
     * open.
     */
    private final void drawPanel(Graphics graphics) {
        if (!this.isInputAllowed()) {
            return;
        }
        if (messageBox == null) {
            this.panel.paint(graphics);
        }
    }

    public boolean isInputAllowed() {
        switch (this.state) {
            case 7:
            case 10: {
                return false;
            }
        }
        if (this.paused) {
            return false;
        }
        return true;
    }

    /**
     * Splits `code` into a lookup index and a variant; code 37, for example, gives `lookupCode(3)`
     * and variant 7. `text` must contain a fullwidth colon, because the part before it becomes the
     * head and the part after it the body. Without one, `indexOf` returns -1 and `substring`
     * throws.
     */
    public void onMessage(int code, String text, int value, int extra) {
        int index = code / 10;
        int sub = code % 10;
        int colon = text.indexOf("\uff1a");
        String head = text.substring(0, colon);
        String body = text.substring(colon + 1);
        this.showFormattedMessage(GameConfig2.getGameConfig().lookupCode(index), head, body, sub, value);
    }

    /**
     * Holds the battle in state 14 with the talk text open. When that dialog reports back,
     * `onStep` returns to state 0 without picking a new actor.
     */
    public void enterTalkMode() {
        this.isBusy = true;
        this.state = 14;
        this.openMessage(GameConfig.paramD);
    }

    /**
     * Waits 10 frames in state 12; `tickWait` then opens the victory screen.
     */
    private final void enterTurnWait() {
        this.turnTimer = 10;
        this.state = 12;
    }

    private final void tickWait() {
        this.prepareActors();
        if (this.tickWaitTimer()) {
            this.enterVictory();
        }
    }

    private final void enterEnd() {
        this.state = 13;
    }

    /**
     * Runs once from state 13. `enterDefeat` moves to state 3 at once.
     */
    private final void updateEnd(Graphics graphics) {
        this.enterDefeat();
    }

    private final void openMessage(String text) {
        this.onText(text);
    }

    /**
     * Shows a timed menu through the shared `Dialog` and keeps it in `messageBox`, so
     * `hasNoDialog` reports it open and the panel is hidden.
     */
    private final void openChoice(String[] choices, int index, boolean flag) {
        messageBox = Dialog.getInstance(this);
        messageBox.showMenuWithTimer(choices, index);
    }

    private final void openSelection(String[] choices, int index) {
        messageBox = Dialog.getInstance(this);
        messageBox.showChoices(choices);
    }

    private final void drawMessage(Graphics graphics) {
        if (messageBox != null) {
            messageBox.render(graphics);
        }
    }

    /**
     * Clears `messageBox` before handling the value so that `advanceEvents` can open the next page
     * through the same field. In states 2 and 6, each close shows the next queued message or ends
     * the battle once the queue is empty.
     */
    public void onStep(int value) {
        messageBox = null;
        this.result = value;
        switch (this.state) {
            case 14:
                this.state = 0;
                break;
            case 2:
            case 6:
                this.advanceEvents();
                break;
        }
    }

    /**
     * A request made while a shake is still running is ignored, so a longer shake is never cut
     * short. The same duration and amplitude are passed to each non-null unit in draw order.
     */
    public final void shake(int duration, int amplitude) {
        if (this.shakeTimer > 0) {
            return;
        }
        this.shakeTimer = duration;
        this.shakeAmplitude = amplitude;
        for (int i = 0; i < this.sortedActors.length; ++i) {
            if (this.sortedActors[i] == null) continue;
            this.sortedActors[i].setShake(duration, amplitude);
        }
    }

    /**
     * Stops at the first null entry, which relies on `sortedActors` being filled from index 0
     * without gaps.
     */
    public void stopShake() {
        this.shakeTimer = 0;
        this.shakeOffset2 = 0;
        for (int i = 0; i < this.sortedActors.length; ++i) {
            if (this.sortedActors[i] == null) {
                return;
            }
            this.sortedActors[i].resetShake();
        }
    }

    private final boolean isNotShaking() {
        return this.shakeTimer <= 0;
    }

    /**
     * Decrements before testing parity. With duration 4 and amplitude 3, the timer goes 3, 2, 1, 0
     * and the offset goes -3, +3, -3, +3; it is 0 from the next frame on. Unit shakes are updated
     * in draw order until the first empty slot.
     */
    public void updateShake() {
        if (this.shakeTimer > 0) {
            if ((--this.shakeTimer & 1) == 0) {
                this.shakeOffset2 = this.shakeAmplitude;
            } else {
                this.shakeOffset2 = -this.shakeAmplitude;
            }
        } else {
            this.shakeOffset2 = 0;
        }
        for (int i = 0; i < this.sortedActors.length; ++i) {
            if (this.sortedActors[i] == null) {
                return;
            }
            this.sortedActors[i].updateShake();
        }
    }

    private final void drawWithOffsetShake(Graphics graphics) {
        this.renderer.drawWithOffset(graphics, this.shakeOffset2);
    }

    /**
     * Draws units in `sortedActors` order, re-sorting first only when a sort was requested. Units
     * that are not `isSpecialReady`, or whose engine has no sprite, are skipped, and the clip is
     * reset to the full screen before each unit whatever the previous draw left.
     */
    private final void drawActors(Graphics graphics) {
        if (this.isSortPending()) {
            this.sortActorsByLayer();
        }
        int n = this.actorCount;
        BattleUnit2[] arr = this.sortedActors;
        for (int i = 0; i < n; ++i) {
            if (!arr[i].isSpecialReady()) continue;
            graphics.setClip(0, 0, 240, 320);
            if (arr[i].engine.getSprite() == null) continue;
            arr[i].draw(graphics, arr[i].getShake());
        }
    }

    /**
     * Stable insertion sort on ascending `getPosY`, so units lower on screen are drawn later and
     * on top. For example, Y values 50a, 30, 50b become 30, 50a, 50b, with equal values keeping
     * their previous order.
     */
    private final void sortActorsByLayer() {
        int n = this.actorCount;
        BattleUnit2[] arr = this.sortedActors;
        for (int i = 1; i < n; ++i) {
            BattleUnit2 unit = arr[i];
            int layer = unit.getPosY();
            int j = i;
            while (j > 0 && arr[j - 1].getPosY() > layer) {
                arr[j] = arr[j - 1];
                --j;
            }
            arr[j] = unit;
        }
        this.clearSort();
    }

    public final void requestSort() {
        this.sortPending = true;
    }

    private final void clearSort() {
        this.sortPending = false;
    }

    private final boolean isSortPending() {
        return this.sortPending;
    }

    /**
     * Used in state 1: every loaded unit draws itself in draw order, not only the current one.
     */
    private final void drawAllActors(Graphics graphics) {
        int n = this.actorCount;
        BattleUnit2[] arr = this.sortedActors;
        for (int i = 0; i < n; ++i) {
            arr[i].drawSelf(graphics);
        }
    }

    /**
     * State 0 draws an overlay for the current actor only. This relies on `currentActor` being a
     * valid index while state 0 runs.
     */
    private final void drawCurrentActor(Graphics graphics) {
        this.actors[this.currentActor].drawOverlay(graphics);
    }

    /**
     * Starts a new round from the first unit. Setting `currentActor` to -1 makes `findNextActor`
     * begin at index 0; if no unit is eligible, `selectNextActor` goes straight on to the
     * `finishTurn` pass.
     */
    private final void resetCurrent() {
        this.state = 0;
        this.currentActor = -1;
        this.selectNextActor();
        this.hasActiveTurn = false;
    }

    private final void updateActorsNoPause() {
        this.prepareActors();
        this.updateCurrentActor();
        this.updateAfterWait2();
    }

    private final void requestTurnLock() {
        this.turnPending = true;
    }

    private final void unlockTurn() {
        this.turnPending = false;
    }

    /**
     * Acts on a `requestNextActor` made during this frame's `onTurnUpdate`, so the switch happens
     * only after that update has finished.
     */
    private final void updateAfterWait2() {
        if (this.turnPending) {
            this.unlockTurn();
            this.selectNextActor();
        }
    }

    public final void requestNextActor() {
        this.requestTurnLock();
    }

    private final void updateCurrentActor() {
        this.actors[this.currentActor].onTurnUpdate();
    }

    /**
     * Moves to the next eligible actor and starts its turn. When none is left, the round moves on
     * to the `finishTurn` pass in state 1.
     */
    private final void selectNextActor() {
        this.currentActor = this.findNextActor();
        if (this.currentActor == -1) {
            this.enterBattleEnd();
        } else {
            this.startCurrentActor();
        }
    }

    /**
     * The bound is checked before the array is read. With `currentActor` 2 and `actorCount` 4, it
     * tries index 3 and then returns -1 at 4. Units that are not `isAliveNotHeld` are skipped.
     */
    private final int findNextActor() {
        int idx = this.currentActor;
        do {
            if (++idx < this.actorCount) continue;
            return -1;
        } while (!this.actors[idx].isAliveNotHeld());
        return idx;
    }

    private final void startCurrentActor() {
        this.actors[this.currentActor].onTurnStart();
    }

    /**
     * Advances every loaded unit's frame. Almost every state calls this each frame, so units keep
     * animating while the battle waits. It does nothing before the arrays exist.
     */
    private final void prepareActors() {
        if (this.actors == null) {
            return;
        }
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            if (a[i] == null) continue;
            a[i].advanceFrameAgain();
        }
    }

    /**
     * Walks backwards from `currentActor`, skipping enemies and heroes that are not
     * `isAliveNotHeld`. It returns -1 when index 0 is passed.
     */
    private final int findPrevHero() {
        int idx = this.currentActor;
        BattleUnit2[] a = this.actors;
        do {
            if (--idx >= 0) continue;
            return -1;
        } while (!(a[idx] instanceof StoreScreen2) || !a[idx].isAliveNotHeld());
        return idx;
    }

    /**
     * When no earlier hero qualifies, `currentActor` is kept and that actor's turn is simply
     * started again.
     */
    private final void selectPrevHero() {
        int prev = this.findPrevHero();
        this.currentActor = prev == -1 ? this.currentActor : prev;
        this.startCurrentActor();
    }

    public final void rewindTurn() {
        this.selectPrevHero();
    }

    /**
     * Ends the per-actor phase: state 1 starts, and `currentActor` is reset to -1 so that
     * `startActorTurn2` scans from index 0.
     */
    private final void enterBattleEnd() {
        this.state = 1;
        this.currentActor = -1;
        this.startActorTurn2();
    }

    private final void updateSelection() {
        this.prepareActors();
        this.tickActors();
        this.updateTurnPhaseCheck();
    }

    /**
     * Runs only once nothing is in motion. If the end check did not move the battle to an end or
     * fled state, it waits 6 frames (state 11) before the next actor. The `state != 0` test leaves
     * alone a battle that was already switched back to state 0.
     */
    private final void updateTurnPhaseCheck() {
        if (this.canEndTurn()) {
            if (this.isEffectsIdle2()) {
                this.resumeScene();
            }
            if (this.state != 0 && !this.checkBattleEnd()) {
                this.enterRewardWaitStart();
            }
        }
    }

    /**
     * True only when no shake is running, no dialog is open, the effect scene has stopped, and
     * every unit `canAct` and has an empty effect queue.
     */
    private final boolean canEndTurn() {
        return this.isNotShaking() && this.hasNoDialog() && this.isEffectsIdle() && this.allActorsIdle() && this.allActorsReady();
    }

    private final boolean isEffectsIdle2() {
        return this.isEffectsIdle();
    }

    private final boolean allActorsIdle() {
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            if (a[i].canAct()) continue;
            return false;
        }
        return true;
    }

    private final boolean allActorsReady() {
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            if (a[i].isEffectQueueEmpty()) continue;
            return false;
        }
        return true;
    }

    /**
     * Continues from `currentActor`, so repeated calls through state 11 visit each unit that
     * `canAttack` once per round. When the list runs out, the round ends in state 4.
     */
    private final void startActorTurn2() {
        this.currentActor = this.findNextReadyActor();
        if (this.currentActor == -1) {
            this.enterRewardWait();
        } else {
            this.startActorTurn();
        }
    }

    /**
     * Same forward search as `findNextActor`, but the test is `canAttack`.
     */
    private final int findNextReadyActor() {
        int idx = this.currentActor;
        do {
            if (++idx < this.actorCount) continue;
            return -1;
        } while (!this.actors[idx].canAttack());
        return idx;
    }

    private final void startActorTurn() {
        this.actors[this.currentActor].finishTurn();
    }

    private final void tickActors() {
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            a[i].updateState();
        }
    }

    /**
     * Round end: `isBusy` is cleared, units that are not dead get `onReset`, and units in an alive
     * state get `tickStatus`. `updateBattleEnd` then waits until every unit `canAct` before moving
     * on.
     */
    private final void enterRewardWait() {
        this.state = 4;
        this.isBusy = false;
        this.resetActorsFlags();
        this.triggerActorEvents();
    }

    /**
     * Once every unit `canAct`, moves to the state-8 wait that checks triggers before the next
     * round.
     */
    private final void updateBattleEnd() {
        this.prepareActors();
        this.tickActors();
        if (this.allActorsIdle()) {
            this.enterWaitPhase();
        }
    }

    private final void resetActorsFlags() {
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            if (a[i].isDead()) continue;
            a[i].onReset();
        }
    }

    private final void triggerActorEvents() {
        int n = this.actorCount;
        BattleUnit2[] a = this.actors;
        for (int i = 0; i < n; ++i) {
            if (!a[i].isAliveState()) continue;
            a[i].tickStatus();
        }
    }

    /**
     * Asks the next `checkBattleEnd` to test for a defeat.
     */
    public final void requestDefeatCheck() {
        this.nextAction = 1;
    }

    /**
     * Asks the next `checkBattleEnd` to test for a victory.
     */
    public final void requestVictoryCheck() {
        this.nextAction = 2;
    }

    public final void clearEndCheck() {
        this.nextAction = 0;
    }

    /**
     * Returns true when an end state has just been entered, or when the battle is in the fled
     * state 6. A pending request is consumed even when its check fails, so it must be requested
     * again after later actions.
     */
    private final boolean checkBattleEnd() {
        switch (this.nextAction) {
            case 1: {
                this.clearEndCheck();
                return this.checkDefeat();
            }
            case 2: {
                this.clearEndCheck();
                return this.checkVictory();
            }
            default: {
                return this.state == 6;
            }
        }
    }

    /**
     * With no hero alive, moves to state 13, which hands off to `enterDefeat` on the next frame.
     */
    private final boolean checkDefeat() {
        if (!this.hasHeroAlive()) {
            this.enterEnd();
            return true;
        }
        return false;
    }

    /**
     * With no counted enemy alive, waits 10 frames in state 12 before showing the victory screen.
     */
    private final boolean checkVictory() {
        if (!this.hasEnemyAlive()) {
            this.enterTurnWait();
            return true;
        }
        return false;
    }

    private final boolean hasHeroAlive() {
        for (int i = 0; i < this.actorCount; ++i) {
            if (!(this.actors[i] instanceof StoreScreen2) || !this.actors[i].isAlive()) continue;
            return true;
        }
        return false;
    }

    private final boolean hasEnemyAlive() {
        for (int i = 0; i < this.actorCount; ++i) {
            // Units whose engine id is 123 are not counted, so victory can come while such a unit
            // still stands.
            if (!(this.actors[i] instanceof BattleUnit) || !this.actors[i].isAlive() || this.actors[i].engine.getId() == 123) continue;
            return true;
        }
        return false;
    }

    /**
     * Fleeing grants no experience because `expShare` is 0. When the flee message closes, `onStep`
     * runs the `gainExp(0)` message queue from index 0 and then ends the battle.
     */
    public final void enterFled() {
        this.state = 6;
        this.currentActor = -1;
        this.expShare = 0;
        this.openMessage(GameConfig.list01[0]);
    }

    /**
     * Frees all battle resources before telling the game core and the current scene's script
     * runner, then starts the scene wipe when a `GameScene` exists and switches the music.
     */
    private final void endBattle() {
        this.releaseBattle();
        this.gameCore.onBattleEnd();
        ScriptManager.getScriptManager().handleEvent(GameState.getCurrentScene().scriptRunner);
        if (GameScene.getInstance() != null) {
            GameScene.getInstance().startWipe();
        }
        RandomUtil.playMusic(3, -1);
    }

    private final void prepareTurn() {
        this.prepareActors();
    }

    /**
     * With `lossGoesOn`, restores the first loaded unit whose `unitId` is 2 or less, calls
     * `gainExp(0)` on it and ends the battle at once. Otherwise it opens the loss dialog through
     * the game service and stays in state 3.
     */
    private final void enterDefeat() {
        this.state = 3;
        this.currentActor = -1;
        this.expShare = 0;
        if (this.lossGoesOn) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] == null || this.actors[i].unitId > 2) continue;
                this.actors[i].resetUnit();
                this.actors[i].gainExp(0);
                break;
            }
            this.endBattle();
            return;
        }
        GameState.getInstance().service.showDialog(6, 240, 320, "", 1);
    }

    private final void updateWait() {
        this.prepareActors();
    }

    /**
     * The order matters: `totalExp` is summed before it is divided, and the drop ids are picked
     * and the gold collected before the summary lines are built from them. `currentActor` is set
     * to -1 so that the experience queue started by `onStep` begins at index 0.
     */
    private final void enterVictory() {
        this.state = 2;
        this.currentActor = -1;
        this.clearPendingText();
        this.sumExp();
        this.computeAverage();
        this.pickRandomRewards();
        this.collectGold();
        this.openSelectionArrays();
        this.openChoice(this.logLines, this.logCount, true);
        RandomUtil.playMusic(8, 1);
    }

    /**
     * Empties all 20 summary slots so that lines from an earlier battle are not shown again.
     */
    private void clearPendingText() {
        for (int i = 0; i < this.logLines.length; ++i) {
            this.logLines[i] = null;
        }
    }

    /**
     * Adds every loaded unit's gold reward, heroes included, and credits the total to the save
     * data at once.
     */
    private final void collectGold() {
        this.totalGold = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            this.totalGold += this.actors[i].getGoldReward();
        }
        SaveState.getInstance().addGold(this.totalGold);
    }

    /**
     * Only the first pick slot can ever be filled: it gets a random unit when `nextInt(3)` returns
     * more than 1, and the second slot stays -1. A unit that has fled gives nothing. Otherwise one
     * random entry of its drop list is recorded and stored as an item, a material or an owned id,
     * and entries of -1 or 0 count as no drop.
     */
    private final void pickRandomRewards() {
        for (int i = 0; i < 20; ++i) {
            this.selectedIds[i] = -1;
        }
        SaveState saveState = SaveState.getInstance();
        int index = 0;
        int[] picks = new int[]{-1, -1};
        if (RandomUtil.nextInt(3, true) > 1) {
            picks[0] = RandomUtil.nextInt(this.actorCount, true);
        }
        for (int p = 0; p < picks.length; ++p) {
            if (picks[p] < 0 || this.actors[picks[p]].hasFled()) continue;
            int[] rewards = this.actors[picks[p]].getDropIds();
            if (rewards != null) {
                int r = RandomUtil.nextInt(rewards.length, true);
                if (rewards[r] == -1 || rewards[r] == 0) continue;
                this.selectedIds[index++] = rewards[r];
                if (RandomUtil.isItemId(rewards[r])) {
                    saveState.addItem(rewards[r]);
                    continue;
                }
                if (RandomUtil.isMissionId(rewards[r])) {
                    saveState.addMaterial(rewards[r]);
                    continue;
                }
                saveState.setOwned(rewards[r]);
                continue;
            }
            // The chosen unit had no drop list, so a different random unit is chosen and the same
            // slot is tried again.
            picks[p] = RandomUtil.nextInt(this.actorCount, true);
            --p;
        }
    }

    /**
     * Builds the summary: `list01[6]`, then `list01[8]` followed by the experience, then
     * `list01[7]` followed by the gold and `list01[9]`. One line follows for each dropped id,
     * named from the item, mission or NPC data, or left empty when the data lookup returns null.
     */
    private final void openSelectionArrays() {
        int index = 0;
        StringBuffer buffer = RandomUtil.newBuffer();
        buffer.append(GameConfig.list01[6]);
        this.logLines[index++] = buffer.toString();
        StringBuffer buffer2 = RandomUtil.newBuffer();
        buffer2.append(GameConfig.list01[8]);
        buffer2.append(this.totalExp);
        this.logLines[index++] = buffer2.toString();
        buffer = RandomUtil.newBuffer();
        buffer.append(GameConfig.list01[7]);
        buffer.append(this.totalGold);
        buffer.append(GameConfig.list01[9]);
        this.logLines[index++] = buffer.toString();
        DataManager dm = DataManager.getInstance();
        // Fixed at 3 here, before the drop lines are added, so it counts only the header lines
        // passed to `openChoice`.
        this.logCount = index;
        for (int i = 0; i < 20; ++i) {
            StringBuffer buffer9 = RandomUtil.newBuffer();
            if (this.selectedIds[i] == -1) continue;
            if (RandomUtil.isItemId(this.selectedIds[i])) {
                ItemData item = dm.getItem(this.selectedIds[i]);
                buffer9.append(item != null ? item.getName() : "");
            } else if (RandomUtil.isMissionId(this.selectedIds[i])) {
                MissionThing mission = dm.getMissionThing(this.selectedIds[i]);
                buffer9.append(mission != null ? mission.getTitle() : "");
            } else {
                NpcData npc = dm.getNpc(this.selectedIds[i]);
                buffer9.append(npc != null ? npc.getName() : "");
            }
            this.logLines[index++] = buffer9.toString();
        }
    }

    private final void sumExp() {
        int sum = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            sum += this.actors[i].getExpReward();
        }
        this.totalExp = sum;
    }

    /**
     * Integer division drops the remainder: 100 experience over 3 selectable units gives each unit
     * 33.
     */
    private final void computeAverage() {
        int active = this.countActive();
        this.expShare = this.totalExp / active;
    }

    private final int countActive() {
        int count = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            if (!this.actors[i].isSelectable()) continue;
            ++count;
        }
        return count;
    }

    private final void advanceEvents() {
        if (this.advanceEventQueue()) {
            this.endBattle();
        }
    }

    /**
     * Walks units from `currentActor` + 1 and shows one page per call, returning false so that the
     * next dialog close continues. An actor whose `gainExp` returns null or an empty array is
     * skipped. It returns true once every unit has been asked, which makes `advanceEvents` end the
     * battle.
     */
    private final boolean advanceEventQueue() {
        while (true) {
            if (this.pendingMessages == null) {
                ++this.currentActor;
                if (this.currentActor >= this.actorCount) {
                    return true;
                }
                this.pendingMessages = this.actors[this.currentActor].gainExp(this.expShare);
                continue;
            }
            if (this.messageIndex < this.pendingMessages.length) {
                this.openSelection(this.pendingMessages[this.messageIndex], this.pendingMessages[this.messageIndex].length);
                ++this.messageIndex;
                return false;
            }
            this.messageIndex = 0;
            this.pendingMessages = null;
        }
    }

    private final void updateWait2() {
        this.prepareActors();
    }

    /**
     * Fills `out` with heroes that are `isStatusActive` and returns how many were written. `out`
     * must have room for up to `actorCount` units.
     */
    public final int collectActiveHeroes(BattleUnit2[] out) {
        int count = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            if (!(this.actors[i] instanceof StoreScreen2) || !this.actors[i].isStatusActive()) continue;
            out[count++] = this.actors[i];
        }
        return count;
    }

    /**
     * Same as above, but it collects heroes for which `canUseTurn` is true.
     */
    public final int collectDeadHeroes(BattleUnit2[] out) {
        int count = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            if (!(this.actors[i] instanceof StoreScreen2) || !this.actors[i].canUseTurn()) continue;
            out[count++] = this.actors[i];
        }
        return count;
    }

    /**
     * Collects enemies that are `isStatusActive` into `out` and returns the count.
     */
    public final int collectActiveEnemies(BattleUnit2[] out) {
        int count = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            if (!(this.actors[i] instanceof BattleUnit) || !this.actors[i].isStatusActive()) continue;
            out[count++] = this.actors[i];
        }
        return count;
    }

    /**
     * Collects enemies for which `canUseTurn` is true into `out` and returns the count.
     */
    public final int collectDeadEnemies(BattleUnit2[] out) {
        int count = 0;
        for (int i = 0; i < this.actorCount; ++i) {
            if (!(this.actors[i] instanceof BattleUnit) || !this.actors[i].canUseTurn()) continue;
            out[count++] = this.actors[i];
        }
        return count;
    }

    /**
     * Puts the effect in the first free slot of the 20 and silently drops it when every slot is in
     * use. The low 16 bits of `flags` choose the animation sequence whose frame length spreads the
     * motion from the start point to the end point.
     */
    public void addEffect(int animId, int startX, int startY, int endX, int endY, int flags) {
        int flagBits = flags & 65535;
        int slot = 0;
        while (slot < this.effects.length) {
            if (this.effects[slot] != null) {
                ++slot;
                continue;
            }
            Animation anim = Animation.get(animId);
            this.effects[slot] = EffectSprite.create(animId, anim);
            this.effects[slot].setPositionState(startX, startY, flags);
            // Integer division truncates the speed. For example, 100 pixels over 8 frames gives 12
            // per frame, so the sprite stops 4 pixels short.
            this.effects[slot].velX = (endX - startX) / anim.getFrameLength(flagBits);
            this.effects[slot].velY = (endY - startY) / anim.getFrameLength(flagBits);
            break;
        }
    }

    /**
     * Frees the slot of each sprite whose animation has ended so that `addEffect` can reuse it.
     */
    private void removeDoneEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] == null || !this.effects[i].animEnded) continue;
            this.effects[i] = null;
        }
    }

    private void drawOverlayEffects(Graphics graphics, int offset) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] == null) continue;
            this.effects[i].draw(graphics, 0, 0, offset);
        }
    }

    private void moveEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i] == null) continue;
            this.effects[i].updateMotion();
        }
    }

    /**
     * Sets the battle parameters and starts closing the stripes. The scene itself is loaded from
     * paint once the screen is covered.
     */
    public final void startTransition(int sceneId, int kind, boolean canFlee) {
        this.resetTransition();
        this.battleMap = sceneId;
        this.mapKind = kind;
        this.canFlee = canFlee;
        StoreScreen2.resetMenuIndex();
    }

    /**
     * `transitionType` is set to 0 just before the switch, so the stripe effect is always the one
     * reset.
     */
    private final void resetTransition() {
        this.state = 9;
        this.readyFlag = false;
        this.transitionType = 0;
        switch (this.transitionType) {
            case 0: {
                this.resetStripeStep();
                break;
            }
            default:
                break;
        }
    }

    private final void drawTransition(Graphics graphics) {
        switch (this.transitionType) {
            case 0: {
                this.stepStripesIn(graphics);
                break;
            }
            default:
                break;
        }
    }

    private final void updateEndStripes(Graphics graphics) {
        this.renderFrame(graphics);
        switch (this.transitionType) {
            case 0: {
                this.stepStripesOut(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws eleven stripes centred at x = 12, 36, ..., 252, each `2 * stripeStep` wide. At step 12
     * they are 24 wide and touch, covering x 0 to 264 and so the whole 240-pixel screen.
     */
    private final void drawStripes(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        for (int x = 12; x <= 252; x += 24) {
            graphics.fillRect(x - this.stripeStep, 0, this.stripeStep << 1, 320);
        }
    }

    private final void resetStripeStep() {
        this.stripeStep = 0;
    }

    /**
     * Steps 1 to 12 are drawn on twelve frames. On the thirteenth frame the step is held at 12 and
     * `readyFlag` is set, so paint loads the scene that same frame.
     */
    private final void stepStripesIn(Graphics graphics) {
        ++this.stripeStep;
        if (this.stripeStep > 12) {
            this.stripeStep = 12;
            this.readyFlag = true;
        }
        this.drawStripes(graphics);
    }

    /**
     * Opens the stripes from 12 down to 0. On the frame the step would go below 0, it stays at 0
     * and `finishScene` runs.
     */
    private final void stepStripesOut(Graphics graphics) {
        --this.stripeStep;
        if (this.stripeStep < 0) {
            this.stripeStep = 0;
            this.finishScene();
        }
        this.drawStripes(graphics);
    }

    /**
     * `resetRender` clears `actorCount` before heroes and then enemies are appended.
     * `copyDrawOrder` runs before the priority sort, so `sortedActors` keeps the load order until
     * `requestSort` makes the first Y sort run.
     */
    private final void loadScene(int sceneId, int kind, boolean canFlee) {
        this.loadSceneData(sceneId, kind);
        this.resetRender();
        this.loadHeroes(canFlee);
        this.loadEnemies();
        this.copyDrawOrder();
        this.sortActorsByPriority();
        this.initCamera();
        this.stopShake();
        this.enterLoading();
        System.gc();
    }

    private final void enterLoading() {
        this.state = 10;
    }

    /**
     * Feeds the battle script into the script manager. A running script at index 0, or a trigger
     * that fires, moves to state 7; otherwise it waits in state 8, which will test the triggers.
     * Keys are cleared and the music for the scene is started in both cases.
     */
    private final void finishScene() {
        ScriptManager sm = ScriptManager.getScriptManager();
        sm.handleEvent(this.battleScript);
        if (sm.isScriptRunning()) {
            if (sm.getScript().getIndex() == 0) {
                this.enterFinish();
            } else {
                this.enterWaitPhase();
            }
        } else {
            if (this.advanceTrigger()) {
                this.enterFinish();
            } else {
                this.enterWaitPhase();
            }
        }
        this.clearKeys();
        RandomUtil.reset();
        RandomUtil.playMusic(this.sceneMode, -1);
    }

    /**
     * Clears the renderer cache and hides both sides' marks on the shared effect scene.
     */
    public void initCamera() {
        this.renderer.resetCache();
        effectManager.setLeftMarksShown(false);
        effectManager.setRightMarksShown(false);
    }

    private final void clearKeys() {
        this.gameCore.clearKeys();
    }

    /**
     * Stable insertion sort on descending `getKind`. In `createInstance` it does nothing, because
     * `actorCount` is still 0 there.
     */
    private final void sortActorsByPriority() {
        for (int i = 1; i < this.actorCount; ++i) {
            BattleUnit2 unit = this.actors[i];
            int j = i;
            while (j > 0 && this.actors[j - 1].getKind() < unit.getKind()) {
                this.actors[j] = this.actors[j - 1];
                --j;
            }
            this.actors[j] = unit;
        }
    }

    private final void resetRender() {
        this.clearEndCheck();
        this.unlockTurn();
        this.requestSort();
        this.actorCount = 0;
        this.isBusy = false;
    }

    /**
     * Hero slots are filled in the order the cleared flags are set. Each hero gets the flag index,
     * its slot number and `canFlee`; its sprite id is its position in `actors`, and it is added to
     * the panel.
     */
    private final void loadHeroes(boolean canFlee) {
        boolean[] cleared = SaveState.getInstance().getCleared();
        int length = cleared.length;
        int index = 0;
        for (int i = 0; i < length; i++) {
            if (cleared[i]) {
                heroes[index].load(i, index, canFlee);
                heroes[index].setSpriteId(actorCount);
                actors[actorCount++] = heroes[index];
                panel.addUnit(heroes[index]);
                ++index;
            }
        }
    }

    /**
     * Each of the first `getSlotCount` enemies is loaded by slot and appended after the heroes, so
     * the slot count must not exceed the three enemy objects.
     */
    private final void loadEnemies() {
        GameConfig2 config = GameConfig2.getGameConfig();
        this.sceneMode = 6;
        int index = 0;
        int slotCount = config.getSlotCount();
        for (int i = 0; i < slotCount; ++i) {
            this.enemies[i].load(i);
            this.enemies[i].setSpriteId(this.actorCount);
            this.actors[this.actorCount++] = this.enemies[i];
            this.panel.addEnemy(this.enemies[index++]);
            if (!this.enemies[i].hasSpecialKind()) continue;
            this.sceneMode = 7;
        }
    }

    /**
     * Copies only the units loaded this time.
     */
    private final void copyDrawOrder() {
        System.arraycopy(this.actors, 0, this.sortedActors, 0, this.actorCount);
    }

    /**
     * Unloads the three heroes and releases the three enemies, then drops every unit, effect and
     * object reference and the renderer, so the next battle goes back through `loadSceneFile`.
     */
    public void releaseBattle() {
        int i;
        for (i = 0; i < 3; ++i) {
            this.heroes[i].unload();
        }
        for (i = 0; i < 3; ++i) {
            this.enemies[i].release();
        }
        this.panel.reset();
        for (i = 0; i < this.actors.length; ++i) {
            this.actors[i] = null;
        }
        if (this.battleTriggers != null) {
            // the array belongs to the scene's StageData (WanderActor/WorldScript hand it in): drop the reference only
            this.battleTriggers = null;
        }
        for (i = 0; i < this.effects.length; ++i) {
            this.effects[i] = null;
        }
        for (i = 0; i < this.sortedActors.length; ++i) {
            this.sortedActors[i] = null;
        }
        this.releaseCamera();
        for (i = 0; i < this.objectGrid.length; ++i) {
            if (this.objectGrid[i] == null) continue;
            for (int j = 0; j < this.objectGrid[i].length; ++j) {
                this.objectGrid[i][j] = null;
            }
            this.objectGrid[i] = null;
        }
        if (messageBox != null) {
            messageBox = null;
        }
        System.gc();
    }

    /**
     * Leaves `renderer` null so that `loadSceneData` loads a new map next time.
     */
    public final void releaseCamera() {
        if (this.renderer != null) {
            this.renderer.releaseResources();
            this.renderer = null;
        }
    }

    public final GameState getGameCore() {
        return this.gameCore;
    }

    public final EffectScene getEffects() {
        return effectManager;
    }

    private final boolean isEffectsIdle() {
        return !effectManager.isRunning();
    }

    private final void stopEffects() {
        effectManager.update();
    }

    private final void renderEffectsLayer(Graphics graphics) {
        effectManager.paint(graphics);
    }

    private final void renderEffectsBack(Graphics graphics) {
        effectManager.paintHud(graphics);
    }

    public static final GameWorld getInstance() {
        if (instance == null) {
            instance = GameWorld.createInstance();
        }
        return instance;
    }

    /**
     * Kind 1 sets `lossGoesOn`. A renderer already showing this scene code and kind is kept with a
     * reset cache and no file is read; any other renderer is freed before the scene file is
     * loaded.
     */
    private final void loadSceneData(int sceneCode, int kind) {
        if (kind == 1) {
            this.lossGoesOn = true;
        } else {
            this.lossGoesOn = false;
        }
        this.panel = BattlePanel.getInstance();
        if (this.renderer != null) {
            if (this.renderer.isCurrentLayer(sceneCode, kind)) {
                this.renderer.resetCache();
                return;
            }
            this.renderer.releaseResources();
            this.renderer = null;
        }
        loadSceneFile(sceneCode);
    }

    /**
     * Builds the fixed pools once: three heroes, three enemies, six turn and draw slots and 20
     * effect slots. These fixed sizes bound every later load.
     */
    private static GameWorld createInstance() {
        GameWorld world = new GameWorld();
        world.gameCore = GameState.getInstance();
        world.battleScript = new HostScript(GameState.getBufferGraphics(), world);
        world.heroes = new StoreScreen2[3];
        for (int i = 0; i < 3; ++i) {
            world.heroes[i] = new StoreScreen2(world);
        }
        world.enemies = new BattleUnit[3];
        for (int i = 0; i < 3; ++i) {
            world.enemies[i] = new BattleUnit(world);
        }
        world.actors = new BattleUnit2[6];
        world.sortedActors = new BattleUnit2[6];
        world.effects = new EffectSprite[20];
        world.sortActorsByPriority();
        return world;
    }

    private GameWorld() {
    }

    /**
     * Waits 3 frames before `updateAfterWait` checks the triggers.
     */
    private final void enterWaitPhase() {
        this.state = 8;
        this.turnTimer = 3;
    }

    /**
     * Decrements before comparing. Starting from 3, the third call returns true, and a timer
     * already at 0 fires on the next call.
     */
    private final boolean tickWaitTimer() {
        return --this.turnTimer <= 0;
    }

    /**
     * After the wait, a trigger that fires hands control to its script in state 7. Otherwise a new
     * round starts, unless the battle is already in state 0.
     */
    private final void updateAfterWait() {
        this.prepareActors();
        if (this.tickWaitTimer()) {
            if (!this.advanceTrigger()) {
                if (this.state != 0) {
                    this.resetCurrent();
                }
            } else {
                this.enterFinish();
            }
        }
    }

    /**
     * Pauses 6 frames between two units in the `finishTurn` pass.
     */
    private final void enterRewardWaitStart() {
        this.state = 11;
        this.turnTimer = 6;
    }

    private final void updateRewardWait() {
        this.prepareActors();
        if (this.tickWaitTimer()) {
            this.enterSelectionStart();
        }
    }

    /**
     * Returns to state 1 and continues the pass after the current unit.
     */
    private final void enterSelectionStart() {
        this.state = 1;
        this.startActorTurn2();
    }

    /**
     * Jumps straight to the 10-frame pre-victory wait after reinitialising the data manager and
     * restarting each loaded enemy's attack.
     */
    public void restartBattle() {
        this.gameCore.mode = 2;
        this.enterTurnWait();
        DataManager.initialize();
        for (int i = 0; i < GameConfig2.getGameConfig().getSlotCount(); ++i) {
            this.enemies[i].startAttackAgain();
        }
        StoreScreen2.clearDialog();
    }

    /**
     * Returns the HP of the first enemy, among the first `getSlotCount` slots, whose engine id is
     * one of the listed values, or -1 when none matches. The result feeds the trigger conditions.
     */
    public int findSpecialHp() {
        int i = 0;
        while (true) {
            if (i >= GameConfig2.getGameConfig().getSlotCount()) {
                return -1;
            }
            switch (this.enemies[i].engine.getId()) {
                case 30:
                case 32:
                case 33:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 60: {
                    return this.enemies[i].hp;
                }
            }
            ++i;
        }
    }

    /**
     * Looks through the whole enemy array, skipping units without an engine, and returns the max
     * HP of the first listed id, or -1 when none matches.
     */
    public int findSpecialMaxHp() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].engine == null) continue;
            switch (this.enemies[i].engine.getId()) {
                case 30:
                case 32:
                case 33:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 60: {
                    return this.enemies[i].maxHp;
                }
            }
        }
        return -1;
    }

    public void setTriggerIndex(int index) {
        this.triggerIndex = index;
    }

    /**
     * Needs `battleTriggers` to be non-null with `triggerIndex` in range. The current condition is
     * tested against the special enemy's HP and max HP.
     */
    public boolean checkTrigger() {
        if (this.battleTriggers[this.triggerIndex].checkWithFactor(this.findSpecialHp(), this.findSpecialMaxHp())) {
            return true;
        }
        return false;
    }

    public void runTriggerScripts() {
        ScriptReader[] scripts = this.battleTriggers[this.triggerIndex].getScripts();
        if (scripts != null) {
            ScriptManager.getScriptManager().startScript(scripts, this.battleScript);
        }
    }

    /**
     * Returns true only when the current trigger fired. With two triggers, for example, index 0
     * firing moves the index to 1; index 1 firing then drops the array, so later calls return
     * false and reset the index to 0.
     */
    public boolean advanceTrigger() {
        if (this.battleTriggers == null || this.battleTriggers.length == 0) {
            this.triggerIndex = 0;
            return false;
        }
        if (!this.checkTrigger()) {
            return false;
        }
        this.runTriggerScripts();
        if (this.triggerIndex < this.battleTriggers.length - 1) {
            ++this.triggerIndex;
            return true;
        }
        if (this.triggerIndex == this.battleTriggers.length - 1) {
            this.battleTriggers = null;
            return true;
        }
        return false;
    }

    /**
     * Shows `text` as a timed message with the value 10 and keeps it in `messageBox`.
     */
    public final void onText(String text) {
        messageBox = Dialog.getInstance(this);
        messageBox.showTimedMessage(text, 10);
    }

    public final void showFormattedMessage(int faceId, String head, String body, int variant, int value) {
        messageBox = Dialog.getInstance(this);
        messageBox.showDialog(faceId, head, body, variant, value);
    }

    public final int getResult() {
        return this.result;
    }

    /**
     * Clears pending keys first so that the key press that led here is not taken as a choice in
     * the new three-line dialog.
     */
    public final void onLink(String title, String body, String footer) {
        GameState.getInstance().clearKeys();
        messageBox = Dialog.getInstance(this);
        String[] lines = new String[]{title, body, footer};
        messageBox.showOptions(lines);
    }

    public final boolean hasNoDialog() {
        return messageBox == null;
    }

    /**
     * Linear search of the loaded units. It returns null when no unit has that id.
     */
    public final BattleUnit2 findActorById(int unitId) {
        for (int i = 0; i < this.actorCount; ++i) {
            if (this.actors[i].unitId != unitId) continue;
            return this.actors[i];
        }
        return null;
    }

    private final void enterFinish() {
        this.state = 7;
    }

    /**
     * Ticks the script each frame. Once it stops, a new round begins from the first actor.
     */
    public void releaseScriptAndWait() {
        this.prepareActors();
        ScriptManager sm = ScriptManager.getScriptManager();
        sm.tickScript();
        if (!sm.isScriptRunning()) {
            this.resetCurrent();
            this.requestResume();
        }
    }

    /**
     * The scene code splits into a file number and a part, so code 123 opens `/res/scene12.bin`
     * with part 3.
     */
    private void loadSceneFile(int sceneCode) {
        int sceneNo = sceneCode / 10;
        int part = sceneCode % 10;
        /**
		 * 开启scene#.bin文件
		 */
        inputStream = DataReader.openResource(new StringBuffer().append("/res/scene").append(sceneNo).append(".bin").toString(), part);
        sceneId = sceneCode;
        try {
            cellSize = DataReader.readInt(inputStream);
            blockSize = DataReader.readInt(inputStream);
            DataReader.skipHeader(inputStream);
            // One byte and one short are read only to move past them in the stream.
            inputStream.read();
            DataReader.readShort(inputStream);
            // Overwrites the scene code stored in `battleMap` with the map layer used by
            // `initCameraLayer`.
            this.battleMap = DataReader.readShort(inputStream) + 40;
            this.initCameraLayer();
            this.loadCells();
            this.loadTriggers();
            this.createPools();
            this.spawnCellObjects();
        }
        catch (Exception e1) {
            // Errors are printed and not rethrown, so loading stops at the step that failed.
            e1.printStackTrace();
        }
    }

    /**
     * The camera positions hold 10 fraction bits. For example, with X = 100 px, Y = 50 px,
     * `blockSize` 32, `cellSize` 64 and a 640-pixel-wide map, the index is (50 / 32) * (640 / 64)
     * + 100 / 64 = 1 * 10 + 1 = 11. Each object of that cell is spawned and the index is recorded
     * as `currentCell`.
     */
    public void spawnCellObjects() {
        int cx = cameraX >> 10;
        int index = ((cameraY >> 10) / blockSize) * (this.renderer.getPixelWidth() / cellSize) + cx / cellSize;
        for (int i = 0; this.cellObjects[index] != null && i < this.cellObjects[index].length; ++i) {
            this.spawnObject(-1, this.cellObjects[index][i]);
        }
        this.currentCell = index;
    }

    /**
     * Creates a 240x320 view and sets the offset so the view is centred horizontally and aligned
     * to the bottom of the map. For example, a 480x400 map gives the offset (120, 80).
     */
    private void initCameraLayer() {
        this.renderer = new TileMapLayer(240, 320);
        this.renderer.setMirrored(false);
        this.renderer.setKeepCache(true);
        this.renderer.setLayer(this.battleMap);
        int width = this.renderer.getPixelWidth();
        int height = this.renderer.getPixelHeight();
        this.renderer.setOffset(width - 240 >> 1, height - 320);
    }

    /**
     * With a negative `layer`, the object's stage data is looked up by id and supplies the layer,
     * and an unknown id returns null. With an explicit layer, no stage data is looked up.
     */
    public EffectSprite spawnObject(int layer, int objectId) {
        EffectSprite sprite = null;
        StageData stage = null;
        EffectSprite[][] grid = this.objectGrid;
        if (layer < 0) {
            stage = this.findTriggerById(objectId);
            if (stage == null) {
                return null;
            }
            layer = stage.getVariant();
        }
        int length = grid[layer].length;
        int i;
        // find the first inactive slot in this layer
        for (i = 0; i < length; ++i) {
            sprite = grid[layer][i];
            if (!sprite.active) {
                break;
            }
        }
        // Returns null when every slot in the layer is active or `objectId` is negative. Otherwise
        // the chosen sprite is marked active, and it is registered with the renderer only when the
        // layer has a pool.
        if (i < length && objectId >= 0) {
            sprite.loadFrom(stage);
            sprite.slotId = objectId;
            sprite.active = true;
            if (this.hasPool(layer)) {
                this.renderer.registerObject(sprite);
            }
            return sprite;
        }
        return null;
    }
}
