/*
 * A grid: the offset of its origin and the size of its cells.
 */
package com.syvoto.layout.labeling;

class GridInfo {
  private final double originX;
  private final double originY;
  private final int size;

  GridInfo(double originX, double originY, int size) {
    this.originX = originX;
    this.originY = originY;
    this.size = size;
  }

  public double getOriginX() {
    return originX;
  }

  public double getOriginY() {
    return originY;
  }

  public int getSize() {
    return size;
  }
}
