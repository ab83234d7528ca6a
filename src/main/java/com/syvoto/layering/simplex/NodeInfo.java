/*
 * What edge ordering reads about a node: its offset within its layer, its group kind and its
 * source-side and target-side port constraints.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.PortConstraint;

interface NodeInfo {
  float offset();

  NodeType groupKind();

  PortConstraint sourceSide();

  PortConstraint targetSide();
}
