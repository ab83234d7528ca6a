/*
 * Open enumeration of rotation directions built on ValueEnum, with clockwise as id 1 and
 * counter-clockwise as id 2, found by id or by name.
 */
package com.syvoto.layout.core;

/**
 * Direction of a rotation.
 */
public final class RotationDirection extends com.syvoto.annotations.IntEnum<RotationDirection>
{

    /**
     * Specifies a clockwise rotation.
     */
    public final static RotationDirection CLOCKWISE = new RotationDirection( 1, "CLOCKWISE" );

    /**
     * Specifies a counter-clockwise rotation.
     */
    public final static RotationDirection COUNTER_CLOCKWISE = new RotationDirection( 2, "COUNTER_CLOCKWISE" );

    /**
     * Holds only the two named constants. Instances that fromValue creates for other ids are never
     * added here.
     */
    private static final RotationDirection[] VALUES = new RotationDirection[]{RotationDirection.CLOCKWISE, RotationDirection.COUNTER_CLOCKWISE};

    @Override
    protected final RotationDirection[] getValues(){
        return VALUES;
    }


    private RotationDirection( int id, String name )
    {
        super( id, name );
    }

    @Override
    protected final RotationDirection lookup( int key )
    {
        return fromValue( key );
    }


    /**
     * Ids 1 and 2 map to the shared constants. Any other id creates a fresh nameless instance, so
     * an identity comparison of it with either constant fails.
     */
    public final static RotationDirection fromValue( int value )
    {
        switch ( value )
        {
            case 1:
                return CLOCKWISE;
            case 2:
                return COUNTER_CLOCKWISE;
            default:
                return new RotationDirection( value, null );
        }
    }

    /**
     * Compares the name with each constant's toString without regard to case. Returns null if none
     * matches.
     */
    public final static RotationDirection fromName( String name )
    {
        for ( RotationDirection item : VALUES )
        {
            if ( item.toString().compareToIgnoreCase( name ) == 0 )
            {
                return item;
            }
        }
        return null;
    }


    public int getValue(){
        return intValue();
    }

}
