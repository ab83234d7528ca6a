/*
 * Takes a list of edges, sorts it by decreasing depth, and handles each unmerged edge of depth at
 * least one whose bend list exists and passes RerouteRules: every edge of that bend list is
 * rerouted before the rules are applied to it. Rerouting one edge detaches it and its redirect
 * from both endpoints and from the environment's graph. An endpoint on side A that is left with
 * out-degree two is then collapsed by rerouteNode, which joins the node's two edges into one edge,
 * patches the face list and removes the node. The edge that reroute is processing is kept in a
 * field because rerouteNode locks it.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.Comparator;

/**
 * Reroutes edges in the order of decreasing depth and removes the nodes of
 * degree two that the rerouting leaves behind.
 */
class EdgeReorderer {
	private LabelEnvironment graph;
	/**
	 * Graph taken from the environment; every edge and node that this class removes, hides or
	 * creates goes through it.
	 */
	private NodeComparator graphEdges;
	/**
	 * Node ordering of the environment; its sides decide which adjacency lists an edge is detached
	 * from or attached to.
	 */
	private NodeOrdering nodeInfo;

	public EdgeReorderer(LabelEnvironment graph) {
		this.graph = graph;
		this.graphEdges = this.graph.getGraph();
		this.nodeInfo = this.graph.getOrdering();
	}

	/**
	 * Sorts the caller's list in place, so deeper edges are handled before shallower ones;
	 * currentEdge is set before any rerouting so that rerouteNode locks the edge whose bends are
	 * being processed.
	 */
	public void reroute(EdgeList el) {
		boolean LB = LabelLayoutGraph.enabled;
		sortEdges(el);
		EdgeCursor ec = el.cursor();
		while (ec.ok()) {
			currentEdge = ec.edge();
			// Merged edges and edges of depth zero or less are left untouched.
			if (!graph.isMerged(currentEdge)
					&& graph.getDepth(currentEdge) >= 1) {
				EdgeList bl = graph.getBends(currentEdge);
				if (bl != null) {
					if (RerouteRules.isApplicable(graph,
							currentEdge)) {
						// The bends are rerouted before the rules are applied, so
						// RerouteRules.apply sees the graph with the collapsed nodes already
						// removed.
						rerouteAll(bl);
						RerouteRules.apply(graph,
								currentEdge);
					}
				}
			}
			ec.next();
			if (LB)
				break;
		}
	}

	/**
	 * Reroutes the edges of the given list in list order; when called directly rather than through
	 * reroute, rerouteNode locks whatever currentEdge last held, which is null before the first
	 * reroute call.
	 */
	public void rerouteAll(EdgeList el) {
		boolean LB = LabelLayoutGraph.enabled;
		EdgeCursor ec = el.cursor();
		while (ec.ok()) {
			rerouteEdge(ec.edge());
			ec.next();
			if (LB)
				break;
		}
	}

	/**
	 * Detaches edge and its redirect; which adjacency lists they leave depends on the sides of the
	 * two endpoints in the node ordering.
	 */
	public void rerouteEdge(Edge edge) {
		boolean LB = LabelLayoutGraph.enabled;
		Edge redirectedEdge = graph.getRedirect(edge);
		graph.getFirstEdge(edge);
		graph.getLastEdge(edge);
		Node source = edge.source();
		Node target = edge.target();
		TreeNodeItem sourceSide = nodeInfo
				.sideOf(source);
		TreeNodeItem targetSide = nodeInfo
				.sideOf(target);

		// Opposite sides: the edge leaves the source's out-edges and the redirect leaves the
		// target's in-edges, and only the target is considered for collapsing.
		if (sourceSide == targetSide.parent()) {
			graph.removeOutEdge(source, edge);
			graph.removeInEdge(target, redirectedEdge);
			graphEdges.removeEdge(edge);
			graphEdges.removeEdge(redirectedEdge);
			if (!graph.isSideA(target))
				return;
			rerouteNode(target);
			if (!LB)
				return;
		}

		if (targetSide == sourceSide.parent()) {
			graph.removeOutEdge(target, redirectedEdge);
			graph.removeInEdge(source, edge);
			graphEdges.removeEdge(edge);
			graphEdges.removeEdge(redirectedEdge);
			if (!graph.isSideA(source))
				return;
			rerouteNode(source);
			if (!LB)
				return;
		}

		// Sides not opposite: both edges leave in-edge lists, and each endpoint on side A is
		// passed on; rerouteNode ignores any whose out-degree is not two.
		graph.removeInEdge(target, redirectedEdge);
		graph.removeInEdge(source, edge);
		graphEdges.removeEdge(edge);
		graphEdges.removeEdge(redirectedEdge);

		if (graph.isSideA(source)) {
			rerouteNode(source);
		}
		if (graph.isSideA(target)) {
			rerouteNode(target);
		}

	}

	/**
	 * Collapses a node with exactly two out-edges: the two edges through it are replaced by one
	 * edge between their far ends, the face list and prev-face links are rewired, the new edge is
	 * attached at both ends, and the node and its side are removed.
	 */
	private void rerouteNode(Node node) {
		boolean LB = LabelLayoutGraph.enabled;
		if (node.outDegree() != 2)
			return;

		Edge loopForward = graph.getNodeInfo(node).firstEdge();
		Edge loop;
		Edge last;
		if (graph.isRedirected(loopForward)) {
			loop = graph.getRedirect(loopForward);
			loopForward = graph.getLastEdge(loop);
			last = graph.getRedirect(loopForward);
			if (LB) {
				last = graph.getRedirect(loopForward);
				loop = graph.getFirstEdge(loopForward);
				graph.getRedirect(loop);
			}
		} else {
			last = graph.getRedirect(loopForward);
			loop = graph.getFirstEdge(loopForward);
			graph.getRedirect(loop);
		}
		Edge first = graph.getNextFace(loop);

		EdgeList facial = graph.getEdgeList(loop);
		graph.markLocked(first);
		Edge color0;
		Edge color1;
		merge: {
			// a face of two edges keeps its next edge
			if (facial.size() == 2) {
				// No new edge is created here; first is hidden together with its redirect and
				// reused as color0, and color1 comes from splitEdge only when first has no
				// redirect.
				color0 = first;
				color1 = graph.getRedirect(color0);
				graphEdges.hideEdge(color0);
				if (color1 != null) {
					graphEdges.hideEdge(color1);
					if (LB)
						color1 = graph.splitEdge(color0);
				} else {
					color1 = graph.splitEdge(color0);
				}
				graph.setEndpoint(color0, false);
				if (!LB)
					break merge;
			}

			// otherwise both edges at the node are replaced by a new edge
			Edge preceding = graph.getFirstEdge(loop);
			Edge succeeding = graph.getLastEdge(loopForward);
			color0 = graphEdges.createEdge(loop.source(),
					loopForward.target());
			color1 = graph.splitEdge(color0);
			// The new edge takes loop's cell in the face list so the face keeps its cyclic order;
			// loop and loopForward are dropped afterwards.
			Bounds s = facial.insert(color0,
					graph.getEdgeList(loop));
			graph.setCell(color0, s);
			facial.remove(loop);
			facial.remove(loopForward);
			// A neighbour whose prev-face link pointed at a removed edge is repointed at color0,
			// and color0 inherits the link that the removed edge had to that neighbour.
			if (preceding != null) {
				if (graph.getPrevFace(loop) == preceding) {
					graph.setPrevFace(color0, preceding);
				}
				if (graph.getPrevFace(preceding) == loop) {
					graph.setPrevFace(preceding, color0);
				}
			}
			if (succeeding != null) {
				if (graph.getPrevFace(loopForward) == succeeding) {
					graph.setPrevFace(color0, succeeding);
				}
				if (graph.getPrevFace(succeeding) == loopForward) {
					graph.setPrevFace(succeeding, color0);
				}
			}

			// color0 redirects to first, the edge that follows loop in its face.
			graph.setRedirect(color0, first);
		}

		Node v = color0.source();
		Node w = color0.target();

		TreeNodeItem sourceSide = nodeInfo.sideOf(v);
		TreeNodeItem targetSide = nodeInfo.sideOf(w);

		assign: {
			// Attachment at the new edge's ends follows the side rule of rerouteEdge: opposite
			// sides use out-edges at one end and in-edges at the other, otherwise out-edges at
			// both ends.
			if (targetSide == sourceSide.parent()) {
				graph.setOutEdges(v, loop, color0);
				graph.setInEdges(w, last, color1);
				if (!LB)
					break assign;
			}

			if (sourceSide == targetSide.parent()) {
				graph.setInEdges(v, loop, color0);
				graph.setOutEdges(w, last, color1);
				if (LB) {
					graph.setOutEdges(v, loop, color0);
					graph.setOutEdges(w, last, color1);
				}
			} else {
				graph.setOutEdges(v, loop, color0);
				graph.setOutEdges(w, last, color1);
			}
		}

		// Locks the edge that reroute is processing, not one created here; the node's side is
		// looked up and removed from the ordering while the node is still in the graph.
		graph.markLocked(currentEdge);
		nodeInfo.removeSide(nodeInfo.sideOf(node));
		graphEdges.removeNode(node);
	}

	/**
	 * Orders edges by decreasing depth.
	 */
	static class DegreeComparator implements Comparator<Object> {
		private final EdgeReorderer router;

		DegreeComparator(EdgeReorderer router) {
			this.router = router;
		}

		@Override
		public int compare(Object o1, Object o2) {
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			// Depths are passed as e2 then e1, which reverses the comparison so that edges of
			// greater depth sort first; depths 1, 3, 2 become 3, 2, 1.
			return IntMath.compareInts(router.graph
					.getDepth(e2), router.graph
					.getDepth(e1));
		}
	}

	private void sortEdges(EdgeList edgeList) {
		edgeList.sort(new DegreeComparator(this));
	}

	/**
	 * Set by reroute for each edge it visits and read by rerouteNode when locking.
	 */
	private Edge currentEdge = null;
}
