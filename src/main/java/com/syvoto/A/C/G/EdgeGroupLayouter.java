package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Insets;
import com.syvoto.geom.GraphKey;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.LabelModelHolder;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GroupingDelegate;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.PartitionOrientation;
import com.syvoto.layout.core.LabelSide;
import com.syvoto.layout.core.PortNodeStore;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EdgeGroupLayouter {
	private final RoutingContext context;
	private SpanningTree tree;
	private boolean treeValid;
	private LabelModelHolder bendCacheView;
	private LabelModelHolder lineCacheView;
	private final ElementBuffer elementBuffer;
	private final NodeStack affectedNodes;

	// Maps each node to its parent in the tree.
	private DataMap originalNodeMap;
	// Maps mirror nodes to the node they were created for.
	private DataMap mirrorOrigins;
	private NodeStack addedNodes;
	private DataMap ancestorGroups;
	private EdgeList addedEdges;

	private EdgeMap edgePaths;

	private EdgeMap originalEdges;
	private DataMap copiedSources;
	private DataMap copiedTargets;
	private DataMap mirrorGroups;
	private Set<Object> copiedSourceSet;
	private Set<Object> copiedTargetSet;
	private EdgeList routedEdges;
	private DataMap representatives;
	private EdgeMap2 savedEdgeProvider;
	private EdgeMap2 savedComparatorProvider;
	private static final GraphKey<PartitionOrientation> ORIENTATION_KEY = PartitionOrientation.PARTITION_ORIENTATION_DP_KEY;

	EdgeGroupLayouter(final NodeComparator graph, final RoutingContext context) {
		this.context = context;
		// Create a new tree to work on
		tree = new SpanningTree(graph);
		elementBuffer = new ElementBuffer(graph);
		affectedNodes = collectReachable(tree);
		originalNodeMap = LabelMapFactory.newNodeMap();
		for (final NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
			final Node node = nodes.node();
			originalNodeMap.set(node, tree.getParent(node));
		}

		treeValid = true;
		// Nodes added to the graph
		addedNodes = new NodeStack();
		// Edges added to the graph
		addedEdges = new EdgeList();
		// Mapping from original edges to their paths through the mirror nodes
		edgePaths = LabelMapFactory.newEdgeMap();
		// Mapping from path edges to their original edge
		originalEdges = LabelMapFactory.newEdgeMap();
		// Mapping from tree parents to the mirror nodes created for their children
		mirrorGroups = LabelMapFactory.newNodeMap();
		// Mapping from nodes to their source mirror node
		copiedSources = LabelMapFactory.newNodeMap();
		// Mapping from nodes to their target mirror node
		copiedTargets = LabelMapFactory.newNodeMap();
		// Mapping from mirror nodes to the node they were created for
		mirrorOrigins = LabelMapFactory.newNodeMap();
		// Set of source mirror nodes
		copiedSourceSet = new HashSet<>();
		// Set of target mirror nodes
		copiedTargetSet = new HashSet<>();
		// Tree edges of the processed nodes
		routedEdges = new EdgeList();
		// Mapping from common ancestors to the nodes grouped under them
		ancestorGroups = LabelMapFactory.newNodeMap();
		// Mapping from nodes to their representative nodes
		representatives = LabelMapFactory.newNodeMap();
	}

	public void addNode(final Node node) {
		addedNodes.add(node);
	}

	public void addEdge(final Edge edge) {
		addedEdges.add(edge);
	}

	/**
	 * Gets the tree that is being laid out
	 *
	 * @return The tree that is being laid out
	 */
	public SpanningTree getWorkingGraph() {
		// The rebuild keeps the buffered element state. It is pulled out of the buffer before the
		// old tree is released and put back after the new tree exists.
		if (!treeValid) {
			// Rebuild the tree from the current graph and restore the buffered state
			final NodeStack stack = new NodeStack(elementBuffer.hiddenNodes());
			elementBuffer.flush();
			final NodeComparator graph = tree.getEdgeFactory();
			tree.dispose();
			tree = new SpanningTree(graph);
			elementBuffer.add(stack);
			treeValid = true;
		}
		return tree;
	}

	/**
	 * Returns the mirror nodes for a node or
	 * <code>null</code> if none exist
	 *
	 * @param node
	 *            The node for which to return the mirror nodes
	 * @return [ mirror_node_1, mirror_node_2 ] if mirror nodes exist,
	 *         <code>null</code> otherwise
	 */
	public NodeStack getMirrorNodes(final Node node) {
		final Node c = (Node) copiedSources.get(node);
		final Node d = (Node) copiedTargets.get(node);
		if (c == null && d == null) {
			return null;
		} else {
			final NodeStack stack = new NodeStack();
			if (c != null) {
				stack.add(c);
			}
			if (d != null) {
				stack.add(d);
			}
			return stack;
		}
	}

	/**
	 * Collects the children of a node that are missing from the tree,
	 * together with the mirror nodes grouped under the node.
	 *
	 * @param node
	 *            The node whose children are checked for absence.
	 * @param tree
	 *            The tree to check.
	 * @return The collected nodes.
	 */
	NodeStack collectMissingNodes(final Node node, final SpanningTree tree) {
		final NodeStack missing = new NodeStack();
		for (final NodeCursor cursor = tree.getChildren(node).cursor(); cursor.ok(); cursor.next()) {
			final Node current = cursor.node();
			if (!tree.isGroupNode(current)) {
				missing.add(current);
			}
		}
		final NodeStack stack2 = getMirrorGroup(node);
		if (stack2 != null) {
			missing.addAll(stack2);
		}
		return missing;

	}

	public boolean isCopiedSource(final Node node) {
		return copiedSourceSet.contains(node);
	}
	public boolean isCopiedTarget(final Node node) {
		return copiedTargetSet.contains(node);
	}

	public NodeStack getMirrorGroup(final Node node) {
		return (NodeStack) mirrorGroups.get(node);
	}

	/**
	 * Restores the graph data and removes all edges and nodes that were added
	 * since the creation of this object.
	 *
	 * @param graph
	 *            The graph to apply the changes to.
	 */
	public void applyChanges(final NodeComparator graph) {
		// Layouts are joined and providers restored before the added elements go away. Deleting
		// the path edges first would lose the routes that dispose reads.
		dispose(graph);
		removeAddedEdges(graph);
		removeAddedNodes(graph);
	}

	/**
	 * Removes the added nodes from the graph.
	 *
	 * @param graph
	 *            The graph.
	 */
	private void removeAddedNodes(final NodeComparator graph) {
		for (final NodeCursor nodes = addedNodes.cursor(); nodes.ok(); nodes.next()) {
			graph.removeNode(nodes.node());
		}
	}

	/**
	 * Removes the added edges from the graph.
	 *
	 * @param graph
	 *            The graph.
	 */
	private void removeAddedEdges(final NodeComparator graph) {
		for (final EdgeCursor edges = addedEdges.cursor(); edges.ok(); edges.next()) {
			graph.removeEdge(edges.edge());
		}
	}

	/**
	 * Creates a source and a target mirror node for each given node and routes
	 * the tree edges of these nodes along paths through the mirror nodes.
	 *
	 * @param graph
	 *            The graph.
	 * @param spanningTree
	 *            The tree of the graph.
	 * @param nodes
	 *            The nodes to process.
	 */
	public void routeNodes(final NodeComparator graph, final SpanningTree spanningTree, final NodeStack nodes) {
		final HashSet edgesSeenBoth = new HashSet<>();
		// Replace the edge data provider with one that also serves the data
		// collected for the path edges.
		final EdgeMap map;
		// The saved providers are put back by dispose(EB). Both adapters read the saved provider
		// on every lookup, so it must stay set while they are installed.
		this.savedEdgeProvider = graph.getDataProvider(EdgeKeys.edgeLabelLayout);
		if (this.context != null && this.context.isLabelingEnabled() && this.savedEdgeProvider != null) {
			map = LabelMapFactory.newEdgeMap();
			graph.addDataProvider(EdgeKeys.edgeLabelLayout, new NodeLookupAdapter(this, map));
		} else {
			map = null;
		}
		// Replace the comparator provider with one that also serves the
		// comparators of the mirror nodes
		this.savedComparatorProvider = graph.getDataProvider(RoutingFlags.NODE_COMPARATOR_KEY);
		final HashMap comparatorMap = new HashMap<>();
		if (this.savedComparatorProvider != null) {
			graph.addDataProvider(RoutingFlags.NODE_COMPARATOR_KEY, new MapLookupAdapter(this, comparatorMap));
		}

		if (this.context != null) {
			NodeCursor cr = graph.nodes();
			while (cr.ok()) {
				Node node = cr.node();
				Comparator nodecomparator = this.context.getNodeLabelComparator(node);
				if (nodecomparator != null) {
					node.sortOutEdges(nodecomparator);
				}
				cr.next();
			}
		}

		final DataMap lineCache = getLineCache(graph).getModel();
		final boolean typeCheck = graph instanceof GraphData;
		// Pass over all affected nodes, and produce mirror nodes for them
		NodeCursor affected = nodes.cursor();
		while (affected.ok()) {
			Node rootNode = affected.node();
			// The tree root gets no mirror nodes. The path walks stop at the common ancestor, so
			// the root is never looked up in copiedSources or copiedTargets.
			if (rootNode == spanningTree.root()) {
				affected.next();
				continue;
			}
			// Remember the in and out edges of the node, each edge only once
			for (EdgeCursor edges = spanningTree.getInEdges(rootNode).cursor(); edges.ok(); edges.next()) {
				final Edge edge = edges.edge();
				// edgesSeenBoth keeps an edge that links two processed nodes from being routed
				// twice, once as an in edge and once as an out edge.
				if (edgesSeenBoth.add(edge)) {
					this.routedEdges.add(edge);
				}
			}
			for (EdgeCursor edges = spanningTree.getOutEdges(rootNode).cursor(); edges.ok(); edges.next()) {
				final Edge edge = edges.edge();
				if (edgesSeenBoth.add(edge)) {
					this.routedEdges.add(edge);
				}
			}

			/*
			 * 1) mirrored source node
			 */
			final Node copiedSrc = graph.createNode();
			lineCache.set(copiedSrc, copiedSrc);
			if (typeCheck) {
				((GraphData) graph).setSize(copiedSrc, 1.0, 1.0);
			}
			this.copiedSources.set(rootNode, copiedSrc);
			this.mirrorOrigins.set(copiedSrc, rootNode);
			this.copiedSourceSet.add(copiedSrc);
			this.addNode(copiedSrc);
			// A node without tree in edges still gets an edge into its source mirror node. It
			// comes from the first missing child or grouped mirror node that has no incoming
			// edges, so the mirror node is not left without a predecessor.
			if (spanningTree.getInEdges(rootNode).isEmpty()) {
				for (NodeCursor nodeCursor = collectMissingNodes(rootNode, spanningTree).cursor(); nodeCursor.ok(); nodeCursor.next()) {
					final Node lonelySource = nodeCursor.node();
					if (lonelySource.inDegree() == 0) {
						addEdge(graph.createEdge(copiedSrc, lonelySource));
						break;
					}
				}
			} else {
				if (this.context != null) {
					// Order the edges of the mirror node by the comparators of the predecessors
					Map<Object, Object> lONodePathToComparatorMap = new HashMap<>();
					final EdgeCursor edgeCursor = spanningTree.getInEdges(rootNode).cursor();
					while (edgeCursor.ok()) {
						final Node predecessor2Translate = edgeCursor.edge().source();
						lONodePathToComparatorMap.put(predecessor2Translate, this.context.getNodeLabelComparator(predecessor2Translate));
						edgeCursor.next();
					}
					// The comparator for the source mirror node orders its edges by their
					// predecessors, and edges with the same predecessor by that predecessor's own
					// comparator.
					comparatorMap.put(copiedSrc, new PathComparator(this, lONodePathToComparatorMap));
				}
			}
			/*
			 * 2) mirrored target node
			 */
			final Node copiedTgt = graph.createNode();
			lineCache.set(copiedTgt, copiedTgt);
			if (typeCheck) {
				((GraphData) graph).setSize(copiedTgt, 1.0, 1.0);
			}
			this.copiedTargets.set(rootNode, copiedTgt);
			this.mirrorOrigins.set(copiedTgt, rootNode);
			this.copiedTargetSet.add(copiedTgt);
			this.addNode(copiedTgt);
			// This mirrors the source case: a node without tree out edges sends its target mirror
			// node to the first collected node that has no outgoing edges.
			if (spanningTree.getOutEdges(rootNode).isEmpty()) {
				for (NodeCursor nodeCursor = collectMissingNodes(rootNode, spanningTree).cursor(); nodeCursor.ok(); nodeCursor.next()) {
					final Node lonelyTarget = nodeCursor.node();
					if (lonelyTarget.outDegree() == 0) {
						addEdge(graph.createEdge(lonelyTarget, copiedTgt));
						break;
					}
				}
			}
			/*
			 * 3) edge between the two mirror nodes
			 */
			final Edge mirrorEdge = graph.createEdge(copiedSrc, copiedTgt);
			addEdge(mirrorEdge);
			// Both mirror nodes are grouped under the tree parent, so collectMissingNodes on the
			// parent returns them with its missing children.
			final Node otherNode = spanningTree.getParent(rootNode);
			NodeStack mirroredNodes = (NodeStack) mirrorGroups.get(otherNode);
			if (mirroredNodes == null) {
				mirroredNodes = new NodeStack();
				mirrorGroups.set(otherNode, mirroredNodes);
			}
			mirroredNodes.add(copiedSrc);
			mirroredNodes.add(copiedTgt);
			affected.next();
		}
		final EdgeMap bendMap = LabelMapFactory.newEdgeMap();
		// Compute the paths from the source to the target of each edge through the mirror nodes
		final EdgeCursor edgeCursor = this.routedEdges.cursor();
		while (edgeCursor.ok()) {
			Edge cEdge = edgeCursor.edge();
			final Node source = cEdge.source();
			final Node target = cEdge.target();
			final Node ancestor = spanningTree.commonGroup(source, target);
			EdgeList path = new EdgeList();
			// First part of the path from the source up to the common ancestor
			Node other = spanningTree.getParent(source);
			Node lastInner = source;
			Edge edge;
			while (other != ancestor) {
				final Node mirrorNode = (Node) this.copiedTargets.get(other);
				// An existing edge to the mirror node is reused, so paths that share part of the
				// tree share their edges. addEdge is called only for new edges, so applyChanges
				// removes each edge once.
				edge = lastInner.getEdgeTo(mirrorNode);
				if (edge == null) {
					edge = graph.createEdge(lastInner, mirrorNode);
					addEdge(edge);
				}
				path.add(edge);
				// Only the first original edge routed through a shared path edge is recorded.
				// Later edges that reuse it keep the first mapping, so getOriginalEdge returns the
				// earliest owner.
				if (originalEdges.get(edge) == null) {
					originalEdges.set(edge, cEdge);
				}
				lastInner = edge.target();
				other = spanningTree.getParent(other);
			}
			// splitPos marks where the upward half ends. For example, if the source is two levels
			// below the ancestor, path holds 2 edges and every downward edge and the connecting
			// edge go in at index 2.
			int splitPos = path.size();
			// Second part from the common ancestor down to the target
			other = spanningTree.getParent(target);
			Node firstInner = target;
			while (other != ancestor) {
				final Node mirrorNode = (Node) this.copiedSources.get(other);
				edge = firstInner.getEdgeFrom(mirrorNode);
				if (edge == null) {
					edge = graph.createEdge(mirrorNode, firstInner);
					addEdge(edge);
				}
				// Edges of the downward half are inserted at the split position, not appended, so
				// the finished path runs from source to target. The walk goes from the target
				// upward, so each new edge belongs in front of the ones found before it.
				path.add(splitPos, edge);
				if (originalEdges.get(edge) == null) {
					originalEdges.set(edge, cEdge);
				}
				firstInner = edge.source();
				other = spanningTree.getParent(other);
			}
			// Connect both parts
			edge = firstInner.getEdgeFrom(lastInner);
			if (edge == null) {
				edge = graph.createEdge(lastInner, firstInner);
				addEdge(edge);
			}
			path.add(splitPos, edge);
			if (originalEdges.get(edge) == null) {
				originalEdges.set(edge, cEdge);
			}
			// Segments whose D().Z() is true go to the last path edge and all others to the first.
			// Lists are kept per edge in bendMap, so several original edges sharing an end edge
			// add up their segments instead of overwriting them.
			if (this.context != null && this.context.isLabelingEnabled() && map != null) {
				// Distribute the data of the original edge to the first and the last edge of its path
				com.syvoto.layout.core.EdgeInfo[] bs = (com.syvoto.layout.core.EdgeInfo[]) savedEdgeProvider.getObject(cEdge);
				ArrayList bendList1 = new ArrayList<>();
				ArrayList bendList2 = new ArrayList<>();
				com.syvoto.layout.core.LabelCallback rg = this.context.getCostModel();

				int bsEdgesIterator = 0;
				// bs comes from the saved provider with no null check. This branch assumes every
				// routed edge has an array there.
				while (bsEdgesIterator < bs.length) {
					com.syvoto.layout.core.EdgeInfo bendSegment = bs[bsEdgesIterator];
					rg.prepare((GraphData) graph, bendSegment, LabelSide.up);
					if (bendSegment.getParams().isAtTarget()) {
						bendList2.add(bendSegment);
					} else {
						bendList1.add(bendSegment);
					}
					bsEdgesIterator++;
				}
				if (!bendList1.isEmpty()) {
					final Edge pathStartEdge = path.firstEdge();
					List pathStartBends = (List) bendMap.get(pathStartEdge);
					if (pathStartBends == null) {
						pathStartBends = new ArrayList<>();
						bendMap.set(pathStartEdge, pathStartBends);
					}
					pathStartBends.addAll(bendList1);
					map.set(pathStartEdge, pathStartBends.toArray(new com.syvoto.layout.core.EdgeInfo[pathStartBends.size()]));
				}
				if (!bendList2.isEmpty()) {
					final Edge pathEndEdge = path.lastEdge();
					List pathEndBends = (List) bendMap.get(pathEndEdge);
					if (pathEndBends == null) {
						pathEndBends = new ArrayList<>();
						bendMap.set(pathEndEdge, pathEndBends);
					}
					pathEndBends.addAll(bendList2);
					map.set(pathEndEdge, pathEndBends.toArray(new com.syvoto.layout.core.EdgeInfo[pathEndBends.size()]));
				}
			}
			edgePaths.set(cEdge, path);
			edgeCursor.next();
		}
		/*
		 * Pass the paths to the layout context.
		 */
		if (this.context != null) {
			for (final EdgeCursor c = this.routedEdges.cursor(); c.ok(); c.next()) {
				final Edge edge = c.edge();
				final EdgeList subEdges = (EdgeList) edgePaths.get(edge);

				this.context.layoutEdges(edge, subEdges);
			}
		}
		// The routed edges go to the buffer through B here, and dispose(EB) later calls A on the
		// same set. The two calls form a pair, so the order in which they run matters.
		elementBuffer.add(this.routedEdges);
	}

	/**
	 * Joins the routes of the path edges into their original edges and restores
	 * the replaced data providers.
	 *
	 * @param graph
	 *            The graph.
	 */
	public void dispose(final NodeComparator graph) {
		// If no edges were routed, the buffer is left as it is. routeNodes always sets
		// the saved providers, even when it routes nothing.
		if (!this.routedEdges.isEmpty()) {
			elementBuffer.remove(this.routedEdges);
		}
		if (graph instanceof GraphData) {
			final GraphData g = (GraphData) graph;
			// Adjust edge layouts
			for (final EdgeCursor ecs = this.routedEdges.cursor(); ecs.ok(); ecs.next()) {
				final Edge edge = ecs.edge();
				final EdgeList path = (EdgeList) edgePaths.get(edge);
				final BendList builder = g.getBends(edge);

				// The original edge takes its start point from the first path edge and its end
				// point from the last. It is cleared, then collects every point along the path in
				// order.
				builder.addPointObject(g.getSourcePoint(path.firstEdge()));
				builder.insertPoint(g.getTargetPoint(path.lastEdge()));
				builder.clear();

				for (final EdgeCursor ecp = path.cursor(); ecp.ok(); ecp.next()) {
					final Edge pathEdge = ecp.edge();
					final BendList pbuilder = g.getBends(pathEdge);

					// Every path edge but the first also contributes its start point
					if (pathEdge != path.firstEdge()) {
						final Point relaxation = g.getSourcePosition(pathEdge);
						builder.addPoint(relaxation.getX(), relaxation.getY());
					}

					for (int i = 0; i < pbuilder.size(); i++) {
						final Point p = pbuilder.getPoint(i);
						builder.addPoint(p.getX(), p.getY());
					}
				}
			}
		}
		if (this.savedEdgeProvider != null) {
			graph.addDataProvider(EdgeKeys.edgeLabelLayout, this.savedEdgeProvider);
		}
		if (this.savedComparatorProvider != null) {
			graph.addDataProvider(RoutingFlags.NODE_COMPARATOR_KEY, this.savedComparatorProvider);
		}
	}

	/**
	 * Returns the original edge for an given edge
	 *
	 * @param edge
	 *            The edge to return the corresponding original edge for
	 * @return The original edge for the given edge or the edge if there is no
	 *         original edge
	 */
	public Edge getOriginalEdge(final Edge edge) {
		if (originalEdges.get(edge) != null) {
			return (Edge) originalEdges.get(edge);
		} else {
			return edge;
		}
	}

	public static final NodeStack collectNodes(final GraphData graph) {
		final NodeStack stack = new NodeStack();
		if (SpanningTree.isGrouped(graph)) {
			final SpanningTree tree = new SpanningTree(graph);

			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
				final Node rootNode = nodes.node();
				if (tree.isGroupNode(rootNode)) {
					stack.add(rootNode);
				}
			}
			tree.dispose();
		}
		return stack;
	}

	/**
	 * Groups the affected nodes under the common ancestor of their outer
	 * neighbors.
	 *
	 * @param graph
	 *            The graph.
	 * @param rootNode
	 *            The root node.
	 */
	public void mergeAffected(final GraphData graph, final Node rootNode) {
		if (!affectedNodes.isEmpty()) {
			DataMap layers = computeLayers(graph, rootNode);
			propagateRepresentatives(graph, rootNode);
			for (final NodeCursor nodes = affectedNodes.cursor(); nodes.ok(); nodes.next()) {
				final Node node = nodes.node();
				final NodeStack neighbors = getOuterNeighbors(node, getWorkingGraph());
				if (!neighbors.isEmpty()) {
					final Node nca = findCommonAncestor(rootNode, neighbors, layers);
					// Nodes with the same nearest common ancestor of their outer neighbors are
					// collected together, in the order affectedNodes gives them.
					if (ancestorGroups.get(nca) == null) {
						final NodeStack nodeStack = new NodeStack(node);
						ancestorGroups.set(nca, nodeStack);
					} else {
						((NodeStack) ancestorGroups.get(nca)).add(node);
					}
				}
			}
		}
	}

	public static final NodeStack collectReachable(final SpanningTree tree) {
		final NodeStack stack = new NodeStack();
		// Only nodes for which tree.D holds are kept and expanded. A node that fails the test
		// hides its whole subtree.
		final NodeStack pending = new NodeStack(tree.getChildren(tree.root()));
		while (!pending.isEmpty()) {
			final Node node = pending.pollNode();
			if (tree.isGroupNode(node)) {
				stack.add(node);
				pending.addAll(tree.getChildren(node));
			}
		}

		// The traversal finds parents before children. J is applied to the result, so callers
		// iterate in the order J produces.
		java.util.Collections.reverse(stack);
		return stack;
	}

	private static DataMap computeLayers(final NodeComparator graph, final Node rootNode) {
		final DataMap dataMap = LabelMapFactory.nodeMapOf(new int[graph.nodeCount()]);
		com.syvoto.geom.BreadthFirst.breadthFirst(graph, new NodeStack(rootNode), dataMap);
		return dataMap;
	}

	public static final NodeStack getOuterNeighbors(final Node b, final SpanningTree tree) {
		final NodeStack stack = tree.getOuterNeighbors(b);
		final NodeStack neighbors = new NodeStack();
		for (final NodeCursor nodes = stack.cursor(); nodes.ok(); nodes.next()) {
			final Node node = nodes.node();
			if (!tree.isGroupNode(node)) {
				neighbors.add(node);
			}
		}
		return neighbors;
	}

	private void propagateRepresentatives(final GraphData graph, final Node rootNode) {
		final CoordinateList stack = new CoordinateList();
		final NodeStack stackOuter = new NodeStack();
		stack.push(rootNode);
		// Collect the node and all its descendants
		while (!stack.isEmpty()) {
			final Node node = (Node) stack.pop();
			stackOuter.addFirst(node);
			for (NodeCursor c = node.successors(); c.ok(); c.next()) {
				stack.push(c.node());
			}
		}
		final EdgeMap2 eM2Source = graph.getDataProvider(Decomposer.DECOMPOSITION_KEY);
		NodeCursor s1 = stackOuter.cursor();
		while (s1.ok()) {
			final Node node = s1.node();
			DecompositionInfo nodePortInfo = (DecompositionInfo) eM2Source.getObject(node);
			// The root maps both port nodes from its info object to itself. Other nodes are
			// registered only when C() equals 1, through the neighbor that both their in edge and
			// out edge name.
			if (node.equals(rootNode)) {
				representatives.set(nodePortInfo.getSecond(), node);
				representatives.set(nodePortInfo.getFirst(), node);
			}
			if (nodePortInfo.getType() == 1) {
				DecompositionInfo incomingEdgePortInfo = (DecompositionInfo) eM2Source.getObject(node.firstOutEdge().target());
				DecompositionInfo outgoingEdgePortInfo = (DecompositionInfo) eM2Source.getObject(node.lastOutEdge().target());

				final Node firstFoundInNeighborhood = incomingEdgePortInfo.getSecond();
				final Node secondFoundInNeighborhood = outgoingEdgePortInfo.getSecond();
				if (firstFoundInNeighborhood.equals(outgoingEdgePortInfo.getFirst())) {
					representatives.set(firstFoundInNeighborhood, node);
				} else if (secondFoundInNeighborhood.equals(incomingEdgePortInfo.getFirst())) {
					representatives.set(secondFoundInNeighborhood, node);
				}
			}
			s1.next();
		}
	}

	public Node findCommonAncestor(final Node rootNode, final NodeStack nodes, final DataMap layers) {
		final NodeStack neighbors = nodes;
		// Every neighbor is mapped to its representative before the ancestor search. The loop
		// stops early once the root is reached, since no common ancestor can lie higher.
		Node referenceNode = (Node) representatives.get(neighbors.firstNode());
		for (NodeCursor nodes1 = neighbors.cursor(); nodes1.ok(); nodes1.next()) {
			final Node node2 = nodes1.node();
			final Node node3 = (Node) representatives.get(node2);

			referenceNode = lowestCommonAncestor(referenceNode, node3, layers);
			if (referenceNode == rootNode) {
				return rootNode;
			}
		}

		return referenceNode;
	}

	/**
	 * Finds the lowest common ancestor of two nodes by walking up their
	 * incoming edges.
	 *
	 * @param arg1
	 * @param arg2
	 * @param indexMap
	 *            The layer index of each node.
	 * @return The lowest common ancestor
	 */
	private Node lowestCommonAncestor(Node arg1, Node arg2, DataMap indexMap) {
		// lowestCommonAncestor assumes that indexMap holds each node's depth from the root and
		// that every non-root node has an in edge U. A node that does not reach the root would
		// make the climb fail.
		if (arg1 == arg2)
			return arg1;

		// Move arg2 up while it has the greater index
		while (indexMap.getInt(arg1) < indexMap.getInt(arg2)) {
			arg2 = arg2.firstInEdge().source();
		}
		// Move arg1 up while it has the greater index
		while (indexMap.getInt(arg1) > indexMap.getInt(arg2)) {
			arg1 = arg1.firstInEdge().source();
		}
		// Go up until both nodes reach the same node
		while (arg1 != arg2) {
			arg1 = arg1.firstInEdge().source();
			arg2 = arg2.firstInEdge().source();
		}

		return arg1;
	}

	/**
	 * Records the current state of the affected nodes.
	 */
	public void commitAffected() {
		if (!affectedNodes.isEmpty()) {
			elementBuffer.unhideNodes(affectedNodes);
		}
	}

	/**
	 * Records the current state of the affected nodes in the alternate mode.
	 */
	public void rollbackAffected() {
		if (!affectedNodes.isEmpty()) {
			elementBuffer.add(affectedNodes);
		}
	}

	/**
	 * Extends the given chain by the nodes grouped under the given node.
	 *
	 * @param x
	 *            The chain to extend.
	 * @param node
	 *            The common ancestor.
	 * @return The extended chain, or the given chain if no nodes are grouped
	 *         under the node
	 */
	public PathLink buildPathChain(PathLink x, Node node) {
		// Each grouped node wraps the previous chain, so the last node ends up outermost. If no
		// nodes are grouped, x is returned unchanged. If the group is empty, null is returned.
		NodeLink p = null;
		if (ancestorGroups.get(node) != null) {
			NodeStack nst = (NodeStack) ancestorGroups.get(node);
			NodeCursor nc = nst.cursor();
			while (nc.ok()) {
				Node n = nc.node();
				if (p == null) {
					p = new NodeLink(x, n);

				} else {
					p = new NodeLink(p, n);
				}
				nc.next();
			}
			return p;

		}
		return x;
	}

	public void commitNewEdges() {
		elementBuffer.remove(routedEdges);
	}

	public void rollbackNewEdges() {
		elementBuffer.add(routedEdges);
	}

	/**
	 * Runs a layout stage on the graph whose bounds ignore the mirror nodes.
	 *
	 * @param graph
	 * @param laySettings
	 */
	public void layoutEdges(GraphData graph, RoutingContext laySettings) {
		final GroupingDelegate opts = new GroupingDelegate(null);
		opts.setEnabled(false);
		resetCache(graph);
		HashSet recordedNodes = new HashSet<>(affectedNodes);
		final BendPathRouter router = new BendPathRouter(this, laySettings, recordedNodes);
		opts.setGrouping(router);
		opts.apply(graph);
	}

	/**
	 * Enlarges the given bounds to the minimum size registered for the node,
	 * keeping them centered.
	 *
	 * @param orientedGraph
	 * @param node
	 * @param oldLocationX
	 * @param oldLocationY
	 * @param oldWidth
	 * @param oldHeight
	 * @return The adjusted bounds
	 */
	static final Rectangle adjustBounds(GraphData orientedGraph, Node node, double oldLocationX, double oldLocationY, double oldWidth, double oldHeight) {
		final Rectangle bounds = new Rectangle(oldLocationX, oldLocationY, oldWidth, oldHeight);
		EdgeMap2 minSizes = orientedGraph.getDataProvider(PortAssignment.minimumNodeSize);
		if (minSizes != null) {
			final PortConstraint k_constraint = (PortConstraint) minSizes.getObject(node);
			if (k_constraint != null) {
				final double minWidth = k_constraint.width;
				final double minHeight = k_constraint.height;
				double x = bounds.getX();
				double y = bounds.getY();
				double w = bounds.getWidth();
				double h = bounds.getHeight();
				if (w < minWidth) {
					// The growth is split evenly between both sides so the center stays put. For
					// example, x=10 and w=20 with a minimum width of 30 give x=5 and w=30.
					x = x - 0.5d * (minWidth - w);
					w = minWidth;
				}
				if (h < minHeight) {
					y = y - 0.5d * (minHeight - h);
					h = minHeight;
				}
				// The bounds are written back only when a size changed.
				if (w != bounds.getWidth() || h != bounds.getHeight()) {
					bounds.setFrame(x, y, w, h);
				}
			}
		}
		return bounds;
	}

	private void resetCache(final NodeComparator graph) {
		if (affectedNodes == null || affectedNodes.isEmpty()) {
			return;
		}
		DataMap lineCache = getLineCache(graph).getModel();
		DataMap bendCache = getBendCache(graph).getModel();
		for (NodeCursor nodes = affectedNodes.cursor(); nodes.ok(); nodes.next()) {
			Node node = nodes.node();
			NodeStack relatedNodes = getMirrorNodes(node);
			if (relatedNodes == null) {
				continue;
			}
			for (NodeCursor nodeCursor = relatedNodes.cursor(); nodeCursor.ok(); nodeCursor.next()) {
				final Node relatedNode = nodeCursor.node();
				lineCache.set(relatedNode, relatedNode);
				// Each mirror node takes its source node's line cache value as its bend cache
				// entry, and its own line cache entry points to itself.
				bendCache.set(relatedNode, getLineCache(graph).getModel().get(node));
			}
		}
		// The caches changed, so the next getWorkingGraph call rebuilds the tree.
		treeValid = false;
	}

	public void dispose() {
		elementBuffer.flush();
		tree.dispose();
		tree = null;
		if (lineCacheView != null) {
			lineCacheView.dispose();
		}
		if (bendCacheView != null) {
			bendCacheView.dispose();
		}
		affectedNodes.clear();
		addedNodes.clear();
		addedEdges.clear();
		routedEdges.clear();
	}

	public void registerEdgeMapping(final Node node, final Edge edge) {
		final GraphData g = context.getGraph();
		if (!SpanningTree.isGrouped(g)) {
			return;
		}

		final Node cp = edge.source();
		final Node mirrorTgt;
		if (isCopiedSource(cp)) {
			mirrorTgt = (Node) mirrorOrigins.get(cp);
		} else if (isCopiedTarget(cp)) {
			// For a target mirror node the lookup goes through its origin to that origin's tree
			// parent. A source mirror node maps directly to its origin.
			mirrorTgt = (Node) originalNodeMap.get((Node) mirrorOrigins.get(cp));
		} else {

			mirrorTgt = (Node) originalNodeMap.get(cp);
		}
		final LabelModelHolder cache = getLineCache(g);
		final LabelModelHolder bends = getBendCache(g);
		final DataMap lP = cache.getModel();
		final DataMap bS = bends.getModel();
		lP.set(node, node);
		if (mirrorTgt != null) {
			bS.set(node, cache.getModel().get(mirrorTgt));
			originalNodeMap.set(node, cache.getModel().get(mirrorTgt));
		}

		treeValid = false;
	}

	LabelModelHolder getLineCache(final NodeComparator graph) {
		if (lineCacheView == null) {
			lineCacheView = LabelModelHolder.of(graph, PortAssignment.nodeId);
		}
		return lineCacheView;
	}

	LabelModelHolder getBendCache(final NodeComparator graph) {
		if (bendCacheView == null) {
			bendCacheView = LabelModelHolder.of(graph, PortAssignment.parentNodeId);
		}
		return bendCacheView;
	}

	/**
	 * Orders edges by the source of their original edge, and edges with the
	 * same source by the comparator registered for that source.
	 *
	 */
	private static class PathComparator implements Comparator<Object> {
		private final Map<Object, Object> orderMap;
		private final EdgeGroupLayouter owner;

		public PathComparator(EdgeGroupLayouter k, final Map<Object, Object> map) {
			this.owner = k;
			this.orderMap = map;
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			final Edge e1 = owner.getOriginalEdge((Edge) o1);
			final Edge e2 = owner.getOriginalEdge((Edge) o2);
			final Node n1 = e1.source();
			final Node n2 = e2.source();
			if (n1 != n2) {
				return com.syvoto.geom.IntMath.compareInts(n1.index(), n2.index());
			} else {
				// Edges with the same original source are ordered by that source's comparator from
				// orderMap, which must hold an entry for every such source.
				return ((Comparator) orderMap.get(n1)).compare(e1, e2);
			}
		}
	}

	/**
	 * Data provider that returns the value of the replaced edge data provider
	 * and otherwise the value of the given map.
	 *
	 */
	private static final class NodeLookupAdapter extends com.syvoto.geom.DataProvider {
		private final EdgeGroupLayouter owner;
		private final EdgeMap fallbackMap;

		public NodeLookupAdapter(EdgeGroupLayouter k, final EdgeMap delegate) {
			this.owner = k;
			this.fallbackMap = delegate;
		}

		@Override
		public Object getObject(Object edge) {
			// The saved provider's value takes priority. The local map answers only for keys where
			// the saved provider returns null.
			if (owner.savedEdgeProvider.getObject(edge) != null) {
				return owner.savedEdgeProvider.getObject(edge);
			} else {
				return this.fallbackMap.get(edge);
			}
		}
	}

	/**
	 * Data provider that returns the value of the replaced comparator
	 * provider and otherwise the comparator stored in the given map.
	 *
	 */
	private static final class MapLookupAdapter extends com.syvoto.geom.DataProvider {
		private final EdgeGroupLayouter owner;
		private final HashMap lookupMap;

		public MapLookupAdapter(EdgeGroupLayouter k, final HashMap map) {
			this.owner = k;
			this.lookupMap = map;
		}

		@Override
		public Object getObject(Object key) {
			if (owner.savedComparatorProvider.getObject(key) != null) {
				return owner.savedComparatorProvider.getObject(key);
			} else {
				return this.lookupMap.get(key);
			}
		}
	}

	/**
	 * Layout stage that computes bounds without the mirror nodes and includes
	 * the node and edge data boxes.
	 *
	 */
	private static final class BendPathRouter extends com.syvoto.layout.core.DefaultLabelPlacer {
		private final RoutingContext layoutSettings;
		private final HashSet visitedNodes;
		private final EdgeGroupLayouter owner;

		public BendPathRouter(EdgeGroupLayouter k, RoutingContext s, final HashSet visNodes) {
			super(null, (Insets) null);
			this.owner = k;
			this.layoutSettings = s;
			this.visitedNodes = visNodes;
		}

		@Override
		public Rectangle placeLabel(GraphData orientedGraph, Node node, NodeStack nodes) {
			Rectangle bounds = getNodePath(orientedGraph, node);
			if (layoutSettings.allowsOverlap()) {
				EdgeMap2 nodeBends = orientedGraph.getDataProvider(EdgeKeys.nodeLabelLayout);
				if (nodeBends != null) {
					for (NodeCursor nodeCursor = orientedGraph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
						final Node currentNode = nodeCursor.node();

						if (!visitedNodes.contains(currentNode)) {
							com.syvoto.layout.core.EdgeInfo[] bendSegments = (com.syvoto.layout.core.EdgeInfo[]) nodeBends.getObject(currentNode);
							if (bendSegments != null) {
								for (int i = 0; i < bendSegments.length; i++) {
									com.syvoto.layout.core.EdgeInfo bendSegment = bendSegments[i];
									// A box counts only when both of its extents are positive.
									// Boxes of excluded nodes are skipped. Every node outside
									// visitedNodes that has a segment array adds its box to the
									// bounds.
									if (bendSegment.getBox().getWidth() > 0.0 && !(bendSegment.getBox().getHeight() <= 0.0)) {
										final Bounds2 box = bendSegment.getBox().getBounds();
										bounds.add(box.getX(), box.getY());
										bounds.add(box.getX() + box.getWidth(), box.getY() + box.getHeight());
									}
								}
							}
						}
					}
				}
			}
			if (layoutSettings.isLabelingEnabled()) {
				EdgeMap2 bends = orientedGraph.getDataProvider(EdgeKeys.edgeLabelLayout);
				if (bends != null) {
					for (EdgeCursor edgeCursor = orientedGraph.edges(); edgeCursor.ok(); edgeCursor.next()) {
						com.syvoto.layout.core.EdgeInfo[] bendSegments = (com.syvoto.layout.core.EdgeInfo[]) bends.getObject(edgeCursor.edge());
						if (bendSegments != null) {
							for (int i = 0; i < bendSegments.length; i++) {
								com.syvoto.layout.core.EdgeInfo bendSegment = bendSegments[i];
								if (bendSegment.getBox().getWidth() > 0.0 && !(bendSegment.getBox().getHeight() <= 0.0)) {
									final Bounds2 box = bendSegment.getBox().getBounds();
									double halfWidth = box.getWidth() * 0.5;
									double halfHeight = box.getHeight() * 0.5;
									double centerX = box.getX() + halfWidth;
									double centerY = box.getY() + halfHeight;
									// Transform the box according to the layout orientation
									if (isHorizontal(orientedGraph)) {
										switch (PortNodeStore.fromCode(getDirection(orientedGraph))) {
											case TOP_TO_BOTTOM:
												bounds.add(-centerX - halfWidth, centerY - halfHeight);
												bounds.add(-centerX + halfWidth, centerY + halfHeight);
												break;
											case BOTTOM_TO_TOP:
												bounds.add(centerX - halfWidth, -centerY - halfHeight);
												bounds.add(centerX + halfWidth, -centerY + halfHeight);
												break;
											case LEFT_TO_RIGHT:
												bounds.add(centerY - halfHeight, centerX - halfWidth);
												bounds.add(centerY + halfHeight, centerX + halfWidth);
												break;
											case RIGHT_TO_LEFT:
												bounds.add(-centerY - halfHeight, -centerX - halfWidth);
												bounds.add(-centerY + halfHeight, -centerX + halfWidth);
												break;
											default:
												break;
										}
									} else {
										switch (PortNodeStore.fromCode(getDirection(orientedGraph))) {
											case TOP_TO_BOTTOM:
												bounds.add(centerX - halfWidth, centerY - halfHeight);
												bounds.add(centerX + halfWidth, centerY + halfHeight);
												break;
											case BOTTOM_TO_TOP:
												bounds.add(-centerX - halfWidth, -centerY - halfHeight);
												bounds.add(-centerX + halfWidth, -centerY + halfHeight);
												break;
											case LEFT_TO_RIGHT:
												bounds.add(-centerY - halfHeight, centerX - halfWidth);
												bounds.add(-centerY + halfHeight, centerX + halfWidth);
												break;
											case RIGHT_TO_LEFT:
												bounds.add(centerY - halfHeight, -centerX - halfWidth);
												bounds.add(centerY + halfHeight, -centerX + halfWidth);
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}

			bounds = placeLabelWithInsets(orientedGraph, node, nodes, bounds);

			return EdgeGroupLayouter.adjustBounds(orientedGraph, node, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		}

		/**
		 * Calculates the bounds of the graph without the mirror nodes of the
		 * given node.
		 *
		 * @param graph  The graph.
		 * @param node   The node.
		 */
		final Rectangle getNodePath(final GraphData graph, final Node node) {
			// getMirrorNodes returns null for a node without mirror nodes. The HashSet copy
			// constructor then throws, so this relies on the node having been processed.
			HashSet ignoredElements = new HashSet<>(this.owner.getMirrorNodes(node));
			NodeStack nodeElems = new NodeStack();
			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
				Node n1 = nodes.node();
				if (!ignoredElements.contains(n1)) {
					nodeElems.add(n1);
				}
			}
			EdgeList edgeElems = new EdgeList();
			for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
				Edge e2 = edges.edge();
				if (!ignoredElements.contains(e2.source()) && !ignoredElements.contains(e2.target())) {
					edgeElems.add(e2);
				}
			}
			return com.syvoto.layout.core.BoundsCalculator.calculateBounds(graph, nodeElems.cursor(), edgeElems.cursor(), true);
		}

		final boolean isHorizontal(NodeComparator g) {
			EdgeMap2 em4Partition = g.getDataProvider(EdgeGroupLayouter.ORIENTATION_KEY);
			if (em4Partition != null) {
				PartitionOrientation po = (PartitionOrientation) em4Partition.getObject(g);
				return po.isHorizontal();
			} else {
				return false;
			}
		}

		final byte getDirection(NodeComparator g) {
			final EdgeMap2 em4Partition = g.getDataProvider(EdgeGroupLayouter.ORIENTATION_KEY);
			if (em4Partition != null) {
				return (byte) ((PartitionOrientation) em4Partition.getObject(g)).getOrientation().getCode();
			} else {
				// If no orientation data is registered, the direction is treated as top to bottom.
				return (byte) PortNodeStore.TOP_TO_BOTTOM.getCode();
			}
		}
	}
}
