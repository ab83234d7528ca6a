/*
 * Node data key of the force layout: the nodes that keep their place.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.TypedKey;

final class LayoutKeys {
    static final TypedKey<Boolean> FIXED_NODES = new TypedKey<Boolean>(LayoutKeys.class, "FixedNodesKey");

    private LayoutKeys() {
    }
}
