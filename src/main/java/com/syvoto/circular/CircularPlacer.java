/*
 * Puts nodes on a circle of given radius around the origin in the order of a cursor, at equal
 * angular steps starting at angle 0. Where the group value (nodeData) changes from one node to
 * the next, one step stays empty, so groups stand apart on the circle; a constant value gives
 * plain equal spacing.
 */
package com.syvoto.circular;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

class CircularPlacer {
  private final double radius;
  private final NodeCursor order;
  private final EdgeMap2 nodeData;

  CircularPlacer(double radius, NodeCursor order, EdgeMap2 nodeData) {
    this.radius = radius;
    this.order = order;
    this.nodeData = nodeData;
  }

  void place(GraphData graph) {
    int n = order.size();
    if (n == 0) {
      return;
    }
    Node[] nodes = new Node[n];
    int i = 0;
    for (order.toFirst(); order.ok(); order.next()) {
      nodes[i++] = order.node();
    }
    boolean[] gapBefore = new boolean[n];
    int slots = n;
    for (i = 1; i < n; i++) {
      if (!sameGroup(nodes[i - 1], nodes[i])) {
        gapBefore[i] = true;
        slots++;
      }
    }
    if (slots > n && !sameGroup(nodes[n - 1], nodes[0])) {
      slots++;
    }
    double step = 2 * Math.PI / slots;
    double angle = 0;
    for (i = 0; i < n; i++) {
      if (gapBefore[i]) {
        angle += step;
      }
      graph.setCenterXY(nodes[i], Math.cos(angle) * radius, Math.sin(angle) * radius);
      angle += step;
    }
  }

  private boolean sameGroup(Node a, Node b) {
    Object ga = nodeData.getObject(a);
    Object gb = nodeData.getObject(b);
    return ga == null ? gb == null : ga.equals(gb);
  }
}
