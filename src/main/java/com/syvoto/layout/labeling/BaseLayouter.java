/*
 * Hands out the nodes of a graph component by component: collectNodes records the nodes a graph
 * shows now, layoutComponent appends them to the caller's list.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

class BaseLayouter {
  private final NodeStack collected = new NodeStack();

  protected void collectNodes(NodeComparator graph) {
    collected.clear();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      collected.add(nc.node());
    }
  }

  public void layoutComponent(NodeStack nodes) {
    nodes.addAll(collected);
  }
}
