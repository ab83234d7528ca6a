/*
 * Ties the span factor and minimum fraction of a threshold criterion to a single scale value, with
 * no size limit.
 */
package com.syvoto.layout.force;

class SpacingScale extends ThresholdCriterion {

    private double scale;

    public SpacingScale() {
        setMaxSize(Long.MAX_VALUE);
        setScale(1);
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        updateLimits(scale);
    }

    /**
     * Interpolates linearly: scale 0 gives span 0.5 and fraction 0.2, scale 1 gives 0.02 for both,
     * scale 0.5 gives 0.26 and 0.11; values outside 0..1 are not clamped.
     */
    private void updateLimits(double scale) {
        final double highSpan = 0.5d;
        final double lowSpan = 0.02d;
        setSpanFactor(highSpan - (highSpan - lowSpan) * scale);

        final double highFact = 0.2d;
        final double lowFact = 0.02d;
        setMinFraction(highFact - (highFact - lowFact) * scale);
    }
}
