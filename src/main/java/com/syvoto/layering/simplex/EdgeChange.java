/*
 * One recorded change: a kind constant, an optional source, a count and an offset, plus a value
 * that starts at 1 and is adjusted through setValue.
 */
package com.syvoto.layering.simplex;

class EdgeChange implements IntValueHolder {

  public static final byte KIND_NEUTRAL = 0;
  public static final byte KIND_DECREMENT = -1;
  public static final byte KIND_INCREMENT = 1;
  public static final byte KIND_SHIFT = 2;
  public static final byte KIND_REMOVE = -2;

  private Object source;

  private int count;
  private byte kind;
  private int offset = 0;
  private int value = 1;

  public int getOffset() {
    return offset;
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public void setValue(int value) {
    // Values below 1 become 1, unless LayoutFlags.FLAG is set, in which case the given value is
    // kept.
    if (value < 1) {
      this.value = 1;
      if (!LayoutFlags.FLAG)
        return;
    }
    this.value = value;
  }

  public byte getKind() {
    return kind;
  }

  public EdgeChange(byte kind, Object source, int count) {
    // The three-argument form leaves offset at 0.
    this(kind, source, count, 0);
  }

  public EdgeChange(byte kind, Object source, int count, int offset) {
    this.source = source;
    this.count = count;
    this.kind = kind;
    this.offset = offset;
  }

  public Object getSource() {
    return source;
  }

  public int getCount() {
    return count;
  }


}
