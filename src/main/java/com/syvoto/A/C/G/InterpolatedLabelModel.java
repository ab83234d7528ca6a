/*
 * Port model that puts the end points of a node's edges on its border: the out-edges on the
 * bottom side, the in-edges on the top side. CENTER puts every end at the same point, ratio along
 * the side; DISTRIBUTED spreads the ends evenly over the middle ratio part of the side, in the
 * order of the edge entries set for the call (else in the node's edge order).
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.List;

class InterpolatedLabelModel implements LabelModel {
  private final LabelPosition placement;

  private final double ratio;

  private List<?> sourceEdges;

  private List<?> targetEdges;

  InterpolatedLabelModel(final LabelPosition placement, final double ratio) {
    if (ratio < 0 || ratio > 1) {
      throw new IllegalArgumentException("Ratio out of [0, 1]: " + ratio);
    }
    this.placement = placement;
    this.ratio = ratio;
  }

  public LabelPosition getPlacement() {
    return placement;
  }

  /**
   * The ends always rest on the node border.
   */
  public PortLocation getPortLocation() {
    return PortLocation.AT_NODE;
  }

  /**
   * Entries (NodeLayout.EdgeEntry) of the out-edges in the order their ends take, or null.
   */
  public void setSourceEdges(final List<?> entries) {
    this.sourceEdges = entries;
  }

  /**
   * Entries (NodeLayout.EdgeEntry) of the in-edges in the order their ends take, or null.
   */
  public void setTargetEdges(final List<?> entries) {
    this.targetEdges = entries;
  }

  @Override
  public void place(final GraphData graph, final Node node) {
    final double width = graph.getWidth(node);
    final double halfHeight = 0.5 * graph.getHeight(node);
    final List<Edge> out = order(sourceEdges, node.outEdges());
    for (int i = 0; i < out.size(); i++) {
      graph.setSourcePoint(out.get(i), new Point(offset(i, out.size(), width), halfHeight));
    }
    final List<Edge> in = order(targetEdges, node.inEdges());
    for (int i = 0; i < in.size(); i++) {
      graph.setTargetPoint(in.get(i), new Point(offset(i, in.size(), width), -halfHeight));
    }
  }

  /**
   * x of end i of count, relative to the node center. For example, DISTRIBUTED with ratio 0.5 on
   * a side 40 wide puts three ends at -7.5, 0 and 7.5.
   */
  private double offset(final int i, final int count, final double width) {
    if (placement == LabelPosition.CENTER) {
      return (ratio - 0.5) * width;
    }
    return ratio * width * ((i + 1.0) / (count + 1.0) - 0.5);
  }

  private static List<Edge> order(final List<?> entries, final EdgeCursor edges) {
    final List<Edge> result = new ArrayList<Edge>();
    if (entries != null) {
      for (final Object entry : entries) {
        result.add(((NodeLayout.EdgeEntry) entry).getEdge());
      }
    } else {
      for (; edges.ok(); edges.next()) {
        result.add(edges.edge());
      }
    }
    return result;
  }
}
