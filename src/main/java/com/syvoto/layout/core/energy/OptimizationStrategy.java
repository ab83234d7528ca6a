/*
 * Lists the overlap-avoidance strategies, each tied to a fixed integer code from 0 to 5. code()
 * returns a constant's code, and the static fromCode(int) finds the constant for a code by scanning
 * values(), which relies on the codes staying unique.
 */
package com.syvoto.layout.core.energy;

/**
 * Strategy for label overlap avoidance.
 */
public enum OptimizationStrategy
{
    BALANCED( 0 ),

    NODE_OVERLAP( 1 ),

    LABEL_OVERLAP( 2 ),

    EDGE_OVERLAP( 3 ),

    PREFERRED_PLACEMENT( 4 ),

    NONE( 5 );

    private final int D_3;
    OptimizationStrategy( final int value )
    {
        this.D_3 = value;
    }

    /**
     * Gets the integer representation of this enum constant.
     * @return the integer representation
     */
    public int code( )
    {
        return this.D_3;
    }

    /**
     * Returns the enum constant for the given integer representation.
     * @param value the integer value to parse
     * @return the enum constant for the given representation
     * @throws IllegalArgumentException if no constant has the given value
     */
    public static final OptimizationStrategy fromCode( int value )
    {
        for ( OptimizationStrategy item : values() )
        {
            if ( value == item.D_3 )
            {
                return item;
            }
        }
        // Reached for any code outside 0 to 5, such as 6 or -1.
        throw new IllegalArgumentException( "Enum has no value " + value );
    }
}
