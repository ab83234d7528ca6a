/*
 * One line of a LayerGrid: its index in the grid and its coordinate across the layers.
 */
package com.syvoto.layering.simplex;

public class GridLine {
  private final int index;
  private final double coordinate;

  GridLine(int index, double coordinate) {
    this.index = index;
    this.coordinate = coordinate;
  }

  public int getIndex() {
    return index;
  }

  public double getCoordinate() {
    return coordinate;
  }
}
