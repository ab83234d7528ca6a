/*
 * How ComponentLayoutStage places the components after laying each out on its own: ROWS packs
 * their bounding boxes in rows, in component order, toward a square drawing.
 */
package com.syvoto.layout.core;

public enum ComponentArrangement {
  ROWS
}
