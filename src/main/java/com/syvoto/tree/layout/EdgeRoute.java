/*
 * A RoutingResult seen in the frame of a router option: moves, border lines, connector and node
 * box all use the router's axes and are passed on to the result in graph axes. The extents are
 * kept from the last updateBounds (moves shift them) and include the registered child routes,
 * whose shapes are added to the result by toResult.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;

import java.util.ArrayList;
import java.util.List;

public class EdgeRoute {
  /** Graph side (0 top, 1 right, 2 bottom, 3 left) of each side of a transposed frame. */
  private static final int[] TRANSPOSED_SIDE = {3, 2, 1, 0};

  private final AbstractPathRouter.RouterOption option;

  private final RoutingStrategy.RoutingResult result;

  private final List<EdgeRoute> children = new ArrayList<EdgeRoute>();

  private double minX, minY, maxX, maxY;

  public EdgeRoute(AbstractPathRouter.RouterOption option, RoutingStrategy.RoutingResult result) {
    this.option = option;
    this.result = result;
    updateBounds();
  }

  public Node getNode() {
    return result.getNode();
  }

  /** Adds the shapes of the child routes to the result and returns it. */
  public RoutingStrategy.RoutingResult toResult() {
    for (EdgeRoute child : children) {
      result.merge(child.result);
    }
    children.clear();
    return result;
  }

  /** Registers child, whose extents then count in updateBounds and whose shape toResult adds. */
  public void addChild(EdgeRoute child) {
    for (EdgeRoute c : children) {
      if (c.result == child.result) {
        return;
      }
    }
    children.add(child);
  }

  public List<EdgeRoute> getChildren() {
    return children;
  }

  /** Adds the shape of other to this route now. */
  public void mergeWith(EdgeRoute other) {
    result.merge(other.result);
  }

  private void translate(double dx, double dy) {
    if (option.transposed) {
      result.translate(dy, dx);
    } else {
      result.translate(dx, dy);
    }
    minX += dx;
    maxX += dx;
    minY += dy;
    maxY += dy;
  }

  public void moveX(double dx) {
    translate(dx, 0);
  }

  public void moveY(double dy) {
    translate(0, dy);
  }

  /** Moves the route so that its left end lies at x. */
  public void setX(double x) {
    moveX(x - minX);
  }

  /** Moves the route so that its top lies at y. */
  public void setY(double y) {
    moveY(y - minY);
  }

  /** Recomputes the extents from the result and the child routes. */
  public void updateBounds() {
    if (option.transposed) {
      minX = result.getTop();
      minY = result.getLeft();
      maxX = result.getBottom();
      maxY = result.getRight();
    } else {
      minX = result.getLeft();
      minY = result.getTop();
      maxX = result.getRight();
      maxY = result.getBottom();
    }
    for (EdgeRoute child : children) {
      child.updateBounds();
      minX = Math.min(minX, child.minX);
      minY = Math.min(minY, child.minY);
      maxX = Math.max(maxX, child.maxX);
      maxY = Math.max(maxY, child.maxY);
    }
  }

  public double getMinX() {
    return minX;
  }

  public double getMinY() {
    return minY;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMaxY() {
    return maxY;
  }

  public double getWidth() {
    return maxX - minX;
  }

  public double getHeight() {
    return maxY - minY;
  }

  public double getConnectorX() {
    return option.transposed ? result.getY() : result.getX();
  }

  public double getConnectorY() {
    return option.transposed ? result.getX() : result.getY();
  }

  /** The box of the route's node in this frame. */
  public RoutingStrategy.RoutingResult.Bounds getBounds() {
    RoutingStrategy.RoutingResult.Bounds b = result.getBounds();
    if (option.transposed) {
      return new RoutingStrategy.RoutingResult.Bounds(b.getMinY(), b.getMinX(), b.getHeight(), b.getWidth());
    }
    return new RoutingStrategy.RoutingResult.Bounds(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight());
  }

  /** The border line of the result seen from side 0 (top), 1 (right), 2 (bottom) or 3 (left). */
  public Interval getBorderLine(int side) {
    return result.getInterval(option.transposed ? TRANSPOSED_SIDE[side] : side);
  }

  /**
   * The free distance from border to this route's side: from a border above or left of the route
   * for side 0 or 3, to a border below or right of it for side 2 or 1.
   */
  public double distanceTo(byte side, Interval border) {
    Interval line = getBorderLine(side);
    return side == 0 || side == 3 ? border.distanceTo(line) : line.distanceTo(border);
  }

  private static boolean finite(double d) {
    return Math.abs(d) < Double.MAX_VALUE / 2;
  }

  /** Moves the route vertically so that its top lies distance below border. */
  public void placeBelow(Interval border, double distance) {
    double free = distanceTo((byte) 0, border);
    if (finite(free)) {
      moveY(distance - free);
    }
  }

  /** Moves the route vertically so that its bottom lies distance above border. */
  public void placeAbove(Interval border, double distance) {
    double free = distanceTo((byte) 2, border);
    if (finite(free)) {
      moveY(free - distance);
    }
  }

  /** Moves the route horizontally so that its left side lies distance right of border. */
  public void placeRightOf(Interval border, double distance) {
    double free = distanceTo((byte) 3, border);
    if (finite(free)) {
      moveX(distance - free);
    }
  }

  /** Moves the route horizontally so that its right side lies distance left of border. */
  public void placeLeftOf(Interval border, double distance) {
    double free = distanceTo((byte) 1, border);
    if (finite(free)) {
      moveX(free - distance);
    }
  }

  /** Merges the right border line of the route into border. */
  public void mergeInto(Interval border) {
    border.merge(getBorderLine(1));
  }

  /** Merges the bottom border line of the route into border. */
  public void extend(Interval border) {
    border.merge(getBorderLine(2));
  }

  /** Adds the segment from (x1, y1) to (x2, y2) of this frame to the shape. */
  public void addSegment(double x1, double y1, double x2, double y2) {
    if (option.transposed) {
      result.addSegment(y1, x1, y2, x2);
    } else {
      result.addSegment(x1, y1, x2, y2);
    }
  }

  /** Adds the horizontal line over span at the height of its value, a bus to the children. */
  public void setConnector(Interval span) {
    addSegment(span.getMin(), span.getValue(), span.getMax(), span.getValue());
  }

  /** Adds the extents grown by margin on every side to the shape. */
  public void addMargin(double margin) {
    addSegment(minX - margin, minY - margin, maxX + margin, maxY + margin);
    updateBounds();
  }

  /** Appends a point of this frame to the path that leads from the connector outwards. */
  public void addConnectorPoint(double x, double y) {
    if (option.transposed) {
      result.addConnectorPoint(y, x);
    } else {
      result.addConnectorPoint(x, y);
    }
  }

  /** Adds the connector path to the shape, moves the connector to its end, updates the bounds. */
  public void updateConnector() {
    result.finishConnector();
    updateBounds();
  }
}
