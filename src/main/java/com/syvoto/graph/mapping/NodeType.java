/*
 * Gives each kind of mapped node a fixed int code from 0 to 4 and resolves codes back to
 * constants. EdgeRouteBuilder narrows these codes to byte when choosing node sizes.
 */
package com.syvoto.graph.mapping;

/**
 * Enumerates different type of nodes.
 */
public enum NodeType {

  /**
   * Normal nodes.
   */
  NORMAL(0),
  /**
   * Group nodes.
   */
  GROUP(1),
  /**
   * Proxy nodes.
   */
  PROXY(2),
  /**
   * Proxy reference nodes.
   */
  PROXY_REFERENCE(3),
  /**
   * Connector nodes.
   */
  CONNECTOR(4);

  private final int value;

  NodeType(int value) {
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
  public static final NodeType fromValue(int value) {
    // Does a linear scan; a code outside 0 to 4 throws IllegalArgumentException.
    for (NodeType theInstance : values()) {
      if (value == theInstance.value)
        return theInstance;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
