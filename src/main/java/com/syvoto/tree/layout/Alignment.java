/*
 * Where a parent is placed relative to the row of its children: over their left or right end,
 * the centre of their span or their median, beside the span (_OFFSET) or beside the span with
 * the edges running along a bus (_ON_BUS). apply moves a parent's own route accordingly over the
 * child routes registered with it.
 */
package com.syvoto.tree.layout;

public enum Alignment {
  LEADING(0),
  CENTER(1),
  TRAILING(2),
  MEDIAN(3),
  LEADING_OFFSET(4),
  TRAILING_OFFSET(5),
  LEADING_ON_BUS(6),
  TRAILING_ON_BUS(7);

  /** Defaults of the routers and of nodes marked for bus routing or marked by a router. */
  public static final Alignment DEFAULT = CENTER;
  public static final Alignment ROW_DEFAULT = LEADING;
  public static final Alignment COMPACT_DEFAULT = LEADING;
  public static final Alignment ROUTING_DEFAULT = LEADING_ON_BUS;
  public static final Alignment MARKED = MEDIAN;

  private final int value;

  private Alignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final Alignment fromValue(int value) {
    for (Alignment result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  /**
   * Moves route, without its children, along the row of its child routes: its connector over the
   * first or last child's connector, their centre or the median child's, or its node box beside
   * the children's span at spacing (_OFFSET) or margin plus spacing (_ON_BUS, room for the bus).
   */
  public void apply(EdgeRoute route, double margin, double spacing) {
    java.util.List<EdgeRoute> children = route.getChildren();
    if (children.isEmpty()) {
      return;
    }
    route.updateBounds();
    EdgeRoute first = children.get(0);
    EdgeRoute last = children.get(children.size() - 1);
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (EdgeRoute child : children) {
      min = Math.min(min, child.getMinX());
      max = Math.max(max, child.getMaxX());
    }
    RoutingStrategy.RoutingResult.Bounds box = route.getBounds();
    double halfWidth = box.getWidth() * 0.5;
    double centerOffset = route.getConnectorX() - box.getCenterX();
    double target;
    switch (this) {
      case LEADING:
        target = first.getConnectorX();
        break;
      case TRAILING:
        target = last.getConnectorX();
        break;
      case MEDIAN:
        int m = children.size() / 2;
        target = children.size() % 2 == 1 ? children.get(m).getConnectorX()
            : (children.get(m - 1).getConnectorX() + children.get(m).getConnectorX()) * 0.5;
        break;
      case LEADING_OFFSET:
        target = min - spacing - halfWidth + centerOffset;
        break;
      case TRAILING_OFFSET:
        target = max + spacing + halfWidth + centerOffset;
        break;
      case LEADING_ON_BUS:
        target = min - margin - spacing - halfWidth + centerOffset;
        break;
      case TRAILING_ON_BUS:
        target = max + margin + spacing + halfWidth + centerOffset;
        break;
      default:
        target = (first.getConnectorX() + last.getConnectorX()) * 0.5;
        break;
    }
    route.moveX(target - route.getConnectorX());
  }
}
