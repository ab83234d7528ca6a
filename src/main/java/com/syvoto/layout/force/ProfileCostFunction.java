/*
 * Turns each ForceNode's direction history into a cost adjustment. A cost call that passes the
 * count check pushes the node's point into a per-node AngleHistory, which keeps the last two
 * points, the cosine between them and the cosine from the push before. computeCost picks one of
 * four weights from the signs of those two cosines and scales the current cosine by it. cost then
 * adds that to the node's factor and clamps the sum.
 */
package com.syvoto.layout.force;

import java.util.HashMap;
import java.util.Map;

class ProfileCostFunction implements DistanceFunction {
    private static final double EPSILON = 1.0e-7;

    private static final double LOW_THRESHOLD = 0.01;
    private static final double HIGH_THRESHOLD = 0.04;

    private static final double LOW_WEIGHT = 0.01;
    private static final double HIGH_WEIGHT = 0.04;

    public static final double MAX_VALUE = 1.0;
    public static final double MIN_VALUE = 0.0;

    double upperWeight;
    double lowerWeight;
    double zeroWeight;
    double fallbackWeight;

    private Map<Object, Object> histories = new HashMap<>();


    ProfileCostFunction() {
        // Arguments follow the constructor's parameter order, so fallbackWeight gets LOW_WEIGHT
        // and zeroWeight gets HIGH_WEIGHT.
        this(0.0099999, 0.0399999, LOW_WEIGHT, HIGH_WEIGHT);
    }

    ProfileCostFunction(final double lowerWeight, final double upperWeight, final double fallbackWeight, final double zeroWeight) {
        this.fallbackWeight = fallbackWeight;
        this.upperWeight = upperWeight;
        this.lowerWeight = lowerWeight;
        this.zeroWeight = zeroWeight;
    }

    @Override
    public double distance(final ForceNode node, final LayoutContext context) {
        // A node with a count of 1 costs nothing, and its history is not advanced.
        if(node.getCount() == 1) {
            return 0.0;
        }

        final double delta = computeCost(node);
        // Factor 0.99 with delta 0.04 clamps to 1.0; factor 0.01 with delta -0.03 clamps to 0.
        return Math.max(0, Math.min(node.getFactor() + delta, MAX_VALUE));
    }

    double computeCost(final ForceNode node) {
        final AngleHistory history = historyFor(node);
        history.push(node.getPoint());

        final double angle = history.getAngle();
        // Same sign, or either cosine zero, selects upperWeight or zeroWeight; opposite signs
        // select lowerWeight or fallbackWeight. With the default weights, previous 0.5 and current
        // 0.8 give 0.0399999 × 0.8 ≈ 0.032.
        if(history.getPreviousAngle() * angle >= 0) {
            if(angle > 0) {
                return upperWeight * angle;
            } else {
                return zeroWeight * angle;
            }
        } else {
            if(angle > 0) {
                return lowerWeight * angle;
            } else {
                return fallbackWeight * angle;
            }
        }
    }

    AngleHistory historyFor(final ForceNode node) {
        AngleHistory history = (AngleHistory)histories.get(node);
        if(history == null) {
            history = new AngleHistory();
            histories.put(node, history);
        }
        return history;
    }

    static class AngleHistory {
        private ForceResult current = new Point3();
        private ForceResult previous = new Point3();

        private double angle;
        private double previousAngle;

        public double getPreviousAngle() {
            return previousAngle;
        }

        public Vector2 getPrevious() {
            return previous;
        }

        public Vector2 getCurrent() {
            return current;
        }

        public void push(final Vector2 point) {
            // previous must take current's values before current is overwritten; coordinates are
            // copied, so later changes to the caller's point don't reach the history.
            previous.setX(current.getX());
            previous.setY(current.getY());
            previous.setZ(current.getZ());

            current.setX(point.getX());
            current.setY(point.getY());
            current.setZ(point.getZ());

            recompute();
        }

        // cosine of the angle between the current and the previous vector
        private void recompute() {
            // Saved first so getPreviousAngle returns the cosine from the push before; a zero-length
            // vector gives 0 rather than a division by zero.
            previousAngle = angle;

            final double l1 = current.length();
            final double l2 = previous.length();

            if(l1 == 0 || l2 == 0) {
                angle = 0;
            } else {
                angle = (current.getX() * previous.getX() + current.getY() * previous.getY() + current.getZ() * previous.getZ()) / (l1 * l2);
            }
        }

        public double getAngle() {
            return angle;
        }
    }
}
