/*
 * What the label energy model weighs most, each with a fixed code that selects its weight profile
 * (0 to 4); NONE (5) installs no energy model at all. fromCode throws IllegalArgumentException for
 * any other code.
 */
package com.syvoto.layout.core.energy;

public enum OptimizationStrategy {
  BALANCED(0),
  NODE_OVERLAP(1),
  EDGE_OVERLAP(2),
  LABEL_OVERLAP(3),
  PREFERRED_PLACEMENT(4),
  NONE(5);

  private final int code;

  OptimizationStrategy(int code) {
    this.code = code;
  }

  public int code() {
    return code;
  }

  public static OptimizationStrategy fromCode(int code) {
    for (OptimizationStrategy strategy : values()) {
      if (strategy.code == code) {
        return strategy;
      }
    }
    throw new IllegalArgumentException("Unknown optimization strategy: " + code);
  }
}
