/*
 * Element of an IntervalSweep: anything that can report its bounding box.
 */
package com.syvoto.geom;

/**
 * An item with a bounding box.
 */
public interface Item {
  Bounds2 getBounds();
}
