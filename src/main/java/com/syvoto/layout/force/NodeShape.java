/*
 * Shape kinds with fixed integer codes. The codes do not follow declaration order: STRAIGHT_LINE
 * is 2 and RADIAL is 3.
 */
package com.syvoto.layout.force;

public enum NodeShape {
    NONE(0),
    RECTANGULAR(1),
    RADIAL(3),
    STRAIGHT_LINE(2);
    
    private final int value;

    private NodeShape(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans values() linearly, and an unknown code throws IllegalArgumentException.
     */
    public static final NodeShape fromValue(int value) {
        for (NodeShape evt : values()) {
            if (value == evt.value) {
                return evt;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
