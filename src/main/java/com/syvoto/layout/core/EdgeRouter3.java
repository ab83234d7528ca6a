/*
 * Cleans the edge paths of a graph after routing: drops bends that repeat the previous point and
 * bends that lie on the straight line between their neighbours, the end points included.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.List;

public class EdgeRouter3 {
  private static final double EPSILON = 1e-6;

  public EdgeRouter3() {
  }

  public void apply(GraphData graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      BendList bends = graph.getBends(e);
      List<Point> kept = new ArrayList<>();
      kept.add(graph.getSourcePosition(e));
      for (int i = 0; i < bends.size(); i++) {
        kept.add(bends.getPoint(i));
      }
      kept.add(graph.getTargetPosition(e));
      for (int i = 1; i < kept.size() - 1; ) {
        Point p = kept.get(i - 1);
        Point q = kept.get(i);
        Point r = kept.get(i + 1);
        double cross = (q.getX() - p.getX()) * (r.getY() - p.getY()) - (q.getY() - p.getY()) * (r.getX() - p.getX());
        if (Point.distance(p, q) < EPSILON || (Math.abs(cross) < EPSILON
            && (q.getX() - p.getX()) * (r.getX() - q.getX()) + (q.getY() - p.getY()) * (r.getY() - q.getY()) >= 0)) {
          kept.remove(i);
        } else {
          i++;
        }
      }
      if (kept.size() - 2 < bends.size()) {
        bends.clear();
        for (int i = 1; i < kept.size() - 1; i++) {
          bends.addPoint(kept.get(i).getX(), kept.get(i).getY());
        }
      }
    }
  }
}
