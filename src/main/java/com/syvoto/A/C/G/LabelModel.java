/*
 * A model that places the end points of the edges at one node.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

interface LabelModel {
  /**
   * Sets the end points of the edges at the node.
   */
  void place(GraphData graph, Node node);
}
