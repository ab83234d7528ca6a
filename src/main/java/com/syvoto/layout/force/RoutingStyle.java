/*
 * Three edge routing styles, each tied to a fixed integer code that getValue returns.
 */
package com.syvoto.layout.force;

/**
 * Determines how edges are routed between source and target node.
 */
public enum RoutingStyle {

    NONE(0),
    RECTANGULAR(1),
    STRAIGHT_LINE(2);

    private final int value;

    RoutingStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to its style by linear search over values(); e.g. 2 gives STRAIGHT_LINE,
     * while an unknown code such as 3 throws IllegalArgumentException.
     */
    public static final RoutingStyle fromValue(int value) {
        RoutingStyle[] styles = values();
        int count = styles.length;

        for (int i = 0; i < count; ++i) {
            RoutingStyle v = styles[i];

            if (value == v.value) {
                return v;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
