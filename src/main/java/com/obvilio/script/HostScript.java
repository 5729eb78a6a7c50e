/*
 * Passes script callbacks straight to a GameWorld: messages, spoken text, link text and the result
 * count go to the host, and animation changes go to the actor the host finds by id.
 */
package com.obvilio.script;

import com.obvilio.game.BattleUnit2;
import com.obvilio.game.GameWorld;

import javax.microedition.lcdui.Graphics;

public class HostScript extends ScriptBase {

   private GameWorld host;

   public HostScript(Graphics graphics, GameWorld host) {
      super(graphics);
      this.host = host;
   }

   public void onMessage(int type, String text, int arg1, int arg2) {
      this.host.onMessage(type, text, arg1, arg2);
   }

   public boolean isSkipping() {
      return false;
   }

   public boolean isRunning() {
      return this.host.hasNoDialog();
   }

   /**
    * Does nothing when no actor has that id; the loop argument is not used.
    */
   public void onProgress(int actorId, int animIndex, int loop) {
      BattleUnit2 actor = this.host.findActorById(actorId);
      if (actor != null) {
         actor.setAnimationId(animIndex);
      }
   }

   public void onSay(String text) {
      this.host.onText(text);
   }

   public int getCount() {
      return this.host.getResult();
   }

   public void onTalk(String first, String second, String third) {
      this.host.onLink(first, second, third);
   }
}
