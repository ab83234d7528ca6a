/*
 * The post-router of ChannelEdgeRouter: gives the routed edges that meet one side of a node their
 * own ports. At each node the selected edges (those the provider under the data key marks, all
 * edges if there is none) are grouped by the side their path reaches the node on, ordered with
 * EdgeOrderComparator and spread evenly along that side. The point next to a port moves with it,
 * so the end segment stays axis-parallel; a straight edge moves only if its other end stays on
 * its node.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.ArrayList;
import java.util.List;

class EdgeDataPostRouter implements LayoutHost {
  private static final int NORTH = 0;
  private static final int SOUTH = 1;
  private static final int WEST = 2;
  private static final int EAST = 3;

  private Object dataKey;

  public void setDataKey(Object key) {
    this.dataKey = key;
  }

  @Override
  public void visitGraph(GraphData graph) {
    EdgeMap2 selection = dataKey != null ? graph.getDataProvider(dataKey) : null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      List<List<Edge>> sides = new ArrayList<>();
      for (int i = 0; i < 4; i++) {
        sides.add(new ArrayList<Edge>());
      }
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.isSelfLoop() || (selection != null && !selection.asBoolean(edge))) {
          continue;
        }
        CoordinateList path = graph.getFullPathSet(edge);
        if (path.size() < 2) {
          continue;
        }
        boolean atSource = edge.source() == node;
        Point p = (Point) (atSource ? path.first() : path.last());
        Point q = (Point) path.get(atSource ? 1 : path.size() - 2);
        sides.get(sideOf(p, q)).add(edge);
      }
      for (int side = 0; side < 4; side++) {
        List<Edge> edges = sides.get(side);
        if (edges.size() > 1) {
          edges.sort(new EdgeOrderComparator(graph, node));
          spread(graph, node, side, edges);
        }
      }
    }
  }

  /**
   * The side of the node a path end p leaves towards q.
   */
  private static int sideOf(Point p, Point q) {
    if (Math.abs(p.x - q.x) < Math.abs(p.y - q.y)) {
      return q.y < p.y ? NORTH : SOUTH;
    }
    return q.x < p.x ? WEST : EAST;
  }

  private static void spread(GraphData graph, Node node, int side, List<Edge> edges) {
    boolean alongX = side == NORTH || side == SOUTH;
    double start = alongX ? graph.getX(node) : graph.getY(node);
    double length = alongX ? graph.getWidth(node) : graph.getHeight(node);
    int n = edges.size();
    for (int i = 0; i < n; i++) {
      Edge edge = edges.get(i);
      double c = start + length * (i + 1) / (n + 1);
      CoordinateList path = graph.getFullPathSet(edge);
      boolean atSource = edge.source() == node;
      int pi = atSource ? 0 : path.size() - 1;
      int qi = atSource ? 1 : path.size() - 2;
      Point p = (Point) path.get(pi);
      Point q = (Point) path.get(qi);
      if (path.size() == 2) {
        Node other = edge.opposite(node);
        double os = alongX ? graph.getX(other) : graph.getY(other);
        double ol = alongX ? graph.getWidth(other) : graph.getHeight(other);
        if (c < os || c > os + ol) {
          continue;
        }
      }
      path.set(pi, alongX ? new Point(c, p.y) : new Point(p.x, c));
      path.set(qi, alongX ? new Point(c, q.y) : new Point(q.x, c));
      graph.setPathFromSet(edge, path);
    }
  }
}
