/*
 * Enumerates four child placement styles, each tied to a fixed int code, with getValue and
 * fromValue converting between constant and code.
 */
package com.syvoto.tree.layout;

public enum ChildPlacementStyle {

    PLAIN(0), SAME_CENTER(1), COMPACT(2), SMART(3);

    private final int value;

    private ChildPlacementStyle(final int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the matching enum value for the int value.
     */
    public static final ChildPlacementStyle fromValue(final int i) {
        ChildPlacementStyle[] styles = values();
        int count = styles.length;

        for (int index = 0; index < count; ++index) {
            ChildPlacementStyle value = styles[index];
            if (i == value.value) {
                return value;
            }
        }

        // Reached for any code outside 0 to 3; for example, fromValue(4) throws rather than
        // returning null.
        throw new IllegalArgumentException("Enum has no value " + i);
    }
}
