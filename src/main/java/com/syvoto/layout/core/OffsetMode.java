/*
 * Open enumeration of offset modes built on ValueEnum: two named constants with ids 1 and 2, found
 * by id or by name.
 */
package com.syvoto.layout.core;

/**
 * Specifies how an offset is interpreted.
 */
public final class OffsetMode extends com.syvoto.annotations.IntEnum<OffsetMode>
{

    /**
     * Offsets are absolute.
     */
    public final static OffsetMode ABSOLUTE = new OffsetMode( 1, "ABSOLUTE" );

    /**
     * Offsets are relative to the edge flow.
     */
    public final static OffsetMode RELATIVE_TO_EDGE_FLOW = new OffsetMode( 2, "RELATIVE_TO_EDGE_FLOW" );

    /**
     * Lists only the named constants, so getValues and fromName never see instances made for
     * unknown ids.
     */
    private static final OffsetMode[] VALUES = new OffsetMode[]{OffsetMode.ABSOLUTE, OffsetMode.RELATIVE_TO_EDGE_FLOW};

    @Override
    protected final OffsetMode[] getValues(){
        return VALUES;
    }


    private OffsetMode( int id, String name )
    {
        super( id, name );
    }

    @Override
    protected final OffsetMode lookup( int key )
    {
        return fromValue( key );
    }


    /**
     * Known ids return the shared constants. Any other id, such as 7, yields a new unnamed
     * instance on each call instead of failing.
     */
    public final static OffsetMode fromValue( int value )
    {
        switch ( value )
        {
            case 1:
                return ABSOLUTE;
            case 2:
                return RELATIVE_TO_EDGE_FLOW;
            default:
                return new OffsetMode( value, null );
        }
    }

    /**
     * Matches the name against each listed constant's toString, ignoring case. Returns null when
     * nothing matches.
     */
    public final static OffsetMode fromName( String name )
    {
        for ( OffsetMode item : VALUES )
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
