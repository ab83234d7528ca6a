/*
 * Convenience subclass of PortSide that adds no behaviour of its own. Each shorter constructor
 * calls its longer sibling with insertABendPoint set to false, and the longer ones pass every
 * argument to the matching PortSide constructor.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.Point;

/**
 * A {@link com.syvoto.layout.core.PortSide} whose shorter constructors pass {@code false} for the bend point flag.
 */

public class PortCandidate2 extends PortSide {

  public PortCandidate2(Point owningPoint, PortConstraint constraint, Object owner, EdgeLabel label) {
    this(owningPoint, constraint, owner, label, false);
  }
  
  public PortCandidate2(Point owningPoint, PortConstraint constraint, Object owner, EdgeLabel label, boolean insertABendPoint) {
    super(owningPoint, constraint, owner, label, insertABendPoint);
  }
  
  /**
   * This node-based form mirrors the point-based pair above, using a BoxPlacement in place of a
   * Point and PortConstraint.
   */
  public PortCandidate2(BoxPlacement owningNode, Object owner, EdgeLabel label) {
    this(owningNode, owner, label, false);
  }
  
  public PortCandidate2(BoxPlacement owningNode, Object owner, EdgeLabel label, boolean insertABendPoint) {
    super(owningNode, owner, label, insertABendPoint);
  }
}
