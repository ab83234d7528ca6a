/*
 * Small helpers of the circular layout: the node data key of custom groups and angle
 * normalisation to [0, 2π).
 */
package com.syvoto.circular;

final class CircularUtil {
  /**
   * Node data key whose equal non-null values put nodes into one group.
   */
  static final Object groupKey = CircularLayouter.groupsDpKey;

  private CircularUtil() {
  }

  /**
   * Returns the angle moved into [0, 2π) by whole turns: -π/2 gives 3π/2.
   */
  static double normalizeAngle(double angle) {
    double turn = 2 * Math.PI;
    double a = angle % turn;
    return a < 0 ? a + turn : a;
  }
}
