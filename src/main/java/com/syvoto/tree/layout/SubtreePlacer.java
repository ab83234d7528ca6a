/*
 * Hook through which a caller overrides how a subtree is placed relative to its root: the edge
 * that leads to a node's parent, an extra offset for a node and, for selected nodes, the bounds
 * of the subtree. mergeParallelEdges hides all but one edge between each pair of nodes so that a
 * multigraph tree becomes a simple tree.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.HashMap;
import java.util.Set;

public interface SubtreePlacer {
	/** Returns the edge that connects node to its parent, or null for a root. */
	Edge getParentEdge(Node node);

	/** Offset added to the position of node within its parent's subtree. */
	Point getOffset(Node node);

	/** Tells whether computeBounds supplies the bounds of the subtree at node. */
	boolean providesBounds(Node node);

	Bounds2 computeBounds(GraphData graph, Node node, Node backboneNode,
			RoutingStrategy.RoutingResult route, boolean labels, boolean bends, Set<?> nodes,
			EdgeMap2 results);

	/**
	 * Hides, through buffer, every edge that joins the same two nodes as an earlier edge, in
	 * either direction; self-loops are hidden too. When partition is given, both ends of every
	 * kept edge that had parallel edges are marked true in it.
	 */
	static void mergeParallelEdges(GraphData graph, ElementBuffer buffer, DataMap partition) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			HashMap<Node, Edge> kept = new HashMap<Node, Edge>();
			// the edge list is copied first because hiding edits it
			for (EdgeCursor ec = new EdgeList(n.edges()).cursor(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				if (!graph.contains(e)) {
					continue;
				}
				if (e.isSelfLoop()) {
					buffer.add(e);
					continue;
				}
				Node other = e.opposite(n);
				Edge first = kept.get(other);
				if (first == null) {
					kept.put(other, e);
				} else {
					buffer.add(e);
					if (partition != null) {
						partition.setBool(first.source(), true);
						partition.setBool(first.target(), true);
					}
				}
			}
		}
	}
}
