/*
 * Maps three size policies to the integer codes 1 to 3 and back, with fromValue throwing
 * IllegalArgumentException for any other code.
 */
package com.syvoto.layout.force;

public enum SizePolicy
{

    NORMAL( 1 ),

    FIX_BOUNDS( 2 ),

    FIX_CONTENTS( 3 );
    private final int value;


    SizePolicy( final int value )
    {
        this.value = value;
    }


    public int getValue()
    {
        return value;
    }


    public static final SizePolicy fromValue( final int v )
    {
        for ( final SizePolicy p : values() )
        {
            if ( v == p.value )
            {
                return p;
            }
        }
        throw new IllegalArgumentException( "Enum has no value "+ v );
    }

}
