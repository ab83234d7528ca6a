/*
 * Holds shared typed keys for per-node and per-edge id and affected data. Node keys use TypedKey
 * and edge keys use TypedKey2, each named against DpKeys, and the private constructor blocks
 * instantiation.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey2;

public final class DpKeys {
   public static final TypedKey<Object> nodeIdKey = new TypedKey<>(DpKeys.class, "NodeIdDpKey");
   public static final TypedKey2<Object> edgeIdKey = new TypedKey2<>(DpKeys.class, "EdgeIdDpKey");
   public static final TypedKey<Boolean> affectedNodesKey = new TypedKey<>(DpKeys.class, "AffectedNodesDpKey");
   public static final TypedKey2<Boolean> affectedEdgesKey = new TypedKey2<>(DpKeys.class, "AffectedEdgesDpKey");

   private DpKeys() {
   }
}
