/*
 * Four directions and NONE, each with a fixed integer code that fromValue maps back to its
 * constant.
 */
package com.syvoto.layout.core;

/**
 * Direction with an integer value.
 */
public enum Direction
{
    /**
     * direction: up
     */
    UP(2),

    /**
     * direction: down
     */
    DOWN(0),

    /**
     * direction: left
     */
    LEFT(3),

    /**
     * direction: right
     */
    RIGHT(1),

    /**
     * no direction
     */
    NONE(-1);
    private final int value;

    private Direction( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Searches the constants one by one, so fromValue(3) yields LEFT. Any code outside -1..3, such
     * as 4, throws IllegalArgumentException.
     */
    public final static Direction fromValue( int value )
    {
        for ( Direction e : values() )
        {
            if ( value == e.value )
            {
                return e;
            }
        }
        throw new IllegalArgumentException( "Enum has no value " + value );
    }
}
