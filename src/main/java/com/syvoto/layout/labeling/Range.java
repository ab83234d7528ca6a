/*
 * A closed range of ints, for example the allowed number of items.
 */
package com.syvoto.layout.labeling;

class Range {
  private final int min;
  private final int max;

  Range(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }
}
