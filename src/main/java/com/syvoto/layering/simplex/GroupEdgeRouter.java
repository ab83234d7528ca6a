/*
 * Replaces edges that share a source or target group id with paths through extra group nodes, and
 * later rebuilds the original edges from those paths. route walks each layer boundary twice. First
 * it bundles the long edges leaving a layer into source group nodes in a newly inserted layer,
 * then it bundles the edges entering the next layer into target group nodes in another inserted
 * layer, and finally it hides the replaced edges. Group nodes with the same id are chained across
 * layers. restoreEdges then reads sourceGroups, targetGroups and the two node maps filled by route
 * to rebuild bends and remove group nodes, and clear drops that state, so the calls must come in
 * that order. routeGroupEdges independently cuts right-angle bends of grouped orthogonal or
 * octilinear edges into short diagonals.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bundles edges that share a source or target group id through additional group nodes
 * placed in new layers, and later turns the bundled paths back into the original edges.
 */
class GroupEdgeRouter {

    /**
     * Largest perpendicular offset for a segment to still count as nearly vertical or horizontal;
     * for example dx 0.5 with dy 10 counts as vertical, dx 0.6 does not.
     */
    private static final double SLOPE_TOLERANCE = 0.51;

    /**
     * SQRT_2 used when calculating the size of the arcs of smoothed bends
     */
    private static final double SQRT_2 = Math.sqrt(2.0);

    /**
     * Source group records in creation order, filled by route and walked by restoreEdges to
     * rebuild and then delete their nodes.
     */
    private CoordinateList sourceGroups;
    /**
     * Target group records in creation order; restoreEdges walks these after the source groups.
     */
    private CoordinateList targetGroups;
    /**
     * Maps each source group node to its RouteGroup so findSuccessorEdge can step from a node to
     * the next part of an edge; recreated on every route call.
     */
    private Map<Object, Object> sourceGroupsByNode;
    /**
     * Maps each target group node to its RouteGroup for findPredecessorEdge.
     */
    private Map<Object, Object> targetGroupsByNode;
    /**
     * When null, route never aligns group nodes to grid lines, even if the graph asks for
     * alignment.
     */
    private LayerGrid grid;

    public GroupEdgeRouter() {
        // no data yet
    }

    LayerGrid getGrid() {
        return grid;
    }

    void setGrid(LayerGrid grid) {
        this.grid = grid;
    }

    /**
     * Returns true only when every bundled edge carries the SEQUENCE_INCREMENTALLY hint, compared
     * by the byte value of getValue; a null map or any edge without a hint gives false, and new
     * edges of the group are then tagged the same way.
     */
    private static boolean isSequentiallyIncremental(RouteGroup group, EdgeMap nodeTypeMap) {
        if (nodeTypeMap == null) {
            return false;
        }

        CoordinateIterator cit = group.edges.cursor();
        while (cit.ok()) {
            IncrementalHint edgeType = (IncrementalHint) nodeTypeMap.getObject(cit.current());
            if (edgeType == null || ((byte) edgeType.getValue() != (byte) IncrementalHint.SEQUENCE_INCREMENTALLY.getValue())) {
                return false;
            }
            cit.next();
        }

        return true;
    }

    /**
     * Replaces edges that share a source or target group id by paths through group nodes
     * that are inserted into new layers between the existing ones.
     */
    public void route(GraphData graph, LayoutContext context, LayerContext layers, SideCallback callback, EdgeMap edgeLabelInfo, EdgeMap2 edgeLayoutInfo, EdgeMap edgeTypeMap) {
        // Alignment is a single Boolean stored for the whole graph under ALIGN_KEY; it takes
        // effect only if that provider exists, holds true and a grid has been set.
        EdgeMap2 nodeLabelInfo = graph.getDataProvider(LayerGrid.ALIGN_KEY);
        Boolean labelingSize = nodeLabelInfo != null ? (Boolean) nodeLabelInfo.getObject(graph) : null;
        boolean addNewGridLines = labelingSize != null && labelingSize && grid != null;

        // Without a port group lookup no edge is excluded from bundling; with one, edges it
        // contains are left as they are.
        PortGroupLookup portGroupInfo = PortGroupLookup.of(graph);
        boolean hasPortGroups = portGroupInfo != null;

        // Reset per call so nodes from an earlier run are not followed by restoreEdges.
        sourceGroupsByNode = new HashMap<Object, Object>();
        targetGroupsByNode = new HashMap<Object, Object>();

        // An edge can be bundled twice, once at its source group and once at its target group; the
        // set keeps it from entering the hide list twice, while the list keeps the order of first
        // touch.
        ArrayList<Edge> changed = new ArrayList<Edge>(255);
        Collection<Edge> changing = new HashSet<Edge>(); // holds edges we already modified

        sourceGroups = new CoordinateList();
        targetGroups = new CoordinateList();
        Map<Object, RouteGroup> groupsBySourceNode = new HashMap<Object, RouteGroup>(); // source groups with pending edges, by group id
        Map<Object, RouteGroup> groupsByTargetNode = new HashMap<Object, RouteGroup>(); // latest target group, by group id
        Map<Object, RouteGroup> currentGroups = new HashMap<Object, RouteGroup>(); // holds the current group candidates for the next layer boundary
        ArrayList<RouteGroup> currentGroupList = new ArrayList<RouteGroup>(255); // holds the current groups for the current boundary as a list
        // Label buffers reused per group: labels for the source-side part, labels for the
        // target-side part, and labels for the remaining part.
        ArrayList<EdgeInfo> layoutToAdd = new ArrayList<EdgeInfo>();
        ArrayList<EdgeInfo> layoutToDistribute = new ArrayList<EdgeInfo>();
        ArrayList<EdgeInfo> distributeToNode = new ArrayList<EdgeInfo>();

        // The layer count is read on every pass because insertLayer adds layers; pos is advanced
        // past each inserted layer, so group layers are never treated as a boundary themselves.
        int pos = 0;
        while (pos < context.getLayerCount() - 1) {
            PlacementCallbacks layer = context.getLayer(pos);
            PlacementCallbacks nextLayer = context.getLayer(pos + 1);

            // group the edges leaving this layer towards later layers by their source group id
            currentGroups.clear();
            currentGroupList.clear();
            // Out-edges of one node are added in a row, so edges with the same source end up next
            // to each other in group.edges, which the merge of shared first parts below relies on.
            for (Bounds nc = layer.getKind().firstCell(); nc != null; nc = nc.next()) {
                for (Edge edge = ((Node) nc.value()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    // An edge is bundled only when the target's getWidth exceeds this layer's
                    // getCount, so edges to later layers qualify, and only when it is not handled
                    // by a port group.
                    if (layers.getNodeInfo(edge.target()).getWidth() > layer.getCount() && (!hasPortGroups || !portGroupInfo.contains(edge))) {
                        Object groupId = layers.getEdgeInfo(edge).getSourceGroupId();
                        if (groupId != null) {
                            RouteGroup group = currentGroups.get(groupId);
                            if (group == null) {
                                group = new RouteGroup(groupId);
                                currentGroups.put(groupId, group);
                                currentGroupList.add(group);
                            }
                            group.edges.add(edge);
                        }
                    }
                }
            }

            // pos is moved first so the new source group layer sits right after the current layer.
            if (currentGroups.size() > 0) {
                pos++;
                PlacementCallbacks groupLayer = context.insertLayer(PlacementMode.SOURCE_GROUP_NODES, pos);
                // Groups are handled in reverse order of their first edge.
                for (int g = currentGroupList.size() - 1; g >= 0; g--) {
                    RouteGroup group = currentGroupList.get(g);
                    boolean incremental = isSequentiallyIncremental(group, edgeTypeMap);
                    sourceGroups.add(group);
                    Node groupNode = callback.createNode(groupLayer, group.groupKey);
                    group.node = groupNode;
                    sourceGroupsByNode.put(groupNode, group);

                    // An earlier group of this id is only registered while it still has edges
                    // waiting for a target group, so the new node continues that chain.
                    RouteGroup previousGroup = groupsBySourceNode.get(group.groupKey);
                    if (previousGroup != null) {
                        // link the group node of an earlier layer and take over its pending edges
                        Edge firstPending = previousGroup.pendingEdges.isEmpty() ? null
                                : (Edge) previousGroup.pendingEdges.iterator().next();
                        Edge linkEdge = callback.createEdge(previousGroup.node, groupNode, firstPending, false, false);
                        // The link gets at least the largest length among the edges entering the
                        // earlier group node.
                        EdgeCursor ec = previousGroup.node.inEdges((Edge) null);
                        while (ec.ok()) {
                            adjustSpacing(linkEdge, ec.edge(), layers, callback);
                            ec.next();
                        }
                        if (incremental) {
                            edgeTypeMap.set(linkEdge, IncrementalHint.SEQUENCE_INCREMENTALLY);
                        }
                        // Chain pointers: lastEdge is the link into this node, firstEdge the link
                        // out of the earlier one; findSuccessorEdge falls back to firstEdge.
                        group.lastEdge = linkEdge;
                        previousGroup.firstEdge = linkEdge;
                        group.previous = previousGroup;
                        previousGroup.next = group;
                        // Pending edges move to the newest node of the chain; the earlier group's
                        // pending list and set are dropped, and because it had at least one
                        // pending edge, the new group inherits one and replaces it in
                        // groupsBySourceNode below.
                        for (Object pending : previousGroup.pendingEdges) {
                            if (group.edgeSet.add(pending)) {
                                group.pendingEdges.add(pending);
                            }
                        }
                        previousGroup.pendingEdges.clear();
                        previousGroup.pendingEdges = null;
                        previousGroup.edgeSet.clear();
                        previousGroup.edgeSet = null;
                    }

                    // Lowest and highest grid line index among the source nodes (near) and among
                    // the far endpoints of the bundled edges (far), used to place the group node.
                    GridLine minNear = null;
                    GridLine maxNear = null;
                    GridLine minFar = null;
                    GridLine maxFar = null;
                    Edge edgeToUpdate = null;
                    layoutToAdd.clear();
                    for (Bounds ec = group.edges.firstCell(); ec != null; ec = ec.next()) {
                        Edge edge = (Edge) ec.value();
                        // On a reversed edge the drawing direction is flipped, so its source-side
                        // labels are those marked at the target.
                        boolean hasEdgeLayout = layers.getEdgeInfo(edge).isReversed();
                        distributeToNode.clear();
                        Node sourceNode = edge.source();
                        // A new source node starts a new shared edge into the group node; labels
                        // collected for the previous shared edge are stored on it first, since
                        // that buffer is cleared.
                        if (edgeToUpdate == null || sourceNode != edgeToUpdate.source()) {
                            if (layoutToAdd.size() > 0 && edgeToUpdate != null) {
                                edgeLabelInfo.set(edgeToUpdate, layoutToAdd.toArray(new EdgeInfo[layoutToAdd.size()]));
                                layoutToAdd.clear();
                            }
                            edgeToUpdate = callback.createEdge(sourceNode, groupNode, edge, true, false);
                            adjustSpacing(edgeToUpdate, edge, layers, callback);
                            if (incremental) {
                                edgeTypeMap.set(edgeToUpdate, IncrementalHint.SEQUENCE_INCREMENTALLY);
                            }
                            if (addNewGridLines) {
                                NodeLayerInfo nodeInfo = layers.getNodeInfo(sourceNode);
                                if (nodeInfo != null) {
                                    GridLine gridLine = nodeInfo.getGridLine();
                                    if (gridLine != null) {
                                        int index = gridLine.getIndex();
                                        if (minNear == null || minNear.getIndex() > index) {
                                            minNear = gridLine;
                                        }
                                        if (maxNear == null || maxNear.getIndex() < index) {
                                            maxNear = gridLine;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Further edges from the same source reuse the shared edge, which only
                            // grows to the longest length among them.
                            adjustSpacing(edgeToUpdate, edge, layers, callback);
                        }

                        // split the labels between the part at the source node and the rest of the edge
                        if (edgeLabelInfo != null) {
                            EdgeInfo[] modes = (EdgeInfo[]) edgeLayoutInfo.getObject(edge);
                            if (modes != null && modes.length > 0) {
                                for (int c = modes.length - 1; c >= 0; c--) {
                                    LabelParams params = modes[c].getParams();
                                    // Labels at the source end go to the shared source-to-group
                                    // edge; all others are kept for the part behind the group
                                    // node.
                                    if (!hasEdgeLayout && (params.isAtSource() || params.isAtSourcePort())
                                            || hasEdgeLayout && (params.isAtTarget() || params.isAtTargetPort())) {
                                        layoutToAdd.add(modes[c]);
                                    } else {
                                        distributeToNode.add(modes[c]);
                                    }
                                }
                            }
                        }

                        // edgeMap records the part leaving the group node for this original edge,
                        // which findSuccessorEdge follows when bends are restored.
                        if (layers.getEdgeInfo(edge).getTargetGroupId() == null) {
                            // no target group: connect the group node directly to the target
                            Edge updatedEdge = callback.createEdge(groupNode, edge.target(), edge, false, true);
                            adjustSpacing(updatedEdge, edge, layers, callback);
                            group.edgeMap.put(edge, updatedEdge);
                            if (edgeTypeMap != null) {
                                edgeTypeMap.set(updatedEdge, edgeTypeMap.getObject(edge));
                            }
                            if (distributeToNode.size() > 0) {
                                edgeLabelInfo.set(updatedEdge, distributeToNode.toArray(new EdgeInfo[distributeToNode.size()]));
                            }
                        } else if (group.edgeSet.add(edge)) {
                            group.pendingEdges.add(edge);
                        }

                        if (addNewGridLines) {
                            NodeLayerInfo nodeInfo = layers.getNodeInfo(edge.target());
                            if (nodeInfo != null) {
                                GridLine gridLine = nodeInfo.getGridLine();
                                if (gridLine != null) {
                                    int index = gridLine.getIndex();
                                    if (minFar == null || minFar.getIndex() > index) {
                                        minFar = gridLine;
                                    }
                                    if (maxFar == null || maxFar.getIndex() < index) {
                                        maxFar = gridLine;
                                    }
                                }
                            }
                        }

                        if (changing.add(edge)) {
                            changed.add(edge);
                        }
                    }

                    // Labels of the last shared edge are stored here, since the loop only stores
                    // them when the source changes.
                    if (layoutToAdd.size() > 0 && edgeToUpdate != null) {
                        edgeLabelInfo.set(edgeToUpdate, layoutToAdd.toArray(new EdgeInfo[layoutToAdd.size()]));
                        layoutToAdd.clear();
                    }

                    // Only groups with waiting edges are registered, so a later group of the same
                    // id links to this node.
                    if (!group.pendingEdges.isEmpty()) {
                        groupsBySourceNode.put(group.groupKey, group);
                    }

                    // align the group node with a grid line between the connected nodes
                    if (addNewGridLines) {
                        int index;
                        if (minFar != null) {
                            index = (minFar.getIndex() + maxFar.getIndex()) / 2;
                            if (minNear != null) {
                                if (index < minNear.getIndex()) {
                                    index = minNear.getIndex();
                                } else if (index > maxNear.getIndex()) {
                                    index = maxNear.getIndex();
                                }
                            }
                        } else if (minNear != null) {
                            index = minNear.getIndex();
                        } else {
                            index = -1;
                        }
                        if (index > -1) {
                            // A null line from the grid leaves the group node unaligned.
                            GridLine gridLine = grid.getLine(index);
                            if (gridLine != null) {
                                ((PathRouter.LayerNodeView) layers.getNodeInfo(groupNode)).setGridLine(gridLine);
                            }
                        }
                    }
                }
            }

            // group the edges entering the next layer from earlier layers by their target group id
            currentGroups.clear();
            currentGroupList.clear();
            // Mirror of the source pass: in-edges of the next layer whose source lies before it
            // are bundled by target group id.
            for (Bounds nc = nextLayer.getKind().firstCell(); nc != null; nc = nc.next()) {
                for (Edge edge = ((Node) nc.value()).firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                    if (layers.getNodeInfo(edge.source()).getWidth() < nextLayer.getCount() && (!hasPortGroups || !portGroupInfo.contains(edge))) {
                        Object groupId = layers.getEdgeInfo(edge).getTargetGroupId();
                        if (groupId != null) {
                            RouteGroup group = currentGroups.get(groupId);
                            if (group == null) {
                                group = new RouteGroup(groupId);
                                currentGroups.put(groupId, group);
                                currentGroupList.add(group);
                            }
                            group.edges.add(edge);
                        }
                    }
                }
            }

            // The target group layer is inserted after the source group layer of this boundary and
            // before the next layer.
            if (currentGroups.size() > 0) {
                pos++;
                PlacementCallbacks groupLayer = context.insertLayer(PlacementMode.TARGET_GROUP_NODES, pos);
                for (int g = currentGroupList.size() - 1; g >= 0; g--) {
                    RouteGroup group = currentGroupList.get(g);
                    boolean incremental = isSequentiallyIncremental(group, edgeTypeMap);
                    targetGroups.add(group);
                    Node groupNode = callback.createNode(groupLayer, group.groupKey);
                    group.node = groupNode;
                    targetGroupsByNode.put(groupNode, group);

                    // Target groups of one id are only linked by pointers here; the link edge
                    // between their nodes is created lazily when a source group reaches further
                    // back.
                    RouteGroup previousGroup = groupsByTargetNode.get(group.groupKey);
                    if (previousGroup != null) {
                        previousGroup.next = group;
                        group.previous = previousGroup;
                    }
                    // Always replaced, so the map holds the newest target group of each id.
                    groupsByTargetNode.put(group.groupKey, group);

                    GridLine minNear = null;
                    GridLine maxNear = null;
                    GridLine minFar = null;
                    GridLine maxFar = null;
                    Edge edgeToUpdate = null;
                    layoutToDistribute.clear();
                    // In-edges of one node arrive in a row, so edges with the same target share
                    // one group-to-target edge.
                    for (Bounds ec = group.edges.firstCell(); ec != null; ec = ec.next()) {
                        distributeToNode.clear();
                        layoutToAdd.clear();
                        Edge edge = (Edge) ec.value();
                        boolean hasEdgeLayout = layers.getEdgeInfo(edge).isReversed();
                        Node targetNode = edge.target();
                        // A new target node starts a new shared edge; target-side labels of the
                        // previous shared edge are stored on it first.
                        if (edgeToUpdate == null || targetNode != edgeToUpdate.target()) {
                            if (layoutToDistribute.size() > 0 && edgeToUpdate != null) {
                                edgeLabelInfo.set(edgeToUpdate, layoutToDistribute.toArray(new EdgeInfo[layoutToDistribute.size()]));
                                layoutToDistribute.clear();
                            }
                            edgeToUpdate = callback.createEdge(groupNode, targetNode, edge, false, true);
                            adjustSpacing(edgeToUpdate, edge, layers, callback);
                            if (incremental) {
                                edgeTypeMap.set(edgeToUpdate, IncrementalHint.SEQUENCE_INCREMENTALLY);
                            }
                            if (addNewGridLines) {
                                NodeLayerInfo nodeInfo = layers.getNodeInfo(targetNode);
                                if (nodeInfo != null) {
                                    GridLine gridLine = nodeInfo.getGridLine();
                                    if (gridLine != null) {
                                        int index = gridLine.getIndex();
                                        if (minNear == null || minNear.getIndex() > index) {
                                            minNear = gridLine;
                                        }
                                        if (maxNear == null || maxNear.getIndex() < index) {
                                            maxNear = gridLine;
                                        }
                                    }
                                }
                            }
                        } else {
                            adjustSpacing(edgeToUpdate, edge, layers, callback);
                        }

                        // split the labels between the part at the target node, the part at the source node and the rest
                        if (edgeLabelInfo != null) {
                            EdgeInfo[] modes = (EdgeInfo[]) edgeLayoutInfo.getObject(edge);
                            if (modes != null && modes.length > 0) {
                                for (int c = modes.length - 1; c >= 0; c--) {
                                    LabelParams params = modes[c].getParams();
                                    // Three-way label split: target-side labels go to the shared
                                    // group-to-target edge, source-side labels to the source's
                                    // first part, and the rest to the middle part.
                                    if (!hasEdgeLayout && (params.isAtTarget() || params.isAtTargetPort())
                                            || hasEdgeLayout && (params.isAtSource() || params.isAtSourcePort())) {
                                        layoutToDistribute.add(modes[c]);
                                    } else if (!hasEdgeLayout && (params.isAtSource() || params.isAtSourcePort())
                                            || hasEdgeLayout && (params.isAtTarget() || params.isAtTargetPort())) {
                                        layoutToAdd.add(modes[c]);
                                    } else {
                                        distributeToNode.add(modes[c]);
                                    }
                                }
                            }
                        }

                        // The source group id decides whether the edge comes from a source node or
                        // from a source group node.
                        Object label = layers.getEdgeInfo(edge).getSourceGroupId();
                        RouteGroup updateGroup = group;
                        if (label == null) {
                            // no source group: connect the source directly to the group node
                            Edge updatedEdge = callback.createEdge(edge.source(), updateGroup.node, edge, true, false);
                            // The new edge gets at least the largest length among the edges
                            // already entering this group node, including those created earlier in
                            // this loop.
                            EdgeCursor outgoing = updateGroup.node.inEdges((Edge) null);
                            while (outgoing.ok()) {
                                adjustSpacing(updatedEdge, outgoing.edge(), layers, callback);
                                outgoing.next();
                            }
                            if (edgeTypeMap != null) {
                                edgeTypeMap.set(updatedEdge, edgeTypeMap.getObject(edge));
                            }
                            updateGroup.edgeMap.put(edge, updatedEdge);
                            // Source-side labels come first and middle labels follow; for example
                            // one source label and two middle labels put three labels on the new
                            // edge.
                            if (distributeToNode.size() > 0) {
                                if (layoutToAdd.size() > 0) {
                                    layoutToAdd.addAll(distributeToNode);
                                    edgeLabelInfo.set(updatedEdge, layoutToAdd.toArray(new EdgeInfo[layoutToAdd.size()]));
                                } else {
                                    edgeLabelInfo.set(updatedEdge, distributeToNode.toArray(new EdgeInfo[distributeToNode.size()]));
                                }
                            } else if (layoutToAdd.size() > 0) {
                                edgeLabelInfo.set(updatedEdge, layoutToAdd.toArray(new EdgeInfo[layoutToAdd.size()]));
                            }
                        } else {
                            // The newest registered source group of this id, which holds the edge
                            // as pending.
                            RouteGroup sourceGroup = groupsBySourceNode.get(label);
                            int sourceLayer = layers.getNodeInfo(sourceGroup.node).getWidth();
                            // walk back along the chain of target groups that lie behind the source group
                            while (updateGroup.previous != null) {
                                if (layers.getNodeInfo(updateGroup.previous.node).getWidth() <= sourceLayer) {
                                    break;
                                }
                                if (updateGroup.lastEdge == null) {
                                    // lastEdge doubles as a flag, so each link between two chained
                                    // target nodes is created only once; its length is raised to
                                    // the longest edge leaving the later node.
                                    updateGroup.lastEdge = updateGroup.previous.firstEdge = callback.createEdge(updateGroup.previous.node, updateGroup.node, edge, false, false);
                                    EdgeCursor outgoing = updateGroup.node.outEdges((Edge) null);
                                    while (outgoing.ok()) {
                                        Edge aEdge = outgoing.edge();
                                        adjustSpacing(updateGroup.lastEdge, aEdge, layers, callback);
                                        outgoing.next();
                                    }
                                    if (incremental) {
                                        edgeTypeMap.set(updateGroup.lastEdge, IncrementalHint.SEQUENCE_INCREMENTALLY);
                                    }
                                }
                                updateGroup = updateGroup.previous;
                            }

                            // connect the source group node with the reached target group node
                            Edge updatedEdge = sourceGroup.node.getEdgeTo(updateGroup.node);
                            if (updatedEdge == null) {
                                updatedEdge = callback.createEdge(sourceGroup.node, updateGroup.node, edge, false, false);
                                EdgeCursor outgoing = sourceGroup.node.inEdges((Edge) null);
                                while (outgoing.ok()) {
                                    adjustSpacing(updatedEdge, outgoing.edge(), layers, callback);
                                    outgoing.next();
                                }
                                if (incremental) {
                                    edgeTypeMap.set(updatedEdge, IncrementalHint.SEQUENCE_INCREMENTALLY);
                                }
                                if (distributeToNode.size() > 0) {
                                    edgeLabelInfo.set(updatedEdge, distributeToNode.toArray(new EdgeInfo[distributeToNode.size()]));
                                }
                            } else if (distributeToNode.size() > 0) {
                                // Existing labels of the shared edge are appended in reverse order
                                // after the new middle labels before the list is stored again.
                                EdgeInfo[] modes = (EdgeInfo[]) edgeLabelInfo.getObject(updatedEdge);
                                if (modes != null) {
                                    for (int c = modes.length - 1; c >= 0; c--) {
                                        distributeToNode.add(modes[c]);
                                    }
                                }
                                edgeLabelInfo.set(updatedEdge, distributeToNode.toArray(new EdgeInfo[distributeToNode.size()]));
                            }

                            // Both groups map the original edge to this middle part, so the
                            // forward walk from the source group and the backward walk from the
                            // target group both find it.
                            sourceGroup.edgeMap.put(edge, updatedEdge);
                            updateGroup.edgeMap.put(edge, updatedEdge);
                            // Once a source group has no waiting edges it is unregistered, so
                            // later source layers of this id start a fresh chain.
                            sourceGroup.pendingEdges.remove(edge);
                            sourceGroup.edgeSet.remove(edge);

                            if (sourceGroup.pendingEdges.isEmpty()) {
                                groupsBySourceNode.remove(label);
                            }
                        }

                        if (addNewGridLines) {
                            // For target groups the far endpoints are the sources of the bundled
                            // edges.
                            NodeLayerInfo nodeInfo = layers.getNodeInfo(edge.source());
                            if (nodeInfo != null) {
                                GridLine gridLine = nodeInfo.getGridLine();
                                if (gridLine != null) {
                                    int index = gridLine.getIndex();
                                    if (minFar == null || minFar.getIndex() > index) {
                                        minFar = gridLine;
                                    }
                                    if (maxFar == null || maxFar.getIndex() < index) {
                                        maxFar = gridLine;
                                    }
                                }
                            }
                        }

                        if (changing.add(edge)) {
                            changed.add(edge);
                        }
                    }

                    // Target-side labels of the last shared edge are stored here.
                    if (layoutToDistribute.size() > 0 && edgeToUpdate != null) {
                        edgeLabelInfo.set(edgeToUpdate, layoutToDistribute.toArray(new EdgeInfo[layoutToDistribute.size()]));
                        layoutToDistribute.clear();
                    }

                    // align the group node with a grid line between the connected nodes
                    if (addNewGridLines) {
                        int index;
                        if (minFar != null) {
                            index = (minFar.getIndex() + maxFar.getIndex()) / 2;
                            if (minNear != null) {
                                if (index < minNear.getIndex()) {
                                    index = minNear.getIndex();
                                } else if (index > maxNear.getIndex()) {
                                    index = maxNear.getIndex();
                                }
                            }
                        } else if (minNear != null) {
                            index = minNear.getIndex();
                        } else {
                            index = -1;
                        }
                        if (index > -1) {
                            GridLine gridLine = grid.getLine(index);
                            if (gridLine != null) {
                                ((PathRouter.LayerNodeView) layers.getNodeInfo(groupNode)).setGridLine(gridLine);
                            }
                        }
                    }
                }
            }

            // Moves to the next original boundary. For example, from layer 0 with both groups
            // inserted, pos goes 1, 2, then 3, which is the old layer 1.
            pos++;
        }

        // hide the original edges that were replaced by paths through group nodes
        for (pos = changed.size() - 1; pos >= 0; pos--) {
            graph.hideEdge(changed.get(pos));
        }
    }

    /**
     * Raises the new edge's length to the existing edge's length when that is larger and never
     * lowers it, so 20 against 30 becomes 30.
     */
    private static void adjustSpacing(Edge nextEdge, Edge existingEdge, LayerContext layerContext, SideCallback callback) {
        double currentSpacing = layerContext.getEdgeInfo(existingEdge).getLength();
        if (currentSpacing > layerContext.getEdgeInfo(nextEdge).getLength()) {
            callback.setLength(nextEdge, currentSpacing);
        }
    }

    /**
     * True for octilinear and orthogonal edge styles; false when the edge info or its settings are
     * missing.
     */
    private static boolean isOrthogonal(LayerContext layerContext, Edge edge) {
        if (layerContext != null && layerContext.getEdgeInfo(edge) != null && layerContext.getEdgeInfo(edge).getSettings() != null) {
            byte mode = (byte) layerContext.getEdgeInfo(edge).getSettings().getLineType().getEdgeStyle().getValue();
            return mode == (byte) RoutingStyle.OCTILINEAR.getValue()
                    || mode == (byte) RoutingStyle.ORTHOGONAL.getValue();
        }
        return false;
    }

    /**
     * The minimum segment length sets the size of the cut bends; 0 when settings are missing,
     * which makes the cut size 0.
     */
    private static double getEdgeWidth(LayerContext layerContext, Edge edge) {
        if (layerContext != null && layerContext.getEdgeInfo(edge) != null && layerContext.getEdgeInfo(edge).getSettings() != null) {
            return layerContext.getEdgeInfo(edge).getSettings().getMinSegmentLength();
        }
        return 0.0;
    }

    /**
     * Reinserts the original edges with paths taken from the group node chains they were routed through,
     * then removes the group nodes.
     */
    public void restoreEdges(GraphData graph, LayoutContext context, LayerContext layers) {
        // Buffer of intermediate points, reused for every edge.
        List<Point> points = new ArrayList<Point>(50);

        for (Bounds gc = sourceGroups.firstCell(); gc != null; gc = gc.next()) {
            RouteGroup group = (RouteGroup) gc.value();
            for (Bounds ec = group.edges.firstCell(); ec != null; ec = ec.next()) {
                Edge edge = (Edge) ec.value();
                BendList layout;
                // A hidden edge comes back with empty bends; an edge still in the graph keeps its
                // bends and gets the new points appended.
                if (!graph.contains(edge)) {
                    graph.restoreEdge(edge);
                    layout = graph.getBends(edge);
                    layout.clear();
                } else {
                    layout = graph.getBends(edge);
                }

                // follow the parts from the source towards the target
                Edge part = group.node.getEdgeFrom(edge.source());
                points.clear();
                while (part != null) {
                    BendList partLayout = graph.getBends(part);
                    // At the original endpoints the part's first or last layout entry goes
                    // straight into the edge's layout; at group nodes the port positions are
                    // collected as bends instead.
                    if (part.source() == edge.source()) {
                        layout.addPointObject(partLayout.getFirst());
                    } else {
                        points.add(graph.getSourcePosition(part));
                    }
                    for (int k = 0; k < partLayout.size(); k++) {
                        points.add(partLayout.getPoint(k));
                    }
                    if (part.target() == edge.target()) {
                        layout.insertPoint(partLayout.getLast());
                    } else {
                        points.add(graph.getTargetPosition(part));
                    }
                    // For an edge with a target group the walk ends at the target group node,
                    // since that node is not a source group node.
                    part = findSuccessorEdge(part.target(), edge);
                }

                // Consecutive duplicates are skipped, starting with the source position. For
                // example (0,10), (0,10), (5,10) adds (0,10) once, then (5,10).
                Point last = graph.getSourcePosition(edge);
                for (int k = 0; k < points.size(); k++) {
                    Point point = points.get(k);
                    if (!last.equals(point)) {
                        layout.addPoint(point.x, point.y);
                    }
                    last = point;
                }
            }
        }

        // Target groups are walked from the target backwards, so points are collected in reverse
        // and added by iterating the buffer from its end.
        for (Bounds gc = targetGroups.firstCell(); gc != null; gc = gc.next()) {
            RouteGroup group = (RouteGroup) gc.value();
            for (Bounds ec = group.edges.firstCell(); ec != null; ec = ec.next()) {
                Edge edge = (Edge) ec.value();
                BendList layout;
                if (!graph.contains(edge)) {
                    graph.restoreEdge(edge);
                    layout = graph.getBends(edge);
                    layout.clear();
                } else {
                    layout = graph.getBends(edge);
                }

                // follow the parts from the target back towards the source
                Edge part = group.node.getEdgeTo(edge.target());
                points.clear();
                while (part != null) {
                    BendList partLayout = graph.getBends(part);
                    if (part.target() == edge.target()) {
                        layout.insertPoint(partLayout.getLast());
                    } else {
                        points.add(graph.getTargetPosition(part));
                    }
                    for (int k = partLayout.size() - 1; k >= 0; k--) {
                        points.add(partLayout.getPoint(k));
                    }
                    if (part.source() == edge.source()) {
                        layout.addPointObject(partLayout.getFirst());
                    } else {
                        points.add(graph.getSourcePosition(part));
                    }
                    // The backward walk stops at a source group node, because the forward pass
                    // above has already added that part.
                    part = findPredecessorEdge(part.source(), edge);
                }

                // When the source pass already filled this edge, comparison starts from its last
                // bend, so the shared point at the join is not added twice.
                Point last = layout.size() > 0 ? layout.getPoint(layout.size() - 1) : graph.getSourcePosition(edge);
                for (int k = points.size() - 1; k >= 0; k--) {
                    Point point = points.get(k);
                    if (!last.equals(point)) {
                        layout.addPoint(point.x, point.y);
                    }
                    last = point;
                }
            }
        }

        // Group nodes are removed only after every edge has been rebuilt, since the walks read
        // their parts; the contains check skips nodes already gone.
        for (Bounds gc = sourceGroups.firstCell(); gc != null; gc = gc.next()) {
            Node groupNode = ((RouteGroup) gc.value()).node;
            if (graph.contains(groupNode)) {
                graph.removeNode(groupNode);
            }
        }

        for (Bounds gc = targetGroups.firstCell(); gc != null; gc = gc.next()) {
            Node groupNode = ((RouteGroup) gc.value()).node;
            if (graph.contains(groupNode)) {
                graph.removeNode(groupNode);
            }
        }
    }

    /**
     * Smooths the bends of edges between different layers that have a source or target group.
     */
    public void routeGroupEdges(GraphData graph, LayerContext layerContext, EdgeMap edgeLabelInfo) {
        // Handles each edge in the graph, but only those with a group id that are orthogonal and
        // not self loops.
        EdgeCursor e = graph.edges();

        while (e.ok()) {
            Edge edge = e.edge();
            PortSideInfo spec = layerContext.getEdgeInfo(edge);

            if (!edge.isSelfLoop() && !isSelfLoop(edge, layerContext) && (spec.getSourceGroupId() != null || spec.getTargetGroupId() != null)
                    && isOrthogonal(layerContext, edge)) {
                smoothPath(edge, graph, layerContext, edgeLabelInfo);
            }
            e.next();
        }
    }

    /**
     * Compares the getWidth values of both endpoints; equal values count as a self loop here.
     */
    private static boolean isSelfLoop(Edge edge, LayerContext layerContext) {
        return layerContext.getNodeInfo(edge.source()).getWidth() == layerContext.getNodeInfo(edge.target()).getWidth();
    }

    /**
     * Appends unless the point equals the last one, so arc points never repeat.
     */
    private static void addPointIfNew(CoordinateList points, Point point) {
        if (points.isEmpty() || !points.last().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Same as addPointIfNew but from coordinates; a null last point means the list is empty.
     */
    private static void addPoint(CoordinateList points, double x, double y) {
        Point p = (Point) points.last();
        if (p == null || p.x != x || p.y != y) {
            points.add(new Point(x, y));
        }
    }

    /**
     * Slides a window of anchor A and path points B, C and D along the path, replacing right-angle
     * bends with short diagonal cuts of size b. For example, a minimum segment length of 10 gives
     * b of about 7.07; bends on segments too short for b are kept or cut smaller, and the result
     * replaces the path.
     */
    private static void smoothPath(Edge edge, GraphData graph, LayerContext layerContext, EdgeMap edgeLabelInfo) {
        CoordinateList points = graph.getFullPathSet(edge);

        // The window needs four points, so shorter paths stay as they are.
        if (points.size() < 4) {
            return;
        }

        Point[] p = points.toArray(new Point[points.size()]);

        boolean orthogonal = isOrthogonal(layerContext, edge);
        double b = getEdgeWidth(layerContext, edge) / SQRT_2;
        CoordinateList smoothedPoints = new CoordinateList();

        // A is the last emitted point or the end of the previous cut, so it can be a new point
        // rather than a path point.
        Point bendPointA = p[0];
        Point pendingPoint = null;
        // pendingPoint and wasA carry B into the next step when a straight horizontal run is
        // merged.
        boolean wasA = false;

        // Trace all combinations of consecutive bend points to determine which ones need to be smoothed.
        for (int i = 1; i + 2 < p.length; i++) {
            Point bendPointB = wasA ? pendingPoint : p[i];
            Point bendPointC = p[i + 1];
            Point bendPointD = p[i + 2];

            wasA = false;
            boolean replace = false;

            // Straight vertical run: going down twice emits A and moves A to B; going down then up
            // emits A and keeps it; any other vertical pair emits nothing.
            if (isNearlyVertical(bendPointA, bendPointB) && isNearlyVertical(bendPointB, bendPointC)) {
                // two consecutive vertical segments
                if (isNearlyVerticalBelow(bendPointA, bendPointB) && isNearlyVerticalBelow(bendPointB, bendPointC)) {
                    addPointIfNew(smoothedPoints, bendPointA);
                    bendPointA = bendPointB;
                } else if (isNearlyVerticalBelow(bendPointA, bendPointB) && isNearlyVerticalAbove(bendPointB, bendPointC)) {
                    addPointIfNew(smoothedPoints, bendPointA);
                }
                replace = true;
            } else if (isNearlyHorizontal(bendPointB, bendPointC) && isNearlyHorizontal(bendPointC, bendPointD)) {
                // two consecutive horizontal segments: carry the bend point over to the next step
                pendingPoint = bendPointB;
                wasA = true;
                replace = true;
            } else if (orthogonal) {
                if (isNearlyVertical(bendPointA, bendPointB) && isNearlyHorizontal(bendPointB, bendPointC)) {
                    // vertical segment followed by a horizontal one
                    double cSegment = Math.abs(bendPointA.y - bendPointB.y);
                    double aSegment = Math.abs(bendPointB.x - bendPointC.x);

                    if (isNearlyVerticalBelow(bendPointA, bendPointB)) {
                        // skip a short upward step if the path continues downwards afterwards
                        Point bendPointE = i + 3 < p.length ? p[i + 3] : null;

                        if (isNearlyVerticalAbove(bendPointC, bendPointD) && bendPointE != null
                                && isNearlyVerticalBelow(bendPointD, bendPointE)) {
                            bendPointD = bendPointE;
                            i++;
                        }

                        if (isNearlyVerticalBelow(bendPointC, bendPointD)) {
                            // For example, with b 5 the horizontal part needs at least 15 and the
                            // vertical at least 10. The corner at B is cut 5 above B and 5 along
                            // the horizontal, the corner at C 5 before C, and the new A is 5 below
                            // C.
                            if (aSegment >= 3.0 * b && cSegment >= 2.0 * b) {
                                addPointIfNew(smoothedPoints, bendPointA);
                                addPoint(smoothedPoints, bendPointB.x, bendPointB.y - b);

                                if (bendPointB.x < bendPointC.x) {
                                    addPoint(smoothedPoints, bendPointB.x + b, bendPointB.y);
                                    addPoint(smoothedPoints, bendPointC.x - b, bendPointC.y);
                                } else {
                                    addPoint(smoothedPoints, bendPointB.x - b, bendPointB.y);
                                    addPoint(smoothedPoints, bendPointC.x + b, bendPointC.y);
                                }

                                bendPointA = new Point(bendPointC.x, bendPointC.y + b);
                                addPointIfNew(smoothedPoints, bendPointA);
                            } else {
                                // segments too short for the full arc size
                                double bSegment = aSegment / 2.0;
                                addPointIfNew(smoothedPoints, bendPointA);
                                double verticalSegment = Math.abs(bendPointA.y - bendPointB.y);

                                if (bSegment > verticalSegment) {
                                    double arc = verticalSegment * 0.8;

                                    addPoint(smoothedPoints, bendPointB.x, bendPointB.y - arc);

                                    if (bendPointB.x < bendPointC.x) {
                                        addPoint(smoothedPoints, bendPointB.x + arc, bendPointB.y);
                                        addPoint(smoothedPoints, bendPointC.x - arc, bendPointC.y);
                                    } else {
                                        addPoint(smoothedPoints, bendPointB.x - arc, bendPointB.y);
                                        addPoint(smoothedPoints, bendPointC.x + arc, bendPointC.y);
                                    }

                                    bendPointA = new Point(bendPointC.x, bendPointC.y + arc);
                                    addPointIfNew(smoothedPoints, bendPointA);
                                } else {
                                    addPoint(smoothedPoints, bendPointB.x, bendPointB.y - bSegment);
                                    bendPointA = new Point(bendPointC.x, bendPointC.y + bSegment);
                                }
                            }
                            replace = true;
                            // C has been consumed by the double cut, so the window skips it.
                            i++;
                        }
                    }

                    // segments long enough: smooth the single bend
                    if (!replace && cSegment >= 2.0 * b && aSegment >= 3.0 * b) {
                        addPointIfNew(smoothedPoints, bendPointA);

                        if (bendPointA.y < bendPointB.y) {
                            addPoint(smoothedPoints, bendPointB.x, bendPointB.y - b);
                        } else {
                            addPoint(smoothedPoints, bendPointB.x, bendPointB.y + b);
                        }

                        if (bendPointB.x < bendPointC.x) {
                            bendPointA = new Point(bendPointB.x + b, bendPointB.y);
                        } else {
                            bendPointA = new Point(bendPointB.x - b, bendPointB.y);
                        }

                        addPointIfNew(smoothedPoints, bendPointA);
                        replace = true;
                    }
                } else if (isNearlyHorizontal(bendPointA, bendPointB) && isNearlyVertical(bendPointB, bendPointC)) {
                    // horizontal segment followed by a vertical one
                    double cSegment = Math.abs(bendPointA.x - bendPointB.x);
                    double aSegment = Math.abs(bendPointB.y - bendPointC.y);

                    if (cSegment > 2.0 * b && aSegment > 3.0 * b) {
                        addPointIfNew(smoothedPoints, bendPointA);

                        if (bendPointA.x < bendPointB.x) {
                            addPoint(smoothedPoints, bendPointB.x - b, bendPointB.y);
                        } else {
                            addPoint(smoothedPoints, bendPointB.x + b, bendPointB.y);
                        }

                        if (bendPointB.y < bendPointC.y) {
                            bendPointA = new Point(bendPointB.x, bendPointB.y + b);
                        } else {
                            bendPointA = new Point(bendPointB.x, bendPointB.y - b);
                        }

                        addPointIfNew(smoothedPoints, bendPointA);
                        replace = true;
                    }
                }
            }

            // Nothing changed: A is emitted unchanged and B becomes the next anchor.
            if (!replace) {
                addPointIfNew(smoothedPoints, bendPointA);
                bendPointA = bendPointB;
            }

            // In the last window A, C and D are emitted; the bound check is needed because i can
            // have moved forward inside the loop.
            if (i + 3 >= p.length) {
                addPointIfNew(smoothedPoints, bendPointA);
                addPointIfNew(smoothedPoints, p[i + 1]);

                if (i + 2 < p.length) {
                    addPointIfNew(smoothedPoints, p[i + 2]);
                }
            }
        }

        graph.setPathFromSet(edge, smoothedPoints);
    }

    /**
     * Finds and returns the next part of an edge leaving a source group node.
     * @param groupNode the group node that acts as the source of the requested edge
     * @param existingEdge the original edge whose part is requested
     */
    private Edge findSuccessorEdge(Node groupNode, Edge existingEdge) {
        // Reaching the original target ends the forward walk.
        if (groupNode == existingEdge.target()) {
            return null;
        }

        // Only source group nodes are followed; a target group node or any other node ends the
        // walk.
        RouteGroup nextGroup = (RouteGroup) sourceGroupsByNode.get(groupNode);
        if (nextGroup == null) {
            return null;
        }

        // The part recorded for this edge, or else the link to the next source group node of the
        // chain.
        Edge matchingEdge = (Edge) nextGroup.edgeMap.get(existingEdge);

        if (matchingEdge == null) {
            // fall back to the link towards the next group node
            matchingEdge = nextGroup.firstEdge;
        }

        return matchingEdge;
    }

    /**
     * Finds and returns the previous part of an edge entering a target group node.
     * @param groupNode the group node that acts as the target of the requested edge
     * @param existingEdge the original edge whose part is requested
     */
    private Edge findPredecessorEdge(Node groupNode, Edge existingEdge) {
        // Reaching the original source ends the backward walk.
        if (groupNode == existingEdge.source()) {
            return null;
        }

        // Only target group nodes are followed backwards.
        RouteGroup previousGroup = (RouteGroup) targetGroupsByNode.get(groupNode);
        if (previousGroup == null) {
            return null;
        }

        // The part recorded for this edge, or else the link from the previous target group node of
        // the chain.
        Edge matchingEdge = (Edge) previousGroup.edgeMap.get(existingEdge);

        if (matchingEdge == null) {
            // fall back to the link from the previous group node
            matchingEdge = previousGroup.lastEdge;
        }

        // parts starting at a source group node are not followed
        if (matchingEdge != null && sourceGroupsByNode.containsKey(matchingEdge.source())) {
            return null;
        }

        return matchingEdge;
    }

    /**
     * Clears the temporary data structures.
     * @param graph the graph that was processed
     */
    public void clear(GraphData graph) {
        // Must come after restoreEdges, which reads these fields; the grid and the graph are not
        // touched.
        sourceGroupsByNode = null;
        targetGroupsByNode = null;
        sourceGroups = null;
        targetGroups = null;
    }

    /**
     * Nearly vertical with y decreasing from p1 to p2.
     */
    private static boolean isNearlyVerticalAbove(Point p1, Point p2) {
        return isNearlyVertical(p1, p2) && p1.y > p2.y;
    }

    /**
     * Nearly vertical with y increasing from p1 to p2.
     */
    private static boolean isNearlyVerticalBelow(Point p1, Point p2) {
        return isNearlyVertical(p1, p2) && p1.y < p2.y;
    }

    /**
     * Needs dx smaller than dy and below the tolerance; for example dx 0.3 and dy 20 pass, while
     * two equal points fail because 0 < 0 is false.
     */
    private static boolean isNearlyVertical(Point p1, Point p2) {
        final var dxAbs = Math.abs(p1.getX() - p2.getX());
        return dxAbs < Math.abs(p1.getY() - p2.getY()) && dxAbs < SLOPE_TOLERANCE;
    }

    /**
     * Needs dx larger than dy and dy below the tolerance; for example dx 20 and dy 0.4 pass.
     */
    private static boolean isNearlyHorizontal(Point p1, Point p2) {
        final var dxAbs = Math.abs(p1.getX() - p2.getX());
        final var dyAbs = Math.abs(p1.getY() - p2.getY());
        return dxAbs > dyAbs && dyAbs < SLOPE_TOLERANCE;
    }

    /**
     * Class used to collect edges of similar groups, so that the edges can be processed as a whole.
     */
    static final class RouteGroup {
        /**
         * The group id shared by the bundled edges.
         */
        public Object groupKey;
        /**
         * Original edges bundled at this boundary, kept so restoreEdges can rebuild each of them.
         */
        public CoordinateList edges;
        /**
         * Source groups only: edges still waiting for a target group; set to null once handed to
         * the next group of the chain.
         */
        public List<Object> pendingEdges;
        /**
         * Keeps each edge out of pendingEdges more than once; set to null along with it.
         */
        public Set<Object> edgeSet;
        /**
         * The group node created in the inserted layer.
         */
        public Node node;
        /**
         * Link edge from this node to the next group node of the chain.
         */
        public Edge firstEdge;
        /**
         * Link edge from the previous group node into this one; for target groups it also marks
         * that the link exists.
         */
        public Edge lastEdge;
        public RouteGroup previous;
        public RouteGroup next;
        /**
         * Maps an original edge to the part at this node that carries it further, read by the
         * restore walks.
         */
        public Map<Object, Object> edgeMap;

        public RouteGroup(final Object key) {
            edges = new CoordinateList();
            pendingEdges = new ArrayList<Object>();
            edgeSet = new HashSet<Object>();
            edgeMap = new HashMap<Object, Object>();
            groupKey = key;
        }
    }
}
