/*
 * Holds a bounding box with its size and top-left corner converted through Coordinate.oriented for
 * the router option. Callers can then read its edges in that oriented frame. The values are copied
 * once in the constructor, so later changes to the box are not reflected.
 */
package com.syvoto.tree.layout;

import com.syvoto.layout.core.BoundingBox;

class NodeBox {
  private AbstractPathRouter.RouterOption context;
  private BoundingBox node;
  private double width, height;
  private double left, top;

  NodeBox(final AbstractPathRouter.RouterOption context, final BoundingBox node) {
    this.context = context;
    this.node = node;

    // take the oriented dimensions
    AbstractPathRouter.Coordinate dimensions =
        AbstractPathRouter.Coordinate.of(node.getWidth(), node.getHeight()).oriented(context);
    this.width = dimensions.get(0);
    this.height = dimensions.get(1);

    // take the oriented position
    AbstractPathRouter.Coordinate bounds =
        AbstractPathRouter.Coordinate.of(node.getX(), node.getY()).oriented(context);
    left = bounds.get(0);
    top = bounds.get(1);

    // the orientation may flip an axis; keep width and height positive
    if (width < 0) {
      left += width;
      width = -width;
    }
    if (height < 0) {
      top += height;
      height = -height;
    }
  }

  AbstractPathRouter.RouterOption getContext() {
    return context;
  }

  BoundingBox getNode() {
    return node;
  }

  /**
   * Maps the four direction constants to an edge by equals and throws IllegalArgumentException for
   * anything else.
   */
  public double valueAt(final AbstractPathRouter.Coordinate direction) {
    if (direction.equals(AbstractPathRouter.Coordinate.TOP)) {
      return this.getTop();
    } else if (direction.equals(AbstractPathRouter.Coordinate.BOTTOM)) {
      return this.getTop() + this.getHeight();
    } else if (direction.equals(AbstractPathRouter.Coordinate.LEFT)) {
      return this.getLeft();
    } else if (direction.equals(AbstractPathRouter.Coordinate.RIGHT)) {
      return this.getLeft() + this.getWidth();
    }
    throw new IllegalArgumentException("Invalid direction " + direction);
  }

  public double getHeight() {
    return this.height;
  }

  public double getWidth() {
    return this.width;
  }

  public double getLeft() {
    return this.left;
  }

  public double getTop() {
    return this.top;
  }

  /**
   * Returns the same value as getLeft; getTopBound likewise matches getTop.
   */
  public double getLeftBound() {
    return this.left;
  }

  public double getTopBound() {
    return this.top;
  }

  public double getRight() {
    return this.left + this.width;
  }

  public double getBottom() {
    return this.top + this.height;
  }

  public double getCenterX() {
    return this.left + (this.width / 2.d);
  }
}
