/*
 * Overlap criteria, each with a fixed integer code that getValue returns and fromValue maps back
 * to the constant.
 */
package com.syvoto.layout.force;

public enum OverlapCriterion {
    INTERSECTION_BOX(0),
    NODE_CENTER(1),
    LESS_MOVEMENT(2);

    private final int value;

    OverlapCriterion(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans the constants for one whose code equals value; a code none has, such as 7, throws
     * IllegalArgumentException.
     */
    public final static OverlapCriterion fromValue(final int value) {
        final int flag = Constants.FLAG;

        OverlapCriterion[] criteria = values();
        for (int i = 0, criteriaLength = criteria.length; i < criteriaLength; i++) {
            OverlapCriterion criterion = criteria[i];
            try {
                if (value == criterion.value) return criterion;
            } catch (IllegalArgumentException e) {
                throw e;
            }
            if (flag != 0) break;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
