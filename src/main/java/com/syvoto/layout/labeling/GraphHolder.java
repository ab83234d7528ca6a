/*
 * Holds a WrappedLabelGraph, exposes it as the root GraphView for traversals, and creates
 * GraphWrapperFactory cursors bound to this holder. The graph is null until the constructor or
 * setGraph supplies one.
 */
package com.syvoto.layout.labeling;

class GraphHolder implements GraphViewSource {
   protected TreeNodeItem graph;

   public GraphHolder() {
   }

   public GraphHolder(TreeNodeItem graph0) {
      this.graph = graph0;
   }

   @Override
   public GraphView getGraph() {
      return this.graph;
   }

   public void setGraph(TreeNodeItem graph0) {
      this.graph = graph0;
   }

   /**
    * Clears the graph passed in, which need not be the held one. The held reference is left
    * unchanged.
    */
   public void clearGraph(TreeNodeItem graph0) {
      graph0.clear();
   }

   public GraphWrapperFactory newCursor() {
      return new GraphWrapperFactory(this);
   }

   /**
    * The new factory is positioned with forEachNode before it is returned.
    */
   public GraphWrapperFactory newCursorAt(AttributeFactory nodeCursor) {
      GraphWrapperFactory cwc = new GraphWrapperFactory(this);
      cwc.forEachNode(nodeCursor);
      return cwc;
   }

   public void releaseCursor(GraphWrapperFactory cursor) {
      cursor.clear();
   }
}
