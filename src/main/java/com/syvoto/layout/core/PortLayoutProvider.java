/*
 * Picks one layout algorithm for the whole graph. It scans the nodes in cursor order for a
 * LayoutHost registered under LAYOUT_DP_KEY and runs the first one it finds, or falls back to
 * getNext when no node has one.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.TypedKey;

/**
 * Layout stage that passes the graph to the layout algorithm registered for a node.
 * If no node has one, the next algorithm is used.
 */
public class PortLayoutProvider extends LayoutStage {
  /**
   * Key instance used to access a per node layout algorithm.
   */
  public static final TypedKey<LayoutHost> LAYOUT_DP_KEY = new TypedKey<LayoutHost>(PortLayoutProvider.class, "LayoutDpKey");
  
  public PortLayoutProvider() {
    super((LayoutHost)null);
  }
  
  @Override
  public void visitGraph(GraphData graph) {
    LayoutHost algorithm = findLayoutPort(graph);
    // A null result means no layout runs at all. This happens when nothing is registered and no
    // next stage is set, or when a stop request returned a null lookup.
    if (algorithm != null) {
      algorithm.visitGraph(graph);
    }
  }

  /**
   * Returns the algorithm of the first node that has one, or the next algorithm otherwise.
   */
  protected LayoutHost findLayoutPort(final GraphData graph) {
    EdgeMap2 edgeMap = graph.getDataProvider(LAYOUT_DP_KEY);
    if (edgeMap != null) {
      NodeCursor cursor = graph.nodes();
      while(cursor.ok()) {
        LayoutHost algorithm = (LayoutHost)edgeMap.getObject(cursor.current());
        // Once a stop is requested, the value just looked up is returned even if it is null, so
        // the remaining nodes are never scanned.
        if (GraphData.stopRequested) {
          return algorithm;
        }
        if (algorithm != null) {
          return algorithm;
        }
        cursor.next();
        if (GraphData.stopRequested) {
          break;
        }
      }
    }
    return getNext();
  }
}
