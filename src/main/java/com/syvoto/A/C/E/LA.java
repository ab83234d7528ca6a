/*
 * Three constants with int codes 18, 66 and 34; fromCode(int) scans for a matching code and throws
 * IllegalArgumentException for any other code.
 */
package com.syvoto.A.C.E;

public enum LA
{

    TOP( 18),

    CENTER( 66),

    BOTTOM( 34);
  
  private final int code;

  private LA(int value) 
  {
    this.code = value;
  }

  public int getCode()
  {
    return code;
  }

  public static final LA fromCode(int value) {
    for (LA enumValue : values()) {
      try {
        if (value == enumValue.code) {
          return enumValue;
        } 
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
