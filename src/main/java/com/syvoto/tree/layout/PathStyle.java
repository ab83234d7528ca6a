/*
 * Two path styles, each with a fixed int code; fromValue scans the constants and throws
 * IllegalArgumentException for any unmatched code.
 */
package com.syvoto.tree.layout;

public enum PathStyle {
  PLAIN(0),
  ORTHOGONAL(1);

  private final int value;

  private PathStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final PathStyle fromValue(int value) {
    for (PathStyle result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
