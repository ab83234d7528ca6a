/*
 * An edge label of a GraphData: besides box and parameter (Positioned) it names the label model
 * (a RoutingGraph) that turns parameters into boxes, and its preferred placement.
 */
package com.syvoto.layout.core;

public interface EdgeLabel extends Positioned {
  RoutingGraph getRoutingGraph();

  LabelParams getLabelParams();
}
