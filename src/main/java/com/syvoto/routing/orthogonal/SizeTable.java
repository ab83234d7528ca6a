/*
 * The entries of a size table: an entry holds the value stored for one item (a node or edge end),
 * and a SizeValue is the numeric size kept in such an entry.
 */
package com.syvoto.routing.orthogonal;

class SizeTable {
  private SizeTable() {
  }

  /**
   * One entry of the table.
   */
  static class SizeEntry {
    private Object value;

    SizeEntry(Object value) {
      this.value = value;
    }

    Object getValue() {
      return value;
    }
  }

  /**
   * A numeric size.
   */
  static class SizeValue {
    final double value;

    SizeValue(double value) {
      this.value = value;
    }
  }
}
