/*
 * A piece of an edge route in two uses. In the path search it is one step: the cell it leads into,
 * the probe it enters that cell by, the kind of step, the direction it runs in and, for a bend, the
 * direction and probe after the bend. As a routed path it is the chain of the edge's axis-parallel
 * segments (NodeInfo per depth), built from the edge's current points or from sections, with the
 * connections to other paths and the key of the group whose edges share it.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.layout.core.LabelSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A step of the path search or the routed path of an edge.
 */
public class EdgeSegment {

  /**
   * The key of the group whose edges share this path, or null.
   */
  PathKey key;

  private Node node;
  private Probe probe;
  private Probe otherProbe;
  private SegmentType type;
  private LabelSide side;
  private LabelSide secondSide;

  private final List<NodeInfo> infos = new ArrayList<>();
  private final List<Object> connections = new ArrayList<>();

  /**
   * A step of the search into the given cell.
   */
  public EdgeSegment(Node node, Probe probe, SegmentType type, LabelSide side, LabelSide secondSide, Probe otherProbe) {
    this.node = node;
    this.probe = probe;
    this.type = type;
    this.side = side;
    this.secondSide = secondSide;
    this.otherProbe = otherProbe;
  }

  /**
   * The path of the edge that stands for the key's group.
   */
  public EdgeSegment(PathKey key, LayoutContext context) {
    this(key.getEdge(), context);
    this.key = key;
  }

  /**
   * The path of the edge as it lies in the graph now; only its axis-parallel segments count.
   */
  public EdgeSegment(Edge edge, LayoutContext context) {
    this(edge, SegmentUtils.computeBends(edge, context.getGraphData()));
    Object group = SegmentUtils.groupOf(edge, context.getGraphData());
    if (group != null) {
      key = new PathKey(group, edge);
    }
  }

  /**
   * The path made of the given sections.
   */
  protected EdgeSegment(Edge edge, Bend[] sections) {
    this.type = SegmentType.END;
    for (Bend section : sections) {
      if (SegmentUtils.isVertical(section) || SegmentUtils.isHorizontal(section)) {
        infos.add(new NodeInfo(edge, infos.size(), section));
      }
    }
  }

  public SegmentType getType() {
    return type;
  }

  public Node getNode() {
    return node;
  }

  public Probe getProbe() {
    return probe;
  }

  /**
   * The probe after the bend of a bending step, or null.
   */
  public Probe getOtherProbe() {
    return otherProbe;
  }

  public LabelSide getSide() {
    return side;
  }

  /**
   * The direction after the bend of a bending step; the step's direction otherwise.
   */
  public LabelSide getSecondSide() {
    return secondSide != null ? secondSide : side;
  }

  public int segmentCount() {
    return infos.size();
  }

  public int getDepthCount() {
    return infos.size();
  }

  public NodeInfo getSegment(int index) {
    return index < infos.size() ? infos.get(index) : null;
  }

  public NodeInfo getNodeInfo(int depth) {
    return infos.get(depth);
  }

  /**
   * The segment after the given one, or null for the last.
   */
  public NodeInfo nextSegment(NodeInfo info) {
    return getSegment(info.getDepth() + 1);
  }

  public List<Object> getConnections() {
    return Collections.unmodifiableList(connections);
  }

  public void addConnection(Connection connection) {
    connections.add(connection);
  }
}
