/*
 * How the planar router chooses the side an edge leaves its source in, for the edges whose bend
 * network leaves the side open.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

interface RoutingStrategy {
  /** The side (PortSide) edge leaves its source in, given the context's shape. */
  PortSide sideOf(LabelLayoutContext context, Edge edge);
}
