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

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.geom.TopologicalSorting;
import com.syvoto.layering.simplex.EdgeCollector;
import com.syvoto.layering.simplex.LayerContext;
import com.syvoto.layering.simplex.LayerCounter;
import com.syvoto.layering.simplex.LayoutContext;
import com.syvoto.layering.simplex.RerankingMode;
import com.syvoto.layering.simplex.RoutingStage;
import com.syvoto.layering.simplex.StageLayouter;
import com.syvoto.layout.core.GraphData;

import java.util.Arrays;
import java.util.Collections;

/**
 * Assigns the nodes to layers along a topological order of the graph and
 * optionally improves the result according to the policy.
 */
public class KA implements LayerCounter, StageLayouter
{
	byte policy;
    
  public RerankingMode getRerankingPolicy()
  {
		return RerankingMode.fromValue(policy);
	}

	/**
	 * Only NO_RERANKING, DOWN_SHIFT and TIGHT_TREE are accepted; any other policy throws
	 * IllegalArgumentException and leaves the stored code unchanged.
	 */
	public void setRerankingPolicy(RerankingMode policy)
	{
			if ((byte) policy.getValue() == (byte) RerankingMode.NO_RERANKING.getValue()
					|| (byte) policy.getValue() == (byte) RerankingMode.DOWN_SHIFT.getValue()
					|| (byte) policy.getValue() == (byte) RerankingMode.TIGHT_TREE.getValue()) {
				this.policy = (byte) policy.getValue();
			}
			else {
				throw new IllegalArgumentException("Unknown ranking policy: " + (byte) policy.getValue());
			}
		}

  /**
	 * Calculates the layering for the given graph and stores it in <code>layers</code>.
	 */
  @Override
  public int countLayers(GraphData graph, DataMap layers, EdgeList ranks)
  {
    // When graph.U() is true, nothing is computed and 0 layers are reported.
    if(graph.isEmpty()) 
    {
      return 0;
    }
		DataMap componentOf = graph.createNodeMap();
		int componentCount = 0;
		int maxLayerCount = 0;
		componentCount = PortCounter.count(graph, componentOf);
		RouteBuilder rb = new RouteBuilder(graph, componentOf);
		for(int i = 0; i < componentCount; i++)
		{
			rb.add(Integer.valueOf(i));

			int layerCount = A(graph, layers);

			A(graph, layers, ranks);

			switch (RerankingMode.fromValue(policy)) {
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
		rb.finish();
		graph.disposeNodeMap(componentOf);
		return maxLayerCount;
	}

	/** Returns the number of layers. */
	int A(NodeComparator graph, DataMap ranks)
	{
		NodeStack stack = TopologicalSorting.sortNodes(graph);
		Collections.reverse(stack);
		
		for (NodeCursor nc = stack.cursor(); nc.ok(); nc.next())
		{
			final Node n = nc.node();
			
			// Every rank starts at -1, so a node with no nodes reached through e() gets rank 0.
			ranks.setInt(n, -1);
		}
		
		int nRanks = 0;
		
		// Ranks are assigned in one sweep in the stack's order, so the nodes reached through e()
		// must already be ranked. Example: if those nodes have ranks 0 and 2, this node gets 3.
		for (NodeCursor nc = stack.cursor(); nc.ok(); nc.next())
		{
			final Node n = nc.node();

			int curLayer = -1;
			
			for (NodeCursor pc = n.predecessors(); pc.ok(); pc.next())
			{
				final Node pred = pc.node();
				
				curLayer = Math.max(curLayer, ranks.asInt(pred));
			}
			
			ranks.setInt(n, curLayer + 1);
			
			nRanks = Math.max(nRanks, curLayer + 1);
		}
		// nRanks is the highest rank, so the count is one more; it is 1 even for a graph without
		// nodes.
		return nRanks + 1;
	}

	private void A(NodeComparator graph, DataMap ranks, EdgeList result)
	{
		result.addAll(EdgeCollector.collectEdges(graph, ranks));
	}

	/**
	 * Maximize compactness of 'ranks' by shifting nodes down as long as possible.
	 * @param graph the graph whose nodes are to be layered
	 * @param ranks a valid assignment of the nodes to layers
	 * @param rankCount number of layers
	 */
  private void A(NodeComparator graph, DataMap ranks, int rankCount)
  {
    // Determine nodes on ranks
    final CoordinateList[] nodesByRank = new CoordinateList[rankCount+1];
    // Buckets cover ranks 0 to rankCount, and every node rank must lie in this range or the
    // indexing below fails.
    for (int i = 0; i <= rankCount; i++)
		{
      nodesByRank[i] = new CoordinateList();
		}
    for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next())
		{
      Node v2 = nc2.node();
      nodesByRank[ranks.asInt(v2)].addLast(v2);
    }
    // Go bottom to top through the levels
    for (int k = rankCount - 1; k >= 0; k--)
		{
      // Try to move all nodes down as far as possible
      for(CoordinateIterator l2 = nodesByRank[k].cursor(); l2.ok(); l2.next())
			{
        // Buckets are filled only once. A moved node lands on a rank above k that was already
        // visited, so it is never moved twice.
        final Node v3 = (Node) l2.current();
				// Nodes with an M() of 0 stay where they are; for them, min would otherwise keep
				// its start value rankCount.
				if (v3.outDegree() == 0)
				{
					continue;
				}
        // Get the lowest rank of the nodes reached through N()
        int min = rankCount;
        for (NodeCursor pc = v3.successors(); pc.ok(); pc.next())
				{
          min = Math.min(min, ranks.asInt(pc.node()));
        }
				
        // The node already sits directly above the closest reached node, so there is no room to
        // move.
        if (min <= ranks.asInt(v3) + 1)
				{
					continue;
				}
				
				// A node moves only when M() is not below d(). Example: rank 2, with reached nodes
				// at ranks 5 and 7, gives the new rank 4.
				if (v3.outDegree() < v3.inDegree())
				{
					continue;
				}

	      // Move 'v3' directly above the closest of these nodes
        ranks.setInt(v3, min - 1);
      }
    }
  }

	private int B(NodeComparator graph, DataMap ranks)
	{
		// Current ranks, indexed by the node index f(); the call below changes them in place, and
		// they are copied back afterwards.
		int[] mates = new int[graph.nodeCount()];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node child = nc.node();
			mates[child.index()] = ranks.asInt(child);
		}
		// One entry per J() item, all set to 1.
		int[] orders = new int[graph.edgeCount()];
		Arrays.fill(orders, 1);

		int cost = A(graph, mates, orders, Long.MAX_VALUE);

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			Node child = nc.node();
			ranks.setInt(child, mates[child.index()]);
		}
		// This return value becomes the layer count of a TIGHT_TREE pass.
		return cost;
	}

	@Override
	public void route(GraphData core, LayoutContext context, LayerContext layerContext)
	{
		new RoutingStage(this).route(core,context,layerContext);
	}

	/**
	 * Tightens the layering in ranks (indexed by node index) with the network simplex: every edge
	 * spans at least its minimum length from minLengths (indexed by edge index), with the sum of the
	 * spans as small as the time limit allows. Returns the number of layers.
	 */
	private static int A(NodeComparator graph, int[] ranks, int[] minLengths, long timeLimit)
	{
		DataMap rankMap = graph.createNodeMap();
		EdgeMap lengthMap = graph.createEdgeMap();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
		{
			lengthMap.setInt(ec.edge(), minLengths[ec.edge().index()]);
		}
		int count = SimplexSolver.solve(graph, rankMap, lengthMap, null, timeLimit);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			ranks[nc.node().index()] = rankMap.asInt(nc.node());
		}
		graph.disposeEdgeMap(lengthMap);
		graph.disposeNodeMap(rankMap);
		return count;
	}
}
