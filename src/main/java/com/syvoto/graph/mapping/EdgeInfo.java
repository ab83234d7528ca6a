package com.syvoto.graph.mapping;

import com.syvoto.geom.Edge;

/**
 * Provides read-only access to information about an edge of a mapped graph.
 */
public interface EdgeInfo
{

  /**
   * Returns the data associated with this edge.
   */
  Object getData();

  /**
   * Returns the style information for this edge.
   */
  EdgeStyleType getStyle();

  /**
   * Returns the associated edge in the graph.
   */
  Edge getEdge();
}
