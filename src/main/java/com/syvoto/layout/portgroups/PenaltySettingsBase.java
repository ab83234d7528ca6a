/*
 * The cost weights of the path search for one edge: the cost of a bend, the scale of node label
 * crossings, the penalty for passing a node or group node too closely, the cost of crossing the
 * source or target box and its cap, and the minimum distance between edge segments. A weight of
 * zero switches its penalty off; negative values are replaced by zero. copy() gives an
 * independent instance.
 */
package com.syvoto.layout.portgroups;

/**
 * Penalty weights used by the cost calculators of the path search.
 */
public class PenaltySettingsBase {

    private double bendCost = 1.0;
    private double labelCost = 0.0;
    private double penalty = 1.0;
    private double intersectionPenalty = 1.0;
    private double maxIntersectionPenalty = 1.0;
    private double minDistance = 1.0;

    public PenaltySettingsBase() {
    }

    public double getBendCost() {
        return bendCost;
    }

    public void setBendCost(double value) {
        bendCost = Math.max(0, value);
    }

    public double getLabelCost() {
        return labelCost;
    }

    public void setLabelCost(double value) {
        labelCost = Math.max(0, value);
    }

    /**
     * The penalty for a segment that passes a node or a group node closer than the margin.
     */
    public double getPenalty() {
        return penalty;
    }

    public void setPenalty(double value) {
        penalty = Math.max(0, value);
    }

    /**
     * The cost of a path end that crosses the box of the edge's own source or target.
     */
    public double getIntersectionPenalty() {
        return intersectionPenalty;
    }

    public void setIntersectionPenalty(double value) {
        intersectionPenalty = Math.max(0, value);
    }

    /**
     * Half the most the search's heuristic may charge for such a crossing.
     */
    public double getMaxIntersectionPenalty() {
        return maxIntersectionPenalty;
    }

    public void setMaxIntersectionPenalty(double value) {
        maxIntersectionPenalty = Math.max(0, value);
    }

    /**
     * The cost of a segment closer than the minimum distance to another edge's segment.
     */
    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double value) {
        minDistance = Math.max(0, value);
    }

    public PenaltySettingsBase copy() {
        PenaltySettingsBase clone = new PenaltySettingsBase();
        clone.setBendCost(bendCost);
        clone.setLabelCost(labelCost);
        clone.setPenalty(penalty);
        clone.setIntersectionPenalty(intersectionPenalty);
        clone.setMaxIntersectionPenalty(maxIntersectionPenalty);
        clone.setMinDistance(minDistance);
        return clone;
    }
}
