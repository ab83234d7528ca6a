/*
 * Computes a layering by running one pass for each index i below the count returned from
 * com.syvoto.A.B.r.A, calling rb.A(i) before the pass. Each pass gives every node one more than
 * the highest rank among the nodes reached through e(), visiting nodes in the order from P.B. It
 * then stores the value of vA.A in the result and applies the stored rerank policy. DOWN_SHIFT
 * moves nodes down toward the nodes reached through N(), and TIGHT_TREE also reranks through
 * com.syvoto.A.B.b.A. The largest layer count over all passes is returned, and rb and the node map
 * are released after the last pass.
 */
package com.syvoto.A.C.E;

import java.util.Arrays;

/**
 * Assigns the nodes to layers along a topological order of the graph and
 * optionally improves the result according to the policy.
 */
public class KA implements nA, IB
{
	byte V;
    
  public gA D()
  {
		return gA.A(V);
	}

	/**
	 * Only NO_RERANKING, DOWN_SHIFT and TIGHT_TREE are accepted; any other policy throws
	 * IllegalArgumentException and leaves the stored code unchanged.
	 */
	public void A(gA policy)
	{
			if ((byte) policy.A() == (byte) gA.NO_RERANKING.A()
					|| (byte) policy.A() == (byte) gA.DOWN_SHIFT.A()
					|| (byte) policy.A() == (byte) gA.TIGHT_TREE.A()) {
				this.V = (byte) policy.A();
			}
			else {
				throw new IllegalArgumentException("Unknown ranking policy: " + (byte) policy.A());
			}
		}

  /**
	 * Calculates the layering for the given graph and stores it in <code>layers</code>.
	 */
  @Override
  public int A(com.syvoto.A.C.xA graph, com.syvoto.A.B.JA layers, com.syvoto.A.B.GB ranks)
  {
    // When graph.U() is true, nothing is computed and 0 layers are reported.
    if(graph.U()) 
    {
      return 0;
    }
		com.syvoto.A.B.JA portPositions = graph.Q();
		int InitialLayerCount = 0;
		int maxLayerCount = 0;
		InitialLayerCount = com.syvoto.A.B.r.A(graph, portPositions);
		com.syvoto.A.B.pA rb = new com.syvoto.A.B.pA(graph, portPositions);
		for(int i = 0; i < InitialLayerCount; i++)
		{
			rb.A(Integer.valueOf(i));

			int layerCount = A(graph, layers);

			A((com.syvoto.A.B.EB) graph, layers, ranks);

			switch (gA.A(V)) {
				case NO_RERANKING:
					break;
				case DOWN_SHIFT:
					A(graph, layers, layerCount);
					break;
				case TIGHT_TREE:
					A(graph, layers, layerCount);
					layerCount = B(graph, layers);
					break;
			}

			maxLayerCount = Math.max(maxLayerCount, layerCount);
		}
		// Releases rb and then the node map, only after the last pass has finished.
		rb.H();
		graph.A(portPositions);
		return maxLayerCount;
	}

	/** Returns the number of layers. */
	int A(com.syvoto.A.B.EB graph, com.syvoto.A.B.JA ranks)
	{
		com.syvoto.A.B.YA stack = com.syvoto.A.B.P.B(graph);
		stack.J();
		
		for (com.syvoto.A.B.JB nc = stack.Z(); nc.C(); nc.B())
		{
			final com.syvoto.A.B.$B n = nc.L();
			
			// Every rank starts at -1, so a node with no nodes reached through e() gets rank 0.
			ranks.A(n, -1);
		}
		
		int nRanks = 0;
		
		// Ranks are assigned in one sweep in the stack's order, so the nodes reached through e()
		// must already be ranked. Example: if those nodes have ranks 0 and 2, this node gets 3.
		for (com.syvoto.A.B.JB nc = stack.Z(); nc.C(); nc.B())
		{
			final com.syvoto.A.B.$B n = nc.L();

			int curLayer = -1;
			
			for (com.syvoto.A.B.JB pc = n.e(); pc.C(); pc.B())
			{
				final com.syvoto.A.B.$B pred = pc.L();
				
				curLayer = Math.max(curLayer, ranks.A(pred));
			}
			
			ranks.A(n, curLayer + 1);
			
			nRanks = Math.max(nRanks, curLayer + 1);
		}
		// nRanks is the highest rank, so the count is one more; it is 1 even for a graph without
		// nodes.
		return nRanks + 1;
	}

	private void A(com.syvoto.A.B.EB graph, com.syvoto.A.B.JA ranks, com.syvoto.A.B.GB result)
	{
		result.A(vA.A(graph, ranks));
	}

	/**
	 * Maximize compactness of 'ranks' by shifting nodes down as long as possible.
	 * @param graph the graph whose nodes are to be layered
	 * @param ranks a valid assignment of the nodes to layers
	 * @param rankCount number of layers
	 */
  private void A(com.syvoto.A.B.EB graph, com.syvoto.A.B.JA ranks, int rankCount)
  {
    // Determine nodes on ranks
    final com.syvoto.A.B.eA[] nodesByRank = new com.syvoto.A.B.eA[rankCount+1];
    // Buckets cover ranks 0 to rankCount, and every node rank must lie in this range or the
    // indexing below fails.
    for (int i = 0; i <= rankCount; i++)
		{
      nodesByRank[i] = new com.syvoto.A.B.eA();
		}
    for (com.syvoto.A.B.JB nc2 = graph.V(); nc2.C(); nc2.B())
		{
      com.syvoto.A.B.$B v2 = nc2.L();
      nodesByRank[ranks.A(v2)].D(v2);
    }
    // Go bottom to top through the levels
    for (int k = rankCount - 1; k >= 0; k--)
		{
      // Try to move all nodes down as far as possible
      for(com.syvoto.A.B.Q l2 = nodesByRank[k].P(); l2.C(); l2.B())
			{
        // Buckets are filled only once. A moved node lands on a rank above k that was already
        // visited, so it is never moved twice.
        final com.syvoto.A.B.$B v3 = (com.syvoto.A.B.$B) l2.D();
				// Nodes with an M() of 0 stay where they are; for them, min would otherwise keep
				// its start value rankCount.
				if (v3.M() == 0)
				{
					continue;
				}
        // Get the lowest rank of the nodes reached through N()
        int min = rankCount;
        for (com.syvoto.A.B.JB pc = v3.N(); pc.C(); pc.B())
				{
          min = Math.min(min, ranks.A(pc.L()));
        }
				
        // The node already sits directly above the closest reached node, so there is no room to
        // move.
        if (min <= ranks.A(v3) + 1)
				{
					continue;
				}
				
				// A node moves only when M() is not below d(). Example: rank 2, with reached nodes
				// at ranks 5 and 7, gives the new rank 4.
				if (v3.M() < v3.d())
				{
					continue;
				}

	      // Move 'v3' directly above the closest of these nodes
        ranks.A(v3, min - 1);
      }
    }
  }

	private int B(com.syvoto.A.B.EB graph, com.syvoto.A.B.JA ranks)
	{
		// Current ranks, indexed by the node index f(); the call below changes them in place, and
		// they are copied back afterwards.
		int[] mates = new int[graph.E()];
		for (com.syvoto.A.B.JB nc = graph.V(); nc.C(); nc.B())
		{
			com.syvoto.A.B.$B child = nc.L();
			mates[child.f()] = ranks.A(child);
		}
		// One entry per J() item, all set to 1.
		int[] orders = new int[graph.J()];
		Arrays.fill(orders, 1);

		int cost = com.syvoto.A.B.b.A(graph, mates, orders, Long.MAX_VALUE);

		for (com.syvoto.A.B.JB nc = graph.V(); nc.C(); nc.B())
		{
			com.syvoto.A.B.$B child = nc.L();
			ranks.A(child, mates[child.f()]);
		}
		// This return value becomes the layer count of a TIGHT_TREE pass.
		return cost;
	}

	@Override
	public void A(com.syvoto.A.C.xA core,s context, v layerContext)
	{
		new BA(this).A(core,context,layerContext);
	}
}
