/*
 * Wraps a boolean in a public field and boxes it for Mutable; setValue(null) throws
 * NullPointerException on unboxing.
 */
package com.syvoto.annotations;

@Internal
@Deprecated
final public class MutableBoolean implements Mutable<Boolean> {
  public boolean value;

  public MutableBoolean() {
  }

  public MutableBoolean(boolean b) {
    value = b;
  }

  @Override
  public Boolean getValue() {
    return value;
  }

  @Override
  public void setValue(Boolean value) {
    this.value = value;
  }
}
