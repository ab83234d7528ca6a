package com.syvoto.circular;

/**
 * The available styles for a circular layout.
 */
public enum CircularStyle {

  CYCLE(0),

  DISK(1),

  ORGANIC(2);

  /**
   * Fixed numeric code, returned by getValue and matched by fromValue.
   */
  private final int value;

  private CircularStyle(int v) {
    value = v;
  }

  public int getValue() {
    return value;
  }

  /**
   * @param value the value to look up
   * @return an enum with the given <code>value</code>
   * @throws IllegalArgumentException if no enum with this value is found.
   */
  public final static CircularStyle fromValue(int value) {
    // Linear search on the stored value rather than the ordinal, so lookups stay tied to the codes
    // 0, 1 and 2.
    CircularStyle[] values = values();
    for (CircularStyle val : values) {
      try {
        if (value == val.value) {
          return val;
        }
      } catch (IllegalArgumentException iae) {
        throw iae;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
