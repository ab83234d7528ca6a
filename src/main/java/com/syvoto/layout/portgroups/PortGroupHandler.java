/*
 * Groups of edges whose paths are lined up with each other. A group is registered for each of its
 * edges under SegmentUtils.GROUP_KEY.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Edge groups for lined-up paths.
 */
public final class PortGroupHandler {

  private PortGroupHandler() {
  }

  /**
   * Puts the given edges into one group and registers it for each of them in the map.
   */
  public static EdgeGroup group(List<Edge> edges, EdgeMap groups) {
    EdgeGroup group = new EdgeGroup(new ArrayList<Object>(edges));
    for (Edge edge : edges) {
      groups.set(edge, group);
    }
    return group;
  }

  /**
   * The edges of one group.
   */
  public static class EdgeGroup {

    private final List<Object> edges;

    public EdgeGroup(List<Object> edges) {
      this.edges = edges;
    }

    public List<Object> getEdges() {
      return edges;
    }
  }
}
