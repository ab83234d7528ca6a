/*
 * Exposes Defaults.DEFAULT_KEY under this class; not instantiable.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey3;

final class DefaultMaps {
  private DefaultMaps() {
  }

  public static final TypedKey3<Object> DEFAULT_KEY = Defaults.DEFAULT_KEY;
}
