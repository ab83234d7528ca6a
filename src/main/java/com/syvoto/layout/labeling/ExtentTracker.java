/*
 * Makes room for edge labels: record(graph) notes for every edge the largest extent of its
 * labels (the longer side of each label box); record(context) takes the shape the labels go in;
 * end raises each labelled edge's minimum length to its extent in spacing units, rounded up.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.GraphData;
import java.util.HashMap;
import java.util.Map;

class ExtentTracker {
  private int spacing = 1;
  private final Map<Edge, Double> extents = new HashMap<Edge, Double>();
  private LabelLayoutContext context;

  public void begin(int spacing) {
    this.spacing = Math.max(1, spacing);
    extents.clear();
    context = null;
  }

  public void record(GraphData graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLabel[] labels = graph.getEdgeLabels(ec.edge());
      double extent = 0;
      for (int i = 0; labels != null && i < labels.length; i++) {
        BoxPlacement box = labels[i].getBox();
        if (box != null) {
          extent = Math.max(extent, Math.max(box.getWidth(), box.getHeight()));
        }
      }
      if (extent > 0) {
        extents.put(ec.edge(), Double.valueOf(extent));
      }
    }
  }

  public void record(LabelLayoutContext context) {
    this.context = context;
  }

  public void end() {
    if (context == null) {
      return;
    }
    for (Map.Entry<Edge, Double> entry : extents.entrySet()) {
      Edge e = entry.getKey();
      if (context.getGraph().contains(e)) {
        int units = (int) Math.ceil(entry.getValue().doubleValue() / spacing);
        context.setMinimum(e, Math.max(context.minimum(e), units));
      }
    }
  }
}
