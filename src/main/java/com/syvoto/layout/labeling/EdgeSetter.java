/*
 * Declares a coordinate iterator whose edges can be supplied as an array.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.Edge;

/**
  * Cursor that can be given an array of edges.
  */

interface EdgeSetter extends CoordinateIterator {
  void setEdges(Edge edges[]);
}
