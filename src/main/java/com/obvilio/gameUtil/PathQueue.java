/*
 * Ring buffer used as a level-by-level breadth-first queue: head is the node being processed and
 * tail the next free slot, frontStart and frontEnd mark where the previous and current levels
 * begin, and remainingInLevel and nextLevelCount count the nodes per level.
 */
package com.obvilio.gameUtil;

public class PathQueue {
   private PathNode[] nodes = new PathNode[100];
   private int head;
   private int tail;
   private int frontStart;
   private int frontEnd;
   private int remainingInLevel;
   private int nextLevelCount;

   boolean containsPosition(int x, int y) {
      PathNode[] all = this.nodes;
      int index = this.tail;

      // Scans back from tail to frontStart, covering the next, current and previous levels; on a
      // four-neighbour grid, an earlier visit of a neighbour lies in one of these.
      do {
         --index;
         if(index < 0) {
            index = all.length - 1;
         }

         if(all[index].isAt(x, y)) {
            return true;
         }
      } while(index != this.frontStart);

      return false;
   }

   PathNode poll() {
      return this.head == this.tail?null:this.nodes[this.head];
   }

   void advance() {
      ++this.head;
      if(this.head == this.nodes.length) {
         this.head = 0;
      }

      --this.remainingInLevel;
      if(this.remainingInLevel == 0) {
         this.frontStart = this.frontEnd;
         this.frontEnd = this.head;
         this.remainingInLevel = this.nextLevelCount;
         this.nextLevelCount = 0;
      }

   }

   void startWith(PathNode node) {
      this.frontStart = this.frontEnd = this.nextLevelCount = 0;
      this.remainingInLevel = 1;
      this.nodes[this.tail++] = node;
   }

   void enqueue(PathNode node) {
      // Slots before frontStart may be reused, so reaching it means the ring is full.
      if(this.tail == this.frontStart) {
         this.grow();
      }

      ++this.nextLevelCount;
      this.nodes[this.tail++] = node;
      if(this.tail == this.nodes.length) {
         this.tail = 0;
      }

   }

   private final void grow() {
      PathNode[] old = this.nodes;
      int length = old.length;
      this.nodes = new PathNode[length + 50];
      // Rotates frontStart to index 0: with 100 slots and frontStart 30, old 30..99 move to 0..69
      // and old 0..29 to 70..99.
      System.arraycopy(old, this.frontStart, this.nodes, 0, length - this.frontStart);
      System.arraycopy(old, 0, this.nodes, length - this.frontStart, this.frontStart);
      this.head -= this.frontStart;
      if(this.head < 0) {
         this.head += length;
      }

      this.frontEnd -= this.frontStart;
      if(this.frontEnd < 0) {
         this.frontEnd += length;
      }

      this.tail = length;
      this.frontStart = 0;
   }
}
