/*
 * Keeps the visible nodes of a graph inside an area: a node that fits into the area but lies
 * partly or wholly outside it is moved the shortest way in; a node larger than the area (such as
 * the container the area was cut from) stays where it is.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;

public final class ObstacleAvoider {
  private ObstacleAvoider() {
  }

  /**
   * Moves each visible node that fits into the area x, y, w, h into it.
   */
  public static void avoid(GraphData graph, double x, double y, double w, double h) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double nw = graph.getWidth(n);
      double nh = graph.getHeight(n);
      if (nw > w || nh > h) {
        continue;
      }
      double nx = Math.min(Math.max(graph.getX(n), x), x + w - nw);
      double ny = Math.min(Math.max(graph.getY(n), y), y + h - nh);
      graph.setLocation(n, nx, ny);
    }
  }
}
