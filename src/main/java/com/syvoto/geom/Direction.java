/*
 * Bit-flag constants for predecessors, successors or both, with a lookup from the integer back to
 * its constant.
 */
package com.syvoto.geom;

/** 
 * Selects predecessors, successors or both.
 */
public enum Direction
{
	/**
	 * Selects predecessors.
	 */
    PREDECESSOR( 0x1),
    
    /**
     * Selects successors.
     */
    SUCCESSOR( 0x2),

    /**
     * Selects both predecessors and successors.
     */
    BOTH( PREDECESSOR.getValue() | SUCCESSOR.getValue());
	
	/**
	 * BOTH holds 0x1 | 0x2 = 3. It can read the earlier constants because they are initialized
	 * before it.
	 */
	private final int value;
	

	/**
	 * Creates the constant with the given integer value.
	 */
	Direction( final int value ) {
		this.value = value;
	}
	
	
	/**
	 * Returns the integer value of this constant.
	 * 
	 * @return The previously assigned value for this enum.
	 */
	 public int getValue( ) {
		return this.value;
	 }
	
	
	 /**
	  * Returns the first constant in declaration order whose value matches, so fromValue(3) gives
	  * BOTH. An unknown value throws IllegalArgumentException, and a set stop flag ends the search
	  * after the first constant.
	  */
	 public static final Direction fromValue( final int value ) 
     {
       final boolean stopRequested = CoordinateList.stopRequested;
       for( Direction v : values() ) {
         
         try {
           if( value == v.getValue() ){
             return v;
           }
         } catch( IllegalArgumentException e) {
           throw e;
         }
         if( stopRequested ) break;
       }
       throw new IllegalArgumentException("Enum has no value " + value );
     }
}
