/*
 * Identifies a path that several edges share: the edges of one group. Keys of the same group are
 * equal, and the key keeps the edge whose route stands for the group.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;

/**
 * Key of a shared path.
 */
public class PathKey {

  private final Object group;
  private final Edge edge;

  public PathKey(Object group, Edge edge) {
    this.group = group;
    this.edge = edge;
  }

  public Edge getEdge() {
    return edge;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PathKey && ((PathKey) o).group.equals(group);
  }

  @Override
  public int hashCode() {
    return group.hashCode();
  }
}
