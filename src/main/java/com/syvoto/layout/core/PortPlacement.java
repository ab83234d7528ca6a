/*
 * Preferred placement of an edge label relative to its edge: the ABOVE/CENTER/BELOW flags of
 * PortSide and the side value the placement is interpreted with. PartitionOrientation swaps a
 * label's placement for an adjusted copy while a layout runs.
 */
package com.syvoto.layout.core;

public class PortPlacement {
  private final int flags;
  private PortSide.Side side;

  /**
   * @param flags a combination of PortSide.ABOVE, CENTER and BELOW
   * @param side the side the flags are interpreted with
   */
  public PortPlacement(PortSide.Side flags, PortSide.Side side) {
    this.flags = flags.getValue();
    this.side = side;
  }

  public PortPlacement(PortPlacement other) {
    this.flags = other.flags;
    this.side = other.side;
  }

  public boolean isAbove() {
    return (flags & PortSide.ABOVE.getValue()) != 0;
  }

  public boolean isCentered() {
    return (flags & PortSide.CENTER.getValue()) != 0;
  }

  public boolean isBelow() {
    return (flags & PortSide.BELOW.getValue()) != 0;
  }

  public PortSide.Side getSide() {
    return side;
  }

  public void setSide(PortSide.Side side) {
    this.side = side;
  }
}
