package com.syvoto.tree.layout;

public enum PortDistribution {
  PORT_CONSTRAINT(0x01),
  DISTRIBUTED_NORTH(0x02),
  DISTRIBUTED_SOUTH(0x03),
  DISTRIBUTED_EAST(0x04),
  DISTRIBUTED_WEST(0x05),
  /**
   * NONE is listed last but has value 0x00. Lookup is by value, not ordinal, so the order does not
   * matter, and unknown values throw.
   */
  NONE(0x00),
  ;

  private PortDistribution(final int value) {
    value_ = value;
  }

  public final int getValue() {
    return value_;
  }

  public static final PortDistribution fromValue(final int value) {
    final PortDistribution[] values = PortDistribution.values();
    for (PortDistribution possibleValue : values) {
      if (value == possibleValue.value_) {
        return possibleValue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private final int value_;
}
