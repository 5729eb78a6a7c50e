/*
 * Drives a hero's turn in battle: it takes command menu input, walks the menu stages, picks
 * targets and draws the cursors, and it can lay a shop screen over the command view. Menu stages
 * are kept in `stage` (0 skill list, 2 command dialog, 3 item list, 4 target choice, -1 before
 * any) and pushed on `stateStack`, so the back key in `handleBack` pops to the prior stage, and
 * popping -1 rewinds the turn. `onTurnUpdate` routes key input by stage, while `MenuScreen`
 * reports picks through the `onChoice` and `onDismiss` callbacks. Once `hideSprites` is set, the
 * last command (`pendingAction`, `subMode`, `selectedSkill`, `selectedItem`, `savedSelection`) is
 * replayed with no input. Hero stats are read from the save unit in `load`, and hp, mp and rage
 * are written back as they change.
 */
package com.obvilio.game;

import com.obvilio.db.ActorData;
import com.obvilio.db.DataManager;
import com.obvilio.db.ItemData;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.other.ShopItemMenu;
import com.obvilio.other.ShopScreen;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

public class StoreScreen2 extends BattleUnit2 implements Listener {
    GameState controller;
    /**
     * Holds the stages to return to. Each push saves the stage being left, so the depth grows by
     * one for each menu level entered.
     */
    private IntStack stateStack = new IntStack(4);
    public Hero stageData;
    private boolean canFlee;
    private int pendingAction;
    private int subMode;
    private int selectedSkill;
    private int selectedItem;
    private int savedSelection;
    private boolean paused;
    /**
     * Static, so this auto-repeat flag, `menuIndex`, `dialog` and `shop` are shared by every hero
     * unit.
     */
    private static boolean hideSprites;
    private int stage;
    private static int menuIndex;
    static MenuScreen dialog;
    // 战斗中的药店：金钱商店的药品列表，画在当前英雄的指令界面上
    private static ShopScreen shop;

    // 指令菜单"更多"里的"药店"：战斗停在指令选择，关掉菜单，打开药品商店
    public static void open() {
        // Mode 2 is the value `drawOverlay` watches: when the shop leaves it, the overlay is
        // dropped and mode 2 is set again.
        GameState.getInstance().mode = 2;
        clearDialog();
        shop = new ShopScreen(new ShopItemMenu());
        shop.setTitle(2);
    }

    /**
     * Resets the unit to a fresh, full state: it refreshes the save data, then fills hp and mp to
     * their maxima and shows frame 0.
     */
    public void enterStage() {
        this.state = 0;
        this.stageData.refresh();
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        setAnimationId(getFrame(0));
    }

    private final void pause() {
        this.paused = true;
    }

    private final void resume() {
        this.paused = false;
    }

    protected final void collectFoes() {
        this.unitCount = this.world.collectDeadEnemies(this.units);
    }

    protected final void collectAllies() {
        this.unitCount = this.world.collectActiveHeroes(this.units);
    }

    /**
     * Runs when a timed status ends and puts the affected value back to its base stat: index 9 for
     * attack, 3 for kind and 5 for speed. Status 0 ends the turn only while the unit is alive.
     */
    protected final void onStatusEnd(int i) {
        int[] values = this.stageData.getStats();
        switch (i) {
            case 0:
                if (!isDead()) {
                    endTurn();
                    break;
                }
                break;
            case 3:
                this.attackMod = values[9];
                break;
            case 4:
                this.kind = values[3];
                break;
            case 5:
                this.speedMod = values[5];
                break;
        }
    }

    public StoreScreen2(GameWorld world) {
        super(world);
        this.selectedSkill = 0;
        this.selectedItem = 0;
        this.controller = world.getGameCore();
    }

    /**
     * Input is ignored while the shop overlay is open, so keys go only to the shop.
     */
    protected void onTurnUpdate() {
        if (shop != null) {
            return;
        }
        switch (this.stage) {
            case 2:
                handleMenuResult();
                return;
            case 4:
                handleSelection();
                return;
            default:
                return;
        }
    }

    /**
     * Runs in stage 2. In repeat mode it replays the last command at once. Confirm runs the
     * highlighted entry (index 2 opens a three-entry submenu) and stores it in `pendingAction` for
     * later repeats. Any other key only moves the highlight: key 1 selects entry 0, key 3 entry 1,
     * key 7 entry 2 and key 5 entry 3.
     */
    private final void handleMenuResult() {
        if (isHideSprites()) {
            handlePendingAction();
            return;
        }
        GameState core = GameState.getInstance();
        if (core.isConfirmPressed()) {
            if (menuIndex == 2) {
                dialog = MenuScreen.getInstance(this);
                dialog.openMenu(new String[]{GameConfig.paramC, GameConfig.paramAy, "\u836f\u5e97"}, 120, 120, new int[]{2, 4}, true);
            } else {
                dispatchAction(menuIndex);
            }
            this.pendingAction = menuIndex;
            core.clearKeys();
        } else if (core.isBackPressed()) {
            handleBack();
            this.world.requestResume();
            core.clearKeys();
        } else {
            int choice = core.getKey();
            core.clearKeys();
            switch (choice) {
                // Key 0 replays the last command and turns repeat mode on for the turns that
                // follow.
                case 0:
                    handlePendingAction();
                    setHideSprites(true);
                    break;
                case 1:
                    setMenuIndex(0);
                    break;
                case 3:
                    setMenuIndex(1);
                    break;
                case 5:
                    setMenuIndex(3);
                    break;
                case 7:
                    setMenuIndex(2);
                    break;
            }
            return;
        }
    }

    public void setMenuIndex(int i) {
        menuIndex = i;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public static void resetMenuIndex() {
        menuIndex = 0;
    }

    /**
     * Runs in stage 4 and steps through the target rows. In repeat mode it takes the row confirmed
     * last time and commits at once. Key 4 commits the current row and remembers it in
     * `savedSelection`.
     */
    private final void handleSelection() {
        if (hideSprites) {
            this.currentRow = this.savedSelection;
            clearSlotFlags();
            onHitEnd();
            return;
        }
        if (this.controller.isBackPressed()) {
            clearSlotFlags();
            handleBack();
            this.controller.clearKeys();
            return;
        }
        switch (this.controller.getKey()) {
            case 1:
            case 3:
                clearSlotFlags();
                prevSlot();
                break;
            case 4:
                clearSlotFlags();
                onHitEnd();
                this.savedSelection = this.currentRow;
                break;
            case 5:
            case 7:
                clearSlotFlags();
                nextSlot();
                break;
        }
        this.controller.clearKeys();
    }

    /**
     * Clears the highlight flag on the current row before the row changes, since `paintSlots` sets
     * it again every frame. Rows hold at most 3 units, packed from the front, so the first null
     * ends the row.
     */
    public void clearSlotFlags() {
        BattleUnit2[] currentSlots = this.slotGrid[this.currentRow];
        for (int i = 0; i < 3; i++) {
            if (currentSlots[i] == null) {
                return;
            }
            currentSlots[i].flagSet = false;
        }
    }

    /**
     * Wraps around: with `rowCount` 3, stepping from row 2 goes back to row 0.
     */
    private final void nextSlot() {
        this.currentRow++;
        if (this.currentRow > this.rowCount - 1) {
            this.currentRow = 0;
        }
    }

    /**
     * Wraps the other way: stepping back from row 0 goes to row `rowCount - 1`.
     */
    private final void prevSlot() {
        this.currentRow--;
        if (this.currentRow < 0) {
            this.currentRow = this.rowCount - 1;
        }
    }

    /**
     * Starts a turn: it pauses the unit and empties the stack. With `stage` at -1, pushing stage 2
     * leaves -1 at the bottom, so backing out of the command dialog reaches `exitStage`.
     */
    protected void onTurnStart() {
        pause();
        clearStates();
        resetAndRefresh();
        pushState(2);
    }

    public final void resetAndRefresh() {
        this.stage = -1;
        checkAutoSelect();
    }

    /**
     * Saves the current stage before entering the new one. Entering a stage that is not listed
     * still pushes, but nothing else changes.
     */
    private final void pushState(int i) {
        pushCurrentState();
        switch (i) {
            case 0:
                enterBaseState();
                return;
            case 2:
                enterDialogState();
                return;
            case 3:
                enterListState();
                return;
            case 4:
                enterTargetState();
                return;
            default:
                return;
        }
    }

    /**
     * Goes back to the stage that was saved. Going back into the item list first returns the item
     * that `selectItem` took out of the inventory. Popping -1 leaves the turn, and a defending
     * unit first ends its defend status.
     */
    private final void handleBack() {
        switch (popState()) {
            case -1:
                if (isDefending()) {
                    checkAutoSelect();
                }
                exitStage();
                return;
            case 0:
                enterBaseState();
                return;
            case 2:
                enterDialogState();
                return;
            case 3:
                returnItem();
                enterListState();
                return;
            case 4:
                enterTargetState();
                return;
            default:
                return;
        }
    }

    private final void returnItem() {
        SaveState.getInstance().addItem(actionParams[16]);
    }

    private final void exitStage() {
        resume();
        this.world.rewindTurn();
    }

    /**
     * When the world is busy, re-entering the dialog ends the turn straight away.
     */
    private final void enterDialogState() {
        this.stage = 2;
        if (this.world.isBusy) {
            onHitEnd();
        }
    }

    private final void enterListState() {
        this.stage = 3;
        showItemList();
    }

    private final void enterBaseState() {
        this.stage = 0;
        showSkillList();
    }

    private final void enterTargetState() {
        this.stage = 4;
        resetRow();
    }

    /**
     * Moves the sprite 10 pixels right and 10 down (1024 units per pixel) for 8 ticks. When not
     * defending, a roll from `nextInt(100)` that falls below `baseAttack` applies the stored
     * action parameters.
     */
    public void startDefend() {
        super.startDefend();
        setAnimationId(getFrame(10));
        this.turnTimer = 8;
        this.posX += 10240;
        this.posY += 10240;
        if (!isDefending() && RandomUtil.nextInt(100, true) < this.baseAttack) {
            applyActionParams();
        }
    }

    /**
     * When flag 17 is set, the scene pauses and effect 97 plays 12.5 pixels right of and above the
     * origin. The turn timer is then set to the length of that effect's first frame.
     */
    public void onAttackReady() {
        actionParams[2] = 1;
        if (actionParams[17] == 1) {
            this.world.pauseScene();
            this.turnTimer = Animation.load(97, 2).getFrameLength(0);
            setAnimationId(getFrame(6));
            this.world.addEffect(97, getOriginX() + 12800, getPosYValue() - 12800, getOriginX() + 12800, getPosYValue() - 12800, 0);
            this.turnTimer = Animation.get(97).getFrameLength(0);
            return;
        }
        this.turnTimer = 1;
        setAnimationId(getFrame(6));
    }

    /**
     * A unit that is not defending plays frame 1 and moves right at 2048 units (2 pixels) per
     * tick. Both paths wait 4 ticks and enter state 4.
     */
    public void onRemoveFinish() {
        if (isDefending()) {
            this.turnTimer = 4;
        } else {
            setAnimationId(getFrame(1));
            this.turnTimer = 4;
            this.velX = 2048;
        }
        this.state = 4;
    }

    public void onChoice(int i) {
        clearDialog();
        dispatchAction(i);
    }

    /**
     * Closing a menu counts as a back step, and it also clears the repeat command so that later
     * repeats fall back to command 0.
     */
    public void onDismiss() {
        clearDialog();
        handleBack();
        this.pendingAction = 0;
        this.world.requestResume();
    }

    public static final void clearDialog() {
        dialog = null;
    }

    private final void dispatchAction(int i) {
        switch (this.stage) {
            case 0:
                selectSkill(i);
                return;
            case 2:
                handleSubAction(i);
                return;
            case 3:
                selectItem(i);
                return;
            default:
                return;
        }
    }

    /**
     * Command 0 goes straight to target choice. Commands 2 and 4 store `subMode`, so a repeated
     * command 2 knows whether it was defend or flee.
     */
    private final void handleSubAction(int i) {
        switch (i) {
            case 0:
                saveActionParams();
                refreshView();
                return;
            case 1:
                openSkills();
                return;
            case 2:
                this.subMode = 2;
                defend();
                return;
            case 3:
                openItems();
                return;
            case 4:
                this.subMode = 4;
                flee();
                return;
            default:
                return;
        }
    }

    public final void defend() {
        startDefending();
        onHitEnd();
    }

    private final void flee() {
        chooseFlee();
        this.world.state = 1;
        finishTurn();
    }

    protected void onHitEnd() {
        resume();
        super.onHitEnd();
    }

    /**
     * With no battle items the dialog is entered again without a push, so the stack stays the
     * same.
     */
    private final void openItems() {
        if (SaveState.getInstance().countBattleItems() > 0) {
            pushState(3);
        } else {
            enterDialogState();
        }
    }

    private final void openSkills() {
        if (isNotSealed()) {
            pushState(0);
        } else {
            enterDialogState();
        }
    }

    private final void selectSkill(int i) {
        this.stageData.getCandidates();
        int index = i;
        this.selectedSkill = index;
        loadSkill(index, this.stageData.getLevel());
        refreshView();
    }

    /**
     * The item leaves the inventory here, before a target is picked. `returnItem` puts it back if
     * the player backs out or the action does not go through.
     */
    private final void selectItem(int i) {
        SaveState sav = SaveState.getInstance();
        sav.getItemPairs();
        int itemId = i;
        this.selectedItem = itemId;
        loadItem(itemId);
        sav.removeItem(itemId);
        refreshView();
    }

    /**
     * Fills the target rows and then enters stage 4. The push records the stage the pick came
     * from, so going back returns to that list.
     */
    private final void refreshView() {
        collectTargets();
        countRows();
        pushState(4);
    }

    /**
     * `actionParams[1]` picks the side and the fill order: 1 and 2 for allies, 3 and 4 for foes,
     * with the odd values appending and the even values sorting. Any other value leaves the rows
     * as they are.
     */
    private final void collectTargets() {
        switch (actionParams[1]) {
            case 1:
                collectAllies();
                refillSlotsAppend();
                return;
            case 2:
                collectAllies();
                refillSlotsSorted();
                return;
            case 3:
                collectFoes();
                refillSlotsAppend();
                return;
            case 4:
                collectFoes();
                refillSlotsSorted();
                return;
            default:
                return;
        }
    }

    /**
     * Only the ids and the enabled flags reach the catalog. The names and descriptions filled in
     * below are never passed on.
     */
    private final void showSkillList() {
        DataManager dm = DataManager.getInstance();
        int[] ids = this.stageData.getCandidates();
        int size = ids.length;
        String[] names = new String[size];
        String[] displays = new String[size];
        int[] counts = new int[size];
        int[] disabled = new int[size];
        for (int i = 0; i < size; i++) {
            ActorData unit = dm.getActor(ids[i]);
            names[i] = unit.getName();
            displays[i] = unit.getDescription();
            disabled[i] = getStatus(unit);
        }
        dialog = MenuScreen.getInstance(this);
        dialog.initLayout();
        dialog.openCatalog(ids, disabled);
    }

    /**
     * Gives -1 when any cost can't be paid, and 1 otherwise. For example, with mp 5 and an mp cost
     * of 8 the result is -1, even if rage and gold are enough.
     */
    public int getStatus(ActorData actorData) {
        return (this.mp < actorData.getMpCost() || this.rage < actorData.getRageCost() || SaveState.getInstance().getGold() < actorData.getGoldCost()) ? -1 : 1;
    }

    /**
     * Lists only items whose subtype is not 0. `countBattleItems` must equal the number of those
     * items, because it sets the size of the arrays that `k` fills.
     */
    private final void showItemList() {
        SaveState sav = SaveState.getInstance();
        byte[][] pairs = sav.getItemPairs();
        int freeSlots = sav.countBattleItems();
        DataManager dm = DataManager.getInstance();
        String[] names = new String[freeSlots];
        String[] descs = new String[freeSlots];
        int[] statuses = new int[freeSlots];
        int[] itemIds = new int[freeSlots];
        int[] counts = new int[freeSlots];
        int k = 0;
        for (int i = 0; i < sav.itemPairCount(); i++) {
            ItemData item = dm.getItem(pairs[i][0]);
            if (item.getSubType() != 0) {
                itemIds[k] = pairs[i][0];
                names[k] = item.getName().trim();
                descs[k] = item.getDescription().trim();
                counts[k++] = sav.getItemCount(pairs[i][0]);
            }
        }
        dialog = MenuScreen.getInstance(this);
        dialog.openItemList(itemIds, counts);
    }

    private final void clearStates() {
        this.stateStack.clear();
    }

    private final int popState() {
        return this.stateStack.pop();
    }

    private final void pushCurrentState() {
        this.stateStack.push(this.stage);
    }

    public void setAnimationId(int i) {
        setAnimation(i);
    }

    /**
     * Once the shop changes the mode away from 2, the overlay is closed on the next paint. In
     * stage 2 the cursor is drawn 70 pixels above the hero, 4 pixels further right for tier 0, and
     * it is hidden in repeat mode.
     */
    protected void drawOverlay(Graphics g) {
        if (shop != null) {
            shop.paint(g);
            if (this.controller.mode != 2) {
                // 商店按返回键离开：回到战斗的指令选择
                this.controller.mode = 2;
                shop = null;
            }
            return;
        }
        switch (this.stage) {
            case 0:
            case 3:
                paintDialog(g);
                return;
            case 2:
                int iconX = getPosX() >> 10;
                if (this.stageData.getTier() == 0) {
                    iconX += 4;
                }
                if (!hideSprites) {
                    RandomUtil.drawCursor(g, iconX, (getPosYValue() >> 10) - 70);
                }
                paintDialog(g);
                return;
            case 4:
                paintSlots(g);
                return;
            default:
                return;
        }
    }

    private final void paintDialog(Graphics g) {
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * Draws on layer 1 instead of the unit's own layer only when the engine id is 1 and save value
     * 0 is above 50.
     */
    protected void drawDeadAt(Graphics g, int x, int y) {
        if (this.engine.getId() != 1 || SaveState.getInstance().getValues()[0] <= 50) {
            this.engine.drawFrame(g, x, y, this.animationId, this.frameIndex, this.drawLayer);
        } else {
            this.engine.drawFrame(g, x, y, this.animationId, this.frameIndex, 1);
        }
    }

    /**
     * Marks each unit in the current row and draws a cursor 10 pixels above its panel. It stops at
     * the first empty slot.
     */
    private final void paintSlots(Graphics g) {
        BattleUnit2[] currentSlots = this.slotGrid[this.currentRow];
        for (int i = 0; i < 3; i++) {
            if (currentSlots[i] != null) {
                currentSlots[i].flagSet = true;
                if (!hideSprites) {
                    RandomUtil.drawCursor(g, currentSlots[i].getPosX() >> 10, currentSlots[i].getPanelY() - 10);
                }
            } else {
                return;
            }
        }
    }

    protected boolean isSpecialReady() {
        return true;
    }

    protected void onReset() {
        checkHints();
    }

    /**
     * A defending unit has its first status timer cleared and its turn ended.
     */
    public void checkAutoSelect() {
        if (isDefending()) {
            statusTimers[0] = 0;
            endTurn();
        }
    }

    protected int getExpReward() {
        return 0;
    }

    protected int[] getDropIds() {
        return null;
    }

    protected int getGoldReward() {
        return 0;
    }

    protected boolean isSelectable() {
        return !isDead();
    }

    /**
     * Writes the battle values back before experience is added. A dead unit gets nothing and
     * returns null.
     */
    protected String[][] gainExp(int exp) {
        checkHints();
        syncHeroStats();
        if (!isDead()) {
            return this.stageData.gainExp(exp);
        }
        return null;
    }

    /**
     * Action kind 3 uses an item, so that item is put back into the inventory.
     */
    private final void checkHints() {
        if (actionParams[0] == 3) {
            returnItem();
        }
    }

    private final void syncHeroStats() {
        this.stageData.setHp(this.hp);
        this.stageData.setMp(this.mp);
        // Rage is stored in the save unit's gold field, and `load` reads it back from there.
        this.stageData.setGold(this.rage);
    }

    protected void addHp(int amount) {
        super.addHp(amount);
        this.stageData.setHp(this.hp);
    }

    /**
     * These fixed-point offsets are in 1024ths of a pixel: 6400 is 6.25 pixels, 12800 is 12.5,
     * 6144 is 6 and 25600 is 25.
     */
    protected int getTargetX() {
        return this.posX - 6400;
    }

    protected int getTargetY() {
        return this.posY - 12800;
    }

    protected int getOriginX() {
        return this.posX;
    }

    protected int getStartX() {
        return this.posX + 6144;
    }

    protected int getStartY() {
        return this.posY + 6144;
    }

    protected int getExitX() {
        return this.posX + 25600;
    }

    protected int getExitY() {
        return this.posY + 25600;
    }

    /**
     * Draws the seal and hold icons from left to right. Each one moves x by 1.5 part widths, so a
     * part width of 10 gives a step of 15.
     */
    protected void paintHeader(Graphics g, int px, int py) {
        int frameWidth = (Sprite.load(125, 1).partWidth(2) * 3) / 2;
        if (!isNotSealed()) {
            drawEffectAt(g, 3, px, py);
            px += frameWidth;
        }
        if (isHeld()) {
            drawEffectAt(g, 2, px, py);
            px += frameWidth;
        }
    }

    protected void onFled() {
        this.world.enterFled();
    }

    /**
     * Only battles that allow fleeing can succeed, and then only when `nextInt(10)` returns 0 or
     * 1.
     */
    public boolean fleeSucceeds() {
        if (this.canFlee) {
            return RandomUtil.nextInt(10, true) < 2;
        }
        return false;
    }

    public void runAway() {
        runOffScreen();
    }

    // 逃跑：向右下方跑出画面，3帧后由 updateFlee 判定成败
    private void runOffScreen() {
        // Each velocity is a third of the start coordinate. For example, posX 30720 gives a start
        // of 36864 and a velX of 12288.
        this.velX = getStartX() / 3;
        this.velY = getStartY() / 3;
        this.turnTimer = 3;
    }

    protected boolean isStatusActive() {
        return true;
    }

    protected void onRemove() {
        this.world.requestDefeatCheck();
    }

    protected int stealItem() {
        return -1;
    }

    /**
     * Builds the unit from the save entry. Stat indices: 4 max hp, 6 max mp, 5 speed, 7 power, 9
     * attack, 10 chance, 11 attack power, 12 base attack, 13 base defense, 15 defense, 3 kind.
     * Rage is capped at 100. The unit starts hidden and unpaused.
     */
    public void load(int id, int configIndex, boolean fleeAllowed) {
        this.stageData = SaveState.getInstance().getUnit(id);
        int tier = this.stageData.getTier();
        this.unitId = tier;
        this.engine = Animation.load(tier, 1);
        int[] stats = this.stageData.getStats();
        this.maxHp = stats[4];
        this.maxMp = stats[6];
        this.maxRage = 100;
        this.hp = this.stageData.getHp();
        this.mp = this.stageData.getMp();
        this.rage = this.stageData.getGold();
        this.speedMod = stats[5];
        this.powerScale = stats[7];
        this.attackMod = stats[9];
        this.chance = stats[10];
        this.baseDefense = stats[13];
        this.defense = stats[15];
        this.attackPower = stats[11];
        this.baseAttack = stats[12];
        this.kind = stats[3];
        int[] data = GameConfig2.getGameConfig().computeSlots(configIndex, this.world.battleMap);
        this.canFlee = fleeAllowed;
        initFromData(data);
        resetOffsets();
        resume();
        this.visible = false;
    }

    public final void unload() {
        this.stageData = null;
        this.engine = null;
    }

    boolean canTarget(int actionType) {
        return GameConfig2.getGameConfig().isRollBelow(actionType, false);
    }

    protected boolean hasNextTurn() {
        // True below 20% of max hp. With maxHp 250 the threshold is 50, so hp 49 returns true.
        return this.hp < (this.maxHp * 20) / 100;
    }

    protected int getElement() {
        return -5;
    }

    protected int getBaseDamage() {
        return this.stageData.getLevel();
    }

    public static void setHideSprites(boolean hide) {
        hideSprites = hide;
    }

    public static boolean isHideSprites() {
        return hideSprites;
    }

    private int canCastSkill(int skillId) {
        return getStatus(DataManager.getInstance().getActor(skillId));
    }

    private boolean hasItem(int itemId) {
        return SaveState.getInstance().getItemCount(itemId) > 0;
    }

    /**
     * Replays the last command. A skill is cast again only if it is unsealed and affordable, and
     * an item is used again only if some are still held. Otherwise command 0 runs instead.
     */
    private void handlePendingAction() {
        switch (this.pendingAction) {
            case 0:
                dispatchAction(0);
                return;
            case 1:
                if (isNotSealed() && canCastSkill(this.selectedSkill) == 1) {
                    selectSkill(this.selectedSkill);
                    return;
                } else {
                    dispatchAction(0);
                    return;
                }
            case 2:
                switch (this.subMode) {
                    case 2:
                        defend();
                        return;
                    case 4:
                        flee();
                        return;
                    default:
                        return;
                }
            case 3:
                if (hasItem(this.selectedItem)) {
                    selectItem(this.selectedItem);
                    return;
                } else {
                    dispatchAction(0);
                    return;
                }
            default:
                return;
        }
    }
}
