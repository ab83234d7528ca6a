/*
 * Two corner styles, orthogonal and rounded, with integer codes 0 and 1.
 */
package com.syvoto.layout.core;

/**
 * Corner style.
 */
public enum CornerStyle
{
    /**
     * orthogonal corner
     */
    ORTHOGONAL(0),

    /**
     * rounded corner
     */
    ROUNDED(1);
    private final int value;

    private CornerStyle( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Searches the constants one by one. Any code other than 0 or 1 throws
     * IllegalArgumentException.
     */
    public final static CornerStyle fromValue( int value )
    {
        for ( CornerStyle e : values() )
        {
            if ( value == e.value )
            {
                return e;
            }
        }
        throw new IllegalArgumentException( "Enum has no value " + value );
    }
}
