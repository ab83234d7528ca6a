/*
 * Hands each layout's values to the wrapped target: f receives the larger of B() and A(), and g
 * receives B().
 */
package com.syvoto.layout.routing;

import com.syvoto.A.C.E.V;

/**
 * Passes the dimensions of each given {@link M} on to the wrapped target.
 */
class SizeApplier implements A {

    private final V target;

    SizeApplier(V target) {
        this.target = target;
    }

    @Override
    public void A(M layout) {
        target.f(Math.max(layout.B(), layout.A()));
        target.g(layout.B());
    }
}
