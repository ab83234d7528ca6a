/*
 * Lists three reranking modes, each tied to a fixed int code. fromValue maps a code back to its
 * constant and throws IllegalArgumentException for any other code.
 */
package com.syvoto.layering.simplex;

public enum RerankingMode {
  NO_RERANKING(0),
  DOWN_SHIFT(1),
  TIGHT_TREE(2);
  private final int value;
  RerankingMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final RerankingMode fromValue(int value) {
    for (RerankingMode entry : RerankingMode.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
