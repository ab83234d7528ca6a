/*
 * Lays out family trees in which individuals link to the family nodes they head, and family nodes
 * link to their children. doLayoutCore gathers each set of partners joined through shared families
 * into a group and makes FamilyGroupLayouter the layouter inside that group. It also stores port
 * constraints and group labels for family edges as data providers. It then runs PartnerOrderStage,
 * a LayoutPipeline, GroupDataStage, NodeSizeCollector and the core layouter, nested in that order,
 * and nests any caller-supplied grouping with the family groups. Afterwards it removes the
 * temporary providers and nodes, restores the caller's providers and routes group-crossing edges
 * orthogonally.
 */
package com.syvoto.familytree;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.familytree.FamilyTreeException;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Insets;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.familytree.LayoutContext;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.familytree.LayoutPipeline;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.PartitionOrientation;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.PortConstraintFlag;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;
import com.syvoto.layering.simplex.RoutingStyleSet;
import com.syvoto.layering.simplex.FamilyOrderer;
import com.syvoto.layering.simplex.EdgeRouterSettings;
import com.syvoto.layering.simplex.LayoutMode;
import com.syvoto.layering.simplex.RoutingStyle;
import com.syvoto.layering.simplex.SimplexLayouter;
import com.syvoto.layering.simplex.VerticalAlignment;
import com.syvoto.layout.routing.OrthogonalRouter;
import com.syvoto.familytree.RoutingKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class FamilyTreeLayouter extends AbstractLayoutStage {
    /**
     * Key of the data provider that gives each node's NodeKind; FAMILY marks family nodes, and
     * every other node counts as an individual, with MALE read when sorting partners. doLayoutCore
     * refuses a graph without it.
     */
    public static final TypedKey<NodeKind> familyTypeKey = new TypedKey<NodeKind>(FamilyTreeLayouter.class, "FamilyTypeDpKey");
    private boolean sortingEnabled = true;
    /**
     * Per-edge source group id, "CG" plus the family node's index, set on every outgoing edge of a
     * family node.
     */
    private EdgeMap edgeGroupLabels;
    /**
     * Per-edge target group id, set only on the first edge from a family to each distinct child
     * group, and on every edge to an ungrouped child.
     */
    private EdgeMap edgeUniqueLabels;
    /**
     * Edge map of source port constraints for family edges; doLayoutCore declares locals with this
     * name and the next one's name, which shadow these fields there.
     */
    private EdgeMap sourcePortConstraints;
    private EdgeMap targetPortConstraints;
    /**
     * Maps each member of a family group to the FamilyGroupLayouter that lays out that group.
     */
    private DataMap nodeSubtrees;
    /**
     * Node id strings: "n" plus the index for original nodes, and the group name for each group
     * node.
     */
    private DataMap nodeLabelIds;
    /**
     * Maps each member of a family group to its group name, which is also the id of the group
     * node.
     */
    private DataMap groupIds;
    /**
     * True only for the group nodes created in collectComponents.
     */
    private DataMap familyFlags;
    /**
     * Insets per group node. One instance is shared by a group node and all of its members, and
     * setGroupBox finds the sharers by object identity.
     */
    private DataMap nodeBoxes;
    /**
     * Child count (out-degree) of each family node, used as the tie-break in SiblingComparator.
     */
    private DataMap familyWeights;
    /**
     * Parent count (in-degree) of each family node, read by the two-node shortcut in
     * FamilyGroupLayouter.
     */
    private DataMap nodeDegrees;
    /**
     * Smallest horizontal slot a family node gets in the row laid out by FamilyGroupLayouter.
     */
    private double nodeSpacing = 30;
    /**
     * Vertical gap between the row of individuals and the family rows below it, and between those
     * family rows.
     */
    private double rowSpacing = 10;
    /**
     * Enables the shortcut that puts a lone single-parent family straight below its individual.
     */
    private boolean alignChildren = true;
    /**
     * When true, every family node is dropped below the row of individuals instead of staying
     * between its partners.
     */
    private boolean forceStraight = false;
    private Alignment alignment = Alignment.CENTER;
    private SortingPolicy sortingPolicy = SortingPolicy.NO_SORTING;
    /**
     * Core layouter; getLayouter creates a default one when this is null.
     */
    private LayoutHost layouter;
    /**
     * Created only when the core layouter is a SimplexLayouter and a sorting policy is set;
     * clearFamilyData disposes it.
     */
    private FamilyOrderer familyOrderer = null;
    /**
     * Visited flags indexed by node index, sized by the node count before any group node is
     * created.
     */
    private boolean[] visited;
    /**
     * Family groups of at least two nodes; entry i belongs to the group node at index i of
     * dummyNodes.
     */
    private ArrayList components;
    /**
     * Group nodes created by collectComponents, one for each entry of components, in the same
     * order.
     */
    private NodeStack dummyNodes;

    public FamilyTreeLayouter() {
        setIncrementalSetting(false);
        ((PartitionOrientation) getStage()).setPortConstraint(PortConstraintFlag.fromValue(PortConstraintFlag.TOP_TO_BOTTOM.value() | PortConstraintFlag.BOTTOM_TO_TOP.value()));
        layouter = null;
    }

    /**
     * Builds the default SimplexLayouter on first use, with orthogonal routing, layer distance 60
     * and node distance 20. The vertical alignment is 0, 0.5 or 1 for TOP, CENTER or BOTTOM. A
     * layouter given to setLayouter is returned as is, without these settings.
     */
    public LayoutHost getLayouter() {
        if (layouter == null) {
            SimplexLayouter simplexLayouter = new SimplexLayouter();
            EdgeRouterSettings layeringConfig = simplexLayouter.getLayeringConfig();
            layeringConfig.setLineType(new RoutingStyleSet(RoutingStyle.ORTHOGONAL));
            simplexLayouter.setMinimumLayerDistance(60);
            simplexLayouter.setNodeToNodeDistance(20);
            VerticalAlignment verticalAlignment = simplexLayouter.getVerticalAlignment();
            switch (alignment) {
                case TOP:
                    verticalAlignment.setAlignment(0);
                    break;
                case CENTER:
                    verticalAlignment.setAlignment(0.5);
                    break;
                case BOTTOM:
                    verticalAlignment.setAlignment(1);
                    break;
            }
            layouter = simplexLayouter;
        }
        return layouter;
    }

    public void setLayouter(LayoutHost layouter) {
        this.layouter = layouter;
    }

    /**
     * True only when sorting is enabled, the policy is NO_SORTING and the core layouter, unwrapped
     * from one ChainedLayouter level, is a SimplexLayouter. applyFamilyLayout creates a
     * familyOrderer only when the policy is not NO_SORTING, so the two kinds of ordering never run
     * in the same layout. For example, with MALE_FIRST this returns false, and PartnerOrderStage
     * then just passes the graph on.
     */
    final boolean usesFamilyOrdering() {
        if (!sortingEnabled || sortingPolicy != SortingPolicy.NO_SORTING) {
            return false;
        }
        LayoutHost coreLayouter = getLayouter();
        if (coreLayouter instanceof ChainedLayouter) {
            coreLayouter = ((ChainedLayouter) coreLayouter).getNext();
        }
        return coreLayouter instanceof SimplexLayouter;
    }

    public double getNodeSpacing() {
        return nodeSpacing;
    }

    public void setNodeSpacing(double nodeSpacing) {
        // Zero is accepted; only negative spacing is rejected.
        if (nodeSpacing < 0) {
            throw new IllegalArgumentException();
        }
        this.nodeSpacing = nodeSpacing;
    }

    public double getRowSpacing() {
        return rowSpacing;
    }

    public void setRowSpacing(double rowSpacing) {
        // Zero is accepted; only negative spacing is rejected.
        if (rowSpacing < 0) {
            throw new IllegalArgumentException();
        }
        this.rowSpacing = rowSpacing;
    }

    public boolean isAlignChildren() {
        return alignChildren;
    }

    public void setAlignChildren(boolean alignChildren) {
        this.alignChildren = alignChildren;
    }

    public boolean isForceStraight() {
        return forceStraight;
    }

    public void setForceStraight(boolean forceStraight) {
        this.forceStraight = forceStraight;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * The alignment is mapped to its factor before the field is written, so an unknown value
     * throws and leaves the stored alignment unchanged.
     */
    public void setAlignment(Alignment alignment) {
        double a;
        switch (alignment) {
            case TOP:
                a = 0.0;
                break;
            case CENTER:
                a = 0.5;
                break;
            case BOTTOM:
                a = 1.0;
                break;
            default:
                throw new IllegalArgumentException("Unknown alignment.");
        }
        // An existing SimplexLayouter is updated at once; a layouter that is created later gets
        // the alignment from getLayouter.
        if (layouter != null && layouter instanceof SimplexLayouter) {
            ((SimplexLayouter) layouter).getVerticalAlignment().setAlignment(a);
        }
        this.alignment = alignment;
    }

    @Override
    public void setPreprocessingEnabled(boolean enabled) {
        super.setPreprocessingEnabled(enabled);
    }

    @Override
    public void setPostprocessingEnabled(boolean enabled) {
        super.setPostprocessingEnabled(enabled);
    }

    public SortingPolicy getSortingPolicy() {
        return sortingPolicy;
    }

    public void setSortingPolicy(SortingPolicy sortingPolicy) {
        // Only the five listed policies are stored; any other value throws and keeps the previous
        // policy.
        switch (sortingPolicy) {
            case NO_SORTING:
            case FEMALE_FIRST:
            case FEMALE_ALWAYS_FIRST:
            case MALE_FIRST:
            case MALE_ALWAYS_FIRST:
                this.sortingPolicy = sortingPolicy;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a new map on every layout, holding the out-degree (child count) of each family node;
     * individuals get no entry. Nothing is stored when the graph has no family-type provider.
     */
    private void computeFamilyWeights(GraphData graph) {
        familyWeights = LabelMapFactory.newNodeMap();
        EdgeMap2 nodeKinds = graph.getDataProvider(familyTypeKey);
        if (nodeKinds != null) {
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                Node node = nodes.node();
                if (NodeKind.FAMILY.equals(nodeKinds.getObject(node))) {
                    familyWeights.setInt(node, node.outDegree());
                }
            }
        }
    }

    /**
     * Builds a new map on every layout, holding the in-degree (parent count) of each family node.
     * For example, a family with two parents stores 2, which disables the two-node shortcut for
     * its group.
     */
    private void computeFamilyDegrees(GraphData graph) {
        nodeDegrees = LabelMapFactory.newNodeMap();
        EdgeMap2 nodeKinds = graph.getDataProvider(familyTypeKey);
        if (nodeKinds != null) {
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                Node node = nodes.node();
                if (NodeKind.FAMILY.equals(nodeKinds.getObject(node))) {
                    nodeDegrees.setInt(node, node.inDegree());
                }
            }
        }
    }

    @Override
    public void doLayoutCore(GraphData graph) {
        // Every later step reads node kinds from this provider, so a graph without it is rejected
        // before anything is changed.
        if (graph.getDataProvider(familyTypeKey) == null) {
            throw new IllegalStateException("DataProvider " + familyTypeKey + " is not registered to the graph.");
        }

        // Collects caller group nodes and extra group nodes. GroupDataStage flushes it before the
        // core layout and adds the same nodes back afterwards; the final flush follows the layout.
        ElementBuffer nodes = new ElementBuffer(graph);

        // These four providers hold a caller-supplied grouping: group flag, parent group id, node
        // id and group insets. collectComponents later registers its own maps under the same keys.
        EdgeMap2 sourcePorts = graph.getDataProvider(PortAssignment.group);
        EdgeMap2 targetPorts = graph.getDataProvider(PortAssignment.parentNodeId);
        EdgeMap2 nodeMaleParent = graph.getDataProvider(PortAssignment.nodeId);
        EdgeMap2 nodeFemaleParent = graph.getDataProvider(PortAssignment.groupNodeInsets);

        // Collects the edges that join a caller group node to a node outside that flag, flushed
        // after the layout.
        ElementBuffer vertices = new ElementBuffer(graph);

        // Edge flags that pick the edges the OrthogonalRouter re-routes at the end; stays null
        // when there is nothing to route.
        EdgeMap routes = null;

        // Local copies of the caller grouping, reshaped to take the family groups in.
        // GroupDataStage installs them under the PortAssignment keys only while the core layouter
        // runs.
        DataMap nodeLabelIds = LabelMapFactory.newNodeMap();
        DataMap sourcePortConstraints = LabelMapFactory.newNodeMap();
        DataMap targetPortConstraints = LabelMapFactory.newNodeMap();

        DataMap nodeOffsets = LabelMapFactory.newNodeMap();
        // Maps a caller node id to the caller group node that carries it, so a parent id can be
        // turned back into a node.
        GenericMap personIds = LabelMapFactory.newGenericMap();
        NodeStack dummyNodes = null;

        // These maps must exist before FamilyGroupLayouter is built, because its comparator keeps
        // a reference to familyWeights.
        computeFamilyWeights(graph);
        computeFamilyDegrees(graph);

        if (sourcePorts != null) {
            boolean isPortAssigned = false;
            routes = graph.createEdgeMap();
            for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
                Edge edge = edges.edge();

                // An edge is marked when exactly one end is a caller group node. For example, an
                // edge from a group node (true) to an individual (false) is marked, and an edge
                // between two group nodes is not.
                if (sourcePorts.asBoolean(edge.source()) != sourcePorts.asBoolean(edge.target())) {
                    routes.setBool(edge, true);

                    vertices.add(edge);
                    isPortAssigned = true;

                } else {
                    routes.setBool(edge, false);
                }
            }
            // Without any marked edge the map is disposed, and the routing step at the end is
            // skipped.
            if (!isPortAssigned) {
                graph.disposeEdgeMap(routes);
                routes = null;
            }

            for (NodeCursor nodes1 = graph.nodes(); nodes1.ok(); nodes1.next()) {
                Node node = nodes1.node();

                // For each caller group node, records its id for later lookups, flags it as a
                // group, and copies its parent id, its own id and its insets into the local maps.
                if (sourcePorts.asBoolean(node)) {

                    personIds.put(nodeMaleParent.getObject(node), node);
                    nodes.add(node);
                    nodeLabelIds.setBool(node, true);
                    sourcePortConstraints.set(node, targetPorts.getObject(node));
                    targetPortConstraints.set(node, nodeMaleParent.getObject(node));
                    nodeOffsets.set(node, nodeFemaleParent.getObject(node));
                }
            }

            // Taking the caller's providers off frees the keys for the family grouping that
            // applyFamilyLayout installs next; the finally block below puts them back.
            if (sourcePorts != null) {
                graph.removeDataProvider(PortAssignment.group);
            }
            if (targetPorts != null) {
                graph.removeDataProvider(PortAssignment.parentNodeId);
            }
            if (nodeMaleParent != null) {
                graph.removeDataProvider(PortAssignment.nodeId);
            }
            if (nodeFemaleParent != null) {
                graph.removeDataProvider(PortAssignment.groupNodeInsets);
            }
        }

        // The group layouter is created first so that collectComponents can register it as the
        // layouter of every member of each family group.
        FamilyGroupLayouter groupLayouter = new FamilyGroupLayouter(this);
        applyFamilyLayout(graph, groupLayouter);
        if (sourcePorts != null) {
            // Built after applyFamilyLayout, so it sees the family group nodes under the keys
            // collectComponents just registered.
            SpanningTree parentIndex = new SpanningTree(graph);

            for (NodeCursor nodes1 = graph.nodes(); nodes1.ok(); nodes1.next()) {
                Node node = nodes1.node();

                // A family group node is placed inside the caller group its members share.
                // twinNodes keeps one member for each distinct caller parent id, compared by
                // identity; members without a parent id are ignored.
                if (parentIndex.isGroupNode(node)) {
                    ArrayList twinNodes = new ArrayList();

                    nodeLabelIds.setBool(node, false);
                    for (Iterator it = parentIndex.getChildren(node).iterator(); it.hasNext(); ) {
                        Node parent = (Node) it.next();
                        Object nodeOffset = targetPorts.getObject(parent);
                        if (nodeOffset != null) {
                            for (int i = 0; i < twinNodes.size(); i++) {
                                if (nodeOffset == targetPorts.getObject(twinNodes.get(i))) {
                                    nodeOffset = null;
                                    break;
                                }
                            }
                            if (nodeOffset != null) {
                                twinNodes.add(parent);
                            }
                        }
                    }
                    // No member has a caller parent, so the family group takes the first member's
                    // parent id and node id.
                    if (twinNodes.size() == 0) {
                        Node node1 = parentIndex.getChildren(node).firstNode();
                        sourcePortConstraints.set(node, targetPorts.getObject(node1));
                        targetPortConstraints.set(node, nodeMaleParent.getObject(node1));
                    } else {
                        sourcePortConstraints.set(node, targetPorts.getObject(twinNodes.get(0)));
                        targetPortConstraints.set(node, nodeMaleParent.getObject(twinNodes.get(0)));

                        if (twinNodes.size() > 1) {
                            // Drops each member whose caller group is the parent of another
                            // member's caller group, keeping the deeper member. The indices i and
                            // j are moved back after each removal so that no entry is skipped.
                            for (int i = 0; i < twinNodes.size(); i++) {
                                Node spouse = (Node) personIds.get(targetPorts.getObject(twinNodes.get(i)));

                                for (int j = 0; j < twinNodes.size(); j++) {

                                    if (nodeMaleParent.getObject((Node) personIds.get(targetPorts.getObject(twinNodes.get(j)))).equals(targetPorts.getObject(spouse))) {
                                        twinNodes.remove(j);
                                        if (j < i) {
                                            i--;
                                        }
                                        j--;
                                    }
                                }
                            }
                            sourcePortConstraints.set(node, targetPorts.getObject(twinNodes.get(0)));
                            targetPortConstraints.set(node, nodeMaleParent.getObject(twinNodes.get(0)));

                            // Members still lie in different caller groups, so an extra group node
                            // is created and marked as a group, with the node itself used as its
                            // own id.
                            if (twinNodes.size() != 1) {
                                if (dummyNodes == null) {
                                    dummyNodes = new NodeStack();
                                }
                                Node dummyNode = graph.createNode();
                                dummyNodes.add(dummyNode);
                                nodeLabelIds.setBool(dummyNode, true);
                                targetPortConstraints.set(dummyNode, dummyNode);

                                // walk up from the first twin until an ancestor is shared with the i-th twin
                                for (int i = 1; i < twinNodes.size(); i++) {
                                    // Each outer pass starts again from the first entry, and every
                                    // step upward writes the current ancestor into entries 0 to
                                    // i-1. When the walk ends, those entries and entry i hold
                                    // nodes that share one caller parent group.
                                    Node node1 = (Node) twinNodes.get(0);
                                    boolean sort = false;
                                    while (node1 != null) {
                                        Node spouse = (Node) personIds.get(targetPorts.getObject(node1));
                                        Node node4 = (Node) twinNodes.get(i);
                                        while (node4 != null) {
                                            Node spouse1 = (Node) personIds.get(targetPorts.getObject(node4));
                                            if (spouse1 == spouse) {

                                                if (twinNodes.get(0) != node1) {
                                                    for (int k = 0; k < i; k++) {
                                                        twinNodes.set(k, node1);
                                                    }
                                                }

                                                twinNodes.set(i, node4);
                                                sort = true;
                                                break;
                                            }
                                            node4 = spouse1;
                                        }
                                        if (sort) {
                                            break;
                                        }

                                        for (int k = 0; k < i; k++) {
                                            twinNodes.set(k, node1);
                                        }
                                        node1 = spouse;
                                    }
                                }
                                // The ancestors found become children of the extra group node,
                                // which is itself placed in their common parent group and added to
                                // the buffer so that GroupDataStage handles it like the other
                                // group nodes.
                                for (int i = 0; i < twinNodes.size(); i++) {
                                    sourcePortConstraints.set(twinNodes.get(i), dummyNode);
                                }
                                sourcePortConstraints.set(dummyNode, targetPorts.getObject(twinNodes.get(0)));
                                nodes.add(dummyNode);
                            }
                        }
                    }
                } else {
                    // Nodes other than family group nodes keep their caller parent id and node id,
                    // and are not flagged as groups.
                    nodeLabelIds.setBool(node, false);
                    sourcePortConstraints.set(node, targetPorts.getObject(node));
                    targetPortConstraints.set(node, nodeMaleParent.getObject(node));
                }
            }
            parentIndex.dispose();
        }
        // NodeSizeCollector wraps the core layouter and GroupDataStage wraps NodeSizeCollector;
        // the pipeline runs the context that holds GroupDataStage.
        NodeSizeCollector nodeSizes = new NodeSizeCollector(this, getLayouter());
        GroupDataStage groupDataStage = new GroupDataStage(nodes, sourcePorts, nodeLabelIds, sourcePortConstraints, targetPortConstraints, nodeOffsets, nodeSizes);
        LayoutContext context = new LayoutContext();
        context.appendStage(groupDataStage);
        LayoutPipeline pipeline = new LayoutPipeline(context);
        // Ordering in the pipeline follows the same test that makes PartnerOrderStage run its
        // two-pass layout.
        pipeline.setOrderingEnabled(usesFamilyOrdering());
        try {
            new PartnerOrderStage(this, pipeline, groupLayouter, nodeSizes).visitGraph(graph);
        }
        finally {
            // The family providers are removed and the caller's providers restored even when the
            // layout throws.
            clearFamilyData(graph);
            if (sourcePorts != null) {
                graph.addDataProvider(PortAssignment.group, sourcePorts);
            }
            if (targetPorts != null) {
                graph.addDataProvider(PortAssignment.parentNodeId, targetPorts);
            }
            if (nodeMaleParent != null) {
                graph.addDataProvider(PortAssignment.nodeId, nodeMaleParent);
            }
            if (nodeFemaleParent != null) {
                graph.addDataProvider(PortAssignment.groupNodeInsets, nodeFemaleParent);
            }
        }
        nodes.flush();

        // Removes the extra group nodes created for family groups that span several caller groups.
        if (dummyNodes != null) {
            for (int i = 0; i < dummyNodes.size(); i++) {
                graph.removeNode((Node) dummyNodes.get(i));
            }
        }
        vertices.flush();

        // Removes the family group nodes; there is one in dummyNodes for each entry of components.
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                graph.removeNode((Node) this.dummyNodes.get(i));
            }
        }

        // The flags are registered only while the router runs, and the map is disposed afterwards
        // even if routing throws.
        if (routes != null) {
            graph.addDataProvider(RoutingKeys.ROUTE_KEY, routes);
            OrthogonalRouter router = new OrthogonalRouter();
            router.setSelectionKey(RoutingKeys.ROUTE_KEY);
            try {
                router.visitGraph(graph);
            } finally {
                graph.removeDataProvider(RoutingKeys.ROUTE_KEY);
                graph.disposeEdgeMap(routes);
            }
        }
    }

    /**
     * collectComponents runs before the family loop because it creates groupIds, which that loop
     * reads. The four edge maps are registered only after every family edge is filled in.
     */
    private void applyFamilyLayout(GraphData graph, LayoutHost groupLayouter) {
        EdgeMap2 froms = graph.getDataProvider(familyTypeKey);
        edgeGroupLabels = graph.createEdgeMap();
        edgeUniqueLabels = graph.createEdgeMap();
        sourcePortConstraints = graph.createEdgeMap();
        targetPortConstraints = graph.createEdgeMap();
        // The instance check uses getLayouter, so a default layouter is created first when
        // needed and also gets a family orderer.
        if (getLayouter() instanceof SimplexLayouter) {
            if (sortingPolicy != SortingPolicy.NO_SORTING) {
                familyOrderer = ((SimplexLayouter) getLayouter()).createFamilyOrderer(graph);
            }
        }
        collectComponents(graph, groupLayouter);
        for (NodeCursor nodes1 = graph.nodes(); nodes1.ok(); nodes1.next()) {
            Node froms1 = nodes1.node();
            if (NodeKind.FAMILY.equals(graph.getDataProvider(familyTypeKey).getObject(froms1))) {
                Node firstChild = null;
                for (EdgeCursor edges = froms1.outEdges((Edge) null); edges.ok(); edges.next()) {
                    Node targets1 = edges.edge().target();
                    if (firstChild == null) {
                        firstChild = targets1;
                    }
                    // Anchors each family edge half a node height below the family's center and
                    // half a node height above the child's center, matching the SOUTH and NORTH
                    // constraints set next.
                    graph.setSourcePoint(edges.edge(), new Point(0.0D, graph.getLayout(edges.edge().source()).getHeight() / 2D));
                    graph.setTargetPoint(edges.edge(), new Point(0.0D, -graph.getLayout(edges.edge().target()).getHeight() / 2D));
                    sourcePortConstraints.set(edges.edge(), PortLocation.create(PortSide2.SOUTH, true));
                    targetPortConstraints.set(edges.edge(), PortLocation.create(PortSide2.NORTH, true));
                    // Each child after the first is ordered against the first child. With
                    // MALE_FIRST or MALE_ALWAYS_FIRST the flag is true, so a female child differs
                    // from it and takes placeBefore, while a male child takes placeAfter.
                    if (familyOrderer != null && firstChild != targets1) {
                        boolean flag = sortingPolicy == SortingPolicy.MALE_ALWAYS_FIRST || sortingPolicy == SortingPolicy.MALE_FIRST;
                        if (flag != NodeKind.MALE.equals(froms.getObject(targets1))) {
                            familyOrderer.placeBefore(firstChild, targets1);
                        } else {
                            familyOrderer.placeAfter(firstChild, targets1);
                        }
                    }
                }
                // For example, family 7 with children A and B in the same group and an ungrouped
                // child C gets "CG7" as the source group on all three edges, but as the target
                // group only on the edges to A and C.
                ArrayList accumulator = new ArrayList();
                String s1 = "CG" + froms1.index();
                for (EdgeCursor edgecursor1 = froms1.outEdges((Edge) null); edgecursor1.ok(); edgecursor1.next()) {
                    Edge edge = edgecursor1.edge();
                    edgeGroupLabels.set(edge, s1);
                    Object obj = groupIds.get(edge.target());
                    if (obj == null || accumulator.indexOf(obj) == -1) {
                        edgeUniqueLabels.set(edge, s1);
                        if (obj != null) {
                            accumulator.add(obj);
                        }
                    }
                }
            }
        }
        graph.addDataProvider(GraphKeys.SOURCE_GROUP_KEY, edgeGroupLabels);
        graph.addDataProvider(GraphKeys.TARGET_GROUP_KEY, edgeUniqueLabels);
        graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortConstraints);
        graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortConstraints);
    }

    /**
     * Starts one search from every node. Nodes already visited yield an empty component, and a
     * lone node never forms a group. Each group gets a new group node and one shared all-zero
     * Insets instance, and the maps are registered under the PortAssignment keys and SUBTREE_KEY.
     */
    private void collectComponents(GraphData graph, LayoutHost groupLayouter) {
        visited = new boolean[graph.nodeCount()];
        components = new ArrayList();
        ArrayList componentLabels = new ArrayList();
        dummyNodes = new NodeStack();

        // create the group data maps
        nodeLabelIds = graph.createNodeMap();
        groupIds = graph.createNodeMap();
        familyFlags = graph.createNodeMap();
        nodeSubtrees = graph.createNodeMap();
        nodeBoxes = graph.createNodeMap();

        boolean isFamily;
        // for each node
        for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
            NodeStack comp = new NodeStack();
            Node node = nodes.node();
            // Written before the kind check, so every node has an id, including those that end up
            // in no group.
            nodeLabelIds.set(node, "n" + node.index());

            // is the node a family or individual?
            isFamily = NodeKind.FAMILY.equals(graph.getDataProvider(familyTypeKey).getObject(node));

            if (isFamily) {
                collectFamilyNodes(node, comp);
            } else {
                collectNonFamilyNodes(node, comp);
            }

            ArrayList groups = new ArrayList();
            groups.add(comp);

            // split the component wherever a family's child belongs to it as well
            splitFamilyGroups(comp, groups);

            // for each group
            for (int i = 0; i < groups.size(); i++) {
                comp = (NodeStack) groups.get(i);

                // if there are at least 2 nodes in the group
                if (comp.size() > 1) {
                    // The name lists the member indices, each followed by a slash. For example,
                    // members 3 and 5 give "GN3/5/".
                    StringBuilder groupName = new StringBuilder("GN");

                    for (int j = 0; j < comp.size(); j++) {
                        groupName.append(String.valueOf(((Node) comp.get(j)).index()));
                        groupName.append('/');
                    }
                    componentLabels.add(groupName.toString());
                    components.add(comp);
                }
            }
        }
        for (int i = 0; i < components.size(); i++) {
            // One Insets instance per group is shared by the group node and its members;
            // setGroupBox depends on this identity.
            Insets box = Insets.fromEdges(0.0, 0.0, 0.0, 0.0);
            Node node = graph.createNode();
            NodeStack comp = (NodeStack) components.get(i);
            dummyNodes.add(node);

            for (int j = 0; j < comp.size(); j++) {
                Node component = (Node) comp.get(j);
                groupIds.set(component, componentLabels.get(i));
                nodeSubtrees.set(component, groupLayouter);
                nodeBoxes.set(component, box);
            }
            nodeBoxes.set(node, box);
            familyFlags.setBool(node, true);
            nodeLabelIds.set(node, componentLabels.get(i));
        }
        graph.addDataProvider(PortAssignment.nodeId, nodeLabelIds);
        graph.addDataProvider(PortAssignment.parentNodeId, groupIds);
        graph.addDataProvider(PortAssignment.group, familyFlags);
        graph.addDataProvider(PortAssignment.groupNodeInsets, nodeBoxes);
        graph.addDataProvider(LayoutContext.SUBTREE_KEY, nodeSubtrees);
    }

    /**
     * Adds a family and then, through collectNonFamilyNodes, all of its parents. It walks only
     * toward parents, so children join a component only when they are partners of someone in it.
     */
    private void collectFamilyNodes(Node root, NodeStack result) {
        if (NodeKind.FAMILY.equals(root.getGraph().getDataProvider(familyTypeKey).getObject(root))) {
            if (visited[root.index()]) {
                return;
            }
            result.add(root);
            visited[root.index()] = true;
            // Collect parent nodes
            int parentBranches = 0;
            NodeCursor parents = root.predecessors();
            for (; parents.ok(); parents.next()) {
                collectNonFamilyNodes(parents.node(), result);
                parentBranches++;
                if (parentBranches > 2) {
                    throw new FamilyTreeException("Family node has more than two parent nodes");
                }
            }
            return;
        }

        // This method is reached with a non-family node only as the successor of an individual, so
        // such a node means two individuals are linked directly.
        throw new FamilyTreeException("Direct link between two individuals");
    }

    /**
     * Adds an individual and every family it heads. The kind check comes before the visited check,
     * so a family reached as a parent throws even if it was visited before.
     */
    private void collectNonFamilyNodes(Node root, NodeStack subtree) {
        if (NodeKind.FAMILY.equals(root.getGraph().getDataProvider(familyTypeKey).getObject(root))) {
            throw new FamilyTreeException("Direct link between two family nodes");
        }
        if (visited[root.index()]) {
            return;
        }
        subtree.add(root);
        visited[root.index()] = true;
        // Collect the families of this individual
        NodeCursor parents = root.successors();
        for (; parents.ok(); parents.next()) {
            collectFamilyNodes(parents.node(), subtree);
        }
    }

    // Splits a component at a family whose child belongs to the same component, recursively.
    private void splitFamilyGroups(NodeStack component, ArrayList result) {
        // Finds the first family, in component order, that has a child inside the component. That
        // child and its own families move into part1. For each other partner of those families,
        // pathExists decides whether that partner's side follows into part1, through
        // moveDescendants, or whether the family is only recorded in part2. Both remaining parts
        // are then split again.
        boolean isParent;

        int marriageRank = -1;
        int childRank = -1;

        for (int i = 0; i < component.size(); i++) {
            Node node = (Node) component.get(i);
            isParent = NodeKind.FAMILY.equals(node.getGraph().getDataProvider(familyTypeKey).getObject(node));

            if (!isParent) {
                continue;
            }
            for (NodeCursor nodes = node.successors(); nodes.ok(); nodes.next()) {
                childRank = component.indexOf(nodes.node());
                if (childRank > -1) {
                    break;
                }
            }
            if (childRank > -1) {
                marriageRank = i;
                break;
            }
        }

        // No family has a child in this component, so it stays as it is; the caller has already
        // added it to the result.
        if (childRank == -1) {
            return;
        }

        NodeStack part1 = new NodeStack();
        Node marriage = (Node) component.get(marriageRank);
        Node childNode = (Node) component.get(childRank);
        NodeStack part2 = new NodeStack();

        // The child and its families leave the component. Each family moves into part1 whatever
        // pathExists decides for its other partners.
        component.remove(childNode);
        part1.add(childNode);

        for (NodeCursor nodeCursor = childNode.successors(); nodeCursor.ok(); nodeCursor.next()) {
            Node child = nodeCursor.node();
            component.remove(child);
            part1.add(child);

            for (NodeCursor childs = child.predecessors(); childs.ok(); childs.next()) {
                Node splitNode = childs.node();
                if (splitNode != childNode) {
                    if (pathExists(child, splitNode, marriage, childNode)) {
                        moveDescendants(child, component, part1);
                    } else {
                        part2.add(child);
                    }
                }
            }
        }

        // loosen the ports of the edges from the other partners into the split-off families
        for (NodeCursor families = part2.cursor(); families.ok(); families.next()) {
            Node family = families.node();
            for (EdgeCursor edges = family.inEdges((Edge) null); edges.ok(); edges.next()) {
                if (edges.edge().source() != childNode) {
                    GraphData graph = (GraphData) childNode.getGraph();
                    graph.setSourcePoint(edges.edge(), new Point(0.0, 0.0));
                    graph.setTargetPoint(edges.edge(), new Point(0.0, 0.0));
                    sourcePortConstraints.set(edges.edge(), PortLocation.create(PortSide2.ANY, true));
                    targetPortConstraints.set(edges.edge(), PortLocation.create(PortSide2.ANY, true));
                }
            }
        }
        // The original stack stays in the result, reduced in place; part1 is split on its own and
        // added after its sub-parts.
        splitFamilyGroups(component, result);
        splitFamilyGroups(part1, result);
        result.add(part1);
    }

    /**
     * Returns false once the walk from pred reaches familyBefore. Each step goes from a partner to
     * its other families, then to those families' other partners, skipping the family it came
     * from. A branch that reaches familyAfter, a pair met before, or an exhausted walk counts as
     * true.
     */
    private boolean pathExists(Node succ, Node pred, Node familyBefore, Node familyAfter) {
        return pathExistsVisit(succ, pred, familyBefore, familyAfter, new HashSet());
    }

    private boolean pathExistsVisit(Node succ, Node pred, Node familyBefore, Node familyAfter, Set<Object> visited) {
        // A pair seen before counts as no path to familyBefore, which also ends the recursion on
        // cycles.
        if (!visited.add(new NodePair(succ, pred))) {
            return true;
        }

        for (NodeCursor it = pred.successors(); it.ok(); it.next()) {
            Node parent = it.node();

            if (parent == succ) {
                continue;
            }

            if (parent == familyBefore) {
                return false;
            }

            for (NodeCursor sit = parent.predecessors(); sit.ok(); sit.next()) {
                Node first = sit.node();

                if (first == pred) {
                    continue;
                }

                if (first == familyAfter) {
                    return true;
                }

                if (!pathExistsVisit(parent, first, familyBefore, familyAfter, visited)) {
                    return false;
                }
            }
        }
        return true;
    }

    // moves the partners of the given family, and everything reached through their
    // other families, from component to result
    private void moveDescendants(Node node, NodeStack component, NodeStack result) {
        // Only nodes still in the component are moved, so each node moves once and the recursion
        // ends. The cursor is advanced by hand in both branches.
        for (NodeCursor members = node.predecessors(); members.ok(); ) {
            Node member = members.node();

            int index = component.indexOf(member);
            if (index < 0) {
                members.next();
                continue;
            }
            component.remove(member);
            result.add(member);

            for (NodeCursor parents = member.successors(); parents.ok(); parents.next()) {
                Node parent = parents.node();
                index = component.indexOf(parent);
                if (index > -1) {
                    component.remove(parent);
                    result.add(parent);

                    moveDescendants(parent, component, result);
                }
            }
            members.next();
        }
    }

    /** Removes the temporary data providers from the graph and disposes their maps. */
    private void clearFamilyData(GraphData graph) {
        // Each map is set to null after disposal, so the fields never point at a disposed map and
        // a second call does nothing.
        if (edgeGroupLabels != null) {
            graph.removeDataProvider(GraphKeys.SOURCE_GROUP_KEY);
            graph.disposeEdgeMap(edgeGroupLabels);
            edgeGroupLabels = null;
        }
        if (edgeUniqueLabels != null) {
            graph.removeDataProvider(GraphKeys.TARGET_GROUP_KEY);
            graph.disposeEdgeMap(edgeUniqueLabels);
            edgeUniqueLabels = null;
        }
        if (sourcePortConstraints != null) {
            graph.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
            graph.disposeEdgeMap(sourcePortConstraints);
            sourcePortConstraints = null;
        }
        if (targetPortConstraints != null) {
            graph.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
            graph.disposeEdgeMap(targetPortConstraints);
            targetPortConstraints = null;
        }
        if (nodeBoxes != null) {
            graph.removeDataProvider(PortAssignment.groupNodeInsets);
            graph.disposeNodeMap(nodeBoxes);
            nodeBoxes = null;
        }
        if (nodeSubtrees != null) {
            graph.removeDataProvider(LayoutContext.SUBTREE_KEY);
            graph.disposeNodeMap(nodeSubtrees);
            nodeSubtrees = null;
        }
        if (nodeLabelIds != null) {
            graph.removeDataProvider(PortAssignment.nodeId);
            graph.disposeNodeMap(nodeLabelIds);
            nodeLabelIds = null;
        }
        if (groupIds != null) {
            graph.removeDataProvider(PortAssignment.parentNodeId);
            graph.disposeNodeMap(groupIds);
            groupIds = null;
        }
        if (familyFlags != null) {
            graph.removeDataProvider(PortAssignment.group);
            graph.disposeNodeMap(familyFlags);
            familyFlags = null;
        }
        if (familyOrderer != null) {
            familyOrderer.dispose();
            familyOrderer = null;
        }
    }

    /**
     * Lays out one family group in place. Its individuals and families go into a single horizontal
     * order, centered at y 0, with each family either between its partners or dropped into a row
     * below. The group's insets are then updated to the depth of those rows. In incremental mode
     * the current left-to-right order is kept instead of being rebuilt.
     */
    static class FamilyGroupLayouter implements LayoutHost {
        private boolean incremental;
        private SiblingComparator pairComparator;
        private DataMap rankMap;
        private final FamilyTreeLayouter owner;

        FamilyGroupLayouter(FamilyTreeLayouter owner) {
            this.owner = owner;
            incremental = false;
            // Holds the subtree size of each family; pairComparator sorts families by it and then
            // by child count.
            rankMap = LabelMapFactory.newNodeMap();
            pairComparator = new SiblingComparator(this, rankMap, owner.familyWeights);
        }

        public boolean isIncremental() {
            return incremental;
        }

        public void setIncremental(boolean incremental) {
            this.incremental = incremental;
        }

        @Override
        public void visitGraph(GraphData graph) {
            if (graph.nodeCount() == 1) {
                return;
            }
            // an individual with a single-parent family: put the family right below it
            if (graph.nodeCount() == 2 && owner.alignChildren
                    && owner.nodeDegrees.getInt(graph.firstNode()) < 2 && owner.nodeDegrees.getInt(graph.lastNode()) < 2) {
                Node parent = null;
                Node child = null;
                for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                    Node node = nodes.node();
                    if (!NodeKind.FAMILY.equals(graph.getDataProvider(familyTypeKey).getObject(node))) {
                        parent = node;
                    } else {
                        child = node;
                    }
                }
                if (parent != null && child != null) {
                    BoundingBox parentBov = graph.getLayout(parent);
                    BoundingBox childBov = graph.getLayout(child);
                    parentBov.setLocation(-parentBov.getWidth() / 2d, 0d);

                    childBov.setLocation(-childBov.getWidth() / 2d, parentBov.getHeight() + owner.rowSpacing);

                    for (EdgeCursor edges = child.inEdges((Edge) null); edges.ok(); edges.next()) {
                        BendList layout = graph.getBends(edges.edge());
                        layout.clear();
                        layout.addPointObject(new Point(0.0, 0.0));
                        layout.insertPoint(new Point(0.0, 0.0));
                    }
                    Insets bov = (Insets) owner.nodeBoxes.get(parent);
                    // The group's bottom inset becomes the negated depth below the individual,
                    // truncated to int. With rowSpacing 10 and family height 20 it is -30; with
                    // 10.5 it is -30 as well, since the cast rounds -30.5 toward zero.
                    bov = Insets.fromEdges(bov.top, bov.left, (int) (-owner.rowSpacing - graph.getLayout(child).getHeight()), bov.right);
                    setGroupBox(graph, parent, bov);

                    return;
                }
            }

            NodeStack flatNodes = new NodeStack();
            // The incremental order comes from the current centers, as left after
            // PartnerOrderStage has mirrored groups.
            if (incremental) {
                flatNodes.addAll(new NodeStack(graph.nodes()));
                flatNodes.sort(new PositionComparator(this, graph));
            } else {
                NodeStack parentNodes = new NodeStack();
                NodeStack prohibitedEdges = new NodeStack();
                for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                    Node node = nodes.node();
                    if (!NodeKind.FAMILY.equals(graph.getDataProvider(familyTypeKey).getObject(node))) {
                        parentNodes.add(node);
                    } else {
                        prohibitedEdges.add(node);
                    }
                }
                // Starts from the individual with the most families; strict comparison keeps the
                // first one on ties.
                Node longestRow = null;
                int rowWidth = 0;
                for (int i = 0; i < parentNodes.size(); i++) {
                    Node row = (Node) parentNodes.get(i);
                    int len = row.successors().size();

                    if (len > rowWidth) {
                        rowWidth = row.successors().size();
                        longestRow = row;
                    }
                }
                parentNodes.remove(longestRow);
                flatNodes.add(longestRow);
                placeFamilyMembers(parentNodes, prohibitedEdges, flatNodes, longestRow);
            }
            ArrayList leaves = new ArrayList();
            int rowWidth = 0;
            double firstRow = Double.MAX_VALUE;
            double lastRow = 0;
            NodeStack family = new NodeStack();
            NodeStack prohibitedEdges = new NodeStack();
            // Places nodes left to right. An individual takes its own width. A family takes a slot
            // of max(1.5 times its width, nodeSpacing) and sits at max((nodeSpacing - width) / 2,
            // width / 4) inside it. With width 10 and spacing 30 the box spans 10 to 20 of a slot
            // of 30; with width 40 it spans 10 to 50 of a slot of 60. rowWidth is an int, so each
            // step is truncated.
            for (int i = 0; i < flatNodes.size(); i++) {
                Node node = (Node) flatNodes.get(i);
                BoundingBox box = graph.getLayout(node);
                boolean isParent = NodeKind.FAMILY.equals(graph.getDataProvider(familyTypeKey).getObject(node));
                if (isParent) {
                    family.add(node);
                    leaves.add(Integer.valueOf(i));
                    box.setLocation(rowWidth + Math.max((owner.nodeSpacing - box.getWidth()) / 2d, box.getWidth() / 4d),
                            -box.getHeight() / 2d);
                    rowWidth += Math.max(box.getWidth() * 1.5d, owner.nodeSpacing);
                } else {
                    prohibitedEdges.add(node);
                    firstRow = Math.min(box.getHeight(), firstRow);
                    lastRow = Math.max(box.getHeight(), lastRow);
                    box.setLocation(rowWidth, -box.getHeight() / 2d);
                    rowWidth += box.getWidth();
                }
            }

            // TOP puts every individual's top at -firstRow/2, and BOTTOM puts every bottom at
            // firstRow/2. With heights 40 and 60 and BOTTOM, the boxes start at -20 and -40 and
            // both end at 20.
            if (owner.alignment != Alignment.CENTER) {
                for (int i = 0; i < prohibitedEdges.size(); i++) {
                    Node node = (Node) prohibitedEdges.get(i);
                    BoundingBox box = graph.getLayout(node);
                    if (owner.alignment == Alignment.BOTTOM) {
                        box.setLocation(box.getX(), -(box.getHeight() - firstRow / 2d));
                    } else {
                        box.setLocation(box.getX(), -firstRow / 2d);
                    }
                }
            }

            // precedes is 1 at the positions of families dropped below the row. A family is
            // dropped when forceStraight is set, when the family just left of it stayed in the
            // row, or when any partner is more than two positions away. lastPos starts at -2, so
            // the first family skips the neighbour test and precedes is never read at a negative
            // index.
            int[] precedes = new int[flatNodes.size()];
            int lastPos = -2;
            for (int i = 0; i < family.size(); i++) {
                Node fnode = (Node) family.get(i);
                boolean isAside = false;
                int pos = ((Number) leaves.get(i)).intValue();
                isAside |= (owner.forceStraight || (lastPos == pos - 1 && precedes[lastPos] == 0));
                if (!isAside) {
                    for (NodeCursor children = fnode.predecessors(); children.ok(); children.next()) {
                        isAside |= Math.abs(flatNodes.indexOf(children.node()) - pos) > 2;
                        if (isAside) {
                            break;
                        }
                    }
                }
                if (isAside) {
                    precedes[pos] = 1;
                } else {
                    Point zeroPt = new Point(0, 0);
                    for (EdgeCursor edges = fnode.inEdges((Edge) null); edges.ok(); edges.next()) {
                        Edge edge = edges.edge();

                        BendList layout = graph.getBends(edge);
                        layout.clear();
                        boolean alignRight = owner.alignment != Alignment.CENTER;
                        if (alignRight) {
                            BoundingBox bounds = graph.getLayout(edge.source());
                            graph.setSourcePosition(edge, new Point(bounds.getX() + bounds.getWidth() / 2d, 0d));
                        } else {
                            layout.addPointObject(zeroPt);
                        }
                        layout.insertPoint(zeroPt);
                    }
                    // A family kept in the row leaves family and leaves, and i steps back. lastPos
                    // is still updated, so the next family can see that its neighbour stayed in
                    // the row.
                    family.remove(i);
                    leaves.remove(i);
                    i -= 1;
                }
                lastPos = pos;
            }

            // yTop is the lowest bottom of the individuals. CENTER gives half the tallest height;
            // BOTTOM gives firstRow/2, where all bottoms were aligned; TOP gives the tallest
            // height minus firstRow/2.
            double yTop = lastRow / 2d;
            if (owner.alignment == Alignment.BOTTOM) {
                yTop = firstRow / 2d;
            } else if (owner.alignment == Alignment.TOP) {
                yTop = lastRow - firstRow / 2d;
            }
            double maxRowPos = yTop;
            // A dropped family's row is the largest count of dropped families between it and a
            // partner, itself included, so the rank is at least 1. With yTop 20, rowSpacing 10 and
            // height 20, rank 1 puts it at 30 and rank 2 at 60.
            for (int i = 0; i < family.size(); i++) {
                Node node = (Node) family.get(i);
                int pos = ((Number) leaves.get(i)).intValue();
                int rank = 0;
                for (NodeCursor children = node.predecessors(); children.ok(); children.next()) {
                    int childPos = flatNodes.indexOf(children.node());
                    int smaller = Math.min(pos, childPos);
                    int bigger = Math.max(pos, childPos);
                    int height = 0;
                    for (int j = smaller; j <= bigger; j++) {
                        height += precedes[j];
                    }
                    rank = Math.max(height, rank);
                }
                BoundingBox box = graph.getLayout(node);

                double rowPos = yTop + owner.rowSpacing + (owner.rowSpacing + box.getHeight()) * (rank - 1);
                box.setLocation(box.getX(), rowPos);

                maxRowPos = Math.max(maxRowPos, rowPos + box.getHeight());

            }

            // prohibitedEdges now holds the individuals. Each individual spreads its edges to
            // dropped families over its width in steps of width / (n + 1), where n is the number
            // of such edges. Targets to the right are shifted by -2 times the node count, so they
            // get larger x values than targets to the left.
            for (int i = 0; i < prohibitedEdges.size(); i++) {
                Node node = (Node) prohibitedEdges.get(i);
                int pos = flatNodes.indexOf(node);
                EdgeList involvedEdges = new EdgeList();
                int edgesInFamily = 0;
                for (EdgeCursor edges = node.outEdges((Edge) null); edges.ok(); edges.next()) {
                    Edge edge = edges.edge();
                    int dir = precedes[flatNodes.indexOf(edge.target())];
                    if (dir > 0) {
                        involvedEdges.add(edge);
                        edgesInFamily += 1;
                    }
                }
                if (edgesInFamily <= 0) {
                    continue;
                }
                double xCenter = graph.getLayout(node).getWidth() / (edgesInFamily + 1);
                int[] order = new int[involvedEdges.size()];
                double[] xPos = new double[involvedEdges.size()];
                for (int j = 0; j < involvedEdges.size(); j++) {
                    // For example, with 5 nodes, width 60 and dropped families one position to
                    // each side, the orders are -9 and -1 and the step is 20. The right target
                    // gets x 40 and the left one x 20.
                    order[j] = flatNodes.indexOf(((Edge) involvedEdges.get(j)).target()) - pos;

                    if (order[j] > 0) {
                        order[j] -= 2 * flatNodes.size();
                    }
                    xPos[j] = xCenter;
                    for (int k = 0; k < j; k++) {
                        if (order[j] > order[k]) {
                            xPos[k] += xCenter;
                        } else {
                            xPos[j] += xCenter;
                        }
                    }
                }
                for (int j = 0; j < involvedEdges.size(); j++) {
                    Edge edge = (Edge) involvedEdges.get(j);
                    BendList layout = graph.getBends(edge);
                    layout.clear();
                    // Each bend list is rebuilt: a point at the origin, the anchor relative to the
                    // partner's center, then a point straight below it at the family's center
                    // height.
                    layout.insertPoint(new Point(0.0, 0.0));
                    double x = xPos[j];
                    BoundingBox childBox = graph.getLayout(edge.target());
                    double startY = childBox.getY() + childBox.getHeight() / 2d;
                    BoundingBox pBox = graph.getLayout(node);
                    layout.addPointObject(new Point(x - pBox.getWidth() / 2d, 0d));
                    layout.addPoint(pBox.getX() + x, startY);
                }
            }

            // The box is read through the group's first individual and written back to every node
            // that shares it. This throws if the group holds no individual, because prohibitedEdges
            // would then be empty.
            Insets box = (Insets) owner.nodeBoxes.get(prohibitedEdges.get(0));
            // CENTER writes the depth of the family rows, maxRowPos minus yTop, into the top
            // inset, and BOTTOM writes its negation into the bottom inset; TOP keeps both. For
            // example, yTop 20 and maxRowPos 50 give 30 or -30, truncated to int.
            lastRow = box.top;
            firstRow = box.bottom;
            if (box != null && owner.alignment == Alignment.CENTER) {
                lastRow = maxRowPos - yTop;
            } else if (box != null && owner.alignment == Alignment.BOTTOM) {
                firstRow = yTop - maxRowPos;
            }
            setGroupBox(graph, (Node) prohibitedEdges.get(0), Insets.fromEdges((int) lastRow, box.left,
                    (int) firstRow, box.right));
        }

        /**
         * Replaces the box of the member in every node that shares it, the other members and
         * their group node, so that the group is sized with the new box.
         */
        private void setGroupBox(GraphData graph, Node member, Insets box) {
            // Nodes are compared with the old box by identity, so only holders of that exact
            // instance change. The second loop also reaches group nodes that graph.nodes() does
            // not list.
            Object old = owner.nodeBoxes.get(member);
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                if (owner.nodeBoxes.get(nodes.node()) == old) {
                    owner.nodeBoxes.set(nodes.node(), box);
                }
            }
            for (int i = 0; i < owner.dummyNodes.size(); i++) {
                if (owner.nodeBoxes.get(owner.dummyNodes.get(i)) == old) {
                    owner.nodeBoxes.set(owner.dummyNodes.get(i), box);
                }
            }
        }

        /**
         * Puts the families of current into the order family2 and then handles their other
         * partners in turn. Families and partners are taken out of parents2 and parents when
         * placed, so each is placed once.
         */
        private void placeFamilyMembers(NodeStack parents, NodeStack parents2, NodeStack family2, Node current) {
            NodeStack orderedChildren = new NodeStack();
            NodeStack children;
            for (NodeCursor childIter = current.successors(); childIter.ok(); childIter.next()) {
                Node child = childIter.node();
                // remove returns false for a family placed earlier, so only families not yet
                // placed are ranked and ordered.
                if (!parents2.remove(child)) {
                    continue;
                }

                int rank = countSubtree(child, current, new NodeStack(current));

                rankMap.setInt(child, rank);
                orderedChildren.add(child);
            }
            orderedChildren.sort(pairComparator);
            children = orderedChildren;
            EdgeMap2 familyTypes = current.getGraph().getDataProvider(familyTypeKey);
            // True when current has one family left and stands at the end of the order, in which
            // case that family goes to its right.
            boolean currentIsMatched = (children.size() == 1 && family2.indexOf(current) == family2.size() - 1);

            // Under the ALWAYS_FIRST policies, families are appended when the policy's sex matches
            // current's kind and put at the front otherwise. The FIRST policies do the same only
            // while the order holds just current and there is one family.
            if (owner.sortingPolicy == SortingPolicy.FEMALE_ALWAYS_FIRST || owner.sortingPolicy == SortingPolicy.MALE_ALWAYS_FIRST) {
                for (int i = 0; i < children.size(); i++) {
                    if ((owner.sortingPolicy == SortingPolicy.MALE_ALWAYS_FIRST) == NodeKind.MALE.equals(familyTypes.getObject(current))) {
                        family2.add(children.get(i));
                    } else {
                        family2.add(0, children.get(i));
                    }
                }
            } else if (owner.sortingPolicy != SortingPolicy.NO_SORTING && family2.size() == 1
                    && children.size() == 1) {
                if ((owner.sortingPolicy == SortingPolicy.MALE_FIRST) == NodeKind.MALE.equals(familyTypes.getObject(current))) {
                    family2.add(children.get(0));
                } else {
                    family2.add(0, children.get(0));
                }
            } else {
                // Otherwise families alternate around current. For example, with order [A] and
                // families F0, F1 and F2 the result is [F2, F0, A, F1]: even ones go to the
                // current front position and odd ones go after current.
                int currentOffset = family2.indexOf(current);
                int childOffset = family2.indexOf(current) + 1;
                for (int i = 0; i < children.size(); i++) {
                    if (i % 2 == 0 && !currentIsMatched) {
                        family2.add(currentOffset, children.get(i));
                    } else {
                        family2.add(childOffset, children.get(i));
                    }
                    childOffset += 1;
                }
            }

            NodeStack nodes = new NodeStack();
            for (int i = 0; i < children.size(); i++) {
                boolean hasParents = false;
                Node child = (Node) children.get(i);
                Node childBrother = null;
                // Finds the first parent other than current. For a family whose only parent is
                // current, childBrother ends up as current and hasParents stays false, so neither
                // branch below applies.
                for (NodeCursor childIter = child.predecessors(); childIter.ok(); childIter.next()) {
                    childBrother = childIter.node();
                    if (childBrother == current) {
                        continue;
                    }
                    hasParents = true;
                    break;
                }

                // A partner not yet placed is put on the far side of the family from current and
                // queued for its own families.
                if (parents.remove(childBrother)) {
                    nodes.add(childBrother);

                    int currentOffset = family2.indexOf(child);

                    if (family2.indexOf(current) > currentOffset) {
                        family2.add(family2.indexOf(child), childBrother);
                    } else {
                        family2.add(family2.indexOf(child) + 1, childBrother);
                    }
                } else if (hasParents) {
                    // The other partner is already placed, so the family moves to the largest
                    // partner index; that index is measured after the family is removed, so the
                    // family lands just left of that partner.
                    int maxOffset = 0;

                    family2.remove(child);
                    for (NodeCursor childIter = child.predecessors(); childIter.ok(); childIter.next()) {
                        maxOffset = Math.max(family2.indexOf(childIter.node()), maxOffset);
                    }
                    family2.add(maxOffset, child);
                }
            }
            for (int i = 0; i < nodes.size(); i++) {
                placeFamilyMembers(parents, parents2, family2, (Node) nodes.get(i));
            }
        }

        /**
         * Counts the family plus every family reached through its other partners, skipping the
         * partner it came from. For example, a family whose other partner heads one more family,
         * and whose partners have no further families, counts 2.
         */
        private int countSubtree(Node node, Node root, NodeStack visitedParents) {
            int count = 1;
            for (NodeCursor children = node.predecessors(); children.ok(); children.next()) {
                Node child = children.node();

                if (child == root || visitedParents.indexOf(child) != -1) {
                    continue;
                }
                visitedParents.add(child);
                for (NodeCursor parents = child.successors(); parents.ok(); parents.next()) {
                    Node parent = parents.node();
                    if (parent == node) {
                        continue;
                    }
                    count += countSubtree(parent, child, visitedParents);
                }
            }
            return count;
        }

        /**
         * Orders nodes by their current horizontal centers, for incremental passes.
         */
        static class PositionComparator implements Comparator<Object> {
            private final FamilyGroupLayouter owner;
            private GraphData graph;

            PositionComparator(FamilyGroupLayouter owner, GraphData graph) {
                this.owner = owner;
                this.graph = graph;
            }

            @Override
            public int compare(Object node1, Object node2) {
                return IntMath.compareDoubles(graph.getCenterX((Node) node1), graph.getCenterX((Node) node2));
            }
        }

        /**
         * Sorts families by ascending subtree size, then by ascending child count.
         */
        static class SiblingComparator implements Comparator<Object> {
            private final FamilyGroupLayouter owner;
            private EdgeMap2 ranks;
            private EdgeMap2 families;

            SiblingComparator(FamilyGroupLayouter owner,
                              EdgeMap2 ranks,
                              EdgeMap2 families) {
                this.owner = owner;
                this.ranks = ranks;
                this.families = families;
            }

            @Override
            public int compare(Object node1, Object node2) {
                int result = IntMath.compareInts(ranks.asInt(node1), ranks.asInt(node2));
                if (result != 0) {
                    return result;
                }
                result = IntMath.compareInts(families.asInt(node1), families.asInt(node2));
                return result;
            }
        }

    }

    /**
     * Key for the visited set of pathExistsVisit. It compares both nodes by identity, and order
     * matters: the pair (a, b) differs from (b, a).
     */
    private static final class NodePair {
        private final Node first;
        private final Node second;

        NodePair(Node node, Node node1) {
            first = node;
            second = node1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NodePair nodePair = (NodePair) o;

            if (second != nodePair.second) {
                return false;
            }
            if (first != nodePair.first) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = first.hashCode();
            result = 31 * result + second.hashCode();
            return result;
        }
    }

    /**
     * Around the core layout, installs the merged caller and family grouping under the four
     * PortAssignment keys. The buffered nodes are flushed before the layout and added back after
     * it, and the four keys are removed afterwards.
     */
    private static final class GroupDataStage extends LayoutStage {
        private final ElementBuffer nodeCollector;
        private final EdgeMap2 familyType;
        private final DataMap rootFlags;
        private final DataMap leftOffsets;
        private final DataMap rightOffsets;
        private final DataMap bendOffsets;

        public GroupDataStage(ElementBuffer nodeCollector, EdgeMap2 familyType, DataMap rootFlags, DataMap leftOffsets, DataMap rightOffsets,
                              DataMap bendOffsets, NodeSizeCollector nodeSizes) {
            super(nodeSizes);
            this.nodeCollector = nodeCollector;
            this.familyType = familyType;
            this.rootFlags = rootFlags;
            this.leftOffsets = leftOffsets;
            this.rightOffsets = rightOffsets;
            this.bendOffsets = bendOffsets;
        }

        @Override
        public void visitGraph(GraphData graph) {
            NodeStack targets = new NodeStack(nodeCollector.hiddenNodes());
            nodeCollector.flush();
            if (familyType != null) {
                // These maps exist only when the caller supplied a grouping; otherwise the core
                // layouter sees whatever is already registered under these keys.
                graph.addDataProvider(PortAssignment.group, rootFlags);
                graph.addDataProvider(PortAssignment.parentNodeId, leftOffsets);
                graph.addDataProvider(PortAssignment.nodeId, rightOffsets);
                graph.addDataProvider(PortAssignment.groupNodeInsets, bendOffsets);
            }
            notifyNext(graph);
            nodeCollector.add(targets);
            graph.removeDataProvider(PortAssignment.group);
            graph.removeDataProvider(PortAssignment.parentNodeId);
            graph.removeDataProvider(PortAssignment.nodeId);
            graph.removeDataProvider(PortAssignment.groupNodeInsets);
        }
    }

    /**
     * In family-ordering mode, runs the layout twice. The first pass frees the ports of partners
     * in simple groups, then mirrors any group whose partners came out in the reverse order of
     * their parent-family anchors. The second, incremental pass keeps that order with the ports
     * restored.
     */
    static class PartnerOrderStage extends LayoutStage {
        private FamilyGroupLayouter stage;
        private NodeSizeCollector sizeStage;
        private final FamilyTreeLayouter owner;

        PartnerOrderStage(FamilyTreeLayouter owner, LayoutHost chain, FamilyGroupLayouter groupLayouter, NodeSizeCollector nodeSizes) {
            super(chain);
            this.owner = owner;
            stage = groupLayouter;
            sizeStage = nodeSizes;
        }

        /**
         * A group is simple when at most one of its families has children and its individuals have
         * exactly two incoming edges in total. For example, two partners who are each the child of
         * another family, with one shared family, count 1 and 2.
         */
        private boolean isSimpleFamily(NodeStack component, EdgeMap2 typeKeys) {
            int parentNodes = 0;
            int siblings = 0;
            NodeCursor members = component.cursor();
            do {
                if (!members.ok()) {
                    break;
                }
                Node member = members.node();
                boolean isParent = NodeKind.FAMILY.equals(typeKeys.getObject(member));
                if (isParent) {
                    if (member.outDegree() > 0) {
                        parentNodes += 1;
                    }
                } else {
                    siblings += member.inDegree();
                }
                members.next();
            } while (true);
            return parentNodes > 1 || siblings != 2 ? false : true;
        }

        /**
         * For each simple group, flags its group node and clears the target ports of the edges
         * into its individuals, so the first pass can place those individuals freely.
         */
        private void clearFamilyPorts(SpanningTree parentIndex, GraphData graph, DataMap groupMap) {
            EdgeMap2 familyTypes = graph.getDataProvider(familyTypeKey);
            NodeCursor groupNodes = owner.dummyNodes.cursor();
            do {
                if (!groupNodes.ok()) {
                    break;
                }
                Node groupNode = groupNodes.node();
                NodeStack familySet = parentIndex.getChildren(groupNode);
                if (!isSimpleFamily(familySet, familyTypes)) {
                    groupNodes.next();
                    continue;
                }
                groupMap.setBool(groupNode, true);
                NodeCursor familyNodes = familySet.cursor();
                do {
                    if (!familyNodes.ok()) {
                        break;
                    }
                    Node familyNode = familyNodes.node();
                    if (!NodeKind.FAMILY.equals(familyTypes.getObject(familyNode))) {
                        EdgeCursor siblingsEdges = familyNode.inEdges((Edge) null);
                        do {
                            if (!siblingsEdges.ok()) {
                                break;
                            }
                            owner.targetPortConstraints.set(siblingsEdges.edge(), null);

                            siblingsEdges.next();
                        } while (true);
                    }
                    familyNodes.next();
                }
                while (true);
                groupNodes.next();
            } while (true);
        }

        /**
         * Takes the first and the last individual with incoming edges in each flagged group. The
         * group is mirrored when their order by center x differs from the order of the source
         * points recorded for their first incoming edges. Groups with fewer than two such
         * individuals are left unchanged.
         */
        private void setNorthPorts(GraphData graph, SpanningTree parentIndex, EdgeMap2 groupMap, NodeSizeCollector nodeSizes) {
            EdgeMap2 familyTypes = graph.getDataProvider(familyTypeKey);

            NodeCursor groupNodes = owner.dummyNodes.cursor();
            do {
                if (!groupNodes.ok()) {
                    break;
                }
                Node groupNode = groupNodes.node();
                if (groupMap.asBoolean(groupNode)) {
                    Node leftNode = null;
                    Node rightNode = null;
                    boolean isParent;
                    for (NodeCursor memberNodes = parentIndex.getChildren(groupNode).cursor(); memberNodes.ok(); memberNodes.next()) {
                        Node child = memberNodes.node();
                        isParent = NodeKind.FAMILY.equals(familyTypes.getObject(child));
                        if (!isParent && child.inDegree() > 0) {
                            if (leftNode == null) {
                                leftNode = child;
                            } else {
                                rightNode = child;
                            }
                        }
                    }

                    if (leftNode != null && rightNode != null) {
                        double p1x = graph.getCenterX(leftNode);
                        double p2x = graph.getCenterX(rightNode);
                        double n1x = nodeSizes.getPoint(leftNode.firstInEdge()).x;
                        double n2x = nodeSizes.getPoint(rightNode.firstInEdge()).x;

                        // mirror the group if the two partners ended up in the opposite order
                        boolean isSwapped = (p1x > p2x && n1x < n2x) || (p1x < p2x && n1x > n2x);
                        if (isSwapped) {
                            BoundingBox layout = graph.getLayout(groupNode);
                            for (NodeCursor memberNodes = parentIndex.getChildren(groupNode).cursor();
                                    memberNodes.ok(); memberNodes.next()) {

                                Node parent = memberNodes.node();

                                // Mirrors each member around the middle of the group box. With the
                                // box at x 100 and width 200, a center at 120 moves to 280.
                                graph.setCenterXY(parent, layout.getX() + layout.getWidth() - (graph.getCenterX(parent) - layout.getX()),
                                        graph.getCenterY(parent));
                            }
                        }
                    }
                }
                groupNodes.next();
            } while (true);
        }

        /**
         * Sets NORTH ports again on the edges into the individuals of flagged groups, anchored
         * half a height above their centers, before the second pass.
         */
        private void alignFamilyChildren(GraphData graph, SpanningTree parentIndex, EdgeMap2 groupMap) {
            EdgeMap2 familyTypes = graph.getDataProvider(familyTypeKey);

            NodeCursor groupNodes = owner.dummyNodes.cursor();
            do {
                if (!groupNodes.ok()) {
                    break;
                }
                Node groupNode = groupNodes.node();
                if (groupMap.asBoolean(groupNode)) {
                    NodeCursor parentNodes = parentIndex.getChildren(groupNode).cursor();
                    do {
                        if (!parentNodes.ok()) {
                            break;
                        }
                        Node parent = parentNodes.node();
                        if (!NodeKind.FAMILY.equals(familyTypes.getObject(parent))) {
                            EdgeCursor parentsEdges = parent.inEdges((Edge) null);
                            do {
                                if (!parentsEdges.ok()) {
                                    break;
                                }
                                Edge edge = parentsEdges.edge();
                                graph.setTargetPoint(edge, new Point(0.0, -graph.getLayout(parent).getHeight() / 2D));
                                owner.targetPortConstraints.set(edge, PortLocation.create(PortSide2.NORTH, true));
                                parentsEdges.next();
                            } while (true);
                        }
                        parentNodes.next();
                    } while (true);
                }
                groupNodes.next();
            } while (true);
        }

        @Override
        public void visitGraph(GraphData graph) {
            if (!owner.usesFamilyOrdering()) {
                getNext().visitGraph(graph);
                return;
            }
            SpanningTree parentIndex = new SpanningTree(graph);

            DataMap fitSizes = LabelMapFactory.newNodeMap();
            clearFamilyPorts(parentIndex, graph, fitSizes);

            getNext().visitGraph(graph);

            setNorthPorts(graph, parentIndex, fitSizes, sizeStage);
            alignFamilyChildren(graph, parentIndex, fitSizes);
            // Registers the boxes that FamilyGroupLayouter updated, so the second pass sizes the
            // groups with them.
            graph.addDataProvider(PortAssignment.groupNodeInsets, owner.nodeBoxes);

            LayoutHost coreLayouter = sizeStage.getNext();
            if (coreLayouter instanceof ChainedLayouter) {
                coreLayouter = ((ChainedLayouter) coreLayouter).getNext();
            }
            // The cast holds because usesFamilyOrdering has checked that getLayouter, unwrapped
            // one ChainedLayouter level in the same way, is a SimplexLayouter.
            SimplexLayouter simplexLayouter = (SimplexLayouter) coreLayouter;
            simplexLayouter.setLayoutMode(LayoutMode.INCREMENTAL);

            // Both layouters keep the current positions during the second pass and go back to
            // from-scratch mode after it.
            stage.setIncremental(true);
            getNext().visitGraph(graph);
            simplexLayouter.setLayoutMode(LayoutMode.FROM_SCRATCH);
            stage.setIncremental(false);

            graph.removeDataProvider(SimplexLayouter.LAYERING_KEY);
            parentIndex.dispose();
        }
    }

    /**
     * Runs the core layouter and then, only in family-ordering mode, records the source point of
     * every edge. setNorthPorts compares these points with the node positions.
     */
    static class NodeSizeCollector extends LayoutStage {
        private EdgeMap nodeSizes;
        private final FamilyTreeLayouter owner;

        public NodeSizeCollector(FamilyTreeLayouter owner, LayoutHost layouter) {
            super(layouter);
            this.owner = owner;
            nodeSizes = LabelMapFactory.newEdgeMap();
        }

        public Point getPoint(Edge edge) {
            return (Point) nodeSizes.get(edge);
        }

        @Override
        public void visitGraph(GraphData graph) {
            getNext().visitGraph(graph);

            if (!owner.usesFamilyOrdering()) {
                return;
            }
            for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
                Node node = nodes.node();
                for (EdgeCursor edges = node.inEdges((Edge) null); edges.ok(); edges.next()) {
                    Edge edge = edges.edge();

                    nodeSizes.set(edge, graph.getSourcePoint(edge));
                }
            }
        }
    }
}
