/*
 * The margin around and the gap between edge labels placed in a slot, plus the lookups
 * EdgeSlotPlacer needs: the labels at a node, the graph's label callback (registered under
 * LABEL_CALLBACK_KEY) and handing a label's placement to that callback.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GraphKey;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LabelParams;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

final class SpacingInfo {
  static final GraphKey<Object> LABEL_CALLBACK_KEY = new GraphKey<Object>(SpacingInfo.class, "LABEL_CALLBACK_KEY");

  private final double margin;
  private final double gap;

  SpacingInfo(double margin, double gap) {
    this.margin = margin;
    this.gap = gap;
  }

  double getMargin() {
    return margin;
  }

  double getGap() {
    return gap;
  }

  static LabelCallback labelCallbackOf(GraphData graph) {
    final EdgeMap2 callbacks = graph.getDataProvider(LABEL_CALLBACK_KEY);
    return callbacks == null ? null : (LabelCallback) callbacks.getObject(graph);
  }

  static Collection<Object> edgesOf(Node node) {
    final GraphData graph = (GraphData) node.getGraph();
    final EdgeMap2 labels = graph.getDataProvider(EdgeKeys.nodeLabelLayout);
    final Object value = labels == null ? null : labels.getObject(node);
    if (value instanceof EdgeInfo[]) {
      return Arrays.asList((Object[]) value);
    }
    return value == null ? Collections.emptyList() : Collections.singletonList(value);
  }

  static void applyLabelPlacement(LabelParams params, Edge edge, LayerContext layers) {
    final GraphData graph = (GraphData) edge.getGraph();
    final LabelCallback callback = labelCallbackOf(graph);
    if (callback != null && layers.getEdgeInfo(edge) != null) {
      callback.apply(graph, params);
    }
  }
}
