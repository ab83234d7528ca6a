/*
 * Typed key that equals only other TypedKey instances with matching type and name.
 */
package com.syvoto.geom;

/**
 * A typed key consisting of a type and a name.
 */
public class TypedKey<TValue> extends TypedKey3<TValue> {
  public TypedKey(Class type, String name) {
    super(type, name);
  }
}
