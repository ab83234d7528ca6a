/*
 * Lists three node scopes, each paired with an int code that fromValue maps back.
 */
package com.syvoto.graph.mapping;

public enum NodeScope
{
  IGNORE(0),
  ORIGINAL_NODES_ONLY(1),
  ALL_NODES(2);

  private final int value;

  NodeScope(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  /**
   * Scans values() in order; an unmatched code such as 3 throws.
   */
  public static final NodeScope fromValue(int value)
  {
    for (NodeScope v : values())
    {
      if (value == v.value)
        return v;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

}
