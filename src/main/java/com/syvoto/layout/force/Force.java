/*
 * Contract for a per-node displacement, written into a supplied result.
 */
package com.syvoto.layout.force;

interface Force {
    Vector2 computeDisplacement(ForceNode node, LayoutContext layoutContext, ForceResult forceResult);
}
