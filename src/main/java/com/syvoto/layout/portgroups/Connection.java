/*
 * A place where two routed paths meet: each end names a path and the depth of its segment there,
 * and gets the group of parallel segments that the segment is put in.
 */
package com.syvoto.layout.portgroups;

/**
 * Connection between segments of two paths.
 */
public class Connection {

  private final EdgeSegment source;
  private final int sourceDepth;
  private final EdgeSegment target;
  private final int targetDepth;
  private NodeGroup sourceGroup;
  private NodeGroup targetGroup;

  public Connection(EdgeSegment source, int sourceDepth, EdgeSegment target, int targetDepth) {
    this.source = source;
    this.sourceDepth = sourceDepth;
    this.target = target;
    this.targetDepth = targetDepth;
  }

  public EdgeSegment getSource() {
    return source;
  }

  public int getSourceDepth() {
    return sourceDepth;
  }

  public EdgeSegment getTarget() {
    return target;
  }

  public int getTargetDepth() {
    return targetDepth;
  }

  public NodeGroup getSourceGroup() {
    return sourceGroup;
  }

  public void setSourceGroup(NodeGroup group) {
    sourceGroup = group;
  }

  public NodeGroup getTargetGroup() {
    return targetGroup;
  }

  public void setTargetGroup(NodeGroup group) {
    targetGroup = group;
  }
}
