/*
 * Bit flags, one per layout orientation, that select the orientations for which
 * PartitionOrientation mirrors instead of rotates. NONE selects none; value() is the bit and
 * fromValue maps a bit back to its constant.
 */
package com.syvoto.layout.core;

public enum PortConstraintFlag
{
  NONE(0),
  TOP_TO_BOTTOM(1),
  LEFT_TO_RIGHT(2),
  BOTTOM_TO_TOP(4),
  RIGHT_TO_LEFT(8);

  private final int value;

  PortConstraintFlag(int value)
  {
    this.value = value;
  }

  public int value()
  {
    return value;
  }

  /**
   * The constant with the given bit value.
   * @exception IllegalArgumentException if no constant has that value.
   */
  public static PortConstraintFlag fromValue(int value)
  {
    for (PortConstraintFlag flag : values())
    {
      if (flag.value == value)
      {
        return flag;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
