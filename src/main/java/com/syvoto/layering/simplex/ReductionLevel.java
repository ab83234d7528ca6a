/*
 * Two levels: NONE with code 0 and MAXIMAL with code 1. fromValue returns the constant whose code
 * matches and throws IllegalArgumentException for any other int, such as 2.
 */
package com.syvoto.layering.simplex;

public enum ReductionLevel {
    NONE(0),
    MAXIMAL(1);
    private final int value;
    ReductionLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final ReductionLevel fromValue(int value) {
        for (ReductionLevel entry : ReductionLevel.values()) {
            if (value == entry.value) {
                return entry;
            }
        }
        throw new IllegalArgumentException("Enum has no value "+ value);
    }
}
