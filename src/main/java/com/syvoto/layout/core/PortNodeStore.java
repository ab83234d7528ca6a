/*
 * Four orientations, each with a fixed integer code. fromCode maps a code back to its constant by
 * a linear search and throws IllegalArgumentException for any other value.
 */
package com.syvoto.layout.core;

/**
 * Port & Node store orientation
 */
public enum PortNodeStore
{
  /**
   * <P>PortNodeStore is TOP_TO_BOTTOM.</P>
   */
  TOP_TO_BOTTOM(0),

  /**
   * <P>PortNodeStore is LEFT_TO_RIGHT.</P>
   */
  LEFT_TO_RIGHT(1),

  /**
   * <P>PortNodeStore is RIGHT_TO_LEFT.</P>
   */
  RIGHT_TO_LEFT(3),

  /**
   * <P>PortNodeStore is BOTTOM_TO_TOP.</P>
   */
  BOTTOM_TO_TOP(2);

  /**
   * The codes do not follow declaration order: RIGHT_TO_LEFT is 3 and BOTTOM_TO_TOP is 2, so
   * ordinal() differs from getCode() for these two. Use getCode and fromCode for the integer
   * value.
   */
  private final int code;

  PortNodeStore(int code)
  {
    this.code = code;
  }

  /**
   * Indicates the underlying integer value of the enum
   * @return the underlying integer value
   */
  public int getCode()
  {
    return code;
  }

  /**
   * Indicates the enum instance for the specified underlying integer value.
   * @param key the underlying integer value
   * @return the enum value that has the provided underlying integer value
   * @exception IllegalArgumentException if <code>key</code> is not one of the enum's underlying int values.
   */
  public static final PortNodeStore fromCode(int key)
  {
            boolean stopRequested = GraphData.stopRequested;
            PortNodeStore[] all = values();
    // fromCode(2) returns BOTTOM_TO_TOP, while fromCode(4) matches nothing and reaches the throw.
    for (int i = 0, n = all.length; i < n; ++i)
    {
      if (key == all[i].code)
      {
        return all[i];
      }
                        if(stopRequested){
                          break;
                        }
    }
    throw new IllegalArgumentException("Enum has no value " + key);
  }
}
