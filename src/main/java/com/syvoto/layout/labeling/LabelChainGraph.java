/*
 * The view of an embedding (LabelLayoutGraph) as a chain of edges, a path with a first edge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface LabelChainGraph {
  void attachEdge(Edge edge);

  void setFirstEdge(Edge edge);

  Object getInfo(Edge edge);
}
