/*
 * Temporarily enlarges undersized nodes to a minimum width and height, runs the next stage, then
 * shrinks them back. Original sizes are stored in a size map and the enlarged nodes in a stack,
 * which the restore pass walks after notifyNext.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;

/**
 * Sets a given minimum size for nodes before calling the next stage in the stage hierarchy.
 * For each node with a layout width or a layout height smaller than the given minimum size, the
 * minimum size is set for the node. After the next stage has been called, each of these nodes
 * gets its original size back, keeping its center.
 */
public class MinimumSizeStage extends LayoutStage {
   private double minWidth, minHeight; 
   
   public MinimumSizeStage(LayoutHost child, double minWidth, double minHeight) { 
      super((LayoutHost) null);
      this.minHeight = minHeight;
      this.minWidth = minWidth;
      setNext(child);
   }
      
   public MinimumSizeStage(LayoutHost child) {
      // Defaults both minimums to 1.
      this(child,1,1);
   }
      
   @Override
   public void visitGraph(GraphData graph) {
      boolean stopRequested = GraphData.stopRequested;
      DataMap area = graph.createNodeMap();
      NodeStack nodeSet = new NodeStack();
      NodeCursor nc = graph.nodes();
      int k = 0;
      boolean interrupted = false;
      while (nc.ok()) {
         Node node = nc.node();
         PortConstraint size = graph.getSize(node);
         // k is negative when the width is below minWidth, zero when equal and positive when
         // larger.
         k = size.getWidth() < minWidth ? -1 : (size.getWidth() == minWidth ? 0 : 1);
         if (stopRequested) {
            interrupted = true;
            break;
         }
         // A node is enlarged when either side is too small, and each side grows only as far as
         // needed; for example, 0.5 by 10 with minimums 1 and 1 becomes 1 by 10.
         if (k < 0 || size.getHeight() < minHeight) { 
            area.set(node, size);
            graph.setSize(node, 
                     Math.max(minWidth, size.getWidth()),
                     Math.max(minHeight, size.getHeight()));
            nodeSet.add(node);               
         }
         nc.next();
      }
      
      if (!interrupted) {
         notifyNext(graph);
      }
      nc = nodeSet.cursor();
      k = nc.ok() ? 1 : 0;
  
      // restore the original size of each enlarged node around its current center
      while (k != 0) {
         Node node = nc.node();
         PortConstraint size = (PortConstraint)area.get(node);
         // The center is taken before the size is reset and applied afterwards, so the node
         // shrinks around the center the next stage left it at.
         Point point = graph.getCenter(node);
         graph.setSizeFromDimension(node, size);
         graph.setCenter(node, point);
         nc.next();
         if (stopRequested) break;
         k = nc.ok() ? 1 : 0;
      }
      graph.disposeNodeMap(area);
   }
   
}
