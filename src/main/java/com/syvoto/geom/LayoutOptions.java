/*
 * Per-item storage for IndexedSlot and ObjectSlot: each slot owns one fixed index into values
 * (IndexedSlot) or slots (ObjectSlot), and ArrayResizer grows the arrays. The static ints are
 * diagnostic switches and counters that layout code reads and bumps; they start at 0.
 */
package com.syvoto.geom;

/**
 * Value arrays of one item.
 */
public class LayoutOptions {
  public static int tracing;
  public static int traceLevel;
  public static int state;
  public static int counter;
  public static int debugCount;
  public static int layoutFlag;

  public Object[] values = new Object[0];
  public Object[] slots = new Object[0];
}
