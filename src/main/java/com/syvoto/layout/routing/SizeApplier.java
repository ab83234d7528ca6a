/*
 * Hands each layout's values to the wrapped target: the minimum layer distance receives the larger
 * of B() and A(), and the node-to-node distance receives B().
 */
package com.syvoto.layout.routing;

import com.syvoto.layering.simplex.SimplexLayouter;

/**
 * Passes the dimensions of each given {@link M} on to the wrapped target.
 */
class SizeApplier implements A {

    private final SimplexLayouter target;

    SizeApplier(SimplexLayouter target) {
        this.target = target;
    }

    @Override
    public void A(M layout) {
        target.setMinimumLayerDistance(Math.max(layout.B(), layout.A()));
        target.setNodeToNodeDistance(layout.B());
    }
}
