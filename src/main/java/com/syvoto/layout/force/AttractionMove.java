/*
 * Computes a push from a node relative to the configured center. The push is scaled by √(stiffness
 * / density), where density is edges per node. Stiffness defaults to 0.2.
 */
package com.syvoto.layout.force;

class AttractionMove implements Force {
    private double stiffness;

    AttractionMove(double stiffness) {
        this.stiffness = stiffness;
    }

    AttractionMove() {
        this(0.2d);
    }

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result) {
        Vector2 pos = node.getPosition();
        double scale = computeScale(context);
        // A scale that is not a number, infinite or below 1e-7 leaves the result untouched.
        if (Double.isNaN(scale) || Double.isInfinite(scale) || scale < 1.0E-7d) {
            return result;
        }
        pos.displacementTo(context.getLayoutData().getCenter(), result);
        // X becomes d·(scale − 1) and y becomes d·(1/scale − 1). With scale 2, x stays d while y
        // becomes −d/2.
        result.set((result.getX() * scale) - result.getX(), (result.getY() / scale) - result.getY(), 0.0d);
        return result;
    }

    public double getStiffness() {
        return this.stiffness;
    }

    public void setStiffness(double stiffness) {
        this.stiffness = stiffness;
    }

    double computeScale(LayoutContext context) {
        double density = (double) context.getLayoutData().getEdgeCount() / context.getLayoutData().getNodeCount();
        return Math.sqrt(this.stiffness / density);
    }
}
