/*
 * Declares callbacks that take an edge together with an array of edges, or arrays of DummyNode
 * start and end points, or an edge array followed by an edge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

/**
  * Callbacks for routes made of edges and dummy nodes.
  */

interface LabelLayoutListener {

  void addRoute(Edge edge, Edge data[]);

  void removeRoute(Edge edge, DummyNode start[], DummyNode end[]);

  void addRouteBends(Edge edge, DummyNode source[], DummyNode target[]);

  void addRouteReversed(Edge data[], Edge edge);

}
