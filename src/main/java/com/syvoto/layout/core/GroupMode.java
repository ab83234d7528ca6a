/*
 * Three grouping modes, each tied to a fixed integer code, 0, 1 or 2, that getValue returns and
 * fromValue maps back.
 */
package com.syvoto.layout.core;

public enum GroupMode {
    IGNORE_GROUPS(0),
    ONLY_GROUPS(1),
    MIXED(2);

    private final int value;

    private GroupMode(int flag) {
        this.value = flag;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * A linear search over values(). A code with no matching constant, such as 3 or -1, throws
     * IllegalArgumentException naming the value.
     */
    public static final GroupMode fromValue(int value) {
        boolean stopRequested = GraphData.stopRequested;
        GroupMode[] array = values();
        int i = 0;

        for(int n = array.length; i < n; ++i) {
            GroupMode t = array[i];

            try {
                if(value == t.value) {
                    return t;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }

            if(stopRequested) {
                break;
            }
        }

        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
