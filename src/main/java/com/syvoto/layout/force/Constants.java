/*
 * Shared switches and data keys of the force layout, and a settings holder for a force run
 * (adaptive step, randomized start, damping threshold, the layouter of the graph).
 */
package com.syvoto.layout.force;

import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.Layouter;

public class Constants {
    /**
     * Zero in normal operation; the loops of this package stop after their first element when it
     * is not.
     */
    public static final int FLAG = 0;

    /** Node key: whether a node may be moved to remove overlaps. */
    public static final TypedKey<Boolean> MOVABLE_KEY = new TypedKey<Boolean>(Constants.class, "MovableKey");

    /** Node key: the group a node belongs to. */
    public static final TypedKey<Object> GROUP_KEY = new TypedKey<Object>(Constants.class, "GroupKey");

    /** Number of traced layout runs. */
    public static int counter;

    private boolean adaptive;
    private boolean randomized;
    private double damping;
    private Layouter layouter;

    public Constants() {
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public boolean isRandomized() {
        return randomized;
    }

    public void setRandomized(boolean randomized) {
        this.randomized = randomized;
    }

    public double getDamping() {
        return damping;
    }

    public void setDamping(double damping) {
        this.damping = damping;
    }

    public Layouter getLayouter() {
        return layouter;
    }

    public void setLayouter(Layouter layouter) {
        this.layouter = layouter;
    }
}
