/*
 * Names the axis a node may be resized along; each constant carries an int code from 0 to 2 that
 * getValue exposes and fromValue maps back.
 */
package com.syvoto.layout.core;

/**
 * Enumerates the possible axes along which a node may be resized.
 */
public enum ResizeAxis {
    NONE(0),
    HEIGHT(1),
    WIDTH(2);

    private final int value;

    ResizeAxis(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final ResizeAxis fromValue(int value) {
        boolean stopRequested = GraphData.stopRequested;
        try {
            for (ResizeAxis rs : values()) {
                // Linear search over all constants; a code with no match, such as 3, ends in
                // IllegalArgumentException.
                if (value == rs.value) return rs;
                if (stopRequested) break;
            }
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
