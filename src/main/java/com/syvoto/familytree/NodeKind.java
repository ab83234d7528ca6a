/*
 * Maps the three node kinds to the fixed integer codes 1 to 3 and back. fromValue scans every
 * constant and throws IllegalArgumentException for any other code.
 */
package com.syvoto.familytree;

/**
 * Enumeration for different kinds of Nodes.
 */
public enum NodeKind {

  FAMILY( 1 ),
  MALE( 2 ),
  FEMALE( 3 );

  private final int value;

  private NodeKind( int value ) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final NodeKind fromValue( int value ) {
    for ( NodeKind en : values() ) {
      if ( value == en.getValue() ) {
        return en;
      }
    }
    throw new IllegalArgumentException( "Enum has no value " + value );
  }
}
