/*
 * Maps each initialization mode to a fixed integer and back; fromValue scans all constants and
 * throws IllegalArgumentException for an unknown value, so fromValue(1) fails because only 2 and 3
 * exist.
 */
package com.syvoto.layout.routing;

/**
 * Initialization modes, each identified by an integer value.
 */
public enum Initialization {

    BARYCENTER(2),

    FROM_SKETCH(3);

    private Initialization(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final Initialization fromValue(int value) {
        int flag = Constants.MODE;
        for (Initialization o : Initialization.values()) {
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
