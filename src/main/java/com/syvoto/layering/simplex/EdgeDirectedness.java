/*
 * How recursive edges are treated: OFF, DIRECTED or UNDIRECTED, each with a fixed int code.
 * fromValue maps a code back to its constant and throws IllegalArgumentException for others.
 */
package com.syvoto.layering.simplex;

public enum EdgeDirectedness {
  OFF(0),
  DIRECTED(1),
  UNDIRECTED(2);
  private final int value;
  EdgeDirectedness(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final EdgeDirectedness fromValue(int value) {
    for (EdgeDirectedness entry : EdgeDirectedness.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
