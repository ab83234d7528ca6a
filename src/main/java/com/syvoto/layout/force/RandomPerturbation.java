/*
 * Fills the caller's accumulator with three independent draws from the context's random source and
 * returns that same object, allocating no new vector.
 */
package com.syvoto.layout.force;

/**
 * Produces a random vector whose components lie between -1 and 1.
 */
class RandomPerturbation implements Force {

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult accumulator) {
        accumulator.set(
                context.random().nextDouble(-1, 1),
                context.random().nextDouble(-1, 1),
                context.random().nextDouble(-1, 1));

        return accumulator;
    }

}
