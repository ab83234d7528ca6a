package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

/**
 * Maps an edge to another edge.
 */
interface FaceFunction
{
  /**
   * Returns the edge mapped to the given edge
   */
  public Edge mapEdge(Edge label);
}
