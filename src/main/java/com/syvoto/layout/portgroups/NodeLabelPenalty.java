/*
 * During init, registers a padded box around every node that has a margin or label insets and tags
 * each box with the node that owns it. visit later collects the owners of the boxes the context
 * reports for a path node and adds them to that node's blocking nodes.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.NodeInsets;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.NodeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Penalty rules for paths that come in near labels of nodes.
 */
class NodeLabelPenalty extends RouterBase {

	@Override
	public void init(LayoutContext dataProvider, LayoutSink initial) {
		super.init(dataProvider, initial);
		GraphData graph = dataProvider.getGraphData();
		double margin = dataProvider.getSettings().getMargin();
		
		// collect all label boxes if present
		if (margin > 0 || NodeInsets.hasInsets(graph)) {
			for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
				com.syvoto.geom.Node node = nodes.node();
				Bounds2 nodeBounds = graph.getBounds(node);
				NodeInsets labelInsets = NodeInsets.getInsets(graph, node);
				if (margin > 0 || !NodeInsets.EMPTY.equals(labelInsets)) {
					// Same padding as NodeEdgePenalty.nodeBoxContains: margin plus inset on each
					// side, so the width grows by twice the margin plus the left and right insets.
					Bounds2 boxBounds = new Bounds2(
							nodeBounds.getX() - margin - labelInsets.left,
							nodeBounds.getY() - margin - labelInsets.top,
							nodeBounds.getWidth() + 2.0 * margin + labelInsets.left + labelInsets.right,
							nodeBounds.getHeight() + 2.0 * margin + labelInsets.top + labelInsets.bottom);
					getContext().addLabelBox(boxBounds, new LabelEntry(node));
				}
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void visit(Node node) {
		Iterable entries = getContext().getEdgesOf(node);
		
		List<Object> nodes = getContext().getBlockingNodes(node);
		
		List<Object> labelNodes = new ArrayList<Object>(nodes);
		for (Obstacle entry : (Iterable<Obstacle>) entries) {
			if (entry.getData() instanceof LabelEntry) {
				com.syvoto.geom.Node source = ((LabelEntry)entry.getData()).node;
				// keep only label box owners that are not blocking nodes yet
				if (!nodes.contains(source)) {
					labelNodes.add(source);
				}
			}
		}
		// Replaces any earlier value under this key with the new list, which may be empty.
		node.setData(PenaltyKeys.BLOCKING_NODES, labelNodes);
	}

	private static class LabelEntry {
		final com.syvoto.geom.Node node;

		LabelEntry(com.syvoto.geom.Node node) {
			this.node = node;
		}
	}

}
