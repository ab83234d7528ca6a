/*
 * Three modes with int codes 0 to 2; A(int) scans the constants for a matching code and throws
 * IllegalArgumentException for any other code.
 */
package com.syvoto.A.C.E;

public enum JA
{
  OFF(0 ),

  DIRECTED(1 ),

  UNDIRECTED(2 );

  private final int D;

  private JA(int value)
  {
    this.D = value;
  }

  public int A()
  {
    return D;
  }

  public static final JA A(int value)
  {
    for (JA enumValue : values())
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
