/*
 * An order of the nodes of a graph: iterator2 walks them, by default in the graph's node order;
 * subclasses may reorder them and reset their state.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.NodeComparator;
import java.util.Iterator;

abstract class EdgeSetBase {
  protected NodeComparator graph;

  EdgeSetBase() {
  }

  EdgeSetBase(NodeComparator graph) {
    this.graph = graph;
  }

  protected abstract void reset();

  Iterator iterator2() {
    return new CoordinateList(graph.nodes()).iterator();
  }
}
