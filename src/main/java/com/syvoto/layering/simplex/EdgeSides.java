/*
 * The port constraints at the source and at the target end of an edge.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.PortConstraint;

interface EdgeSides {
  PortConstraint sourceSide();

  PortConstraint targetSide();
}
