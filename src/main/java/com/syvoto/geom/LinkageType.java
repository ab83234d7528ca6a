/*
 * Three constants, each carrying an integer, with a lookup from the integer back to its constant.
 */
package com.syvoto.geom;

/**
 * Defines the calculation of cluster distances.
 */

public enum LinkageType {
	
	SINGLE(0),
	COMPLETE(1),
	AVERAGE(2);
	
	private final int value;
	

	/**
	 * Creates the constant with the given integer value.
	 */
	LinkageType( final int value ) {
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
	  * Linear search in declaration order: fromValue(2) returns AVERAGE, and an unknown value
	  * throws IllegalArgumentException. When the stop flag is set, the search ends after the first
	  * constant.
	  */
	 public static final LinkageType fromValue( final int value ) 
     {
       final boolean stopRequested = CoordinateList.stopRequested;
       for( LinkageType v : values() ) {
         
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
