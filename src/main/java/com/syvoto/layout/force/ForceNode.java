/*
 * Read-only view of a layout node: coordinates, bounds, weight, factor, count,
 * current point, status flags and a link to a next node.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Node;

interface ForceNode {
    Vector2 getPosition();

    double getWeight();

    double getFactor();

    Vector2 getPoint();

    /**
     * Declared as double; ProfileCostFunction compares it with exactly 1.
     */
    double getCount();

    double getRadius();

    double getLeft();

    double getTop();

    double getRight();

    Node getNode();

    boolean isFixed();

    ForceNode getNext();

    double getHeight();

    double getMinimum();

    boolean isActive();

    boolean isSelected();

    boolean isVisible();

    boolean isValid();

    double getEnergy();

    boolean isRowSlotNode();

    boolean isColumnSlotNode();

    double getX();

    double getY();

    double getZ();

    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();
}
