/*
 * Keys and the control flag of the routing package. MODE is the package's flag for stopping loops
 * early: it is 0, and every loop that reads it runs to its end while it stays 0. LABEL_KEY marks
 * label nodes, FIXED_KEY the edges that keep their route, CACHE_KEY the edges the space router
 * routes.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;

final class Constants {
  static int MODE = 0;

  static final TypedKey<Boolean> LABEL_KEY = new TypedKey<Boolean>(Constants.class, "LabelNodeDpKey");

  static final TypedKey2<Boolean> FIXED_KEY = new TypedKey2<Boolean>(Constants.class, "FixedEdgeDpKey");

  static final TypedKey2<Boolean> CACHE_KEY = new TypedKey2<Boolean>(Constants.class, "CachedEdgeDpKey");

  private Constants() {
  }
}
