/*
 * One cell of a CoordinateList: it holds an element and the links to the cells before and after
 * it. next() is null on the last cell and prev() is null on the first one. A cell stays valid
 * while it is in its list; removeCell unlinks it, and appendCell can link the same cell in again.
 */
package com.syvoto.geom;

/**
 * A cell of a {@link CoordinateList}.
 */
public class Bounds {
  Object value;
  Bounds next;
  Bounds prev;

  Bounds(Object value) {
    this.value = value;
  }

  /**
   * Returns the cell after this one, or null for the last cell.
   */
  public final Bounds next() {
    return next;
  }

  /**
   * Returns the cell before this one, or null for the first cell.
   */
  public final Bounds prev() {
    return prev;
  }

  /**
   * Returns the element held by this cell.
   */
  public final Object value() {
    return value;
  }

  /**
   * Replaces the element held by this cell; the cell keeps its place in the list.
   */
  public final void setValue(Object value) {
    this.value = value;
  }
}
