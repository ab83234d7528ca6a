/*
 * Moves a node along the unit direction of its position vector. The magnitude is (1 − friction) ×
 * √mass × speed, and the move is applied through the node state. Speed defaults to 100, so mass 4
 * and friction 0.5 give a magnitude of 100.
 */
package com.syvoto.layout.force;

class ProportionalMover implements ForceApplier {
    private double speed;

    ProportionalMover() {
        this(100.0d);
    }

    ProportionalMover(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return this.speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public void apply(LayoutData.NodeState n, LayoutContext context, ForceResult result) {
        // Zero mass or a friction of exactly 1 would give zero magnitude, so both are skipped. A
        // zero position has no direction to normalize, so it is skipped too.
        if (n.getSpeed() != 0.0d) {
            if (n.getFactor() != 1.0d) {
                double mass = Math.sqrt(n.getSpeed());
                if (mass != 0.0d) {
                    Vector2 aux = n.getPoint();
                    if (!aux.isZero()) {
                        result.set(aux.getX(), aux.getY(), aux.getZ());
                        result.normalize();
                        result.scale((1.0d - n.getFactor()) * mass * this.speed);
                        n.applyForce(result);
                    }
                }
            }
        }
    }
}
