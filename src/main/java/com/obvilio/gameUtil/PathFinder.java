/*
 * Finds a shortest four-directional tile route by breadth-first search: findPath reads the queue
 * front, expands its walkable unqueued neighbours, then advances, and the goal node's parent chain
 * becomes the path.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.TileMapLayer;

public class PathFinder {

   private static PathFinder instance;
   public final byte[][] findPath(int startX, int startY, int endX, int endY, TileMapLayer layer) {
      PathQueue openList = new PathQueue();
      openList.startWith(new PathNode(startX, startY, null));

      while(true) {
         PathNode current = openList.poll();
         if(current == null) {
            // The queue is exhausted, so the target is unreachable.
            return null;
         }

         if(current.isAt(endX, endY)) {
            return buildPath(current);
         }

         current.expand(layer, openList);
         // poll only peeks, so the node is dropped here, after expand.
         openList.advance();
      }
   }

   /**
    * Returns one [x, y] byte pair per step, with the start first and the goal last.
    */
   private final byte[][] buildPath(PathNode node) {
      int length = 0;
      PathNode current = node;

      do {
         ++length;
         current = current.parent;
      } while(current != null);

      byte[][] path = new byte[length][2];

      for(int i = length - 1; i >= 0; --i) {
         path[i][0] = node.posX;
         path[i][1] = node.posY;
         node = node.parent;
      }

      return path;
   }

   public static final PathFinder getInstance() {
      if(instance == null) {
         instance = new PathFinder();
      }

      return instance;
   }

   private PathFinder() {
   }
}
