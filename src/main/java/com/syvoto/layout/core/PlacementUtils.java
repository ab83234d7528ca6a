/*
 * Static helpers that gather and adjust port placement constraints for an edge. addLabel turns a
 * port location into a constraint and appends it to a collection that it creates when needed.
 * collectLabelLayouts reads the iterable stored for an edge. resolveCollisions takes the first
 * source constraint and the first target constraint and, when they share a side, splits the sides
 * between the two ends. The private helpers convert between a side mask and a four-slot flag array
 * ordered north, east, south, west, so finding a neighbouring side is index arithmetic modulo
 * four.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.IterableCollections;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.Collection;

final class PlacementUtils
{
    /**
     * No instances; every member is static.
     */
    private PlacementUtils()
    {
    }

    /**
     * Returns the objects stored for the given edge as a collection,
     * or <code>null</code> if the map or the stored value is missing.
     */
    public static final Collection<Object> collectLabelLayouts( Edge edge, EdgeMap2 edgeLabelLayouts )
    {
        if ( edgeLabelLayouts != null )
        {
            // The stored value must be an Iterable, or this cast throws ClassCastException.
            Iterable<Object> xx = (Iterable<Object>) edgeLabelLayouts.getObject( edge );
            if ( xx != null )
            {
                return IterableCollections.toCollection( xx );
            }
        }
        return null;
    }

    /**
     * Resolves port sides shared by the first source and the first target constraint of the edge.
     * Both collections are replaced by the single resolved constraint.
     */
    public static final void resolveCollisions( GraphData graph, Edge e, Collection<Object> sourcePlacements, Collection<Object> targetPlacements )
    {
        // Edges without ports are left alone, and both collections stay exactly as passed in.
        if ( !e.isSelfLoop() )
        {
            return;
        }
        PortConstraint sourcePlacementConstraint;
        // A null argument is replaced by a local list, so the result written at the end reaches
        // the caller only through a collection it passed in.
        if ( sourcePlacements == null )
        {
            sourcePlacements = new ArrayList<Object>( 1 );
        }
        // With no source constraint given, the source end defaults to a constraint created from
        // PortSide3.ANY.
        if ( sourcePlacements.isEmpty() )
        {
            sourcePlacementConstraint = PortConstraint.create( PortSide3.ANY );
            if(GraphData.stopRequested && !sourcePlacements.isEmpty()){
                sourcePlacementConstraint = (PortConstraint) sourcePlacements.iterator().next();
            }
        }
        else
        {
            // Only the first element counts, and it must be a PortConstraint. The clear below
            // drops any further elements.
            sourcePlacementConstraint = (PortConstraint) sourcePlacements.iterator().next();
        }


        PortConstraint targetPlacementConstraint;

        if ( targetPlacements == null )
        {
            targetPlacements = new ArrayList<Object>( 1 );
        }
        if ( targetPlacements.isEmpty() )
        {
            targetPlacementConstraint = PortConstraint.create( PortSide3.ANY );
            if(GraphData.stopRequested && !targetPlacements.isEmpty()){
                targetPlacementConstraint = (PortConstraint) targetPlacements.iterator().next();
            }
        }
        else
        {
            targetPlacementConstraint = (PortConstraint) targetPlacements.iterator().next();
        }

        // Sides are redistributed only when both ends include at least one common compass side.
        if ( overlaps( sourcePlacementConstraint, targetPlacementConstraint ) )
        {
            boolean[] sourceSide = toFlags( sourcePlacementConstraint.getSide().getValue() );
            boolean[] targetSide = toFlags( targetPlacementConstraint.getSide().getValue() );

            // The end with more sides gives up the shared ones, and on a tie the target gives them
            // up. Example: source north, east, south against target east leaves source north,
            // south and target east.
            if ( countTrue( sourceSide ) > countTrue( targetSide ) )
            {
                //remove the sides shared with the target from the source
                for ( int i = 0; i < targetSide.length; i++ )
                {
                    if ( sourceSide[ i ] && targetSide[ i ] )
                    {
                        sourceSide[ i ] = false;
                    }
                }
                //no source side left: move the side before the first target side from the target to the source
                if ( countTrue( sourceSide ) == 0 )
                {
                    for ( int i = 0; i < targetSide.length; i++ )
                    {
                        if ( targetSide[ i ] )
                        {
                            sourceSide[ ( i + targetSide.length - 1 ) % targetSide.length ] = true;
                            targetSide[ ( i + targetSide.length - 1 ) % targetSide.length ] = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                //remove the sides shared with the source from the target
                for ( int i = 0; i < sourceSide.length; i++ )
                {
                    if ( sourceSide[ i ] && targetSide[ i ] )
                    {
                        targetSide[ i ] = false;
                    }
                }
                //no target side left: move the side after the first source side from the source to the target
                if ( countTrue( targetSide ) == 0 )
                {
                    for ( int i = 0; i < sourceSide.length; i++ )
                    {
                        if ( sourceSide[ i ] )
                        {
                            targetSide[ ( i + 1 ) % sourceSide.length ] = true;
                            sourceSide[ ( i + 1 ) % sourceSide.length ] = false;
                            break;
                        }
                    }
                }
            }
            // Both constraints are rebuilt from the adjusted flags.
            sourcePlacementConstraint = withSide( sourcePlacementConstraint, toBits( sourceSide ) );
            targetPlacementConstraint = withSide( targetPlacementConstraint, toBits( targetSide ) );
        }
        // Each collection ends up with exactly one constraint, whether or not any sides changed.
        sourcePlacements.clear();
        sourcePlacements.add( sourcePlacementConstraint );
        targetPlacements.clear();
        targetPlacements.add( targetPlacementConstraint );
    }

    /**
     * Inverse of toFlags. Slots 0 to 3 become the north, east, south and west bits, so flags true,
     * false, true, false give north and south combined.
     */
    private static int toBits( boolean[] side )
    {
        int result = 0;
        if ( side[ 0 ] )
        {
            result |= PortSide3.NORTH.getValue();
        }
        if ( side[ 1 ] )
        {
            result |= PortSide3.EAST.getValue();
        }
        if ( side[ 2 ] )
        {
            result |= PortSide3.SOUTH.getValue();
        }
        if ( side[ 3 ] )
        {
            result |= PortSide3.WEST.getValue();
        }
        return result;
    }

    /**
     * Bits other than the four compass sides are ignored. resolveCollisions relies on this fixed
     * slot order to find neighbouring sides.
     */
    private static boolean[] toFlags( int side )
    {
        boolean[] result = new boolean[ 4 ];
        if ( ( side & PortSide3.NORTH.getValue() ) != 0 )
        {
            result[ 0 ] = true;
        }
        if ( ( side & PortSide3.EAST.getValue() ) != 0 )
        {
            result[ 1 ] = true;
        }
        if ( ( side & PortSide3.SOUTH.getValue() ) != 0 )
        {
            result[ 2 ] = true;
        }
        if ( ( side & PortSide3.WEST.getValue() ) != 0 )
        {
            result[ 3 ] = true;
        }
        return result;
    }

    private static int countTrue( boolean[] array )
    {
        int result = 0;
        for ( int i = 0; i < array.length; i++ )
        {
            if ( array[ i ] )
            {
                result++;
            }
        }
        return result;
    }


    /**
     * True when both constraints include some compass side, as decided by includesSide.
     */
    private static boolean overlaps( PortConstraint portCandidate1, PortConstraint portCandidate2 )
    {
        return ( portCandidate1.hasSide( PortSide3.NORTH ) && portCandidate2.hasSide( PortSide3.NORTH ) ) || ( portCandidate1.hasSide( PortSide3.SOUTH ) && portCandidate2.hasSide( PortSide3.SOUTH ) ) || ( portCandidate1.hasSide( PortSide3.EAST ) && portCandidate2.hasSide( PortSide3.EAST ) ) || ( portCandidate1.hasSide( PortSide3.WEST ) && portCandidate2.hasSide( PortSide3.WEST ) );
    }


    /**
     * A constraint with a position keeps its x and y. Every constraint keeps its distance and gets
     * the new side mask.
     */
    private static PortConstraint withSide( PortConstraint candidate, int sideMask )
    {
        if ( candidate.isFixed() )
        {
            return PortConstraint.create( candidate.getX(), candidate.getY(), PortSide3.fromValue( sideMask ), candidate.getCost() );
        }
        else
        {
            return PortConstraint.create( PortSide3.fromValue( sideMask ), candidate.getCost() );
        }
    }

    /**
     * Adds a constraint for the given location to <code>result</code>, creating the collection if needed.
     * Absolute locations are placed at the first or last point of the edge.
     */
    public final static Collection<Object> addLabel( GraphData graph, Edge e, PortLocation loc, Collection<Object> result, boolean sourcePort )
    {
        // A null location adds nothing and returns result unchanged, which may still be null.
        if ( loc != null )
        {
            PortConstraint c = PortConstraint.create( loc );
            // An absolute location is pinned to the first point of the edge's label model for a
            // source port, or to the last point for a target port. It keeps its side and gets
            // distance 0.
            if ( loc.isFixed() )
            {
                Point pnt = sourcePort ? graph.getEdgeLabelModel( (Object) e ).getFirst() : graph.getEdgeLabelModel( (Object) e ).getLast();
                c = PortConstraint.create( pnt.x, pnt.y, c.getSide(), 0 );
            }
            // Created on first use with room for one entry, so callers must keep the returned
            // reference.
            if ( result == null )
            {
                result = new ArrayList<Object>( 1 );
            }
            result.add( c );
        }
        return result;
    }
}
