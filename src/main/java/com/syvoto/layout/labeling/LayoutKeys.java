/*
 * Keys under which the stages of this package publish data on a graph: the dummy-edge flags of a
 * work graph, the face map of a routing graph, the half label sizes and the label marks.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.TypedKey2;
import com.syvoto.geom.TypedKey3;

class LayoutKeys {
  private LayoutKeys() {
  }

  /** Edge key: true for the edges a stage inserted itself. */
  public static final TypedKey2<Boolean> DUMMY_FLAG_KEY = new TypedKey2<>(Boolean.class, "DummyFlagKey");

  /** Graph key: the DummyNodeMap of the faces of a routing graph. */
  public static final TypedKey3<DummyNodeMap> ROUTE_INFO = new TypedKey3<>(DummyNodeMap.class, "RouteInfo");

  /** Edge key: the LabelMetrics half label sizes of the edges. */
  public static final TypedKey2<LabelMetrics> EDGE_MAP_KEY = new TypedKey2<>(LabelMetrics.class, "EdgeMapKey");

  /** Edge key: marks edges whose labels are routed. */
  public static final TypedKey2<Boolean> MARK = new TypedKey2<>(Boolean.class, "LabelMark");
}
