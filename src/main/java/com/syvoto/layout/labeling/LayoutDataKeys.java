/*
 * The keys of the per-edge label metrics (LabelMetrics) and router halos a graph may carry.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.TypedKey2;

class LayoutDataKeys {
  private LayoutDataKeys() {
  }

  public static final TypedKey2<LabelMetrics> EDGE_METRICS_KEY = new TypedKey2<>(LabelMetrics.class, "EdgeMetricsKey");

  /** The key of the per-edge router halo that LabelKeys2 publishes and LabelCostModel reads. */
  public static final com.syvoto.geom.TypedKey<com.syvoto.layout.core.EdgeRouter> HALO_DP_KEY =
      new com.syvoto.geom.TypedKey<>(LayoutDataKeys.class, "HaloDpKey");
}
