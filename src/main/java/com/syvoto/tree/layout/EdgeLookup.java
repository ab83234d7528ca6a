/*
 * Edge groups at a tree node: collectEdges lists a node's out-edges in their current order and
 * groupOf reads an edge's group id. An instance describes how the edges at a node share its
 * border: the port distribution and the ratio along the border where a single port sits.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;

public class EdgeLookup {
	private final PortDistribution distribution;

	private final double ratio;

	public EdgeLookup(PortDistribution distribution, double ratio) {
		if (ratio < 0 || ratio > 1) {
			throw new IllegalArgumentException("ratio " + ratio);
		}
		this.distribution = distribution;
		this.ratio = ratio;
	}

	public PortDistribution getDistribution() {
		return distribution;
	}

	public double getRatio() {
		return ratio;
	}

	/**
	 * Returns a new list of the out-edges of node; the order is the node's out-edge order so that
	 * edges of one group stay together only where they already are.
	 */
	public static EdgeList collectEdges(Node node, EdgeMap2 groups) {
		EdgeList result = new EdgeList();
		for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
			result.addLast(ec.edge());
		}
		return result;
	}

	/** The group id of edge, or null without a group map. */
	public static Object groupOf(Edge edge, EdgeMap2 groups) {
		return groups == null ? null : groups.getObject(edge);
	}
}
