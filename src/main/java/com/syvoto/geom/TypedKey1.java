/*
 * Key of a data provider that holds a value per label.
 */
package com.syvoto.geom;

public class TypedKey1<TValue> extends TypedKey3<TValue> {
  public TypedKey1(Class type, String name) {
    super(type, name);
  }
}
