/*
 * Lays out nodes group by group in depth-first order. A stack seeded with the ordering's roots is
 * popped repeatedly: leaf entries add their node to the caller's stack, and other entries open a
 * workspace scope in which the base layouter handles the current group. The workspace is prepared,
 * layered and begun before the loop and finished, committed and released after it.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

/**
 * Lays out the parts of the node ordering one after another, starting at its roots.
 */
class ComponentLayouter extends BaseLayouter {
	private NodeComparator graph;
	private NodeOrdering ordering;
	private RouteWorkspace workspace;

	public ComponentLayouter(NodeComparator graph,
			NodeOrdering nodeInfo) {
		this.graph = graph;
		this.ordering = nodeInfo;
	}

	@Override
	public void layoutComponent(NodeStack nodes) {
		boolean LB = LabelLayoutGraph.enabled;
		RouteWorkspace workspace = new RouteWorkspace(this.graph,
				this.ordering);
		workspace.prepare();
		workspace.buildLayers();

		CoordinateList list = new CoordinateList();
		NodeStack currentGroup = new NodeStack();
		ElementBuffer filter = new ElementBuffer(graph);

		workspace.beginPass();
		list.push(this.ordering.getRoot());
		while (!list.isEmpty()) {
			TreeNodeItem side = (TreeNodeItem) list.pop();
			if (LB)
				return;
			if (side.isLeaf()) {
				Node vc = side.node();
				nodes.add(vc);
				if (!LB)
					continue;
			}
			// enter and save are matched by restore and leave once the group's sides have been
			// pushed.
			workspace.enter(side);
			filter.flush();
			currentGroup.clear();
			collectNodes(this.graph);
			super.layoutComponent(currentGroup);
			NodeCursor nc = currentGroup.cursor();
			// Sides are pushed from the last group node to the first, so they are popped in the
			// group's own order.
			nc.toLast();
			while (nc.ok()) {
				Node v = nc.node();
				list.push(this.ordering.sideOf(v));
				nc.prev();
				if (LB)
					break;
			}
			filter.flush();
			workspace.leave(side);
			if (LB)
				break;
		}
		workspace.finishPass();
		workspace.commit();
		workspace.release();
	}
}
