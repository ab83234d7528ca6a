/*
 * Routes edges with axis-parallel segments. As a stage it first runs its successor, then routes.
 * Only the edges the map under the selection key marks are routed (all edges without such a map).
 * For each edge the candidates are a straight line (when the centers share an x or y), a
 * vertical-horizontal-vertical and a horizontal-vertical-horizontal route through the middle of
 * the gap between the two nodes, and the two one-bend routes; the route crossing the fewest other
 * nodes wins, then the one with fewer bends, then the shorter one.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.ArrayList;
import java.util.List;

public class OrthogonalRouter extends LayoutStage {
  private Object selectionKey;

  public OrthogonalRouter() {
    super();
  }

  public OrthogonalRouter(LayoutHost next) {
    super(next);
  }

  public Object getSelectionKey() {
    return selectionKey;
  }

  /**
   * Sets the key of the edge map that marks the edges to route; null routes all edges.
   */
  public void setSelectionKey(Object selectionKey) {
    this.selectionKey = selectionKey;
  }

  @Override
  public void visitGraph(GraphData graph) {
    notifyNext(graph);
    route(graph);
  }

  /**
   * Routes the selected edges of the graph without running the successor.
   */
  public void route(GraphData graph) {
    EdgeMap2 selection = selectionKey == null ? null : graph.getDataProvider(selectionKey);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (!edge.isSelfLoop() && (selection == null || selection.asBoolean(edge))) {
        routeEdge(graph, edge);
      }
    }
  }

  private void routeEdge(GraphData graph, Edge edge) {
    BoundingBox s = graph.getLayout(edge.source());
    BoundingBox t = graph.getLayout(edge.target());
    double sx = s.getX() + s.getWidth() / 2;
    double sy = s.getY() + s.getHeight() / 2;
    double tx = t.getX() + t.getWidth() / 2;
    double ty = t.getY() + t.getHeight() / 2;
    boolean down = ty >= sy;
    boolean right = tx >= sx;
    double sv = down ? s.getY() + s.getHeight() : s.getY();
    double tv = down ? t.getY() : t.getY() + t.getHeight();
    double sh = right ? s.getX() + s.getWidth() : s.getX();
    double th = right ? t.getX() : t.getX() + t.getWidth();

    List<Point[]> candidates = new ArrayList<Point[]>();
    if (sx == tx) {
      candidates.add(new Point[]{new Point(sx, sv), new Point(tx, tv)});
    }
    if (sy == ty) {
      candidates.add(new Point[]{new Point(sh, sy), new Point(th, ty)});
    }
    if (down ? sv <= tv : sv >= tv) {
      double my = (sv + tv) / 2;
      candidates.add(new Point[]{new Point(sx, sv), new Point(sx, my), new Point(tx, my), new Point(tx, tv)});
    }
    if (right ? sh <= th : sh >= th) {
      double mx = (sh + th) / 2;
      candidates.add(new Point[]{new Point(sh, sy), new Point(mx, sy), new Point(mx, ty), new Point(th, ty)});
    }
    candidates.add(new Point[]{new Point(sx, sv), new Point(sx, ty), new Point(th, ty)});
    candidates.add(new Point[]{new Point(sh, sy), new Point(tx, sy), new Point(tx, tv)});

    Point[] best = null;
    double bestScore = Double.MAX_VALUE;
    for (Point[] route : candidates) {
      double score = crossings(graph, edge, route) * 1e6 + (route.length - 2) * 1e3 + length(route);
      if (score < bestScore) {
        bestScore = score;
        best = route;
      }
    }
    BendList bends = graph.getBends(edge);
    bends.clear();
    for (int i = 1; i < best.length - 1; i++) {
      bends.addPoint(best[i].getX(), best[i].getY());
    }
    graph.setSourcePosition(edge, best[0]);
    graph.setTargetPosition(edge, best[best.length - 1]);
  }

  private static double length(Point[] route) {
    double length = 0;
    for (int i = 1; i < route.length; i++) {
      length += Math.abs(route[i].getX() - route[i - 1].getX()) + Math.abs(route[i].getY() - route[i - 1].getY());
    }
    return length;
  }

  /**
   * Counts the nodes other than the edge's ends whose interior a segment of the route passes.
   */
  private static int crossings(GraphData graph, Edge edge, Point[] route) {
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (node == edge.source() || node == edge.target()) {
        continue;
      }
      BoundingBox box = graph.getLayout(node);
      for (int i = 1; i < route.length; i++) {
        if (crosses(box, route[i - 1], route[i])) {
          count++;
          break;
        }
      }
    }
    return count;
  }

  private static boolean crosses(BoundingBox box, Point p, Point q) {
    double minX = Math.min(p.getX(), q.getX());
    double maxX = Math.max(p.getX(), q.getX());
    double minY = Math.min(p.getY(), q.getY());
    double maxY = Math.max(p.getY(), q.getY());
    return maxX > box.getX() && minX < box.getX() + box.getWidth()
        && maxY > box.getY() && minY < box.getY() + box.getHeight();
  }
}
