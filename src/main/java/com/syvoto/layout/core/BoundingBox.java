/*
 * The layout of one node in a GraphData: the upper left corner and the size of its box. GraphData
 * reads and writes node geometry only through this interface.
 */
package com.syvoto.layout.core;

public interface BoundingBox {
  double getX();

  double getY();

  double getWidth();

  double getHeight();

  void setLocation(double x, double y);

  void setSize(double width, double height);
}
