/*
 * Enumerates four child alignment modes, each paired with a fixed int code, and converts between a
 * constant and its code in both directions.
 */
package com.syvoto.tree.layout;

public enum ChildAlignment {

    NODE_CENTER(0), BORDER_CENTER(1), BORDER_DISTRIBUTED(2), PORT_CONSTRAINTS_AWARE(3);

    private final int value;

    private ChildAlignment(final int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the matching enum value for the int value.
     */
    public static final ChildAlignment fromValue(final int i) {
        ChildAlignment[] alignments = values();
        int count = alignments.length;

        for (int index = 0; index < count; ++index) {
            ChildAlignment value = alignments[index];
            // Matches on the stored code, not on ordinal(), so lookups stay right after a reorder
            // as long as codes stay unique.
            if (i == value.value) {
                return value;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + i);
    }
}
