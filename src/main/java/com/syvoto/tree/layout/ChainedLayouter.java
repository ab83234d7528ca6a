/*
 * Uses the first layouter for visitNode and createContext, while its callback hands grouped edges
 * to the second. placeNodes inserts one new intermediate node per run of root edges in the same
 * edge group and assigns it the second layouter. finish removes those nodes again and reconnects
 * their edges to the root. Each reconnected path is prefixed with the route through the removed
 * node.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Node;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Position;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;

/**
 * Applies two layouters after another.
 */
public class ChainedLayouter implements EdgeRouter {
	private final EdgeRouter first, second;

	public ChainedLayouter(EdgeRouter first, EdgeRouter second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public void visitNode(Node n, GenericMap subMap) {
		first.visitNode(n, subMap);
	}

	@Override
	public RoutingStrategy.RoutingResult createContext(EdgeMap2 portMap,
			EdgeMap2 nodeMap, GraphData graph, Node n, PortSide side) {
		return first.createContext(portMap, nodeMap, graph, n, side);
	}

	@Override
	public PathVisitor createCallback(RoutingStrategy instance,
			GraphData graph, Node root) {
		return new ChainedLayoutPass(instance, graph, root, this);
	}

	/**
	 * Package-private so the nested pass can read the second layouter.
	 */
	final EdgeRouter getSecond() {
		return second;
	}

	private static class ChainedLayoutPass implements PathVisitor {
		private final RoutingStrategy context;

		private final GraphData graph;

		private final Node root;

		private final ChainedLayouter owner;

		public ChainedLayoutPass(RoutingStrategy instance, GraphData graph, Node root,
				ChainedLayouter owner) {
			this.context = instance;
			this.graph = graph;
			this.root = root;
			this.owner = owner;
		}

		/**
		 * Only consecutive edges with an equal, non-null group share a node. Groups A, A, B, A
		 * give three nodes, and every null-group edge gets its own.
		 */
		@Override
		public void placeNodes(GenericMap subMap, GenericMap idMap,
				GenericMap baryMap) {
			if (root.outDegree() > 0) {
				EdgeMap2 groupMap = graph
						.getDataProvider(GraphKeys.EDGE_GROUP_KEY);
				EdgeList list = EdgeLookup.collectEdges(root, groupMap);
				Object tmp = null;
				Node group = null;
				EdgeCursor it = list.cursor();
				while (it.ok()) {
					Edge e = it.edge();
					Object id = EdgeLookup.groupOf(e, groupMap);
					if (id == null || !id.equals(tmp)) {
						tmp = id;

						group = graph.createNode();
						// The new root edge takes the source point and port constraint of the
						// first edge in its run.
						Edge x = graph.createEdge(root, group);
						graph.setSourcePoint(x, graph.getSourcePoint(e));

						context.getEdgeConstraints().set(x, PortLocation
								.sourceLocation(graph, e));
						graph.setSizeFromDimension(group, new PortConstraint(1, 1));

						subMap.set(group, owner.getSecond());
						idMap.set(group, new EdgeLookup(
								PortDistribution.NONE, 0.5));
					}
					// The edge is re-sourced at the group node and appended after its last out
					// edge, keeping its place in the target's in-edge list.
					graph.changeEdge(e, group, e
							.target());
					graph.setSourcePoint(e, Point.ORIGIN);
					it.next();
				}
			}
		}

		@Override
		public void finish() {
			Node parent = root;
			// Successors are copied first because the loop removes nodes from the graph.
			NodeCursor out = new NodeStack(root.successors()).cursor();
			while (out.ok()) {
				Node c = out.node();
				Edge inEdge = c.firstInEdge();
				// The in-edge's source point and path, extended by the intermediate node's centre,
				// become the prefix for each moved edge.
				Point ax = graph.getSourcePoint(inEdge);

				CoordinateList org = graph.getFullPathSet(inEdge);
				org.add(graph.getCenter(c));

				// next is read before changeEdge, which moves e into the parent's edge list.
				Edge next = c.firstOutEdge();
				while (next != null) {
					Edge e = next;
					next = next.nextOutEdge();
					graph.changeEdge(e, parent,
							e.target());
					graph.setSourcePoint(e, ax);
					
					// A fresh copy per edge keeps the moved edges from sharing one prefix list.
					CoordinateList ctn = new CoordinateList(org);
					ctn.addAll(graph.getFullPathSet(e));

					graph.setPathFromSet(e, ctn);
				}
				graph.removeNode(c);

				out.next();
			}
		}

	}

}
