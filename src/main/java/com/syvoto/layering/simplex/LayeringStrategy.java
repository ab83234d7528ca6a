/*
 * Enumerates the layering strategies, each tied to a fixed integer code; fromValue maps a code
 * back by a linear search over values().
 */
package com.syvoto.layering.simplex;

/**
 * Specifies the layering strategy, each identified by an integer value.
 */

public enum LayeringStrategy {

	HIERARCHICAL_TOPMOST(0),
	
	HIERARCHICAL_OPTIMAL (1),

	HIERARCHICAL_TIGHT_TREE(2),
	
	HIERARCHICAL_DOWNSHIFT(3),
	
	BFS(4),
	
	FROM_SKETCH(5),
	
	USER_DEFINED(6),
	
	/**
	 * Unknown layering.
	 */
	UNKNOWN(-1);

	/**
	 * Codes run from 0 to 6, with -1 reserved for UNKNOWN.
	 */
	private final int value;
	
	private LayeringStrategy(int v) {value = v;}
	
	
	/**
	 * Returns an integer uniquely specifying the enum value
	 * @return see description
	 */
	public int getValue() {
		return value;
	}
	
    /**
     * Returns the strategy with the given integer value.
     * @param v the integer value
     * @return the matching strategy
     * @throws IllegalArgumentException if no strategy has that value
     */
    public static final LayeringStrategy fromValue(int v){
    	for(final LayeringStrategy t : values()){
    		try{
    			if(v == t.value){
    				return t;
    			}
    		}catch(IllegalArgumentException ex){
    			throw ex;
    		}
    	}
    	// Reached only when no constant carries the given code, e.g. for 7.
    	throw new IllegalArgumentException("Enum has no value "+v);
    }
};
