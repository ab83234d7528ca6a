/*
 * The kinds of nodes a layering holds: normal nodes, bend dummies of long edges, label nodes, the
 * begin and end nodes of a group, proxies for edges at groups and dummies for recursive edges.
 * Each kind has a fixed int code; fromValue maps a code back to its constant.
 */
package com.syvoto.layering.simplex;

public enum NodeType {
  NORMAL(0),
  BEND(1),
  LABEL(2),
  GROUP_BEGIN(3),
  GROUP_END(4),
  PROXY_FOR_EDGE_AT_GROUP(5),
  RECURSIVE_EDGE_DUMMY(6);
  private final int value;
  NodeType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final NodeType fromValue(int value) {
    for (NodeType entry : NodeType.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
