/*
 * Distances and routing style of a SimplexLayouter: the free space between two layers, the least
 * space between two nodes of one layer, and how the edges are drawn.
 */
package com.syvoto.familytree;

import com.syvoto.layering.simplex.RoutingStyle;

public class LayeringConfig {
  private EdgeRoutingStyle edgeRoutingStyle = new EdgeRoutingStyle(RoutingStyle.POLYLINE);
  private double layerDistance = 20;
  private double nodeDistance = 10;

  public EdgeRoutingStyle getEdgeRoutingStyle() {
    return edgeRoutingStyle;
  }

  public void setEdgeRoutingStyle(EdgeRoutingStyle edgeRoutingStyle) {
    this.edgeRoutingStyle = edgeRoutingStyle;
  }

  public double getLayerDistance() {
    return layerDistance;
  }

  public void setLayerDistance(double layerDistance) {
    if (layerDistance < 0) {
      throw new IllegalArgumentException("Negative layer distance: " + layerDistance);
    }
    this.layerDistance = layerDistance;
  }

  public double getNodeDistance() {
    return nodeDistance;
  }

  public void setNodeDistance(double nodeDistance) {
    if (nodeDistance < 0) {
      throw new IllegalArgumentException("Negative node distance: " + nodeDistance);
    }
    this.nodeDistance = nodeDistance;
  }
}
