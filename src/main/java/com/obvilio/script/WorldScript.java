/*
 * Connects script callbacks to a GameScene2 world and to the SaveState and GameState singletons.
 * Unit commands look the actor up by id with getObject and act on the returned EffectSprite, whose
 * positions are held scaled by 1024 (shifted left by 10 bits); the read methods shift them back
 * down. Inventory, gold, flags and levels change in SaveState directly, while camera, overlay,
 * shake, battle and scene changes are delegated to the world.
 */
package com.obvilio.script;

import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameScene2;
import com.obvilio.game.GameState;
import com.obvilio.game.GameWorld;
import com.obvilio.game.Hero;
import com.obvilio.game.SaveState;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class WorldScript extends ScriptBase {

   /**
    * Unit methods dereference getObject's result at once, so each id passed in must name an object
    * in this world.
    */
   private GameScene2 world;

   public WorldScript(Graphics graphics, GameScene2 world) {
      super(graphics);
      this.world = world;
   }

   public EffectSprite getUnit(int actorId) {
      return this.world.getObject(actorId);
   }

   /**
    * Action 0 ends the actor's animation and also calls notifyDone for types that
    * EffectSprite.staysRemoved accepts. Every other action advances the actor one step with
    * onStep.
    */
   public void actUnit(int actorId, int action) {
      EffectSprite actor = this.world.getObject(actorId);
      switch(action) {
      case 0:
         actor.onAnimEnd();
         if (EffectSprite.staysRemoved(actor.getType())) {
            actor.notifyDone();
         }
         break;
      default:
         actor.onStep();
      }
   }

   public void onProgress(int actorId, int newState, int direction) {
      // A nonzero direction ORs in the sign bit (Integer.MIN_VALUE) on top of the state bits;
      // onSpawn sets the same bit when its mirrored flag is 1.
      int flagStart = direction != 0?-2147483648:0;
      this.world.getObject(actorId).setState(newState | flagStart);
   }

   public boolean canUndo() {
      return true;
   }

   public void placeUnit(int actorId, int x, int y) {
      this.world.getObject(actorId).findPath(x, y);
   }

   public void onUnitReset(int actorId) {
      this.world.getObject(actorId).resetFrame();
   }

   /**
    * Type -1 is treated as a key event carrying arg1; every other type goes to the world's message
    * handler.
    */
   public void onMessage(int type, String text, int arg1, int arg2) {
      if(type == -1) {
         this.world.onKey(arg1);
      } else {
         this.world.onMessage(type, text, arg1, arg2);
      }
   }

   public int getUnitX(int actorId) {
      // Shifting right by 10 divides by 1024, undoing the scaling applied in onSpawn: a posX of
      // 49152 reads as 48.
      return this.world.getObject(actorId).posX >> 10;
   }

   public int getUnitY(int actorId) {
      return this.world.getObject(actorId).posY >> 10;
   }

   /**
    * Unlike HostScript, this host reports true.
    */
   public boolean isSkipping() {
      return true;
   }

   public int getUnitRank(int actorId) {
      return this.world.getObject(actorId).state;
   }

   public void selectUnit(int actorId) {
      EffectSprite actor = this.world.getObject(actorId);
      this.world.setFocus(actor);
   }

   /**
    * Id 100 selects every object whose type is 0 or 1 instead of a single object; objects of other
    * types are left as they are. deactivateUnit follows the same rule.
    */
   public void activateUnit(int actorId) {
      if(actorId == 100) {
         Enumeration actor = this.world.getObjects().elements();

         while(true) {
            while(actor.hasMoreElements()) {
               EffectSprite actor1 = (EffectSprite)actor.nextElement();
               switch(actor1.getType()) {
               case 0:
               case 1:
                  actor1.setAlive(true);
               default:
                  break;
               }
            }

            return;
         }
      } else {
         EffectSprite actor2 = this.world.getObject(actorId);
         actor2.setAlive(true);
      }
   }

   public void deactivateUnit(int actorId) {
      if(actorId == 100) {
         Enumeration actor = this.world.getObjects().elements();

         while(true) {
            while(actor.hasMoreElements()) {
               EffectSprite actor1 = (EffectSprite)actor.nextElement();
               switch(actor1.getType()) {
               case 0:
               case 1:
                  actor1.setAlive(false);
               default:
                  break;
               }
            }

            return;
         }
      } else {
         EffectSprite actor2 = this.world.getObject(actorId);
         actor2.setAlive(false);
      }
   }

   public void setUnitTarget(int actorId, int targetX, int targetY) {
      this.world.getObject(actorId).setPixelPos(targetX, targetY);
   }

   public void setUnitVisible(int actorId, int visible) {
      // Only the value 1 counts as visible; any other value passes false.
      this.world.getObject(actorId).setReady(visible == 1);
   }

   public boolean canAttack(int actor1Id, int actor2Id) {
      EffectSprite actor1 = this.world.getObject(actor1Id);
      EffectSprite actor2 = this.world.getObject(actor2Id);
      return actor1.collidesWith(actor2);
   }

   public void moveUnit(int actorId, int targetX, int targetY) {
      this.world.getObject(actorId).findPath(targetX, targetY);
   }

   public void onTouch(int actorId, int param) {
      EffectSprite actor = this.world.getObject(actorId);
   }

   /**
    * The target is relative to the player's tile: with the player at (5, 7) and an offset of (2,
    * -1), the unit paths to (7, 6).
    */
   public void onMove(int actorId, int offsetX, int offsetY) {
      EffectSprite screen = this.world.getPlayer();
      int tileX = screen.getTileX();
      int tileY = screen.getTileY();
      this.world.getObject(actorId).findPath(tileX + offsetX, tileY + offsetY);
   }

   public void onRegion(int actorId, int targetX, int targetY, int speed) {
      this.world.getObject(actorId).moveTo(targetX, targetY, speed);
   }

   public void onRegionEnd(int actorId, int targetX, int targetY, int direction) {
      this.world.getObject(actorId).place(targetX, targetY, direction);
   }

   public void onLink(int actorId, int targetId) {
      EffectSprite actor = this.world.getObject(actorId);
      EffectSprite target = this.world.getObject(targetId);
      actor.setPos(target.getPosX(), target.getPosY());
   }

   public void onEffect(int effectId, int x, int y, int type, int direction) {
      // Tile coordinates become scaled positions: x is shifted left by 10 and multiplied by the
      // tile width, so x 3 with a tile width of 16 gives 3072 times 16, which is 49152.
      EffectSprite obj = this.world.spawnObject(effectId, -1);
      int realX = (x << 10) * this.world.getEngine().tileWidth;
      int realY = (y << 10) * this.world.getEngine().tileHeight;
      obj.setPositionState(realX, realY, type);
   }

   public void onSpawn(int objectId, int tileX, int tileY, int state, int mirrored) {
      EffectSprite obj = this.world.spawnObject(objectId, -1);
      int realX = (tileX << 10) * this.world.getEngine().tileWidth;
      int realY = (tileY << 10) * this.world.getEngine().tileHeight;
      obj.setPositionState(realX, realY, state);
      // The mirrored flag is applied after placement, by setting the sign bit on the same state.
      if (mirrored == 1) {
         obj.setState(state | -2147483648);
      }

   }

   public void onPair(int first, int second) {}

   public boolean canOpen(int actorId) {
      return this.world.getObject(actorId).isNoPath();
   }

   public boolean isReady(int actorId) {
      return this.world.getObject(actorId).isPathArrived();
   }

   /**
    * Commands 0 to 8 run in the switch, and commands 3 and 9 do nothing. Any command above 9 is
    * then split by its last digit: a last digit of 1 shows overlay number command / 10, so 31
    * shows overlay 3, while any other last digit, as in 30, hides the overlay.
    */
   public void onCommandEx(int command, int arg1, int arg2, int arg3, int arg4) {
      switch(command) {
      case -1:
         this.world.onSelect(arg1, arg2);
         break;
      case 0:
         this.world.onKey(arg1);
         break;
      case 1:
         // Command 1 takes arg1 gold and calls the world's onPause when the player can afford it;
         // otherwise it passes arg3 to playSound and takes no gold.
         if(SaveState.getInstance().getGold() >= arg1) {
            SaveState.getInstance().spendGold(arg1);
            this.world.onPause();
         } else {
            this.playSound(arg3);
         }
         break;
      case 2:
         if(arg2 == 1) {
            this.world.startShake(arg1);
         } else {
            this.world.stopShake();
         }
         break;
      default:
         break;
      case 4:
         this.world.getObject(arg1).startFade(2);
         break;
      case 5:
         // Command 5 sets the state the same way onProgress does, with arg3 choosing the sign bit,
         // and then starts fade 1. Command 4 only starts fade 2.
         this.onProgress(arg1, arg2, arg3);
         this.world.getObject(arg1).startFade(1);
         break;
      case 6:
         this.world.getObject(arg1).setHint(arg2, arg3);
         break;
      case 7:
         // With both arguments zero, the camera targets the player's left and top for the view
         // size. Otherwise the tile coordinates are shifted left by 4 and offset, so arg1 10 gives
         // (160 - 120) << 10, which is 40960. setPosition then moves the camera to the target at
         // once.
         if(arg1 == 0 && arg2 == 0) {
            this.world.setTarget(this.world.getPlayer().getLeft(this.world.viewWidth), this.world.getPlayer().getTop(this.world.viewHeight));
         } else {
            this.world.setTarget((arg1 << 4) - 120 << 10, (arg2 << 4) - 160 << 10);
         }

         this.world.setPosition(this.world.targetX, this.world.targetY);
         break;
      case 8:
         this.world.onTimer(arg1, arg2, arg3);
      }

      if(command > 9) {
         if(command % 10 == 1) {
            this.world.showOverlay(command / 10, arg1, arg2, arg3, arg4);
         } else {
            this.world.hideOverlay();
         }
      }

   }

   /**
    * Returns false while both party units have more than 1 HP. When either is at 1 or below, both
    * have HP and MP restored and the method returns true.
    */
   public boolean canEndTurn() {
      SaveState saveState = SaveState.getInstance();
      int firstHp = saveState.getUnit(0).getHp();
      int secondHp = saveState.getUnit(1).getHp();
      if(firstHp > 1 && secondHp > 1) {
         return false;
      } else {
         for(int i = 0; i < 2; ++i) {
            saveState.getUnit(i).restoreHp();
            saveState.getUnit(i).restoreMp();
         }

         return true;
      }
   }

   /**
    * Every trigger in the world is marked pending after the value changes, and then GameState
    * updates its status. The values 91 and 1000 add a screen change or a return through onBack;
    * these checks use the value, not the flag id.
    */
   public void onMark(int flagId, int value) {
      SaveState saveState = SaveState.getInstance();
      saveState.setValue(flagId, value);
      for(int i = 0; i < this.world.triggers.length; ++i) {
         this.world.triggers[i].markPending();
      }
      GameState.getInstance().updateStatus();
      if(value == 91) {
         GameState.getInstance().showScreen(9);
      }

      if(value == 1000) {
         this.world.onBack();
      }

   }

   public void onNotice(String text) {
      GameScene2 world = this.world;
   }

   public void onSay(String text) {
      this.world.onText(text);
   }

   public void onTalk(String first, String second, String third) {
      this.world.onLink(first, second, third);
   }

   public void onAnnounce(int type, String text, int arg1, int arg2) {}

   /**
    * onSlot adds and onSetValue removes for the same type codes: 2 items, 3 materials, 4 a hero's
    * unlock or lock (param2 picks the hero), 5 tallies, 7 flags, 8 ownership, and 9 gold in
    * hundreds, so param1 5 moves 500 gold. Any other code does nothing.
    */
   public void onSlot(int type, int param1, int param2) {
      SaveState saveState = SaveState.getInstance();
      switch(type) {
      case 2:
         saveState.addItems(param1, param2);
         break;
      case 3:
         saveState.addMaterials(param1, param2);
         break;
      case 4:
         // Candidates are refreshed only after an unlock; the lock branch in onSetValue does not
         // refresh them.
         Hero unit = saveState.getUnit(param2);
         unit.unlock(param1);
         unit.refreshCandidates();
         break;
      case 5:
         saveState.addTallies(param1, param2);
         break;
      case 7:
         saveState.setFlag(param1);
         break;
      case 8:
         saveState.setOwned(param1);
         break;
      case 9:
         saveState.addGold(param1 * 100);
         break;
      }

   }

   public void onSetValue(int type, int param1, int param2) {
      SaveState saveState = SaveState.getInstance();
      switch(type) {
      case 2:
         saveState.removeItems(param1, param2);
         break;
      case 3:
         saveState.removeMaterials(param1, param2);
         break;
      case 4:
         saveState.getUnit(param2).lock(param1);
         break;
      case 5:
         saveState.removeTallies(param1, param2);
         break;
      case 7:
         saveState.clearFlag(param1);
         break;
      case 8:
         saveState.clearOwned(param1);
         break;
      case 9:
         saveState.spendGold(param1 * 100);
         break;
      }

   }

   public void onLevel(int levelId) {}

   public void onBranch(int branchId) {}

   public void onCursor(int commandType) {
      this.world.onCustom(commandType);
   }

   public boolean isLocked() {
      return this.world.isLocked();
   }

   public void onReset() {
      this.world.onResume();
   }

   public int getCount() {
      return this.world.getResult();
   }

   public void onPrepare() {}

   public void onTick() {}

   public void onStart() {}

   public void onBegin() {
      this.world.onReset();
   }

   public void onPause() {
      this.world.onStop();
   }

   public void onEnd() {
      this.world.onExit();
   }

   public void onFinish() {}

   public void onFrame(int arg1, int arg2, int arg3, int arg4) {}

   public boolean isRunning() {
      return this.world.hasNoDialog();
   }

   /**
    * Reused by every onLocate call, so each call overwrites the same array handed to startBattle
    * instead of allocating a new one.
    */
   private int[] argBuffer = new int[3];

   /**
    * When param1 is 1 and the first saved value is 3 or less, both party units are set back to
    * level 1 before the scene change. The scene changes for any param1.
    */
   public void onCondition(int param1, int param2, int param3) {
      if(param1 == 1) {
         int[] values = SaveState.getInstance().getValues();
         if(values[0] <= 3) {
            for(int i = 0; i < 2; ++i) {
               SaveState.getInstance().getUnit(i).setLevel(1);
            }
         }
      }

      this.world.changeScene(param1, param2, param3);
   }

   public int getCameraX() {
      return this.world.cameraX >> 10;
   }

   public int getCameraY() {
      return this.world.cameraY >> 10;
   }

   /**
    * Despite their names, these return the view width and height divided by 1024, not a cursor
    * position.
    */
   public int getCursorX() {
      return this.world.viewWidth >> 10;
   }

   public int getCursorY() {
      return this.world.viewHeight >> 10;
   }

   /**
    * Uses the same scaling as command 7 of onCommandEx: tileY 12 gives (192 - 160) << 10, which is
    * 32768.
    */
   public void onPoint(int tileX, int tileY) {
      this.world.setTarget((tileX << 4) - 120 << 10, (tileY << 4) - 160 << 10);
   }

   public void onClear() {
      this.world.clearTarget();
   }

   public boolean isEnabled() {
      return this.world.isCameraSettled();
   }

   /**
    * Packs x, y and state into argBuffer and starts the battle with false as the last argument. If
    * the world reports its last script, the GameWorld singleton's trigger index becomes the
    * current trigger's script count, and its battle triggers become that trigger's scripts.
    */
   public void onLocate(int x, int y, int state, int action, int direction) {
      this.argBuffer[0] = x;
      this.argBuffer[1] = y;
      this.argBuffer[2] = state;
      this.world.startBattle(this.argBuffer, action, direction, false);
      if(this.world.isLastScript()) {
         this.world.getState();
         GameWorld.getInstance().setTriggerIndex(this.world.getCurrentTrigger().getScriptCount());
         this.world.getState();
         GameWorld.getInstance().battleTriggers = this.world.getCurrentTrigger().getScripts();
      }

   }
}
