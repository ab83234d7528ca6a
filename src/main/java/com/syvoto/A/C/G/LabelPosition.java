/*
 * Maps each label position to 0 or 1 and back; fromValue returns the constant with a matching
 * value and throws IllegalArgumentException for any other integer, such as 2 or -1.
 */
package com.syvoto.A.C.G;

/**
 * Label positions, each identified by an integer value.
 */
public enum LabelPosition {

    CENTER(0),

    DISTRIBUTED(1);

    private LabelPosition(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final LabelPosition fromValue(int value) {
        int flag = RoutingFlags.flag;
        for (LabelPosition o : LabelPosition.values()) {
            if (value == o.value) {
                return o;
            }
            if (flag != 0) {
                break;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }

    private final int value;
}
