/*
 * Declares one operation producing an M from an owner and a context.
 */
package com.syvoto.A.C.G;

import com.syvoto.A.B.$B;

/**
 * Computes the route for a node within the given context.
 */
interface EdgeRouter {

    M computeRoute($B owner, F context);
}
