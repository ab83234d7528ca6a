/*
 * Deprecated internal enum of edge path strategies, each with a fixed integer code from 0 to 3
 * that fromValue turns back into a constant.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.annotations.Internal;

/**
 * Strategies for choosing the path of an edge.
 * 
 * @deprecated don't use this anymore
 */
@Deprecated
@Internal
public enum PathStrategy {
    ADHOC(0), 
    SHORTPATH(1),
    PREFERMIDDLE(2),
    BALANCED(3);

    private final int value;

    PathStrategy(int value) 
    {
      this.value = value;
    }

    public int getValue() 
    {
      return value;
    }

    /**
     * Scans the constants in turn: fromValue(2) returns PREFERMIDDLE, and any code outside 0 to 3
     * throws IllegalArgumentException.
     */
    public static final PathStrategy fromValue(int value) 
    {
      for (PathStrategy type : PathStrategy.values()) 
      {
        if (value == (type.value)) 
        {
          return type;
        }
      }
      
      throw new IllegalArgumentException("Enum has no value "+value);
    }
}
