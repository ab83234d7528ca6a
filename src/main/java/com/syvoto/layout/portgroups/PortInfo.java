/*
 * One port of a path segment: the point where an edge leaves or enters the segment and the group
 * of parallel segments the segment belongs to.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Point;

/**
 * A port of a path segment.
 */
public class PortInfo {

  private final Point location;
  private NodeGroup group;

  public PortInfo(Point location) {
    this.location = location;
  }

  public Point getLocation() {
    return location;
  }

  public NodeGroup getGroup() {
    return group;
  }

  public void assignGroup(NodeGroup group) {
    this.group = group;
  }
}
