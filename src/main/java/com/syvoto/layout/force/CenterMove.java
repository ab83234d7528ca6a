/*
 * Asks the configured center for its displacement to the node's source-mode position, writing it
 * into the supplied result and returning that result.
 */
package com.syvoto.layout.force;

class CenterMove implements Force {
    CenterMove() {
    }

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result) {
        context.getLayoutData().getCenter().displacementTo(node.getPosition(), result);
        return result;
    }
}
