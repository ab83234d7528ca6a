/*
 * A force registered with a run: wraps a force and bounds what it yields. The wrapped result is
 * scaled, its length (or, for the shape modes, each component) limited to [min, max], and then
 * multiplied by the threshold, so max × threshold is the longest push it can give.
 */
package com.syvoto.layout.force;

class EdgeObstacle implements Force {
    /** The length of the result is limited. */
    static final int DEFAULT_MODE = 0;
    /** Each component of the result is limited (box-shaped obstacles). */
    static final int RECT_SHAPE = 1;
    /** Each component of the result is limited (rounded obstacles). */
    static final int ROUNDED_SHAPE = 2;

    /** Acts on free nodes only. */
    static final int SIDE_FREE = 1;
    /** Acts on free and group nodes. */
    static final int SIDE_BOTH = 3;

    private final Force model;
    private final int mode;
    private final double min;
    private final double max;
    private final double scale;
    private double threshold = 1;
    private int side = SIDE_FREE;

    EdgeObstacle(Force model, int mode, double min, double max) {
        this(model, mode, min, max, 1);
    }

    EdgeObstacle(Force model, int mode, double min, double max, double scale) {
        this.model = model;
        this.mode = mode;
        this.min = min;
        this.max = max;
        this.scale = scale;
    }

    Force getModel() {
        return model;
    }

    void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    void setSide(int side) {
        this.side = side;
    }

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result) {
        if (side == SIDE_FREE && node.isFixed()) {
            return result;
        }
        Vector2 v = model.computeDisplacement(node, context, result);
        if (v != result) {
            result.set(v.getX(), v.getY(), v.getZ());
        }
        if (!result.isValid()) {
            result.setValid();
            result.reset();
            return result;
        }
        result.scale(scale);
        if (mode == DEFAULT_MODE) {
            double length = Math.sqrt(result.getX() * result.getX() + result.getY() * result.getY()
                    + result.getZ() * result.getZ());
            if (length > 0 && (length < min || length > max)) {
                result.scaleToLength(Math.max(min, Math.min(max, length)));
            }
        } else {
            result.set(limit(result.getX()), limit(result.getY()), limit(result.getZ()));
        }
        result.scale(threshold);
        return result;
    }

    private double limit(double value) {
        double a = Math.abs(value);
        if (a == 0) {
            return 0;
        }
        return Math.copySign(Math.max(min, Math.min(max, a)), value);
    }
}
