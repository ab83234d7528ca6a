/*
 * The piece of a fixed (not rerouted) edge that passes through one cell: the edge, the cell, the
 * probes where the piece enters and leaves the cell with the sides it crosses them on, and the
 * index of its first segment within the edge. A probe is null when the piece starts or ends
 * inside the cell.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;
import com.syvoto.layout.core.LabelSide;

/**
 * A fixed edge run inside a routing cell.
 */
public class Endpoint {

  private final Edge edge;
  private final Node cell;
  private final Probe sourceProbe;
  private final Probe targetProbe;
  private final LabelSide sourceSide;
  private final LabelSide targetSide;
  private final int index;

  public Endpoint(Edge edge, Node cell, Probe sourceProbe, Probe targetProbe, LabelSide sourceSide, LabelSide targetSide, int index) {
    this.edge = edge;
    this.cell = cell;
    this.sourceProbe = sourceProbe;
    this.targetProbe = targetProbe;
    this.sourceSide = sourceSide;
    this.targetSide = targetSide;
    this.index = index;
  }

  public Edge getEdge() {
    return edge;
  }

  public Node getCell() {
    return cell;
  }

  public Probe getSourceProbe() {
    return sourceProbe;
  }

  public Probe getTargetProbe() {
    return targetProbe;
  }

  public LabelSide getSourceSide() {
    return sourceSide;
  }

  public LabelSide getTargetSide() {
    return targetSide;
  }

  public int getIndex() {
    return index;
  }
}
