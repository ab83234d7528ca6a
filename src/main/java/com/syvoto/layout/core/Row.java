/*
 * A row of a GridLayout: its index, its top position and height (set by the layout that places the
 * grid), the minimum height it must keep and the insets its cells keep free at top and bottom.
 */
package com.syvoto.layout.core;

public class Row {
  private final int index;
  private double position;
  private double height;
  private double minimumHeight;
  private double topInset;
  private double bottomInset;

  Row(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public double getPosition() {
    return position;
  }

  public void setPosition(double position) {
    this.position = position;
  }

  public double getHeight() {
    return height;
  }

  /**
   * Sets the height; a value below the minimum height gives the minimum height.
   */
  public void setHeight(double height) {
    this.height = Math.max(height, minimumHeight);
  }

  public double getMinimumHeight() {
    return minimumHeight;
  }

  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
    this.height = Math.max(height, minimumHeight);
  }

  public double getTopInset() {
    return topInset;
  }

  public double getBottomInset() {
    return bottomInset;
  }

  public void setInsets(double top, double bottom) {
    this.topInset = top;
    this.bottomInset = bottom;
  }
}
