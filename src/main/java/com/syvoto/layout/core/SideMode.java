/*
 * Three side modes with integer codes 0 to 2.
 */
package com.syvoto.layout.core;

/**
 * Side mode: centered, on a side, or on a single side.
 */
public enum SideMode
{
    CENTER(0),

    SIDE(1),

    SINGLE_SIDE(2);
    private final int value;

    private SideMode( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Maps a code back by searching the constants, so fromValue(2) gives SINGLE_SIDE. Any code
     * outside 0..2 throws IllegalArgumentException.
     */
    public final static SideMode fromValue( int value )
    {
        for ( SideMode e : values() )
        {
            if ( value == e.value )
            {
                return e;
            }
        }
        throw new IllegalArgumentException( "Enum has no value " + value );
    }
}
