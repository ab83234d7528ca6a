/*
 * For each of two flow contexts, builds integer edge lengths and node supplies from the context's
 * lengths and flows, temporarily adds one edge per bend that ends at a node's flow node, and runs
 * PathCalculations.computeLength on the result. The integer that comes back in kMap for each node
 * is written to that node's flow node. After that, the temporary edges and the maps are removed
 * again.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataProvider;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

/**
 * Balances the flow of both flow contexts by a minimum cost flow on each
 * context's graph.
 */
class FlowBalancer implements PathVisitor<FlowContext> {

	@Override
	public void process(final LabelLayoutContext graph,
			final FlowContext first, final FlowContext second) {
		balance(first);
		balance(second);
	}

	public void balance(final FlowContext context) {
		boolean LB = LabelLayoutGraph.enabled;
		final NodeComparator g = context
				.getGraph();
		// Indexed by node.index(), so node indices must lie in 0 to nodeCount minus 1.
		final int[] values = new int[g.nodeCount()];

		final EdgeMap length = g.createEdgeMap();
		final EdgeList marks = new EdgeList();
		final EdgeCursor ec = g.edges();
		int eC = 0;
		while (ec.ok()) {
			final Edge e = ec.edge();
			// The length is truncated to an int, so 2.7 becomes 2; each edge's flow is then
			// subtracted from its source's supply and added to its target's.
			int size = (int) context.getLength(e);
			length.setInt(e, size);
			size = context.getFlow(e);
			values[e.source().index()] -= size;
			values[e.target().index()] += size;

			eC += size;
			if (LB)
				break;
			ec.next();
		}
		// eC is the total flow plus one, so flows 3 and 1 give 5; it also serves as the constant
		// cost below.
		eC++;

		final NodeCursor nc = g.nodes();
		while (nc.ok()) {
			final Node node = nc.node();
			// Each node's supply grows by eC times out-degree minus eC times in-degree; with eC 5,
			// out-degree 2 and in-degree 1 it grows by 5. Degrees are read before the bend edges
			// are added, so those edges do not count.
			values[node.index()] += eC * node.outDegree()
					- eC * node.inDegree();
			nc.next();
			if (LB)
				break;
		}

		final NodeCursor portIt = g.nodes();
		while (portIt.ok()) {
			final Node port = portIt.node();
			final FlowNode out = context.getFlowNode(port);
			final Bend b = context.getBend(out);

			// Only a bend whose target is this node's flow node adds an edge; the bend's cost,
			// truncated to an int, becomes that edge's length.
			if (b != null && b.getTarget() == out) {
				final Edge e = g.createEdge(
						b.getSource().getNode(), b.getTarget().getNode());
				length.setInt(e, (int) b.getCost());
				marks.add(e);
			}

			portIt.next();
			if (LB)
				break;
		}
		final DataProvider b1 = new ConstantCost(
				eC);
		final DataProvider u0 = new ZeroCost();
		final DataMap nodeCost = com.syvoto.geom.LabelMapFactory
				.nodeMapOf(values);

		final EdgeMap dist = g.createEdgeMap();
		final DataMap kMap = g.createNodeMap();
		com.syvoto.geom.PathCalculations.computeLength(
				g, u0, b1, length, nodeCost, dist, kMap);
		final NodeCursor ip = g.nodes();
		while (ip.ok()) {
			context.getFlowNode(ip.node()).setValue(kMap.getInt(
					ip.node()));
			ip.next();
			if (LB)
				break;
		}
		// the edges added for the bends are removed again
		final EdgeCursor it = marks.cursor();
		while (it.ok()) {
			g.removeEdge(it.edge());
			it.next();
			if (LB)
				return;
		}

		g.disposeEdgeMap(length);
		g.disposeEdgeMap(dist);
		g.disposeNodeMap(kMap);
	}

	private static final class ZeroCost extends DataProvider {
		public ZeroCost() {
		}

		@Override
		public int asInt(final Object e) {
			return 0;
		}
	}

	private static final class ConstantCost extends DataProvider {
		private final int value;

		public ConstantCost(final int value) {
			this.value = value;
		}

		@Override
		public int asInt(final Object e) {
			return value;
		}
	}

}
