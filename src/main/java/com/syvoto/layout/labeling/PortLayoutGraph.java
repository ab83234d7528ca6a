/*
 * What the port layout asks of the embedding it works on, under its own names: the reverse edge
 * (mirror), the face an edge borders (getDummyNode) and the release of a face map.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface PortLayoutGraph {
  Edge mirror(Edge edge);

  DummyNode getDummyNode(Edge edge);

  void disposeMap(DummyNodeMap map);
}
