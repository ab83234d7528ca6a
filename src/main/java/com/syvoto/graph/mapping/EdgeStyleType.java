/*
 * Gives each kind of edge representation a fixed int code from 0 to 3 and resolves codes back to
 * constants. The codes differ from NodeType, where CONNECTOR is 4 and PROXY is 2.
 */
package com.syvoto.graph.mapping;

/**
 * Enumerates the type of edge representations used for the mapped graph.
 */
public enum EdgeStyleType {
  /**
   * Normal edges.
   */
  NORMAL(0),

  /**
   * Edges connected to connectors.
   */
  CONNECTOR(1),

  /**
   * Edges connected to proxy references.
   */
  PROXY_REFERENCE(2),

  /**
   * Edges connected to proxies.
   */
  PROXY(3);

  private final int value;

  EdgeStyleType(int value) {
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
  public static final EdgeStyleType fromValue(int value) {
    // Does a linear scan; a code outside 0 to 3 throws IllegalArgumentException.
    for (EdgeStyleType theInstance : values()) {
      if (value == theInstance.value)
        return theInstance;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
