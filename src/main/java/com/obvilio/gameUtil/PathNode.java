/*
 * A grid node with byte coordinates and a parent link; expand enqueues each walkable,
 * not-yet-queued orthogonal neighbour with this node as its parent.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TileMapLayer;

class PathNode {
   byte posX;
   byte posY;
   PathNode parent;

   PathNode(int x, int y, PathNode parent) {
      // Coordinates outside -128..127 wrap when cast, so maps must stay within that range.
      this.posX = (byte)x;
      this.posY = (byte)y;
      this.parent = parent;
   }

   boolean isAt(int x, int y) {
      return this.posX == x && this.posY == y;
   }

   void expand(TileMapLayer layer, PathQueue queue) {
      // dir 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1.
      for(int dir = 0; dir < 4; ++dir) {
         int nextX = this.posX + this.dx(dir);
         int nextY = this.posY + this.dy(dir);
         if(layer.isWalkable(nextX, nextY) && !queue.containsPosition(nextX, nextY)) {
            PathNode next = new PathNode(nextX, nextY, this);
            queue.enqueue(next);
         }
      }
   }

   private final int dx(int dir) {
      switch(dir) {
      case 1:
         return 1;
      case 3:
         return -1;
      default:
         return 0;
      }
   }

   private final int dy(int dir) {
      switch(dir) {
      case 0:
         return -1;
      case 2:
         return 1;
      default:
         return 0;
      }
   }
}
