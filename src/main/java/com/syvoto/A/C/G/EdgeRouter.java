/*
 * Declares one operation producing an M from an owner and a context.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;

/**
 * Computes the route for a node within the given context.
 */
interface EdgeRouter {

    NodeLayout computeRoute(Node owner, RoutingContext context);
}
