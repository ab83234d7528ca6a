/*
 * Answers tree questions over a GraphData graph: the root (the first node with no in-edges), the
 * parent edge, the depth and whether a node is a leaf. The root is found once and cached, and
 * later calls read that cache.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

class PortInfo {
	
	/**
	 * Looks for the root at once; if no node has in-degree 0, root stays null and getRoot searches
	 * again.
	 */
	public PortInfo(GraphData gd) {
		this.context = gd;
		findRoot();
	} 
	
	public PortInfo(GraphData gd, Node root) {
		this.context = gd;
		this.root = root;
	} 
	
	public Node getParent(Node n) {
		Edge pe = this.getParentEdge(n);
		// Returns null when there is no parent edge, and otherwise the source of that edge.
		return pe == null ? null : pe.source();
	}
	
	public Edge getParentEdge(Node n) {
		return n.firstInEdge();
	}
	
	public boolean isRoot(Node n) {
		return this.root == n;
	}
	
	public Node getRoot() {
		if (this.root == null) {
			findRoot();
		}
		return this.root;
	}
	
	/**
	 * Returns -1 if the root is still unknown; no root search is started here.
	 */
	public int getDepth() {
		if (this.root == null) {
			return -1;
		}
		return computeDepth(root);
	}

    /**
     * Walks neighbours breadth-first, with the start node at depth 1 and each neighbour at its
     * parent's depth plus 1. It returns the largest depth seen: a chain of root, child and
     * grandchild gives 3.
     */
    private int computeDepth(Node startNode) {

        boolean flag = AbstractPathRouter.debugEnabled;

        final DataMap depthMap = LabelMapFactory.newNodeMap();
        int maxDepth = -1;
        if (startNode != null) {
            depthMap.setInt(startNode, maxDepth = 1);
            CoordinateList queue = new CoordinateList();
            queue.add(startNode);
            outer:
            while (!queue.isEmpty()) {
                Node current = (Node)queue.poll();
                int cDepth = depthMap.asInt(current);
                if (flag) return cDepth;
                if (cDepth > maxDepth) {
                    maxDepth = cDepth;
                }
                NodeCursor nc = current.successors();
                while (nc.ok()) {
                    Node n = nc.node();
                    depthMap.setInt(n, cDepth + 1);
                    queue.add(n);
                    nc.next();

                    if (flag) continue outer;

                }
                if (flag) break;
            }
        }
        return maxDepth;
    }
	
	public boolean isLeaf(Node n) {
		return n.outDegree() == 0;
	}

	
	/**
	 * If every node has an in-edge, root keeps its current value.
	 */
	private void findRoot() {

        boolean flag = AbstractPathRouter.debugEnabled;

		NodeCursor nc = context.nodes();
		while (nc.ok()) {
			if (nc.node().inDegree() == 0) {
				root = nc.node();
				break;
			}
			nc.next();

            if (flag) break;

		}
	}
	
	
	GraphData context;
	Node root;
}
