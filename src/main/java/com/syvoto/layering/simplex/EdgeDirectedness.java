/*
 * How recursive edges are treated: OFF, DIRECTED or UNDIRECTED, with int codes 0 to 2; fromValue
 * scans the constants for a matching code and throws IllegalArgumentException for any other code.
 */
package com.syvoto.layering.simplex;

public enum EdgeDirectedness
{
  OFF(0 ),

  DIRECTED(1 ),

  UNDIRECTED(2 );

  private final int D;

  private EdgeDirectedness(int value)
  {
    this.D = value;
  }

  public int getValue()
  {
    return D;
  }

  public static final EdgeDirectedness fromValue(int value)
  {
    for (EdgeDirectedness enumValue : values())
    {
      try
      {
        if (value == enumValue.D)
        {
          return enumValue;
        }
      } catch (IllegalArgumentException e)
      {
        throw e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
