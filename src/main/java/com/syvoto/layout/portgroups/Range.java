/*
 * A closed interval [min, max] of doubles with the tests the router's clustering needs: nearly
 * equal, containment and intersection within a tolerance, overlap by a minimum length, distance of
 * a value, and the intersection of two intervals. Equal bounds make equal ranges.
 */
package com.syvoto.layout.portgroups;

/**
 * A closed interval of doubles.
 */
public class Range {

  private final double min;
  private final double max;

  public Range(double min, double max) {
    this.min = min;
    this.max = max;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public double getLength() {
    return max - min;
  }

  public double getCenter() {
    return (min + max) * 0.5;
  }

  public boolean contains(double value) {
    return value >= min && value <= max;
  }

  /**
   * Returns whether the other interval lies within this one, each end allowed to stick out by
   * epsilon.
   */
  public boolean containsInterval(Range other, double epsilon) {
    return other.min >= min - epsilon && other.max <= max + epsilon;
  }

  /**
   * Returns whether both ends differ by at most epsilon.
   */
  public boolean nearlyEquals(Range other, double epsilon) {
    return Math.abs(min - other.min) <= epsilon && Math.abs(max - other.max) <= epsilon;
  }

  /**
   * Returns whether the two intervals meet, allowing a gap of up to epsilon.
   */
  public boolean intersectsWithTolerance(Range other, double epsilon) {
    return Math.max(min, other.min) <= Math.min(max, other.max) + epsilon;
  }

  /**
   * Returns whether the two intervals share a stretch of at least the given length.
   */
  public boolean overlaps(Range other, double minLength) {
    return Math.min(max, other.max) - Math.max(min, other.min) >= minLength;
  }

  /**
   * Returns 0 for a value inside the interval, else its distance to the nearer end.
   */
  public double distanceTo(double value) {
    if (value < min) {
      return min - value;
    }
    return value > max ? value - max : 0;
  }

  /**
   * Returns the common part of two intervals; when they do not meet, the result runs from the
   * larger minimum to that same point.
   */
  public static Range intersect(Range a, Range b) {
    double lo = Math.max(a.min, b.min);
    double hi = Math.min(a.max, b.max);
    return new Range(lo, Math.max(lo, hi));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Range)) {
      return false;
    }
    Range r = (Range) o;
    return Double.compare(min, r.min) == 0 && Double.compare(max, r.max) == 0;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(min) * 31 + Double.hashCode(max);
  }
}
