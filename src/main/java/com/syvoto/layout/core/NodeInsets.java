/*
 * How far the labels of a node reach beyond the node's box on each side. Routers use it to keep
 * edges clear of node labels.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Node;

public final class NodeInsets {
  public static final NodeInsets EMPTY = new NodeInsets(0, 0, 0, 0);

  public final double top;
  public final double left;
  public final double bottom;
  public final double right;

  private NodeInsets(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  /**
   * True if any node of the graph has a label.
   */
  public static boolean hasInsets(GraphData graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (graph.getEdgesOf(nc.node()).length > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the space the node's labels take outside the node's box, or EMPTY.
   */
  public static NodeInsets getInsets(GraphData graph, Node node) {
    Anchorable[] labels = graph.getEdgesOf(node);
    if (labels.length == 0) {
      return EMPTY;
    }
    double x = graph.getX(node);
    double y = graph.getY(node);
    double maxX = x + graph.getWidth(node);
    double maxY = y + graph.getHeight(node);
    double top = 0, left = 0, bottom = 0, right = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i].getBox() == null) {
        continue;
      }
      Bounds2 b = labels[i].getBox().getBounds();
      top = Math.max(top, y - b.getY());
      left = Math.max(left, x - b.getX());
      bottom = Math.max(bottom, b.getY() + b.getHeight() - maxY);
      right = Math.max(right, b.getX() + b.getWidth() - maxX);
    }
    return top == 0 && left == 0 && bottom == 0 && right == 0
        ? EMPTY : new NodeInsets(top, left, bottom, right);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NodeInsets)) {
      return false;
    }
    NodeInsets n = (NodeInsets) o;
    return top == n.top && left == n.left && bottom == n.bottom && right == n.right;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(top) ^ 31 * Double.hashCode(left) ^ 961 * Double.hashCode(bottom)
        ^ 29791 * Double.hashCode(right);
  }
}
