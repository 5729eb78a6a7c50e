/*
 * Runs one combatant in a turn-based battle. It builds an action into actionParams, picks targets
 * through a 3x3 slot grid, steps the action through timed phases, and applies incoming hits,
 * skills and items to its own HP, MP, rage and status timers. It also draws the unit, a secondary
 * sprite and floating numbers. Calling updateState repeatedly counts turnTimer down while state is
 * 2 or 4, then advances the phase stored in actionParams[2]; advanceFrame moves posX/posY by
 * velX/velY in 10-bit fixed point. An action is set up by saveActionParams, loadSkill,
 * startDefending, loadItem or chooseFlee, and finishTurn then resolves targets and starts it;
 * subclasses supply coordinates, ally and foe collection, and the flee, removal and status-end
 * hooks.
 */
package com.obvilio.game;

import com.obvilio.db.ActorData;
import com.obvilio.db.DataManager;
import com.obvilio.db.ItemData;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.util.RandomUtil;
import javax.microedition.lcdui.Graphics;

public abstract class BattleUnit2 {
   public static final int[] ACTION_CODES = new int[]{33, 34, 35};
   /**
    * Set to ELEMENT_NAMES[0] by saveActionParams and to the item name by loadItem, while
    * messageText carries the skill name that drawMessage shows.
    */
   private String statusText;
   private int lastEffectId;
   private String messageText;
   /**
    * drawMessage shows messageText only once this is true; updateActionPhase sets it in skill
    * phases 3 and 1, and clearMessage resets both.
    */
   private boolean messageVisible = false;
   /**
    * Turn state: 0 idle, 2 acting (updateAttackState runs), 4 recovering (updateReturn runs), 5
    * dead, 6 fled; with any other value updateState does nothing.
    */
   protected int state;
   /**
    * Target rows of up to three units each, filled from units by refillSlotsAppend or
    * refillSlotsSorted; currentRow picks the row an action uses, and column 0 of that row is the
    * unit that moves and the secondary sprite aim at.
    */
   protected BattleUnit2[][] slotGrid = new BattleUnit2[3][3];
   /**
    * Number of leading non-empty rows after the last countRows call; it bounds the random pick in
    * chooseCurrentRow.
    */
   protected int rowCount;
   protected int currentRow;
   /**
    * Candidate targets gathered by the collectAllies/collectFoes implementations; the refill
    * methods read only the first unitCount entries.
    */
   protected BattleUnit2[] units = new BattleUnit2[6];
   protected int unitCount;
   /**
    * Static copy of actionParams handed to the effect scene; one array serves every unit, so each
    * loadEffectParams call overwrites the contents passed by the previous call.
    */
   private static int[] tempFrame = new int[22];
   /**
    * Pending action: [0] kind (0 from saveActionParams, 1 skill, 2 defend, 3 item, 4 flee, 5
    * none), [1] targeting mode for dispatchActionType, [2] current phase, [12] skill id, [13]
    * scaled skill power, [16] item id, [17] hit-roll flag; loadEffectParams fills [7], [8], [19]
    * and [20] for each effect.
    */
   protected int[] actionParams = new int[22];
   /**
    * Passed to the effect scene along with the action copy; loadEffectParams sets [4] and
    * sometimes [13] for each effect and clears [10].
    */
   protected int[] effectParams = new int[14];
   /**
    * Ticks left before the current phase advances; tickTurnTimer reports expiry at zero or below,
    * so a value of 0 or 1 advances on the very next tick.
    */
   protected int turnTimer;
   /**
    * When true, the move path strikes target directly with actionBuffer and ignores slotGrid;
    * applyActionParams sets it and phase 4 of updateMovePhase clears it.
    */
   public boolean usingTarget;
   public BattleUnit2 target;
   public int[] actionBuffer = new int[22];
   public final int typeIdle = 1;
   public final int typeMove = 2;
   public final int typeAttack = 3;
   public final int typeHit = 4;
   public final int typeDefend = 5;
   public final int typeSkill = 6;
   public final int typeDie = 7;
   private int[][] targetMatrix = new int[1][3];
   /**
    * Body animation. Its id changes behaviour in several places: 0 lengthens the approach, ids
    * below 3 choose the skill lunge direction and instant death, and 123 is the animation
    * enterEndState loads, after which canUseTurn is false.
    */
   protected Animation engine;
   public int unitId;
   protected int frameIndex;
   protected short frameCount;
   protected int animationId;
   protected int animationIndex;
   protected int drawLayer;
   protected int maxHp;
   protected int hp;
   protected int maxMp;
   protected int mp;
   protected int maxRage;
   protected int rage;
   /**
    * updateShake flips this between +shakeAmp and -shakeAmp while shakeSteps counts down.
    */
   public int shakeOffset;
   public int shakeSteps;
   public int shakeAmp;
   /**
    * kind, attackMod and speedMod are scaled up by buffs and down by debuffs; speedMod also
    * becomes outgoing damage through actionParams[11], and attackMod offsets the damage this unit
    * takes.
    */
   protected int kind;
   protected int speedMod;
   protected int powerScale;
   protected int attackMod;
   /**
    * Passed to checkAttackHit when a plain action is built, which sets the [17] flag.
    */
   protected int chance;
   protected int defense;
   protected int attackPower;
   protected int baseAttack;
   protected int baseDefense;
   protected int element;
   /**
    * Loaded from data[2] by initFromData; refillSlotsSorted groups rows by it, and it is copied
    * into actionParams[18].
    */
   protected int defenseBase;
   public boolean flagSet;
   private int spriteKey;
   /**
    * Remaining turns for each of 14 status indexes: [0] defending, [1] read by isNotSealed, [2]
    * held; buffs use 3 to 5 and debuffs 1, 2 and 6 to 8.
    */
   protected int[] statusTimers;
   private int[] statusBuffer;
   /**
    * Rise of a floating number for display steps 0 to 4, filled once by initHeights with -5, -10,
    * -15, -20 and -25 pixels.
    */
   private static final int[] yOffsets = new int[5];
   private int effectStep;
   /**
    * Ring of six floating-label entries: [0] step counter (negative values delay drawing), [1]
    * label kind, [3] the number shown. queueHead is the next slot to write, so a seventh entry
    * overwrites the oldest one.
    */
   protected int[][] effectQueue;
   protected int queueHead;
   protected GameWorld world;
   /**
    * baseX/baseY hold the home spot, posX/posY the current spot and velX/velY the step that
    * advanceFrame adds each frame, all in the fixed point that draw shifts down by 10.
    */
   protected int baseX;
   protected int baseY;
   protected int posX;
   protected int posY;
   protected int velX;
   protected int velY;
   public boolean finishedFlag;
   public int turnFlag;
   /**
    * Secondary animation set up by setupSprite; while visible, screenX/screenY move by
    * offsetX/offsetY on each drawSprite call.
    */
   public Animation spriteEngine;
   public boolean visible;
   public int screenX;
   public int screenY;
   public int offsetX;
   public int offsetY;
   public int spriteId;
   public int spriteFrame;
   public int spriteFrameCount;
   public int spriteLayer;
   /**
    * Only entry 0 is read in this class, as statusText.
    */
   private static final String[] ELEMENT_NAMES = new String[]{"\u5c01", "\u5b9a", "", "\u66b4"};

   /**
    * Hands control to the world's next actor; onFleeFailed calls it after a failed escape.
    */
   protected void onHitEnd() {
      this.world.requestNextActor();
   }

   protected abstract int getStartX();

   protected abstract int getStartY();

   protected abstract int getExitX();

   protected abstract int getExitY();

   protected abstract void collectAllies();

   protected abstract void collectFoes();

   /**
    * Animation ids come from the GameConfig2.stageTable row chosen by classifyKind(unitId). Index
    * 0 is the rest pose after endTurn, 2 the death pose, 3 the pose used when hasNextTurn is true,
    * 4 the defend pose, and 5 to 11 the animations used by the phase methods.
    */
   public final int getFrame(int index) {
      return GameConfig2.stageTable[GameConfig2.classifyKind(this.unitId)][index];
   }

   /**
    * Kind 4 sends updateTurn to runAway and, once this 4-tick timer expires, updateTurnPhase to
    * updateFlee.
    */
   protected final void chooseFlee() {
      this.actionParams[0] = 4;
      this.turnTimer = 4;
   }

   /**
    * State 4 plus a one-turn status 0 timer makes isDefending true until the next tickStatus.
    * Incoming hits then go through startKnockback at half damage, and endTurn keeps the defend
    * pose.
    */
   protected final void startDefending() {
      this.state = 4;
      this.actionParams[0] = 2;
      this.applyStatusTimer(0, 0, 1);
   }

   /**
    * Builds a plain action of kind 0 aimed at one foe (mode 3). [11] holds the negated speedMod,
    * which the receiver uses as raw damage, and [17] records whether checkAttackHit succeeded;
    * with that flag set the receiver skips its avoid rolls and scales the damage. Frames 6 to 9
    * are cached in [3] to [6].
    */
   protected final void saveActionParams() {
      this.statusText = ELEMENT_NAMES[0];
      this.actionParams[0] = 0;
      this.actionParams[1] = 3;
      this.actionParams[9] = this.getDefense();
      this.actionParams[11] = -this.speedMod;
      this.actionParams[18] = this.defenseBase;
      int hitChance = this.chance;
      this.actionParams[17] = this.checkAttackHit(hitChance) ? 1 : 0;
      this.actionParams[3] = this.getFrame(6);
      this.actionParams[4] = this.getFrame(7);
      this.actionParams[5] = this.getFrame(8);
      this.actionParams[6] = this.getFrame(9);
   }

   /**
    * Writes the same fields as saveActionParams but into actionBuffer, and makes the world's
    * current actor the target. With usingTarget set, updateTurn and updateTurnPhase take the move
    * path, and phase 0 calls target.applyHitAction(actionBuffer) without going through the slot
    * grid.
    */
   protected final void applyActionParams() {
      this.actionBuffer[0] = 0;
      this.actionBuffer[1] = 3;
      this.actionBuffer[9] = this.getDefense();
      this.actionBuffer[11] = -this.speedMod;
      this.actionBuffer[18] = this.defenseBase;
      int hitChance = this.chance;
      this.actionBuffer[17] = this.checkAttackHit(hitChance) ? 1 : 0;
      this.actionBuffer[3] = this.getFrame(6);
      this.actionBuffer[4] = this.getFrame(7);
      this.actionBuffer[5] = this.getFrame(8);
      this.actionBuffer[6] = this.getFrame(9);
      this.target = this.world.actors[this.world.currentActor];
      this.usingTarget = true;
   }

   private final int getAttackPower() {
      return this.attackPower;
   }

   private final int getDefense() {
      return this.defense;
   }

   public void clearMessage() {
      this.messageText = null;
      this.messageVisible = false;
   }

   public void drawMessage(Graphics graphics) {
      if (this.messageText != null && this.messageVisible) {
         RandomUtil.drawBorderedString(graphics, this.messageText, 120, 5, 17, 0, 16777215);
      }

   }

   /**
    * lastEffectId is stored before the null check, so loadEffectParams later uses this id even
    * when no actor data exists; in that case only an empty line is printed and actionParams stays
    * as it was. [13] scales power by powerScale percent: powerScale 120 and power 50 give 60, and
    * applySkillAction later adds the base power for a total of 110.
    */
   protected final void loadSkill(int effectId, int option) {
      DataManager dataManager = DataManager.getInstance();
      this.lastEffectId = effectId;
      ActorData actor = dataManager.getActor(effectId);
      if (actor == null) {
         System.out.println();
      } else {
         int star = actor.getTarget();
         this.actionParams[0] = 1;
         this.actionParams[1] = star;
         this.actionParams[12] = effectId;
         this.actionParams[13] = this.powerScale * actor.getPower() / 100;
         this.actionParams[14] = this.getBaseDamage();
         this.messageText = actor.getName();
      }
   }

   /**
    * Kind 3, with the item's sub-type as the targeting mode. The id in [16] is read both by
    * updateTurnPhase, to derive the visual effect, and by applyItemAction on the receiver.
    */
   protected final void loadItem(int itemId) {
      ItemData item = DataManager.getInstance().getItem(itemId);
      int subType = item.getSubType();
      this.statusText = item.getName();
      this.actionParams[0] = 3;
      this.actionParams[1] = subType;
      this.actionParams[16] = itemId;
   }

   protected final void resetRow() {
      this.currentRow = 0;
   }

   protected final void clearSlots() {
      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 3; ++column) {
            this.slotGrid[row][column] = null;
         }
      }

   }

   /**
    * Walks down the rows while a row's first unit has the same defenseBase as the new unit, stops
    * at the first empty row or differing lead, and fills the first free column there. With values
    * A, A, B: the first A goes to [0][0], the second A skips row 0 and lands in [1][0], and B
    * stops at row 0 and lands in [0][1].
    */
   private final void insertBySpeed(BattleUnit2 unit) {
      BattleUnit2[][] grid = this.slotGrid;
      int group = unit.getDefenseValue();

      int row;
      for(row = 0; grid[row][0] != null && grid[row][0].getDefenseValue() == group; ++row) {
         ;
      }

      int column;
      for(column = 0; grid[row][column] != null; ++column) {
         ;
      }

      grid[row][column] = unit;
   }

   /**
    * Each unit gets its own row at column 0, in units order, so picking a row picks a single unit.
    */
   private final void appendToRow(BattleUnit2 unit) {
      BattleUnit2[][] grid = this.slotGrid;

      int row;
      for(row = 0; grid[row][0] != null; ++row) {
         ;
      }

      grid[row][0] = unit;
   }

   protected final void refillSlotsAppend() {
      this.clearSlots();

      for(int index = 0; index < this.unitCount; ++index) {
         this.appendToRow(this.units[index]);
      }

   }

   protected final void refillSlotsSorted() {
      this.clearSlots();

      for(int index = 0; index < this.unitCount; ++index) {
         this.insertBySpeed(this.units[index]);
      }

   }

   /**
    * Counts rows from the top until the first row whose column 0 is empty, so the count is at most
    * 3.
    */
   protected final void countRows() {
      int count = 0;

      for(int row = 0; row < 3 && this.slotGrid[row][0] != null; ++row) {
         ++count;
      }

      this.rowCount = count;
   }

   /**
    * Prunes the current row to units for which canUseTurn holds and reports whether any remain;
    * targetOneFoe re-targets only when this returns false. The scan stops at the first empty
    * column.
    */
   protected final boolean removeDeadInRow() {
      boolean found = false;
      BattleUnit2[] row = this.slotGrid[this.currentRow];

      for(int index = 0; index < 3 && row[index] != null; ++index) {
         if (row[index].canUseTurn()) {
            found = true;
         } else {
            row[index] = null;
         }
      }

      return found;
   }

   /**
    * Same pruning as removeDeadInRow, but it keeps units whose isStatusActive holds; targetOneAlly
    * relies on it.
    */
   protected final boolean removeDeadInCurrentRow() {
      boolean found = false;
      BattleUnit2[] row = this.slotGrid[this.currentRow];

      for(int index = 0; index < 3 && row[index] != null; ++index) {
         if (row[index].isStatusActive()) {
            found = true;
         } else {
            row[index] = null;
         }
      }

      return found;
   }

   /**
    * State 2 advances the action phases and state 4 counts down recovery; idle, dead and fled
    * units do nothing here.
    */
   public final void updateState() {
      switch (this.state) {
         case 2:
            this.updateAttackState();
            break;
         case 4:
            this.updateReturn();
      }

   }

   /**
    * Targets must be resolved before updateTurn starts the action, because the phase methods read
    * slotGrid[currentRow].
    */
   public final void finishTurn() {
      this.dispatchAction();
      this.updateTurn();
   }

   /**
    * With turnTimer at 3, three calls return false, false, true.
    */
   public final boolean tickTurnTimer() {
      --this.turnTimer;
      return this.turnTimer <= 0;
   }

   /**
    * Defending (kind 2) places the unit at the start point and fleeing (kind 4) at the exit point;
    * other kinds leave posX/posY as they are.
    */
   public final void loadPositionFromAction() {
      switch (this.actionParams[0]) {
         case 2:
            this.posX = this.getStartX();
            this.posY = this.getStartY();
            break;
         case 4:
            this.posX = this.getExitX();
            this.posY = this.getExitY();
      }

   }

   /**
    * Also zeroes the velocity so that advanceFrame stops moving the unit away from home.
    */
   public final void resetPosition() {
      this.posX = this.baseX;
      this.posY = this.baseY;
      this.velX = 0;
      this.velY = 0;
   }

   /**
    * Only kinds 0, 1 and 3 need targets; defend, flee and none skip targeting.
    */
   public final void dispatchAction() {
      switch (this.actionParams[0]) {
         case 0:
            this.dispatchActionType();
            break;
         case 1:
            this.dispatchActionType();
            break;
         case 3:
            this.dispatchActionType();
      }

   }

   /**
    * A mode outside 1 to 4 keeps the previous row choice.
    */
   public final void dispatchActionType() {
      switch (this.actionParams[1]) {
         case 1:
            this.targetOneAlly();
            break;
         case 2:
            this.targetAllAllies();
            break;
         case 3:
            this.targetOneFoe();
            break;
         case 4:
            this.targetAllFoes();
      }

   }

   /**
    * Area actions always rebuild the grid in grouped form and pick one random row from it.
    */
   public final void targetAllAllies() {
      this.collectAllies();
      this.refillSlotsSorted();
      this.countRows();
      this.chooseCurrentRow();
   }

   public final void targetAllFoes() {
      this.collectFoes();
      this.refillSlotsSorted();
      this.countRows();
      this.chooseCurrentRow();
   }

   /**
    * Keeps the current row while any unit in it passes isStatusActive; otherwise it rebuilds the
    * grid with one unit per row and picks a row at random.
    */
   public final void targetOneAlly() {
      if (!this.removeDeadInCurrentRow()) {
         this.collectAllies();
         this.refillSlotsAppend();
         this.countRows();
         this.chooseCurrentRow();
      }

   }

   public final void targetOneFoe() {
      if (!this.removeDeadInRow()) {
         this.collectFoes();
         this.refillSlotsAppend();
         this.countRows();
         this.chooseCurrentRow();
      }

   }

   /**
    * The bound comes from the last countRows call, so countRows must run before this.
    */
   public final void chooseCurrentRow() {
      this.currentRow = RandomUtil.nextInt(this.rowCount, true);
   }

   public void startDefendPose() {
      this.setAnimationId(this.getFrame(4));
   }

   public abstract void onAttackReady();

   /**
    * Sets the approach velocity so the unit covers the distance to the victim's target point in
    * turnTimer calls to advanceFrame. With engine id 0 the timer is the move animation length plus
    * 3; for example, 61440 (60 pixels) over 8 ticks gives velX 7680. Units for which
    * isNotSpecialCode is false keep their current velocity. Phase 2 follows.
    */
   public void startMove() {
      BattleUnit2 victim;
      if (this.usingTarget) {
         victim = this.target;
      } else {
         victim = this.slotGrid[this.currentRow][0];
      }

      if (this.engine.getId() == 0) {
         this.turnTimer = this.engine.getFrameLength(this.getFrame(7)) + 3;
      } else {
         this.turnTimer = 1;
      }

      if (GameConfig2.isNotSpecialCode(this.unitId)) {
         this.velX = (victim.getTargetX() - this.getPosX()) / this.turnTimer;
         this.velY = (victim.getTargetY() - this.getPosYValue()) / this.turnTimer;
      }

      this.setAnimationId(this.getFrame(7));
      this.actionParams[2] = 2;
   }

   /**
    * Phase 4 with a zero timer, so the next tick runs phase 4 of updateMovePhase.
    */
   public void startReturn() {
      this.actionParams[2] = 4;
      this.turnTimer = 0;
      this.setAnimationId(this.getFrame(9));
   }

   /**
    * For items the timer equals the wait animation's length; when it expires, updateTurnPhase
    * plays the item's effect and ends the turn.
    */
   public void startWait() {
      this.setAnimationId(this.getFrame(5));
      this.turnTimer = this.engine.getFrameLength(this.getFrame(5));
   }

   /**
    * Phase 0 follows once the attack animation's frame count has elapsed. Unit ids 1 and 66 also
    * start the secondary sprite, and setOffset gives it a per-frame step of distance divided by
    * turnTimer toward the row's lead unit, so it arrives as the animation ends. For unit 1 the
    * sprite layer depends on the engine id and SaveState value 0.
    */
   protected void startAttackAnim() {
      this.actionParams[2] = 0;
      this.turnTimer = this.engine.getFrameLength(this.getFrame(8));
      switch (this.unitId) {
         case 1:
            if (this.engine.getId() == 1 && SaveState.getInstance().getValues()[0] > 50) {
               this.setupSprite(94, 0, 0);
            } else {
               this.setupSprite(94, 0, 1);
            }
            break;
         case 66:
            this.setupSprite(66, 4, 0);
      }

      this.setOffset((this.slotGrid[this.currentRow][0].getTargetX() - this.getPosX()) / this.turnTimer, (this.slotGrid[this.currentRow][0].getTargetY() - this.getPosYValue()) / this.turnTimer);
      this.setAnimationId(this.getFrame(8));
   }

   /**
    * Starts the action by entering state 2 and arming its first phase; a unit showing the
    * end-state animation 123 does nothing. Special skills wait 10 ticks in phase 3 before
    * performSkill runs, while other skills perform at once.
    */
   protected void updateTurn() {
      if (this.engine.getId() != 123) {
         this.state = 2;
         if (this.usingTarget) {
            this.onAttackReady();
         } else {
            switch (this.actionParams[0]) {
               case 0:
                  this.onAttackReady();
                  return;
               case 1:
                  if (this.isSpecialSkill()) {
                     this.turnTimer = 10;
                     this.actionParams[2] = 3;
                  } else {
                     this.performSkill();
                  }
                  break;
               case 2:
                  this.startDefendPose();
                  break;
               case 3:
                  this.startWait();
                  break;
               case 4:
                  this.runAway();
            }
         }

      }
   }

   /**
    * The skill ids listed here take the longer flow: a 10-tick delay before performSkill, a scene
    * pause inside it, and a 10-tick delay in endPhaseOne.
    */
   public boolean isSpecialSkill() {
      switch (this.actionParams[12]) {
         case 3:
         case 4:
         case 14:
         case 21:
         case 27:
         case 28:
         case 41:
         case 47:
         case 48:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 80:
         case 81:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
            return true;
         default:
            return false;
      }
   }

   public abstract void runAway();

   /**
    * When the timer expires the next phase runs. If that phase leaves state 2 and the unit has
    * neither died nor fled, endTurn returns it to state 0 with the matching pose.
    */
   private final void updateAttackState() {
      if (this.tickTurnTimer()) {
         this.updateTurnPhase();
         if (!this.hasFled() && !this.isAttacking() && !this.isDead()) {
            this.endTurn();
         }
      }

   }

   /**
    * Item actions finish in one step: the item id is mapped to an effect id, the effect goes to
    * the scene, and the turn ends. After any phase, a unit that is no longer acting, defending or
    * dead gets action kind 5, which makes notFinished and canAttack false.
    */
   private final void updateTurnPhase() {
      if (this.usingTarget) {
         this.updateMovePhase();
      } else {
         switch (this.actionParams[0]) {
            case 0:
               this.updateMovePhase();
               break;
            case 1:
               this.updateActionPhase();
               break;
            case 3:
               this.lastEffectId = this.getEffectCost(this.actionParams[16]);
               this.loadEffectParams();
               this.endTurn();
               break;
            case 4:
               this.updateFlee();
         }

         if (!this.isAttacking() && !this.isDefending() && !this.isDead()) {
            this.actionParams[0] = 5;
         }

         // While the world has an active turn, a unit with engine id 1 ends its turn after each
         // phase step.
         if (this.world.hasActiveTurn && this.engine.getId() == 1) {
            this.endTurn();
         }

      }
   }

   /**
    * Phase 1 follows. For every skill but 11, the unit gets a 1-tick timer and a diagonal velocity
    * of 10240 (10 pixels per frame): negative on both axes for engine ids below 3 and positive
    * otherwise. Each cost is deducted only when the unit can pay it in full, and a shortfall does
    * not cancel the skill.
    */
   public void performSkill() {
      int effectId = this.actionParams[12];
      if (this.isSpecialSkill()) {
         this.world.pauseScene();
      }

      switch (effectId) {
         case 11:
            break;
         default:
            this.turnTimer = 1;
            if (this.engine.getId() < 3) {
               this.velX = -10240;
               this.velY = -10240;
            } else {
               this.velX = 10240;
               this.velY = 10240;
            }
      }

      this.actionParams[2] = 1;
      ActorData actor = DataManager.getInstance().getActor(effectId);
      if (this.mp >= actor.getMpCost()) {
         this.mp -= actor.getMpCost();
      }

      if (this.rage >= actor.getRageCost()) {
         this.rage -= actor.getRageCost();
      }

      if (SaveState.getInstance().getGold() >= actor.getGoldCost()) {
         SaveState.getInstance().spendGold(actor.getGoldCost());
      }

   }

   /**
    * Runs as phase 1 of a skill. Skill 11 moves toward the row's lead unit over 5 ticks using
    * animation 11, while other skills play the wait animation in place. Phase 2 follows.
    */
   protected void performItem() {
      this.velX = 0;
      this.velY = 0;
      this.actionParams[2] = 2;
      BattleUnit2 victim = this.slotGrid[this.currentRow][0];
      switch (this.actionParams[12]) {
         case 11:
            this.turnTimer = 5;
            this.velX = (victim.getTargetX() - this.getPosX()) / this.turnTimer;
            this.velY = (victim.getTargetY() - this.getPosYValue()) / this.turnTimer;
            this.setAnimationId(this.getFrame(11));
            break;
         default:
            this.setAnimationId(this.getFrame(5));
      }

   }

   /**
    * Phase 0 comes next; it loads the skill's visual effect and starts it.
    */
   protected void endPhaseTwo() {
      this.actionParams[2] = 0;
   }

   /**
    * Sets phase 4, which has no case in updateActionPhase. A [15] value of 3 clears the world's
    * interaction lock and 7 zeroes the timer.
    */
   protected void endPhaseOne() {
      if (this.isSpecialSkill()) {
         this.turnTimer = 10;
      }

      this.actionParams[2] = 4;
      switch (this.actionParams[15]) {
         case 3:
            this.world.interactionLocked = false;
            break;
         case 7:
            this.turnTimer = 0;
      }

   }

   /**
    * Skill phases run in this order: 3 performSkill, 1 performItem, 2 endPhaseTwo, 0 effect start
    * and endPhaseOne. The skill name becomes visible from phase 3 or phase 1 onward.
    */
   protected void updateActionPhase() {
      switch (this.actionParams[2]) {
         case 0:
            this.loadEffectParams();
            this.endPhaseOne();
            break;
         case 1:
            this.performItem();
            this.messageVisible = true;
            break;
         case 2:
            this.endPhaseTwo();
            break;
         case 3:
            this.performSkill();
            this.messageVisible = true;
      }

   }

   /**
    * Attack phases run in this order: 1 approach, 2 strike animation, 0 impact, 4 return and end.
    * At impact, a direct-target attack applies actionBuffer to target and snaps the unit home,
    * while a grid attack plays the default effect (lastEffectId -1) against the current row.
    */
   private final void updateMovePhase() {
      switch (this.actionParams[2]) {
         case 0:
            if (this.usingTarget) {
               this.target.applyHitAction(this.actionBuffer);
               this.resetPosition();
            } else {
               this.lastEffectId = -1;
               this.loadEffectParams();
            }

            this.startReturn();
            break;
         case 1:
            this.startMove();
            break;
         case 2:
            this.resetMoveOffsets();
            this.startAttackAnim();
            break;
         case 4:
            if (this.usingTarget) {
               this.usingTarget = false;
            }

            this.savePosition();
            this.endTurn();
      }

   }

   protected void resetMoveOffsets() {
      this.velX = 0;
      this.velY = 0;
   }

   /**
    * Maps an item id to the effect id that loadEffectParams switches on, or -1 for ids not listed:
    * items 1 to 16 give 8, 17 to 20 give 14, and 31 gives 99.
    */
   protected final int getEffectCost(int itemId) {
      if (itemId >= 1 && itemId <= 16) {
         return 8;
      } else if (itemId >= 17 && itemId <= 20) {
         return 14;
      } else {
         switch (itemId) {
            case 21:
               return 5;
            case 22:
               return 25;
            case 23:
               return 19;
            case 24:
               return 16;
            case 25:
               return 22;
            case 26:
               return 6;
            case 27:
               return 17;
            case 28:
               return 26;
            case 29:
               return 23;
            case 30:
               return 20;
            case 31:
               return 99;
            case 34:
               return 15;
            case 35:
               return 9;
            case 38:
               return 10;
            case 44:
            case 45:
            case 46:
               return 8;
            default:
               return -1;
         }
      }
   }

   /**
    * Only actionParams[15] and effectParams[10] are cleared first, so a case that does not set a
    * slot keeps the value from an earlier call, and ids that share a case get identical settings.
    * Negative and unlisted ids end with effectParams[4] at 0.
    */
   protected final void loadEffectParams() {
      if (this.lastEffectId < 0) {
         this.effectParams[4] = 0;
         this.effectParams[10] = 0;
      }

      this.actionParams[15] = 0;
      this.effectParams[10] = 0;
      switch (this.lastEffectId) {
         case 1:
            this.actionParams[7] = 107;
            this.actionParams[8] = 12;
            this.actionParams[19] = 76;
            this.actionParams[20] = -90;
            this.effectParams[4] = 1;
            break;
         case 2:
         case 66:
            this.effectParams[4] = 101;
            break;
         case 3:
         case 67:
            this.actionParams[7] = 107;
            this.actionParams[8] = 3;
            this.effectParams[4] = 102;
            break;
         case 4:
         case 68:
            this.effectParams[4] = 103;
            break;
         case 5:
         case 42:
            this.actionParams[7] = 101;
            this.actionParams[8] = 3;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 1;
            break;
         case 6:
         case 43:
            this.actionParams[7] = 101;
            this.actionParams[8] = 3;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 3;
            break;
         case 7:
         case 44:
            this.actionParams[7] = 101;
            this.actionParams[8] = 3;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 4;
            break;
         case 8:
         case 12:
         case 69:
            this.actionParams[7] = 105;
            this.actionParams[8] = 35;
            this.effectParams[4] = 104;
            this.effectParams[13] = 0;
            break;
         case 9:
            this.actionParams[7] = 105;
            this.actionParams[8] = 34;
            this.actionParams[19] = 5120;
            this.actionParams[20] = -25600;
            this.effectParams[4] = 5;
            this.effectParams[13] = 1;
            break;
         case 10:
            this.actionParams[7] = 105;
            this.actionParams[8] = 34;
            this.actionParams[19] = 5120;
            this.actionParams[20] = -25600;
            this.effectParams[4] = 5;
            this.effectParams[13] = 0;
            break;
         case 11:
            // grants the target's reward to the player and shows it in a message box
            SaveState saveState = SaveState.getInstance();
            DataManager dataManager = DataManager.getInstance();
            StringBuffer buffer = RandomUtil.newBuffer();
            // Reward ranges: 1 to 47 add an item, 50 to 69 add a material, and 70 to 103 go to
            // setOwned with an NPC name. For 48, 49 and 104 upward, only the prefix text is shown.
            int rewardId = this.slotGrid[this.currentRow][0].stealItem();
            GameWorld.messageBox = Dialog.getInstance(this.world);
            if (rewardId > 0) {
               buffer.append(GameConfig.list01[2]);
               if (rewardId > 0 && rewardId < 48) {
                  saveState.addItem(rewardId);
                  buffer.append(dataManager.getItem(rewardId).getName());
               } else if (rewardId > 49 && rewardId < 70) {
                  saveState.addMaterial(rewardId);
                  buffer.append(dataManager.getMissionThing(rewardId).getTitle());
               } else if (rewardId > 69 && rewardId < 104) {
                  saveState.setOwned(rewardId);
                  buffer.append(dataManager.getNpc(rewardId).getName());
               }

               GameWorld.messageBox.showTimedMessage(buffer.toString(), 10);
            } else {
               buffer.append(GameConfig.list01[10]);
               GameWorld.messageBox.showTimedMessage(buffer.toString(), 10);
            }

            this.effectParams[4] = 0;
            break;
         case 13:
         case 70:
            this.actionParams[7] = 105;
            this.actionParams[8] = 35;
            this.effectParams[4] = 104;
            this.effectParams[13] = 2;
            break;
         case 14:
         case 71:
            this.actionParams[7] = 105;
            this.actionParams[8] = 35;
            this.effectParams[4] = 113;
            this.effectParams[13] = 2;
            break;
         case 15:
         case 72:
            this.actionParams[7] = 105;
            this.actionParams[8] = 34;
            this.actionParams[19] = 5120;
            this.actionParams[20] = -25600;
            this.effectParams[4] = 5;
            this.effectParams[13] = 2;
            break;
         case 16:
         case 30:
            this.actionParams[7] = 102;
            this.actionParams[8] = 1;
            this.actionParams[19] = 0;
            this.actionParams[20] = 0;
            this.effectParams[4] = 1;
            break;
         case 17:
         case 31:
         case 73:
            this.actionParams[7] = 102;
            this.actionParams[8] = 1;
            this.actionParams[19] = 0;
            this.actionParams[20] = 0;
            this.effectParams[4] = 3;
            break;
         case 18:
         case 32:
         case 74:
            this.actionParams[7] = 102;
            this.actionParams[8] = 1;
            this.actionParams[19] = 0;
            this.actionParams[20] = 0;
            this.effectParams[4] = 4;
            break;
         case 19:
         case 33:
            this.actionParams[7] = 101;
            this.actionParams[8] = 0;
            this.actionParams[19] = 0;
            this.actionParams[20] = -70;
            this.effectParams[4] = 1;
            break;
         case 20:
         case 34:
         case 75:
            this.actionParams[7] = 101;
            this.actionParams[8] = 0;
            this.actionParams[19] = 0;
            this.actionParams[20] = -70;
            this.effectParams[4] = 3;
            break;
         case 21:
         case 35:
         case 65:
         case 76:
            this.actionParams[7] = 101;
            this.actionParams[8] = 0;
            this.actionParams[19] = 0;
            this.actionParams[20] = -70;
            this.effectParams[4] = 4;
            break;
         case 22:
         case 36:
            this.actionParams[7] = 102;
            this.actionParams[8] = 14;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 1;
            break;
         case 23:
         case 37:
         case 77:
            this.actionParams[7] = 102;
            this.actionParams[8] = 14;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 3;
            break;
         case 24:
         case 38:
         case 78:
            this.actionParams[7] = 102;
            this.actionParams[8] = 14;
            this.actionParams[19] = 0;
            this.actionParams[20] = -100;
            this.effectParams[4] = 127;
            break;
         case 25:
         case 39:
            this.actionParams[7] = 105;
            this.actionParams[8] = 34;
            this.effectParams[4] = 117;
            break;
         case 26:
         case 40:
         case 79:
            this.actionParams[7] = 105;
            this.actionParams[8] = 34;
            this.effectParams[4] = 118;
            break;
         case 27:
         case 41:
         case 80:
            this.actionParams[7] = 105;
            this.effectParams[4] = 119;
            break;
         case 28:
         case 81:
            this.actionParams[7] = 105;
            this.actionParams[8] = 43;
            this.effectParams[4] = 114;
            break;
         case 29:
         case 82:
            this.actionParams[7] = 105;
            this.actionParams[8] = 42;
            this.effectParams[4] = 114;
            break;
         case 47:
            this.actionParams[7] = 107;
            this.effectParams[4] = 121;
            break;
         case 48:
            this.actionParams[7] = 90;
            this.actionParams[8] = 0;
            this.effectParams[4] = 105;
            this.effectParams[13] = 1;
            break;
         case 49:
            this.actionParams[7] = 92;
            this.actionParams[8] = 6;
            this.effectParams[4] = 106;
            break;
         case 50:
            this.actionParams[7] = 105;
            this.actionParams[8] = 42;
            this.effectParams[4] = 122;
            break;
         case 51:
            this.actionParams[7] = 90;
            this.actionParams[8] = 0;
            this.effectParams[4] = 105;
            this.effectParams[13] = 0;
            break;
         case 52:
         case 85:
            this.actionParams[7] = 102;
            this.actionParams[8] = 6;
            this.effectParams[4] = 112;
            break;
         case 53:
         case 64:
         case 86:
            this.actionParams[7] = 101;
            this.actionParams[8] = 7;
            this.effectParams[4] = 108;
            break;
         case 54:
         case 87:
            this.actionParams[7] = 102;
            this.actionParams[8] = 1;
            this.effectParams[4] = 109;
            break;
         case 55:
         case 88:
            this.actionParams[7] = 105;
            this.effectParams[4] = 120;
            break;
         case 56:
         case 62:
         case 89:
            this.actionParams[7] = 102;
            this.actionParams[8] = 0;
            this.effectParams[4] = 110;
            break;
         case 57:
            this.actionParams[7] = 92;
            this.actionParams[8] = 4;
            this.effectParams[4] = 123;
            this.effectParams[13] = 1;
            break;
         case 58:
            this.actionParams[7] = 92;
            this.actionParams[8] = 8;
            this.effectParams[4] = 124;
            this.effectParams[13] = 1;
            break;
         case 59:
            this.actionParams[7] = 66;
            this.actionParams[8] = 7;
            this.effectParams[4] = 124;
            break;
         case 60:
         case 83:
            this.actionParams[7] = 105;
            this.actionParams[8] = 40;
            this.effectParams[4] = 115;
            break;
         case 61:
         case 84:
            this.actionParams[7] = 102;
            this.actionParams[8] = 2;
            this.effectParams[4] = 116;
            break;
         case 63:
            this.actionParams[7] = 92;
            this.actionParams[8] = 4;
            this.effectParams[4] = 123;
            this.effectParams[13] = 0;
            break;
         case 99:
            this.actionParams[7] = 105;
            this.actionParams[8] = 0;
            this.effectParams[4] = 126;
            break;
         default:
            this.effectParams[4] = 0;
      }

      // The current row array itself, not a copy, is passed along with this unit.
      EffectScene effects = this.world.getEffects();
      System.arraycopy(this.actionParams, 0, tempFrame, 0, this.actionParams.length);
      effects.setup(this.effectParams, tempFrame, this, this.slotGrid[this.currentRow]);
   }

   /**
    * A success sets state 6 before onFled runs, so hasFled is already true inside the hook. A
    * failure sends the unit home and hands the turn on.
    */
   private final void updateFlee() {
      if (this.fleeSucceeds()) {
         this.setFledState();
         this.onFled();
      } else {
         this.onFleeFailed();
      }

   }

   protected void resetOffsets() {
      this.velX = 0;
      this.velY = 0;
   }

   public abstract boolean fleeSucceeds();

   private final void setFledState() {
      this.state = 6;
   }

   /**
    * Eight ticks in state 4 with the defend pose before updateReturn ends the turn.
    */
   private final void beginEffect() {
      this.state = 4;
      this.turnTimer = 8;
      this.setAnimationId(this.getFrame(4));
   }

   /**
    * Back to state 0, with the pose chosen in this order: defending, then hasNextTurn, then rest.
    */
   protected void endTurn() {
      this.state = 0;
      if (this.isDefending()) {
         this.setAnimationId(this.getFrame(4));
      } else if (this.hasNextTurn()) {
         this.setAnimationId(this.getFrame(3));
      } else {
         this.setAnimationId(this.getFrame(0));
      }

   }

   protected abstract boolean hasNextTurn();

   /**
    * When the timer expires, a unit still holding a direct target runs targeting and its action
    * again through finishTurn and queues a kind-2 entry. Otherwise it ends the turn and returns
    * home.
    */
   private final void updateReturn() {
      if (this.tickTurnTimer()) {
         if (this.usingTarget) {
            this.finishTurn();
            int[] entry = new int[]{0, 2, 0, 0, 0, 0};
            this.queueEffectArray(entry);
         } else {
            this.endTurn();
            this.resetPosition();
         }
      }

   }

   public final int getKind() {
      return this.kind;
   }

   /**
    * False only for a living, non-defending unit outside state 0, that is, one that is mid-action
    * or recovering.
    */
   public final boolean canAct() {
      if (!this.isAlive()) {
         return true;
      } else if (this.isDefending()) {
         return true;
      } else {
         return this.isIdleState();
      }
   }

   private final boolean isIdleState() {
      return this.state == 0;
   }

   /**
    * The matrix has a single row, so only one entry is reset to -1.
    */
   private final void clearTargetMatrix() {
      for(int index = 0; index < 1; ++index) {
         this.targetMatrix[index][0] = -1;
      }

   }

   /**
    * Receiver side of an action: the kind in [0] selects hit, skill or item handling, and defend,
    * flee and none do nothing.
    */
   public final void applyAction(int[] action) {
      switch (action[0]) {
         case 0:
            this.applyHitAction(action);
            break;
         case 1:
            this.applySkillAction(action);
            break;
         case 3:
            this.applyItemAction(action);
      }

   }

   /**
    * Non-negative amounts (heals or zero damage) end the turn. Lethal damage kills at once for
    * engine ids below 3, while other units get a 4-tick timer and a leftward velocity of 2 pixels
    * per frame instead. Units that survive damage go to onRemoveFinish.
    */
   private final void checkHpAfterDamage(int amount) {
      if (amount >= 0) {
         this.endTurn();
      } else if (this.hp <= 0) {
         if (this.engine.getId() < 3) {
            this.enterDeadState();
         } else {
            this.turnTimer = 4;
            this.velX = -2048;
         }
      } else {
         this.onRemoveFinish();
      }

   }

   /**
    * Without the [17] flag, the receiver first tries isRollAbove on the attacker's [9] value
    * (startDefend) and then canTarget on its own attackPower (startDodge); either one avoids all
    * damage. With the flag, damage goes through scaleTo150Percent and the flag is cleared in the
    * caller's array. Damage is then offset by attackMod and capped at 0: speedMod 30 with
    * attackMod 5 gives -25, and attackMod 40 gives 0.
    */
   private final void applyHitAction(int[] action) {
      int roll = action[9];
      int power = this.getAttackPower();
      int damage = action[11];
      GameConfig2 config = GameConfig2.getGameConfig();
      if (action[17] == 0) {
         if (config.isRollAbove(roll, false)) {
            this.startDefend();
            return;
         }

         if (this.canTarget(power)) {
            this.startDodge();
            return;
         }
      } else {
         action[17] = 0;
         damage = config.scaleTo150Percent(damage);
      }

      damage = Math.min(0, damage + this.attackMod);
      // Defenders take half through startKnockback, while others show the number, lose HP and are
      // checked for death.
      if (this.isDefending()) {
         this.startKnockback(false, damage);
      } else {
         if (damage < 0) {
            this.onLowHp();
         }

         this.queueEffect(0, 0, damage);
         this.addHp(damage);
         this.checkHpAfterDamage(damage);
      }

   }

   /**
    * Runs on any negative damage amount, not at an HP threshold: the world's current actor gains
    * 10 rage and this unit gains 5, each clamped by addRage.
    */
   public void onLowHp() {
      this.world.actors[this.world.currentActor].addRage(10);
      this.addRage(5);
   }

   /**
    * Integer halving rounds toward zero: -25 becomes -12 and -1 becomes 0, and 0 then ends the
    * turn in checkHpAfterDamage.
    */
   public void startKnockback(boolean flag, int amount) {
      int halved;
      halved = amount / 2;
      if (halved < 0) {
         this.onLowHp();
      }

      this.addHp(halved);
      this.setIdleState();
      this.queueEffect(0, 0, halved);
      this.checkHpAfterDamage(halved);
   }

   /**
    * State 4 with a zero timer, so updateReturn acts on the next tick.
    */
   public void setIdleState() {
      this.state = 4;
      this.turnTimer = 0;
   }

   private final boolean checkAttackHit(int hitChance) {
      return GameConfig2.getGameConfig().isChanceHit(hitChance, false);
   }

   /**
    * For an avoided hit: state 4 for one tick and a label entry of kind 0.
    */
   public void startDefend() {
      this.state = 4;
      this.turnTimer = 0;
      int[] entry = new int[]{0, 0, 0, 0, 0, 0};
      this.queueEffectArray(entry);
   }

   /**
    * A dodge shows label kind 1 and holds the defend pose for 8 ticks.
    */
   private final void startDodge() {
      this.beginEffect();
      int[] entry = new int[]{0, 1, 0, 0, 0, 0};
      this.queueEffectArray(entry);
   }

   /**
    * Builds a five-slot entry. Type 0 (HP) uses kind 5 for damage or zero and kind 6 for healing,
    * type 1 (MP) uses kind 7, and type 2 (rage) uses kind 8; startStep goes in [0] and the amount
    * in [3].
    */
   private final void queueEffect(int type, int startStep, int amount) {
      int[] entry = new int[]{startStep, 0, 0, amount, 0};
      switch (type) {
         case 0:
            entry[1] = amount <= 0 ? 5 : 6;
            break;
         case 1:
            entry[1] = 7;
            break;
         case 2:
            entry[1] = 8;
      }

      this.queueEffectArray(entry);
   }

   /**
    * Dead receivers ignore skills. Buffs use the base power, debuffs roll against the skill's
    * percent, and restores add the base power to the caster's scaled [13]. Damage is that sum
    * passed through computeResist, with the skill's getLevel value as the attacker side, then
    * negated.
    */
   private final void applySkillAction(int[] action) {
      DataManager dataManager = DataManager.getInstance();
      ActorData actor = dataManager.getActor(action[12]);
      int effectType = actor.getEffectType();
      int amount = actor.getPower() + action[13];
      if (!this.isDead()) {
         if (this.isBuffEffect(effectType)) {
            this.applyStatusTimer(effectType, actor.getPower(), actor.getDuration());
         } else if (this.isDebuffEffect(effectType)) {
            this.applyStatusEffect(effectType, actor.getPercent(), actor.getPower(), actor.getDuration());
         } else if (this.isRestoreEffect(effectType)) {
            this.applyHpGain(effectType, 100, amount);
         } else if (this.isDamageEffect(effectType)) {
            int damage = -this.computeResist(actor.getLevel(), this.getElement(), amount);
            this.queueEffect(0, 0, damage);
            this.addHp(damage);
            this.checkHpAfterDamage(damage);
         }

      }
   }

   /**
    * Effect type groups: 10 restore, 11 damage, 3 to 5 buffs, 1, 2 and 6 to 8 debuffs, 9 revive.
    */
   public boolean isRestoreEffect(int effectType) {
      switch (effectType) {
         case 10:
            return true;
         default:
            return false;
      }
   }

   public boolean isDamageEffect(int effectType) {
      switch (effectType) {
         case 11:
            return true;
         default:
            return false;
      }
   }

   public boolean isBuffEffect(int effectType) {
      switch (effectType) {
         case 3:
         case 4:
         case 5:
            return true;
         default:
            return false;
      }
   }

   public boolean isDebuffEffect(int effectType) {
      switch (effectType) {
         case 1:
         case 2:
         case 6:
         case 7:
         case 8:
            return true;
         default:
            return false;
      }
   }

   public boolean isReviveEffect(int effectType) {
      switch (effectType) {
         case 9:
            return true;
         default:
            return false;
      }
   }

   /**
    * Any amount up to 10, negatives included, counts as tenths of maxHp: 3 with maxHp 200 gives
    * 60. Types 9 and 10 clamp the gain so HP never exceeds maxHp, then end the turn. Type 11
    * applies only when RandomUtil.nextInt(100, true) is at most percent, and it does not end the
    * turn. Zero does nothing.
    */
   public void applyHpGain(int effectType, int percent, int amount) {
      if (amount != 0) {
         if (amount <= 10) {
            amount = this.maxHp * amount / 10;
         }

         switch (effectType) {
            case 9:
            case 10:
               if (this.hp + amount > this.maxHp) {
                  amount = this.maxHp - this.hp;
               }

               this.addHp(amount);
               this.queueEffect(0, 0, amount);
               this.endTurn();
               break;
            case 11:
               if (RandomUtil.nextInt(100, true) > percent) {
                  return;
               }

               this.addHp(amount);
               this.queueEffect(0, 0, amount);
         }

      }
   }

   /**
    * Uses the same tenths rule against maxMp, clamped to the room left. Only type 10 applies, so
    * the MP part of a revive item has no effect.
    */
   public void applyMpGain(int effectType, int amount) {
      if (amount != 0) {
         if (amount <= 10) {
            amount = this.maxMp * amount / 10;
         }

         switch (effectType) {
            case 10:
               if (this.mp + amount > this.maxMp) {
                  amount = this.maxMp - this.mp;
               }

               this.addMp(amount);
               this.queueEffect(1, 0, amount);
         }

      }
   }

   /**
    * Uses the same tenths rule and clamp for rage, and again only type 10 applies.
    */
   public void applyRageGain(int effectType, int amount) {
      if (amount != 0) {
         if (amount <= 10) {
            amount = this.maxRage * amount / 10;
         }

         switch (effectType) {
            case 10:
               if (this.rage + amount > this.maxRage) {
                  amount = this.maxRage - this.rage;
               }

               this.addRage(amount);
               this.queueEffect(2, 0, amount);
         }

      }
   }

   /**
    * Compares the element values: a difference of -1 or 4 gives 1.5 times the amount, equal values
    * give 0, and anything else passes unchanged. Attacker 2 against defender 3 turns 40 into 60. A
    * zero on either side skips the check.
    */
   private final int computeResist(int attackerType, int defenderType, int amount) {
      if (attackerType != 0 && defenderType != 0) {
         int factor;
         switch (attackerType - defenderType) {
            case -1:
            case 4:
               factor = 15;
               break;
            case 0:
               factor = 0;
               break;
            default:
               factor = 10;
         }

         return amount * factor / 10;
      } else {
         return amount;
      }
   }

   /**
    * Revive path: clears all statuses, resets state, effects and action, then ends the turn.
    */
   private final void resetAfterKill() {
      this.clearStatusTimers();
      this.resetUnit();
      this.endTurn();
   }

   /**
    * Revive items act only on dead units, and other items only on living ones. Restore items
    * finish with checkHpAfterDamage on the raw HP amount, so the turn ends even when only MP or
    * rage changed. Damage items use the item's category as the attacker side of computeResist.
    */
   private final void applyItemAction(int[] action) {
      DataManager dataManager = DataManager.getInstance();
      ItemData item = dataManager.getItem(action[16]);
      int effectType = item.getEffectType();
      int amount = item.getAmount();
      int hpAmount = item.getHp();
      int mpAmount = item.getMp();
      int rageAmount = item.getRage();
      int damage;
      if (this.isReviveEffect(effectType)) {
         if (!this.isDead()) {
            return;
         }

         this.applyHpGain(effectType, 100, hpAmount);
         this.applyMpGain(effectType, mpAmount);
         this.applyRageGain(effectType, rageAmount);
         this.resetAfterKill();
      } else if (!this.isDead()) {
         if (this.isBuffEffect(effectType)) {
            this.applyStatusTimer(effectType, amount, item.getDuration());
         } else if (this.isDebuffEffect(effectType)) {
            this.applyStatusEffect(effectType, item.getPercent(), amount, item.getDuration());
         } else if (this.isRestoreEffect(effectType)) {
            this.applyHpGain(effectType, 100, hpAmount);
            this.applyMpGain(effectType, mpAmount);
            this.applyRageGain(effectType, rageAmount);
            this.checkHpAfterDamage(hpAmount);
         } else if (this.isDamageEffect(effectType)) {
            damage = -this.computeResist(item.getCategory(), this.getElement(), amount);
            this.queueEffect(0, 0, damage);
            this.addHp(damage);
            this.checkHpAfterDamage(damage);
         }

      }
   }

   /**
    * Kills the unit outright through enterDeadState.
    */
   public void startAttackAgain() {
      this.enterDeadState();
   }

   /**
    * Zeroes HP and rage, shows the death pose and calls onRemove; MP is left unchanged.
    */
   private final void enterDeadState() {
      this.state = 5;
      this.hp = 0;
      this.rage = 0;
      this.setAnimationId(this.getFrame(2));
      this.onRemove();
   }

   /**
    * Switches the body to animation 123 from its start; drawUnitAt then plays it and calls
    * enterDeadState on its last frame.
    */
   private final void enterEndState() {
      this.engine = Animation.get(123);
      this.setAnimationId(0);
   }

   public abstract void onRemoveFinish();

   protected abstract void onRemove();

   public final boolean hasFled() {
      return this.state == 6;
   }

   public final boolean isDead() {
      return this.state == 5;
   }

   public final boolean isAlive() {
      return !this.isDead() && !this.hasFled();
   }

   /**
    * Requires a living, non-held unit whose action kind is not 5.
    */
   public final boolean canAttack() {
      return this.isAlive() && !this.isHeld() && this.notFinished();
   }

   public boolean isNotSealed() {
      return this.statusTimers[1] <= 0;
   }

   protected final boolean notFinished() {
      return this.actionParams[0] != 5;
   }

   public final boolean isHeld() {
      return this.statusTimers[2] > 0;
   }

   public final boolean isDefending() {
      return this.statusTimers[0] > 0;
   }

   public final boolean isAliveNotHeld() {
      return this.isAlive() && !this.isHeld();
   }

   public final boolean isAliveState() {
      return this.isAlive();
   }

   /**
    * False as soon as the end-state animation 123 is loaded, even before state reaches 5.
    */
   public final boolean canUseTurn() {
      return this.isAlive() && this.engine.getId() != 123;
   }

   /**
    * Only the low 16 bits pick the sequence whose length is read; the full id goes to drawFrame.
    * The frame index restarts at 0, and the call is ignored when there is no engine.
    */
   protected final void setAnimation(int animationId) {
      if (this.engine == null) {
         return;
      }

      this.animationId = animationId;
      int frame = animationId & '\uffff';
      this.frameIndex = 0;
      this.frameCount = this.engine.getFrameLength(frame);
      this.animationIndex = frame;
   }

   /**
    * Moves by the velocity, then loops the frame index back to 0 after frameCount frames.
    */
   public final void advanceFrame() {
      this.posX += this.velX;
      this.posY += this.velY;
      ++this.frameIndex;
      if (this.isFrameDone()) {
         this.frameIndex = 0;
      }

   }

   public final boolean isFrameDone() {
      return this.frameIndex >= this.frameCount;
   }

   public final void advanceFrameAgain() {
      this.advanceFrame();
   }

   /**
    * Draws the body first, then the secondary sprite, then the floating numbers, so the numbers
    * end up on top; the same offset is added to both x and y.
    */
   public void draw(Graphics graphics, int offset) {
      // positions are fixed-point values with 10 fractional bits
      int x = (this.posX >> 10) + offset;
      int y = (this.posY >> 10) + offset;
      if (this.isDead()) {
         this.drawDeadAt(graphics, x, y);
      } else {
         this.drawUnitAt(graphics, x, y);
      }

      this.drawSprite(graphics);
      this.drawEffects(graphics);
   }

   protected abstract void drawDeadAt(Graphics graphics, int x, int y);

   /**
    * Engine id 1 with SaveState value 0 above 50 draws on layer 1. The end-state animation 123 is
    * hidden in states 5 and 2 and kills the unit on its last frame. All others draw on drawLayer,
    * and the message is drawn after the body.
    */
   private final void drawUnitAt(Graphics graphics, int x, int y) {
      if (this.engine == null) {
         return;
      }

      if (this.engine.getId() == 1 && SaveState.getInstance().getValues()[0] > 50) {
         this.engine.drawFrame(graphics, x, y, this.animationId, this.frameIndex, 1);
      } else if (this.engine.getId() == 123) {
         if (this.state != 5 && this.state != 2) {
            this.engine.drawFrame(graphics, x, y, this.animationId, this.frameIndex, 0);
         }

         if (this.frameIndex == this.engine.getFrameLength(0) - 1) {
            this.enterDeadState();
         }
      } else {
         this.engine.drawFrame(graphics, x, y, this.animationId, this.frameIndex, this.drawLayer);
      }

      this.drawMessageLayer(graphics);
   }

   public final int getPosY() {
      return this.posY;
   }

   public final void drawSelf(Graphics graphics) {
      if (this.isAttacking()) {
      }

   }

   public final boolean isAttacking() {
      return this.state == 2;
   }

   private final void drawMessageLayer(Graphics graphics) {
      this.drawMessage(graphics);
   }

   public final int getMaxHp() {
      return this.maxHp;
   }

   /**
    * Damage is increased by amount times RandomUtil.nextInt(11, false) over 100, so -50 with a
    * draw of 10 costs 55; healing is applied exactly. The result is clamped to 0 through maxHp.
    */
   protected void addHp(int amount) {
      if (amount >= 0) {
         this.hp += amount;
      } else {
         this.hp += amount + amount * RandomUtil.nextInt(11, false) / 100;
      }

      this.hp = Math.max(0, this.hp);
      this.hp = Math.min(this.maxHp, this.hp);
   }

   public final int getHp() {
      return this.hp;
   }

   public final int getMp() {
      return this.mp;
   }

   public final int getMaxMp() {
      return this.maxMp;
   }

   private void addMp(int amount) {
      this.mp += amount;
      this.mp = Math.max(0, this.mp);
      this.mp = Math.min(this.maxMp, this.mp);
   }

   public final int getRage() {
      return this.rage;
   }

   public final int getMaxRage() {
      return this.maxRage;
   }

   private void addRage(int amount) {
      this.rage += amount;
      this.rage = Math.max(0, this.rage);
      this.rage = Math.min(this.maxRage, this.rage);
   }

   public int getShake() {
      return this.shakeOffset;
   }

   public void setShake(int steps, int amplitude) {
      this.shakeSteps = steps;
      this.shakeAmp = amplitude;
   }

   /**
    * setShake(3, 2) gives +2, -2, +2, -2 on the next four calls and 0 after that, because the test
    * runs before the decrement and -1 is odd.
    */
   public void updateShake() {
      if (this.shakeSteps >= 0) {
         --this.shakeSteps;
         if ((this.shakeSteps & 1) == 0) {
            this.shakeOffset = this.shakeAmp;
         } else {
            this.shakeOffset = -this.shakeAmp;
         }
      } else {
         this.shakeOffset = 0;
         this.shakeAmp = 0;
      }

   }

   /**
    * shakeAmp is kept and the step count becomes 0, so the next updateShake still emits one
    * -shakeAmp step before clearing.
    */
   public final void resetShake() {
      this.shakeSteps = 0;
      this.shakeOffset = 0;
   }

   protected final int getDefenseValue() {
      return this.defenseBase;
   }

   public final void setSpriteId(int spriteKey) {
      this.spriteKey = spriteKey;
   }

   /**
    * data[0] and data[1] are pixel coordinates turned into fixed point (x 40 becomes 40960), and
    * data[2] sets defenseBase. The action kind starts at 5, so the unit has no pending action.
    */
   protected final void initFromData(int[] data) {
      this.baseX = data[0] << 10;
      this.baseY = data[1] << 10;
      this.posX = this.baseX;
      this.posY = this.baseY;
      this.defenseBase = data[2];
      this.state = 0;
      this.setAnimationId(this.getFrame(0));
      this.resetStatusBuffer();
      this.clearEffectQueue();
      this.actionParams[0] = 5;
      this.clearTargetMatrix();
      this.resetFlags();
   }

   /**
    * Same reset as initFromData, but position and defenseBase are left alone.
    */
   protected final void resetUnit() {
      this.state = 0;
      this.setAnimationId(this.getFrame(0));
      this.resetStatusBuffer();
      this.clearEffectQueue();
      this.actionParams[0] = 5;
      this.clearTargetMatrix();
      this.resetFlags();
   }

   private final void clearStatusTimers() {
      for(int index = 0; index < 14; ++index) {
         this.statusTimers[index] = 0;
      }

   }

   /**
    * Index 0 only sets the timer. Indexes 3, 4 and 5 scale attackMod, kind or speedMod by (amount
    * + 10) / 10: amount 2 with attackMod 15 gives 18. Other indexes return without setting a
    * timer. Integer math truncates, and a value of 0 stays 0.
    */
   private final void applyStatusTimer(int statusIndex, int amount, int duration) {
      switch (statusIndex) {
         case 0:
            break;
         case 3:
            this.attackMod = this.attackMod * (amount + 10) / 10;
            break;
         case 4:
            this.kind = this.kind * (amount + 10) / 10;
            break;
         case 5:
            this.speedMod = this.speedMod * (amount + 10) / 10;
            break;
         default:
            return;
      }

      this.statusTimers[statusIndex] = duration;
   }

   /**
    * Lands only if RandomUtil.nextInt(100, true) is at most percent. Indexes 1 and 2 just set
    * timers, while 6, 7 and 8 cut kind, attackMod or speedMod by amount tenths: amount 3 with
    * speedMod 40 gives 28. Other indexes are ignored.
    */
   private final void applyStatusEffect(int statusIndex, int percent, int amount, int duration) {
      if (RandomUtil.nextInt(100, true) <= percent) {
         switch (statusIndex) {
            case 1:
            case 2:
               break;
            case 6:
               this.kind = this.kind * (10 - amount) / 10;
               break;
            case 7:
               this.attackMod = this.attackMod * (10 - amount) / 10;
               break;
            case 8:
               this.speedMod = this.speedMod * (10 - amount) / 10;
               break;
            default:
               return;
         }

         this.statusTimers[statusIndex] = duration;
      }
   }

   private final void resetStatusBuffer() {
      for(int index = 0; index < 14; ++index) {
         this.statusTimers[index] = 0;
      }

   }

   public final void tickStatus() {
      this.processStatus();
   }

   /**
    * Hooks run for every active status before any timer drops, so a status with one turn left
    * still ticks once. A duration of 3 ends, calling onStatusEnd, on the third call.
    */
   private final void processStatus() {
      int index;
      for(index = 0; index < 14; ++index) {
         if (this.statusTimers[index] > 0) {
            this.onStatusTick(index);
         }
      }

      this.decrementStatus();
   }

   private final void decrementStatus() {
      for(int index = 0; index < 14; ++index) {
         if (this.statusTimers[index] > 0) {
            --this.statusTimers[index];
            if (this.statusTimers[index] == 0) {
               this.onStatusEnd(index);
            }
         }
      }

   }

   protected abstract void onStatusEnd(int statusIndex);

   private final void onStatusTick(int statusIndex) {
   }

   private static final void initHeights() {
      int height = 0;
      int step = -5;

      for(int index = 0; index < 5; ++index) {
         height += step;
         yOffsets[index] = height;
      }

   }

   /**
    * Wraps after slot 5; when all six slots are in use, the oldest entry is overwritten.
    */
   protected final void queueEffectArray(int[] entry) {
      this.effectQueue[this.queueHead] = entry;
      ++this.queueHead;
      if (this.queueHead >= 6) {
         this.queueHead = 0;
      }

   }

   protected final void resetEffectStep() {
      this.effectStep = 0;
   }

   private final void clearEffectQueue() {
      for(int index = 0; index < 6; ++index) {
         this.effectQueue[index] = null;
      }

      this.queueHead = 0;
   }

   /**
    * True only when all six slots are null.
    */
   public final boolean isEffectQueueEmpty() {
      int index;
      for(index = 0; index < 6 && this.effectQueue[index] == null; ++index) {
         ;
      }

      return index >= 6;
   }

   /**
    * Visits all six slots once, starting at queueHead, which holds the oldest entry. effectStep
    * counts the entries drawn so far, and each one is placed 14 pixels above the one before it.
    */
   private final void drawEffects(Graphics graphics) {
      this.resetEffectStep();
      int slot = this.queueHead;

      do {
         this.drawEffectSlot(graphics, slot);
         ++slot;
         if (slot >= 6) {
            slot = 0;
         }
      } while(slot != this.queueHead);

   }

   /**
    * A negative counter delays an entry without drawing it. Otherwise the entry is drawn and its
    * counter advanced, and at 5 it is removed. If HP is 0 at that moment, the unit gets the
    * end-state animation (engine id above 3) and onRemove.
    */
   private final void drawEffectSlot(Graphics graphics, int slot) {
      int[][] queue = this.effectQueue;
      if (queue[slot] != null) {
         if (queue[slot][0] < 0) {
            ++queue[slot][0];
         } else {
            this.drawEffectItem(graphics, queue[slot]);
            ++this.effectStep;
            ++queue[slot][0];
            if (queue[slot][0] >= 5) {
               if (queue[slot] != null && this.hp <= 0) {
                  if (this.engine.getId() > 3) {
                     this.enterEndState();
                  }

                  this.onRemove();
               }

               queue[slot] = null;
            }
         }

      }
   }

   /**
    * Kinds 0 and 1 draw fixed labels, and 4 to 8 draw entry[3] in that kind's number style. Other
    * kinds, such as 2 from updateReturn, draw nothing but still use a slot and raise the stack.
    */
   private final void drawEffectItem(Graphics graphics, int[] entry) {
      int x = this.getEffectX(entry[3]);
      int y = this.getEffectY(entry[0]) - this.effectStep * 14;
      switch (entry[1]) {
         case 0:
            RandomUtil.drawLabel(graphics, x, y, 0);
            break;
         case 1:
            RandomUtil.drawLabel(graphics, x, y, 1);
            break;
         case 4:
         case 5:
            RandomUtil.drawNumber(graphics, x, y, entry[3], 0, 1);
            break;
         case 6:
            RandomUtil.drawNumber(graphics, x, y, entry[3], 0, 2);
            break;
         case 7:
            RandomUtil.drawNumber(graphics, x, y, entry[3], 0, 0);
            break;
         case 8:
            RandomUtil.drawNumber(graphics, x, y, entry[3], 10, 0);
      }

   }

   /**
    * Counts the digits of the absolute value in RandomUtil.digitBase and shifts right by half
    * their total width: three digits of width 8 add 12 pixels. Zero counts as no digits.
    */
   private final int getEffectX(int value) {
      int remaining = value > 0 ? value : -value;
      int digits = 0;

      while(remaining > 0) {
         remaining /= RandomUtil.digitBase;
         ++digits;
      }

      return (this.posX >> 10) + RandomUtil.digitWidth * digits / 2;
   }

   /**
    * step stays within 0 to 4 because drawEffectSlot removes an entry when its counter reaches 5.
    */
   private final int getEffectY(int step) {
      return this.getPanelY() + yOffsets[step];
   }

   protected void drawEffectAt(Graphics graphics, int frame, int x, int y) {
      Sprite sprite = Sprite.load(125, 1);
      sprite.drawFrame(graphics, x, y, frame, 0x20 | 2);
   }

   /**
    * The floating-number baseline is pixel y plus the animation's top bound. With a bound of -60,
    * unit 0 gets -60 / 3 * 2 - 20 = -60, unit 67 gets -40, and the rest get -70.
    */
   public final int getPanelY() {
      switch (this.unitId) {
         case 0:
            return (this.posY >> 10) + this.engine.getBoundTop() / 3 * 2 - 20;
         case 67:
            return (this.posY >> 10) + this.engine.getBoundTop() + 20;
         default:
            return (this.posY >> 10) + this.engine.getBoundTop() - 10;
      }
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosYValue() {
      return this.posY;
   }

   /**
    * Allocates the six effect slots and the 14-entry status arrays; initFromData sets position and
    * state later.
    */
   public BattleUnit2(GameWorld world) {
      this.effectQueue = new int[6][];
      this.world = world;
      this.statusTimers = new int[14];
      this.statusBuffer = new int[14];
   }

   protected abstract int getTargetX();

   protected abstract int getTargetY();

   /**
    * Sends the unit home, puts the world in talk mode, requests the next actor and ends the turn.
    * The world's hasActiveTurn is set last, and updateTurnPhase reads it to end engine-1 turns
    * early.
    */
   public void onFleeFailed() {
      this.resetPosition();
      this.world.enterTalkMode();
      this.onHitEnd();
      this.endTurn();
      this.world.hasActiveTurn = true;
   }

   public void setAnimationId(int animationId) {
      this.setAnimation(animationId);
   }

   protected abstract void onTurnStart();

   protected abstract void onFled();

   protected abstract void onTurnUpdate();

   protected abstract void drawOverlay(Graphics graphics);

   protected abstract boolean isSpecialReady();

   protected abstract boolean isStatusActive();

   protected abstract int getElement();

   protected abstract int getExpReward();

   protected abstract int getGoldReward();

   protected abstract int[] getDropIds();

   protected abstract int stealItem();

   protected abstract boolean isSelectable();

   abstract boolean canTarget(int value);

   protected abstract String[][] gainExp(int exp);

   protected abstract void onReset();

   protected abstract int getBaseDamage();

   private void resetFlags() {
      this.turnFlag = 0;
      this.finishedFlag = false;
   }

   /**
    * Places the secondary sprite 20 pixels (20480) above the unit and makes it visible through
    * resetPosAfterSetup; it loops over its frame count.
    */
   public void setupSprite(int resourceId, int spriteId, int spriteLayer) {
      this.spriteEngine = Animation.get(resourceId);
      this.spriteId = spriteId;
      this.spriteFrame = 0;
      this.spriteFrameCount = this.spriteEngine.getFrameLength(this.spriteId);
      this.visible = false;
      this.spriteLayer = spriteLayer;
      this.resetPosAfterSetup();
   }

   public void setOffset(int dx, int dy) {
      this.offsetX = dx;
      this.offsetY = dy;
   }

   public void resetPosAfterSetup() {
      this.screenX = this.posX;
      this.screenY = this.posY - 20480;
      this.visible = true;
   }

   /**
    * Hides the secondary sprite and parks it at the unit's position with no motion.
    */
   public void savePosition() {
      this.screenX = this.posX;
      this.screenY = this.posY;
      this.offsetX = 0;
      this.offsetY = 0;
      this.visible = false;
   }

   public void advanceOffset() {
      this.screenX += this.offsetX;
      this.screenY += this.offsetY;
      ++this.spriteFrame;
      if (this.spriteFrame >= this.spriteFrameCount) {
         this.spriteFrame = 0;
      }

   }

   /**
    * Each visible draw moves the sprite by offsetX/offsetY before drawing, so its movement is tied
    * to draw calls.
    */
   public void drawSprite(Graphics graphics) {
      if (this.visible) {
         this.advanceOffset();
         this.spriteEngine.drawFrame(graphics, this.screenX >> 10, this.screenY >> 10, this.spriteId, this.spriteFrame, this.spriteLayer);
      }

   }

   static {
      // Fills yOffsets once, when the class loads.
      initHeights();
   }
}
