/*
 * Groups the edges that meet a node at the same port id into port groups and gives each group one
 * shared side. The constructor saves the graph's current source and target port mappers.
 * installMappers replaces them with the group providers, which answer only where a saved mapper
 * gives null, and restoreMappers puts the saved ones back. markPortGroupEdges must run before
 * routePortGroups: it fills the per-node group lists in portMapper and registers the edge maps
 * under sourceKey and targetKey, which routePortGroups later removes. assignPortGroupSides groups
 * the edges of a GroupContext's group nodes the same way and chooses each group's side from the
 * average position of the opposite nodes.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.GraphKeys2;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class PortGroupEdgeRouter {
    /**
     * Keys under which markPortGroupEdges registers edge maps that point each non-representative
     * group edge to its group's representative; routePortGroups removes both.
     */
    static final Object sourceKey = "PortGroupHelper.SOURCE_PORT_GROUP_MASTER_EDGE_DPKEY";
    static final Object targetKey = "PortGroupHelper.TARGET_PORT_GROUP_MASTER_EDGE_DPKEY";

    private final GraphData graph;
    /**
     * Port mappers present at construction, possibly null; restoreMappers reinstalls them and the
     * fallback mappers consult them first.
     */
    private final EdgeMap2 sourceMapper;
    private final EdgeMap2 targetMapper;
    /**
     * Node map from each normal node to its list of PortGroupCollector objects, filled by
     * markPortGroupEdges and read by routePortGroups.
     */
    private final DataMap portMapper;

    public PortGroupEdgeRouter(GraphData graph) {
        this.graph = graph;
        this.sourceMapper = graph.getDataProvider(GraphKeys.SOURCE_MAPPER);
        this.targetMapper = graph.getDataProvider(GraphKeys.TARGET_MAPPER);
        this.portMapper = LabelMapFactory.newNodeMap();
    }

    /**
     * Follows the next() links of the layer's edge info and returns the last edge reached,
     * stopping at a null link or at an edge linked to itself; for a -> b -> c with c.next() null
     * it returns c, and an edge with no next returns itself.
     */
    static final Edge findChainEnd(Edge edge, LayerContext layer) {
        Edge prev = edge;
        Edge next = layer.getEdgeInfo(prev).next();
        while(next != null) {
            if (prev == next) break;
            prev = next;
            next = layer.getEdgeInfo(prev).next();
        }

        return prev;
    }

    /**
     * Puts the mappers saved at construction back under SOURCE_MAPPER and TARGET_MAPPER, or
     * removes the key when none was saved; nothing changes when the key is currently empty or
     * still holds the saved mapper.
     */
    public void restoreMappers() {
        EdgeMap2 sourceMapper2 = graph.getDataProvider(GraphKeys.SOURCE_MAPPER);
        if (sourceMapper2 != null && sourceMapper2 != this.sourceMapper) {
            if (this.sourceMapper == null) {
                graph.removeDataProvider(GraphKeys.SOURCE_MAPPER);
            } else
                graph.addDataProvider(GraphKeys.SOURCE_MAPPER, this.sourceMapper);
        }

        EdgeMap2 targetMapper2 = graph.getDataProvider(GraphKeys.TARGET_MAPPER);
        if (targetMapper2 != null && targetMapper2 != this.targetMapper) {
            if (this.targetMapper == null) {
                graph.removeDataProvider(GraphKeys.TARGET_MAPPER);
            } else
                graph.addDataProvider(GraphKeys.TARGET_MAPPER, this.targetMapper);
        }
    }

    /**
     * Installs each of the SOURCE_GROUP_KEY and TARGET_GROUP_KEY providers as a port mapper only
     * when it is present. When a mapper was saved at construction, the group provider is wrapped
     * so that the saved mapper's answer wins and the group provider is asked only where it returns
     * null.
     */
    public void installMappers() {
        EdgeMap2 sourceMapper2 = graph.getDataProvider(GraphKeys.SOURCE_GROUP_KEY);
        if (sourceMapper2 != null) {
            if (this.sourceMapper != null)
                sourceMapper2 = new SourceFallbackMapper(this, sourceMapper2);
            graph.addDataProvider(GraphKeys.SOURCE_MAPPER, sourceMapper2);
        }

        EdgeMap2 targetMapper2 = graph.getDataProvider(GraphKeys.TARGET_GROUP_KEY);
        if (targetMapper2 != null) {
            if (this.targetMapper != null)
                targetMapper2 = new TargetFallbackMapper(this, targetMapper2);
            graph.addDataProvider(GraphKeys.TARGET_MAPPER, targetMapper2);
        }
    }

    /**
     * Gives every edge of each port group found by markPortGroupEdges the side computed for the
     * group's representative at that node. With neither mapper installed it returns at once.
     */
    public void routePortGroups(LayerContext context, SideCallback sideCallback) {
        EdgeMap2 sourcePortMapper = graph.getDataProvider(GraphKeys.SOURCE_MAPPER);
        EdgeMap2 targetPortMapper = graph.getDataProvider(GraphKeys.TARGET_MAPPER);
        if (sourcePortMapper == null && targetPortMapper == null) return;

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            // Null for nodes markPortGroupEdges skipped, such as non-normal nodes.
            List groups = (List)portMapper.get(node);
            if (groups != null) {
                for(Iterator i = groups.iterator(); i.hasNext(); ) {
                    PortGroupCollector g = (PortGroupCollector)i.next();
                    // Single-edge groups keep their own side.
                    if (g.size() > 1) {
                        Edge representative = g.getRepresentative();
                        PortLocation sideRep = computeSideForEdge(representative, node, context, graph);

                        EdgeCursor ec = g.getEdges();
                        while(ec.ok()) {
                            Edge edge = ec.edge();
                            Node target = edge.target();
                            // True when the node is the edge's source, so the shared side and
                            // point go to the source end.
                            boolean isSource = target != node;

                            // the other edges of the group take over the representative's point at this node
                            if (edge != representative && sideRep.isFixed()) {
                                Point p;
                                // Reads the representative's point at its own end at this node,
                                // which may differ in kind from the current edge's end, e.g. the
                                // representative enters the node while the edge leaves it.
                                if (representative.target() == node)
                                    p = graph.getTargetPoint(representative);
                                else
                                    p = graph.getSourcePoint(representative);

                                if (isSource)
                                    graph.setSourcePoint(edge, p);
                                else
                                    graph.setTargetPoint(edge, p);
                            }

                            sideCallback.setEndPath(edge, isSource, sideRep);
                            ec.next();
                        }
                    }
                }
            }
        }

        // Drops the representative maps registered by markPortGroupEdges once all groups have
        // their side.
        graph.removeDataProvider(sourceKey);
        graph.removeDataProvider(targetKey);
    }

    /**
     * Returns the path already set at the node's end of the edge when it exists and is not fixed.
     * Otherwise it picks a side by comparing the width values of the two nodes' layer infos,
     * falling back to heights on a tie; the new location is relaxed exactly when a fixed path was
     * present. Example: node width 2 and opposite width 5 give diff 3 and SOUTH; equal widths with
     * heights 4 and 7 give EAST.
     */
    private static PortLocation computeSideForEdge(Edge edge, Node node, LayerContext layerContext, GraphData graph) {
        PortSideInfo info = layerContext.getEdgeInfo(edge);
        PortLocation side = edge.target() == node ? info.getTargetPath() : info.getSourcePath();
        if (side != null && !side.isFixed()) return side;

        boolean relaxed = side != null && side.isFixed();
        
        NodeLayerInfo nodeInfo = layerContext.getNodeInfo(node);
        Node opposite = edge.opposite(node);
        NodeLayerInfo nodeInfo2 = layerContext.getNodeInfo(opposite);

        // Positive when the opposite node's width value exceeds this node's.
        int diff = nodeInfo2.getWidth() - nodeInfo.getWidth();
        if (diff > 0)
            return PortLocation.create(PortSide2.SOUTH, relaxed);
        else if (diff < 0)
            return PortLocation.create(PortSide2.NORTH, relaxed);
        else {
            int coordinate = nodeInfo.getHeight();
            int oc = nodeInfo2.getHeight();

            // Equal heights go to WEST.
            if (coordinate < oc)
                return PortLocation.create(PortSide2.EAST, relaxed);
            else
                return PortLocation.create(PortSide2.WEST, relaxed);
        }
    }

    /**
     * Builds the grouping key from the node and the port id at the node's end of the edge; edges
     * without a port id there get null and join no group. The node is part of the key, so equal
     * port ids on different nodes form separate groups.
     */
    static final PortPairKey portKeyOf(Node node, Edge edge, LayerContext context) {
        Object key = edge.target() == node ? context.getEdgeInfo(edge).targetPortId() : context.getEdgeInfo(edge).sourcePortId();
        return key != null ? new PortPairKey(node, key) : null;
    }

    /**
     * For each normal node, collects its incident edges into groups by port id, stores the groups
     * in portMapper and maps every non-representative edge of a group of two or more to its
     * representative. Edges whose target is the node go into the map under sourceKey, the others
     * into the map under targetKey.
     */
    public void markPortGroupEdges(LayerContext context) {
        EdgeMap2 sourcePortMapper = graph.getDataProvider(GraphKeys.SOURCE_MAPPER);
        EdgeMap2 targetPortMapper = graph.getDataProvider(GraphKeys.TARGET_MAPPER);
        if (sourcePortMapper == null && targetPortMapper == null) return;

        EdgeMap sourceRepresentatives = LabelMapFactory.newEdgeMap();
        graph.addDataProvider(sourceKey, sourceRepresentatives);
        EdgeMap targetRepresentatives = LabelMapFactory.newEdgeMap();
        graph.addDataProvider(targetKey, targetRepresentatives);

        // Shared by all nodes; the keys still differ per node because PortPairKey includes the
        // node.
        HashMap groupMap = new HashMap();

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            NodeLayerInfo nodeInfo = context.getNodeInfo(node);
            // Only NORMAL nodes get groups; nodes of other kinds have no entry in portMapper.
            if ((byte) nodeInfo.getKind().getValue() != (byte) NodeType.NORMAL.getValue())
               continue;
            Iterator j;

            // Groups follow the order in which they first appear among the node's edges, which
            // fixes the order in which routePortGroups visits them.
            ArrayList groups = new ArrayList();
            portMapper.put(node, groups);

            for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                PortPairKey key = portKeyOf(node, edge, context);
                if (key != null) {
                    PortGroupCollector g = (PortGroupCollector)groupMap.get(key);
                    if (g == null) { 
                        groupMap.put(key, g = new PortGroupCollector(node, context));
                        groups.add(g);
                    }
                    g.addEdge(edge);
                }
            }

            for(j = groups.iterator(); j.hasNext(); ) {
                PortGroupCollector g = (PortGroupCollector)j.next();

                if (g.size() > 1) {
                    Edge representative = g.getRepresentative();
                    EdgeCursor ec = g.getEdges();
                    while(ec.ok()) {
                        Edge edge = ec.edge();
                        if (edge != representative) {
                            if (edge.target() == node)
                                sourceRepresentatives.set(edge, representative);
                            else
                                targetRepresentatives.set(edge, representative);
                        }
                        
                        ec.next();
                    }
                }
            }
        }
    }

    /**
     * Collects the edges of one port group at a node and picks its representative as edges are
     * added. The first edge whose path at the node is set and not fixed becomes the representative
     * for good. Until then the representative follows the most frequent direction to the opposite
     * node, measured by comparing width values.
     */
    static class PortGroupCollector {
        private final Node node;
        /**
         * Width value of the group's node, the baseline for the direction counters.
         */
        private final int baseIndex;
        private final EdgeList group;
        private final LayerContext layer;
        private Edge representative;
        /**
         * Set once a free edge is found; after that addEdge only appends.
         */
        private boolean found;
        /**
         * Counts edges whose opposite node has a greater (upCount), smaller (outCount) or equal
         * (sameCount) width value than baseIndex.
         */
        private int upCount, outCount, sameCount;

        public PortGroupCollector(Node node, LayerContext layer) {
            this.node = node;
            baseIndex = layer.getNodeInfo(node).getWidth();
            this.layer = layer;
            this.group = new EdgeList();
        }

        /**
         * Example with no free edges and width diffs +1, 0, 0: the first edge makes upCount 1 and
         * becomes representative, the second makes sameCount 1, which does not beat upCount, and
         * the third makes sameCount 2 and takes over. Ties keep the earlier representative, and
         * the first edge added always sets one.
         */
        public void addEdge(Edge edge) {
            if (!found) {
                if (isFreeEdge(edge)) {
                    representative = edge;
                    found = true;
                } else {
                    // otherwise the representative leads in the most frequent layer direction
                    Node opposite = edge.opposite(node);
                    int index = layer.getNodeInfo(opposite).getWidth();
                    int diff = index - baseIndex;
                    if (diff == 0) {
                        ++sameCount;
                        if (sameCount > upCount && sameCount > outCount)
                            representative = edge;
                    } else if (diff > 0) {
                        ++upCount;
                        if (upCount > sameCount && upCount > outCount)
                            representative = edge;
                    } else {
                        ++outCount;
                        if (outCount > sameCount && outCount > upCount)
                            representative = edge;
                    }
                }
            }
            group.add(edge);
        }

        /**
         * True when the edge has a path at this node's end and that path is not fixed.
         */
        private boolean isFreeEdge(Edge edge) {
            boolean isSource = edge.target() == node;
            PortSideInfo info = layer.getEdgeInfo(edge);
            PortLocation side = isSource ? info.getTargetPath() : info.getSourcePath();
            return side != null && !side.isFixed();
        }

        public EdgeCursor getEdges() {
            return group.cursor();
        }

        public int size() {
            return group.size();
        }

        public Edge getRepresentative() {
            return representative;
        }
    }


    /**
     * Hash key of two objects compared by equals; portKeyOf builds it only from a node and a
     * non-null port id.
     */
    static class PortPairKey {
        final Object first, second;

        PortPairKey(Object first, Object second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PortPairKey portPairKey = (PortPairKey) o;

            return first.equals(portPairKey.first) && second.equals(portPairKey.second);
        }

        @Override
        public int hashCode() {
            int result;
            result = first.hashCode();
            result = 31 * result + second.hashCode();
            return result;
        }
    }

    /**
     * Source mapper used by installMappers: it answers from the mapper saved at construction and
     * asks the group provider only where that answer is null; outer.sourceMapper is read on every
     * call.
     */
    private static final class SourceFallbackMapper extends DataProvider {
        private final EdgeMap2 fallback;
        private final PortGroupEdgeRouter outer;

        public SourceFallbackMapper(PortGroupEdgeRouter outer, EdgeMap2 fallback) {
            this.outer = outer;
            this.fallback = fallback;
        }

        @Override
        public Object getObject(Object dataHolder) {
            Object r = outer.sourceMapper.getObject(dataHolder);
            return r == null ? fallback.getObject(dataHolder) : r;
        }
    }

    /**
     * Target-side counterpart of SourceFallbackMapper, reading outer.targetMapper first.
     */
    private static final class TargetFallbackMapper extends DataProvider {
        private final EdgeMap2 fallback;
        private final PortGroupEdgeRouter outer;

        public TargetFallbackMapper(PortGroupEdgeRouter outer, EdgeMap2 fallback) {
            this.outer = outer;
            this.fallback = fallback;
        }

        @Override
        public Object getObject(Object dataHolder) {
            Object r = outer.targetMapper.getObject(dataHolder);
            return r == null ? fallback.getObject(dataHolder) : r;
        }
    }

    /**
     * Runs only when groupContext is enabled, between its prepare and release calls. First it
     * flags fixed edges outside PortGroupLookup whose target, or else source, is a group node that
     * groupContext can route to from the other end. Then, if a port mapper is installed, it groups
     * the edges of each group node by port id and gives every group of two or more edges one side.
     */
    public void assignPortGroupSides(LayerContext layerContext, SideCallback sideCallback, GroupContext groupContext, byte policy, int section, EdgeMap targetRepresentatives, EdgeMap sourceRepresentatives) {
        if(!groupContext.isEnabled())
            return;

        groupContext.prepare();

        // flag fixed edges outside port groups that end at a group node reachable from the other end
        PortGroupLookup portGroups = PortGroupLookup.of(graph);
        EdgeCursor allEdges = graph.edges();
        while (allEdges.ok()) {
            Edge edge = allEdges.edge();
            boolean fixed = layerContext.getEdgeInfo(edge).isFixed();
            // With no PortGroupLookup, no edge counts as grouped.
            boolean inGroup = portGroups != null && portGroups.contains(edge);
            Node innerNode = edge.source();
            Node outerNode = edge.target();

            if(fixed && !inGroup) {
                // The target end is checked first, so an edge that qualifies at both ends is
                // flagged only in targetRepresentatives.
                if(groupContext.isGroupNode(outerNode) && groupContext.canRoute(innerNode, outerNode)) {
                    targetRepresentatives.setBool(edge, true);
                } else if(groupContext.isGroupNode(innerNode) && groupContext.canRoute(outerNode, innerNode)) {
                    sourceRepresentatives.setBool(edge, true);
                }
            }
            allEdges.next();
        }

        EdgeMap2 sourcePortMapper = graph.getDataProvider(GraphKeys.SOURCE_MAPPER);
        EdgeMap2 targetPortMapper = graph.getDataProvider(GraphKeys.TARGET_MAPPER);
        // The flags set above stay in place on this early return.
        if (sourcePortMapper == null && targetPortMapper == null) {
            groupContext.release();
            return;
        }

        EdgeMap2 groupMap = graph.getDataProvider(GraphKeys2.DP_KEY);
        GroupPositionInfo gpi = new GroupPositionInfo(policy, section, layerContext, groupMap);

        // collect all port groups
        HashMap map = new HashMap();
        for(NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
            Node node = cursor.node();
            if (groupContext.isGroupNode(node)) {
                ArrayList groups = new ArrayList();

                for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    PortPairKey key = portKeyOf(node, edge, layerContext);
                    if (key != null) {
                        EdgeList g = (EdgeList)map.get(key);
                        if (g == null) {
                            map.put(key, g = new EdgeList());
                            groups.add(g);
                        }
                        g.add(edge);
                    }
                }

                NodeSideInfo nodeInfo = groupContext.sideInfo(node);
                for(Iterator iterator = groups.iterator(); iterator.hasNext();) {
                    EdgeList group = (EdgeList)iterator.next();
                    if (group.size() > 1) {
                        int averageGroupPosition = averageGroupPosition(node, group, layerContext, groupContext);
                        // The side comes from the first edge's path and the group's average
                        // position, and all edges of the group get that same side.
                        PortLocation side = sideForGroupedEdge(nodeInfo, group.firstEdge(), layerContext, gpi, averageGroupPosition);

                        HashSet rejectedPorts = new HashSet();
                        EdgeList rejects = new EdgeList();

                        // assign group side to all ports and move flagged edges to a separate list
                        for(EdgeCursor cursor1 = group.cursor(); cursor1.ok(); cursor1.next()) {
                            Edge edge = cursor1.edge();
                            boolean isTarget = edge.target() == node;
                            // The second argument is true when the node is the edge's source, as
                            // in routePortGroups.
                            sideCallback.setEndPath(edge, !isTarget, side);

                            PortSideInfo portInfo = layerContext.getEdgeInfo(edge);
                            Object portKey = isTarget ? portInfo.targetPortId() : portInfo.sourcePortId();
                            boolean relaxed = isTarget ? targetRepresentatives.getBool(edge) : sourceRepresentatives.getBool(edge);
                            if(portKey != null)
                                if(relaxed)
                                    rejects.add(edge);
                                else
                                    rejectedPorts.add(portKey);
                        }

                        // clear the flag of edges whose port is also used by an unflagged edge
                        if(!rejectedPorts.isEmpty()) {
                            for(EdgeCursor cursor1 = rejects.cursor(); cursor1.ok(); cursor1.next()) {
                                Edge edge = cursor1.edge();
                                boolean isTarget = edge.target() == node;
                                PortSideInfo portInfo = layerContext.getEdgeInfo(edge);
                                Object portKey =  isTarget ? portInfo.targetPortId() : portInfo.sourcePortId();
                                if(rejectedPorts.contains(portKey))
                                    if(isTarget)
                                        targetRepresentatives.setBool(edge, false);
                                    else
                                        sourceRepresentatives.setBool(edge, false);
                            }

                        }
                    }
                }
            }
        }

        groupContext.release();
    }

    /**
     * Uses the edge's path at the group node, or GroupPositionInfo's default route when no path is
     * set and routing is allowed. A path that exists and is not fixed is returned as it is.
     * Otherwise the side is NORTH or SOUTH, depending on where the average lies against the node's
     * bounds, and it is relaxed when a fixed path was present. Example: bounds 10 and 20 give
     * NORTH for 8 and SOUTH for 25. Within the bounds, 14 gives NORTH (4 against 6) and 15 gives
     * SOUTH, because ties go to SOUTH.
     */
    private PortLocation sideForGroupedEdge(NodeSideInfo nodeInfo, Edge edge, LayerContext layerContext, GroupPositionInfo cfg, int averageGroupPosition) {
        PortSideInfo info = layerContext.getEdgeInfo(edge);
        boolean isSource = edge.target() != nodeInfo.node;
        PortLocation side = isSource ? info.getSourcePath() : info.getTargetPath();

        if(side == null) {
            if(cfg.canRoute(edge, isSource))
                side = cfg.routeEdgeDefault(edge, graph, isSource);
        }

        if (side != null && !side.isFixed()) return side;

        boolean relaxed = side != null && side.isFixed();


        int lower = nodeInfo.lowerBound.getValue();
        int upper = nodeInfo.upperBound.getValue();

        if(averageGroupPosition < lower)
            return PortLocation.create(PortSide2.NORTH, relaxed);
        else if(averageGroupPosition > upper)
            return PortLocation.create(PortSide2.SOUTH, relaxed);
        else {
            byte code = Math.abs(lower - averageGroupPosition) < Math.abs(upper - averageGroupPosition)
                        ? (byte) PortSide2.NORTH.getCode() : (byte) PortSide2.SOUTH.getCode();
            return PortLocation.create(PortSide2.ofCode(code), relaxed);
        }
    }

    /**
     * Averages a position over the group's edges, one per opposite node, clamped against this
     * node's bounds. A single value, or a range at or above the upper bound, adds its start; a
     * range at or below the lower bound adds its end; an overlapping range adds the midpoint of
     * the overlap. The mean is rounded down. Example: bounds 10 to 20 with opposite ranges [5,5]
     * and [15,30] add 5 and 17.5, so 22.5 / 2 = 11.25 gives 11.
     */
    private static int averageGroupPosition(Node node, EdgeList group, LayerContext layerContext, GroupContext groupContext) {
        if(group.isEmpty()) return 0;

        NodeSideInfo sideInfo = groupContext.sideInfo(node);
        int lower, upper;
        lower = sideInfo.lowerBound.getValue();
        upper = sideInfo.upperBound.getValue();

        double sum = 0;
        for(EdgeCursor cursor = group.cursor(); cursor.ok(); cursor.next()) {
            Node opposite = cursor.edge().opposite(node);
            int[] range = portRangeOf(opposite, layerContext, groupContext);
            if(range[0] == range[1] || range[0] >= upper)
                sum += range[0];
            else if(range[1] <= lower)
                sum += range[1];
            else {
                sum += (Math.max(lower, range[0]) + Math.min(upper, range[1])) * 0.50d;
            }
        }

        return (int)Math.floor(sum / (double)group.size());
    }

    /**
     * A group node spans its lower and upper bound; any other node becomes a one-point range at
     * its width value.
     */
    private static int[] portRangeOf(Node node, LayerContext layerContext, GroupContext groupContext) {
        if(groupContext.isGroupNode(node)) {
            NodeSideInfo info = groupContext.sideInfo(node);
            return new int[] { info.lowerBound.getValue(), info.upperBound.getValue() };
        } else {
            int l = layerContext.getNodeInfo(node).getWidth();
            return new int[] { l, l };
        }
    }

}
