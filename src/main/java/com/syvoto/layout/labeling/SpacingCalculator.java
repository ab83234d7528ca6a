/*
 * Acts as a one-shot sweep state. A single handleEvent call resizes every marked node and records
 * the largest border count, and after that all queries answer from stored values. It reports no
 * further events and is always done, and advance does nothing. isInside and isOnEdge read the
 * context that handleEvent saves, so they need that call first.
 */
package com.syvoto.layout.labeling;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;

class SpacingCalculator implements SweepState {
   private LabelLayoutContext graphContext;
   /**
    * Is 0 until handleEvent runs and 2 afterwards. countRight and countAbove return it for every
    * node.
    */
   private int state = 0;
   private int minSpacing;
   private int maxBorder;

   public SpacingCalculator(int minSpacing) {
      this.minSpacing = minSpacing;
   }

   @Override
   public boolean hasMoreEvents() {
      return false;
   }

   @Override
   public void handleEvent(LabelLayoutContext graphContext) {
      boolean bypass = LabelLayoutGraph.bypass;
      this.graphContext = graphContext;
      // The maximum starts at 1, so after this call it is at least 1 even when no node is marked.
      this.maxBorder = 1;
      GraphData data = (GraphData)graphContext.getGraph();
      NodeCursor nodeCursor = graphContext.getGraph().nodes();

      while (nodeCursor.ok()) {
         Node n = nodeCursor.node();
         if (bypass) {
            return;
         }

         if (graphContext.isMarked(n)) {
            // Marked nodes become squares 1.5 times minSpacing on each side; with minSpacing 10
            // each is 15 by 15.
            data.setSize(nodeCursor.node(), this.minSpacing * 1.5, this.minSpacing * 1.5);
            // Only columns 0 and 2 of the four rows are read, so each row needs at least three
            // entries. Counts of 4 and 3 give a maxBorder of 4.
            int[][] droppedBorders = graphContext.getBorderCounts(n);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[0][0]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[1][0]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[2][0]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[3][0]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[0][2]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[1][2]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[2][2]);
            this.maxBorder = Math.max(this.maxBorder, droppedBorders[3][2]);
         }

         nodeCursor.next();
         if (bypass) {
            break;
         }
      }

      this.state = 2;
   }

   @Override
   public boolean isInside(Node n) {
      return this.graphContext.isMarked(n);
   }

   @Override
   public int countRight(Node n) {
      return this.state;
   }

   @Override
   public int countAbove(Node n) {
      return this.state;
   }

   @Override
   public boolean isOnEdge(Node n) {
      return this.isInside(n);
   }

   @Override
   public double getPriority() {
      // Twice maxBorder: 8 when maxBorder is 4, at least 2 after handleEvent, and 0 before it.
      return (double)(2 * this.maxBorder);
   }

   @Override
   public int getSide() {
      return 2;
   }

   @Override
   public boolean isDone() {
      return true;
   }

   @Override
   public int countLeft(Node n) {
      return this.maxBorder;
   }

   @Override
   public int countBelow(Node n) {
      return this.maxBorder;
   }

   @Override
   public void advance() {
   }
}
