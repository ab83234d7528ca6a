/*
 * The view of an embedding (LabelLayoutGraph) that tells edges split off another edge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface LabelLayoutGraphImpl {
  boolean isSplitEdge(Edge edge);
}
