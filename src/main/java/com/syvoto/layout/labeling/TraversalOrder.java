/*
 * Enumerates two traversal orders, each with a fixed integer code used to convert it to and from
 * int form.
 */
package com.syvoto.layout.labeling;

/**
 * Constants denoting the traversal orders.
 */
enum TraversalOrder
{
  GT(0),
  DFS_TREE(1);

  private final int value;

  TraversalOrder(int value) {
    this.value = value;
  }

  /**
   * Returns the value of a TraversalOrder
   * @return the value
   */
  public int getValue() { return value; }

  /**
   * Returns the TraversalOrder for a given value
   * @param value the value
   * @return the TraversalOrder
   */
  public static final TraversalOrder fromValue(int value) {
    boolean interrupted = LabelLayoutGraph.interrupted;
    TraversalOrder[] values = TraversalOrder.values();
    // The lookup is a linear search over values(), so 1 returns DFS_TREE, while any code other
    // than 0 or 1 ends in the IllegalArgumentException below.
    for (TraversalOrder order : values) {
      if (value == order.value) {
        return order;
      }
      if(interrupted) break;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
