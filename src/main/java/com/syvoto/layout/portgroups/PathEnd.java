/*
 * The state of the path search after a step: the cell reached, the probe it was entered by, the
 * direction of travel, the step that led here and the end before it, the path cost so far, and the
 * marks the search and the penalties set (visited, skipped, blocked). The public fields are the
 * queue handle and the per-end path records of MinEdgeDistancePenalty.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;
import com.syvoto.layout.core.LabelSide;

import java.util.HashMap;
import java.util.List;

/**
 * An end of a partial path in the path search.
 */
public class PathEnd {

  /**
   * The queue entry while the end is queued, else null.
   */
  ComparatorHeap.HeapEntry heapEntry;
  /**
   * The end whose path records this end uses.
   */
  PathEnd owner;
  HashMap segmentMap;
  List pathList;

  private final Edge edge;
  private final Node node;
  private final Probe probe;
  private final LabelSide side;
  private final PathEnd previous;
  private final EdgeSegment segment;
  private final boolean source;
  private PathEnd partner;
  private PortGroupHandler.EdgeGroup portGroup;
  private double cost;
  private boolean visited;
  private boolean skipped;
  private boolean blocked;

  public PathEnd(Edge edge, Node node, Probe probe, LabelSide side, PathEnd previous, EdgeSegment segment, boolean source) {
    this.edge = edge;
    this.node = node;
    this.probe = probe;
    this.side = side;
    this.previous = previous;
    this.segment = segment;
    this.source = source;
  }

  public Edge getEdge() {
    return edge;
  }

  public Node getNode() {
    return node;
  }

  public Probe getProbe() {
    return probe;
  }

  /**
   * The direction of travel when entering the cell.
   */
  public LabelSide getSide() {
    return side;
  }

  /**
   * The end before this one on the path, or null for a start.
   */
  public PathEnd getPrevious() {
    return previous;
  }

  /**
   * The step that led to this end, or null for a start.
   */
  public EdgeSegment getEdgeSegment() {
    return segment;
  }

  public boolean isStart() {
    return previous == null;
  }

  /**
   * Whether the path grows from the source side.
   */
  public boolean isSource() {
    return source;
  }

  /**
   * The end of the opposite search that reached the same cell, or null.
   */
  public PathEnd getPartner() {
    return partner;
  }

  public void setPartner(PathEnd partner) {
    this.partner = partner;
  }

  public PortGroupHandler.EdgeGroup getPortGroup() {
    return portGroup;
  }

  public void setPortGroup(PortGroupHandler.EdgeGroup group) {
    portGroup = group;
  }

  public double getCost() {
    return cost;
  }

  public void setCost(double cost) {
    this.cost = cost;
  }

  public boolean isVisited() {
    return visited;
  }

  public void setVisited(boolean visited) {
    this.visited = visited;
  }

  public boolean isSkipped() {
    return skipped;
  }

  public void setSkipped(boolean skipped) {
    this.skipped = skipped;
  }

  /**
   * Whether the cell of this end lies inside a node other than the edge's own.
   */
  public boolean isBlocked() {
    return blocked;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }
}
