package com.syvoto.tree.layout;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GraphException;
import com.syvoto.geom.GraphUtils;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

/**
 * Places the nodes of a tree level by level.
 * <p>
 * First the left and right contours of all subtrees are built bottom-up. Whenever the subtree
 * of a child is merged with the subtrees of its left siblings, it is moved so that its left
 * contour keeps {@link #levelDistance} from the right contour of the merged part; afterwards
 * the children are centered below their parent. The x coordinates are then derived from these
 * subtree offsets, and the levels are stacked vertically with {@link #siblingDistance} between them.
 * </p>
 * <p>
 * Using {@link #setChildPlacement(int)} the edges can be attached to the node borders, and
 * {@link #setNodeAlignment(int)} adds bends to the edges of nodes with several children.
 * </p>
 */
public class TreeLayouter3 extends AbstractLayoutStage {

    private PortInfo structure;

    /**
     * The graph we're layouting.
     */
    private GraphData graph;

    /**
     * The names are swapped relative to their use: levelDistance is the horizontal gap kept
     * between neighbouring subtree contours, and siblingDistance is the vertical gap between
     * levels.
     */
    private double levelDistance = 20.0;
    private double siblingDistance = 40.0;
    /** Where a node sits in its level band: 0 at the top, 1 at the bottom, 0.5 centred. */
    private double verticalAlignment = 0.5;
    /** Where a parent sits over its children: 0 over the first, 1 over the last, 0.5 between. */
    private double parentAlignment = 0.5;
    /**
     * A null comparator is allowed; sortChildren then leaves every node's out-edge order as it is.
     */
    private Comparator<Object> childComparator;
    /**
     * Maps each node to its SubtreeOffset. The map is created anew in doLayout and disposed at its
     * end, so it only holds data during one layout run.
     */
    private DataMap offsets;
    // default plain
    private int nodeAlignment = 0;
    // default plain
    private int childPlacement = 0;

    /**
     * Child placement style plain.
     */
    public static final int ALIGN_PLAIN = 0;
    /**
     * Attach the edges at the centers of the node borders.
     */
    public static final int ALIGN_BORDER_CENTER = 1;
    /**
     * Distribute the outgoing edges along the parent's border.
     */
    public static final int ALIGN_BORDER_DISTRIBUTED = 2;

    public static final int PORT_LEFT = 0;

    public static final int PORT_RIGHT = 1;
    /**
     * Special key marking the root of a tree.
     */
    public static final TypedKey<Boolean> ROOT_KEY = RoutingStrategy.ROOT_KEY;


    /**
     * Creates an instance of <code>TreeLayouter3</code>.
     */
    public TreeLayouter3() {
        this.childComparator = new EdgeOrderComparator();
    }

    /**
     * Returns the current child comparator used for sorting child nodes.
     */
    public Comparator<Object> getChildComparator() {
        return childComparator;
    }

    /**
     * Sets a child comparator used for sorting child nodes.
     */
    public void setChildComparator(final Comparator<Object> childComparator) {
        this.childComparator = childComparator;
    }

    /**
     * Returns the child placement style.
     */
    public int getChildPlacement() {
        return childPlacement;
    }

    /**
     * Sets the child placement style.
     */
    public void setChildPlacement(final int childPlacement) {
        this.childPlacement = childPlacement;
    }

    /**
     * Returns the node alignment style.
     */
    public int getNodeAlignment() {
        return nodeAlignment;
    }

    /**
     * Sets the node alignment style.
     */
    public void setNodeAlignment(final int nodeAlignment) {
        this.nodeAlignment = nodeAlignment;
    }

    /**
     * Sets how the edges attach to the nodes: NODE_CENTER, BORDER_CENTER or BORDER_DISTRIBUTED
     * (the child placement styles ALIGN_PLAIN, ALIGN_BORDER_CENTER, ALIGN_BORDER_DISTRIBUTED).
     */
    public void setChildAlignment(final ChildAlignment alignment) {
        if (alignment == ChildAlignment.PORT_CONSTRAINTS_AWARE) {
            throw new IllegalArgumentException("Unsupported child alignment: " + alignment);
        }
        setChildPlacement(alignment.getValue());
    }

    /**
     * Sets the edge paths: PLAIN leaves them straight, ORTHOGONAL adds the bends between the levels
     * (node alignment ALIGN_PLAIN or ALIGN_BORDER_CENTER).
     */
    public void setPathStyle(final PathStyle style) {
        setNodeAlignment(style.getValue());
    }

    /**
     * Only SIBLINGS_ON_SAME_LAYER is supported: every level of the tree is one layer, leaves
     * included.
     */
    public void setLeafStackingMode(final LeafStackingMode mode) {
        if (mode != LeafStackingMode.SIBLINGS_ON_SAME_LAYER) {
            throw new IllegalArgumentException("Unsupported leaf stacking mode: " + mode);
        }
    }

    /**
     * Gets the minimum horizontal distance between neighbouring subtrees.
     */
    public double getLevelDistance() {
        return levelDistance;
    }

    /**
     * Sets the minimum horizontal distance between neighbouring subtrees.
     */
    public void setLevelDistance(final double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /**
     * Gets the vertical distance between consecutive levels of the tree.
     */
    public double getSiblingDistance() {
        return siblingDistance;
    }

    /**
     * Sets the vertical distance between consecutive levels of the tree.
     */
    public void setVerticalAlignment(final double value) {
        this.verticalAlignment = value;
    }

    public void setParentAlignment(final double value) {
        this.parentAlignment = value;
    }

    public void setSiblingDistance(final double value) {
        siblingDistance = value;
    }

    @Override
    public void doLayoutCore(final GraphData graph) {
        // LeafStacker hands on the spanning tree it picked whatever the edge directions, with the
        // self-loops and the edges beside tree edges: these wait hidden, and the tree edges that
        // point towards the root are turned round while the tree is laid out.
        final EdgeList loops = GraphUtils.hideSelfLoops(graph);
        final java.util.Map<Edge, Edge> parallels = hideParallelEdges(graph);
        Node root = null;
        Node n;
        // The first node flagged in the ROOT_KEY map becomes the root. Without such a map or a
        // flagged node, the root is found from the graph structure.
        final EdgeMap2 rootNodeMap = graph.getDataProvider(ROOT_KEY);
        if (rootNodeMap != null) {
            for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                n = nc.node();
                if (rootNodeMap.asBoolean(n)) {
                    root = n;
                    break;
                }
            }
        }
        if (root == null) {
            root = GraphUtils.findRoot(graph);
        }
        final EdgeList turned = turnAwayFrom(graph, root);
        try {
            layoutTree(graph, root);
        } finally {
            for (EdgeCursor ec = turned.cursor(); ec.ok(); ec.next()) {
                BoundsCalculator.reverse(graph.getBends(ec.edge()));
                graph.reverseEdge(ec.edge());
            }
            for (final java.util.Map.Entry<Edge, Edge> entry : parallels.entrySet()) {
                final Edge e = entry.getKey();
                final Edge twin = entry.getValue();
                graph.restoreEdge(e);
                final com.syvoto.geom.PointPath path = graph.getFullPath(twin);
                graph.setPath(e, e.source() == twin.source() ? path : path.reversed());
            }
            for (EdgeCursor ec = loops.cursor(); ec.ok(); ec.next()) {
                graph.restoreEdge(ec.edge());
                BoundsCalculator.update(graph, ec.edge(), true);
            }
        }
    }

    /**
     * Hides every edge that joins the same two nodes as an earlier one, in either direction, and
     * maps it to that earlier edge.
     */
    private static java.util.Map<Edge, Edge> hideParallelEdges(final GraphData graph) {
        final java.util.Map<Edge, Edge> twins = new java.util.LinkedHashMap<Edge, Edge>();
        final java.util.Map<Long, Edge> first = new java.util.HashMap<Long, Edge>();
        final long n = graph.nodeCount();
        for (final Edge e : graph.getEdgeArray()) {
            final int s = e.source().index();
            final int t = e.target().index();
            final Edge twin = first.putIfAbsent(Math.min(s, t) * n + Math.max(s, t), e);
            if (twin != null) {
                twins.put(e, twin);
                graph.hideEdge(e);
            }
        }
        return twins;
    }

    /**
     * Turns round the edges that a breadth-first walk from root, along edges of either direction,
     * first meets at their target, and returns them.
     */
    private static EdgeList turnAwayFrom(final GraphData graph, final Node root) {
        final EdgeList turned = new EdgeList();
        if (root == null) {
            return turned;
        }
        final boolean[] reached = new boolean[graph.nodeCount()];
        final java.util.ArrayDeque<Node> queue = new java.util.ArrayDeque<Node>();
        reached[root.index()] = true;
        queue.add(root);
        while (!queue.isEmpty()) {
            final Node n = queue.poll();
            for (final Edge e : new EdgeList(n.edges()).toEdgeArray()) {
                final Node other = e.opposite(n);
                if (!reached[other.index()]) {
                    reached[other.index()] = true;
                    queue.add(other);
                    if (e.target() == n) {
                        turned.add(e);
                        BoundsCalculator.reverse(graph.getBends(e));
                        graph.reverseEdge(e);
                    }
                }
            }
        }
        return turned;
    }

    private void layoutTree(final GraphData graph, final Node root) {
        // Verify that the graph is a tree:
        try {
            if (!GraphUtils.isTree(graph)) {
                throw new GraphException("Graph is not a tree");
            }
        } catch (GraphException ge) {
            throw ge;
        }

        final EdgeList removedNonTreeEdges = GraphUtils.collectEdges(graph, root);
        try {
            this.graph = graph;

            structure = new PortInfo(graph, root);
            BoundsCalculator.update(graph, true);

            offsets = graph.createNodeMap();
            // An empty graph skips all passes. offsets is still created, so the dispose at the end
            // always has a map to release.
            if (!graph.isEmpty()) {
                // The order is required. Sorting fixes the child order that buildContours merges
                // from left to right. assignYCoordinates reads the SubtreeOffset of every child,
                // so it must follow buildContours. placeNodes keeps each node's x and only sets y.
                sortChildren();
                buildContours(root);
                assignYCoordinates(structure);
                placeNodes(structure);
            }
        } catch (GraphException ge) {
            throw ge;
        }

        while (!removedNonTreeEdges.isEmpty()) {
            final Edge e = removedNonTreeEdges.pollEdge();
            try {
                Node bsrc = e.source();
                BoundsCalculator.update(graph, e, true);
                graph.restoreEdge(e);
            } catch (GraphException ge) {
                throw ge;
            }
        }
        graph.disposeNodeMap(offsets);
    }

    /**
     * Sorts the children of each node according to the specified child comparator.
     */
    private void sortChildren() {
        if (childComparator == null) {
            return;
        }

        final NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            final Node n = nc.node();
            n.sortOutEdges(childComparator);
            nc.next();
        }
    }

    /**
     * Computes the maximum node widths for each level of the tree.
     */
    private void computeLevelWidths(final double[] widths, final int level, final Node node) {
        // widths needs one entry per depth; the node passed in is at the given level, and the
        // recursion goes as deep as its subtree.
        widths[level] = Math.max(widths[level], graph.getWidth(node));
        for (NodeCursor nc = node.successors(); nc.ok(); nc.next()) {
            computeLevelWidths(widths, level + 1, nc.node());
        }
    }

    /**
     * Assigns the y coordinates of all nodes and adjusts the edge ports and bends.
     */
    private void placeNodes(final PortInfo structure) {
        int i;

        // accumulated, absolute y coordinate
        double aY;

        final CoordinateList[] linesPerLevel = groupByDepth(structure);
        final double[] levelHeights = new double[linesPerLevel.length];

        // determine maximum between nodes of each level
        for (i = 0; i < linesPerLevel.length; i++) {
            final CoordinateList coordinateList = linesPerLevel[i];
            // The extent of a level is the largest node width on it, or 0 if the level is empty.
            double max = 0;
            final CoordinateIterator ci = coordinateList.cursor();
            while (ci.ok()) {
                final Node node = (Node) ci.current();
                max = Math.max(max, graph.getHeight(node));
                try {
                    ci.next();
                } catch (GraphException ge) {
                    throw ge;
                }
            }
            levelHeights[i] = max;
        }

        // Starting at -siblingDistance makes the first level end at its own extent. With
        // siblingDistance 40 and extents 30 and 50, level 0 ends at 30 with centers at 15, and
        // level 1 ends at 30+40+50 = 120 with centers at 95.
        aY = -siblingDistance;
        // place nodes
        for (i = 0; i < linesPerLevel.length; i++) {
            final CoordinateList coordinateList = linesPerLevel[i];
            aY += siblingDistance + levelHeights[i];
            final CoordinateIterator ci = coordinateList.cursor();
            while (ci.ok()) {
                final Node node = (Node) ci.current();
                try {
                    // y places the node in its level band by verticalAlignment; the x set from the
                    // subtree offsets is kept.
                    graph.setCenterXY(node, graph.getCenterX(node), aY - levelHeights[i]
                        + graph.getHeight(node) / 2 + (levelHeights[i] - graph.getHeight(node)) * verticalAlignment);
                    ci.next();
                } catch (GraphException ge) {
                    throw ge;
                }
            }
        }

        // let the edges start and end at the centers of the node borders
        if (childPlacement == TreeLayouter3.ALIGN_BORDER_CENTER) {
            for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final BoundingBox srcNodeBox = graph.getLayout(e.source());
                // The edge leaves at the bottom border center and enters at the top border center;
                // both offsets are relative to the node center.
                graph.setSourcePoint(e, new Point(0, srcNodeBox.getHeight() / 2));
                final BoundingBox trgNodeBox = graph.getLayout(e.target());
                try {
                    graph.setTargetPoint(e, new Point(0, -trgNodeBox.getHeight() / 2));
                } catch (GraphException ge) {
                    throw ge;
                }
            }
        }

        // distribute the outgoing edges along the parent's border
        else if (childPlacement == TreeLayouter3.ALIGN_BORDER_DISTRIBUTED) {
            for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                try {
                    // Leaves are skipped, which also keeps a zero childCount out of the division.
                    if (n.outDegree() > 0) {
                        // Each edge gets an equal share of the node's width value. For a width
                        // of 60 and 3 children, stretch is 20 and the offsets are -20, 0 and 20.
                        final double stretch = graph.getWidth(n) / n.outDegree();

                        // starting position of first edge
                        double offset = -graph.getWidth(n) / 2 + stretch / 2;

                        // iterate the edges and distribute them evenly
                        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), offset += stretch) {
                            graph.setSourcePoint(e, new Point(offset, graph.getHeight(n) / 2));
                            graph.setTargetPoint(e, new Point(0, -graph.getHeight(e.target()) / 2));
                        } // for edges
                    } // if
                } catch (GraphException ge) {
                    throw ge;
                }
            } // for nodes
        }

        if (nodeAlignment == TreeLayouter3.ALIGN_BORDER_CENTER) // add bends between the levels
        {
            double aX;

            // aX tracks the bottom of level i, and adding siblingDistance gives the top of level
            // i+1. Bends lie siblingDistance / 2.5 above that top: with extent 30 and
            // siblingDistance 40, at 70 - 16 = 54.
            aX = levelHeights[0];

            i = 0;
            // The last level is skipped, so every level visited has a following level whose extent
            // is read.
            for (final int linesPerLevelLen = linesPerLevel.length - 1; i < linesPerLevelLen; i++) {
                final CoordinateList coordinateList = linesPerLevel[i];
                aX += siblingDistance;

                final CoordinateIterator ci = coordinateList.cursor();
                while (ci.ok()) {
                    final Node n = (Node) ci.current();
                    // Only nodes with several children get bends. Each edge gets two bends at the
                    // same height, one at the source x and one at the target x, joined by a
                    // horizontal run.
                    if (n.outDegree() > 1) {
                        for (final EdgeCursor ec = n.outEdges((Edge) null); ec.ok(); ec.next()) {
                            final com.syvoto.layout.core.BendList bends = graph.getBends(ec.edge());

                            try {
                                bends.addPoint(graph.getSourcePosition(ec.edge()).getX(), aX - siblingDistance / 2.5);
                                bends.addPoint(graph.getTargetPosition(ec.edge()).getX(), aX - siblingDistance / 2.5);
                            } catch (GraphException ge) {
                                throw ge;
                            }
                        } // for edges
                    } // if node.outDegree()...
                    ci.next();
                } // for nodes

                aX += levelHeights[i + 1];
            } // for i in linesPerLevel
        } // if add bends
    }

    /**
     * Groups the nodes of the tree by their depths.
     * <p>
     * Grouping is done such that node depths are used as indices into
     * the returned array and such that corresponding entries are the
     * coordinate list containing the nodes with that depth.
     * </p>
     */
    private CoordinateList[] groupByDepth(final PortInfo structure) {
        int index;
        DataMap map;

        // depthCount must cover every depth reached below; otherwise groups[index + 1] is out of
        // range.
        final CoordinateList[] groups = new CoordinateList[structure.getDepth()];
        for (index = 0; index < groups.length; index++) {
            groups[index] = new CoordinateList();
        }

        map = LabelMapFactory.newNodeMap();

        //Start at root
        final Node root = structure.getRoot();
        index = 0;
        map.setInt(root, index);
        groups[index].addLast(root);

        // The stack gives depth-first order, so nodes within a group are not in left-to-right
        // order; callers only use group membership.
        final CoordinateList list = new CoordinateList();
        list.push(root);
        while (!list.isEmpty()) {
            final Node parent = (Node) list.pop();

            index = map.asInt(parent);
            for (NodeCursor nc = parent.successors(); nc.ok(); nc.next()) {
                final Node child = nc.node();
                map.setInt(child, index + 1);
                groups[index + 1].addLast(child);
                list.push(child);
            }
        }

        return groups;
    }

    /**
     * Assigns the x coordinates from the subtree offsets, starting at the root.
     */
    public void assignYCoordinates(final PortInfo structure) {

        final CoordinateList path = new CoordinateList();
        final Node root = structure.getRoot();
        try {
            if (root != null) {
                path.push(root);
                // The root gets x = 0. Each node is popped before its children are pushed, so the
                // parent's x is always set before a child reads it.
                graph.setLocation(root, 0, graph.getY(root));
            }
        } catch (GraphException ge) {
            throw ge;
        }

        while (!path.isEmpty()) {
            final Node next = (Node) path.pop();

            for (NodeCursor nc = next.successors(); nc.ok(); nc.next()) {
                final Node child = nc.node();
                // Every non-root node must have an entry in offsets, which buildContours provides;
                // a missing entry fails on so.offset.
                final SubtreeOffset so = (SubtreeOffset) offsets.getObject(child);
                graph.setCenterXY(child, graph.getCenterX(next) + so.offset, graph.getCenterY(child));
                path.push(child);
            } // for
        } // while
    }

    /**
     * Builds the left and right contours of all subtrees bottom-up and computes the
     * x-offset of each subtree relative to its parent.
     */
    private void buildContours(final Node root) {
        // This is an iterative post-order. A node stays on the stack while its children are pushed
        // above it, and it is finished on its second visit, after all of its subtrees have
        // offsets.
        final CoordinateList path = new CoordinateList();
        try {
            if (root != null) {
                path.add(root);
            }
        } catch (GraphException ge) {
            throw ge;
        }

        final DataMap nodeMap = LabelMapFactory.newNodeMap();
        boolean allDone = path.isEmpty();
        while (!allDone) {
            final Node current = (Node) path.first();

            try {
                // Phase 1
                if (!nodeMap.asBoolean(current)) { // enter this node
                    for (NodeCursor nc = current.successors(); nc.ok(); nc.next()) {
                        final Node child = nc.node();
                        path.push(child);
                    }

                    nodeMap.setBool(current, true);
                    // Skipping the allDone update is fine here, because current is still on the
                    // stack.
                    continue;
                }

                // Phase 2
                path.pop();
                if (structure.isLeaf(current)) {
                    // leaf: the contours consist of the node alone
                    offsets.set(current, new SubtreeOffset(this, current));
                    allDone = path.isEmpty();
                    continue;
                }

                final NodeStack children = new NodeStack(current.successors());
                final SubtreeOffset initialOffset;
                SubtreeOffset currentOffset;
                SubtreeOffset adjacence;
                // get initial offset: use "leftmost" element
                initialOffset = (SubtreeOffset) offsets.getObject(children.firstNode());

                // The merged contours start as the first child's own lists, not copies, so later
                // appends and first-segment shifts also change the first child's contours. All
                // sibling offsets are first measured from the first child.
                currentOffset = new SubtreeOffset(this, initialOffset.leftContour, initialOffset.rightContour, 0);
                // do only one merge for a single node
                if (children.size() == 1) {
                    currentOffset.leftContour.addFirst(new ContourSegment(graph.getWidth(current) / 2, 0));
                    currentOffset.rightContour.addFirst(new ContourSegment(graph.getWidth(current) / 2, 0));
                    offsets.set(current, currentOffset);
                    allDone = path.isEmpty();
                    continue;
                }

                final Node firstChild = children.firstNode();
                adjacence = (SubtreeOffset) offsets.getObject(firstChild);
                NodeCursor iter;
                // merge child subtrees (n-1 merges)
                for (iter = children.cursor(); iter.ok(); iter.next()) {
                    final Node child = iter.node();

                    // skip first child, is already merged at this point
                    if (child.equals(children.firstNode())) {
                        continue;
                    }

                    adjacence = (SubtreeOffset) offsets.getObject(child);
                    final CoordinateIterator ci1 = currentOffset.rightContour.cursor();
                    final CoordinateIterator ci2 = adjacence.leftContour.cursor();

                    // working values: current (right) - adjacence (left)
                    double minimalDistance = Integer.MAX_VALUE;
                    double rightOffset = 0;
                    double leftOffset = 0;

                    // smallest gap on the levels both contours have
                    while (ci1.ok() && ci2.ok()) {
                        final ContourSegment rightContourSegment = (ContourSegment) ci1.current();
                        ci1.next();
                        final ContourSegment leftContourSegment = (ContourSegment) ci2.current();
                        ci2.next();

                        // Segment offsets are relative to the level above. The running sums give x
                        // per level: relative to the first child for the right contour, and
                        // relative to the new subtree's root for the left contour.
                        rightOffset += rightContourSegment.offset;
                        leftOffset += leftContourSegment.offset;
                        // The gap is the distance between centers minus both half widths.
                        minimalDistance = Math.min(minimalDistance, leftOffset - rightOffset - rightContourSegment.halfWidth - leftContourSegment.halfWidth);
                    } // while

                    // For example, two leaves with halfWidth 10 at 0 give minimalDistance -20.
                    // With levelDistance 20 the offset is 40, so the centers end up 40 apart with
                    // a gap of 20.
                    adjacence.offset = levelDistance - minimalDistance;
                    // This moves leftOffset into the first child's frame.
                    leftOffset += adjacence.offset;

                    ContourSegment cohS = (ContourSegment) adjacence.rightContour.first();
                    // This must happen before the sumWidths call below, so the sum includes the
                    // new subtree's position.
                    cohS.offset = adjacence.offset;

                    // align contours to each other
                    if (ci1.ok() && !ci2.ok()) {
                        // extend the right contour of the new subtree by the rest of the current right contour
                        rightOffset -= sumWidths(adjacence.rightContour);
                        while (ci1.ok()) {
                            final ContourSegment ls = (ContourSegment) ci1.current();
                            ci1.next();
                            adjacence.rightContour.addLast(new ContourSegment(ls.halfWidth, ls.offset + rightOffset));
                            rightOffset = 0;
                        } // while

                    } else if (!ci1.ok() && ci2.ok()) {
                        // extend the current left contour by the rest of the left contour of the new subtree
                        leftOffset -= sumWidths(currentOffset.leftContour);
                        while (ci2.ok()) {
                            final ContourSegment ls = (ContourSegment) ci2.current();
                            ci2.next();
                            currentOffset.leftContour.addLast(new ContourSegment(ls.halfWidth, ls.offset + leftOffset));
                            // Only the first appended segment needs this conversion.
                            leftOffset = 0;
                        } // while
                    }
                    // the merged subtrees take the right contour of the new subtree
                    currentOffset.rightContour = adjacence.rightContour;
                    offsets.set(current, currentOffset);

                } // for

                // shift the children so that they are placed below this node by parentAlignment
                final double ofs = -adjacence.offset * parentAlignment;
                for (iter = children.cursor(); iter.ok(); iter.next()) {
                    final Node child = iter.node();
                    final SubtreeOffset offs = (SubtreeOffset) offsets.getObject(child);

                    offs.offset += ofs;
                    // The first segments of both contours get the same shift, so the parent's
                    // shared contours (first child's left, last child's right) start at the
                    // children's positions relative to the parent.
                    ContourSegment cohS = (ContourSegment) offs.rightContour.first();
                    cohS.offset += ofs;
                    cohS = (ContourSegment) offs.leftContour.first();
                    try {
                        cohS.offset += ofs;
                    } catch (GraphException ge) {
                        throw ge;
                    }
                } // for

                // The parent's own segment comes first with offset 0; the segments below it then
                // hold positions relative to the parent.
                currentOffset.leftContour.addFirst(new ContourSegment(graph.getWidth(current) / 2, 0));
                currentOffset.rightContour.addFirst(new ContourSegment(graph.getWidth(current) / 2, 0));
            } catch (GraphException ge) {
                throw ge;
            }
            allDone = path.isEmpty();
        } // while
    }

    /**
     * This adds the segment offsets rather than widths, giving the x of the deepest segment
     * relative to the list start, or 0 for an empty list.
     */
    private double sumWidths(final CoordinateList segments) {
        double sum = 0.0;

        for (final CoordinateIterator ci = segments.cursor(); ci.ok();) {
            final ContourSegment segment = (ContourSegment) ci.current();
            sum += segment.offset;
            ci.next();
        }

        return sum;
    }

    /**
     * Holds the offset of a subtree relative to its parent and the contours of the subtree.
     */
    static class SubtreeOffset {
        /**
         * This is the x of the subtree root relative to its parent after centering; before
         * centering it is relative to the first sibling.
         */
        double offset;
        CoordinateList rightContour;
        CoordinateList leftContour;
        private final TreeLayouter3 owner;

        SubtreeOffset(final TreeLayouter3 owner) {
            this(owner, new CoordinateList(), new CoordinateList(), 0);
        }

        SubtreeOffset(final TreeLayouter3 owner, final CoordinateList lContour, final CoordinateList rContour, final double offset) {
            this.owner = owner;
            this.leftContour = lContour;
            this.rightContour = rContour;
            this.offset = offset;
        }

        /**
         * A leaf's contours hold one segment each: half the node's height value, with offset 0.
         */
        SubtreeOffset(final TreeLayouter3 owner, final Node node) {
            this(owner);

            leftContour.addFirst(new ContourSegment(this.owner.graph.getWidth(node) / 2, 0));
            rightContour.addFirst(new ContourSegment(this.owner.graph.getWidth(node) / 2, 0));
        }

        @Override
        public String toString() {
            return "offset=" + offset;
        }
    }

    /**
     * Determines the segment of a subtree within a contour.
     */
    static class ContourSegment {
        /**
         * Instantiates a new instance of ContourSegment.
         *
         * @param hw     half the extent of the node
         * @param offset the offset relative to the preceding segment
         */
        ContourSegment(final double hw, final double offset) {
            this.halfWidth = hw;
            this.offset = offset;
        }

        @Override
        public String toString() {
            return "{offset:" + offset + " hw:" + halfWidth + "}";
        }

        /**
         * Offset relative to the preceding segment.
         */
        double offset;

        /**
         * Half the extent of the node of this segment.
         */
        double halfWidth;
    }
}
