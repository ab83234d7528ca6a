/*
 * Turns node ports into weighted obstacle rectangles during init, and for each partition cell
 * hands the cell the ports and penalties of the obstacles lying in it. init walks every node's
 * anchorables, places each with its model inside the node's bounding box, pads the result and adds
 * it to the sink with its penalty wrapped in WeightedPort. visit later reads those wrappers back
 * from the context's obstacles for a cell.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.PortConstraint;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ObstacleCollector extends RouterBase
{
	// margin added on each side of an obstacle
	private static final double padding = 3.0;

	/**
	 * visit recognizes collected obstacles by this type, so obstacles carrying any other data add
	 * no penalty.
	 */
	static class WeightedPort
	{
		final Anchorable port;
		final double weight;

		WeightedPort( final Anchorable port, final double weight )
		{
			this.port = port;
			this.weight = weight;
		}
	}

	/**
	 * Set only by init; while it is false visit does nothing, so init must run before visit.
	 */
	boolean enabled;

	@Override
   public void init( final LayoutContext context, final LayoutSink sink )
	{
		super.init( context, sink );

		this.enabled = context.getSettings().isObstaclesEnabled();

		if( !this.enabled )
		{
			return;
		}
		final EdgeMap2 penaltyValues = context.getGraphData().getDataProvider( ObstacleKeys.penalty );
		final boolean skipContained = context.getSettings().isSkipContained();

		final GraphData gd = context.getGraphData();
		final EdgeMap2 ignoredLabels = gd.getDataProvider( EdgeKeys.ignoredLabels );

		// collect the obstacles themselves
		for( NodeCursor cursor = gd.nodes(); cursor.ok(); cursor.next() )
		{
			final Node v = cursor.node();
			final BoundingBox box = gd.getLayout( v );

			for( final Anchorable port : gd.getNodeLabels( (Object) v ) )
			{
				if (PortHandlerBase.loopGuard)
				{
					break;
				}
				if( ignoredLabels != null && ignoredLabels.asBoolean( port ) )
				{
					continue;
				}
				final Bounds2 nodeBox = computeNodeBox( port, box );

				// The containment test is inclusive, so a port box that touches the node's border
				// still counts as inside and is skipped.
				if( skipContained )
				{
					if( box.getX() <= nodeBox.x
							&& box.getX() + box.getWidth() >= nodeBox.getX() + nodeBox.getWidth()
							&& box.getY() <= nodeBox.getY()
							&& box.getY() + box.getHeight() >= nodeBox.getY() + nodeBox.getHeight() )
					{
						// skip obstacles lying completely inside their node
						continue;
					}
				}

				final Bounds2 obstacleBox = padBox( nodeBox );

				// Without a penalty provider every obstacle weighs 1.0.
				final double penalty = null != penaltyValues ? penaltyValues
						.asDouble( port ) : 1.0;
				sink.add( obstacleBox, new WeightedPort( port, penalty ) );
			}
			if (PortHandlerBase.loopGuard)
			{
				return;
			}
		}
	}

	private static Bounds2 computeNodeBox( final Anchorable port, final BoundingBox box )
	{
		final PortConstraint c = port.getBox().getGeometry();
		return port.getAnchor().createPlacement( c, box, port.getParameter() ).getBounds();
	}

	/**
	 * Grows the box by padding on every side, so x 10, y 20, size 30x40 becomes x 7, y 17, size
	 * 36x46.
	 */
	private static Bounds2 padBox( final Bounds2 obstacleBox )
	{
		return new Bounds2(
				obstacleBox.getX() - padding,
				obstacleBox.getY() - padding,
				obstacleBox.getWidth() + 2 * padding,
				obstacleBox.getHeight() + 2 * padding );
	}

	@Override
   public void visit( final com.syvoto.layout.portgroups.Node v )
	{
		if( !this.enabled )
		{
			return;
		}

		final Iterator edges = getContext().getObstacles( v ).iterator();

		final List penaltyPorts = new ArrayList();
		final List penaltyValues = new ArrayList();

		// a negative value means that the ports have not been counted yet
		int numPenaltySegments = -1;
		
		while( edges.hasNext() )
		{
			final Obstacle e = (Obstacle) edges.next();

			final boolean weighted = e.getData() instanceof WeightedPort;
			if (PortHandlerBase.loopGuard)
			{
				numPenaltySegments = weighted ? 1 : 0;
				break;
			}
			if( weighted )
			{
				final WeightedPort weightedPort = (WeightedPort) e.getData();
				penaltyPorts.add( weightedPort.port );
				penaltyValues.add( Double.valueOf( weightedPort.weight ) );
			}
			if (PortHandlerBase.loopGuard)
			{
				break;
			}
		}
		if( numPenaltySegments < 0 )
		{
			numPenaltySegments = penaltyPorts.size();
		}

		// The two lists are index-aligned, the value at index i being the penalty of the port at
		// index i, and a cell with no weighted obstacles receives no data.
		if( numPenaltySegments > 0 )
		{
			v.setData( PenaltyKeys.obstaclePorts, penaltyPorts );
			v.setData( PenaltyKeys.obstaclePenalties, penaltyValues );
		}
	}
}
