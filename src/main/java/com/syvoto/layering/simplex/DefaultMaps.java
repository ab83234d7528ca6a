/*
 * Exposes Defaults.DEFAULT_KEY under this class; not instantiable.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataKey;

final class DefaultMaps {
  private DefaultMaps() {
  }

  public static final DataKey<Object> DEFAULT_KEY = Defaults.DEFAULT_KEY;
}
