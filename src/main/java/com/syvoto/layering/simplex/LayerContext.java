/*
 * The per-node and per-edge data of a layering: the layer info of a node and the port side info of
 * an edge.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

public interface LayerContext {
  NodeLayerInfo getNodeInfo(Node node);

  PortSideInfo getEdgeInfo(Edge edge);
}
