/*
 * A column of a GridLayout: its index, its left position and width (set by the layout that places
 * the grid), the minimum width it must keep and the insets its cells keep free at left and right.
 */
package com.syvoto.layout.core;

public class Column {
  private final int index;
  private double position;
  private double width;
  private double minimumWidth;
  private double leftInset;
  private double rightInset;

  Column(int index) {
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

  public double getWidth() {
    return width;
  }

  /**
   * Sets the width; a value below the minimum width gives the minimum width.
   */
  public void setWidth(double width) {
    this.width = Math.max(width, minimumWidth);
  }

  public double getMinimumWidth() {
    return minimumWidth;
  }

  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
    this.width = Math.max(width, minimumWidth);
  }

  public double getLeftInset() {
    return leftInset;
  }

  public double getRightInset() {
    return rightInset;
  }

  public void setInsets(double left, double right) {
    this.leftInset = left;
    this.rightInset = right;
  }
}
