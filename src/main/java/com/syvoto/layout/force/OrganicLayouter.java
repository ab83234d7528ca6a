package com.syvoto.layout.force;

import com.syvoto.geom.GraphTests;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.CycleFinder;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GridLayout;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.Column;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelLayoutSet;
import com.syvoto.layout.core.Row;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The ForceCache and ForceSettings objects and the stages they own are created once per layouter
 * and handed out again on every doLayout call.
 */
class OrganicLayouter extends Layouter
{
    /**
     * Grid state (slots, tracks, cell assignments) read and written by the solver, the compactor
     * and the three grid forces; it is filled only while a grid is present.
     */
    private final ForceCache forceCache;
    /**
     * Group stages, forces and the cluster tree; used only when clustered is true.
     */
    private final ForceSettings settings;
    /**
     * Decides whether doLayout also registers the group stages and forces.
     */
    private final boolean clustered;

    public OrganicLayouter( boolean clustered ) {
        this.clustered = clustered;
        settings = new ForceSettings();
        forceCache = new ForceCache();
    }

    @Override
    public void doLayout( RoutingContext config ) {
        // The superclass setup runs first and the grid parts are added on top. They are registered
        // even when the graph has no grid: each one then does nothing, either because it checks
        // for the grid or because no border helper nodes exist.
        super.doLayout( config );
        // The same SlotConstraintSolver instance is registered as slot solver and as before stage,
        // so initSlots, process and applySlots share its helper-node arrays.
        config.addSlotSolver( forceCache.getSlotSolver() );
        config.addBeforeStage( forceCache.getSolverPhase() );
        config.addPostStepPhase( forceCache.getCompactor() );
        // Three obstacles wrap the grid forces with identical arguments: separation pulls
        // neighbouring borders together, edge attraction pushes them apart, and attraction keeps
        // regular nodes inside their cell borders.
        config.addObstacle( new EdgeObstacle(
            forceCache.getSeparationModel(),
            EdgeObstacle.DEFAULT_MODE,
            0.0,
            200.0
        ) );
        config.addObstacle( new EdgeObstacle(
            forceCache.getEdgeAttractionModel(),
            EdgeObstacle.DEFAULT_MODE,
            0.0,
            200.0
        ) );
        config.addObstacle( new EdgeObstacle(
            forceCache.getAttractionModel(),
            EdgeObstacle.DEFAULT_MODE,
            0.0,
            200.0
        ) );

        // Without clustering the group stages and forces are left out and ForceSettings stays
        // unused.
        if( !clustered ) {
            return;
        }
        config.setActive( false );
        // The group tree is built by the before stage, radii are refreshed in each regular stage
        // and the tree is disposed of in the after stage; createCleanup makes a fresh
        // ClusterCleanup on every call.
        config.addBeforeStage( settings.getRadiusInitializer() );
        config.addStage( settings.getRadiusUpdater() );
        config.addAfterStage( settings.createCleanup() );
        config.addObstacle( new EdgeObstacle(
            settings.getParentAttraction(),
            EdgeObstacle.DEFAULT_MODE,
            0.0,
            200.0
        ) );
        config.addObstacle( new EdgeObstacle(
            settings.getGroupForce(),
            EdgeObstacle.DEFAULT_MODE,
            0.0,
            200.0
        ) );
    }

    @Override
    Force createEdgeForce() {
        // The edge force keeps this layouter so it can reach forceCache for grid distances.
        return new EdgeForceModel( this );
    }

    @Override
    Force createNodeForce() {
        return new NodeRepulsionModel();
    }

    @Override
    public int getNodeExponent() {
        // The cast depends on nodeForce holding the NodeRepulsionModel made by createNodeForce;
        // any other model makes it throw ClassCastException, and the setter below depends on the
        // same thing.
        return ((NodeRepulsionModel) nodeForce.getModel()).
                getRepulsionExponent();
    }

    @Override
    public void setNodeExponent( int nodeStrength ) {
        ((NodeRepulsionModel) nodeForce.getModel())
                .setRepulsionExponent( nodeStrength );
    }

    @Override
    public int getEdgeExponent() {
        // Same dependency on the EdgeForceModel made by createEdgeForce, here and in the setter
        // below.
        return ((EdgeForceModel) edgeForce.getModel())
                .getEdgeStrengthValue();
    }

    @Override
    public void setEdgeExponent( int edgeStrength ) {
        ((EdgeForceModel) edgeForce.getModel())
                .setEdgeStrengthValue( edgeStrength );
    }

    /**
     * A node counts as stationary only when its weight is exactly 1.0. Stationary nodes set the
     * bounds of the grid borders in SlotBase and anchor the compactor's constraint graph.
     */
    static final boolean isStationary( ForceNode node ) {
        return node.getWeight() == 1.0;
    }

    /**
     * True for the helper nodes that stand for grid borders. Node repulsion and the cell
     * assignment in SlotConstraintSolver.process skip them.
     */
    static final boolean isHighlighted( ForceNode node ) {
        return node.isRowSlotNode() || node.isColumnSlotNode();
    }

    /**
     * Returns whether {@code group} is a group node and one of the
     * ancestors of {@code node}.
     */
    static final boolean isConnectedInChain(
            ForceNode group,
            ForceNode node
    )
    {
        // Only nodes marked fixed qualify as groups; RadiusInitializer sets that flag on every
        // group node of the cluster tree.
        if( !group.isFixed() ) {
            return false;
        }
        ForceNode parent;
        // Walks the getNext() chain upward from node. If the loop ends without meeting group,
        // parent is null and the result is false. Because the walk starts at node.getNext(), a
        // node never matches itself.
        for( parent = node.getNext(); parent != null; parent = parent.getNext() ) {
            if( parent == group ) {
                break;
            }
        }
        return parent != null;
    }

    /**
     * Spring force along each edge. The exponent and preferred length depend on whether the ends
     * lie in separated grid cells, have different parents, or neither.
     */
    static final class EdgeForceModel implements Force
    {
        /**
         * Exponent for edges whose ends have the same parent and whose cells are not apart.
         */
        private int edgeStrengthValue = 2;
        /**
         * Exponent for edges whose ends have different getNext() parents; 0 turns those edges off.
         */
        private int edgeStrengthWeight = 1;
        /**
         * Exponent for edges whose ends lie in grid cells that are apart.
         */
        private int edgeStrengthFactor = 1;
        /**
         * Multiplies the preferred length of edges between different parents.
         */
        private double edgeDistanceScale = 1.0;
        /**
         * Increase of the preferred length per unit of slot distance between the two cells.
         */
        private static final int CHAIN_PENALTY = 100;
        private final OrganicLayouter owner;

        public final int getEdgeStrengthValue() {
            return edgeStrengthValue;
        }

        public final void setEdgeStrengthValue( int value ) {
            edgeStrengthValue = value;
        }

        public final int getEdgeStrengthWeight() {
            return edgeStrengthWeight;
        }

        public final void setEdgeStrengthWeight( int weight ) {
            edgeStrengthWeight = weight;
        }

        public final int getEdgeStrengthFactor() {
            return edgeStrengthFactor;
        }

        public final void setEdgeStrengthFactor( int factor ) {
            edgeStrengthFactor = factor;
        }

        public final double getEdgeDistanceScale() {
            return edgeDistanceScale;
        }

        public final void setEdgeDistanceScale( double scale ) {
            edgeDistanceScale = scale;
        }

        /**
         * Number of grid slots that separate the two nodes, or 0 if they
         * share a row and a column range or no grid is present.
         */
        private double chainDistance(
                ForceNode first,
                ForceNode second
        )
        {
            // rows is null before SlotConstraintSolver.process, after applySlots and whenever no
            // grid exists, so no edge gets a penalty then.
            if( owner.forceCache.rows == null ) {
                return 0.0;
            }

            ForceCache.NodeSlotAssignment firstSlots =
                    owner.forceCache.slotsOf( first );
            ForceCache.NodeSlotAssignment secondSlots =
                    owner.forceCache.slotsOf( second );

            // A node without an entry in slotMap yields 0.
            if( firstSlots != null && secondSlots != null ) {
                int firstStart = firstSlots.getRowA().getIndex();
                int firstEnd = firstSlots.getRowB().getIndex();
                int secondStart = secondSlots.getRowA().getIndex();
                int secondEnd = secondSlots.getRowB().getIndex();

                int horizontal;
                // Gap between the two row-slot ranges. Example: the first node spans slots 2..4
                // and the second 5..7; 5 >= 4, so horizontal = 5 - 4 + 1 = 2. Cells that only
                // share a border slot, such as 2..4 and 4..6, give 1, and overlapping ranges give
                // 0.
                if( firstStart >= secondEnd ) {
                    horizontal = firstStart - secondEnd + 1;
                }
                else if( secondStart >= firstEnd ) {
                    horizontal = secondStart - firstEnd + 1;
                }
                else {
                    horizontal = 0;
                }

                firstStart = firstSlots.getColumnA().getIndex();
                firstEnd = firstSlots.getColumnB().getIndex();
                secondStart = secondSlots.getColumnA().getIndex();
                secondEnd = secondSlots.getColumnB().getIndex();

                int vertical;
                if( firstStart >= secondEnd ) {
                    vertical = firstStart - secondEnd + 1;
                }
                else if( secondStart >= firstEnd ) {
                    vertical = secondStart - firstEnd + 1;
                }
                else {
                    vertical = 0;
                }

                // When only one axis is apart its count is returned as is; otherwise the two
                // counts combine like the sides of a right triangle, so 3 and 4 give 5.
                if( vertical == 0 ) {
                    return horizontal;
                }
                if( horizontal == 0 ) {
                    return vertical;
                }
                return Math.sqrt( horizontal * horizontal + vertical * vertical );
            }
            return 0.0;
        }

        @Override
        public final Vector2 computeDisplacement( ForceNode forceNode,
                                           LayoutContext context,
                                           ForceResult acc
        )
        {
            Node node = forceNode.getNode();
            Vector2 position = forceNode.getPosition();
            // Only this model resets acc, so the edge force starts from zero while the other
            // models add onto whatever acc already holds.
            acc.reset();

            for(
                    EdgeCursor cursor = node.edges();
                    cursor.ok();
                    cursor.next()
            )
            {
                Edge edge = cursor.edge();
                Node other = edge.opposite( node );

                // Self-loops produce no force.
                if( other == node ) {
                    continue;
                }
                EdgeStatistics mapping = context.getStatistics();
                ForceNode otherNode =
                        mapping.getLayoutNode( other );

                // A node and one of its group ancestors exert no edge force on each other, so a
                // group never drags its own members through edges.
                if(
                        isConnectedInChain( forceNode, otherNode ) ||
                        isConnectedInChain( otherNode, forceNode )
                )
                {
                    continue;
                }
                double length =
                        mapping.getLayoutEdge( edge ).getLength();
                // Default exponent; the branches below may replace it and change the preferred
                // length.
                int exponent = edgeStrengthValue;
                double distance =
                        chainDistance( forceNode, otherNode );

                // Ends in separated cells: the preferred length grows by 100 per slot of distance,
                // so 2 slots turn a length of 50 into 250, and the cross-cell exponent applies.
                if( distance > 0.0 ) {
                    length += distance * CHAIN_PENALTY;
                    exponent = edgeStrengthFactor;
                }
                else if( forceNode.getNext() != otherNode.getNext() ) {
                    length *= edgeDistanceScale;
                    exponent = edgeStrengthWeight;
                }

                // An exponent of 0 switches that class of edges off entirely.
                if( exponent == 0 ) {
                    continue;
                }
                Vector2 otherPosition = otherNode.getPosition();
                double dx = otherPosition.getX() - position.getX();
                double dy = otherPosition.getY() - position.getY();
                double dz = otherPosition.getZ() - position.getZ();
                double euclidean = Math.sqrt(
                        dx * dx + dy * dy + dz * dz
                );

                // Coincident ends give no direction, so they are skipped instead of dividing by a
                // near-zero distance.
                if( euclidean < 0.001 ) {
                    continue;
                }
                // Keeps the divisions below away from a zero preferred length.
                if( length == 0.0 ) {
                    length = 0.001;
                }

                // Cases 1 and 2 give a step of length (euclidean / length)^exponent towards the
                // other end, and the default branch passes the same ratio to Power.pow. Example
                // for exponent 2: offsets 30 and 40 give euclidean 50; with length 100 the factor
                // is 50 / 10000 = 0.005 and the step is (0.15, 0.2), of length 0.25 = (50/100)^2.
                double factor;
                switch( exponent ) {
                    case 1:
                        factor = 1.0 / length;
                        break;

                    case 2:
                        factor = euclidean / (length * length);
                        break;

                    default:
                        factor = Power.pow(
                                euclidean / length,
                                exponent
                        ) / euclidean;
                        break;
                }

                acc.translate(
                        dx * factor,
                        dy * factor,
                        dz * factor
                );
            }

            return acc;
        }

        EdgeForceModel( OrganicLayouter owner ) {
            this.owner = owner;
        }
    }

    /**
     * Pushes a node away from every other eligible node, measured by the gap between their radii
     * rather than by centre distance.
     */
    static final class NodeRepulsionModel implements Force
    {
        /**
         * Exponent applied to node distance over gap.
         */
        private int repulsionExponent = 3;

        public final int getRepulsionExponent() {
            return repulsionExponent;
        }

        public final void setRepulsionExponent( int exponent ) {
            repulsionExponent = exponent;
        }

        @Override
        public final Vector2 computeDisplacement( ForceNode forceNode,
                                           LayoutContext context,
                                           ForceResult acc
        )
        {
            // Border helpers feel no repulsion; only the grid forces move them.
            if( isHighlighted( forceNode ) ) {
                return acc;
            }
            Node node = forceNode.getNode();
            Vector2 position = forceNode.getPosition();
            EdgeStatistics mapping = context.getStatistics();
            double radius = forceNode.getRadius();

            for( NodeCursor cursor = mapping.getGraph().nodes(); cursor.ok(); cursor.next() ) {
                Node other = cursor.node();
                if( other == node ) {
                    continue;
                }
                ForceNode otherNode = mapping.getLayoutNode( other );
                // Selected nodes, border helpers, and this node's own ancestors or descendants
                // exert no repulsion on it.
                if( !otherNode.isSelected() && !isHighlighted( otherNode ) &&
                    (!isConnectedInChain( forceNode, otherNode ) &&
                     !isConnectedInChain( otherNode, forceNode )) )
                {
                    Vector2 otherPosition = otherNode.getPosition();
                    double dx = position.getX() - otherPosition.getX();
                    double dy = position.getY() - otherPosition.getY();
                    double dz = position.getZ() - otherPosition.getZ();
                    double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
                    // Coincident nodes are skipped because their offsets give no direction.
                    if( distance != 0.0 ) {
                        // Gap between the two circles, floored at 0.001 so that overlapping nodes
                        // get a large but finite push. Example: centres 100 apart with radii 20
                        // and 30 leave a gap of 50.
                        double gap = Math.max(
                                distance - (radius + otherNode.getRadius()),
                                0.001
                        );
                        double scale = context.getNodeDistance();
                        // The step has length scale/gap for exponent 1 and (scale/gap)^exponent
                        // otherwise, pointing away from the other node. Example: node distance 50,
                        // gap 50 and exponent 3 give length 1; a gap of 25 gives 8.
                        double factor;
                        switch( repulsionExponent ) {
                            case 1:
                                factor = scale / (gap * distance);
                                break;

                            case 2:
                                factor = scale * scale / (gap * gap * distance);
                                break;

                            default:
                                factor = Power.pow(
                                        scale / gap,
                                        repulsionExponent
                                ) / distance;
                                break;
                        }
                        acc.translate( dx * factor, dy * factor, dz * factor );
                    }
                }
            }
            return acc;
        }
    }

    /**
     * Bundles the cluster stages and forces. clusters and groupOrder are set by RadiusInitializer
     * and read by the updater and the group force.
     */
    static final class ForceSettings
    {
        /**
         * Null when the graph has no groups or after ClusterCleanup; the updater and the group
         * force then do nothing.
         */
        SpanningTree clusters;
        /**
         * All nodes below the root as returned by getDescendants; both radius stages walk it from
         * last to first.
         */
        private NodeStack groupOrder;
        private LayoutStage radiusUpdater = new RadiusUpdater( this );
        private LayoutStage radiusInitializer = new RadiusInitializer( this );
        private Force groupForce = new GroupForceModel( this );
        private ParentAttractionModel parentAttraction = new ParentAttractionModel();

        public ForceSettings() {
        }

        public final LayoutStage getRadiusUpdater() {
            return radiusUpdater;
        }

        public final LayoutStage getRadiusInitializer() {
            return radiusInitializer;
        }

        public final Force getGroupForce() {
            return groupForce;
        }

        public final ParentAttractionModel getParentAttraction() {
            return parentAttraction;
        }

        /**
         * Returns a new cleanup on each call; all of them share this settings object.
         */
        public final LayoutStage createCleanup() {
            return new ClusterCleanup( this );
        }

        /** Pulls a node towards the center of its parent group. */
        static final class ParentAttractionModel implements Force
        {
            private int attractionExponent = 1;

            public final int getAttractionExponent() {
                return attractionExponent;
            }

            public final void setAttractionExponent( int exponent ) {
                attractionExponent = exponent;
            }

            @Override
            public final Vector2 computeDisplacement( ForceNode forceNode,
                                               LayoutContext context,
                                               ForceResult acc
            )
            {
                // parent is getNext(); a node with no parent or with a selected parent gets no
                // pull.
                ForceNode parent = forceNode.getNext();
                if( parent != null && !parent.isSelected() ) {
                    Vector2 position = forceNode.getPosition();
                    Vector2 parentPosition = parent.getPosition();
                    double dx = parentPosition.getX() - position.getX();
                    double dy = parentPosition.getY() - position.getY();
                    double dz = parentPosition.getZ() - position.getZ();
                    double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
                    // Only the part of the distance beyond half of the parent's getLeft() value
                    // counts, so a node inside that circle is left alone. Example: getLeft() 200
                    // and distance 150 give excess 50.
                    double excess = distance - parent.getLeft() * 0.5;
                    if( excess < 0.001 ) {
                        return acc;
                    }
                    // Keeps the divisions below away from zero.
                    double halfInner = parent.getLeft() * 0.5;
                    if( halfInner == 0.0 ) {
                        halfInner = 0.001;
                    }
                    // The step has length excess/halfInner for exponent 1 and
                    // (excess/halfInner)^exponent otherwise, directed at the parent. Continuing
                    // the example with exponent 1: 50 / 100 = 0.5.
                    double factor;
                    switch( attractionExponent ) {
                        case 1:
                            factor = excess / (halfInner * distance);
                            break;

                        case 2:
                            factor = excess * excess / (halfInner * halfInner * distance);
                            break;

                        default:
                            factor = Power.pow(
                                    excess / halfInner,
                                    attractionExponent
                            ) / distance;
                            break;
                    }
                    // When the parent's radius exceeds getLeft(), the pull grows by the square
                    // root of their ratio; radius 400 over 100 doubles it.
                    if( parent.getRadius() > parent.getLeft() ) {
                        factor *= Math.sqrt( parent.getRadius() / parent.getLeft() );
                    }
                    acc.translate( dx * factor, dy * factor, dz * factor );
                }
                return acc;
            }
        }

        /** Builds the group structure and sets the initial group radii. */
        static final class RadiusInitializer implements LayoutStage
        {
            private final ForceSettings owner;

            @Override
            public final void process(
                    LayoutContext context,
                    LayoutData layout
            )
            {
                // State from an earlier run is cleared first, so a graph without groups leaves
                // clusters null and the group force inactive.
                owner.clusters = null;
                owner.groupOrder = null;
                GraphData graph = layout.getGraph();
                if( !SpanningTree.isGrouped( graph ) ) {
                    return;
                }
                owner.clusters = new SpanningTree( graph );
                for( NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next() ) {
                    Node node = cursor.node();
                    LayoutData.NodeState data = layout.getState( node );
                    // Group nodes are marked fixed. That makes isConnectedInChain treat them as
                    // groups and keeps AttractionModel and keepClustersInside from moving them.
                    if( owner.clusters.isGroupNode( node ) ) {
                        data.setFixed( true );
                    }
                    // Top-level nodes get no parent state; every other node is linked to its
                    // group's state.
                    if( owner.clusters.getParent( node ) != owner.clusters.root() ) {
                        data.setParent( layout.getState( owner.clusters.getParent( node ) ) );
                    }
                }
                // Computed once here and reused by RadiusUpdater until the next run.
                owner.groupOrder = owner.clusters.getDescendants( owner.clusters.root() );
                // Half the edge spacing plus half the node distance; 20 and 40 give 30.
                double spacing = context.getEdgeSpacing() * 0.5 + context.getNodeDistance() * 0.5;

                // Walks from last to first; nodes that aren't groups and selected groups are left
                // unchanged.
                for( Bounds cell = owner.groupOrder.lastCell(); cell != null; cell = cell.prev() ) {
                    Node group = (Node) cell.value();
                    if( owner.clusters.isGroupNode( group ) && !layout.getState( group ).isSelected() ) {
                        double squaredSum = 0.0;
                        NodeStack children = owner.clusters.getChildren( group );
                        double minX = Double.MAX_VALUE;
                        double minY = Double.MAX_VALUE;
                        double minZ = Double.MAX_VALUE;
                        double maxX = -Double.MAX_VALUE;
                        double maxY = -Double.MAX_VALUE;
                        double maxZ = -Double.MAX_VALUE;
                        for( Bounds child = children.firstCell(); child != null; child = child.next() ) {
                            ForceNode childNode = layout.getState( (Node) child.value() );
                            double radius = childNode.getRadius();
                            // Each child adds three times its squared radius.
                            squaredSum += radius * radius * 3.0;
                            double x = childNode.getX();
                            double y = childNode.getY();
                            double z = childNode.getZ();
                            double extent = childNode.getRadius();
                            minX = Math.min( minX, x - extent );
                            maxX = Math.max( maxX, x + extent );
                            minY = Math.min( minY, y - extent );
                            maxY = Math.max( maxY, y + extent );
                            minZ = Math.min( minZ, z - extent );
                            maxZ = Math.max( maxZ, z + extent );
                        }
                        // Example: four children of radius 10 give squaredSum 1200; divided by 5
                        // that is 240, whose root is about 15.49, and adding 0.9 times a spacing
                        // of 30 gives childSize about 42.49. innerRadius is then sqrt(42.49² · 4)
                        // · 0.5 + 30, about 72.49, and 90% of it, about 65.24, is stored as
                        // spacing. A group without children gets innerRadius equal to spacing.
                        double childSize = Math.sqrt( squaredSum / (children.size() + 1) ) + spacing * 0.9;
                        double innerRadius = Math.sqrt( childSize * childSize * children.size() ) * 0.5 + spacing;
                        LayoutData.NodeState data = layout.getState( group );
                        data.setSpacing( innerRadius * 0.9 );
                        // Radius is half the longest side of the children's bounding box, at least
                        // 50. With no children the extents stay at ±Double.MAX_VALUE, the halves
                        // come out negative and 50 is used.
                        data.setRadius( Math.max( 50.0, Math.max(
                                Math.max( (maxX - minX) / 2.0, (maxY - minY) / 2.0 ),
                                (maxZ - minZ) / 2.0 ) ) );
                    }
                }
            }

            RadiusInitializer( ForceSettings owner ) {
                this.owner = owner;
            }
        }

        /** Blends each group radius towards the extent of its children. */
        static final class RadiusUpdater implements LayoutStage
        {
            private final ForceSettings owner;

            @Override
            public final void process(
                    LayoutContext context,
                    LayoutData layout
            )
            {
                // Does nothing until RadiusInitializer has built a tree.
                SpanningTree clusters = owner.clusters;
                if( clusters == null ) {
                    return;
                }
                // Same walk and same bounding box as in RadiusInitializer, without the spacing
                // part.
                for( Bounds cell = owner.groupOrder.lastCell(); cell != null; cell = cell.prev() ) {
                    Node group = (Node) cell.value();
                    if( clusters.isGroupNode( group ) && !layout.getState( group ).isSelected() ) {
                        NodeStack children = clusters.getChildren( group );
                        double minX = Double.MAX_VALUE;
                        double minY = Double.MAX_VALUE;
                        double minZ = Double.MAX_VALUE;
                        double maxX = -Double.MAX_VALUE;
                        double maxY = -Double.MAX_VALUE;
                        double maxZ = -Double.MAX_VALUE;
                        for( Bounds child = children.firstCell(); child != null; child = child.next() ) {
                            ForceNode childNode = layout.getState( (Node) child.value() );
                            double x = childNode.getX();
                            double y = childNode.getY();
                            double z = childNode.getZ();
                            double extent = childNode.getRadius();
                            minX = Math.min( minX, x - extent );
                            maxX = Math.max( maxX, x + extent );
                            minY = Math.min( minY, y - extent );
                            maxY = Math.max( maxY, y + extent );
                            minZ = Math.min( minZ, z - extent );
                            maxZ = Math.max( maxZ, z + extent );
                        }
                        LayoutData.NodeState data = layout.getState( group );
                        double extent = Math.max( 50.0,
                                Math.max( Math.max( (maxX - minX) / 2.0, (maxY - minY) / 2.0 ), (maxZ - minZ) / 2.0 ) );
                        // Moves the radius gradually: 40% of the old value plus 60% of the current
                        // extent, so old 100 and extent 50 give 70.
                        data.setRadius( data.getRadius() * 0.4 + extent * 0.6 );
                    }
                }
            }

            RadiusUpdater( ForceSettings owner ) {
                this.owner = owner;
            }
        }

        /** Pulls a group node towards its children. */
        static final class GroupForceModel implements Force
        {
            /**
             * Exponent applied to distance over the group's radius.
             */
            private int groupExponent = 1;
            private final ForceSettings owner;

            public final int getGroupExponent() {
                return groupExponent;
            }

            public final void setGroupExponent( int exponent ) {
                groupExponent = exponent;
            }

            @Override
            public final Vector2 computeDisplacement( ForceNode forceNode,
                                               LayoutContext context,
                                               ForceResult acc
            )
            {
                Node node = forceNode.getNode();
                // Only group nodes of the current tree are pulled.
                if( owner.clusters != null && owner.clusters.isGroupNode( node ) ) {
                    Vector2 position = forceNode.getPosition();
                    EdgeStatistics mapping = context.getStatistics();
                    double radius = forceNode.getRadius();
                    // Each child pulls the group towards itself with a step of length
                    // distance/radius for exponent 1 and (distance/radius)^exponent otherwise, so
                    // distant children pull harder. Example: a child 200 away and radius 100 with
                    // exponent 1 give 2.
                    for( Bounds cell = owner.clusters.getChildren( node ).firstCell(); cell != null; cell = cell.next() ) {
                        Vector2 childPosition = mapping.getLayoutNode( (Node) cell.value() ).getPosition();
                        double dx = childPosition.getX() - position.getX();
                        double dy = childPosition.getY() - position.getY();
                        double dz = childPosition.getZ() - position.getZ();
                        double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
                        if( !(distance < 0.001) ) {
                            // Only the local copy is changed; the node's stored radius stays as it
                            // is.
                            if( radius == 0.0 ) {
                                radius = 0.001;
                            }
                            double factor;
                            switch( groupExponent ) {
                                case 1:
                                    factor = 1.0 / radius;
                                    break;

                                case 2:
                                    factor = distance / (radius * radius);
                                    break;

                                default:
                                    factor = Power.pow(
                                            distance / radius,
                                            groupExponent
                                    ) / distance;
                                    break;
                            }
                            acc.translate( dx * factor, dy * factor, dz * factor );
                        }
                    }
                }
                return acc;
            }

            GroupForceModel( ForceSettings owner ) {
                this.owner = owner;
            }
        }

        /**
         * After stage that releases the cluster tree.
         */
        private static final class ClusterCleanup implements LayoutStage
        {
            private final ForceSettings owner;

            public ClusterCleanup( ForceSettings owner ) {
                this.owner = owner;
            }

            @Override
            public final void process(
                    LayoutContext context,
                    LayoutData layout
            )
            {
                // Disposes once and nulls the field, so a second call, the updater and the group
                // force all see no tree.
                if( owner.clusters != null ) {
                    owner.clusters.dispose();
                    owner.clusters = null;
                }
            }
        }
    }

    /**
     * Grid state shared by the solver, the compactor and the three grid forces. All of it is set
     * up in SlotConstraintSolver.initSlots and process and cleared in applySlots.
     */
    static final class ForceCache
    {
        /**
         * Grid of the current graph from GridLayout.getLayout. Null means no grid and makes the
         * solver, the compactor and AttractionModel return early.
         */
        private GridLayout hierarchy;
        /**
         * Largest radius among nodes whose cell set is not sealed; columnSpacing and rowSpacing
         * add it twice to each track's inset sum.
         */
        private double margin;
        /**
         * Vertical borders in index order, one more than the column tracks, so RowSlot i lies
         * between column tracks i-1 and i. chainDistance tests it for null.
         */
        RowSlot[] rows;
        /**
         * Horizontal borders, one more than the row tracks.
         */
        private ColumnSlot[] columns;
        /**
         * Column tracks stored at their own getIndex().
         */
        private Column[] columnTracks;
        private Row[] rowTracks;
        /**
         * Maps each node state, helpers included, to its NodeSlotAssignment; rebuilt on every
         * process call.
         */
        private HashMap slotMap;
        private final NodeCompactor compactor = new NodeCompactor( this );
        private final SlotConstraintSolver solver;
        private final SeparationModel separation;
        private final EdgeAttractionModel edgeAttraction =
                new EdgeAttractionModel( this );
        private final AttractionModel attraction;

        public ForceCache() {
            separation = new SeparationModel( this );
            solver = new SlotConstraintSolver( this );
            attraction = new AttractionModel( this );
        }

        public final LayoutStage getCompactor() {
            return compactor;
        }

        public final LayoutStage getSolverPhase() {
            return solver;
        }

        public final SlotSolver getSlotSolver() {
            return solver;
        }

        public final Force getSeparationModel() {
            return separation;
        }

        public final AttractionModel getAttractionModel() {
            return attraction;
        }

        public final EdgeAttractionModel getEdgeAttractionModel() {
            return edgeAttraction;
        }

        /**
         * Returns null outside the array, so the outermost borders get no neighbouring track on
         * their outer side. getRowTrack below works the same way.
         */
        final Column getColumnTrack( int index ) {
            if( index >= 0 && index < columnTracks.length ) {
                return columnTracks[index];
            }
            return null;
        }

        final Row getRowTrack( int index ) {
            if( index >= 0 && index < rowTracks.length ) {
                return rowTracks[index];
            }
            return null;
        }

        /**
         * vertical selects row spacing, which separates column slots along Y; otherwise column
         * spacing is used.
         */
        final double spacing( int index, boolean vertical ) {
            if( vertical ) {
                return rowSpacing( index );
            }
            return columnSpacing( index );
        }

        /**
         * Width a column needs: its minimum width or its two insets plus twice the margin,
         * whichever is larger, and 0 for an index outside the grid. Example: insets 10 and 15,
         * margin 20 and minimum 60 give max(60, 65) = 65.
         */
        final double columnSpacing( int index ) {
            Column track = getColumnTrack( index );

            if( track == null ) {
                return 0.0;
            }
            return Math.max(
                    track.getMinimumWidth(),
                    track.getLeftInset() + track.getRightInset() + 2.0 * margin
            );
        }

        final double rowSpacing( int index ) {
            Row track = getRowTrack( index );

            if( track == null ) {
                return 0.0;
            }
            return Math.max(
                    track.getMinimumHeight(),
                    track.getTopInset() + track.getBottomInset() + 2.0 * margin
            );
        }

        /**
         * Returns null for a state that got no assignment in process.
         */
        final NodeSlotAssignment slotsOf( ForceNode node ) {
            return (NodeSlotAssignment) slotMap.get( node );
        }

        /**
         * True only if every row slot lies within its bounds and each lies at least gap beyond the
         * previous one; rows must hold at least one slot.
         */
        final boolean rowsSatisfied() {
            RowSlot previous = rows[0];

            if( !previous.isSatisfied() ) {
                return false;
            }
            for( int i = 1; i < rows.length; ++i ) {
                RowSlot current = rows[i];
                // The gap is the larger of the adjoining insets' sum and the minimum width of
                // column track i-1, which lies between slots i-1 and i.
                double gap = Math.max(
                        current.getLeadingInset() + previous.getTrailingInset(),
                        columnTracks[i - 1].getMinimumWidth()
                );

                if( !current.isSatisfied() ) {
                    return false;
                }
                // A slot exactly at previous plus gap still counts as satisfied.
                if( current.getPosition() < previous.getPosition() + gap ) {
                    return false;
                }
                previous = current;
            }
            return true;
        }

        /**
         * Same check for column slots, spaced by the row tracks' minimum heights.
         */
        final boolean columnsSatisfied() {
            ColumnSlot previous = columns[0];

            if( !previous.isSatisfied() ) {
                return false;
            }
            for( int i = 1; i < columns.length; ++i ) {
                ColumnSlot current = columns[i];
                double gap = Math.max(
                        current.getLeadingInset() + previous.getTrailingInset(),
                        rowTracks[i - 1].getMinimumHeight()
                );

                if( !current.isSatisfied() ) {
                    return false;
                }
                if( current.getPosition() < previous.getPosition() + gap ) {
                    return false;
                }
                previous = current;
            }
            return true;
        }

        /**
         * Horizontal border whose position is the helper's Y. lower is row track index-1 and upper
         * is row track index, as SlotConstraintSolver.process passes them.
         */
        static final class ColumnSlot extends SlotBase
        {
            private final Row lower;
            private final Row upper;

            ColumnSlot(
                    LayoutData.NodeState data, int index,
                    Row lower, Row upper
            )
            {
                super( data, index );
                this.lower = lower;
                this.upper = upper;
            }

            @Override
            public double getPosition() {
                return node.getY();
            }

            @Override
            public void setPosition( double position ) {
                node.setY( position );
            }

            /**
             * Inset of the track on the smaller-index side, or 0 at the grid's edge.
             */
            @Override
            public double getLeadingInset() {
                return lower == null ? 0.0 : lower.getBottomInset();
            }

            @Override
            public double getTrailingInset() {
                return upper == null ? 0.0 : upper.getTopInset();
            }

            /**
             * Nodes whose cell ends at this border. A stationary one raises the lower bound to its
             * maxY plus the inset, so maxY 120 with inset 10 requires at least 130.
             */
            @Override
            public void addLowerNode( ForceNode forceNode ) {
                if( isStationary( forceNode ) ) {
                    maximum = Math.max(
                            maximum,
                            forceNode.getMaxY() + getLeadingInset()
                    );
                }
                lowerNodes.add( forceNode );
            }

            /**
             * Nodes whose cell starts at this border. A stationary one lowers the upper bound to
             * its minY minus the inset.
             */
            @Override
            public void addUpperNode( ForceNode forceNode ) {
                if( isStationary( forceNode ) ) {
                    minimum = Math.min(
                            minimum,
                            forceNode.getMinY() - getTrailingInset()
                    );
                }
                upperNodes.add( forceNode );
            }
        }

        /**
         * Vertical border whose position is the helper's X. upper is column track index-1 and
         * lower is column track index, as SlotConstraintSolver.process passes them.
         */
        static final class RowSlot extends SlotBase
        {
            final Column upper;
            final Column lower;

            RowSlot(
                    LayoutData.NodeState data,
                    int index,
                    Column upper,
                    Column lower
            )
            {
                super( data, index );
                this.lower = lower;
                this.upper = upper;
            }

            @Override
            public double getPosition() {
                // getNodeData() returns the same state as node.
                return getNodeData().getX();
            }

            @Override
            public void setPosition( double position ) {
                getNodeData().setX( position );
            }

            /**
             * Right inset of the column track before this border, or 0 at the grid's edge.
             */
            @Override
            public double getLeadingInset() {
                return upper == null ? 0.0 : upper.getRightInset();
            }

            @Override
            public double getTrailingInset() {
                return lower == null ? 0.0 : lower.getLeftInset();
            }

            /**
             * Same bounds as in ColumnSlot, taken along X from maxX and minX.
             */
            @Override
            public void addLowerNode( ForceNode forceNode ) {
                if( isStationary( forceNode ) ) {
                    maximum = Math.max(
                            maximum,
                            forceNode.getMaxX() + getLeadingInset()
                    );
                }
                lowerNodes.add( forceNode );
            }

            @Override
            public void addUpperNode( ForceNode forceNode ) {
                if( isStationary( forceNode ) ) {
                    minimum = Math.min(
                            minimum,
                            forceNode.getMinX() - getTrailingInset()
                    );
                }
                upperNodes.add( forceNode );
            }
        }

        /**
         * A movable grid border. Its position is kept between
         * {@code maximum} and {@code minimum}, which the fixed nodes on
         * either side impose.
         */
        abstract static class SlotBase
        {
            /**
             * State of the helper node whose coordinate is the border position.
             */
            protected final LayoutData.NodeState node;
            /**
             * Nodes whose cells end at this border.
             */
            protected final CoordinateList lowerNodes;
            /**
             * Nodes whose cells start at this border.
             */
            protected final CoordinateList upperNodes;
            protected int index;
            /**
             * Lower bound on the position despite its name: the largest far edge of the stationary
             * lower nodes plus the inset.
             */
            protected double maximum;
            /**
             * Upper bound on the position despite its name: the smallest near edge of the
             * stationary upper nodes minus the inset.
             */
            protected double minimum;

            SlotBase( LayoutData.NodeState data, int index ) {
                node = data;
                this.index = index;
                // Starts unbounded, so a slot without stationary neighbours is satisfied anywhere
                // and never clamped.
                maximum = -Double.MAX_VALUE;
                lowerNodes = new CoordinateList();
                minimum = Double.MAX_VALUE;
                upperNodes = new CoordinateList();
            }

            public int getIndex() {
                return index;
            }

            /**
             * When stationary nodes push maximum above minimum, no position satisfies the slot.
             */
            public boolean isSatisfied() {
                double position = getPosition();
                return position >= maximum && position <= minimum;
            }

            public LayoutData.NodeState getNodeData() {
                return node;
            }

            /**
             * maximum is tested first, so when the bounds cross the lower bound wins.
             */
            public double getClampedPosition() {
                double position = getPosition();
                if( position < maximum ) {
                    return maximum;
                }
                if( position > minimum ) {
                    return minimum;
                }
                return position;
            }

            public abstract double getPosition();

            public abstract void setPosition( double position );

            public abstract double getLeadingInset();

            public abstract double getTrailingInset();

            public CoordinateList getLowerNodes() {
                return lowerNodes;
            }

            public CoordinateList getUpperNodes() {
                return upperNodes;
            }

            public abstract void addLowerNode( ForceNode forceNode );

            public abstract void addUpperNode( ForceNode forceNode );
        }

        /**
         * The four borders around one node: rowA and columnA with the smaller index, rowB and
         * columnB with the larger.
         */
        static final class NodeSlotAssignment
        {
            public static final byte ROW = 0;
            public static final byte COLUMN = 1;
            public static final byte CELL = 2;
            private final ForceNode node;
            private RowSlot rowA;
            private RowSlot rowB;
            private ColumnSlot columnA;
            private ColumnSlot columnB;
            /**
             * ROW and COLUMN mark the assignment of a helper node, CELL that of a regular node.
             */
            private final byte kind;
            private final ForceCache owner;

            /**
             * A helper row slot has rowA and rowB pointing at its own slot and no column slots; it
             * is not added to any node list.
             */
            NodeSlotAssignment(
                    ForceCache owner, ForceNode node, RowSlot first, RowSlot last
            )
            {
                this.owner = owner;
                rowA = first;
                rowB = last;
                this.node = node;
                columnB = null;
                columnA = null;
                kind = ROW;
            }

            NodeSlotAssignment(
                    ForceCache owner,
                    ForceNode node,
                    ColumnSlot first,
                    ColumnSlot last
            )
            {
                this.owner = owner;
                columnB = last;
                columnA = first;
                this.node = node;
                rowB = null;
                rowA = null;
                kind = COLUMN;
            }

            NodeSlotAssignment( ForceCache owner, ForceNode node, LabelLayoutSet cellId ) {
                this.owner = owner;
                this.node = node;
                kind = CELL;

                // With a cell set the node spans from the smallest index to one past the largest
                // in each direction. Example: cells in columns 1 and 2 and row 0 give rowA =
                // rows[1], rowB = rows[3], columnA = columns[0] and columnB = columns[1].
                if( cellId != null ) {
                    int minColumn = Integer.MAX_VALUE;
                    int maxColumn = Integer.MIN_VALUE;
                    int minRow = Integer.MAX_VALUE;
                    int maxRow = Integer.MIN_VALUE;
                    Iterator iterator =
                            cellId.getEntries().
                            iterator();

                    while( iterator.hasNext() ) {
                        LabelLayoutSet.LayoutPair cell = (LabelLayoutSet.LayoutPair) iterator.next();

                        int column = cell.getLayout().getIndex();
                        minColumn = Math.min( minColumn, column );
                        maxColumn = Math.max( maxColumn, column );

                        int row = cell.getOwner().getIndex();
                        minRow = Math.min( minRow, row );
                        maxRow = Math.max( maxRow, row );
                    }

                    // Row slots are the vertical borders, so they are picked by column index;
                    // column slots are picked by row index.
                    rowA = owner.rows[minColumn];
                    rowB = owner.rows[maxColumn + 1];

                    columnA = owner.columns[minRow];
                    columnB = owner.columns[maxRow + 1];

                    // A node whose cell set is not sealed widens the margin to its radius, which
                    // raises the spacing every track needs.
                    if( !cellId.isSealed() ) {
                        owner.margin = Math.max(
                                owner.margin, node.getRadius()
                        );
                    }
                }
                else {
                    // Without a cell set the node spans the whole grid between the outermost
                    // borders.
                    rowA = owner.rows[0];
                    rowB = owner.rows[owner.rows.length - 1];

                    columnA = owner.columns[0];
                    columnB = owner.columns[owner.columns.length - 1];
                }

                // Registers the node with its four borders, so a stationary node bounds them and
                // AttractionModel and the compactor can reach the node from the border side.
                rowA.addUpperNode( node );
                rowB.addLowerNode( node );

                columnA.addUpperNode( node );
                columnB.addLowerNode( node );
            }

            public final boolean isRowKind() {
                return kind == ROW;
            }

            public final boolean isColumnKind() {
                return kind == COLUMN;
            }

            public final ForceNode getForceNode() {
                return node;
            }

            public final ColumnSlot getColumnB() {
                return columnB;
            }

            public final RowSlot getRowA() {
                return rowA;
            }

            public final RowSlot getRowB() {
                return rowB;
            }

            public final ColumnSlot getColumnA() {
                return columnA;
            }
        }

        /** Keeps regular nodes inside their grid cells. */
        static final class AttractionModel implements Force
        {
            private static final double ZERO = 0.0;
            /**
             * Exponent for the pushes between borders and regular nodes.
             */
            private int attractionWeight = 3;
            private final ForceCache owner;

            public final int getAttractionWeight() {
                return attractionWeight;
            }

            public final void setAttractionWeight( int weight ) {
                attractionWeight = weight;
            }

            /**
             * Signed force on position from a boundary at otherPosition, where after means the
             * boundary should lie after position. On the wrong side a restoring push of (distance
             * + radius + inset)^weight applies; otherwise a push away from the boundary.
             */
            private double boundaryForce(
                    double position,
                    double otherPosition,
                    double radius,
                    double inset,
                    boolean after
            )
            {
                double delta = position - otherPosition;

                // A zero delta counts as the wrong side either way, so distance is never zero in
                // the divisions below.
                boolean beyond =
                        (after && (delta >= 0.0)) ||
                        (!after && (delta <= 0.0));

                double distance = Math.abs( delta );

                // Example: weight 3, radius 20, inset 10 and a node 10 on the wrong side give 40^3
                // = 64000 back towards the correct side.
                if( beyond ) {
                    double force =
                            Power.pow(
                                    distance + radius + inset,
                                    attractionWeight
                            );
                    return after ? -force : force;
                }
                // Clearance left after the radius, floored at 0.001.
                double gap = Math.max( distance - radius, 0.001 );
                double factor;
                switch( attractionWeight ) {
                    case 1:
                        factor = inset / (gap * distance);
                        break;

                    case 2:
                        factor = inset * inset / (gap * gap * distance);
                        break;

                    default:
                        factor = Power.pow(
                                inset / gap,
                                attractionWeight
                        ) / distance;
                        break;
                }
                // For weight 1 the result is inset/gap and otherwise (inset/gap)^weight, signed
                // away from the boundary. Example: weight 3, inset 10 and a centre 30 from the
                // border with radius 20 leave gap 10 and a push of 1.
                return delta * factor;
            }

            @Override
            public final Vector2 computeDisplacement( ForceNode forceNode,
                                               LayoutContext context,
                                               ForceResult acc
            )
            {
                // Without a grid nothing applies, and fixed group nodes aren't confined to cells.
                if( (owner.hierarchy == null) || forceNode.isFixed() ) {
                    return acc;
                }

                double x = forceNode.getX();
                double y = forceNode.getY();

                // A column helper is pushed along Y by the nodes on both sides of its border, so
                // it moves off nodes it would otherwise cut through.
                if( forceNode.isColumnSlotNode() ) {
                    ColumnSlot slot = owner.slotsOf( forceNode ).getColumnA();
                    double force = 0.0;
                    double inset = slot.getLeadingInset() + ZERO;

                    // Lower nodes belong before the border, so after is false and the border is
                    // pushed to larger Y.
                    for( CoordinateIterator cursor = slot.getLowerNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        force += boundaryForce( y,
                                  other.getY(),
                                  other.getRadius(),
                                  inset,
                                  false );
                    }

                    inset = slot.getTrailingInset() + ZERO;

                    // Upper nodes belong after the border, so a border at or past one is pushed
                    // back.
                    for( CoordinateIterator cursor = slot.getUpperNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        force += boundaryForce( y,
                                  other.getY(),
                                  other.getRadius(),
                                  inset,
                                  true );
                    }

                    acc.translate( 0.0, force, 0.0 );
                    return acc;
                }
                // Row helpers get the same treatment along X.
                if( forceNode.isRowSlotNode() ) {
                    RowSlot slot = owner.slotsOf( forceNode ).getRowA();
                    double force = 0.0;
                    double inset = slot.getLeadingInset() + ZERO;

                    for( CoordinateIterator cursor = slot.getLowerNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        force += boundaryForce( x,
                                  other.getX(),
                                  other.getRadius(),
                                  inset,
                                  false );
                    }

                    inset = slot.getTrailingInset() + ZERO;

                    for( CoordinateIterator cursor = slot.getUpperNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        force += boundaryForce( x,
                                  other.getX(),
                                  other.getRadius(),
                                  inset,
                                  true );
                    }

                    acc.translate( force, 0.0, 0.0 );
                    return acc;
                }

                // A regular node is pushed away from each of its four borders and back inside when
                // past one; only X and Y get force.
                double forceX = 0.0;
                RowSlot rowA = owner.slotsOf( forceNode ).getRowA();
                // rowA bounds the node from below, so after is false; its trailing inset belongs
                // to the first column of the node's cell.
                forceX += boundaryForce( x,
                          rowA.getPosition(),
                          forceNode.getRadius(),
                          rowA.getTrailingInset() + ZERO,
                          false );

                RowSlot rowB = owner.slotsOf( forceNode ).getRowB();
                // rowB bounds the node from above; its leading inset belongs to the last column of
                // the node's cell.
                forceX += boundaryForce( x,
                          rowB.getPosition(),
                          forceNode.getRadius(),
                          rowB.getLeadingInset() + ZERO,
                          true );

                double forceY = 0.0;
                ColumnSlot columnA = owner.slotsOf( forceNode ).getColumnA();
                forceY += boundaryForce( y,
                          columnA.getPosition(),
                          forceNode.getRadius(),
                          columnA.getTrailingInset() + ZERO,
                          false );

                ColumnSlot columnB = owner.slotsOf( forceNode ).getColumnB();
                acc.translate( forceX,
                        forceY + boundaryForce( y,
                                  columnB.getPosition(),
                                  forceNode.getRadius(),
                                  columnB.getLeadingInset() + ZERO,
                                  true ),
                        0.0 );

                return acc;
            }

            AttractionModel( ForceCache owner ) {
                this.owner = owner;
            }
        }

        /** Keeps the grid borders apart from their neighbours. */
        static final class EdgeAttractionModel implements Force
        {
            /**
             * Lower limit for the spacing this model uses.
             */
            private static final double MIN_OFFSET = 30.0;
            private int perpendicularWeight = 3;
            private final ForceCache owner;

            public final int getPerpendicularWeight() {
                return perpendicularWeight;
            }

            public final void setPerpendicularWeight( int weight ) {
                perpendicularWeight = weight;
            }

            /**
             * Signed push of position away from a neighbouring border. On the wrong side it is
             * (distance + spacing)^weight back; otherwise (spacing/distance)^weight away.
             */
            private double slotForce(
                    double position,
                    double slotPosition,
                    double spacing,
                    boolean after
            )
            {
                double delta = position - slotPosition;

                // A zero delta counts as the wrong side, so the divisions below never see a zero
                // distance.
                boolean beyond =
                        (after && (delta >= 0.0)) ||
                        (!after && (delta <= 0.0));

                double distance = Math.abs( delta );

                if( beyond ) {
                    double force =
                            Power.pow(
                                    distance + spacing,
                                    perpendicularWeight
                            );
                    return after ? -force : force;
                }
                // Example: weight 3, spacing 100 and a neighbour 50 away give (100/50)^3 = 8; at
                // 200 away only 0.125.
                double factor;
                switch( perpendicularWeight ) {
                    case 1:
                        factor = spacing / (distance * distance);
                        break;

                    case 2:
                        factor = spacing * spacing / (distance * distance * distance);
                        break;

                    default:
                        factor = Power.pow(
                                spacing / distance,
                                perpendicularWeight
                        ) / distance;
                        break;
                }

                return delta * factor;
            }

            /**
             * index is the helper's own slot index, because a helper's rowA is its own slot.
             */
            private double rowForce( ForceNode forceNode ) {
                double force = 0.0;
                int index =
                        owner.slotsOf( forceNode ).getRowA().getIndex();

                // Previous border, with column track index-1 between them; the first border has
                // none.
                if( index > 0 ) {
                    force += slotForce( forceNode.getX(),
                            owner.rows[index - 1].getPosition(),
                            Math.max(
                                    MIN_OFFSET, owner.columnSpacing( index - 1 )
                            ),
                            false
                    );
                }
                // Next border, with column track index between them; the last border has none.
                if( index + 1 < owner.rows.length ) {
                    force += slotForce( forceNode.getX(),
                            owner.rows[index + 1].getPosition(),
                            Math.max(
                                    MIN_OFFSET, owner.columnSpacing( index )
                            ),
                            true
                    );
                }

                return force;
            }

            /**
             * Same as rowForce, along Y with row spacings.
             */
            private double columnForce( ForceNode forceNode ) {
                double force = 0.0;
                int index =
                        owner.slotsOf( forceNode ).getColumnA().getIndex();

                if( index > 0 ) {
                    force += slotForce( forceNode.getY(),
                            owner.columns[index - 1].getPosition(),
                            Math.max(
                                    MIN_OFFSET, owner.rowSpacing( index - 1 )
                            ),
                            false
                    );
                }
                if( index + 1 < owner.columns.length ) {
                    force += slotForce( forceNode.getY(),
                            owner.columns[index + 1].getPosition(),
                            Math.max(
                                    MIN_OFFSET, owner.rowSpacing( index )
                            ),
                            true
                    );
                }
                return force;
            }

            @Override
            public final Vector2 computeDisplacement( ForceNode forceNode,
                                               LayoutContext context,
                                               ForceResult acc
            )
            {
                // Only helper nodes get this force; regular nodes get acc back unchanged.
                if( forceNode.isRowSlotNode() ) {
                    acc.translate( rowForce( forceNode ), 0.0, 0.0 );
                    return acc;
                }
                if( forceNode.isColumnSlotNode() ) {
                    acc.translate( 0.0, columnForce( forceNode ), 0.0 );
                }

                return acc;
            }

            EdgeAttractionModel( ForceCache owner ) {
                this.owner = owner;
            }
        }

        /** Pulls neighbouring grid borders towards their preferred spacing. */
        static final class SeparationModel implements Force
        {
            /**
             * Lower limit for the distance scale in separationForce.
             */
            private static final double MIN_SEPARATION = 300.0;
            private int separationWeight = 2;
            private final ForceCache owner;

            public final int getSeparationWeight() {
                return separationWeight;
            }

            public final void setSeparationWeight( int weight ) {
                separationWeight = weight;
            }

            /**
             * Pulls position towards otherPosition with strength (distance/minDistance)^weight.
             * Example: weight 2, distance 150 and minDistance 300 give 0.25. This works against
             * EdgeAttractionModel's push on the same helpers.
             */
            private double separationForce(
                    double position,
                    double otherPosition,
                    double spacing
            )
            {
                double delta = otherPosition - position;
                double distance = Math.abs( delta );

                // Coincident neighbours give no pull, which also keeps the default branch from
                // dividing by zero.
                if( distance < 0.001 ) {
                    return 0.0;
                }
                // Track spacings below 300 have no effect here.
                double minDistance = Math.max(
                        MIN_SEPARATION, spacing
                );

                double factor;
                switch( separationWeight ) {
                    case 1:
                        factor = 1.0 / minDistance;
                        break;
                    case 2:
                        factor = distance / (minDistance * minDistance);
                        break;
                    default:
                        factor = Power.pow( distance / minDistance,
                                       separationWeight ) / distance;
                        break;
                }

                return factor * delta;
            }

            /**
             * Neighbour borders and track spacings are picked as in EdgeAttractionModel.rowForce,
             * without the 30 floor.
             */
            private double rowForce( ForceNode forceNode ) {
                double force = 0.0;
                int index =
                        owner.slotsOf( forceNode ).getRowA().getIndex();

                if( index > 0 ) {
                    force += separationForce( forceNode.getX(),
                            owner.rows[index - 1].getPosition(),
                            owner.columnSpacing( index - 1 ) );
                }
                if( index + 1 < owner.rows.length ) {
                    force += separationForce( forceNode.getX(),
                            owner.rows[index + 1].getPosition(),
                            owner.columnSpacing( index ) );
                }

                return force;
            }

            private double columnForce( ForceNode forceNode ) {
                double force = 0.0;
                int index =
                        owner.slotsOf( forceNode ).getColumnA().getIndex();

                if( index > 0 ) {
                    force += separationForce( forceNode.getY(),
                            owner.columns[index - 1].getPosition(),
                            owner.rowSpacing( index - 1 ) );
                }
                if( index + 1 < owner.columns.length ) {
                    force += separationForce( forceNode.getY(),
                            owner.columns[index + 1].getPosition(),
                            owner.rowSpacing( index ) );
                }

                return force;
            }

            @Override
            public final Vector2 computeDisplacement( ForceNode forceNode,
                                               LayoutContext context,
                                               ForceResult acc
            )
            {
                // Only helper nodes get this force.
                if( forceNode.isRowSlotNode() ) {
                    acc.translate( rowForce( forceNode ), 0.0, 0.0 );
                    return acc;
                }
                if( forceNode.isColumnSlotNode() ) {
                    acc.translate( 0.0, columnForce( forceNode ), 0.0 );
                }

                return acc;
            }

            SeparationModel( ForceCache owner ) {
                this.owner = owner;
            }
        }

        /**
         * Inserts one helper node per grid border before the layout and
         * writes the resulting border positions back into the grid afterwards.
         */
        static final class SlotConstraintSolver
                implements LayoutStage, SlotSolver
        {
            /**
             * Helpers created in initSlots for the horizontal borders, one more than the row
             * tracks.
             */
            private Node[] columnNodes;
            /**
             * Helpers for the vertical borders, one more than the column tracks.
             */
            private Node[] rowNodes;
            /**
             * True when any node is stationary; applySlots passes it to
             * GraphSettings.settingsUpdate.
             */
            private boolean anyHighlighted;
            /**
             * Stationary flag per node, recorded in process.
             */
            private DataMap highlighted;
            private final ForceCache owner;

            /**
             * Writes border positions into the tracks, fits the outer tracks to the final node
             * bounds, removes the helpers and clears all grid state; it must follow initSlots and
             * process of the same run.
             */
            @Override
            public final void applySlots( GraphData graph ) {
                if( owner.hierarchy == null ) {
                    return;
                }
                for( int i = 0; i < owner.columnTracks.length; ++i ) {
                    Column track = owner.columnTracks[i];

                    // Track i starts at border i and ends at border i+1; clamped positions respect
                    // the bounds the stationary nodes set.
                    track.setPosition( owner.rows[i].getClampedPosition() );

                    double width =
                            owner.rows[i + 1].getClampedPosition() -
                            owner.rows[i].getClampedPosition();

                    track.setWidth( Math.max( 0.0, width ) );

                    // A track narrower than its minimum is widened by moving border i+1, but only
                    // if the new end stays below that border's upper bound; otherwise the short
                    // width stays. Example: borders at 100 and 150 with minimum 80 give end 180,
                    // used if the upper bound is above 180. The moved border also shifts track i+1
                    // in the next round.
                    if( width < track.getMinimumWidth() ) {
                        double end = owner.rows[i].getClampedPosition() + track.getMinimumWidth();
                        if( end < owner.rows[i + 1].minimum ) {
                            owner.rows[i + 1].setPosition( end );
                            track.setWidth( Math.max( 0.0,
                                     track.getMinimumWidth() ) );
                        }
                    }
                }

                // Same for row tracks, along Y.
                for( int i = 0; i < owner.rowTracks.length; ++i ) {
                    Row track = owner.rowTracks[i];
                    track.setPosition( owner.columns[i].getClampedPosition() );

                    double height =
                            owner.columns[i + 1].getClampedPosition() -
                            owner.columns[i].getClampedPosition();

                    track.setHeight( Math.max( 0.0, height ) );

                    if( height < track.getMinimumHeight() ) {
                        double end = owner.columns[i].getClampedPosition() + track.getMinimumHeight();

                        if( end < owner.columns[i + 1].minimum ) {
                            owner.columns[i + 1].setPosition( end );

                            track.setHeight( Math.max( 0.0,
                                     track.getMinimumHeight() ) );
                        }
                    }
                }

                // Helpers are removed before measuring, so they can't widen the bounds.
                for( int i = 0; i < rowNodes.length; ++i ) {
                    graph.removeNode( rowNodes[i] );
                }

                for( int i = 0; i < columnNodes.length; ++i ) {
                    graph.removeNode( columnNodes[i] );
                }

                Rectangle bounds =
                        BoundsCalculator.calculateBounds( graph, graph.nodes(), graph.edges(), true );

                // The outer tracks are stretched to cover every node. Example: first column at 100
                // with width 200 ends at 300; bounds minX 50 and left inset 10 give 40, minimum
                // width 100 gives 200, so it starts at 40 with width 260.
                Column firstColumn = owner.columnTracks[0];

                double end = firstColumn.getPosition() + firstColumn.getWidth();
                double start = Math.min(
                        bounds.getMinX() - firstColumn.getLeftInset(),
                        end - firstColumn.getMinimumWidth()
                );

                firstColumn.setPosition( start );
                firstColumn.setWidth( Math.max( 0.0,
                        end - start ) );

                // The last column reaches the bounds plus its right inset, never below its minimum
                // width.
                Column lastColumn = owner.columnTracks[owner.columnTracks.length - 1];
                lastColumn.setWidth( Math.max(
                        lastColumn.getMinimumWidth(),
                        bounds.getMaxX() + lastColumn.getRightInset() -
                        lastColumn.getPosition()
                ) );

                // Same stretching for the first and last row tracks along Y.
                Row firstRow = owner.rowTracks[0];

                double bottom = firstRow.getPosition() + firstRow.getHeight();
                double top = Math.min(
                        bounds.getMinY() - firstRow.getTopInset(),
                        bottom - firstRow.getMinimumHeight()
                );

                firstRow.setPosition( top );
                firstRow.setHeight( Math.max( 0.0,
                        bottom - top ) );

                Row lastRow = owner.rowTracks[owner.rowTracks.length - 1];
                lastRow.setHeight( Math.max( lastRow.getMinimumHeight(),
                        bounds.getMaxY() + lastRow.getBottomInset() -
                        lastRow.getPosition() ) );

                GraphSettings.settingsUpdate( graph, anyHighlighted, null, null );

                // Grid state is cleared, so chainDistance and the stages see no grid until the
                // next initSlots.
                rowNodes = null;
                columnNodes = null;

                owner.columnTracks = null;
                owner.rowTracks = null;

                owner.rows = null;
                owner.columns = null;

                owner.hierarchy = null;
                highlighted = null;
            }

            /**
             * Looks up the grid and creates the helpers; process must run after it, since it turns
             * these helpers into slots.
             */
            @Override
            public final void initSlots( GraphData graph ) {
                // Null when the graph carries no grid; every later grid step then returns early.
                owner.hierarchy = GridLayout.getLayout( graph );
                if( owner.hierarchy == null ) {
                    return;
                }
                int columnCount =
                        owner.hierarchy.getColumns().size();

                // Each track is stored at its own index, so the array position matches getIndex.
                owner.columnTracks = new Column[columnCount];

                for( CoordinateIterator cursor = owner.hierarchy.getColumns().cursor();
                     cursor.ok();
                     cursor.next() ) {
                    Column track = (Column) cursor.current();
                    owner.columnTracks[track.getIndex()] = track;
                }

                int rowCount =
                        owner.hierarchy.getRows().size();

                owner.rowTracks = new Row[rowCount];

                for( CoordinateIterator cursor = owner.hierarchy.getRows().cursor();
                     cursor.ok();
                     cursor.next() ) {
                    Row track = (Row) cursor.current();
                    owner.rowTracks[track.getIndex()] = track;
                }

                // One helper per vertical border: n column tracks have n + 1 borders.
                rowNodes = new Node[columnCount + 1];
                for( int i = 0; i < rowNodes.length; ++i ) {
                    rowNodes[i] = graph.createNode();
                }

                columnNodes = new Node[rowCount + 1];
                for( int i = 0; i < columnNodes.length; ++i ) {
                    columnNodes[i] = graph.createNode();
                }
            }

            /**
             * Turns the helpers into slots and assigns each regular node to its cell borders, with
             * a new slotMap on every run.
             */
            @Override
            public final void process(
                    LayoutContext context,
                    LayoutData layout
            )
            {
                if( owner.hierarchy == null ) {
                    return;
                }
                owner.slotMap = new HashMap<>();

                // rows[i] wraps rowNodes[i], in the order initSlots created them.
                owner.rows = new RowSlot[rowNodes.length];

                for( int i = 0; i < rowNodes.length; ++i ) {
                    LayoutData.NodeState data = layout.getState( rowNodes[i] );

                    data.setRowSlotNode();

                    // Border i gets column tracks i-1 and i as neighbours, with null at either
                    // end.
                    RowSlot slot =
                            new RowSlot(
                                    data, i,
                                    owner.getColumnTrack( i - 1 ), owner.getColumnTrack( i )
                            );

                    owner.rows[i] = slot;

                    // The helper's own assignment lets the grid forces find its slot through
                    // slotsOf.
                    owner.slotMap.put(
                            data,
                            new NodeSlotAssignment(
                                    owner, data, slot, slot
                            )
                    );
                }

                owner.columns = new ColumnSlot[columnNodes.length];

                for( int i = 0; i < columnNodes.length; ++i ) {
                    LayoutData.NodeState data = layout.getState( columnNodes[i] );

                    data.setColumnSlotNode();

                    ColumnSlot slot =
                            new ColumnSlot(
                                    data, i,
                                    owner.getRowTrack( i - 1 ), owner.getRowTrack( i )
                            );

                    owner.columns[i] = slot;

                    owner.slotMap.put(
                            data,
                            new NodeSlotAssignment(
                                    owner, data, slot, slot
                            )
                    );
                }

                // Reset before the cell assignments below, which raise margin for unsealed cells.
                owner.margin = 0.0;

                GraphData graph = layout.getGraph();

                // Cell sets come from the data provider under GridLayout.KEY; a node without one
                // spans the whole grid.
                EdgeMap2 cellIds = graph.getDataProvider(
                        GridLayout.KEY
                );

                // A new map and flag on every run.
                highlighted = LabelMapFactory.newNodeMap();
                anyHighlighted = false;

                for( NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next() ) {
                    Node node = cursor.node();
                    LayoutData.NodeState data = layout.getState( node );

                    // Recorded for all nodes, helpers included.
                    boolean fixed = isStationary( data );

                    highlighted.setBool( node, fixed );

                    anyHighlighted = anyHighlighted || fixed;

                    // Helpers already have their assignment; building a CELL assignment also
                    // registers the node with its border slots.
                    if( !isHighlighted( data ) ) {
                        LabelLayoutSet cellId = (LabelLayoutSet) cellIds.getObject( node );

                        owner.slotMap.put(
                                data,
                                new NodeSlotAssignment(
                                        owner, data, cellId
                                )
                        );
                    }
                }
            }

            SlotConstraintSolver( ForceCache owner ) {
                this.owner = owner;
            }
        }

        /**
         * Moves the grid borders so that they respect the fixed nodes and
         * keeps the other nodes inside their cells.
         */
        static final class NodeCompactor
                implements LayoutStage
        {
            private final ForceCache owner;

            /**
             * Hides edges that close a cycle through the excluded nodes and
             * removes them again if the graph stays cyclic.
             */
            private void breakCycles( NodeComparator graph, EdgeMap2 excluded ) {
                // An acyclic constraint graph needs no change.
                if( GraphTests.isAcyclic( graph ) ) {
                    return;
                }
                DataMap hiddenEdges = LabelMapFactory.newNodeMap();
                NodeStack sources = new NodeStack();
                ElementBuffer hider = new ElementBuffer( graph );

                // Repeats until CycleFinder returns an empty cycle. In each cycle the first edge
                // from an excluded node to a non-excluded one is held back, together with the
                // edges its source receives from non-excluded nodes.
                while( true ) {
                    EdgeList cycle = CycleFinder.findCycle( graph, true );
                    if( cycle.isEmpty() ) {
                        break;
                    }
                    for( EdgeCursor cursor = cycle.cursor(); cursor.ok(); cursor.next() ) {
                        Edge edge = cursor.edge();
                        Node source = edge.source();
                        if( excluded.asBoolean( source ) && !excluded.asBoolean( edge.target() ) ) {
                            sources.add( source );
                            EdgeList hidden = new EdgeList();
                            hiddenEdges.set( source, hidden );
                            hidden.add( edge );
                            hider.add( edge );
                            for( EdgeCursor inCursor = source.inEdges( (Edge) null ); inCursor.ok(); inCursor.next() ) {
                                Edge inEdge = inCursor.edge();
                                if( !excluded.asBoolean( inEdge.source() ) ) {
                                    hidden.add( inEdge );
                                    hider.add( inEdge );
                                }
                            }
                            // Only one edge per cycle is taken, then the search starts again.
                            break;
                        }
                    }
                }

                // Each source's edges are handed back one group at a time; if a group brings a
                // cycle back it is deleted from the graph, so only groups that keep the graph
                // acyclic remain.
                for( NodeCursor cursor = sources.cursor(); cursor.ok(); cursor.next() ) {
                    EdgeList hidden = (EdgeList) hiddenEdges.get( cursor.node() );
                    for( EdgeCursor hiddenCursor = hidden.cursor(); hiddenCursor.ok(); hiddenCursor.next() ) {
                        hider.remove( hiddenCursor.edge() );
                    }
                    if( !GraphTests.isAcyclic( graph ) ) {
                        for( EdgeCursor edgeCursor = hidden.cursor(); edgeCursor.ok(); edgeCursor.next() ) {
                            graph.removeEdge( edgeCursor.edge() );
                        }
                    }
                }
            }

            /**
             * Lays the borders out evenly from start, advancing by the spacing of each track, and
             * moves the helpers' centres along. Example: start 0 with spacings 100 and 150 gives
             * 0, 100 and 250.
             */
            private void placeTracks(
                    GraphData graph,
                    boolean vertical,
                    double start
            )
            {
                double position = start;
                SlotBase[] slots =
                        vertical ? owner.columns : (SlotBase[]) owner.rows;

                for( int i = 0; i < slots.length; ++i ) {
                    SlotBase slot = slots[i];
                    slot.setPosition( position );

                    if( vertical ) {
                        graph.setCenterXY(
                                slot.getNodeData().getNode(),
                                0.0, position
                        );
                    }
                    else {
                        graph.setCenterXY(
                                slot.getNodeData().getNode(),
                                position, 0.0
                        );
                    }
                    position += owner.spacing( i, vertical );
                }
            }

            /**
             * Computes new border positions with a constraint graph in which
             * the fixed nodes keep their distances and the borders keep clear
             * of them.
             */
            private void placeNodes(
                    GraphData graph,
                    CoordinateList fixedNodes,
                    boolean vertical
            )
            {
                // With no stationary nodes nothing constrains the borders, so they are laid out
                // from 0.
                if( fixedNodes.isEmpty() ) {
                    placeTracks( graph, vertical, 0.0 );
                    return;
                }
                // minLengths holds the minimum length of each constraint edge, and nodeRefs ties
                // each constraint node back to a layout state.
                NodeComparator constraintGraph = new NodeComparator();
                EdgeMap minLengths = LabelMapFactory.newEdgeMap();
                DataMap nodeRefs = LabelMapFactory.newNodeMap();
                HashMap nodeMap = new HashMap<>();

                // Sorted by coordinate, so consecutive stationary nodes are chained with their
                // current distance rounded up, which keeps their relative placement.
                fixedNodes.sort( new PositionComparator( vertical ) );

                ForceNode previous = null;
                Node previousNode = null;

                for( CoordinateIterator cursor = fixedNodes.cursor(); cursor.ok(); cursor.next() ) {
                    LayoutData.NodeState data = (LayoutData.NodeState) cursor.current();
                    Node node = constraintGraph.createNode();

                    // Kind 0, START, marks stationary nodes.
                    nodeRefs.set( node, new NodeRef( this, data, (byte) 0 ) );
                    nodeMap.put( data, node );

                    if( previousNode != null ) {
                        minLengths.setInt(
                                constraintGraph.createEdge( previousNode, node ),
                                vertical
                                        ? (int) Math.ceil( data.getY() - previous.getY() )
                                        : (int) Math.ceil( data.getX() - previous.getX() )
                        );
                    }

                    previous = data;
                    previousNode = node;
                }

                // Sum of the rounded track spacings; it scales the cost of edges between
                // stationary nodes.
                int totalSpacing = 0;
                Node previousSlotNode = null;

                SlotBase[] slots =
                        vertical ? owner.columns : (SlotBase[]) owner.rows;

                for( int i = 0; i < slots.length; ++i ) {
                    SlotBase slot = slots[i];
                    Node slotNode = constraintGraph.createNode();

                    nodeRefs.set( slotNode, new NodeRef( this, slot.getNodeData(), (byte) 1 ) );
                    nodeMap.put( slot.getNodeData(), slotNode );

                    // Consecutive borders are chained with their track's spacing rounded up.
                    if( i > 0 ) {
                        Edge edge = constraintGraph.createEdge( previousSlotNode, slotNode );
                        int length = (int) Math.ceil(
                                owner.spacing( i - 1, vertical )
                        );
                        minLengths.setInt( edge, length );
                        totalSpacing += length;
                    }

                    // Each stationary node before this border gets an edge to it of length inset
                    // plus radius, rounded up, so inset 10 and radius 24.5 give 35.
                    for( CoordinateIterator cursor = slot.getLowerNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        if( isStationary( other ) ) {
                            minLengths.setInt(
                                    constraintGraph.createEdge(
                                            (Node) nodeMap.get( other ), slotNode
                                    ),
                                    (int) Math.ceil(
                                            slot.getLeadingInset() + other.getRadius()
                                    )
                            );
                        }
                    }

                    // The border gets an edge to each stationary node after it, sized the same
                    // way.
                    for( CoordinateIterator cursor = slot.getUpperNodes().cursor(); cursor.ok(); cursor.next() ) {
                        ForceNode other = (ForceNode) cursor.current();
                        if( isStationary( other ) ) {
                            minLengths.setInt(
                                    constraintGraph.createEdge(
                                            slotNode, (Node) nodeMap.get( other )
                                    ),
                                    (int) Math.ceil(
                                            slot.getTrailingInset() + other.getRadius()
                                    )
                            );
                        }
                    }

                    previousSlotNode = slotNode;
                }

                // Edges between stationary nodes and borders can close cycles with the two chains;
                // breakCycles removes some of them. It runs before any split, so every node it
                // queries still has a NodeRef.
                breakCycles( constraintGraph, new ExcludeFilter( nodeRefs ) );

                // If the constraints fall into several pieces, the borders are laid out evenly
                // from the first stationary node's near edge.
                if( !GraphTests.isConnected( constraintGraph ) ) {
                    ForceNode first = (ForceNode) fixedNodes.first();
                    placeTracks( graph, vertical, vertical ? first.getMinY() : first.getMinX() );
                    return;
                }
                EdgeMap costs =
                        LabelMapFactory.newEdgeMap();

                // Edges between two stationary nodes cost 2 × totalSpacing, 600 for a total
                // spacing of 300, far above the cost of 1 that split edges carry.
                int cost = 2 * totalSpacing;
                // The array is taken before splitting, so edges added by addSplitEdge are not
                // visited again.
                Edge[] edges = constraintGraph.getEdgeArray();

                for( int i = 0; i < edges.length; ++i ) {
                    Edge edge = edges[i];
                    NodeRef sourceRef =
                            (NodeRef) nodeRefs.get( edge.source() );
                    NodeRef targetRef =
                            (NodeRef) nodeRefs.get( edge.target() );
                    if( sourceRef.isStart() && targetRef.isStart() ) {
                        costs.setInt( edge, cost );
                    }
                    else {
                        // The original edge keeps zero length and cost, since its length now sits
                        // on the split edges.
                        addSplitEdge( constraintGraph, edge, minLengths, costs );
                        minLengths.setInt( edge, 0 );
                        costs.setInt( edge, 0 );
                    }
                }

                DataMap ranks = LabelMapFactory.newNodeMap();

                SimplexSolver.solve( constraintGraph, ranks, minLengths, costs, Long.MAX_VALUE );

                // previousNode is the last stationary node; offset maps ranks back to coordinates
                // so that this node keeps its place. Example: coordinate 480 and rank 30 give
                // offset 450.
                NodeRef lastRef = (NodeRef) nodeRefs.get( previousNode );
                double offset = (vertical
                        ? lastRef.getNodeData().getY()
                        : lastRef.getNodeData().getX()) - ranks.getInt( previousNode );

                for( NodeCursor cursor = constraintGraph.nodes(); cursor.ok(); cursor.next() ) {
                    Node node = cursor.node();
                    NodeRef ref = (NodeRef) nodeRefs.get( cursor.node() );
                    // Only borders are written back: stationary nodes have START refs and split
                    // nodes have none.
                    if( ref != null && !ref.isStart() ) {
                        int rank = ranks.getInt( node );
                        if( vertical ) {
                            ref.getNodeData().setY( rank + offset );
                        }
                        else {
                            ref.getNodeData().setX( rank + offset );
                        }
                    }
                }
            }

            /** Replaces an edge by two edges meeting in a new node. */
            private void addSplitEdge(
                    NodeComparator graph,
                    Edge edge,
                    EdgeMap minLengths,
                    EdgeMap costs
            )
            {
                // The edge from the source carries the original minimum length at cost 0; the edge
                // from the target carries length 0 at cost 1, and both end in the new node.
                Node node = graph.createNode();

                Edge first = graph.createEdge( edge.source(), node );
                minLengths.setInt( first, minLengths.getInt( edge ) );
                costs.setInt( first, 0 );

                Edge second = graph.createEdge( edge.target(), node );
                minLengths.setInt( second, 0 );
                costs.setInt( second, 1 );
            }

            /**
             * Post-step stage: re-solves the borders only along an axis with a slot out of bounds
             * or too close to its neighbour, then pulls regular nodes back into their cells.
             */
            @Override
            public final void process(
                    LayoutContext context,
                    LayoutData layout
            )
            {
                if( owner.hierarchy == null ) {
                    return;
                }
                GraphData graph = context.getStatistics().getGraph();
                // Collected once for both axes; placeNodes sorts this same list along each axis.
                CoordinateList fixedNodes = collectStationary( layout );
                if( !owner.rowsSatisfied() ) {
                    placeNodes( graph, fixedNodes, false );
                }
                if( !owner.columnsSatisfied() ) {
                    placeNodes( graph, fixedNodes, true );
                }

                // Runs even when both axes were already satisfied.
                keepClustersInside( layout );
            }

            /**
             * Every node state whose weight is exactly 1.0, helpers included if they have that
             * weight.
             */
            private CoordinateList collectStationary(
                    LayoutData layout
            )
            {
                CoordinateList fixedNodes = new CoordinateList();

                for( NodeCursor cursor = layout.getGraph().nodes(); cursor.ok(); cursor.next() ) {
                    LayoutData.NodeState data = layout.getState( cursor.node() );
                    if( isStationary( data ) ) {
                        fixedNodes.add( data );
                    }
                }
                return fixedNodes;
            }

            /**
             * Moves each regular node that overlaps a cell border back inside, never past the cell
             * centre. Example: left 100, right 300, radius 20 and x 110: the left edge 90 crosses
             * 100, so x becomes min(200, 120) = 120. In a cell narrower than the node it ends at
             * the centre.
             */
            public final void keepClustersInside( LayoutData layout ) {
                for( NodeCursor cursor = layout.getGraph().nodes(); cursor.ok(); cursor.next() ) {
                    LayoutData.NodeState data = layout.getState( cursor.node() );

                    if( data.isFixed() || isHighlighted( data ) ||
                        isStationary( data ) )
                    {
                        continue;
                    }
                    NodeSlotAssignment slots =
                            owner.slotsOf( data );

                    // left is the border plus the inset of the cell's first column; right is the
                    // far border minus the inset of its last column.
                    double left = slots.getRowA().getPosition() +
                                  slots.getRowA().getTrailingInset();
                    double right =
                            slots.getRowB().getPosition() -
                            slots.getRowB().getLeadingInset();
                    double centerX = (right + left) / 2.0;

                    if( left > data.getX() - data.getRadius() ) {
                        data.setX(
                                Math.min(
                                        centerX, left + data.getRadius()
                                )
                        );
                    }
                    else if( right < data.getX() + data.getRadius() ) {
                        // Only one side is corrected per axis, and the left side is checked first.
                        data.setX(
                                Math.max(
                                        centerX, right - data.getRadius()
                                )
                        );
                    }

                    // Same clamping along Y between the column borders.
                    double top = slots.getColumnA().getPosition() +
                                 slots.getColumnA().getTrailingInset();
                    double bottom =
                            slots.getColumnB().getPosition() -
                            slots.getColumnB().getLeadingInset();
                    double centerY = (bottom + top) / 2.0;

                    if( top > data.getY() - data.getRadius() ) {
                        data.setY(
                                Math.min(
                                        centerY, top + data.getRadius()
                                )
                        );
                    }
                    else if( bottom < data.getY() + data.getRadius() ) {
                        data.setY(
                                Math.max(
                                        centerY, bottom - data.getRadius()
                                )
                        );
                    }
                }
            }

            NodeCompactor( ForceCache owner ) {
                this.owner = owner;
            }

            /**
             * Reports a constraint node as excluded when its NodeRef is START, which marks a
             * stationary node.
             */
            private static final class ExcludeFilter
                    extends DataProvider
            {
                private final DataMap nodeRefs;

                public ExcludeFilter( DataMap nodeRefs ) {
                    this.nodeRefs = nodeRefs;
                }

                @Override
                public boolean asBoolean( Object key ) {
                    return ((NodeRef) nodeRefs.get( key )).isStart();
                }
            }

            /**
             * Orders stationary nodes by Y when vertical, otherwise by X.
             */
            private static final class PositionComparator
                    implements Comparator<Object>
            {
                private final boolean vertical;

                public PositionComparator( boolean vertical ) {
                    this.vertical = vertical;
                }

                @Override
                public final int compare( Object first, Object second ) {
                    ForceNode firstNode = (ForceNode) first;
                    ForceNode secondNode = (ForceNode) second;

                    return vertical
                            ? IntMath.compare( firstNode.getY(), secondNode.getY() )
                            : IntMath.compare( firstNode.getX(), secondNode.getX() );
                }
            }

            /**
             * Links a constraint node back to its layout state: START for stationary nodes, END
             * for borders.
             */
            static class NodeRef
            {
                public static final byte START = (byte) 0;
                public static final byte END = (byte) 1;
                private final LayoutData.NodeState data;
                private final byte kind;
                private final NodeCompactor owner;

                NodeRef( NodeCompactor owner, LayoutData.NodeState data, byte kind ) {
                    this.owner = owner;
                    this.data = data;
                    this.kind = kind;
                }

                public LayoutData.NodeState getNodeData() {
                    return data;
                }

                public boolean isStart() {
                    return kind == START;
                }
            }
        }
    }
}
