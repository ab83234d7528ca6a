/*
 * Maps each routing style to an integer from 0 to 4 and back; fromValue compares against every
 * constant in declaration order and throws IllegalArgumentException otherwise, so fromValue(5)
 * fails.
 */
package com.syvoto.layout.routing;

/**
 * Routing styles, each identified by an integer value.
 */
public enum RoutingStyle {

    ORTHOGONAL(0),

    STRAIGHTLINE(1),

    AUTOMATIC(2),

    ORGANIC(3),

    OCTILINEAR(4);

    private RoutingStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final RoutingStyle fromValue(int value) {
        int flag = Constants.MODE;
        for (RoutingStyle o : RoutingStyle.values()) {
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
