/*
 * The owner of a group of nodes that a layering keeps together (a swimlane-like cell): its order
 * among the owners, a rank index set by NodeOrderer, and per layer the span its nodes take there.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.Row;

import java.util.HashMap;
import java.util.Map;

public class SpanInfo implements Comparable<SpanInfo> {
  private final int order;
  private int index;
  private final Map<Row, Span> spans = new HashMap<Row, Span>();

  public SpanInfo(int order) {
    this.order = order;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /** The span of this owner in the layer with the given index, or null. */
  public Span getSpan(Row layer) {
    return spans.get(layer);
  }

  public void setSpan(Row layer, Span span) {
    spans.put(layer, span);
  }

  @Override
  public int compareTo(SpanInfo other) {
    return order < other.order ? -1 : (order == other.order ? 0 : 1);
  }

  /** The extent of an owner in one layer: its length and the unit length it was given. */
  public static final class Span {
    private final double length;
    private final double baseUnit;

    public Span(double length, double baseUnit) {
      this.length = length;
      this.baseUnit = baseUnit;
    }

    public double getLength() {
      return length;
    }

    public double getBaseUnit() {
      return baseUnit;
    }
  }
}
