/*
 * Holds a graph for node traversal; setGraph stores it and then calls init, and subclasses supply
 * node and successor iterators over it.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.Iterator;

abstract class NodeIteratorBase {
  NodeComparator graph;

  NodeIteratorBase() {
    super();
  }

  NodeIteratorBase(final NodeComparator g) {
    super();

    setGraph(g);
  }

  void setGraph(NodeComparator g) {
    graph = g;

    init();
  }

  protected abstract void init();

  abstract Iterator successorIterator(Node v);

  abstract Iterator nodeIterator();
}
