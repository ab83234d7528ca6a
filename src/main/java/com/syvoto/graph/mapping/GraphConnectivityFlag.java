/*
 * Defines combinable connectivity flags as distinct bits, 1, 2 and 4, on top of FlagEnum. Single
 * bits resolve to the shared constants, while other values become new unnamed instances. Names are
 * matched case-insensitively against the three constants only.
 */
package com.syvoto.graph.mapping;

import com.syvoto.annotations.FlagEnum;

/**
 * Flags that distinguish between connections of the graph.
 */
public final class GraphConnectivityFlag extends FlagEnum<GraphConnectivityFlag>
{

  /**
   * Distinguishes between multiple connections between the same nodes.
   */
  public static final GraphConnectivityFlag DISTINGUISH_MULTI_EDGES = new GraphConnectivityFlag(1, "DISTINGUISH_MULTI_EDGES");

  /**
   * Distinguishes between connections with different directions.
   */
  public static final GraphConnectivityFlag DISTINGUISH_DIRECTIONS = new GraphConnectivityFlag(2, "DISTINGUISH_DIRECTIONS");

  /**
   * Distinguishes between connections of different types.
   */
  public static final GraphConnectivityFlag DISTINGUISH_TYPES = new GraphConnectivityFlag(4, "DISTINGUISH_TYPES");
  
  /**
   * <code>Array</code> of all constants. Needed for {@link #fromName(String)}.
   */
  private static final GraphConnectivityFlag[] ALL_FLAGS = {
    DISTINGUISH_MULTI_EDGES,
    DISTINGUISH_DIRECTIONS,
    DISTINGUISH_TYPES
  };
  
  /**
   * Supplies the base class with the named constants; combinations are not included.
   */
  @Override
  protected final GraphConnectivityFlag[] getAll() {
    return ALL_FLAGS;
  }
  
  private GraphConnectivityFlag(int value, String name)
  {
    super(value, name);
  }
  
  /**
   * Routes the base class's value lookup through fromValue, so bit combinations are also resolved
   * there.
   */
  @Override
  protected final GraphConnectivityFlag lookup(int m_value)
  {
    return fromValue(m_value);
  }

  public static final GraphConnectivityFlag fromValue(int value)
  {
    switch (value) {
      case 1: return DISTINGUISH_MULTI_EDGES;
      case 2: return DISTINGUISH_DIRECTIONS;
      case 4: return DISTINGUISH_TYPES;
      // Combined values, such as 3 for multi-edges plus directions, produce a new instance with a
      // null name on every call, so they are not the same object twice.
      default: return new GraphConnectivityFlag(value, null);
    }
  }
  
  public static final GraphConnectivityFlag fromName(String name) {
    // Compares each constant's toString ignoring case and returns null when none matches; a null
    // name throws NullPointerException in compareToIgnoreCase.
    for (GraphConnectivityFlag theInstance : ALL_FLAGS) {
      if (theInstance.toString().compareToIgnoreCase(name) == 0) return theInstance;
    }
    return null;
  }
  
  /**
   * Return an integer representation for this instance
   * @see com.syvoto.annotations.FlagEnum#intValue()
   * @return an integer representation for this instance
   */
  public int getValue()
  {
    // Delegates to the base class's intValue, so combined instances report their full bit mask.
    return intValue();
  }
}
