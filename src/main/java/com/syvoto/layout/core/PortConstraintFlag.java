/*
 * Bit flags, one per layout orientation, that select the orientations for which
 * PartitionOrientation mirrors instead of rotates. NONE selects none; value() is the bit set and
 * fromValue maps a bit set back to a flag: a single bit or 0 to its constant, a combination such
 * as TOP_TO_BOTTOM | BOTTOM_TO_TOP to a flag of its own.
 */
package com.syvoto.layout.core;

public final class PortConstraintFlag
{
  public static final PortConstraintFlag NONE = new PortConstraintFlag(0, "NONE");
  public static final PortConstraintFlag TOP_TO_BOTTOM = new PortConstraintFlag(1, "TOP_TO_BOTTOM");
  public static final PortConstraintFlag LEFT_TO_RIGHT = new PortConstraintFlag(2, "LEFT_TO_RIGHT");
  public static final PortConstraintFlag BOTTOM_TO_TOP = new PortConstraintFlag(4, "BOTTOM_TO_TOP");
  public static final PortConstraintFlag RIGHT_TO_LEFT = new PortConstraintFlag(8, "RIGHT_TO_LEFT");

  private static final PortConstraintFlag[] CONSTANTS =
      { NONE, TOP_TO_BOTTOM, LEFT_TO_RIGHT, BOTTOM_TO_TOP, RIGHT_TO_LEFT };

  private static final int ALL = 1 | 2 | 4 | 8;

  private final int value;
  private final String name;

  private PortConstraintFlag(int value, String name)
  {
    this.value = value;
    this.name = name;
  }

  public int value()
  {
    return value;
  }

  /**
   * The flag with the given bit set.
   * @exception IllegalArgumentException if the value has a bit no orientation uses.
   */
  public static PortConstraintFlag fromValue(int value)
  {
    for (PortConstraintFlag flag : CONSTANTS)
    {
      if (flag.value == value)
      {
        return flag;
      }
    }
    if ((value & ~ALL) != 0)
    {
      throw new IllegalArgumentException("No orientation flags: " + value);
    }
    StringBuilder sb = new StringBuilder();
    for (PortConstraintFlag flag : CONSTANTS)
    {
      if ((value & flag.value) != 0)
      {
        sb.append(sb.length() > 0 ? "|" : "").append(flag.name);
      }
    }
    return new PortConstraintFlag(value, sb.toString());
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PortConstraintFlag && ((PortConstraintFlag) o).value == value;
  }

  @Override
  public int hashCode()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
