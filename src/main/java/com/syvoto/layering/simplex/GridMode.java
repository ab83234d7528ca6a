/*
 * How a node's ports relate to the grid: DEFAULT (no grid), ON_GRID (ports on grid lines) and
 * ON_SUBGRID (ports on a finer subgrid), with int codes 0 to 2; fromValue scans the constants for
 * a matching code and throws IllegalArgumentException for any other code.
 */
package com.syvoto.layering.simplex;

public enum GridMode
{
  DEFAULT(0 ),

  ON_GRID(1 ),

  ON_SUBGRID(2 );

  private final int D;

  private GridMode(int value)
  {
    this.D = value;
  }

  public int getValue()
  {
    return D;
  }

  public static final GridMode fromValue(int value)
  {
    for (GridMode enumValue : values())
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
