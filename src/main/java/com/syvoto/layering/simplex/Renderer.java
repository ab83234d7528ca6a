/*
 * Gives the offset of a port of a node for a direction and a port index.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Point;

public interface Renderer {
  Point getOffset(int direction, int index);
}
