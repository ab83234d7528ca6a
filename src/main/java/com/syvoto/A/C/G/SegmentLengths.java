package com.syvoto.A.C.G;

/**
 * Describes minimum segment lengths for edges.
 */
public class SegmentLengths {
  /**
   * The extra length (nonnegative).
   */
  private double extraLength;
  /**
   * The minimum length of the initial edge segment (nonnegative).
   */
  private double minFirstSegment;
  /**
   * The minimum length of the final segment (nonnegative).
   */
  private double minLastSegment;

  /**
   * Creates an instance with default properties.
   */
  public SegmentLengths() {
    this.extraLength = 0.0;
    // Defaults are 15 for the first and last segments and 0 for the extra length.
    this.minFirstSegment = 15.0;
    this.minLastSegment = 15.0;
  }

  public double getExtraLength() {
    return extraLength;
  }

  /**
   * Sets the extra length to the specified value.
   * @param length the new value
   */
  public void setExtraLength(final double length) {
    // Only negative values are rejected. NaN passes this check because NaN < 0 is false.
    if (length < 0.0) {
      throw new IllegalArgumentException();
    }
    extraLength = length;
  }

  public double getMinFirstSegment() {
    return minFirstSegment;
  }

  /**
   * Sets the minimum length of the first segment.
   * Nonnegative values are allowed only.
   * @param length the new value
   */
  public void setMinFirstSegment(final double length) {
    if (length < 0.0) {
      throw new IllegalArgumentException("Negative minimum first segment length: " + length);
    }
    minFirstSegment = length;
  }

  public double getMinLastSegment() {
    return minLastSegment;
  }

  /**
   * Sets the minimum length of the last segment.
   * Nonnegative values are allowed only.
   * @param length the new value
   */
  public void setMinLastSegment(final double length) {
    if (length < 0.0) {
      throw new IllegalArgumentException("Negative minimum last segment length: " + length);
    }
    minLastSegment = length;
  }

  /**
   * Creates a copy of this instance.
   * @return a new instance with the same state as this one
   */
  public SegmentLengths copy() {
    // The copy goes through the setters, so every value is checked again. All three fields are
    // independent, so their order does not matter.
    final SegmentLengths copy = new SegmentLengths();
    copy.setMinFirstSegment(getMinFirstSegment());
    copy.setMinLastSegment(getMinLastSegment());
    copy.setExtraLength(getExtraLength());
    return copy;
  }
}
