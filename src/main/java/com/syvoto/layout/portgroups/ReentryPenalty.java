/*
 * Adds a fixed cost to path segments that step backwards in grid-cell coordinates, measured
 * against the direction from the edge's source side to its target side. setLayoutContext builds a
 * GridCellPartition, and its presence together with a positive reentry penalty read in onInit
 * enables the handler. reset clears it, so a layout context must be set again before the next
 * init. calculateSegmentCosts compares the grid cells of a segment's two ends, read from node
 * data, with those of the first source-side and first target-side node in the PenaltyContext.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.GridLayout;

import java.util.Arrays;

/**
 * This penalty handler calculates the penalty for each edge segment based on its reentry into the partition grid. 
 * This behaviour can be turned on or off through the 
 * {@link PenaltySettings#getPenaltySettings() penalty settings} of this particular edge.
 */
class ReentryPenalty extends PortHandlerBase {

	private double penalty;
	private boolean enabled;
	private GridLayout gridCellPartition;
	
	/**
	 * Reset this object. 
	 */
	@Override
	protected void reset() {
		super.reset();
		gridCellPartition = null;
	}
	
	/**
     * Set the data context of this object. 
     */
	@Override
	protected void setLayoutContext(LayoutContext context) {
		super.setLayoutContext(context);
		// Only its presence matters here: enabled stays false while this is null, and the grid
		// positions themselves come from node data under GRID_X and GRID_Y.
		gridCellPartition = GridLayout.getLayout(context.getGraphData());
	}
	
	/**
     * This method is called when the initialization for a dedicated penalty context has been finished.
     * 
     * @param context the penalty context for the current edge
     */
	@Override
	protected void onInit(PenaltyContext context) {
		super.onInit(context);
		// Read from the nested PenaltySettingsBase of the edge's settings, and a value of zero
		// disables the handler for this edge.
		penalty = getRouteContext().getSettings().getReentryPenalty();
		enabled = gridCellPartition != null && penalty > 0;
	}
	
	/**
	 * Fills the segment costs with the reentry penalty if the segment from the path end to the given node
	 * moves back against the direction from source to target in grid coordinates.
	 * 
	 * @param pathEnd the starting point of the segment under investigation
	 * @param node the last path node of the segment under investigation
	 * @param probes the probes of the segment
	 * @param edgeSegments the edge segments
	 * @param pathSegmentCosts the costs to fill
	 * @param pathSegmentHeuristicCosts the heuristic costs
	 */
	@Override
	void calculateSegmentCosts(PathEnd pathEnd, Node node, Probe[] probes, EdgeSegment[] edgeSegments, double[] pathSegmentCosts, double[] pathSegmentHeuristicCosts) {
		double penalty = 0d;
		// Segments whose path end has no edge are never penalised.
		if (enabled && pathEnd.getEdge() != null) {
			// check if the segment moves back in the grid
			if (isReentering(pathEnd, node)) {
				 penalty = this.penalty;
			}
		}
		// The flag is recorded even when the penalty is zero, so every evaluated segment leaves an
		// entry.
		recordPenaltyFlag("punish reentering partition grid cells", penalty, false);
        if (penalty > 0)
        {
            // Overwrites every entry with the penalty instead of adding to it, and with no penalty
            // the array stays untouched.
            Arrays.fill(pathSegmentCosts, penalty);
        }
	}
	
	private boolean isReentering(PathEnd pathEnd, Node node) {
		// Only the first node on each side serves as the reference. Example: source cell x 2,
		// target cell x 5, prev x 4 and node x 3 give 2 < 5 and 3 < 4, so the step counts as
		// reentering.
		Node source = getRouteContext().getNodeAt(0);
		int minSourceX = getGridX(source);
		int minSourceY = getGridY(source);
		Node target = getRouteContext().getEdgeNodeAt(0);
		int minTargetX = getGridX(target);
		int minTargetY = getGridY(target);
		Node prev = pathEnd.getNode();
		// On each axis, when source and target differ, a step against the source-to-target order
		// counts. When they share a column or row, any step from a cell off that line in the
		// direction of the line counts. X and Y are tested independently, so one backward axis is
		// enough.
		return (minSourceX < minTargetX && getGridX(node) < getGridX(prev))
					|| (minSourceX > minTargetX && getGridX(node) > getGridX(prev))
					|| (minSourceX == minTargetX && getGridX(prev) > minTargetX && getGridX(prev) > getGridX(node))
					|| (minSourceX == minTargetX && getGridX(prev) < minTargetX && getGridX(prev) < getGridX(node))
					|| (minSourceY < minTargetY && getGridY(node) < getGridY(prev))
					|| (minSourceY > minTargetY && getGridY(node) > getGridY(prev))
					|| (minSourceY == minTargetY && getGridY(prev) > minTargetY && getGridY(prev) > getGridY(node))
					|| (minSourceY == minTargetY && getGridY(prev) < minTargetY && getGridY(prev) < getGridY(node))
					;
	}

	private int getGridX(Node node) {
		Integer value = (Integer)node.getData(PenaltyKeys.GRID_X);
		if (value != null) {
			return value;
		}
		// A node without grid data reports -1, which then takes part in the comparisons above like
		// any other cell index.
		return -1;
	}
	
	private int getGridY(Node node) {
		Integer value = (Integer)node.getData(PenaltyKeys.GRID_Y);
		if (value != null) {
			return value;
		}
		return -1;
	}

}
