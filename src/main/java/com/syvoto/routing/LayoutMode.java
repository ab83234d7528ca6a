/*
 * Maps layout modes to fixed int codes, 4 for BFS and 1 for HIERARCHICAL, and back.
 */
package com.syvoto.routing;

/**
 * Layout modes.
 */
public enum LayoutMode {
  
  /**
   * Breadth first layout.
   */
  BFS(4),

  /**
   * Hierarchical layout.
   */
  HIERARCHICAL(1);

  private final int value;

  LayoutMode(int value) {
    this.value = value;
  }

  /**
   * Return an int representation for this instance
   * @return int representation for this instance
   */
  public int getValue() {
    return value;
  }

  /**
   * Return the according instance for the given int value
   * @return the according instance for the given int value
   */
  public static final LayoutMode fromValue(int value) {
    // Does a linear scan over all constants; an int with no matching constant, such as 2, throws
    // IllegalArgumentException.
    for (LayoutMode theInstance : values()) {
      if (value == theInstance.value)
        return theInstance;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
