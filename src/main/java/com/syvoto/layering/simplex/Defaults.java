/*
 * Holds the key under which a graph carries its default data for this package.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey3;

final class Defaults {
  public static final TypedKey3<Object> DEFAULT_KEY = new TypedKey3<Object>(Defaults.class, "DEFAULT_KEY");

  private Defaults() {
  }
}
