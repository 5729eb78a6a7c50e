/*
 * Gives scripts a common callback surface: drawing helpers that act on the one Graphics passed to
 * the constructor, loaders that go through DataReader, Animation and Sprite, and many hooks that
 * default to no-ops or fixed answers. Subclasses must supply the seven abstract callbacks and
 * override only the hooks their host supports, so any hook a subclass leaves alone returns the
 * default here, such as 0 for coordinates or true for canOpen. A few defaults act on global state
 * directly: party membership and equipment in SaveState, and key handling in GameState.
 */
package com.obvilio.script;

import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.game.EffectSprite;
import com.obvilio.game.GameState;
import com.obvilio.game.SaveState;
import com.obvilio.game.ScriptManager;
import com.obvilio.util.DataReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScriptBase {

   /**
    * Shared by every draw wrapper below, so a color or clip set through setColor or setClip
    * carries over to later draw calls until it is changed.
    */
   private Graphics graphics;

   public ScriptBase(Graphics graphics) {
      this.graphics = graphics;
   }

   public String loadString(String group, int index) {
      return DataReader.readString(group, index);
   }

   public Image loadImage(String group, int index) {
      return DataReader.loadImage(group, index);
   }

   public Animation getEntity(int dataId) {
      return Animation.load(dataId, 2);
   }

   public Sprite getSprite(int animId) {
      return Sprite.load(animId, 2);
   }

   public void onPointer(int x, int y) {}

   /**
    * Plays nothing itself; it hands the id to the ScriptManager singleton's sendInput.
    */
   public void playSound(int soundId) {
      ScriptManager.getScriptManager().sendInput(soundId);
   }

   /**
    * Hosts without units inherit this null result.
    */
   public EffectSprite getUnit(int actorId) {
      return null;
   }

   public void actUnit(int actorId, int action) {}

   public abstract void onProgress(int actorId, int value, int flag);

   public abstract void onMessage(int type, String text, int arg1, int arg2);

   public abstract boolean isSkipping();

   public void setUnitVisible(int actorId, int visible) {}

   public void moveUnit(int actorId, int targetX, int targetY) {}

   public void onMove(int actorId, int offsetX, int offsetY) {}

   public void onTouch(int actorId, int param) {}

   public void onSpawn(int objectId, int tileX, int tileY, int state, int mirrored) {}

   public void onEffect(int effectId, int x, int y, int type, int direction) {}

   public void onRegion(int actorId, int targetX, int targetY, int speed) {}

   public void onRegionEnd(int actorId, int targetX, int targetY, int direction) {}

   public boolean canOpen(int actorId) {
      return true;
   }

   public boolean canUndo() {
      return true;
   }

   public void placeUnit(int actorId, int x, int y) {}

   public void onUnitReset(int actorId) {}

   /**
    * Coordinate queries report 0 until a subclass maps them to real positions.
    */
   public int getUnitX(int actorId) {
      return 0;
   }

   public int getUnitY(int actorId) {
      return 0;
   }

   public void selectUnit(int actorId) {}

   public void activateUnit(int actorId) {}

   public void deactivateUnit(int actorId) {}

   public void setUnitTarget(int actorId, int targetX, int targetY) {}

   public void onLink(int actorId, int animType) {}

   /**
    * By default attacks and turn ends (canEndTurn) are refused, while canOpen, canUndo and isReady
    * answer true.
    */
   public boolean canAttack(int actor1Id, int actor2Id) {
      return false;
   }

   public boolean isReady(int actorId) {
      return true;
   }

   public int getUnitRank(int actorId) {
      return 0;
   }

   public abstract boolean isRunning();

   public void onCommandEx(int param1, int param2, int param3, int param4, int param5) {}

   public boolean canEndTurn() {
      return false;
   }

   public boolean isLocked() {
      return true;
   }

   public void onNotice(String message) {}

   public void onBegin() {}

   public void onEnd() {}

   public void onPause() {}

   public abstract void onSay(String text);

   public void onReset() {}

   public void onLevel(int levelId) {}

   public void onFinish() {}

   public void onAnnounce(int type, String text, int arg1, int arg2) {}

   public void onSlot(int type, int param1, int param2) {}

   public void onSetValue(int type, int param1, int param2) {}

   public void onPair(int first, int second) {}

   public void onPrepare() {}

   public void onTick() {}

   public void onStart() {}

   public void onBranch(int branchId) {}

   public void onCondition(int param1, int param2, int param3) {}

   public int getCameraX() {
      return 0;
   }

   public int getCameraY() {
      return 0;
   }

   public int getCursorX() {
      return 0;
   }

   public int getCursorY() {
      return 0;
   }

   public void onPoint(int tileX, int tileY) {}

   public void onClear() {}

   public boolean isEnabled() {
      return true;
   }

   public abstract int getCount();

   public abstract void onTalk(String first, String second, String third);

   public void onCursor(int commandType) {}

   public void onEnter() {}

   public void onExit() {}

   public void onWait(int waitId) {}

   public void onMark(int flagId, int value) {}

   /**
    * Zero locks the hero in SaveState and any other value unlocks it. Only hero 1 gets further
    * setup; other ids stop after unlocking.
    */
   public void setHeroInParty(int inParty, int heroId) {
      SaveState saveState = SaveState.getInstance();
      if(inParty == 0) {
         saveState.lockUnit(heroId);
      } else {
         saveState.unlockUnit(heroId);
         switch(heroId) {
         case 1:
            // Hero 1 joins at hero 0's current level, and that same level drives the equipment
            // search below.
            saveState.getUnit(heroId).setLevel(saveState.getUnit(0).getLevel());
            int level = saveState.getUnit(0).getLevel();

            // Tries categories 4 to 8 and stores each positive result in an equip slot: 5 goes to
            // slot 2, 6 to slot 1, and the rest to category minus 4, so 4, 7 and 8 land in slots
            // 0, 3 and 4. A result of 0 or below leaves that slot unchanged.
            for(int slot = 4; slot <= 8; ++slot) {
               int equipSlot = saveState.getUnit(heroId).findBestEquipment(level, slot);
               if(equipSlot > 0) {
                  switch(slot) {
                  case 5:
                     saveState.getUnit(heroId).setEquipSlot(slot - 3, equipSlot);
                     break;
                  case 6:
                     saveState.getUnit(heroId).setEquipSlot(slot - 5, equipSlot);
                     break;
                  default:
                     saveState.getUnit(heroId).setEquipSlot(slot - 4, equipSlot);
                  }
               }
            }

            return;
         default:
         }
      }
   }

   public void onFrame(int arg1, int arg2, int arg3, int arg4) {}

   public void onLocate(int x, int y, int state, int action, int direction) {}

   /**
    * Translates GameState's current key: 1, 3, 4, 5 and 7 become 2, 4, 5, 6 and 8; any other key,
    * including 2 and 6, yields -1.
    */
   public int getMappedState() {
      switch(GameState.getInstance().getKey()) {
      case 1:
         return 2;
      default:
         return -1;
      case 3:
         return 4;
      case 4:
         return 5;
      case 5:
         return 6;
      case 7:
         return 8;
      }
   }

   public void onResult(int result) {}

   /**
    * Only clears GameState's held keys; nothing is redrawn here.
    */
   public void refresh() {
      GameState.getInstance().clearKeys();
   }

   public void onShow() {}

   public void onHide() {}

   /**
    * Each drawing wrapper passes its arguments unchanged to the shared Graphics, so coordinates
    * and anchors follow the lcdui API, and the current color and clip apply.
    */
   public void setColor(int R, int G, int B) {
      this.graphics.setColor(R, G, B);
   }

   public void setClip(int x, int y, int width, int height) {
      this.graphics.setClip(x, y, width, height);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public void drawImage(Image image, int x, int y, int anchor) {
      this.graphics.drawImage(image, x, y, anchor);
   }

   public void drawString(String text, int x, int y, int anchor) {
      this.graphics.drawString(text, x, y, anchor);
   }
}
