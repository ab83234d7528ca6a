/*
 * Holds the edge routing parameters of the tree layout with defaults: orthogonal style, spacing
 * factor 0.5, minimum node distance 15 and minimum bus distance 10. The distance setters reject
 * negative values.
 */
package com.syvoto.tree.layout;

public class EdgeRoutingSettings {
  /**
   * The style is stored as its byte code, and getRoutingStyle converts it back through
   * RoutingStyle.fromValue on each read.
   */
  private byte routingStyle = (byte) RoutingStyle.ORTHOGONAL.getValue();
  private double spacingFactor = 0.5;
  private double minimumNodeDistance = 15.0;
  private double minimumBusDistance = 10.0;

  public double getMinimumNodeDistance() {
    return minimumNodeDistance;
  }

  public void setMinimumNodeDistance(double minimumNodeDistance) {
    if (minimumNodeDistance < 0) {
      throw new IllegalArgumentException("Negative minimum node distance: " + minimumNodeDistance);
    }
    this.minimumNodeDistance = minimumNodeDistance;
  }

  public double getMinimumBusDistance() {
    return minimumBusDistance;
  }

  public void setMinimumBusDistance(double minimumBusDistance) {
    if (minimumBusDistance < 0) {
      throw new IllegalArgumentException("Negative minimum bus distance: " + minimumBusDistance);
    }

    this.minimumBusDistance = minimumBusDistance;
  }

  public double getSpacingFactor() {
    return spacingFactor;
  }

  public void setSpacingFactor(double spacingFactor) {
    this.spacingFactor = spacingFactor;
  }

  public RoutingStyle getRoutingStyle() {
    return RoutingStyle.fromValue(routingStyle);
  }

  public void setRoutingStyle(RoutingStyle routingStyle) {
    // Only STRAIGHT, POLYLINE and ORTHOGONAL are accepted; any other constant throws and leaves
    // the stored style unchanged.
    switch (routingStyle) {
      case STRAIGHT:
      case POLYLINE:
      case ORTHOGONAL:
        this.routingStyle = (byte) routingStyle.getValue();
        break;
      default:
        throw new IllegalArgumentException("Unknown edge routing style: " + (byte) routingStyle.getValue());
    }
  }
}
