/*
 * The halo of a node: extra space on its top, left, bottom and right side that edges keep clear
 * of. Halos are registered per node under RECTANGLE_DP_KEY; nodes without one have EMPTY.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.TypedKey;

public final class EdgeRouter {
  public static final TypedKey<EdgeRouter> RECTANGLE_DP_KEY = new TypedKey<>(
      EdgeRouter.class, "NodeHaloDpKey");

  public static final EdgeRouter EMPTY = new EdgeRouter(0, 0, 0, 0);

  public final double top;
  public final double left;
  public final double bottom;
  public final double right;

  private EdgeRouter(double top, double left, double bottom, double right) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  public static EdgeRouter create(double top, double left, double bottom, double right) {
    if (top < 0 || left < 0 || bottom < 0 || right < 0) {
      throw new IllegalArgumentException("negative halo");
    }
    return new EdgeRouter(top, left, bottom, right);
  }

  /**
   * Returns the halo registered for the node, or EMPTY.
   */
  public static EdgeRouter forNode(GraphData graph, Node node) {
    EdgeMap2 map = graph.getDataProvider(RECTANGLE_DP_KEY);
    Object halo = map == null ? null : map.getObject(node);
    return halo instanceof EdgeRouter ? (EdgeRouter) halo : EMPTY;
  }

  /**
   * Returns the bounds of the node enlarged by its halo.
   */
  public static Bounds2 nodeBounds(GraphData graph, Node node) {
    EdgeRouter h = forNode(graph, node);
    return new Bounds2(graph.getX(node) - h.left, graph.getY(node) - h.top,
        graph.getWidth(node) + h.left + h.right, graph.getHeight(node) + h.top + h.bottom);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EdgeRouter)) {
      return false;
    }
    EdgeRouter h = (EdgeRouter) o;
    return top == h.top && left == h.left && bottom == h.bottom && right == h.right;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(top) ^ 31 * Double.hashCode(left) ^ 961 * Double.hashCode(bottom)
        ^ 29791 * Double.hashCode(right);
  }
}
