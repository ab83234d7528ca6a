/*
 * Point transformation used by GeometryUtil.transformedBounds: transform maps points stored as
 * x, y pairs in a double array, in place when source and target are the same array.
 */
package com.syvoto.geom;

/**
 * Transforms points given as coordinate pairs.
 */
public interface Transform {
  /**
   * Maps count points read from src, starting at index srcOff, and writes them to dst, starting
   * at dstOff.
   */
  void transform(double[] src, int srcOff, double[] dst, int dstOff, int count);
}
