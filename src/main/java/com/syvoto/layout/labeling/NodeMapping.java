/*
 * Mirrors the environment's route order as a separate graph. build creates one copy node per dummy
 * node, then one copy edge per edge of each dummy node, pointing at the copy node of the dummy
 * that owns the edge's redirect. Two pairs of maps link the two graphs in both directions, one
 * pair for nodes and one for edges, and the lookup methods read them. The mappings are filled only
 * by build, and reset disposes the maps without recreating them.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a copy graph with one node per dummy node of the environment's route
 * order and keeps the mappings between the dummy nodes, the copy nodes and the
 * edges of both graphs. The copy graph is built by {@link #build()}.
 */
class NodeMapping {
	/*
	 * The environment the mapping is computed for.
	 */
	protected LabelEnvironment environment;
	/*
	 * The graph of the environment.
	 */
	protected NodeComparator originalGraph;
	/*
	 * The copy graph.
	 */
	protected NodeComparator copyGraph;
	/*
	 * The node ordering of the environment.
	 */
	protected NodeOrdering ordering;
	/*
	 * Mapping information for the copy graph.
	 */
	private EdgeMap copyToOriginal;
	/**
	 * Original edge to copy edge; written together with copyToOriginal by mapEdge.
	 */
	private EdgeMap originalToCopy;
	/**
	 * Dummy node to copy node; a HashMap, so lookups follow DummyNode's equals and hashCode.
	 */
	private Map<Object, Object> nodeMap;
	/**
	 * Copy node to dummy node, the reverse of nodeMap.
	 */
	private DataMap dataMap;

	/**
	 * Creates a NodeMapping for edges of the given graph.
	 * @param graph
	 *            the graph the mapping is computed for.
	 */
	public NodeMapping(LabelEnvironment graph) {
		this.environment = graph;
		originalGraph = this.environment.getGraph();
		ordering = this.environment.getOrdering();
		copyGraph = new NodeComparator();
		copyToOriginal = copyGraph.createEdgeMap();
		originalToCopy = com.syvoto.geom.LabelMapFactory
				.newEdgeMap();
		nodeMap = new HashMap<>();
		dataMap = copyGraph.createNodeMap();
	}

	/**
	 * Frees internal data structures and clears the copy graph built by
	 * {@link #build()}.
	 */
	public void reset() {
		// The maps are disposed here, and the constructor is the only place that creates them.
		copyGraph.disposeEdgeMap(copyToOriginal);
		originalGraph.disposeEdgeMap(originalToCopy);
		nodeMap.clear();
		copyGraph.disposeNodeMap(dataMap);
		copyGraph.clear();
	}

	/**
	 * Returns the original edge that has been mapped to the given copy edge.
	 * @return the original edge that has been mapped to the given copy edge.
	 * @param e
	 *            the copy edge.
	 */
	public Edge originalOf(Edge e) {
		return (Edge) copyToOriginal.get(e);
	}

	/**
	 * Returns the copy edge that the original edge has been mapped to.
	 * @param e
	 *            the original edge.
	 * @return the copy edge that the original edge has been mapped to.
	 */
	public Edge copyOf(Edge e) {
		return (Edge) originalToCopy.get(e);
	}

	/**
	 * Returns the copy node of the given dummy node.
	 * @return the copy node of the given dummy node.
	 * @param dummy
	 *            the dummy node.
	 */
	public Node nodeOf(DummyNode dummy) {
		return (Node) nodeMap.get(dummy);
	}

	/**
	 * Returns the dummy node that the given copy node represents.
	 * @return the dummy node of the given copy node.
	 * @param node
	 *            the copy node.
	 */
	public DummyNode dummyOf(Node node) {
		return (DummyNode) dataMap.get(node);
	}

	/**
	 * Inserts a mapping for one edge.
	 * @param original
	 *            the original edge.
	 * @param copy
	 *            the copy edge that the original edge is mapped to.
	 */
	protected void mapEdge(Edge original, Edge copy) {
		// Both directions are written together so that originalOf and copyOf stay inverse for the
		// pair.
		copyToOriginal.set(copy, original);
		originalToCopy.set(original, copy);
	}

	/**
	 * Inserts a mapping for one node.
	 * @param original
	 *            the dummy node to be mapped.
	 * @param copy
	 *            the copy node that the dummy node is mapped to.
	 */
	protected void mapNode(DummyNode original, Node copy) {
		nodeMap.put(original, copy);
		dataMap.set(copy, original);
	}

	/**
	 * Clears the copy graph, lets the environment apply its face mapper, then
	 * creates one copy node per dummy node of the route order and one copy
	 * edge per edge of each dummy node.
	 */
	public void build() {
		boolean LB = LabelLayoutGraph.enabled;

		// clear the results of a previous call
		this.copyGraph.clear();
		nodeMap.clear();

		// applyFaceMapper runs before getRouteOrder is called, and both passes read the route
		// order after it.
		this.environment.applyFaceMapper();
		EdgeRouteCursor dummyNodes = this.environment.getRouteOrder();
		// First pass: every dummy node gets its copy node before any edge is created, because the
		// second pass needs the copy node of the opposite dummy, which may come later in the
		// order.
		while (dummyNodes.ok()) {
			final DummyNode dummy = dummyNodes.current();
			final Node sourceNode = copyGraph.createNode();
			mapNode(dummy, sourceNode);
			dummyNodes.next();
			if (LB)
				break;
		}

		dummyNodes = this.environment.getRouteOrder();
		while (dummyNodes.ok()) {
			final DummyNode dummy = dummyNodes.current();
			Node sourceNode = nodeOf(dummy);
			EdgeCursor edges = dummy.edges();
			while (edges.ok()) {
				Edge edge = edges.edge();
				// The opposite end is found through the redirect: the dummy that owns the redirect
				// edge is the other endpoint, and it must be in the route order for nodeOf to
				// return its copy node.
				Edge single = this.environment.getRedirect(edge);
				DummyNode oppositeDummy = this.environment.getPathOf(single);
				Node oppositeNode = nodeOf(oppositeDummy);
				Edge sourceEdge = copyGraph.createEdge(sourceNode, oppositeNode);
				// The original edge, not its redirect, is the one mapped to the new copy edge.
				mapEdge(edge, sourceEdge);
				edges.next();
				if (LB)
					break;
			}
			dummyNodes.next();
			if (LB)
				break;
		}
	}
}
