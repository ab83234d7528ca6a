/*
 * Maps the three alignment policies to the codes -1, 0 and 1 and back. fromValue looks a code up
 * by linear scan and throws IllegalArgumentException when none matches.
 */
package com.syvoto.familytree;

/**
 * Enumeration to describe different alignment policies.
 */
public enum Alignment {

  TOP( -1 ),
  CENTER( 0 ),
  BOTTOM( 1 );

  private final int value;

  private Alignment( int value ) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final Alignment fromValue( int value ) {
    for ( Alignment en : values() ) {
      if ( value == en.getValue() ) {
        return en;
      }
    }
    throw new IllegalArgumentException( "Enum has no value " + value );
  }
}
