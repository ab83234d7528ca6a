/*
 * Something that occupies a rectangular area, such as a node box or a label; getBounds returns
 * the area as a Bounds2.
 */
package com.syvoto.geom;

/**
 * An item with rectangular bounds.
 */
public interface RectItem {
  /**
   * Returns the bounds of this item.
   */
  Bounds2 getBounds();

  /**
   * The area the item occupies; its bounds unless an item keeps bounds of another kind as well.
   */
  default Bounds2 rect() {
    return getBounds();
  }
}
