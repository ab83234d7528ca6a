/*
 * Settings of one routing run (spacings, label sizes, the routing style and the default label and
 * segment models), the graph keys under which callers override them per node or edge, and the
 * shared control flag the loops of this package test.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;
import com.syvoto.layering.simplex.RoutingStyle;

class RoutingFlags {
  /**
   * Control flag tested by the loops of this package; 0 means run normally.
   */
  static int flag;

  /** Per-edge SegmentLengths. */
  static final TypedKey2<SegmentLengths> EDGE_LABEL_KEY = new TypedKey2<SegmentLengths>(RoutingFlags.class, "SegmentLengthsDpKey");

  /** Per-node LabelModel for the ends of the node's edges. */
  static final TypedKey<LabelModel> NODE_LABEL_KEY = new TypedKey<LabelModel>(RoutingFlags.class, "PortModelDpKey");

  /** Per-node comparator that orders the node's outgoing edges. */
  static final TypedKey<Comparator> NODE_COMPARATOR_KEY = new TypedKey<Comparator>(RoutingFlags.class, "OutEdgeComparatorDpKey");

  private final LabelModel defaultNodeLabelModel = new InterpolatedLabelModel(LabelPosition.DISTRIBUTED, 0.5);
  private final Comparator<Object> defaultComparator = new TargetIndexComparator();
  private final RoutingStyle labelPlacementStyle = RoutingStyle.ORTHOGONAL;
  private final SegmentLengths defaultEdgeLabelModel = new SegmentLengths();
  private final double labelWidthFactor = 0.5;
  private final double labelOffset = 5;
  private final double labelHeight = 10;
  private final double nodeSpacing = 20;
  private final double labelSpacing = 5;
  private final double edgeSpacing = 10;
  private final double sideSpacing = 5;
  private final boolean allowsLabelOverlap = false;
  private final boolean labelingEnabled = false;

  public LabelModel getDefaultNodeLabelModel() {
    return defaultNodeLabelModel;
  }

  public Comparator<Object> getDefaultComparator() {
    return defaultComparator;
  }

  public RoutingStyle getLabelPlacementStyle() {
    return labelPlacementStyle;
  }

  public SegmentLengths getDefaultEdgeLabelModel() {
    return defaultEdgeLabelModel;
  }

  public double getLabelWidthFactor() {
    return labelWidthFactor;
  }

  public double getLabelOffset() {
    return labelOffset;
  }

  public double getLabelHeight() {
    return labelHeight;
  }

  public double getNodeSpacing() {
    return nodeSpacing;
  }

  public double getLabelSpacing() {
    return labelSpacing;
  }

  public double getEdgeSpacing() {
    return edgeSpacing;
  }

  public double getSideSpacing() {
    return sideSpacing;
  }

  public boolean allowsLabelOverlap() {
    return allowsLabelOverlap;
  }

  public boolean isLabelingEnabled() {
    return labelingEnabled;
  }

  /**
   * True when the graph has no edge to choose among, so a stage can lay it out directly.
   */
  public boolean isTrivial(final GraphData graph) {
    return graph.edgeCount() == 0;
  }

  /**
   * Orders edges by the index of their target nodes.
   */
  private static final class TargetIndexComparator implements Comparator<Object> {
    @Override
    public int compare(final Object o1, final Object o2) {
      return Integer.compare(((com.syvoto.geom.Edge) o1).target().index(), ((com.syvoto.geom.Edge) o2).target().index());
    }
  }

  /**
   * End points of an edge, relative to the centers of its end nodes, computed from the size of
   * the edge's label.
   */
  static final class LabelBounds {
    private final Point source;
    private final Point target;

    LabelBounds(final Point source, final Point target) {
      this.source = source;
      this.target = target;
    }

    /**
     * The source end point if source is true, else the target end point.
     */
    public Point getPoint(final boolean source) {
      return source ? this.source : this.target;
    }
  }
}
