/*
 * Parent and child relation of a tree graph seen from a chosen root, whatever the direction of
 * its edges: each node's parent is its neighbour on the path to the root.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.GraphData;

public class TreeStructure {
	private final Node root;

	/** Parent node of each node; the root and nodes not reached from it have none. */
	private final DataMap parents;

	public TreeStructure(GraphData graph, Node root) {
		this.root = root;
		this.parents = graph.createNodeMap();
		if (root == null) {
			return;
		}
		// depth-first from the root, over in- and out-edges alike
		NodeStack pending = new NodeStack();
		pending.push(root);
		parents.set(root, root);
		while (!pending.isEmpty()) {
			Node n = (Node) pending.pop();
			for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Node m = e.opposite(n);
				if (parents.getObject(m) == null) {
					parents.set(m, n);
					pending.push(m);
				}
			}
		}
	}

	public Node getRoot() {
		return root;
	}

	/** Returns the node on the path to the root next to n, or null for the root itself. */
	public Node getParent(Node n) {
		Object p = parents.getObject(n);
		return p == n ? null : (Node) p;
	}

	/** A node is a leaf when no neighbour has it as its parent. */
	public boolean isLeaf(Node n) {
		for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
			Node m = ec.edge().opposite(n);
			if (m != n && parents.getObject(m) == n) {
				return false;
			}
		}
		return true;
	}
}
