/*
 * Keeps an integer tag and five integer slots, ignoring writes and returning -1 for reads outside
 * indices 0 to 4.
 */
package com.obvilio.script;

public class SmallIntArray {

   private int tag = 0;
   private int[] slots;

   public SmallIntArray(int tag) {
      this.tag = tag;
      this.slots = new int[5];
   }

   public void setSlot(int index, int value) {
      if (index >= 0 && index < 5) {
         this.slots[index] = value;
      }

   }

   public int getSlot(int index) {
      // A slot that holds -1 reads the same as an out-of-range index, such as getSlot(5).
      return index >= 0 && index < 5 ? this.slots[index] : -1;
   }
}
