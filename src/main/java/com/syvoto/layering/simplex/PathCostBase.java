/*
 * Ports placed one after another along a node side: spacing apart, with startOffset before the
 * first and endOffset after the last. Grouped ports share one position. reset and advanceLength
 * walk the port positions from the start of the side.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.BoundingBox;

abstract class PathCostBase extends PortCost {
  protected double spacing = 5.0;
  protected double startOffset;
  protected double endOffset;
  private final EdgeList edges = new EdgeList();
  private int step;

  PathCostBase(BoundingBox box, int side, boolean grouped) {
    super(box, side, grouped);
  }

  void addEdge(Edge edge) {
    edges.add(edge);
  }

  EdgeList getEdges() {
    return edges;
  }

  @Override
  int getCount() {
    return edges.size();
  }

  /** Number of distinct port positions: one for grouped ports, else one per edge. */
  int getPositionCount() {
    return grouped ? Math.min(1, edges.size()) : edges.size();
  }

  /** Length of the side stretch the ports take, offsets included. */
  public double getLength() {
    final int positions = getPositionCount();
    return startOffset + endOffset + (positions > 1 ? (positions - 1) * spacing : 0.0);
  }

  /** Position of the last port, measured from the start of the stretch. */
  public double getRightOffset() {
    final int positions = getPositionCount();
    return startOffset + (positions > 1 ? (positions - 1) * spacing : 0.0);
  }

  @Override
  double getWidth() {
    return getLength();
  }

  public void reset() {
    step = 0;
  }

  /** Returns the position of the next port and moves on. */
  public double advanceLength() {
    final double position = startOffset + (grouped ? 0 : step) * spacing;
    step++;
    return position;
  }
}
