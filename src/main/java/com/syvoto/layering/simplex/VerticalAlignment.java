/*
 * How SimplexLayouter fits the nodes into their layers: where a node sits inside the height of its
 * layer (0 aligns the tops, 0.5 the centers, 1 the bottoms), the least height of a layer, the least
 * distance between a node and its neighbours in the layer, and whether the node labels count as a
 * part of the node.
 */
package com.syvoto.layering.simplex;

public class VerticalAlignment {
  private double alignment = 0.5;
  private double minimumLayerHeight = 0;
  private double minimumDistance = 0;
  private ConsiderationMode labelMode = ConsiderationMode.NEVER;

  public double getAlignment() {
    return alignment;
  }

  public void setAlignment(double alignment) {
    if (alignment < 0 || alignment > 1) {
      throw new IllegalArgumentException("Alignment outside [0, 1]: " + alignment);
    }
    this.alignment = alignment;
  }

  public double getMinimumLayerHeight() {
    return minimumLayerHeight;
  }

  public void setMinimumLayerHeight(double minimumLayerHeight) {
    if (minimumLayerHeight < 0) {
      throw new IllegalArgumentException("Negative layer height: " + minimumLayerHeight);
    }
    this.minimumLayerHeight = minimumLayerHeight;
  }

  public double getMinimumDistance() {
    return minimumDistance;
  }

  public void setMinimumDistance(double minimumDistance) {
    if (minimumDistance < 0) {
      throw new IllegalArgumentException("Negative distance: " + minimumDistance);
    }
    this.minimumDistance = minimumDistance;
  }

  public ConsiderationMode getLabelMode() {
    return labelMode;
  }

  /**
   * CONSIDER_FOR_DRAWING and CONSIDER_FOR_ROUTING make the node labels a part of the node's extent
   * in its layer; NEVER and CONSIDER_FOR_SELF_LOOPS leave them out.
   */
  public void setLabelMode(ConsiderationMode labelMode) {
    this.labelMode = labelMode;
  }

  boolean includesLabels() {
    return labelMode == ConsiderationMode.CONSIDER_FOR_DRAWING || labelMode == ConsiderationMode.CONSIDER_FOR_ROUTING;
  }
}
