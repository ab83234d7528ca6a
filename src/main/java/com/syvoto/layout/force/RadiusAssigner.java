/*
 * Gives edges without a custom length one taken from an optional per-edge map under
 * RoutingContext.EDGE_LENGTH_KEY, falling back to the RoutingContext default radius.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.layout.core.GraphData;

class RadiusAssigner implements LayoutStage
{
    private RoutingContext radiusSource;

    /**
     * Creates a new instance of RadiusAssigner
     */
    RadiusAssigner( final RoutingContext radiusSource )
    {
        this.radiusSource = radiusSource;
    }

    @Override
    public void process(LayoutContext context, LayoutData data)
    {
        final int flag = Constants.FLAG;
        final GraphData graph = data.getGraph();
        final EdgeMap2 lengths = graph.getDataProvider( RoutingContext.EDGE_LENGTH_KEY );
        for( EdgeCursor edges = graph.edges(); edges.ok(); edges.next() )
        {
            final Edge currEdge = edges.edge();
            final LayoutData.EdgeState state = data.getState( currEdge );
            // Only lengths of exactly 0 or 50.0 are replaced, and any other value is kept. A
            // per-edge value wins only when positive: 80 replaces the default, while 0 or -5
            // leaves the default.
            if (state.getLength() == 0 || state.getLength() == 50.0)
            {
                double radius = radiusSource.getDefaultRadius();
                if (lengths != null)
                {
                    final double lr = lengths.asDouble(currEdge);
                    if (lr > 0)
                    {
                        radius = lr;
                    }
                }

                state.setLength( radius );
            }
            // With Constants.FLAG nonzero only the first edge is handled.
            if( flag != 0 )
            {
                break;
            }
        }
    }
}
