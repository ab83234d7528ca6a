/*
 * Spacing stage: grows every node by the spacing value (half of it on each side, around its
 * center) while the next stage runs, so the layout keeps at least that much room between node
 * boxes, then gives each node its own size back around the center it was moved to.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;
import java.util.HashMap;
import java.util.Map;

public class LabelSpacing extends LayoutStage {
  private int value;

  public LabelSpacing(LayoutHost next) {
    super(next);
  }

  public void setValue(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (value <= 0) {
      notifyNext(graph);
      return;
    }
    Map<Node, PortConstraint> sizes = new HashMap<Node, PortConstraint>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      PortConstraint size = graph.getSize(n);
      Point center = graph.getCenter(n);
      sizes.put(n, size);
      graph.setSize(n, size.getWidth() + value, size.getHeight() + value);
      graph.setCenter(n, center);
    }
    try {
      notifyNext(graph);
    } finally {
      for (Map.Entry<Node, PortConstraint> e : sizes.entrySet()) {
        Point center = graph.getCenter(e.getKey());
        graph.setSizeFromDimension(e.getKey(), e.getValue());
        graph.setCenter(e.getKey(), center);
      }
    }
  }
}
