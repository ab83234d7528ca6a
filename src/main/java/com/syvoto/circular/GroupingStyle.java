/*
 * Names the ways the circular layout groups nodes, each with a stable integer code.
 */
package com.syvoto.circular;

public enum GroupingStyle {

	 /**
     * Groups nodes by biconnected components.
     */
    BCC_COMPACT(0),
    /**
     * Places the nodes of each biconnected component in an isolated circle.
     */
    BCC_ISOLATED(1),
    /**
     * Groups nodes by custom group keys.
     */
    CUSTOM_GROUPS(2),
    /**
     * Treats the entire graph as a single cycle.
     */
    SINGLE_CYCLE(3);
    
    
    private final int value;

	private GroupingStyle(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Maps a code back to its constant by linear search; any code outside 0 to 3 throws
	 * IllegalArgumentException.
	 */
	public static final GroupingStyle fromValue(int value){
		for( GroupingStyle v : GroupingStyle.values() ){
			if( value == v.value ){
				return v;
			}
		}
		throw new IllegalArgumentException( "Enum has no value " + value );
	}
    
}
