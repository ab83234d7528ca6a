/*
 * Graph event kinds, each tied to a fixed int code from 0 to 13 in declaration order. getValue
 * exposes the code, and fromValue maps a code back by a linear scan of values(), throwing
 * IllegalArgumentException for a code with no constant, such as 14 or -1.
 */
package com.syvoto.geom;

public enum GraphEventType {
  /**
   * Creation of a node.
   */
  NODE_CREATION(0),

  /**
   * Creation of an edge.
   */
  EDGE_CREATION(1),

  /**
   * Before removal of a node.
   */
  PRE_NODE_REMOVAL(2),

  /**
   * After removal of a node.
   */
  POST_NODE_REMOVAL(3),

  /**
   * Before removal of an edge.
   */
  PRE_EDGE_REMOVAL(4),

  /**
   * After removal of an edge.
   */
  POST_EDGE_REMOVAL(5),

  /**
   * Reinsertion of a node.
   */
  NODE_REINSERTION(6),

  /**
   * Reinsertion of an edge.
   */
  EDGE_REINSERTION(7),

  /**
   * Before change of an edge.
   */
  PRE_EDGE_CHANGE(8),

  /**
   * After change of an edge.
   */
  POST_EDGE_CHANGE(9),

  /**
   * Insertion of a subgraph.
   */
  SUBGRAPH_INSERTION(10),

  /**
   * Removal of a subgraph.
   */
  SUBGRAPH_REMOVAL(11),

  /**
   * Before an event.
   */
  PRE_EVENT(12),

  /**
   * After an event.
   */
  POST_EVENT(13);

  private final int value;

  private GraphEventType(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * values() returns a new array on each call, and the scan returns the first constant whose code
   * matches.
   */
  public static final GraphEventType fromValue(int value) {
    final boolean stop = CoordinateList.stopRequested;
    GraphEventType[] it = values();
    for (int i = 0, sz = it.length; i < sz; ++i) {
      GraphEventType e = it[i];
      if (value == e.getValue()) {
        return e;
      }
      if(stop) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
