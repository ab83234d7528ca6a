/*
 * Bit-flag enumeration of port sides. It holds four compass sides whose codes come from PortSide2,
 * four flow-relative sides on bits 16 to 128, and ANY as their union. Ints convert through
 * fromValue and strings through fromName, and the FlagEnum base reaches fromValue through lookup.
 */
package com.syvoto.layout.core;

/**
 * Internal flag enum.
 */
public final class PortSide3 extends com.syvoto.annotations.FlagEnum<PortSide3> {

 
  /**
   * The compass codes are copied from PortSide2 and narrowed through a byte cast before being
   * stored.
   */
  public static final PortSide3 NORTH = new PortSide3((byte)PortSide2.NORTH.getCode(), "NORTH");
  public static final PortSide3 EAST = new PortSide3((byte)PortSide2.EAST.getCode(), "EAST");
  public static final PortSide3 WEST = new PortSide3((byte)PortSide2.WEST.getCode(), "WEST");
  public static final PortSide3 SOUTH = new PortSide3((byte)PortSide2.SOUTH.getCode(), "SOUTH");
  public static final PortSide3 WITH_THE_FLOW = new PortSide3(16, "WITH_THE_FLOW");
  public static final PortSide3 AGAINST_THE_FLOW = new PortSide3(32, "AGAINST_THE_FLOW");
  public static final PortSide3 LEFT_IN_FLOW = new PortSide3(64, "LEFT_IN_FLOW");
  public static final PortSide3 RIGHT_IN_FLOW = new PortSide3(128, "RIGHT_IN_FLOW");
  /**
   * ANY is the bitwise OR of all eight single flags, so it carries every one of their bits.
   */
  public static final PortSide3 ANY =
      new PortSide3(
          PortSide3.NORTH.getValue() |
          PortSide3.EAST.getValue() |
          PortSide3.SOUTH.getValue() |
          PortSide3.WEST.getValue() |
          PortSide3.WITH_THE_FLOW.getValue() |
          PortSide3.AGAINST_THE_FLOW.getValue() |
          PortSide3.LEFT_IN_FLOW.getValue() |
          PortSide3.RIGHT_IN_FLOW.getValue(), "ANY");
  
  /**
   * This order is the order in which fromName searches and getAll reports.
   */
  private static final PortSide3[] ALL_VALUES = {NORTH, EAST, WEST, SOUTH, WITH_THE_FLOW, AGAINST_THE_FLOW, LEFT_IN_FLOW, RIGHT_IN_FLOW, ANY};
  @Override
  protected final PortSide3[] getAll() {
    return ALL_VALUES;
  }

  private PortSide3(int code, String name) {
    super(code, name);
  }

  /**
   * Gets the enum value from int.
   */
  public static final PortSide3 fromValue(final int value) {
    switch (value) {
      case 0x01: return PortSide3.NORTH;
      case 0x02: return PortSide3.SOUTH;
      case 0x04: return PortSide3.EAST;
      case 0x08: return PortSide3.WEST;
      case 0x10: return PortSide3.WITH_THE_FLOW;
      case 0x20: return PortSide3.AGAINST_THE_FLOW;
      case 0x40: return PortSide3.LEFT_IN_FLOW;
      case 0x80: return PortSide3.RIGHT_IN_FLOW;
      case 0xff: return PortSide3.ANY;
      // A code that matches no case gets a fresh, unnamed instance on every call instead of a
      // shared constant. For example, 0x30 combines WITH_THE_FLOW and AGAINST_THE_FLOW.
      default: return new PortSide3(value, null);
    }
  }

  @Override
  protected final PortSide3 lookup(int code) {
    return fromValue(code);
  }

  /**
   * Gets the enum value from string.
   */
  public static final PortSide3 fromName(String s) {
    for (PortSide3 value : ALL_VALUES) {
      // Each constant's toString is compared ignoring case. An unmatched name yields null, and a
      // stop request also ends the scan with null.
      if (value.toString().compareToIgnoreCase(s) == 0)
        return value;
      if (GraphData.stopRequested) break;
    }
    return null;
  }

  /**
   * Gets the enums int value.
   */
  public int getValue() {
    return this.intValue();
  }

}
