/*
 * A candidate position for a label: the box the label would occupy, the model parameter that gives
 * this box, the label it belongs to and whether it lies inside the owner. LabelLayoutBinding (node
 * labels) and PortCandidate2 (edge labels) extend it. The nested Side holds the side flags
 * (NORTH..WEST for node sides, ABOVE/CENTER/BELOW for the side of an edge) that callers combine
 * bitwise. The label model that creates a candidate may give it a weight (0 leaves it out of
 * the energy terms), its own cost, factors for the node-overlap and spacing terms, and an offset
 * subtracted from its target length; the defaults are 1, 0, 1, 1 and 0.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Point;

import java.util.HashMap;
import java.util.Map;

public class PortSide {
  public static final Side ANY = new Side(0, "ANY");
  public static final Side NORTH = new Side(1, "NORTH");
  public static final Side SOUTH = new Side(2, "SOUTH");
  public static final Side EAST = new Side(4, "EAST");
  public static final Side WEST = new Side(8, "WEST");
  public static final Side ABOVE = new Side(16, "ABOVE");
  public static final Side CENTER = new Side(32, "CENTER");
  public static final Side BELOW = new Side(64, "BELOW");

  private final BoxPlacement box;
  private final Object parameter;
  private final Object owner;
  private final boolean fixed;
  private double weight = 1.0;
  private double labelCost;
  private double nodeFactor = 1.0;
  private double spacingFactor = 1.0;
  private double offset;
  private com.syvoto.geom.Bounds2 bounds;

  /**
   * Creates a candidate for the given box.
   *
   * @param box the box the label would occupy
   * @param parameter the label model parameter that yields this box
   * @param owner the label layout this candidate belongs to
   * @param fixed whether the candidate lies inside the owner's element
   */
  public PortSide(BoxPlacement box, Object parameter, Object owner, boolean fixed) {
    this.box = box;
    this.parameter = parameter;
    this.owner = owner;
    this.fixed = fixed;
  }

  /**
   * Creates a candidate for an axis-parallel box with the given upper left corner and size.
   */
  public PortSide(Point location, com.syvoto.geom.PortConstraint size, Object parameter, Object owner, boolean fixed) {
    this(new BoxPlacement(0.0, 0.0, size.getWidth(), size.getHeight()), parameter, owner, fixed);
    box.setLocation(location.getX(), location.getY());
  }

  public BoxPlacement getBox() {
    return box;
  }

  /**
   * Returns the location of the candidate's box.
   */
  public Point getPoint() {
    return box.getLocation();
  }

  /**
   * The box, as the energy models call it.
   */
  public BoxPlacement getRay() {
    return box;
  }

  /**
   * The box as an item with bounds.
   */
  public com.syvoto.geom.RectItem getRectItem() {
    return box;
  }

  /**
   * The bounds of the box, kept until clearCache.
   */
  public com.syvoto.geom.Bounds2 getBounds() {
    if (bounds == null) {
      bounds = box.getBounds();
    }
    return bounds;
  }

  public void clearCache() {
    bounds = null;
  }

  /**
   * The area of the box.
   */
  public double getSpan() {
    return box.getWidth() * box.getHeight();
  }

  public double getWeight() {
    return weight;
  }

  public void setWeight(double weight) {
    this.weight = weight;
  }

  public double getLabelCost() {
    return labelCost;
  }

  public void setLabelCost(double labelCost) {
    this.labelCost = labelCost;
  }

  public double getNodeFactor() {
    return nodeFactor;
  }

  public void setNodeFactor(double nodeFactor) {
    this.nodeFactor = nodeFactor;
  }

  public double getSpacingFactor() {
    return spacingFactor;
  }

  public void setSpacingFactor(double spacingFactor) {
    this.spacingFactor = spacingFactor;
  }

  public double getOffset() {
    return offset;
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public Object getParameter() {
    return parameter;
  }

  public Object getOwner() {
    return owner;
  }

  public boolean isFixed() {
    return fixed;
  }

  /**
   * Returns the side for the given flag value; combined flags get their own instance.
   */
  public static Side fromValue(int value) {
    return Side.of(value);
  }

  /**
   * A set of side flags.
   */
  public static final class Side {
    private static Map<Integer, Side> byValue;

    private final int value;
    private final String name;

    private Side(int value, String name) {
      this.value = value;
      this.name = name;
      register(this);
    }

    private static synchronized void register(Side side) {
      if (byValue == null) {
        byValue = new HashMap<>();
      }
      byValue.put(side.value, side);
    }

    static synchronized Side of(int value) {
      Side side = byValue.get(value);
      return side != null ? side : new Side(value, null);
    }

    public int getValue() {
      return value;
    }

    @Override
    public String toString() {
      return name != null ? name : Integer.toString(value);
    }
  }
}
