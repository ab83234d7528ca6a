/*
 * For every edge whose layers run against the direction given by the sign of its weight, builds a
 * port-side path for each end that is not skipped and hands it to the callback, with the edge and
 * a flag that is true for the target end. The public method first records the layer index of every
 * node from the context. Each edge then goes through the direction test, and each of its ends goes
 * through the skip test, before a path is built. Building a path may also write a point computed
 * from a candidate into the graph for that end.
 */
package com.syvoto.A.C.E;

import com.syvoto.A.B.NB;

import java.util.Collection;

/**
 * Assigns port sides to the edges whose direction, given by the sign of their weight,
 * runs against the order of the layers.
 */
class J
{
	/**
	 * Assigns the source and target sides of these edges where the side of an end is not skipped.
	 */
	static final void A(com.syvoto.A.C.xA graph, s context, v layerContext, Z callback, byte sourceDP, int targetDP)
	{
		// Maps each node to the position of its layer in the context, because the direction test
		// below compares these indices.
		com.syvoto.A.B.JA nodeIndex = com.syvoto.A.B.a.B();
		for (int i = 0; i < context.B(); i++)
		{
			for (com.syvoto.A.B.JB nc = context.A(i).D().Z(); nc.C(); nc.B())
			{
				nodeIndex.A(nc.L(), i);
			}
		}

		// Weights may be absent; then every edge counts as weight 1, so its direction is the layer
		// order itself.
		com.syvoto.A.B.e weights = graph.C(V.ə);
		for (com.syvoto.A.B.GA e = graph.___2(); e.C(); e.B())
		{
			com.syvoto.A.B.FA ee = e.K();
			if (A(ee, nodeIndex, layerContext, weights))
			{
				final LB edgeData = layerContext.A(ee);
				final double dw = weights == null ? 1 : weights.C(ee);
				// The target end is handled before the source end, and each end reaches the
				// callback only when the skip test returns false.
				if(!A(edgeData, true))
				{
					com.syvoto.A.C.z targetPath = A(edgeData, true, graph, ee, sourceDP, targetDP, dw);
					callback.A(ee, true, targetPath);
				}
				if(!A(edgeData, false))
				{
					com.syvoto.A.C.z sourcePath = A(edgeData, false, graph, ee, sourceDP, targetDP, dw);
					callback.A(ee, false, sourcePath);
				}
			}
		}
	}

	/**
	 * Creates the path for the given end of the edge. Its side is south or north,
	 * depending on the end and on the sign of the weight.
	 */
	private static com.syvoto.A.C.z A(final LB edgeData, boolean updateTarget, com.syvoto.A.C.xA graph, com.syvoto.A.B.FA ee, byte sourceDP, int targetDP, double dw)
	{
		// Worked cases: a positive weight gives SOUTH at the target end and NORTH at the source
		// end, and a negative weight swaps both. A weight of 0 never arrives here, because such
		// edges fail the direction test.
		byte side = (byte) (dw > 0 == updateTarget ? com.syvoto.A.C.FA.SOUTH.A() : com.syvoto.A.C.FA.NORTH.A());
		com.syvoto.A.C.z source = updateTarget ? edgeData.D() : edgeData.L();
		if(source == null)
		{
			com.syvoto.A.C.M mainCandidate = B(edgeData, updateTarget);
			if(mainCandidate != null)
			{
				// Coordinates are computed from the candidate only when it reports true, and are
				// handed to the graph through D for the target end and B for the source end; both
				// branches return the same path.
				if (mainCandidate.A())
				{
					double x = mainCandidate.B(com.syvoto.A.C.x.A(sourceDP), com.syvoto.A.C.tA.T(targetDP));
					double y = mainCandidate.A(com.syvoto.A.C.x.A(sourceDP), com.syvoto.A.C.tA.T(targetDP));
					if(updateTarget) 
					{
						graph.D(ee, new NB(x, y));
						return com.syvoto.A.C.z.A(com.syvoto.A.C.FA.A(side), mainCandidate.A());
					}
					else
					{
						graph.B(ee, new NB(x, y));
					}
				}
				return com.syvoto.A.C.z.A(com.syvoto.A.C.FA.A(side), mainCandidate.A());
			}
			else
			{
				return com.syvoto.A.C.z.A(com.syvoto.A.C.FA.A(side), false);
			}
		}
		else
		{
			// An existing path keeps its E() flag and only gets the recomputed side.
			return com.syvoto.A.C.z.A(com.syvoto.A.C.FA.A(side), source.E());
		}
	}

	/**
	 * Returns the first candidate of the given end if its side equals OA.r, else null.
	 */
	private static com.syvoto.A.C.M B(final LB edgeData, boolean updateTarget)
	{
		Collection candidates = updateTarget ? edgeData.A() : edgeData.C();
		com.syvoto.A.C.M c2 = null;
		if(candidates != null && !candidates.isEmpty())
		{
			// Only the first candidate in iteration order is examined.
			c2 = (com.syvoto.A.C.M) candidates.iterator().next();
		}
		if(c2 != null && c2.E().P() == com.syvoto.A.C.OA.r.P())
		{
			return c2;
		}
		return null;
	}

	/**
	 * True if the given end is skipped: it has a path that is not fixed, several candidates,
	 * or a single candidate whose side differs from OA.r.
	 */
	private static boolean A(final LB edgeData, boolean updateTarget)
	{
		com.syvoto.A.C.z source = updateTarget ? edgeData.D() : edgeData.L();
		if(source != null)
		{
			return !source.G();
		}
		else
		{
			Collection candidates = updateTarget ? edgeData.A() : edgeData.C();
			if(candidates != null && !candidates.isEmpty())
			{
				// A single candidate skips the end unless its side matches OA.r; two or more
				// candidates always skip it.
				if(candidates.size() == 1)
				{
					return ((com.syvoto.A.C.M) candidates.iterator().next()).E().P() != com.syvoto.A.C.OA.r.P();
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
	private static boolean A(final com.syvoto.A.B.FA e, com.syvoto.A.B.JA nodeIndex, v layerContext, com.syvoto.A.B.e weights)
	{
		if((byte) layerContext.A(e.G()).D().A() == (byte) _A.RECURSIVE_EDGE_DUMMY.A() ||
			(byte) layerContext.A(e.I()).D().A() == (byte) _A.RECURSIVE_EDGE_DUMMY.A())
		{
			return false;
		}
		else
		{
			final double dw = weights == null ? 1 : weights.C(e);
			if(dw == 0)
			{
				return false;
			}
			// Example: weight 2 with e.I() in layer 1 and e.G() in layer 3 gives a diff of -2 and
			// returns true. Ends in the same layer give 0 and never count.
			int diff = nodeIndex.A(e.I()) - nodeIndex.A(e.G());
			return dw > 0 && diff < 0 ||
				dw < 0 && diff > 0;
		}
	}
}
