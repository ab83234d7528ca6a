/*
 * Lists incremental hints, each bound to a fixed int code that getValue returns and fromValue maps
 * back to its constant.
 */
package com.syvoto.layering.simplex;

public enum IncrementalHint {
    NONE(-1),
    /**
     * The layers of the new nodes are to be computed incrementally.
     */
    LAYER_INCREMENTALLY(0),
    /**
     * The sequence of the new nodes are to be computed incrementally.
     */
    SEQUENCE_INCREMENTALLY(1),
    INCREMENTAL_GROUP(2),
    PLACE_USING_EXACT_COORDINATES(4),
    PLACE_USING_EXACT_SEQUENCE_COORDINATES(5),
    PLACE_USING_EXACT_LAYER_COORDINATES(6);

    private final int value;

    IncrementalHint(int iValue) {
        value = iValue;
    }

    public int getValue(){
        return value;
    }
    
    /**
     * Scans all constants in turn; codes with no constant, such as 3 or 7, throw
     * IllegalArgumentException instead of yielding NONE, while -1 yields NONE.
     */
    public final static IncrementalHint fromValue(int iValue){
        for (IncrementalHint key : values()) {
            if (iValue == key.value) {
                return key;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + iValue);
    }
}
