/*
 * The side of its node an edge end must (fixed) or should attach to. Values are shared: create
 * returns one instance per side and flag. The port location of an edge end is registered under
 * GraphKeys.SOURCE_PORT_CONSTRAINT_KEY and TARGET_PORT_CONSTRAINT_KEY.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;

public final class PortLocation {
  private static final PortLocation[] WEAK = new PortLocation[PortSide2.values().length];
  private static final PortLocation[] STRONG = new PortLocation[PortSide2.values().length];

  static {
    for (PortSide2 side : PortSide2.values()) {
      WEAK[side.ordinal()] = new PortLocation(side, false);
      STRONG[side.ordinal()] = new PortLocation(side, true);
    }
  }

  private final PortSide2 side;
  private final boolean fixed;

  private PortLocation(PortSide2 side, boolean fixed) {
    this.side = side;
    this.fixed = fixed;
  }

  /**
   * Returns the port location for the given side.
   *
   * @param fixed whether the edge must attach at that side (true) or only prefers it
   */
  public static PortLocation create(PortSide2 side, boolean fixed) {
    return fixed ? STRONG[side.ordinal()] : WEAK[side.ordinal()];
  }

  /**
   * Returns the port location registered for the source end of the edge, or null.
   */
  public static PortLocation sourceLocation(GraphData graph, Edge edge) {
    return lookup(graph, GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, edge);
  }

  /**
   * Returns the port location registered for the target end of the edge, or null.
   */
  public static PortLocation targetLocation(GraphData graph, Edge edge) {
    return lookup(graph, GraphKeys.TARGET_PORT_CONSTRAINT_KEY, edge);
  }

  private static PortLocation lookup(GraphData graph, Object key, Edge edge) {
    EdgeMap2 map = graph.getDataProvider(key);
    return map == null ? null : (PortLocation) map.getObject(edge);
  }

  public PortSide2 getSide() {
    return side;
  }

  public boolean isFixed() {
    return fixed;
  }

  public boolean isAnySide() {
    return side == PortSide2.ANY;
  }

  public boolean isTop() {
    return side == PortSide2.NORTH;
  }

  public boolean isBottom() {
    return side == PortSide2.SOUTH;
  }

  public boolean isRight() {
    return side == PortSide2.EAST;
  }

  public boolean isLeft() {
    return side == PortSide2.WEST;
  }

  @Override
  public String toString() {
    return side + (fixed ? " (fixed)" : "");
  }
}
