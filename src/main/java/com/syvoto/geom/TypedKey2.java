/*
 * Key of a data provider that holds a value per edge.
 */
package com.syvoto.geom;

public class TypedKey2<TValue> extends TypedKey3<TValue> {
  public TypedKey2(Class type, String name) {
    super(type, name);
  }
}
