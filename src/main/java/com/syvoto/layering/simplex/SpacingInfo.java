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

import java.util.ArrayList;
import java.util.Arrays;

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

  static ArrayList<Object> edgesOf(Node node) {
    final GraphData graph = (GraphData) node.getGraph();
    final EdgeMap2 labels = graph.getDataProvider(EdgeKeys.nodeLabelLayout);
    final Object value = labels == null ? null : labels.getObject(node);
    final ArrayList<Object> result = new ArrayList<Object>();
    if (value instanceof EdgeInfo[]) {
      result.addAll(Arrays.asList((Object[]) value));
    } else if (value != null) {
      result.add(value);
    }
    return result;
  }

  /**
   * An edge the layering reversed runs the other way while it is placed, so a label preferring one
   * side of it gets the opposite side: LEFT and RIGHT swap, and so do ABOVE and BELOW.
   */
  static void applyLabelPlacement(LabelParams params, Edge edge, LayerContext layers) {
    final PortSideInfo info = layers.getEdgeInfo(edge);
    if (info == null || !info.isReversed()) {
      return;
    }
    final int position = params.getPosition();
    int swapped = position & ~(LabelParams.LEFT | LabelParams.RIGHT | LabelParams.ABOVE | LabelParams.BELOW);
    if ((position & LabelParams.LEFT) != 0) swapped |= LabelParams.RIGHT;
    if ((position & LabelParams.RIGHT) != 0) swapped |= LabelParams.LEFT;
    if ((position & LabelParams.ABOVE) != 0) swapped |= LabelParams.BELOW;
    if ((position & LabelParams.BELOW) != 0) swapped |= LabelParams.ABOVE;
    params.setPosition(swapped);
  }
}
