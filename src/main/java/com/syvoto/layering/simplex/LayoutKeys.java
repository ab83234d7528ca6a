/*
 * Keys of this package: EQUIVALENCE_KEY maps a node to an object, and nodes with equal objects are
 * put into the same layer by NetworkSimplexLayerer; DEFAULT is the package's default-data key.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey;

public final class LayoutKeys {
  public static final TypedKey<Object> EQUIVALENCE_KEY = new TypedKey<Object>(LayoutKeys.class, "EQUIVALENCE_KEY");

  public static final com.syvoto.geom.TypedKey3<Object> DEFAULT = Defaults.DEFAULT_KEY;

  /**
   * Per-edge number whose sign gives the direction the edge should point along the layers:
   * positive from source to target, negative from target to source, 0 for none.
   */
  public static final com.syvoto.geom.TypedKey2<Double> EDGE_DIRECTION_KEY = new com.syvoto.geom.TypedKey2<Double>(LayoutKeys.class, "EdgeDirectionDpKey");

  private LayoutKeys() {
  }
}
