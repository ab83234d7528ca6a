/*
 * Adds a fixed penalty for paths that pass group nodes the routed edge does not belong to.
 * calculateCost charges a path end once when either its node or its predecessor's node lists a
 * group node other than the edge's source node. calculateSegmentCosts charges every candidate when
 * the step from the plug's node to the target enters or leaves a group. onInit reads the edge's
 * end nodes and the bounds of the node and edge paths, and a positive penalty enables both checks.
 * Group membership comes from the node data lists GROUP_NODES and GROUP_PARENTS.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.Bounds2;

import java.util.Arrays;
import java.util.List;

/**
 * Penalizes paths that come too close to group nodes the routed edge does not belong to.
 */
class MinGroupDistancePenalty extends PortHandlerBase {
    private double penalty;
    /**
     * Source node of the current edge; 481 holds its target node.
     */
    private com.syvoto.geom.Node groupNodes;
    private com.syvoto.geom.Node groupNodeSet;
    /**
     * Bounds of the node path; rightGroupArea holds the bounds of the edge path.
     */
    private Bounds2 leftGroupArea;
    private Bounds2 rightGroupArea;
    private SpanningTree graphHelper;
    private boolean enabled;

    @Override
    protected void reset() {
        super.reset();
        groupNodes = null;
        groupNodeSet = null;
        leftGroupArea = null;
        rightGroupArea = null;
        graphHelper = null;
    }

    @Override
    protected void setLayoutContext(LayoutContext ctx) {
        super.setLayoutContext(ctx);
        graphHelper = ctx.getSpanningTree();
    }

    @Override
    protected void onInit(PenaltyContext ctx) {
        super.onInit(ctx);
        groupNodes = ctx.getCurrentEdge().source();
        groupNodeSet = ctx.getCurrentEdge().target();
        leftGroupArea = ctx.getNodePath().getBounds();
        rightGroupArea = ctx.getEdgePath().getBounds();
        penalty = ctx.getSettings().getPenaltySettings().getPenalty();
        enabled = penalty > 0.0;
    }

    @Override
    protected double calculateCost(PathEnd plug) {
        if(!enabled) {
            return 0.0;
        }
        double cost = 0.0;
        // The first end has no predecessor and costs nothing; the penalty is added once even when
        // both nodes qualify.
        if (plug.getPrevious() != null) {
            Node source = plug.getNode();
            Node adjNode = plug.getPrevious().getNode();
            boolean x = isNearGroup(source);
            boolean y = isNearGroup(adjNode);
            if (x || y) {
                cost += penalty;
            }
        }
        return cost;
    }

    @Override
    void calculateSegmentCosts(PathEnd plug, Node tnode, Probe[] candidates, EdgeSegment[] segments, double[] costs, double[] heur) {
        if(!enabled) {
            recordPenaltyFlag("punish minimal group node to edge distance", 0.0, false);
            return;
        }
        double cost = 0.0;
        if (crossesGroupBorder(plug, tnode)) {
            cost = penalty;
        }
        // With no crossing, costs is left as the caller passed it.
        if (cost > 0) {
            Arrays.fill(costs, cost);
        }
        recordPenaltyFlag("punish minimal group node to edge distance", cost, false);
    }

    private boolean isNearGroup(Node groupNode) {
        // Returns true at the first group node in the list that is not the edge's source node.
        List<Object> groupNodes = getGroupNodes(groupNode);
        for (com.syvoto.geom.Node node : (List<com.syvoto.geom.Node>) (List) groupNodes) {
            boolean isGroupNode = graphHelper.isGroupNode(node);
            if (isGroupNode && node != this.groupNodes) {
                return true;
            }
            if(PortHandlerBase.loopGuard) {
                break;
            }
        }
        return false;
    }

    private boolean crossesGroupBorder(PathEnd plug, Node target) {
        Node nodes = plug.getNode();
        List sourceGroupParents = getGroupParents(nodes);
        List sourceGroupNodes = getGroupNodes(nodes);
        List targetGroupNodes = getGroupNodes(target);
        // Entering: a group listed for the target but absent from the source's groups and parents.
        // It counts unless its enlarged box contains the edge-path bounds.
        com.syvoto.geom.Node groupNode = findFirstGroupNode(sourceGroupNodes, targetGroupNodes, sourceGroupParents);
        if (groupNode != null && !isInLeftArea(groupNode)) {
            return true;
        }
        // Leaving: a group listed for the source but absent from the target's groups and parents.
        groupNode = findSecondGroupNode(sourceGroupNodes, targetGroupNodes, getGroupParents(target));
        if (groupNode != null) {
            boolean right_area = isInRightArea(groupNode);
            boolean left_area = isInLeftArea(groupNode);
            boolean first = !plug.isSource();

            // Leaving counts only when the group's enlarged box contains the edge-path bounds. For
            // a plug that is not the source, it is exempt when the group is the edge's source
            // node, or when it is the target node and its box also contains the node-path bounds.
            if (left_area && (!first || !left_area || groupNode != groupNodes) && (!first || !right_area || groupNode != groupNodeSet)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInLeftArea(com.syvoto.geom.Node source) {
        return intersectsArea(rightGroupArea, source);
    }

    private boolean isInRightArea(com.syvoto.geom.Node target) {
        return intersectsArea(leftGroupArea, target);
    }

    private boolean intersectsArea(Bounds2 area, com.syvoto.geom.Node node) {
        // Grows the node's bounds by the routing margin plus its insets on each side, then tests
        // whether the whole area lies inside. For example, x=10 and width 100 with margin 5 and
        // insets 2 left and 3 right give x=3 and width 115.
        double margin = getLayoutContext().getSettings().getMargin();
        Bounds2 box = getLayoutContext().getGraphData().getBounds(node);
        EdgeRouter is = EdgeRouter.forNode(getLayoutContext().getGraphData(), node);
        box = new Bounds2(box.getX() - margin - is.left, box.getY() - margin - is.top, box.getWidth() + 2 * margin + is.left + is.right, box.getHeight() + 2 * margin + is.top + is.bottom);
        return box.containsRect(area);
    }

    private com.syvoto.geom.Node findFirstGroupNode(List<Object> list, List<Object> left, List<Object> right) {
        // Returns the first group node in left that is in neither list nor right.
        for (com.syvoto.geom.Node node : (List<com.syvoto.geom.Node>) (List) left) {
            if (graphHelper.isGroupNode(node) && !list.contains(node) && !right.contains(node)) {
                return node;
            }
            if(PortHandlerBase.loopGuard) {
                break;
            }
        }
        return null;
    }

    private com.syvoto.geom.Node findSecondGroupNode(List<Object> list, List<Object> left, List<Object> right) {
        for (com.syvoto.geom.Node node : (List<com.syvoto.geom.Node>) (List) list) {
            if (graphHelper.isGroupNode(node) && !left.contains(node) && !right.contains(node)) {
                return node;
            }
            if(PortHandlerBase.loopGuard) {
                break;
            }
        }
        return null;
    }

    private List<Object> getGroupNodes(Node n) {
        return (List) n.getData(NodeDataKeys.GROUP_NODES);
    }

    private List<Object> getGroupParents(Node n) {
        return (List) n.getData(NodeDataKeys.GROUP_PARENTS);
    }
}
