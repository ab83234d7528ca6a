/*
 * Makes edge paths orthogonal with as few changes as possible: wherever two consecutive points of
 * a path (source port, bends, target port) differ in both x and y, a corner is inserted, vertical
 * first when the step is taller than wide. Only the edges the map under HELPER_KEY marks are
 * changed (all edges when no map is registered).
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.ArrayList;
import java.util.List;

class OrthogonalHelper implements LayoutHost {
  static final TypedKey2<Boolean> HELPER_KEY = new TypedKey2<Boolean>(OrthogonalHelper.class, "OrthogonalEdgeDpKey");

  OrthogonalHelper() {
  }

  @Override
  public void visitGraph(GraphData graph) {
    apply(graph);
  }

  void apply(GraphData graph) {
    EdgeMap2 selection = graph.getDataProvider(HELPER_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (selection != null && !selection.asBoolean(edge)) {
        continue;
      }
      BendList bends = graph.getBends(edge);
      List<Point> path = new ArrayList<Point>();
      path.add(graph.getSourcePosition(edge));
      for (int i = 0; i < bends.size(); i++) {
        path.add(bends.getPoint(i));
      }
      path.add(graph.getTargetPosition(edge));
      List<Point> result = new ArrayList<Point>();
      result.add(path.get(0));
      for (int i = 1; i < path.size(); i++) {
        Point p = path.get(i - 1);
        Point q = path.get(i);
        if (p.getX() != q.getX() && p.getY() != q.getY()) {
          boolean verticalFirst = Math.abs(q.getY() - p.getY()) > Math.abs(q.getX() - p.getX());
          result.add(verticalFirst ? new Point(p.getX(), q.getY()) : new Point(q.getX(), p.getY()));
        }
        result.add(q);
      }
      bends.clear();
      for (int i = 1; i < result.size() - 1; i++) {
        bends.addPoint(result.get(i).getX(), result.get(i).getY());
      }
    }
  }
}
