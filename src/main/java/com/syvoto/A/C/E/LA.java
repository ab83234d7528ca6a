/*
 * Three constants with int codes 18, 66 and 34; A(int) scans for a matching code and throws
 * IllegalArgumentException for any other code.
 */
package com.syvoto.A.C.E;

public enum LA
{

    TOP( 18),

    CENTER( 66),

    BOTTOM( 34);
  
  private final int C;

  private LA(int value) 
  {
    this.C = value;
  }

  public int A()
  {
    return C;
  }

  public static final LA A(int value) {
    for (LA enumValue : values()) {
      try {
        if (value == enumValue.C) {
          return enumValue;
        } 
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
