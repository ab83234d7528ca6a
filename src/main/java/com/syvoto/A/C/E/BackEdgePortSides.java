/*
 * For every edge whose layers run against the direction given by the sign of its weight, builds a
 * port-side path for each end that is not skipped and hands it to the callback, with the edge and
 * a flag that is true for the source end. The public method first records the layer index of every
 * node from the context. Each edge then goes through the direction test, and each of its ends goes
 * through the skip test, before a path is built. Building a path may also write a point computed
 * from a candidate into the graph for that end.
 */
package com.syvoto.A.C.E;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layering.simplex.LayerContext;
import com.syvoto.layering.simplex.LayoutContext;
import com.syvoto.layering.simplex.LayoutKeys;
import com.syvoto.layering.simplex.NodeType;
import com.syvoto.layering.simplex.PortSideInfo;
import com.syvoto.layering.simplex.SideCallback;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutParams;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortNodeStore;
import com.syvoto.layout.core.PortSide2;
import com.syvoto.layout.core.PortSide3;

import java.util.Collection;

/**
 * Assigns port sides to the edges whose direction, given by the sign of their weight,
 * runs against the order of the layers.
 */
class BackEdgePortSides
{
	/**
	 * Assigns the source and target sides of these edges where the side of an end is not skipped.
	 */
	static final void A(GraphData graph, LayoutContext context, LayerContext layerContext, SideCallback callback, byte sourceDP, int targetDP)
	{
		// Maps each node to the position of its layer in the context, because the direction test
		// below compares these indices.
		DataMap nodeIndex = LabelMapFactory.newNodeMap();
		for (int i = 0; i < context.getLayerCount(); i++)
		{
			for (NodeCursor nc = context.getLayer(i).getKind().cursor(); nc.ok(); nc.next())
			{
				nodeIndex.setInt(nc.node(), i);
			}
		}

		// Weights may be absent; then every edge counts as weight 1, so its direction is the layer
		// order itself.
		EdgeMap2 weights = graph.getDataProvider(LayoutKeys.EDGE_DIRECTION_KEY);
		for (EdgeCursor e = graph.edges(); e.ok(); e.next())
		{
			Edge ee = e.edge();
			if (A(ee, nodeIndex, layerContext, weights))
			{
				final PortSideInfo edgeData = layerContext.getEdgeInfo(ee);
				final double dw = weights == null ? 1 : weights.asDouble(ee);
				// The target end is handled before the source end, and each end reaches the
				// callback only when the skip test returns false.
				if(!A(edgeData, true))
				{
					PortLocation targetPath = A(edgeData, true, graph, ee, sourceDP, targetDP, dw);
					callback.setEndPath(ee, false, targetPath);
				}
				if(!A(edgeData, false))
				{
					PortLocation sourcePath = A(edgeData, false, graph, ee, sourceDP, targetDP, dw);
					callback.setEndPath(ee, true, sourcePath);
				}
			}
		}
	}

	/**
	 * Creates the path for the given end of the edge. Its side is south or north,
	 * depending on the end and on the sign of the weight.
	 */
	private static PortLocation A(final PortSideInfo edgeData, boolean updateTarget, GraphData graph, Edge ee, byte sourceDP, int targetDP, double dw)
	{
		// Worked cases: a positive weight gives SOUTH at the target end and NORTH at the source
		// end, and a negative weight swaps both. A weight of 0 never arrives here, because such
		// edges fail the direction test.
		byte side = (byte) (dw > 0 == updateTarget ? PortSide2.SOUTH.getCode() : PortSide2.NORTH.getCode());
		PortLocation source = updateTarget ? edgeData.getTargetPath() : edgeData.getSourcePath();
		if(source == null)
		{
			PortConstraint mainCandidate = B(edgeData, updateTarget);
			if(mainCandidate != null)
			{
				// Coordinates are computed from the candidate only when it reports true, and are
				// handed to the graph through D for the target end and B for the source end; both
				// branches return the same path.
				if (mainCandidate.isFixed())
				{
					double x = mainCandidate.getX(PortNodeStore.fromCode(sourceDP), LayoutParams.fromId(targetDP));
					double y = mainCandidate.getY(PortNodeStore.fromCode(sourceDP), LayoutParams.fromId(targetDP));
					if(updateTarget) 
					{
						graph.setTargetPoint(ee, new Point(x, y));
						return PortLocation.create(PortSide2.ofCode(side), mainCandidate.isFixed());
					}
					else
					{
						graph.setSourcePoint(ee, new Point(x, y));
					}
				}
				return PortLocation.create(PortSide2.ofCode(side), mainCandidate.isFixed());
			}
			else
			{
				return PortLocation.create(PortSide2.ofCode(side), false);
			}
		}
		else
		{
			// An existing path keeps its E() flag and only gets the recomputed side.
			return PortLocation.create(PortSide2.ofCode(side), source.isFixed());
		}
	}

	/**
	 * Returns the first candidate of the given end if its side equals OA.r, else null.
	 */
	private static PortConstraint B(final PortSideInfo edgeData, boolean updateTarget)
	{
		Collection candidates = updateTarget ? edgeData.getTargetCandidates() : edgeData.getSourceCandidates();
		PortConstraint c2 = null;
		if(candidates != null && !candidates.isEmpty())
		{
			// Only the first candidate in iteration order is examined.
			c2 = (PortConstraint) candidates.iterator().next();
		}
		if(c2 != null && c2.getSide().getValue() == PortSide3.ANY.getValue())
		{
			return c2;
		}
		return null;
	}

	/**
	 * True if the given end is skipped: it has a path that is not fixed, several candidates,
	 * or a single candidate whose side differs from OA.r.
	 */
	private static boolean A(final PortSideInfo edgeData, boolean updateTarget)
	{
		PortLocation source = updateTarget ? edgeData.getTargetPath() : edgeData.getSourcePath();
		if(source != null)
		{
			return !source.isFixed();
		}
		else
		{
			Collection candidates = updateTarget ? edgeData.getTargetCandidates() : edgeData.getSourceCandidates();
			if(candidates != null && !candidates.isEmpty())
			{
				// A single candidate skips the end unless its side matches OA.r; two or more
				// candidates always skip it.
				if(candidates.size() == 1)
				{
					return ((PortConstraint) candidates.iterator().next()).getSide().getValue() != PortSide3.ANY.getValue();
				}
				else
				{
					return true;
				}
			}
			else
			{
				// With neither a path nor candidates, the end is free, so it is not skipped.
				return false;
			}
		}
	}

	/**
	 * True if the edge runs against the layer order given by the sign of its weight.
	 * Edges at recursive edge dummies and edges of weight 0 are not considered.
	 */
	private static boolean A(final Edge e, DataMap nodeIndex, LayerContext layerContext, EdgeMap2 weights)
	{
		if((byte) layerContext.getNodeInfo(e.source()).getKind().getValue() == (byte) NodeType.RECURSIVE_EDGE_DUMMY.getValue() ||
			(byte) layerContext.getNodeInfo(e.target()).getKind().getValue() == (byte) NodeType.RECURSIVE_EDGE_DUMMY.getValue())
		{
			return false;
		}
		else
		{
			final double dw = weights == null ? 1 : weights.asDouble(e);
			if(dw == 0)
			{
				return false;
			}
			// Example: weight 2 with e.I() in layer 1 and e.G() in layer 3 gives a diff of -2 and
			// returns true. Ends in the same layer give 0 and never count.
			int diff = nodeIndex.asInt(e.target()) - nodeIndex.asInt(e.source());
			return dw > 0 && diff < 0 ||
				dw < 0 && diff > 0;
		}
	}
}
