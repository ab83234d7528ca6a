/*
 * Orders a graph's nodes and edges by the Comparable values that two registered data providers
 * return, then drives the graph data through its per-element setup in that order before handing it
 * to the next stage. visitGraph requires both providers and sorts the node and edge arrays. It
 * then calls initEdge, initNode, finishNode, finishEdge and finishEdgeSetup in that fixed
 * sequence, each as a full pass over its array. putIndices is a separate helper that fills two
 * maps with each element's own index as an Integer.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;

public class ComparableSortStage extends LayoutStage {
/**
 * Key under which the graph must register the provider of node comparables; visitGraph throws if
 * it is absent.
 */
public static final TypedKey<Comparable> NODE_COMPARABLE_DPKEY;
public static final TypedKey2<Comparable> EDGE_COMPARABLE_DPKEY;
   
   public ComparableSortStage()
   {
      this((LayoutHost) null);
   }
   public ComparableSortStage(LayoutHost next)
   {
      super(next);
   }
   @Override
   public void visitGraph(GraphData graphData)
   {
      // Read once at entry, so a stop flag set while this method runs does not affect the loops
      // below.
      boolean stopRequested = GraphData.stopRequested;
      Node[] nodeArray = graphData.getNodeArray();
      Edge[] edgeArray = graphData.getEdgeArray();
      EdgeMap2 nodeComparables = graphData.getDataProvider(NODE_COMPARABLE_DPKEY);
      EdgeMap2 edgeComparables = graphData.getDataProvider(EDGE_COMPARABLE_DPKEY);
      // Both providers are checked before any array is sorted or any element is initialized.
      if (nodeComparables == null) {
         throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
      }
      if (edgeComparables == null) {
         throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
      }
      // sort nodes and edges by their registered comparables
      IntMath.sort(nodeArray, IntMath.comparingComparableKey(nodeComparables));
      IntMath.sort(edgeArray, IntMath.comparingComparableKey(edgeComparables));
      // the index is reset after each pass, so a stop leaves every pass on the same elements
      int i = 0;
      initEdges: {
         while (i < edgeArray.length) {
            graphData.hideEdge(edgeArray[i]);
            i++;
            if (stopRequested) break initEdges;
         }
      }
      i = 0;
      initNodes: {
         while (i < nodeArray.length) {
            graphData.hideNode(nodeArray[i]);
            i++;
            if (stopRequested) break initNodes;
         }
      }
      i = 0;
      finishNodes: {
         while (i < nodeArray.length) {
            graphData.restoreNode(nodeArray[i]);
            i++;
            if (stopRequested) break finishNodes;
         }
      }
      i = 0;
      finishEdges: {
         while (i < edgeArray.length) {
            graphData.restoreEdge(edgeArray[i]);
            i++;
            if (stopRequested) break finishEdges;
         }
      }
      i = 0;
      // Unlike the passes above, a stop here returns at once and the next stage is not notified.
      while (i < edgeArray.length) {
         graphData.getBends(edgeArray[i]);
         i++;
         if (stopRequested) return;
      }
      notifyNext(graphData);
   }
   /**
    * Stores the index of every node and edge of the given graph in the given maps.
    */
   public static final void putIndices(NodeComparator indexBasedNodeComparator, GenericMap nodeMapDataProvider, GenericMap edgeMapDataProvider) {
      boolean stopRequested = GraphData.stopRequested;
      NodeCursor nc = indexBasedNodeComparator.nodes();
      while (nc.ok()) {
         Node n = nc.node();

         // Each node maps to a boxed copy of its own index; for example, a node with index 3 maps
         // to Integer 3.
         nodeMapDataProvider.put(n, Integer.valueOf(n.index()));
         nc.next();
         if (stopRequested) break;
      }
      EdgeCursor ec = indexBasedNodeComparator.edges();
      while (ec.ok()) {
         Edge e = ec.edge();

         // Edges are filled only after the node pass ends, and the same stop check cuts this pass
         // short after the current edge.
         edgeMapDataProvider.put(e, Integer.valueOf(e.index()));
         ec.next();
         if (stopRequested) break;
      }
   }
   static 
   {
      NODE_COMPARABLE_DPKEY = new TypedKey<Comparable>(ComparableSortStage.class, "NodeComparableDpKey");
      EDGE_COMPARABLE_DPKEY = new TypedKey2<Comparable>(ComparableSortStage.class, "EdgeComparableDpKey");
   }
}
