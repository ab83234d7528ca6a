/*
 * Node data keys of the force layout: the selected nodes and the subset a node belongs to.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.TypedKey;

final class EdgeKeys {
    static final TypedKey<Boolean> SELECTION = new TypedKey<Boolean>(EdgeKeys.class, "SelectionKey");

    static final TypedKey<Object> SUBSET = new TypedKey<Object>(EdgeKeys.class, "SubsetKey");

    private EdgeKeys() {
    }
}
