/*
 * Keys under which PortBendAdjuster publishes per-node bounds and per-edge paths while it runs.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;

final class TypedKey3 {
  static final TypedKey<Object> NODE_BOUNDS_KEY = new TypedKey<Object>(TypedKey3.class, "NODE_BOUNDS_KEY");
  static final TypedKey2<Object> EDGE_PATH_KEY = new TypedKey2<Object>(TypedKey3.class, "EDGE_PATH_KEY");

  private TypedKey3() {
  }
}
