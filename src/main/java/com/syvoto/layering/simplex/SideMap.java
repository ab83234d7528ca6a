/*
 * Looks up the side data edge ordering needs: per edge its end constraints, per node its info.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

interface SideMap {
  EdgeSides get(Edge edge);

  NodeInfo get(Node node);
}
