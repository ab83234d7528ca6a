/*
 * Tells which edges belong to a port group at their source or target, from the graph's source and
 * target group keys. of returns null when the graph has neither key.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;

final class PortGroupLookup {
  private final EdgeMap2 sourceGroups;
  private final EdgeMap2 targetGroups;

  private PortGroupLookup(EdgeMap2 sourceGroups, EdgeMap2 targetGroups) {
    this.sourceGroups = sourceGroups;
    this.targetGroups = targetGroups;
  }

  static PortGroupLookup of(GraphData graph) {
    final EdgeMap2 sourceGroups = graph.getDataProvider(GraphKeys.SOURCE_GROUP_KEY);
    final EdgeMap2 targetGroups = graph.getDataProvider(GraphKeys.TARGET_GROUP_KEY);
    if (sourceGroups == null && targetGroups == null) {
      return null;
    }
    return new PortGroupLookup(sourceGroups, targetGroups);
  }

  boolean contains(Edge edge) {
    return (sourceGroups != null && sourceGroups.getObject(edge) != null)
        || (targetGroups != null && targetGroups.getObject(edge) != null);
  }
}
