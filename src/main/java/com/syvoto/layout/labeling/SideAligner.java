/*
 * Keeps the orientation of the drawing: record(graph) notes the direction of every edge in the
 * drawing given, record(context) the orthogonal shape found; align turns all sides of the shape
 * by the number of quarter turns (0 to 3) for which the first segments of the edges deviate
 * least from the noted directions.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.layout.core.GraphData;
import java.util.HashMap;
import java.util.Map;

class SideAligner {
  private final Map<Edge, Double> angles = new HashMap<Edge, Double>();
  private LabelLayoutContext context;

  /** Notes each edge's direction (clockwise from north, y down) between its end node centers. */
  public void record(GraphData graph) {
    angles.clear();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      double dx = graph.getCenterX(e.target()) - graph.getCenterX(e.source());
      double dy = graph.getCenterY(e.target()) - graph.getCenterY(e.source());
      if (dx != 0 || dy != 0) {
        angles.put(e, Double.valueOf(Math.atan2(dx, -dy)));
      }
    }
  }

  public void record(LabelLayoutContext context) {
    this.context = context;
  }

  public void align() {
    if (context == null || angles.isEmpty()) {
      return;
    }
    int best = 0;
    double bestSum = Double.MAX_VALUE;
    for (int turn = 0; turn < 4; turn++) {
      double sum = 0;
      for (Map.Entry<Edge, Double> entry : angles.entrySet()) {
        if (!context.getGraph().contains(entry.getKey())) {
          continue;
        }
        int side = (context.getPortSide(entry.getKey()).getIndex() + turn) & 3;
        double delta = Math.abs(side * Math.PI / 2 - entry.getValue().doubleValue()) % (2 * Math.PI);
        sum += delta > Math.PI ? 2 * Math.PI - delta : delta;
      }
      if (sum < bestSum) {
        bestSum = sum;
        best = turn;
      }
    }
    if (best != 0) {
      for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next()) {
        LabelLayoutContext.BaseState s = context.stateOf(ec.edge());
        if (s.side != null) {
          s.side = PortSide.fromIndex((s.side.getIndex() + best) & 3);
        }
      }
    }
  }
}
