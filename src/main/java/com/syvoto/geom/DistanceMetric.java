/*
 * Names four distance measures, each tied to a fixed int code from 0 to 3 that getValue returns
 * and fromValue maps back to the constant.
 */
package com.syvoto.geom;

public enum DistanceMetric {
    EUCLIDEAN(0),
    EUCLIDEAN_SQUARED(1),
    MANHATTAN(2),
    CHEBYCHEV(3);

    private final int value;

    private DistanceMetric(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Searches values() in order: fromValue(2) gives MANHATTAN, while a code with no match, such
     * as 7, throws IllegalArgumentException.
     */
    public static final DistanceMetric fromValue(int value) {
        boolean stop = CoordinateList.stopRequested;
        DistanceMetric[] metrics = values();
        int length = metrics.length;
        int i = 0;

        while(i < length) {
            DistanceMetric metric = metrics[i];
            try {
                if (value == metric.value) {
                    return metric;
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }

            ++i;
            if (stop) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
