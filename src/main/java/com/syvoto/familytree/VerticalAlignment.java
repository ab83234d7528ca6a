/*
 * Where SimplexLayouter puts a node inside the height of its layer: 0 aligns the tops, 0.5 the
 * centers and 1 the bottoms of the nodes of one layer.
 */
package com.syvoto.familytree;

public class VerticalAlignment {
  private double alignment = 0.5;

  public double getAlignment() {
    return alignment;
  }

  public void setAlignment(double alignment) {
    if (alignment < 0 || alignment > 1) {
      throw new IllegalArgumentException("Alignment outside [0, 1]: " + alignment);
    }
    this.alignment = alignment;
  }
}
