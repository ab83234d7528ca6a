/*
 * Typed key that equals only other CachedTypedKey instances with matching type and name.
 */
package com.syvoto.geom;

/**
 * A typed key consisting of a type and a name.
 */
public class CachedTypedKey<TValue> extends TypedKey3<TValue> {
  public CachedTypedKey(Class type, String name) {
    super(type, name);
  }
}
