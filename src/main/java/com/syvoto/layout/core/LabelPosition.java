/*
 * Five coarse label positions: the center with code 1, then the four corners with codes 2 to 5,
 * running clockwise from the upper left.
 */
package com.syvoto.layout.core;

/**
 * Coarse position: the center or one of the four corners.
 */
public enum LabelPosition
{
    /**
     * position: center
     */
    CENTER(1),

    /**
     * position: upper left corner
     */
    UPPER_LEFT(2),

    /**
     * position: upper right corner
     */
    UPPER_RIGHT(3),

    /**
     * position: lower right corner
     */
    LOWER_RIGHT(4),

    /**
     * position: lower left corner
     */
    LOWER_LEFT(5);
    private final int value;

    private LabelPosition( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Searches the constants one by one, so fromValue(4) gives LOWER_RIGHT. A code of 0 or 6
     * throws IllegalArgumentException.
     */
    public final static LabelPosition fromValue( int value )
    {
        for ( LabelPosition e : values() )
        {
            if ( value == e.value )
            {
                return e;
            }
        }
        throw new IllegalArgumentException( "Enum has no value " + value );
    }
}
