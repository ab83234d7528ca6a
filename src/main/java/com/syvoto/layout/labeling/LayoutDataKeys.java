/*
 * The key of the per-edge label metrics (LabelMetrics) a graph may carry.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.TypedKey2;

class LayoutDataKeys {
  private LayoutDataKeys() {
  }

  public static final TypedKey2<LabelMetrics> EDGE_METRICS_KEY = new TypedKey2<>(LabelMetrics.class, "EdgeMetricsKey");
}
