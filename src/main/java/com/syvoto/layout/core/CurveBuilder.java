/*
 * Stage that rounds the bends of the selected edges: after the next stage (if any) ran, every
 * edge marked true in the data provider under getSelectionKey gets its polyline (source end,
 * bends, target end) smoothed by corner cutting, repeated until all segments are shorter than the
 * threshold or six rounds are done. The end points stay where they are.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey2;

import java.util.ArrayList;
import java.util.List;

public class CurveBuilder extends LayoutStage {
  private static final Object SELECTION_KEY = new TypedKey2<Boolean>(CurveBuilder.class, "CurveSelectionDpKey");

  private double threshold = 10;

  public CurveBuilder(LayoutHost next) {
    super(next);
  }

  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  public Object getSelectionKey() {
    return SELECTION_KEY;
  }

  @Override
  public void visitGraph(GraphData graph) {
    notifyNext(graph);
    EdgeMap2 selection = graph.getDataProvider(SELECTION_KEY);
    if (selection == null) {
      return;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!selection.asBoolean(ec.edge())) {
        continue;
      }
      BendList bends = graph.getBends(ec.edge());
      if (bends.size() == 0) {
        continue;
      }
      List<Point> line = new ArrayList<Point>();
      line.add(graph.getSourcePosition(ec.edge()));
      for (int i = 0; i < bends.size(); i++) {
        line.add(bends.getPoint(i));
      }
      line.add(graph.getTargetPosition(ec.edge()));
      for (int round = 0; round < 6 && longestSegment(line) >= threshold; round++) {
        line = cutCorners(line);
      }
      bends.clear();
      for (int i = 1; i < line.size() - 1; i++) {
        bends.addPoint(line.get(i).x, line.get(i).y);
      }
    }
  }

  private static double longestSegment(List<Point> line) {
    double max = 0;
    for (int i = 1; i < line.size(); i++) {
      max = Math.max(max, line.get(i - 1).distanceTo(line.get(i)));
    }
    return max;
  }

  /**
   * Replaces each inner corner by two points at a quarter and three quarters of its segments.
   */
  private static List<Point> cutCorners(List<Point> line) {
    List<Point> result = new ArrayList<Point>();
    result.add(line.get(0));
    for (int i = 0; i < line.size() - 1; i++) {
      Point p = line.get(i);
      Point q = line.get(i + 1);
      if (i > 0) {
        result.add(new Point(0.75 * p.x + 0.25 * q.x, 0.75 * p.y + 0.25 * q.y));
      }
      if (i < line.size() - 2) {
        result.add(new Point(0.25 * p.x + 0.75 * q.x, 0.25 * p.y + 0.75 * q.y));
      }
    }
    result.add(line.get(line.size() - 1));
    return result;
  }
}
