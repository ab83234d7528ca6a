/*
 * The ports one node side needs for one class of edges (node, edge or group ports): how many there
 * are and how wide a stretch of the side they take. box is the node's layout, side the side index
 * 0..3 and grouped whether the ports are shared by grouped edges.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.BoundingBox;

abstract class PortCost {
  protected final BoundingBox box;
  protected final int side;
  protected final boolean grouped;

  PortCost(BoundingBox box, int side, boolean grouped) {
    this.box = box;
    this.side = side;
    this.grouped = grouped;
  }

  abstract int getCount();

  abstract double getWidth();
}
