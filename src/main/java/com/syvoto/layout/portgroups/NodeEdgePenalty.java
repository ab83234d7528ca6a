/*
 * Penalises route segments that run past or leave nodes other than the edge's own end nodes, using
 * lists of blocking nodes and blocking edges attached to each path node under PenaltyKeys. A
 * spanning tree from the layout context marks nodes that are exempt. The edge's port candidates
 * decide whether a blocking node already holds a port point, and a padded box around each blocking
 * node decides whether it encloses the target-side bounds. calculateCost charges the penalty up to
 * twice for a path end. calculateSegmentCosts either defers to the base class per segment, when a
 * port candidate has a fixed side, or fills all segment costs at once.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.NodeInsets;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortSide3;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;

import java.util.Arrays;
import java.util.List;

/**
 * This penalty handler calculates penalty costs for edge segments that cross or go near node boxes.
 */
class NodeEdgePenalty extends PortHandlerBase {

    private double penalty;

    /**
     * These per-edge fields are filled in onInit only while the handler is enabled, and the
     * helpers that read them run only behind an enabled check, directly or through
     * hasVisibleEdges.
     */
    private com.syvoto.geom.Node sourceNode;
    private com.syvoto.geom.Node targetNode;
    private Bounds2 edgeBounds;
    private SpanningTree nodeHitTester;
    private boolean enabled;
    private PortCandidates candidates;
    private boolean hasVisibleEdges;
    
    /**
	 * Reset this object. 
	 */
    @Override
    protected void reset() {
        super.reset();
        sourceNode = null;
        targetNode = null;
        edgeBounds = null;
        nodeHitTester = null;
        candidates = null;
        hasVisibleEdges = false;
    }

    /**
     * Set the data context of this object. 
     */
    @Override
    protected void setLayoutContext(LayoutContext context) {
        super.setLayoutContext(context);
        // Must be set before routing, since the blocking checks call isInTree on it without a null
        // test.
        nodeHitTester = context.getSpanningTree();
    }

    /**
     * This method is called when the initialization for a dedicated penalty context has been finished.
     * 
     * @param context the penalty context for the current edge
     */
    @Override
    protected void onInit(PenaltyContext context) {
        super.onInit(context);
        // Taken from the nested PenaltySettingsBase; a value of zero or below leaves the per-edge
        // fields as reset left them.
        penalty = context.getSettings()
                         .getPenaltySettings()
                         .getPenalty();
        enabled = penalty > 0;

        if (enabled) {
            Edge current = getRouteContext().getCurrentEdge();
            sourceNode = current.source();
            targetNode = current.target();
            // The bounds of the node that PenaltyContext.getEdgePath derives from the target-side
            // nodes, and isNodeBlocked asks whether a blocking node's padded box encloses them.
            edgeBounds = context.getEdgePath()
                                .getBounds();

            candidates = getLayoutContext().getPortCandidates(current);
            // True when some available candidate has a fixed side, which switches
            // calculateSegmentCosts to the per-segment path.
            hasVisibleEdges = hasNonEmptyEdges(candidates);
        }
    }

    @Override
    protected double calculateCost(PathEnd pathEnd) {
        double penaltyCosts = 0;
        // A path end without a successor costs nothing. Each of the two tests below adds the full
        // penalty, so one path end can cost 0, the penalty or twice the penalty.
        if (enabled && pathEnd.getPrevious() != null) {
            if (isNearNodeEdge(pathEnd.getNode())) {
                penaltyCosts += penalty;
            }
            // Evaluates the step from the successor to this path end, that is, the segment that
            // led here.
            if (isBlockedSegment(pathEnd.getPrevious(), pathEnd.getNode(), pathEnd.getProbe())) {
                penaltyCosts += penalty;
            }
        }
        return penaltyCosts;
    }

    /**
     * Calculates the penalty for the segments from the given path end to the given node.
     * <p>
     * If any port candidate has a side other than {@link PortSide3#ANY}, the costs are calculated
     * per segment by the base class. Otherwise, all segments get the penalty if the segment is blocked.
     * </p>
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

        if (hasVisibleEdges) {
            super.calculateSegmentCosts(pathEnd, node, probes, edgeSegments, pathSegmentCosts, pathSegmentHeuristicCosts);
        } else {
            // the simple case with element-wise penalty calculation on single segments
            if (enabled && isBlockedSegment(pathEnd, node, null)) {
                penalty = this.penalty;
            }

            if (penalty > 0) {
                // Every segment gets the same value, overwriting the previous entries.
                Arrays.fill(pathSegmentCosts, penalty);
            }
            // Recorded once as a flag for the whole call, whereas calculateSegmentCost records a
            // penalty per segment.
            recordPenaltyFlag("punish minimal node to edge distance", penalty, false);
        }
    }

    @Override
    protected double calculateSegmentCost(PathEnd pathEnd, Node node, Probe probe, EdgeSegment edgeSegment, double costs) {
        double penaltyCosts = 0;
        if (enabled && isBlockedSegment(pathEnd, node, probe)) {
            penaltyCosts = penalty;
        }
        recordPenalty("punish minimal node to edge distance", penaltyCosts, false);
        return penaltyCosts;
    }

    @SuppressWarnings("unchecked")
    private static boolean hasNonEmptyEdges(PortCandidates candidates) {
        for (PortConstraint candidate : (List<PortConstraint>) (List) candidates.getAvailable(false)) {
            // Null entries are skipped and an empty list yields false, and sides are compared by
            // their numeric values.
            if (candidate != null && candidate.getSide().getValue() != PortSide3.ANY.getValue()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean isNearNodeEdge(Node node) {
        com.syvoto.geom.Node blockingNode = null;
        // Takes the first blocking node that is neither in the spanning tree nor the edge's own
        // source or target.
        for (com.syvoto.geom.Node neighbor : (List<com.syvoto.geom.Node>) (List) blockingNodes(node)) {
            if (!nodeHitTester.isGroupNode(neighbor) && neighbor != sourceNode && neighbor != targetNode) {
                blockingNode = neighbor;
                break;
            }
        }
        // Near means such a node exists, holds no port point and does not enclose the target-side
        // bounds; failing any of these three returns false.
        if (blockingNode == null || isEdgeCrossing(blockingNode) || isNodeBlocked(blockingNode)) {
            return false;
        }
        return true;
    }

    private boolean isNodeBlocked(com.syvoto.geom.Node neighbor) {
        return nodeBoxContains(edgeBounds, neighbor);
    }

    private boolean isEdgeCrossing(com.syvoto.geom.Node blockingNode) {
        // With no sorted candidates nothing can cross. Otherwise a single port point inside the
        // node's unpadded bounds is enough.
        List<?> sorted = candidates.getSorted(false);
        if (!sorted.isEmpty()) {
            Bounds2 nodeBounds = getLayoutContext().getGraphData().getBounds(blockingNode);
            for (Object candidate : sorted) {
                if (nodeBounds.contains(candidates.getPoint((PortConstraint) candidate, false))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean nodeBoxContains(Bounds2 bounds, com.syvoto.geom.Node neighbor) {
        double margin = getLayoutContext().getSettings().getMargin();
        Bounds2 nodeBounds = getLayoutContext().getGraphData().getBounds(neighbor);
        NodeInsets labelInsets = NodeInsets.getInsets(getLayoutContext().getGraphData(), neighbor);

        // The box grows the node by the margin plus the label inset on each side. Example: x 10,
        // width 30, margin 5, left inset 2 and right inset 3 give a box with x 3 and width 45.
        Bounds2 boxBounds = new Bounds2(
                nodeBounds.getX() - margin - labelInsets.left,
                nodeBounds.getY() - margin - labelInsets.top,
                nodeBounds.getWidth() + 2.0 * margin + labelInsets.left + labelInsets.right,
                nodeBounds.getHeight() + 2.0 * margin + labelInsets.top + labelInsets.bottom);
        // The whole rectangle must lie inside the box, so a partial overlap returns false.
        boolean inside = boxBounds.containsRect(bounds);
        return inside;
    }

    private boolean isBlockedSegment(PathEnd pathEnd, Node node, Probe probe) {
        Node prev = pathEnd.getNode();
        List<Object> prevEdges = blockingEdges(prev);
        List<Object> prevNodes = blockingNodes(prev);
        List<Object> nodes = blockingNodes(node);

		// Rule one: the segment is blocked by a node that starts blocking at the new node, is not
		// in the spanning tree, and neither encloses the target-side bounds nor holds a port
		// point.
		com.syvoto.geom.Node blockingNode = findBlockingNode(prevNodes, nodes, prevEdges);
		if (blockingNode != null && !isNodeBlocked(blockingNode) && !isEdgeCrossing(blockingNode))
			return true;
		// Rule two: that same node does enclose the bounds, but the probe has no port candidates
		// there.
		if (blockingNode != null && isNodeBlocked(blockingNode) && (probe != null && !candidates.hasCandidates(probe, false))) {
			return true;
		}

		// Rule three: take a node that blocked the previous node but blocks neither the new node
		// nor its edges. If it is close to the edge, because it encloses the bounds or holds a
		// port point, it blocks only when the path has left both end neighbourhoods.
		blockingNode = findExclusiveNode(prevNodes, nodes, blockingEdges(node));
		if (blockingNode != null) {
			boolean isNearNodeEdge = isNodeBlocked(blockingNode) || isEdgeCrossing(blockingNode);
			if (!isNearNodeEdge) {
				return false;
			}

			if (isBlockedPath(pathEnd)) {
				return true;
			}
		}
        return false;
    }

    /**
     * Walks the current path and checks whether it leaves the neighbourhood of both source and target.
     *
     * @return <code>true</code> if the path contains a node that is not related to the source and
     *         a node that is not related to the target
     */
    private boolean isBlockedPath(PathEnd pathEnd) {
        // Each flag starts true and stays true only while every visited node belongs to that end:
        // the source side for pathBlock and the target side for outBlock.
        boolean pathBlock = true;
        boolean outBlock = true;

        PenaltyContext context = getRouteContext();
        PathEnd inNode = pathEnd;

        // Walks the chain through getNext and stops once both flags are false or the chain ends.
        // Example: A relates only to the source and B to neither end. After A, outBlock is false;
        // after B, pathBlock is false, and the method returns true. A null pathEnd skips the loop
        // and returns false.
        while ((pathBlock || outBlock) && inNode != null) {
            Node node = inNode.getNode();
            boolean adjacentPathBlock = context.containsNode(node) || blockingNodes(node).contains(sourceNode);
            pathBlock = pathBlock && adjacentPathBlock;

            boolean adjacentEdgeBlock = context.containsEdgeNode(node) || blockingNodes(node).contains(targetNode);
	        outBlock = outBlock && adjacentEdgeBlock;
	        
	        inNode = inNode.getPrevious();
        }

        return !pathBlock && !outBlock;
    }

    @SuppressWarnings("unchecked")
    private com.syvoto.geom.Node findBlockingNode(List<Object> prevNodes, List<Object> nodes, List<Object> prevEdges) {
            // Nodes that already block the previous node, or are in the spanning tree, are
            // skipped. A node also listed among the previous node's blocking edges still counts
            // when the source is listed there too and the new node has more than one blocking
            // node.
            for (com.syvoto.geom.Node node : (List<com.syvoto.geom.Node>) (List) nodes) {
                if (!nodeHitTester.isGroupNode(node) && !prevNodes.contains(node)) {
                    if (!prevEdges.contains(node)) {
                        return node;
                    }
                    if (prevEdges.contains(sourceNode) && nodes.size() > 1) {
                        return node;
                    }
                }
            }
            return null;
    }

    @SuppressWarnings("unchecked")
    private com.syvoto.geom.Node findExclusiveNode(List<Object> prevNodes, List<Object> nodes, List<Object> nextEdges) {
            for (com.syvoto.geom.Node node : (List<com.syvoto.geom.Node>) (List) prevNodes) {
                // Returns the first node that blocked the previous node but appears neither in the
                // new node's blocking nodes nor in its blocking edges, skipping spanning-tree
                // nodes; returns null when there is none.
                if (!nodeHitTester.isGroupNode(node) && !nodes.contains(node) && !nextEdges.contains(node)) {
                    return node;
                }
            }

        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> blockingNodes(Node node) {
        // Both lists are read from node data and used without a null check, so every path node
        // must carry them before routing; NodeLabelPenalty.visit writes the blocking-nodes list.
        return (List<Object>) node.getData(PenaltyKeys.BLOCKING_NODES);
    }

    @SuppressWarnings("unchecked")
    private List<Object> blockingEdges(Node node) {
        // Although named for edges, this list is searched for graph nodes by the callers above.
        return (List<Object>) node.getData(PenaltyKeys.BLOCKING_EDGES);
    }
}
