/*
 * The side a label chain turns to, read from a bend character: '<' LEFT, '>' RIGHT, '^' TOP,
 * '_' BOTTOM.
 */
package com.syvoto.layout.labeling;

enum LabelSide {
  LEFT('<'), RIGHT('>'), TOP('^'), BOTTOM('_');

  private final char symbol;

  LabelSide(char symbol) {
    this.symbol = symbol;
  }

  public static LabelSide of(char symbol) {
    for (LabelSide s : values()) {
      if (s.symbol == symbol) {
        return s;
      }
    }
    return null;
  }

  public boolean matches(LabelSide other) {
    return this == other;
  }
}
