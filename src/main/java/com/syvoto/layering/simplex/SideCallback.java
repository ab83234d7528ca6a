/*
 * What the layering steps ask of the layouter that runs them: a dummy node in a layer, an edge
 * standing for (part of) an original edge, and the port location of one end of an edge.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.PortLocation;

public interface SideCallback {
  /**
   * Creates a node in the given layer that stands for the given object (an edge or a group key).
   */
  Node createNode(PlacementCallbacks layer, Object key);

  /**
   * Creates a bend dummy of the given long edge in the given layer, owned by the given span.
   */
  Node createDummyNode(PlacementCallbacks layer, Edge edge, SpanInfo owner);

  /**
   * Creates an edge from source to target that is a part of the original edge; the flags tell
   * whether it holds the original's source end and its target end.
   */
  Edge createEdge(Node source, Node target, Edge original, boolean atSource, boolean atTarget);

  /**
   * Sets the port location of one end of the edge.
   */
  void setEndPath(Edge edge, boolean atSource, PortLocation location);

  /**
   * Sets the edge's length along a side (PortSideInfo.getLength).
   */
  void setLength(Edge edge, double length);
}
