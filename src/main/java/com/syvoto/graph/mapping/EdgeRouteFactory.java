package com.syvoto.graph.mapping;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

/**
 * Provider responsible for creating edges and nodes to represent the edge routes of the
 * mapped graph.
 */
public interface EdgeRouteFactory
{

  /**
   * Creates a connector node for the given key.
   * @param key The original key.
   * @param points The connecting points.
   * @return Returns a new object.
   */
  Node createConnector( GraphMapper context, CoordinateList points, Object key );

  /**
   * Creates a proxy reference node for the given key.
   */
  Node createProxyReference( GraphMapper context, Object key );

  /**
   * Creates a proxy node for a certain intermediate bend.
   */
  Node createProxy( GraphMapper context, Object key );

  /**
   * Creates a new proxy edge between the nodes.
   */
  Edge createEdge( GraphMapper context, Node source, Node target, Object key, boolean incoming );

  /**
   * Creates an edge depending on the degree of the original node.
   */
  Edge createEdgeByDegree( GraphMapper context, Node node, Node otherNode, Object key );

  /**
   * Creates an edge copied from an existing edge between two other objects.
   */
  Edge createEdgeFromExisting( GraphMapper context, Node source, Node target, Object originalSource, Object originalTarget );

}
