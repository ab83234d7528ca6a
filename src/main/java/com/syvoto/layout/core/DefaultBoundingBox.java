/*
 * Plain BoundingBox that stores its corner and size in four fields; DefaultGraph creates one per
 * node on first access.
 */
package com.syvoto.layout.core;

public class DefaultBoundingBox implements BoundingBox {
  private double x;
  private double y;
  private double width;
  private double height;

  /**
   * Creates a box of size 30 x 30 at the origin.
   */
  public DefaultBoundingBox() {
    this(0, 0, 30, 30);
  }

  public DefaultBoundingBox(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public double getX() {
    return x;
  }

  @Override
  public double getY() {
    return y;
  }

  @Override
  public double getWidth() {
    return width;
  }

  @Override
  public double getHeight() {
    return height;
  }

  @Override
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public String toString() {
    return "[" + x + ", " + y + ", " + width + " x " + height + "]";
  }
}
