/*
 * Resolves an edge to its routed path (EdgeSegment) and keeps one shared path object per PathKey.
 * pathFor tries three routes in order: a key mapped through mapEdge or storePath, then a path
 * stored explicitly for the edge, then a path built from the edge itself. A built path is kept
 * only if its consecutive segments pass the direction-pair checks in areDirectionsCompatible.
 * Whenever a stored or built path carries a key, the edge is also mapped to that key, so later
 * lookups for the edge take the keyed route.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelSide;

import java.util.HashMap;

public class EdgePathCache
{

    /**
     * Passed to every EdgeSegment constructed here, and used for the graph data and the exclusion
     * option.
     */
    private final LayoutContext context;
    
	// maps edges to their path keys, and path keys to their paths
	private final EdgeMap edgeMap;
	/**
	 * Key-to-path half of the lookup, filled by segmentFor, pathFor and storePath; callers asking
	 * for the same PathKey get the same EdgeSegment until storePath replaces it.
	 */
	private final HashMap segmentCache;

	// paths stored explicitly for edges
    private final EdgeMap pendingPaths;
    
	// paths computed directly from edges that have no key
    private final EdgeMap fallbackPaths;

	private boolean updating;

	public EdgePathCache( final LayoutContext context )
	{
		this.context = context;
		this.edgeMap = LabelMapFactory.newEdgeMap();
		this.segmentCache = new HashMap();
		this.pendingPaths = LabelMapFactory.newEdgeMap();
		this.fallbackPaths = LabelMapFactory.newEdgeMap();
	}

	/**
	 * Returns the cached path for a key, creating and caching one on first request; it never
	 * changes which key an edge maps to.
	 */
	public EdgeSegment segmentFor( final PathKey segment )
	{
		EdgeSegment s = (EdgeSegment) this.segmentCache.get( segment );
		if( s == null )
		{
			s = new EdgeSegment( segment, this.context );
			this.segmentCache.put( segment, s );
		}
		return s;
	}

	public EdgeSegment pathFor( final Edge edge )
	{
		EdgeSegment result;
		
		// a path is either cached under the key mapped to the edge, or computed from the edge itself
		PathKey bounds = findKey( edge );
		// Once an edge has a key, pendingPaths and fallbackPaths are never consulted for it again.
		if( bounds != null )
		{
			// Same lazy creation as segmentFor: a key mapped before any path exists gets a fresh
			// EdgeSegment built from the key.
			result = (EdgeSegment) this.segmentCache.get( bounds );
			if( result == null )
			{
				result = new EdgeSegment( bounds, this.context );
				this.segmentCache.put( bounds, result );
			}
		}
		else
		{
			// explicitly stored paths take precedence
			result = (EdgeSegment) this.pendingPaths.get( edge );

			if( result != null )
			{
				return result;
			}

			// An excluded edge with no key and no stored path yields null.
			if( !context.getSettings().isExcluded( edge, context.getGraphData() ) )
			{
				result = (EdgeSegment) this.fallbackPaths.get( edge );

				if( result == null )
				{
					result = new EdgeSegment( edge, this.context );
					// discard empty paths and paths whose segments do not connect
					if( result.segmentCount() <= 0 || !isChainValid( this.context.getGraphData(), edge, result ) )
					{
						// A rejected path is not cached, so every later call for this edge
						// rebuilds and rechecks it.
						result = null;
					}
					if( result != null )
					{
						this.fallbackPaths.set( edge, result );
						// Mapping the key sends future calls for this edge through the keyed
						// branch, which returns this same object from segmentCache.
						if( result.key != null )
						{
							this.edgeMap.set( edge, result.key );
							this.segmentCache.put( result.key, result );
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * A path with one segment, or whose segment count equals the label model's point count plus
	 * one, is accepted without inspection. For example, a model with 2 points expects 3 segments,
	 * so a 3-segment path passes directly while a 4-segment path has each consecutive pair
	 * checked.
	 */
	private static boolean isChainValid( final GraphData gd, final Edge e, final EdgeSegment path )
    {
        final int expectedBends = gd.getEdgeLabelModel( (Object) e ).size() + 1;
        if( path.segmentCount() != expectedBends && path.segmentCount() > 1 )
        {
            NodeInfo next = path.getSegment( 1 );
            NodeInfo current = path.getSegment( 0 );
            while( next != null )
            {
                final boolean compatible = areDirectionsCompatible( current, next );
                if (PortHandlerBase.loopGuard)
                {
                	return compatible;
                }
                if( !compatible )
                {
                    return false;
                }
                current = next;
                next = path.nextSegment( next );
                if (PortHandlerBase.loopGuard)
                {
                	return false;
                }
            }
        }
        return true;
    }

	// checks whether two consecutive segments meet at a common point
	private static boolean areDirectionsCompatible( final NodeInfo nodeAPort, final NodeInfo nodeBPort )
	{
		// Each branch pairs the first segment's direction with the second's and compares
		// coordinates against span ends. For example, right followed by right at the same
		// coordinate 10 with spans 0..5 and 5..8 matches because the first max 5 equals the second
		// min 5. Pairs whose tests fail fall through to false, and a direction other than up,
		// right, down or left throws IllegalStateException.
		if( nodeAPort.getDirection() == LabelSide.up )
		{
			if( nodeBPort.getDirection() == LabelSide.up )
			{
				if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
				{
                    return nodeAPort.getSpan().getMin() == nodeBPort.getSpan().getMax();

                }
			} else
			{
				if( nodeBPort.getDirection() == LabelSide.right )
				{
					return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMin() && nodeBPort.getCoordinate() == nodeAPort.getSpan().getMin();
				} else
				{
					if( nodeBPort.getDirection() == LabelSide.down )
					{
						if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
						{
							return nodeAPort.getSpan().getMin() == nodeBPort.getSpan().getMin();
						}
					} else 
					{
						if( nodeBPort.getDirection() == LabelSide.left )
						{
							if( nodeAPort.getCoordinate() == nodeBPort.getSpan().getMax()
									&& nodeBPort.getCoordinate() == nodeAPort.getSpan().getMin() )
							{
								return true;
							}
						} else
						{
							throw new IllegalStateException( "Illegal Segment Direction!" );
						}
					}
					
				}
			}
		} else
		{
			if( nodeAPort.getDirection() == LabelSide.right )
			{
				if( nodeBPort.getDirection() == LabelSide.up )
				{
					return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMax() && nodeBPort.getCoordinate() == nodeAPort.getSpan().getMax();
				} else
				{
					if( nodeBPort.getDirection() == LabelSide.right )
					{
						return nodeAPort.getCoordinate() == nodeBPort.getCoordinate()
								&& nodeAPort.getSpan().getMax() == nodeBPort.getSpan().getMin();
					} else
					{
						if( nodeBPort.getDirection() == LabelSide.down )
						{
							return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMin()
									&& nodeBPort.getCoordinate() == nodeAPort.getSpan().getMax();
						} else
						{
							if( nodeBPort.getDirection() == LabelSide.left )
							{
								if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
								{
									return nodeAPort.getSpan().getMax() == nodeBPort.getSpan().getMax();
								}
							} else
							{
								throw new IllegalStateException( "Illegal Segment Direction!" );
							}
						}
					}
				}
			} else
			{
				if( nodeAPort.getDirection() == LabelSide.down )
				{
					if( nodeBPort.getDirection() == LabelSide.up )
					{
						if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
						{
                            return nodeAPort.getSpan().getMax() == nodeBPort.getSpan().getMax();
                        }
					} else
					{
						if( nodeBPort.getDirection() == LabelSide.right )
						{
							return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMin()
									&& nodeBPort.getCoordinate() == nodeAPort.getSpan().getMax();
						} else
						{
							if( nodeBPort.getDirection() == LabelSide.down )
							{
								if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
								{
                                    return nodeAPort.getSpan().getMax() == nodeBPort.getSpan().getMin();
                                }
							} else
							{
								if( nodeBPort.getDirection() == LabelSide.left )
								{
									return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMax()
											&& nodeBPort.getCoordinate() == nodeAPort.getSpan().getMax();
								} else
								{
									throw new IllegalStateException( "Illegal Segment Direction!" );
								}
							}
						}
					}
				} else
				{
					if( nodeAPort.getDirection() == LabelSide.left )
					{
						if( nodeBPort.getDirection() == LabelSide.up )
						{
							if( nodeAPort.getCoordinate() == nodeBPort.getSpan().getMax() )
							{
								return nodeBPort.getCoordinate() == nodeAPort.getSpan().getMin();
							}
						} else
						{
							if( nodeBPort.getDirection() == LabelSide.right )
							{
								return nodeAPort.getCoordinate() == nodeBPort.getCoordinate()
										&& nodeAPort.getSpan().getMin() == nodeBPort.getSpan().getMin();
							} else
							{
								if( nodeBPort.getDirection() == LabelSide.down )
								{
									return nodeAPort.getCoordinate() == nodeBPort.getSpan().getMin()
											&& nodeBPort.getCoordinate() == nodeAPort.getSpan().getMin();
								} else
								{
									if( nodeBPort.getDirection() == LabelSide.left )
									{
										if( nodeAPort.getCoordinate() == nodeBPort.getCoordinate() )
										{
                                            return nodeAPort.getSpan().getMin() == nodeBPort.getSpan().getMax();
                                        }
									} else
									{
										throw new IllegalStateException( "Illegal Segment Direction!" );
									}
								}
							}
						}
					} else
					{
						throw new IllegalStateException( "Illegal Segment Direction!" );
					}
				}
			}
		}
		return false;
	}

	/**
	 * Overwrites any earlier key for the edge; from then on pathFor resolves the edge only through
	 * segmentCache.
	 */
	public void mapEdge( final Edge e, final PathKey mappingValue )
	{
		this.edgeMap.set( e, mappingValue );
	}

	public PathKey findKey( final Edge e )
	{
		return (PathKey) this.edgeMap.get( e );
	}

	/**
	 * Without a key, the stored path is returned by pathFor only while no key is mapped to the
	 * edge. With a key, it also replaces the cached path for that key and maps the edge to it.
	 */
	void storePath( final Edge e, final EdgeSegment path )
	{
		this.pendingPaths.set( e, path );
		final PathKey b = path.key;

		if( b != null )
		{
			this.segmentCache.put( b, path );
			this.edgeMap.set( e, b );
		}
	}

	boolean getUpdating()
	{
		return this.updating;
	}

	void setUpdating( final boolean b )
	{
		this.updating = b;
	}

}
