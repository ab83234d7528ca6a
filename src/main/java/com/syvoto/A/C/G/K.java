package com.syvoto.A.C.G;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.AB;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.GA;
import com.syvoto.A.B.GB;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.PB;
import com.syvoto.A.B.YA;
import com.syvoto.A.B.a;
import com.syvoto.A.B.aA;
import com.syvoto.A.B.e;
import com.syvoto.A.B.eA;
import com.syvoto.A.B.f;
import com.syvoto.A.B.n;
import com.syvoto.A.B.oA;
import com.syvoto.A.B.u;
import com.syvoto.A.B.vA;
import com.syvoto.A.C.B_2;
import com.syvoto.A.C.DB;
import com.syvoto.A.C.h;
import com.syvoto.A.C.hA;
import com.syvoto.A.C.j;
import com.syvoto.A.C.m;
import com.syvoto.A.C.nA;
import com.syvoto.A.C.x;
import com.syvoto.A.C.xA;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class K {
	private final F context;
	private B_2 tree;
	private boolean treeValid;
	private vA bendCacheView;
	private vA lineCacheView;
	private final oA elementBuffer;
	private final YA affectedNodes;

	// Maps each node to its parent in the tree.
	private JA originalNodeMap;
	// Maps mirror nodes to the node they were created for.
	private JA mirrorOrigins;
	private YA addedNodes;
	private JA ancestorGroups;
	private GB addedEdges;

	private AB edgePaths;

	private AB originalEdges;
	private JA copiedSources;
	private JA copiedTargets;
	private JA mirrorGroups;
	private Set<Object> copiedSourceSet;
	private Set<Object> copiedTargetSet;
	private GB routedEdges;
	private JA representatives;
	private e savedEdgeProvider;
	private e savedComparatorProvider;
	private static final n<m> ORIENTATION_KEY = m.అ;

	K(final EB graph, final F context) {
		this.context = context;
		// Create a new tree to work on
		tree = new B_2(graph);
		elementBuffer = new oA(graph);
		affectedNodes = collectReachable(tree);
		originalNodeMap = a.B();
		for (final JB nodes = graph.V(); nodes.C(); nodes.B()) {
			final $B node = nodes.L();
			originalNodeMap.A(node, tree.G(node));
		}

		treeValid = true;
		// Nodes added to the graph
		addedNodes = new YA();
		// Edges added to the graph
		addedEdges = new GB();
		// Mapping from original edges to their paths through the mirror nodes
		edgePaths = a.C();
		// Mapping from path edges to their original edge
		originalEdges = a.C();
		// Mapping from tree parents to the mirror nodes created for their children
		mirrorGroups = a.B();
		// Mapping from nodes to their source mirror node
		copiedSources = a.B();
		// Mapping from nodes to their target mirror node
		copiedTargets = a.B();
		// Mapping from mirror nodes to the node they were created for
		mirrorOrigins = a.B();
		// Set of source mirror nodes
		copiedSourceSet = new HashSet<>();
		// Set of target mirror nodes
		copiedTargetSet = new HashSet<>();
		// Tree edges of the processed nodes
		routedEdges = new GB();
		// Mapping from common ancestors to the nodes grouped under them
		ancestorGroups = a.B();
		// Mapping from nodes to their representative nodes
		representatives = a.B();
	}

	public void addNode(final $B node) {
		addedNodes.add(node);
	}

	public void addEdge(final FA edge) {
		addedEdges.add(edge);
	}

	/**
	 * Gets the tree that is being laid out
	 *
	 * @return The tree that is being laid out
	 */
	public B_2 getWorkingGraph() {
		// The rebuild keeps the buffered element state. It is pulled out of the buffer before the
		// old tree is released and put back after the new tree exists.
		if (!treeValid) {
			// Rebuild the tree from the current graph and restore the buffered state
			final YA stack = new YA(elementBuffer.E());
			elementBuffer.F();
			final EB graph = tree.A();
			tree.C();
			tree = new B_2(graph);
			elementBuffer.A(stack);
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
	public YA getMirrorNodes(final $B node) {
		final $B c = ($B) copiedSources.D(node);
		final $B d = ($B) copiedTargets.D(node);
		if (c == null && d == null) {
			return null;
		} else {
			final YA stack = new YA();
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
	YA collectMissingNodes(final $B node, final B_2 tree) {
		final YA missing = new YA();
		for (final JB cursor = tree.F(node).Z(); cursor.C(); cursor.B()) {
			final $B current = cursor.L();
			if (!tree.D(current)) {
				missing.add(current);
			}
		}
		final YA stack2 = getMirrorGroup(node);
		if (stack2 != null) {
			missing.addAll(stack2);
		}
		return missing;

	}

	public boolean isCopiedSource(final $B node) {
		return copiedSourceSet.contains(node);
	}
	public boolean isCopiedTarget(final $B node) {
		return copiedTargetSet.contains(node);
	}

	public YA getMirrorGroup(final $B node) {
		return (YA) mirrorGroups.D(node);
	}

	/**
	 * Restores the graph data and removes all edges and nodes that were added
	 * since the creation of this object.
	 *
	 * @param graph
	 *            The graph to apply the changes to.
	 */
	public void applyChanges(final EB graph) {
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
	private void removeAddedNodes(final EB graph) {
		for (final JB nodes = addedNodes.Z(); nodes.C(); nodes.B()) {
			graph.C(nodes.L());
		}
	}

	/**
	 * Removes the added edges from the graph.
	 *
	 * @param graph
	 *            The graph.
	 */
	private void removeAddedEdges(final EB graph) {
		for (final GA edges = addedEdges.R(); edges.C(); edges.B()) {
			graph.B(edges.K());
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
	public void routeNodes(final EB graph, final B_2 spanningTree, final YA nodes) {
		final HashSet edgesSeenBoth = new HashSet<>();
		// Replace the edge data provider with one that also serves the data
		// collected for the path edges.
		final AB map;
		// The saved providers are put back by dispose(EB). Both adapters read the saved provider
		// on every lookup, so it must stay set while they are installed.
		this.savedEdgeProvider = graph.C(h.A);
		if (this.context != null && this.context.H() && this.savedEdgeProvider != null) {
			map = a.C();
			graph.A(h.A, new NodeLookupAdapter(this, map));
		} else {
			map = null;
		}
		// Replace the comparator provider with one that also serves the
		// comparators of the mirror nodes
		this.savedComparatorProvider = graph.C(X.ʝ);
		final HashMap comparatorMap = new HashMap<>();
		if (this.savedComparatorProvider != null) {
			graph.A(X.ʝ, new MapLookupAdapter(this, comparatorMap));
		}

		if (this.context != null) {
			JB cr = graph.V();
			while (cr.C()) {
				$B node = cr.L();
				Comparator nodecomparator = this.context.F(node);
				if (nodecomparator != null) {
					node.A(nodecomparator);
				}
				cr.B();
			}
		}

		final JA lineCache = (JA) getLineCache(graph).I();
		final boolean typeCheck = graph instanceof xA;
		// Pass over all affected nodes, and produce mirror nodes for them
		JB affected = nodes.Z();
		while (affected.C()) {
			$B rootNode = affected.L();
			// The tree root gets no mirror nodes. The path walks stop at the common ancestor, so
			// the root is never looked up in copiedSources or copiedTargets.
			if (rootNode == spanningTree.E()) {
				affected.B();
				continue;
			}
			// Remember the in and out edges of the node, each edge only once
			for (GA edges = spanningTree.A(rootNode).R(); edges.C(); edges.B()) {
				final FA edge = edges.K();
				// edgesSeenBoth keeps an edge that links two processed nodes from being routed
				// twice, once as an in edge and once as an out edge.
				if (edgesSeenBoth.add(edge)) {
					this.routedEdges.add(edge);
				}
			}
			for (GA edges = spanningTree.H(rootNode).R(); edges.C(); edges.B()) {
				final FA edge = edges.K();
				if (edgesSeenBoth.add(edge)) {
					this.routedEdges.add(edge);
				}
			}

			/*
			 * 1) mirrored source node
			 */
			final $B copiedSrc = graph.e();
			lineCache.A(copiedSrc, copiedSrc);
			if (typeCheck) {
				((xA) graph).A(copiedSrc, 1.0, 1.0);
			}
			this.copiedSources.A(rootNode, copiedSrc);
			this.mirrorOrigins.A(copiedSrc, rootNode);
			this.copiedSourceSet.add(copiedSrc);
			this.addNode(copiedSrc);
			// A node without tree in edges still gets an edge into its source mirror node. It
			// comes from the first missing child or grouped mirror node that has no incoming
			// edges, so the mirror node is not left without a predecessor.
			if (spanningTree.A(rootNode).isEmpty()) {
				for (JB nodeCursor = collectMissingNodes(rootNode, spanningTree).Z(); nodeCursor.C(); nodeCursor.B()) {
					final $B lonelySource = nodeCursor.L();
					if (lonelySource.d() == 0) {
						addEdge(graph.A(copiedSrc, lonelySource));
						break;
					}
				}
			} else {
				if (this.context != null) {
					// Order the edges of the mirror node by the comparators of the predecessors
					Map<Object, Object> lONodePathToComparatorMap = new HashMap<>();
					final GA edgeCursor = spanningTree.A(rootNode).R();
					while (edgeCursor.C()) {
						final $B predecessor2Translate = edgeCursor.K().G();
						lONodePathToComparatorMap.put(predecessor2Translate, this.context.F(predecessor2Translate));
						edgeCursor.B();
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
			final $B copiedTgt = graph.e();
			lineCache.A(copiedTgt, copiedTgt);
			if (typeCheck) {
				((xA) graph).A(copiedTgt, 1.0, 1.0);
			}
			this.copiedTargets.A(rootNode, copiedTgt);
			this.mirrorOrigins.A(copiedTgt, rootNode);
			this.copiedTargetSet.add(copiedTgt);
			this.addNode(copiedTgt);
			// This mirrors the source case: a node without tree out edges sends its target mirror
			// node to the first collected node that has no outgoing edges.
			if (spanningTree.H(rootNode).isEmpty()) {
				for (JB nodeCursor = collectMissingNodes(rootNode, spanningTree).Z(); nodeCursor.C(); nodeCursor.B()) {
					final $B lonelyTarget = nodeCursor.L();
					if (lonelyTarget.M() == 0) {
						addEdge(graph.A(lonelyTarget, copiedTgt));
						break;
					}
				}
			}
			/*
			 * 3) edge between the two mirror nodes
			 */
			final FA mirrorEdge = graph.A(copiedSrc, copiedTgt);
			addEdge(mirrorEdge);
			// Both mirror nodes are grouped under the tree parent, so collectMissingNodes on the
			// parent returns them with its missing children.
			final $B otherNode = spanningTree.G(rootNode);
			YA mirroredNodes = (YA) mirrorGroups.D(otherNode);
			if (mirroredNodes == null) {
				mirroredNodes = new YA();
				mirrorGroups.A(otherNode, mirroredNodes);
			}
			mirroredNodes.add(copiedSrc);
			mirroredNodes.add(copiedTgt);
			affected.B();
		}
		final AB bendMap = a.C();
		// Compute the paths from the source to the target of each edge through the mirror nodes
		final GA edgeCursor = this.routedEdges.R();
		while (edgeCursor.C()) {
			FA cEdge = edgeCursor.K();
			final $B source = cEdge.G();
			final $B target = cEdge.I();
			final $B ancestor = spanningTree.B(source, target);
			GB path = new GB();
			// First part of the path from the source up to the common ancestor
			$B other = spanningTree.G(source);
			$B lastInner = source;
			FA edge;
			while (other != ancestor) {
				final $B mirrorNode = ($B) this.copiedTargets.D(other);
				// An existing edge to the mirror node is reused, so paths that share part of the
				// tree share their edges. addEdge is called only for new edges, so applyChanges
				// removes each edge once.
				edge = lastInner.E(mirrorNode);
				if (edge == null) {
					edge = graph.A(lastInner, mirrorNode);
					addEdge(edge);
				}
				path.add(edge);
				// Only the first original edge routed through a shared path edge is recorded.
				// Later edges that reuse it keep the first mapping, so getOriginalEdge returns the
				// earliest owner.
				if (originalEdges.D(edge) == null) {
					originalEdges.A(edge, cEdge);
				}
				lastInner = edge.I();
				other = spanningTree.G(other);
			}
			// splitPos marks where the upward half ends. For example, if the source is two levels
			// below the ancestor, path holds 2 edges and every downward edge and the connecting
			// edge go in at index 2.
			int splitPos = path.size();
			// Second part from the common ancestor down to the target
			other = spanningTree.G(target);
			$B firstInner = target;
			while (other != ancestor) {
				final $B mirrorNode = ($B) this.copiedSources.D(other);
				edge = firstInner.D(mirrorNode);
				if (edge == null) {
					edge = graph.A(mirrorNode, firstInner);
					addEdge(edge);
				}
				// Edges of the downward half are inserted at the split position, not appended, so
				// the finished path runs from source to target. The walk goes from the target
				// upward, so each new edge belongs in front of the ones found before it.
				path.add(splitPos, edge);
				if (originalEdges.D(edge) == null) {
					originalEdges.A(edge, cEdge);
				}
				firstInner = edge.G();
				other = spanningTree.G(other);
			}
			// Connect both parts
			edge = firstInner.D(lastInner);
			if (edge == null) {
				edge = graph.A(lastInner, firstInner);
				addEdge(edge);
			}
			path.add(splitPos, edge);
			if (originalEdges.D(edge) == null) {
				originalEdges.A(edge, cEdge);
			}
			// Segments whose D().Z() is true go to the last path edge and all others to the first.
			// Lists are kept per edge in bendMap, so several original edges sharing an end edge
			// add up their segments instead of overwriting them.
			if (this.context != null && this.context.H() && map != null) {
				// Distribute the data of the original edge to the first and the last edge of its path
				com.syvoto.A.C.N[] bs = (com.syvoto.A.C.N[]) savedEdgeProvider.D(cEdge);
				ArrayList bendList1 = new ArrayList<>();
				ArrayList bendList2 = new ArrayList<>();
				com.syvoto.A.C.EB rg = this.context.U();

				int bsEdgesIterator = 0;
				// bs comes from the saved provider with no null check. This branch assumes every
				// routed edge has an array there.
				while (bsEdgesIterator < bs.length) {
					com.syvoto.A.C.N bendSegment = bs[bsEdgesIterator];
					rg.A(graph, bendSegment, nA.C);
					if (bendSegment.D().Z()) {
						bendList2.add(bendSegment);
					} else {
						bendList1.add(bendSegment);
					}
					bsEdgesIterator++;
				}
				if (!bendList1.isEmpty()) {
					final FA pathStartEdge = path.S();
					List pathStartBends = (List) bendMap.D(pathStartEdge);
					if (pathStartBends == null) {
						pathStartBends = new ArrayList<>();
						bendMap.A(pathStartEdge, pathStartBends);
					}
					pathStartBends.addAll(bendList1);
					map.A(pathStartEdge, pathStartBends.toArray(new com.syvoto.A.C.N[pathStartBends.size()]));
				}
				if (!bendList2.isEmpty()) {
					final FA pathEndEdge = path.V();
					List pathEndBends = (List) bendMap.D(pathEndEdge);
					if (pathEndBends == null) {
						pathEndBends = new ArrayList<>();
						bendMap.A(pathEndEdge, pathEndBends);
					}
					pathEndBends.addAll(bendList2);
					map.A(pathEndEdge, pathEndBends.toArray(new com.syvoto.A.C.N[pathEndBends.size()]));
				}
			}
			edgePaths.A(cEdge, path);
			edgeCursor.B();
		}
		/*
		 * Pass the paths to the layout context.
		 */
		if (this.context != null) {
			for (final GA c = this.routedEdges.R(); c.C(); c.B()) {
				final FA edge = c.K();
				final GB subEdges = (GB) edgePaths.D(edge);

				this.context.A(edge, subEdges);
			}
		}
		// The routed edges go to the buffer through B here, and dispose(EB) later calls A on the
		// same set. The two calls form a pair, so the order in which they run matters.
		elementBuffer.B(this.routedEdges);
	}

	/**
	 * Joins the routes of the path edges into their original edges and restores
	 * the replaced data providers.
	 *
	 * @param graph
	 *            The graph.
	 */
	public void dispose(final EB graph) {
		// If no edges were routed, the data providers are left as they are. routeNodes always sets
		// the saved providers, even when it routes nothing.
		if (this.routedEdges.isEmpty()) {
			return;
		}
		elementBuffer.A(this.routedEdges);
		if (graph instanceof xA) {
			final xA g = (xA) graph;
			// Adjust edge layouts
			for (final GA ecs = this.routedEdges.R(); ecs.C(); ecs.B()) {
				final FA edge = ecs.K();
				final GB path = (GB) edgePaths.D(edge);
				final DB builder = g.P(edge);

				// The original edge takes its start point from the first path edge and its end
				// point from the last. It is cleared, then collects every point along the path in
				// order.
				builder.A(g.M(path.S()));
				builder.B(g.O(path.V()));
				builder.B();

				for (final GA ecp = path.R(); ecp.C(); ecp.B()) {
					final FA pathEdge = ecp.K();
					final DB pbuilder = g.P(pathEdge);

					// Every path edge but the first also contributes its start point
					if (pathEdge != path.S()) {
						final NB relaxation = g.R(pathEdge);
						builder.A(relaxation.A(), relaxation.B());
					}

					for (int i = 0; i < pbuilder.C(); i++) {
						final NB p = pbuilder.A(i);
						builder.A(p.A(), p.B());
					}
				}
			}
		}
		if (this.savedEdgeProvider != null) {
			graph.A(h.A, this.savedEdgeProvider);
		}
		if (this.savedComparatorProvider != null) {
			graph.A(X.ʝ, this.savedComparatorProvider);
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
	public FA getOriginalEdge(final FA edge) {
		if (originalEdges.D(edge) != null) {
			return (FA) originalEdges.D(edge);
		} else {
			return edge;
		}
	}

	public static final YA collectNodes(final xA graph) {
		final YA stack = new YA();
		if (!B_2.A(graph)) {
			final B_2 tree = new B_2(graph);

			for (JB nodes = graph.V(); nodes.C(); nodes.B()) {
				final $B rootNode = nodes.L();
				if (tree.D(rootNode)) {
					stack.add(rootNode);
				}
			}
			tree.C();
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
	public void mergeAffected(final xA graph, final $B rootNode) {
		if (!affectedNodes.isEmpty()) {
			JA layers = computeLayers(graph, rootNode);
			propagateRepresentatives(graph, rootNode);
			for (final JB nodes = affectedNodes.Z(); nodes.C(); nodes.B()) {
				final $B node = nodes.L();
				final YA neighbors = getOuterNeighbors(node, getWorkingGraph());
				if (!neighbors.isEmpty()) {
					final $B nca = findCommonAncestor(rootNode, neighbors, layers);
					// Nodes with the same nearest common ancestor of their outer neighbors are
					// collected together, in the order affectedNodes gives them.
					if (ancestorGroups.D(nca) == null) {
						final YA nodeStack = new YA(node);
						ancestorGroups.A(nca, nodeStack);
					} else {
						((YA) ancestorGroups.D(nca)).add(node);
					}
				}
			}
		}
	}

	public static final YA collectReachable(final B_2 tree) {
		final YA stack = new YA();
		// Only nodes for which tree.D holds are kept and expanded. A node that fails the test
		// hides its whole subtree.
		final YA pending = new YA(tree.F(tree.E()));
		while (!pending.isEmpty()) {
			final $B node = pending.X();
			if (tree.D(node)) {
				stack.add(node);
				pending.addAll(tree.F(node));
			}
		}

		// The traversal finds parents before children. J is applied to the result, so callers
		// iterate in the order J produces.
		stack.J();
		return stack;
	}

	private static JA computeLayers(final EB graph, final $B rootNode) {
		final JA dataMap = a.A(new int[graph.E()]);
		com.syvoto.A.B.xA.A(graph, new YA(rootNode), dataMap);
		return dataMap;
	}

	public static final YA getOuterNeighbors(final $B b, final B_2 tree) {
		final YA stack = tree.C(b);
		final YA neighbors = new YA();
		for (final JB nodes = stack.Z(); nodes.C(); nodes.B()) {
			final $B node = nodes.L();
			if (!tree.D(node)) {
				neighbors.add(node);
			}
		}
		return neighbors;
	}

	private void propagateRepresentatives(final xA graph, final $B rootNode) {
		final eA stack = new eA();
		final YA stackOuter = new YA();
		stack.G(rootNode);
		// Collect the node and all its descendants
		while (!stack.isEmpty()) {
			final $B node = ($B) stack.H();
			stackOuter.F(node);
			for (JB c = node.N(); c.C(); c.B()) {
				stack.G(c.L());
			}
		}
		final e eM2Source = graph.C(D.A);
		JB s1 = stackOuter.Z();
		while (s1.C()) {
			final $B node = s1.L();
			Q nodePortInfo = (Q) eM2Source.D(node);
			// The root maps both port nodes from its info object to itself. Other nodes are
			// registered only when C() equals 1, through the neighbor that both their in edge and
			// out edge name.
			if (node.equals(rootNode)) {
				representatives.A(nodePortInfo.B(), node);
				representatives.A(nodePortInfo.A(), node);
			}
			if (nodePortInfo.C() == 1) {
				Q incomingEdgePortInfo = (Q) eM2Source.D(node.c().I());
				Q outgoingEdgePortInfo = (Q) eM2Source.D(node.O().I());

				final $B firstFoundInNeighborhood = incomingEdgePortInfo.B();
				final $B secondFoundInNeighborhood = outgoingEdgePortInfo.B();
				if (firstFoundInNeighborhood.equals(outgoingEdgePortInfo.A())) {
					representatives.A(firstFoundInNeighborhood, node);
				} else if (secondFoundInNeighborhood.equals(incomingEdgePortInfo.A())) {
					representatives.A(secondFoundInNeighborhood, node);
				}
			}
			s1.B();
		}
	}

	public $B findCommonAncestor(final $B rootNode, final YA nodes, final JA layers) {
		final YA neighbors = nodes;
		// Every neighbor is mapped to its representative before the ancestor search. The loop
		// stops early once the root is reached, since no common ancestor can lie higher.
		$B referenceNode = ($B) representatives.D(neighbors.W());
		for (JB nodes1 = neighbors.Z(); nodes1.C(); nodes1.B()) {
			final $B node2 = nodes1.L();
			final $B node3 = ($B) representatives.D(node2);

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
	private $B lowestCommonAncestor($B arg1, $B arg2, JA indexMap) {
		// lowestCommonAncestor assumes that indexMap holds each node's depth from the root and
		// that every non-root node has an in edge U. A node that does not reach the root would
		// make the climb fail.
		if (arg1 == arg2)
			return arg1;

		// Move arg2 up while it has the greater index
		while (indexMap.A(arg1) < indexMap.A(arg2)) {
			arg2 = arg2.U().G();
		}
		// Move arg1 up while it has the greater index
		while (indexMap.A(arg1) > indexMap.A(arg2)) {
			arg1 = arg1.U().G();
		}
		// Go up until both nodes reach the same node
		while (arg1 != arg2) {
			arg1 = arg1.U().G();
			arg2 = arg2.U().G();
		}

		return arg1;
	}

	/**
	 * Records the current state of the affected nodes.
	 */
	public void commitAffected() {
		if (!affectedNodes.isEmpty()) {
			elementBuffer.A(affectedNodes);
		}
	}

	/**
	 * Records the current state of the affected nodes in the alternate mode.
	 */
	public void rollbackAffected() {
		if (!affectedNodes.isEmpty()) {
			elementBuffer.A(affectedNodes, true);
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
	public B buildPathChain(B x, $B node) {
		// Each grouped node wraps the previous chain, so the last node ends up outermost. If no
		// nodes are grouped, x is returned unchanged. If the group is empty, null is returned.
		G p = null;
		if (ancestorGroups.D(node) != null) {
			YA nst = (YA) ancestorGroups.D(node);
			JB nc = nst.Z();
			while (nc.C()) {
				$B n = nc.L();
				if (p == null) {
					p = new G(x, n);

				} else {
					p = new G(p, n);
				}
				nc.B();
			}
			return p;

		}
		return x;
	}

	public void commitNewEdges() {
		elementBuffer.A(routedEdges);
	}

	public void rollbackNewEdges() {
		elementBuffer.B(routedEdges);
	}

	/**
	 * Runs a layout stage on the graph whose bounds ignore the mirror nodes.
	 *
	 * @param graph
	 * @param laySettings
	 */
	public void layoutEdges(xA graph, F laySettings) {
		final hA opts = new hA(hA.ಧ);
		opts.ŋ(false);
		resetCache(graph);
		HashSet recordedNodes = new HashSet<>(affectedNodes);
		final BendPathRouter router = new BendPathRouter(this, laySettings, recordedNodes);
		opts.E(router);
		opts.A(graph);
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
	static final PB adjustBounds(xA orientedGraph, $B node, double oldLocationX, double oldLocationY, double oldWidth, double oldHeight) {
		final PB bounds = new PB(oldLocationX, oldLocationY, oldWidth, oldHeight);
		e minSizes = orientedGraph.C(j.D);
		if (minSizes != null) {
			final aA k_constraint = (aA) minSizes.D(node);
			if (k_constraint != null) {
				final double minWidth = k_constraint.L;
				final double minHeight = k_constraint.K;
				double x = bounds.E();
				double y = bounds.L();
				double w = bounds.I();
				double h = bounds.F();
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
				if (w != bounds.I() || h != bounds.F()) {
					bounds.I(x, y, w, h);
				}
			}
		}
		return bounds;
	}

	private void resetCache(final EB graph) {
		if (affectedNodes == null || affectedNodes.isEmpty()) {
			return;
		}
		JA lineCache = (JA) getLineCache(graph).I();
		JA bendCache = (JA) getBendCache(graph).I();
		for (JB nodes = affectedNodes.Z(); nodes.C(); nodes.B()) {
			$B node = nodes.L();
			YA relatedNodes = getMirrorNodes(node);
			if (relatedNodes == null) {
				continue;
			}
			for (JB nodeCursor = relatedNodes.Z(); nodeCursor.C(); nodeCursor.B()) {
				final $B relatedNode = nodeCursor.L();
				lineCache.A(relatedNode, relatedNode);
				// Each mirror node takes its source node's line cache value as its bend cache
				// entry, and its own line cache entry points to itself.
				bendCache.A(relatedNode, getLineCache(graph).D(node));
			}
		}
		// The caches changed, so the next getWorkingGraph call rebuilds the tree.
		treeValid = false;
	}

	public void dispose() {
		elementBuffer.J();
		tree.C();
		tree = null;
		if (lineCacheView != null) {
			lineCacheView.J();
		}
		if (bendCacheView != null) {
			bendCacheView.J();
		}
		affectedNodes.clear();
		addedNodes.clear();
		addedEdges.clear();
		routedEdges.clear();
	}

	public void registerEdgeMapping(final $B node, final FA edge) {
		final xA g = context.N();
		if (!B_2.B(g)) {
			return;
		}

		final $B cp = edge.G();
		final $B mirrorTgt;
		if (isCopiedSource(cp)) {
			mirrorTgt = ($B) mirrorOrigins.D(cp);
		} else if (isCopiedTarget(cp)) {
			// For a target mirror node the lookup goes through its origin to that origin's tree
			// parent. A source mirror node maps directly to its origin.
			mirrorTgt = ($B) originalNodeMap.D(($B) mirrorOrigins.D(cp));
		} else {

			mirrorTgt = ($B) originalNodeMap.D(cp);
		}
		final vA cache = getLineCache(g);
		final vA bends = getBendCache(g);
		final JA lP = (JA) cache.I();
		final JA bS = (JA) bends.I();
		lP.A(node, node);
		if (mirrorTgt != null) {
			bS.A(node, cache.D(mirrorTgt));
			originalNodeMap.A(node, cache.D(mirrorTgt));
		}

		treeValid = false;
	}

	vA getLineCache(final EB graph) {
		if (lineCacheView == null) {
			lineCacheView = vA.A(graph, j.E);
		}
		return lineCacheView;
	}

	vA getBendCache(final EB graph) {
		if (bendCacheView == null) {
			bendCacheView = vA.A(graph, j.B);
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
		private final K owner;

		public PathComparator(K k, final Map<Object, Object> map) {
			this.owner = k;
			this.orderMap = map;
		}

		@Override
		public int compare(final Object o1, final Object o2) {
			final FA e1 = owner.getOriginalEdge((FA) o1);
			final FA e2 = owner.getOriginalEdge((FA) o2);
			final $B n1 = e1.G();
			final $B n2 = e2.G();
			if (n1 != n2) {
				return com.syvoto.A.B.X.A(n1.f(), n2.f());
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
	private static final class NodeLookupAdapter extends com.syvoto.A.B.nA {
		private final K owner;
		private final AB fallbackMap;

		public NodeLookupAdapter(K k, final AB delegate) {
			this.owner = k;
			this.fallbackMap = delegate;
		}

		@Override
		public Object D(Object edge) {
			// The saved provider's value takes priority. The local map answers only for keys where
			// the saved provider returns null.
			if (owner.savedEdgeProvider.D(edge) != null) {
				return owner.savedEdgeProvider.D(edge);
			} else {
				return this.fallbackMap.D(edge);
			}
		}
	}

	/**
	 * Data provider that returns the value of the replaced comparator
	 * provider and otherwise the comparator stored in the given map.
	 *
	 */
	private static final class MapLookupAdapter extends com.syvoto.A.B.nA {
		private final K owner;
		private final HashMap lookupMap;

		public MapLookupAdapter(K k, final HashMap map) {
			this.owner = k;
			this.lookupMap = map;
		}

		@Override
		public Object D(Object key) {
			if (owner.savedComparatorProvider.D(key) != null) {
				return owner.savedComparatorProvider.D(key);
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
	private static final class BendPathRouter extends com.syvoto.A.C.AB {
		private final F layoutSettings;
		private final HashSet visitedNodes;
		private final K owner;

		public BendPathRouter(K k, F s, final HashSet visNodes) {
			super(null, (f) null);
			this.owner = k;
			this.layoutSettings = s;
			this.visitedNodes = visNodes;
		}

		@Override
		public PB A(xA orientedGraph, $B node, YA nodes) {
			PB bounds = getNodePath(orientedGraph, node);
			if (layoutSettings.L()) {
				e nodeBends = orientedGraph.C(h.C);
				if (nodeBends != null) {
					for (JB nodeCursor = orientedGraph.V(); nodeCursor.C(); nodeCursor.B()) {
						final $B currentNode = nodeCursor.L();

						if (!visitedNodes.contains(currentNode)) {
							com.syvoto.A.C.N[] bendSegments = (com.syvoto.A.C.N[]) nodeBends.D(currentNode);
							if (bendSegments != null) {
								for (int i = 0; i < bendSegments.length; i++) {
									com.syvoto.A.C.N bendSegment = bendSegments[i];
									// A box counts only when both of its extents are positive.
									// Boxes of excluded nodes are skipped. Every node outside
									// visitedNodes that has a segment array adds its box to the
									// bounds.
									if (bendSegment.E().H() > 0.0 && !(bendSegment.E().D() <= 0.0)) {
										final u box = bendSegment.E().A();
										bounds.I(box.P(), box.R());
										bounds.I(box.P() + box.N(), box.R() + box.O());
									}
								}
							}
						}
					}
				}
			}
			if (layoutSettings.H()) {
				e bends = orientedGraph.C(h.A);
				if (bends != null) {
					for (GA edgeCursor = orientedGraph.___2(); edgeCursor.C(); edgeCursor.B()) {
						com.syvoto.A.C.N[] bendSegments = (com.syvoto.A.C.N[]) bends.D(edgeCursor.K());
						if (bendSegments != null) {
							for (int i = 0; i < bendSegments.length; i++) {
								com.syvoto.A.C.N bendSegment = bendSegments[i];
								if (bendSegment.E().H() > 0.0 && !(bendSegment.E().D() <= 0.0)) {
									final u box = bendSegment.E().A();
									double halfWidth = box.N() * 0.5;
									double halfHeight = box.O() * 0.5;
									double centerX = box.P() + halfWidth;
									double centerY = box.R() + halfHeight;
									// Transform the box according to the layout orientation
									if (isHorizontal(orientedGraph)) {
										switch (x.A(getDirection(orientedGraph))) {
											case TOP_TO_BOTTOM:
												bounds.I(-centerX - halfWidth, centerY - halfHeight);
												bounds.I(-centerX + halfWidth, centerY + halfHeight);
												break;
											case BOTTOM_TO_TOP:
												bounds.I(centerX - halfWidth, -centerY - halfHeight);
												bounds.I(centerX + halfWidth, -centerY + halfHeight);
												break;
											case LEFT_TO_RIGHT:
												bounds.I(centerY - halfHeight, centerX - halfWidth);
												bounds.I(centerY + halfHeight, centerX + halfWidth);
												break;
											case RIGHT_TO_LEFT:
												bounds.I(-centerY - halfHeight, -centerX - halfWidth);
												bounds.I(-centerY + halfHeight, -centerX + halfWidth);
												break;
											default:
												break;
										}
									} else {
										switch (x.A(getDirection(orientedGraph))) {
											case TOP_TO_BOTTOM:
												bounds.I(centerX - halfWidth, centerY - halfHeight);
												bounds.I(centerX + halfWidth, centerY + halfHeight);
												break;
											case BOTTOM_TO_TOP:
												bounds.I(-centerX - halfWidth, -centerY - halfHeight);
												bounds.I(-centerX + halfWidth, -centerY + halfHeight);
												break;
											case LEFT_TO_RIGHT:
												bounds.I(-centerY - halfHeight, centerX - halfWidth);
												bounds.I(-centerY + halfHeight, centerX + halfWidth);
												break;
											case RIGHT_TO_LEFT:
												bounds.I(centerY - halfHeight, -centerX - halfWidth);
												bounds.I(centerY + halfHeight, -centerX + halfWidth);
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

			bounds = A(orientedGraph, node, nodes, bounds);

			return K.adjustBounds(orientedGraph, node, bounds.E(), bounds.L(), bounds.I(), bounds.F());
		}

		/**
		 * Calculates the bounds of the graph without the mirror nodes of the
		 * given node.
		 *
		 * @param graph  The graph.
		 * @param node   The node.
		 */
		final PB getNodePath(final xA graph, final $B node) {
			// getMirrorNodes returns null for a node without mirror nodes. The HashSet copy
			// constructor then throws, so this relies on the node having been processed.
			HashSet ignoredElements = new HashSet<>(this.owner.getMirrorNodes(node));
			YA nodeElems = new YA();
			for (JB nodes = graph.V(); nodes.C(); nodes.B()) {
				$B n1 = nodes.L();
				if (!ignoredElements.contains(n1)) {
					nodeElems.add(n1);
				}
			}
			GB edgeElems = new GB();
			for (GA edges = graph.___2(); edges.C(); edges.B()) {
				FA e2 = edges.K();
				if (!ignoredElements.contains(e2.G()) && !ignoredElements.contains(e2.I())) {
					edgeElems.add(e2);
				}
			}
			return com.syvoto.A.C.Y.A(graph, nodeElems.Z(), edgeElems.R(), false, false, true);
		}

		final boolean isHorizontal(EB g) {
			e em4Partition = g.C(K.ORIENTATION_KEY);
			if (em4Partition != null) {
				m po = (m) em4Partition.D(g);
				return po.B(po.ґ());
			} else {
				return false;
			}
		}

		final byte getDirection(EB g) {
			final e em4Partition = g.C(K.ORIENTATION_KEY);
			if (em4Partition != null) {
				return (byte) ((m) em4Partition.D(g)).ґ().A();
			} else {
				// If no orientation data is registered, the direction is treated as top to bottom.
				return (byte) x.TOP_TO_BOTTOM.A();
			}
		}
	}
}
