/*
 * Shortens the edges of a tree-like layout. It pulls each non-root node, together with the nodes
 * GraphHelper collects for it, toward the other end of its first incoming edge, and keeps only
 * moves that create no new overlap among nodes, label boxes and edge segments. doLayoutCore
 * computes three per-node keys and sorts all nodes by them. It then builds a LayoutItem for every
 * node, label box, edge and additional edge segment, and records the pairs that already overlap in
 * seenPairs. For each node in sorted order, placeEdgeLabels halves the remaining distance step by
 * step; collectCandidates narrows the items to the swept area, and isFreeEdge and overlapsAny test
 * each trial position through BoxIntersection and an OverlapCollector. The fields graph and
 * seenPairs and the three data providers are set at the start of doLayoutCore and shared by all
 * helpers and nested classes, so the helpers only work inside that call.
 */
package com.syvoto.circular;

import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.Bend;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GraphHelper;
import com.syvoto.geom.GraphTools;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.TypedKey2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.BoxIntersection;
import com.syvoto.geom.Point;
import com.syvoto.geom.RectItem;
import com.syvoto.geom.TypedKey;

import java.util.Comparator;
import java.util.HashMap;

///
/// Layout stage that pulls each subtree towards its parent along the connecting edge
/// as far as this creates no overlaps between nodes, labels and edges.
///
public class OverlapRemover extends AbstractLayoutStage {
    ///
    /// Data provider key for the node shape: 1 marks a node that is treated as a circle,
    /// 0 a node that is treated by its rectangular bounds.
    ///
    public static final TypedKey<Integer> NODE_SHAPE_KEY = new TypedKey<>(OverlapRemover.class, "NodeShapeDpKey");
    ///
    /// Data provider key for the label boxes of a node, relative to the node center.
    ///
    public static final TypedKey<CoordinateList> NODE_TO_LABEL_BOXES_KEY = new TypedKey<>(OverlapRemover.class, "NodeToLabelBoxesDpKey");
    ///
    /// Data provider key for the additional segments of an edge.
    ///
    public static final TypedKey2<CoordinateList> EDGE_TO_MULTI_EDGES_KEY = new TypedKey2<>(OverlapRemover.class, "EdgeToMultiEdgesDpKey");

    ///
    /// Node shape value for nodes that are treated by their rectangular bounds.
    /// 
    public static final byte MODE_FREE = 0;
    ///
    /// Node shape value for nodes that are treated as circles.
    /// 
    public static final byte MODE_FIXED = 1;
    private static final double MIN_CLEARANCE = 10.0;
    ///
    /// Minimum difference of two subtree sizes to order the nodes by them.
    /// 
    private static final double OVERLAP_THRESHOLD = 100.0;
    ///
    /// Minimum length of an edge and of its additional segments.
    /// 
    private int minSpacing = 10;
    ///
    /// Clearance kept around moved nodes.
    /// 
    private int labelDistance = 10;
    ///
    /// Additional clearance between nodes and edges.
    /// 
    private int margin = 1;
    /**
     * Graph being laid out; set at the start of doLayoutCore and read by the helpers and by
     * AngleComparator through its owner, so none of them works before that call.
     */
    private GraphData graph;
    ///
    /// Pairs that overlapped in the initial layout; those are not reported again.
    /// 
    private HashMap seenPairs;
    ///
    /// Provides the node shape values.
    ///
    private EdgeMap2 sideData;
    ///
    /// Provides the label boxes of each node.
    ///
    private EdgeMap2 labelBoxes;
    ///
    /// Provides the additional segments of each edge.
    ///
    private EdgeMap2 multiEdgeData;
    /**
     * Slot of the two-element array from collectCandidates that holds the items of the moving
     * nodes; overlapsAny reads the same slot to rebuild their shapes at each trial position.
     */
    private byte FIXED_INDEX = 0;
    /**
     * Slot of that array that holds every item touching the swept box, whether it moves or not.
     */
    private byte ALL_INDEX = 1;
    /**
     * Kind codes of a LayoutItem; isNode, isEdge and isLabel compare against these three values,
     * and the first LayoutItem constructor keeps bounds only when the kind is not the edge kind.
     */
    private static final byte KIND_NODE_DEFAULT = 0;
    private static final byte KIND_EDGE_DEFAULT = 1;
    private static final byte KIND_LABEL_DEFAULT = 2;

    public int getMinSpacing() {
        return minSpacing;
    }

    /**
     * No range check here; isFreeEdge rejects a trial move that leaves the edge or any additional
     * segment shorter than this, so a value of zero or below lets every length pass.
     */
    public void setMinSpacing(int value) {
        minSpacing = value;
    }

    public int getLabelDistance() {
        return labelDistance;
    }

    /**
     * doLayoutCore raises the value to at least 1 when it starts, so a stored 0 acts as 1; it pads
     * moving nodes in collectCandidates and overlapsAny and is the separation that overlapsNodes
     * tests.
     */
    public void setLabelDistance(int value) {
        labelDistance = value;
    }

    ///
    /// Returns the label boxes of the given node, relative to its center,
    /// or <code>null</code> if no data provider was specified.
    /// 
    private CoordinateList labelBoxesOf(Node node) {
        // Without a label data provider no label items are created; callers treat null as having
        // no label boxes.
        if (labelBoxes == null) {
            return null;
        }
        return (CoordinateList) labelBoxes.getObject(node);
    }

    ///
    /// Returns the additional segments of the given edge,
    /// or <code>null</code> if no data provider was specified.
    /// 
    private CoordinateList multiEdgesOf(Edge edge) {
        // Without this provider edges have only their main segment; callers treat null as having
        // no additional segments.
        if (multiEdgeData == null) {
            return null;
        }
        return (CoordinateList) multiEdgeData.getObject(edge);
    }

    ///
    /// Determines whether the given node is treated by its rectangular bounds.
    /// 
    private boolean isUnconstrained(Node node) {
        // A missing shape provider makes every node rectangular; a value other than 0 or 1
        // satisfies neither this test nor isFixed.
        return sideData == null || sideData.asInt(node) == 0;
    }

    ///
    /// Determines whether the given node is treated as a circle.
    /// 
    private boolean isFixed(Node node) {
        // With no provider no node is a circle, so isFixed and isUnconstrained never both hold for
        // the same node.
        return sideData != null && sideData.asInt(node) == 1;
    }

    @Override
    public void doLayoutCore(GraphData graphStructure) {
        final int flag = Flags.level;
        // A fresh map for each run; the collecting OverlapCollector created in collectItems clears
        // it again before recording the initial overlaps.
        seenPairs = new HashMap<>();
        graph = graphStructure; // remember graph for use by helper methods
        // Each provider may be null; labelBoxesOf, multiEdgesOf, isFixed and isUnconstrained check
        // for that before reading.
        sideData = graphStructure.getDataProvider(NODE_SHAPE_KEY);
        labelBoxes = graphStructure.getDataProvider(NODE_TO_LABEL_BOXES_KEY);
        multiEdgeData = graphStructure.getDataProvider(EDGE_TO_MULTI_EDGES_KEY);
        // Clamps both values to at least 1: a setting of -5 or 0 becomes 1, so moving nodes always
        // keep some padding and the margin always widens node-edge tests.
        labelDistance = Math.max(1, labelDistance);
        margin = Math.max(1, margin);
        // The root is never moved; every other node is pulled in relative to it.
        Node orientationRoot = findRoot();
        EdgeList rootEdges = GraphHelper.edgesOf(graphStructure, orientationRoot);
        // Refreshes the bounds of the edges at the root before any position is read.
        for (EdgeCursor c = rootEdges.cursor(); c.ok();) {
            Edge edge = c.edge();
            BoundsCalculator.update(graphStructure, edge, true);
            c.next();
            if (flag != 0) break;
        }
        
        // All nodes, sorted below to fix the order in which their groups are pulled in; groups
        // moved earlier act as obstacles for later ones.
        NodeStack orientationStack = new NodeStack(graphStructure.nodes());
        DataMap nodeToAngle = graphStructure.createNodeMap();
        // Three per-node keys feed NodeOrderComparator: values from GraphTools.applyPositions,
        // summed subtree areas from updateLabel and round numbers from assignLabelSlots.
        applyPositions(orientationRoot, nodeToAngle);
        DataMap nodeToWidth = graphStructure.createNodeMap();
        updateLabel(orientationRoot, nodeToWidth);
        DataMap nodeLabelIndex = graphStructure.createNodeMap();
        assignLabelSlots(nodeLabelIndex);
        orientationStack.sort(new NodeOrderComparator(nodeToAngle, nodeToWidth, nodeLabelIndex));
        // Items are built after sorting but before any move, so the overlaps recorded in seenPairs
        // are those of the starting layout and stay tolerated later.
        CoordinateList allItems = collectItems();
        DataMap slotAssignments = graphStructure.createNodeMap();
        for (NodeCursor c = orientationStack.cursor(); c.ok();) {
            Node node = c.node();
            // Every other node is pulled along its first incoming edge, which placeEdgeLabels
            // dereferences, so each non-root node needs an incoming edge.
            if (node != orientationRoot) {
                placeEdgeLabels(firstEdgeOf(node), slotAssignments, allItems);
            }
            
            c.next();
            if (flag != 0) break;
        }
        
        // After all moves the edges at the root lose their bends and get fresh bounds for their
        // new end points.
        for (EdgeCursor c = rootEdges.cursor(); c.ok();) {
            Edge edge = c.edge();
            // Remove bends and update edge bounds.
            graphStructure.getBends(edge).clear();
            BoundsCalculator.update(graphStructure, edge, true);
            c.next();
            if (flag != 0) return;
        }
        
        // Releases the four node maps created above; slotAssignments served placeEdgeLabels as its
        // store of saved centers.
        graphStructure.disposeNodeMap(slotAssignments);
        graphStructure.disposeNodeMap(nodeLabelIndex);
        graphStructure.disposeNodeMap(nodeToAngle);
        graphStructure.disposeNodeMap(nodeToWidth);
    }

    ///
    /// For each node with a degree above four, numbers the targets of its edges in rounds:
    /// every other remaining target, in angular order, gets the current round number.
    ///
    private void assignLabelSlots(DataMap nodeLabelIndex) {
        final int flag = Flags.level;
        for (NodeCursor c = graph.nodes(); c.ok();) {
            Node node = c.node();
            {
                // Only nodes with more than four edges number their targets; the others get no
                // round number here.
                if (node.degree() > 4) {
                    Point center = graph.getCenter(node);
                    // The degree is above four here, so the test always holds and the reference
                    // point is the source of the node's first edge. If that edge leaves the node,
                    // the source is the node itself and atan2(0, 0) gives a start angle of 0;
                    // otherwise the sweep starts toward the other end.
                    Point other = node.degree() > 0 ? graph.getCenter(node.edges().edge().source()) : null;
                    double angle = other == null ? Math.PI : angleBetween(center, other);
                    // AngleComparator ranks the edges by the direction of their targets, measured
                    // from the start angle over one full turn, larger shifted angle first.
                    Comparator cmp = new AngleComparator(this, center, angle);
                    // Only out-edges are ranked; the round numbers go to their target nodes.
                    EdgeList edges = new EdgeList(node.outEdges((Edge) null));
                    edges.sort(cmp);
                    NodeStack orderedByAngle = new NodeStack();
                    for (EdgeCursor ec = edges.cursor(); ec.ok();) {
                        Edge e = ec.edge();
                        orderedByAngle.add(e.target());
                        ec.next();
                        if (flag != 0) return;
                    }
                    
                    // Each round gives its number to the entries visited while pick is true, which
                    // flips on every visited entry, and removes them; rounds go on until no entry
                    // is left.
                    nextRound: for (int round = 1; !orderedByAngle.isEmpty(); ++round) {
                        boolean pick = true;
                        for (NodeCursor ec = orderedByAngle.cursor(); ec.ok();) {
                            if (pick) {
                                { nodeLabelIndex.setInt(ec.node(), round); orderedByAngle.removeAt(ec); }
                            }
                            pick = !pick;
                            ec.next();
                            if (flag != 0) break nextRound;
                        }
                        
                        if (flag != 0) break nextRound;
                    }
                    
                }
            }
            c.next();
            if (flag != 0) return;
         
        }
    }

    ///
    /// Returns the angle of the direction from c to p0, as given by Math.atan2.
    /// 
    private static double angleBetween(Point c, Point p0) {
        // The result lies in (-π, π]; for c = (0, 0) and p0 = (0, 1) it is π/2, and two equal
        // points give 0.
        double dx = p0.x - c.x;
        return Math.atan2(p0.y - c.y, dx);
    }

    private Point centerOf(Bend line) {
        // The halfway point serves placeEdgeLabels both as the next trial position and as the new
        // end of the shortened segment.
        return Point.midpoint(line.getStart(), line.getEnd());
    }

    ///
    /// Moves the nodes that belong to the target of the edge towards the source point in halving steps,
    /// undoing each step that creates overlaps.
    ///
    private void placeEdgeLabels(Edge edge, DataMap nodeLabelDelta, CoordinateList allItems) {
        final int flag = Flags.level;
        Node node = edge.target();
        // Flags indexed by node index mark the moving group, so collectCandidates can test
        // membership with one array read.
        boolean[] nodesAround = new boolean[graph.nodeCount()];
        // The target plus the nodes GraphHelper.collectNodes adds move together as one rigid
        // group.
        NodeStack labels = labelsOf(node);
        {
            for (NodeCursor c = labels.cursor(); c.ok();) {
                Node n = c.node();
                nodesAround[n.index()] = true;
                c.next();
                if (flag != 0) break;
            }
        }
        
        // The segment runs from the target end, where the group sits, toward the source end; its
        // start tracks the group's current offset and its end the farthest point still allowed.
        Bend edgeBounding = new Bend(graph.getTargetPosition(edge), graph.getSourcePosition(edge));
        // Candidates are gathered once for the box swept over the whole segment, so every later
        // trial position lies inside that box and items outside it cannot be hit.
        CoordinateList[] lists = collectCandidates(nodesAround, boundsOf(edgeBounding, labels, labelDistance), allItems);
        // Search by halving: with length 80 the group first tries a 40-unit move; if that is free
        // it keeps it and next tries 20 of the remaining 40, otherwise it moves back and tries 20
        // from where it was. Each pass halves the length either way, so 80 takes three passes (40,
        // 20, 10) before the loop stops.
        while (edgeBounding.length() > 10.0) {
            // Saves the centers before the trial so that a rejected step can be undone exactly.
            storeCenters(labels.cursor(), nodeLabelDelta);
            Point oldCenter = edgeBounding.getStart();
            Point newCenter = centerOf(edgeBounding);
            // Translates the whole group by half the segment, toward the source end.
            BoundsCalculator.translate(graph, labels.cursor(), newCenter.getX() - oldCenter.getX(), newCenter.getY() - oldCenter.getY());
            step: {
                // Accepted: the new start is the midpoint, which is where the group now sits.
                if (isFreeEdge(edge, lists)) {
                    edgeBounding = new Bend(centerOf(edgeBounding), edgeBounding.getEnd());
                    if (flag == 0) break step;
                }
                // Rejected: the next try covers only the first half, and the group returns to the
                // saved centers.
                edgeBounding = new Bend(edgeBounding.getStart(), centerOf(edgeBounding));
                restoreCenters(labels.cursor(), nodeLabelDelta);
            }
            if (flag != 0) break;
        }
        
    }

    ///
    /// Updates the items near the moving nodes and returns two lists: the items that belong to the
    /// moving nodes and all items that touch the given box.
    ///
    private CoordinateList[] collectCandidates(boolean[] nodesAround, Bounds2 boundsBox, CoordinateList allItems) {
        final int flag = Flags.level;
        // Two fresh lists per call; every item of the moving list is also in the full list.
        CoordinateList[] lists = new CoordinateList[2];
        {
            lists[FIXED_INDEX] = new CoordinateList();
            lists[ALL_INDEX] = new CoordinateList();
        }
        
        // Walks every item, refreshes the shapes of those tied to moving nodes, and filters all
        // items by the swept box.
        for (CoordinateIterator i = allItems.cursor(); i.ok();) {
            LayoutItem item = (LayoutItem)i.current();
            kind: {
                if (item.isNode()) {
                    Node node = (Node)item.getItem();
                    boolean isNeighbour = nodesAround[node.index()];
                    nodeCase: {
                        // Moving node: its shape becomes the node bounds padded by labelDistance
                        // on each side, so the clearance is part of every box and node test, while
                        // bounds keeps the unpadded box that conflictsWithLabel uses.
                        if (isNeighbour) {
                            Bounds2 nodeBounds = graph.getBounds(node);
                            Bounds2 labelBounds = expand(nodeBounds, labelDistance);
                            item.setShape(labelBounds);
                            item.setBounds(nodeBounds);
                            item.setMoved(isNeighbour);
                            if (Bounds2.intersects(labelBounds, boundsBox)) {
                                lists[FIXED_INDEX].add(item);
                                lists[ALL_INDEX].add(item);
                            }
                            if (flag == 0) break nodeCase;
                        }
                        
                        // Node that moved for an earlier group: its shape returns to the plain
                        // current bounds and its moved flag is cleared, so it now counts as a
                        // fixed obstacle.
                        if (item.isMoved()) {
                            Bounds2 nodeBounds = graph.getBounds(node);
                            item.setShape(nodeBounds);
                            item.setBounds(nodeBounds);
                            item.setMoved(false);
                            if (Bounds2.intersects(nodeBounds, boundsBox)) {
                                lists[ALL_INDEX].add(item);
                            }
                            if (flag == 0) break nodeCase;
                        }
                        
                        // Node that neither moves nor moved before: its stored shape still matches
                        // its position.
                        if (Bounds2.intersects(item.rect(), boundsBox)) {
                            lists[ALL_INDEX].add(item);
                        }
                    }
                    if (flag == 0) break kind;
                }
                
                if (item.isLabel()) {
                    Node node = (Node)item.getItem();
                    boolean isNeighbour = nodesAround[node.index()];
                    labelCase: {
                        // Labels of moving nodes, or labels that moved before, are rebuilt from
                        // their relative box and the node's getX and getY; only labels of the
                        // moving group join the moving list.
                        if (isNeighbour || item.isMoved()) {
                            Bounds2 labelBounds = item.getBounds();
                            // Turn to global coordinates.
                            Bounds2 labelShape = new Bounds2(graph.getX(node) + labelBounds.getX(), graph.getY(node) + labelBounds.getY(), labelBounds.getWidth(), labelBounds.getHeight());
                            item.setShape(labelShape);
                            item.setMoved(isNeighbour);
                            if (Bounds2.intersects(labelShape, boundsBox)) {
                                if (isNeighbour) {
                                    lists[FIXED_INDEX].add(item);
                                }
                                lists[ALL_INDEX].add(item);
                            }
                            if (flag == 0) break labelCase;
                        }
                        
                        if (Bounds2.intersects(item.rect(), boundsBox)) {
                            lists[ALL_INDEX].add(item);
                        }
                    }
                    if (flag == 0) break kind;
                }
                
                // Any item that is neither node nor label is an edge item; it moves when either
                // end node belongs to the group.
                Edge edge = (Edge)item.getItem();
                boolean isNeighbour = nodesAround[edge.source().index()] || nodesAround[edge.target().index()];
                if (isNeighbour || item.isMoved()) {
                    // Additional segments recompute their points from the current node centers,
                    // the main segment from the current end positions.
                    Bend segment = item.hasOffset() ? item.getOffset().toSegment(graph) : edgeSegment(edge);
                    item.setShape(segment);
                    item.setMoved(isNeighbour);
                    if (Bounds2.intersects(segment.rect(), boundsBox)) {
                        if (isNeighbour) {
                            lists[FIXED_INDEX].add(item);
                        }
                        lists[ALL_INDEX].add(item);
                    }
                    if (flag == 0) break kind;
                }
                
                if (Bounds2.intersects(item.rect(), boundsBox)) {
                    lists[ALL_INDEX].add(item);
                }
            }
            i.next();
            if (flag != 0) break;
        }
        
        return lists;
    }

    ///
    /// Calculates the box covered by the given nodes while they are moved along the given line,
    /// enlarged by the padding.
    /// 
    private Bounds2 boundsOf(Bend line, NodeStack labels, double padding) {
        final int flag = Flags.level;
        Point start = line.getStart();
        Point end = line.getEnd();
        // Displacement the group covers along the whole line.
        double dx = end.getX() - start.getX();
        double dy = end.getY() - start.getY();
        double xMin = Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        {
            for (NodeCursor c = labels.cursor(); c.ok();) {
                Node node = c.node();
                BoundingBox bb = graph.getLayout(node);
                // For a positive step the box grows toward larger x by dx, otherwise toward
                // smaller x: a node at x = 0 with width 10 and dx = -30 spans x from -30 to 10.
                // The y range is handled the same way.
                if (dx > 0) {
                    xMin = Math.min(xMin, bb.getX());
                    xMax = Math.max(xMax, bb.getX() + bb.getWidth() + dx);
                    if (flag != 0) {
                        xMin = Math.min(xMin, bb.getX() + dx);
                        xMax = Math.max(xMax, bb.getX() + bb.getWidth());
                    }
                } else {
                    xMin = Math.min(xMin, bb.getX() + dx);
                    xMax = Math.max(xMax, bb.getX() + bb.getWidth());
                }
                if (dy > 0) {
                    yMin = Math.min(yMin, bb.getY());
                    yMax = Math.max(yMax, bb.getY() + bb.getHeight() + dy);
                    if (flag != 0) {
                        yMin = Math.min(yMin, bb.getY() + dy);
                        yMax = Math.max(yMax, bb.getY() + bb.getHeight());
                    }
                } else {
                    yMin = Math.min(yMin, bb.getY() + dy);
                    yMax = Math.max(yMax, bb.getY() + bb.getHeight());
                }
                c.next();
                if (flag != 0) break;
            }
        }
        
        // The padding is added on all four sides, so the width and height each gain twice the
        // padding.
        return new Bounds2(xMin - padding, yMin - padding, xMax - xMin + 2.0 * padding, yMax - yMin + 2.0 * padding);
    }

    ///
    /// Calculates the bounds of the given nodes and their labels, enlarged by the padding;
    /// <c>(0,0,-1,-1)</c> if there are no nodes.
    /// 
    private Bounds2 boundsWithLabels(GraphData g, NodeCursor nodes, double padding) {
        final int flag = Flags.level;
        // A negative width and height mark the empty result.
        if (!nodes.ok()) return new Bounds2(0.0, 0.0, -1.0, -1.0);
        
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        {
            // Consumes the cursor passed in, so a caller needs a fresh cursor for another pass.
            for (NodeCursor c = nodes; c.ok();) {
                Node node = c.node();
                BoundingBox bb = g.getLayout(node);
                minX = Math.min(minX, bb.getX());
                minY = Math.min(minY, bb.getY());
                maxX = Math.max(maxX, bb.getX() + bb.getWidth());
                maxY = Math.max(maxY, bb.getY() + bb.getHeight());
                // Label boxes are relative to the node center, so they are shifted by it before
                // they widen the union.
                CoordinateList label = labelBoxesOf(node);
                if (label != null && !label.isEmpty()) {
                    Point center = graph.getCenter(node);
                    for (CoordinateIterator i = label.cursor(); i.ok();) {
                        Bounds2 lbBox = (Bounds2)i.current();
                        minX = Math.min(minX, center.getX() + lbBox.getX());
                        minY = Math.min(minY, center.getY() + lbBox.getY());
                        maxX = Math.max(maxX, center.getX() + lbBox.getX() + lbBox.getWidth());
                        maxY = Math.max(maxY, center.getY() + lbBox.getY() + lbBox.getHeight());
                        i.next();
                        if (flag != 0) break;
                    }
                    
                    if (flag != 0) break;
                }
                
                c.next();
                if (flag != 0) break;
            }
        }
        
        return new Bounds2(minX - padding, minY - padding, maxX - minX + 2.0 * padding, maxY - minY + 2.0 * padding);
    }

    ///
    /// Stores the current center of the given nodes inside the specified DataMap.
    /// 
    private void storeCenters(NodeCursor nodes, DataMap nodeToPoint) {
        final int flag = Flags.level;
        // Advances the cursor it is given, so each call needs a fresh one, as placeEdgeLabels does
        // with labels.cursor().
        for (NodeCursor c = nodes; c.ok();) {
            Node node = c.node();
            nodeToPoint.set(node, graph.getCenter(node));
            c.next();
            if (flag != 0) break;
        }
        
    }

    ///
    /// Restores the center of the given nodes from the specified DataMap.
    /// 
    private void restoreCenters(NodeCursor nodes, DataMap nodeToPoint) {
        final int flag = Flags.level;
        for (NodeCursor c = nodes; c.ok();) {
            Node node = c.node();
            // Relies on storeCenters having saved every node of the same group beforehand.
            graph.setCenter(node, (Point)nodeToPoint.get(node));
            c.next();
            if (flag != 0) break;
        }
        
    }

    ///
    /// Returns half of the larger dimension of the given node.
    /// 
    private double halfDiagonal(Node node) {
        // Serves as the circle radius for nodes treated as circles: a 40 by 20 node gives 20.
        return Math.max(graph.getWidth(node), graph.getHeight(node)) * 0.5;
    }

    ///
    /// Returns 0 if both end nodes of the edge are contained in the map,
    /// 1 if neither is, and 2 otherwise.
    /// 
    private byte sideOf(Edge edge, DataMap sides) {
        // An entry counts as present when it is non-null; both present gives 0, both absent 1, one
        // of each 2.
        if (sides.get(edge.source()) != null && sides.get(edge.target()) != null) return 0;
        if (sides.get(edge.source()) == null && sides.get(edge.target()) == null) return 1;
        return 2;
    }

    ///
    /// Determines whether the given edge is free: it and its additional segments are long enough
    /// and the moved items do not overlap anything.
    /// 
    private boolean isFreeEdge(Edge edge, CoordinateList[] items) {
        final int flag = Flags.level;
        // Rejects before any overlap test when the main edge is shorter than minSpacing; with
        // minSpacing 10 a length of 9.5 fails and exactly 10 passes.
        if (Point.distance(graph.getSourcePosition(edge), graph.getTargetPosition(edge)) < minSpacing) return false;
        CoordinateList neighbourEdges = multiEdgesOf(edge);
        int conflict;
        check: {
            if (neighbourEdges != null) {
                for (CoordinateIterator i = neighbourEdges.cursor(); i.ok();) {
                    // Each additional segment is rebuilt from the current centers and gets the
                    // same length check.
                    EdgeOffset edgeOffset = (EdgeOffset)i.current();
                    Bend adjacentEdge = edgeOffset.toSegment(graph);
                    double length = adjacentEdge.length();
                    double limit = minSpacing;
                    // conflict is -1 for too short, 0 for exactly the limit and 1 for longer; only
                    // -1 rejects.
                    conflict = length < limit ? -1 : length == limit ? 0 : 1;
                    if (flag != 0) break check;
                    if (conflict < 0) return false;
                    i.next();
                }
                
            }
            
            // The overlap test runs only after every length check has passed; conflict 0 then
            // means no new overlap.
            conflict = overlapsAny(items, edge) ? 1 : 0;
        }
        
        return conflict == 0;
    }

    ///
    /// Returns all points where the border of the rectangle meets the line,
    /// or <code>null</code> if there are none.
    /// 
    private static Point[] candidatePoints(Bounds2 bl, Bend line) {
        final int flag = Flags.level;
        Point rectPos = bl.getLocation();
        // Corners: rectPos is (x, y), p3 is (x, y + h), p1 is (x + w, y + h) and p2 is (x + w, y).
        Point p3 = new Point(rectPos.x, rectPos.y + bl.getHeight());
        Point p1 = new Point(p3.x + bl.getWidth(), p3.y);
        Point p2 = new Point(p1.x, rectPos.y);
        CoordinateList candidates = new CoordinateList();
        Point temp;
        // Sides are tried in a fixed order, the side at x, then x + w, then y, then y + h, so the
        // first entry of the result is the first hit in that order.
        temp = Bend.intersection(new Bend(rectPos, p3), line);
        if (temp != null) {
            candidates.add(temp);
        }
        
        temp = Bend.intersection(new Bend(p2, p1), line);
        if (temp != null) {
            candidates.add(temp);
        }
        
        temp = Bend.intersection(new Bend(rectPos, p2), line);
        if (temp != null) {
            candidates.add(temp);
        }
        
        temp = Bend.intersection(new Bend(p3, p1), line);
        if (temp != null) {
            candidates.add(temp);
        }
        
        // Corners lying on the line are added as well, so a point hit at a corner may appear
        // again.
        if (line.containsPoint(rectPos)) {
            candidates.add(rectPos);
        }
        
        if (line.containsPoint(p2)) {
            candidates.add(p2);
        }
        
        if (line.containsPoint(p3)) {
            candidates.add(p3);
        }
        
        if (line.containsPoint(p1)) {
            candidates.add(p1);
        }
        
        // null signals that the line does not reach the border at all.
        if (candidates.isEmpty()) {
            return null;
        }
        
        Point[] result = new Point[candidates.size()];
        int resultIndex = 0;
        {
            for (CoordinateIterator i = candidates.cursor(); i.ok();) {
                if (flag != 0) {
                    return result;
                }
                result[resultIndex++] = (Point)i.current();
                i.next();
                if (flag != 0) break;
            }
            
        }
        
        return result;
    }

    ///
    /// Calculates the distance between the borders of two rectangles along the line
    /// that connects their centers; 0 if they intersect.
    /// 
    private static double rectDistance(Bounds2 r0, Bounds2 r1) {
        // Overlapping boxes count as distance 0.
        if (Bounds2.intersects(r0, r1)) {
            return 0.0;
        }
        
        // Get connecting line between the center of the two rectangles.
        Point c0 = new Point(r0.getX() + r0.getWidth() * 0.5, r0.getY() + r0.getHeight() * 0.5);
        Point c1 = new Point(r1.getX() + r1.getWidth() * 0.5, r1.getY() + r1.getHeight() * 0.5);
        // The segment between the centers starts inside r0 and ends inside r1, so it crosses each
        // border, and the first crossing found for each is used. For (0, 0, 10, 10) and (20, 0,
        // 10, 10) the centers are (5, 5) and (25, 5), the crossings (10, 5) and (20, 5), and the
        // result is 10.
        Bend l = new Bend(c0, c1);
        // Intersection of the rectangles borders and the connecting line.
        Point[] r0Cross = candidatePoints(r0, l);
        Point[] r1Cross = candidatePoints(r1, l);
        return Point.distance(r0Cross[0], r1Cross[0]);
    }

    ///
    /// Euclidean distance from the given point to the given rectangle; 0 if the point lies inside.
    /// 
    private static double pointDistance(Bounds2 r, Point p) {
        // A point inside has distance 0; outside, the nearest of the four sides decides, which is
        // the perpendicular gap beside a side and the distance to the corner off a corner.
        if (r.contains(p)) {
            return 0.0;
        }
        
        // Create all four edges of the rectangle
        Point rectPos = r.getLocation();
        Point p3 = new Point(rectPos.x, rectPos.y + r.getHeight());
        Point p1 = new Point(p3.x + r.getWidth(), p3.y);
        Point p2 = new Point(p1.x, rectPos.y);
        Bend l0 = new Bend(rectPos, p3);
        Bend l1 = new Bend(p2, p1);
        Bend l2 = new Bend(rectPos, p2);
        Bend l3 = new Bend(p3, p1);
        return Math.min(Math.min(Math.min(pointSegmentDistance(l0, p), pointSegmentDistance(l1, p)), pointSegmentDistance(l2, p)), pointSegmentDistance(l3, p));
    }

    ///
    /// Determines whether the two given node items overlap.
    /// 
    final boolean conflicts(LayoutItem i0, LayoutItem i1) {
        Node node0 = (Node)i0.getItem();
        Node node1 = (Node)i1.getItem();
        Bounds2 b0 = i0.rect();
        Bounds2 b1 = i1.rect();
        // The box test rules out most pairs; the shape tests below only refine a box overlap.
        if (!Bounds2.intersects(b0, b1)) {
            return false;
        } else {
            // Both nodes are rectangular.
            if (isUnconstrained(node0) && isUnconstrained(node1)) {
                // Two rectangles whose boxes overlap do overlap.
                return true;
            }
            
            // Both nodes are circles.
            if (isFixed(node0) && isFixed(node1)) {
                // Circles: each radius is half the larger side of the item's box, and they collide
                // when the centers are closer than the sum; for moving nodes that box includes the
                // labelDistance padding.
                double radius0 = Math.max(b0.getWidth(), b0.getHeight()) * 0.5;
                double radius1 = Math.max(b1.getWidth(), b1.getHeight()) * 0.5;
                return Point.distance(graph.getCenter(node0), graph.getCenter(node1)) - radius0 - radius1 < 0.0;
            }
            
            // One rectangle, one circle.
            LayoutItem free = isUnconstrained(node0) ? i0 : i1;
            LayoutItem fixed = isFixed(node0) ? i0 : i1;
            Bounds2 f = free.rect();
            double width = f.getWidth();
            double height = f.getHeight();
            // The rectangle is replaced by its circumscribed circle, whose radius is half its
            // diagonal: a 6 by 8 box gives 5.
            double radius0 = Math.sqrt(height * height + width * width) * 0.5;
            f = fixed.rect();
            double radius1 = Math.max(f.getWidth(), f.getHeight()) * 0.5;
            return Point.distance(graph.getCenter(node0), graph.getCenter(node1)) - radius1 - radius0 < 0.0;
        }
    }

    ///
    /// Determines whether the given node and line segment collide.
    /// 
    final boolean fitsLabel(Node node, Bend segment) {
        boolean result;
        Bounds2 nodeBox = graph.getBounds(node);
        Bounds2 segmentBox = segment.rect();
        // Without a box overlap the node and the segment cannot collide.
        if (!Bounds2.intersects(nodeBox, segmentBox)) {
            result = false;
        } else {
            double distance = 0.0;
            if (isFixed(node)) {
                // Circle node: the gap is the center-to-segment distance minus half its larger
                // side and minus the margin.
                distance = pointSegmentDistance(segment, graph.getCenter(node)) - halfDiagonal(node) - margin;
                if (Flags.level != 0) {
                    double radius = Point.distance(graph.getCenter(node), graph.getLocation(node));
                    distance = pointSegmentDistance(segment, graph.getCenter(node)) - radius - margin;
                }
                
            } else {
                // Rectangular node: the radius is the distance from center to location, which is
                // half the diagonal when the location is a corner; a 6 by 8 node with margin 1
                // then collides with any segment closer than 6 to its center.
                double radius = Point.distance(graph.getCenter(node), graph.getLocation(node));
                distance = pointSegmentDistance(segment, graph.getCenter(node)) - radius - margin;
            }
            
            // A negative gap means the node and the segment collide.
            result = distance < 0.0;
        }
        
        return result;
    }

    ///
    /// Enlarges the given rectangle by the given margin on each side.
    /// 
    private static Bounds2 expand(Bounds2 rect, double margin) {
        Point p = rect.getLocation();
        // Example: (10, 10, 20, 5) with margin 2 becomes (8, 8, 24, 9).
        return new Bounds2(p.getX() - margin, p.getY() - margin, rect.getWidth() + 2.0 * margin, rect.getHeight() + 2.0 * margin);
    }

    ///
    /// Determines whether the given nodes are separated by more than the label distance.
    /// 
    private boolean overlapsNodes(Node node0, Node node1) {
        if (isFixed(node0) && isFixed(node1)) {
            double distance = Point.distance(graph.getCenter(node0), graph.getCenter(node1));
            // true only when the gap between the circles exceeds labelDistance; a gap exactly
            // equal to it gives false.
            return distance - halfDiagonal(node0) - halfDiagonal(node1) > labelDistance;
        } else if (isUnconstrained(node0) && isUnconstrained(node1)) {
            // Rectangles: one box is widened by labelDistance and must not touch the other.
            Bounds2 expandedBounds = expand(graph.getBounds(node0), labelDistance);
            return !Bounds2.intersects(expandedBounds, graph.getBounds(node1));
        } else {
            Node free = isUnconstrained(node0) ? node0 : node1;
            Node left = isFixed(node0) ? node0 : node1;
            // Mixed: the rectangle is approximated by a circle whose radius is the distance from
            // its center to its location.
            double leftRad = Point.distance(graph.getCenter(free), graph.getLocation(free));
            return Point.distance(graph.getCenter(node0), graph.getCenter(node1)) - leftRad - halfDiagonal(left) > labelDistance;
        }
    }

    ///
    /// Calculates the gap between two given nodes; never negative.
    /// 
    private double gapBetween(Node item0, Node item1) {
        final int flag = Flags.level;
        double gap;
        {
            if (isFixed(item0) && isFixed(item1)) {
                // Two circles: center distance minus both radii.
                gap = Point.distance(graph.getCenter(item0), graph.getCenter(item1)) - halfDiagonal(item0) - halfDiagonal(item1);
                if (flag == 0) return Math.max(0.0, gap);
            }
            
            if (isUnconstrained(item0) && isUnconstrained(item1)) {
                // Two rectangles: border-to-border distance along the center line, from
                // rectDistance.
                gap = rectDistance(graph.getBounds(item0), graph.getBounds(item1));
                if (flag != 0) {
                    Node free = isUnconstrained(item0) ? item0 : item1;
                    Node left = isFixed(item0) ? item0 : item1;
                    gap = pointDistance(graph.getBounds(free), graph.getCenter(left)) - halfDiagonal(left);
                }
                
            } else {
                // Mixed: distance from the circle's center to the rectangle, minus the circle
                // radius.
                Node free = isUnconstrained(item0) ? item0 : item1;
                Node left = isFixed(item0) ? item0 : item1;
                gap = pointDistance(graph.getBounds(free), graph.getCenter(left)) - halfDiagonal(left);
            }
            
        }
        
        // Clamped so that overlapping nodes report 0 rather than a negative gap.
        return Math.max(0.0, gap);
    }

    ///
    /// Calculates the distance between two finite line segments; 0 if they intersect.
    /// 
    private static double segmentDistance(Bend a, Bend b) {
        Point cross = Bend.intersection(a, b);
        if (cross != null) {
            return 0.0;
        }
        
        // No intersection, so check the four point distances.
        double d0 = pointSegmentDistance(a, b.getStart());
        double d1 = pointSegmentDistance(a, b.getEnd());
        double d2 = pointSegmentDistance(b, a.getStart());
        double d3 = pointSegmentDistance(b, a.getEnd());
        return Math.min(Math.min(Math.min(d0, d1), d2), d3);
    }

    ///
    /// Calculates the distance between a rectangle and a line segment; 0 if they intersect.
    /// 
    private static double rectSegmentDistance(Bounds2 bl, Bend line) {
        // A segment that touches or crosses the rectangle gives 0; otherwise the nearest of the
        // four sides decides.
        if (line.intersects(bl)) {
            return 0.0;
        }
        
        // Create all four edges of the rectangle.
        Point rectPos = bl.getLocation();
        Point p3 = new Point(rectPos.x, rectPos.y + bl.getHeight());
        Point p1 = new Point(p3.x + bl.getWidth(), p3.y);
        Point p2 = new Point(p1.x, rectPos.y);
        Bend l0 = new Bend(rectPos, p3);
        Bend l1 = new Bend(p2, p1);
        Bend l2 = new Bend(rectPos, p2);
        Bend l3 = new Bend(p3, p1);
        double d0 = segmentDistance(line, l0);
        double d1 = segmentDistance(line, l1);
        double d2 = segmentDistance(line, l2);
        double d3 = segmentDistance(line, l3);
        return Math.min(Math.min(Math.min(d0, d1), d2), d3);
    }

    ///
    /// Calculates the gap between a node and an edge; never negative.
    /// 
    private double labelGap(Node node, Edge edge) {
        final int flag = Flags.level;
        double distance;
        Bend line = edgeSegment(edge);
        if (isFixed(node)) {
            // Circle node: center-to-segment distance minus the radius.
            distance = pointSegmentDistance(line, graph.getCenter(node)) - halfDiagonal(node);
            if (flag != 0) {
                distance = rectSegmentDistance(graph.getBounds(node), line);
            }
            
        } else {
            // Rectangular node: distance from its box to the segment.
            distance = rectSegmentDistance(graph.getBounds(node), line);
        }
        
        return Math.max(0.0, distance);
    }

    ///
    /// Determines whether the given node item and label item overlap.
    /// 
    final boolean conflictsWithLabel(LayoutItem i0, LayoutItem i1) {
        Node node = (Node)i0.getItem();
        Bounds2 rect = i1.rect();
        // Uses the node's unpadded bounds rather than its padded shape, so the labelDistance
        // padding does not apply to node-label pairs.
        if (!Bounds2.intersects(i0.getBounds(), rect)) {
            return false;
        }
        
        if (isUnconstrained(node)) {
            // Rectangular node whose box meets the label box: overlap.
            return true;
        }
        
        // Compare the circle of the node with the circle around the label.
        double rectradius = Math.sqrt(rect.getHeight() * rect.getHeight() + rect.getWidth() * rect.getWidth()) * 0.5;
        Bounds2 bounds = i0.getBounds();
        double radius = Math.max(bounds.getWidth(), bounds.getHeight()) * 0.5;
        Point center = new Point(rect.getX() + rect.getWidth() * 0.5, rect.getY() + rect.getHeight() * 0.5);
        return Point.distance(graph.getCenter(node), center) - radius - rectradius < 0.0;
    }

    ///
    /// Determines whether exactly one of the two items has been moved.
    ///
    final boolean hasOneFixed(LayoutItem i0, LayoutItem i1) {
        // The whole group moves by one vector, so pairs inside it keep their relation and pairs
        // outside it do not change; only mixed pairs can form new overlaps.
        return (i0.isMoved() ? 1 : 0) + (i1.isMoved() ? 1 : 0) == 1;
    }

    ///
    /// Calculates the distance between a point and a line segment.
    /// 
    private static double pointSegmentDistance(Bend l, Point p) {
        final int flag = Flags.level;
        double x1 = l.getStart().x;
        double x2 = l.getEnd().x;
        double y1 = l.getStart().y;
        double y2 = l.getEnd().y;
        double x = p.getX();
        double y = p.getY();
        // the direction of line.
        double xdiff = x2 - x1;
        double ydiff = y2 - y1;
        // Vector from the start of the segment to the point.
        double dx = x - x1;
        double dy = y - y1;
        double temp = 0.0;
        // A non-positive dot product puts the point behind the start, and the result is the
        // distance to the start; a zero-length segment also ends up here, so no division by zero
        // occurs.
        if ((dx * xdiff + dy * ydiff) > 0.0) {
            // From target to point.
            dx = xdiff - dx;
            dy = ydiff - dy;
            double dot = (dx * xdiff + dy * ydiff);
            if (dot <= 0.0) {
                temp = 0.0;
                if (flag != 0) {
                    temp = (dot * dot) / (xdiff * xdiff + ydiff * ydiff);
                }
                
            } else {
                // Otherwise the squared projection is subtracted, leaving the squared
                // perpendicular distance. Example: segment (0, 0) to (10, 0) and point (4, 3) give
                // end vector (6, -3), dot 60, projection 3600 / 100 = 36, and 45 - 36 = 9, so the
                // result is 3.
                temp = (dot * dot) / (xdiff * xdiff + ydiff * ydiff);
            }
            
        }
        
        double result = (dx * dx + dy * dy) - temp;
        // Rounding can push the difference slightly below 0; clamping keeps the square root
        // defined.
        if (result < 0.0) result = 0.0;
        return Math.sqrt(result);
    }

    ///
    /// Determines whether the moved items overlap any item near them.
    /// 
    private boolean overlapsAny(CoordinateList[] candidates, Edge current) {
        final int flag = Flags.level;
        // Bounding box of all moved items.
        double xMin = Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;
        {
            // The moving items now sit at their trial position, so their shapes are rebuilt from
            // the current geometry before any test.
            for (CoordinateIterator i = candidates[FIXED_INDEX].cursor(); i.ok();) {
                LayoutItem item = (LayoutItem)i.current();
                kind: {
                    if (item.isNode()) {
                        Node node = (Node)item.getItem();
                        // Nodes keep their unpadded bounds for label tests and get a shape padded
                        // by labelDistance for all other tests.
                        Bounds2 scaled = graph.getBounds(node);
                        Bounds2 expanded = expand(scaled, labelDistance);
                        item.setBounds(scaled);
                        item.setShape(expanded);
                        xMin = Math.min(xMin, expanded.getX());
                        yMin = Math.min(yMin, expanded.getY());
                        xMax = Math.max(xMax, expanded.getX() + expanded.getWidth());
                        yMax = Math.max(yMax, expanded.getY() + expanded.getHeight());
                        if (flag == 0) break kind;
                    }
                    
                    if (item.isEdge()) {
                        Edge edge = (Edge)item.getItem();
                        Bend line;
                        if (item.hasOffset()) {
                            line = item.getOffset().toSegment(graph);
                            if (flag != 0) {
                                line = edgeSegment(edge);
                            }
                            
                        } else {
                            line = edgeSegment(edge);
                        }
                        
                        item.setShape(line);
                        // The current edge itself does not count, its additional segments do.
                        if (edge != current || item.hasOffset()) {
                            Bounds2 box = line.rect();
                            xMin = Math.min(xMin, box.getX());
                            yMin = Math.min(yMin, box.getY());
                            xMax = Math.max(xMax, box.getX() + box.getWidth());
                            yMax = Math.max(yMax, box.getY() + box.getHeight());
                        }
                        
                        if (flag == 0) break kind;
                    }
                    
                    // The remaining kind is a label: its relative box is placed at the node's
                    // current center.
                    Node node = (Node)item.getItem();
                    Point center = graph.getCenter(node);
                    Bounds2 scaled = item.getBounds();
                    Bounds2 labelBounds = new Bounds2(center.getX() + scaled.getX(), center.getY() + scaled.getY(), scaled.getWidth(), scaled.getHeight());
                    item.setShape(labelBounds);
                    xMin = Math.min(xMin, labelBounds.getX());
                    yMin = Math.min(yMin, labelBounds.getY());
                    xMax = Math.max(xMax, labelBounds.getX() + labelBounds.getWidth());
                    yMax = Math.max(yMax, labelBounds.getY() + labelBounds.getHeight());
                }
                i.next();
                if (flag != 0) break;
            }
            
        }
        
        // Box around all moved shapes; fixed items outside it cannot meet any of them.
        Bounds2 expandedBox = new Bounds2(xMin, yMin, xMax - xMin, yMax - yMin);
        CoordinateList allItems = new CoordinateList();
        {
            for (CoordinateIterator i = candidates[ALL_INDEX].cursor(); i.ok();) {
                LayoutItem item = (LayoutItem)i.current();
                kind: {
                    // Moved items always join the test set; fixed ones only when they reach the
                    // box.
                    if (item.isMoved()) {
                        allItems.add(item);
                        if (flag == 0) break kind;
                    }
                    
                    if (Bounds2.intersects(item.rect(), expandedBox)) {
                        allItems.add(item);
                    }
                }
                i.next();
                if (flag != 0) break;
            }
            
        }
        
        // Search a conflict between the moved items and the others.
        OverlapCollector finder = new OverlapCollector(this, false);
        BoxIntersection.findIntersections(allItems, finder);
        return finder.isFound();
    }

    ///
    /// Creates the layout items for all nodes, labels, edges and additional edge segments
    /// and records the pairs that overlap initially.
    /// 
    private CoordinateList collectItems() {
        final int flag = Flags.level;
        CoordinateList items = new CoordinateList();
        // Ids start at 1 and rise by one per item; the equality and hashing of LayoutItem and
        // CandidatePair rest on them.
        int index = 1;
        {
            for (NodeCursor nodes = graph.nodes(); nodes.ok();) {
                Node node = nodes.node();
                // A node item starts with shape and bounds both equal to the node's current box.
                items.add(new LayoutItem(this, node, index++, graph.getBounds(node), graph.getBounds(node), KIND_NODE_DEFAULT));
                if (flag != 0) break;
                CoordinateList labels = labelBoxesOf(node);
                if (labels != null && !labels.isEmpty()) {
                    Point center = graph.getCenter(node);
                    for (CoordinateIterator i = labels.cursor(); i.ok();) {
                        Bounds2 lbBox = (Bounds2)i.current();
                        // The shape is in world coordinates, the bounds stay relative to the node center.
                        Bounds2 labelShape = new Bounds2(center.getX() + lbBox.getX(), center.getY() + lbBox.getY(), lbBox.getWidth(), lbBox.getHeight());
                        items.add(new LayoutItem(this, node, index++, labelShape, lbBox, KIND_LABEL_DEFAULT));
                        i.next();
                        if (flag != 0) break;
                    }
                    
                    if (flag != 0) break;
                }
                
                nodes.next();
                if (flag != 0) break;
            }
            
        }
        
        {
            for (EdgeCursor edges = graph.edges(); edges.ok();) {
                Edge edge = edges.edge();
                // The main segment comes first, then one item per additional segment, all
                // referring to the same edge; the handler never reports a pair of items of one
                // edge.
                items.add(new LayoutItem(this, edge, index++, edgeSegment(edge), KIND_EDGE_DEFAULT));
                CoordinateList multiEdgeOfEdge = multiEdgesOf(edge);
                if (multiEdgeOfEdge != null && !multiEdgeOfEdge.isEmpty()) {
                    for (CoordinateIterator i = multiEdgeOfEdge.cursor(); i.ok();) {
                        EdgeOffset edgeOffset = (EdgeOffset)i.current();
                        Bend segment = edgeOffset.toSegment(graph);
                        items.add(new LayoutItem(this, edge, index++, segment, KIND_EDGE_DEFAULT, edgeOffset));
                        i.next();
                        if (flag != 0) break;
                    }
                    
                    if (flag != 0) break;
                }
                
                edges.next();
                if (flag != 0) break;
            }
            
        }
        
        // Record the initial conflicts.
        BoxIntersection.findIntersections(items, new OverlapCollector(this, true));
        return items;
    }

    ///
    /// Gets the {@link Bend} from the source point to the target point of the edge.
    /// 
    private Bend edgeSegment(Edge edge) {
        // Built from the current positions on each call, so it follows moved nodes.
        return new Bend(graph.getSourcePosition(edge), graph.getTargetPosition(edge));
    }

    ///
    /// Returns a list with the given node and the nodes that {@link GraphHelper} collects for it.
    /// 
    private NodeStack labelsOf(Node node) {
        // The node is listed first, followed by whatever GraphHelper.collectNodes adds.
        NodeStack nodes = new NodeStack(node);
        GraphHelper.collectNodes(node, nodes);
        return nodes;
    }

    ///
    /// Returns the first edge of the node's edge cursor, or <code>null</code> if there is none.
    /// 
    private Edge firstEdgeOf(Node item) {
        // Looks only at incoming edges, so the target of the returned edge is the node itself.
        EdgeCursor cursor = item.inEdges((Edge) null);
        return cursor.ok() ? cursor.edge() : null;
    }

    ///
    /// Stores for each node of the subtree of the given root the summed area of its subtree.
    /// 
    public void updateLabel(Node root, DataMap subGraphWidth) {
        // Delegates; the recursion stores a value for every node it reaches through out-edges.
        accumulateWidth(root, subGraphWidth);
    }

    ///
    /// Sums up the areas (width times height) of the given root and its subtree,
    /// stores the sum for the root and returns it.
    /// 
    private double accumulateWidth(Node root, DataMap subGraphWidth) {
        final int flag = Flags.level;
        // Starts from the node's own area: a 10 by 10 node with two 4 by 5 children gives 100 + 20
        // + 20 = 140.
        double width = graph.getWidth(root) * graph.getHeight(root);
        // Recurses along out-edges, so the call depth equals the depth below root, and the
        // out-edges must not lead back to a node already on the current path.
        for (Edge currentEdge = root.firstOutEdge(); currentEdge != null; currentEdge = currentEdge.nextOutEdge()) {
            width += accumulateWidth(currentEdge.target(), subGraphWidth);
            if (flag != 0) return width;
        }
        
        // Stored after the children, so each child's entry is written before its parent's.
        subGraphWidth.setDouble(root, width);
        return width;
    }

    ///
    /// Fills the given map through {@link GraphTools} for the given root.
    /// 
    public void applyPositions(Node root, DataMap nodeToAngle) {
        // The root is passed as a one-node stack; GraphTools fills the map.
        GraphTools.applyPositions(graph, new NodeStack(root), nodeToAngle);
    }

    ///
    /// Returns the root node of the graph.
    /// 
    public Node findRoot() {
        return com.syvoto.geom.GraphUtils.findRoot(graph);
    }

    ///
    /// Orders nodes by decreasing primary value, then puts a node first whose secondary value
    /// is clearly smaller, then orders by increasing tertiary value.
    /// 
    static class NodeOrderComparator implements Comparator<Object> {
        public NodeOrderComparator(DataMap nodeToAngle, DataMap nodeToWidth, DataMap nodeLabelIndex) {
            this.primaryKeys = nodeToAngle;
            this.secondaryKeys = nodeToWidth;
            this.tertiaryKeys = nodeLabelIndex;
        }

        @Override
        public int compare(Object obj0, Object obj1) {
            Node nodeA = (Node)obj0;
            Node nodeB = (Node)obj1;
            // Higher primary value sorts first.
            if (this.primaryKeys.getInt(nodeA) < this.primaryKeys.getInt(nodeB)) {
                return 1;
            }
            
            if (this.primaryKeys.getInt(nodeA) > this.primaryKeys.getInt(nodeB)) {
                return -1;
            }
            
            // Secondary values count only when they differ by more than OVERLAP_THRESHOLD, and
            // then the smaller sorts first: with 50 and 200 node A comes first, with 50 and 120
            // the tertiary key decides.
            if (differsBeyond(secondaryKeys.getInt(nodeA), secondaryKeys.getInt(nodeB))) {
                return -1;
            }
            
            if (differsBeyond(secondaryKeys.getInt(nodeB), secondaryKeys.getInt(nodeA))) {
                return 1;
            }
            
            // Lower round number first.
            if (tertiaryKeys.getInt(nodeA) < tertiaryKeys.getInt(nodeB)) {
                return -1;
            }
            
            if (tertiaryKeys.getInt(nodeA) > tertiaryKeys.getInt(nodeB)) {
                return 1;
            }
            
            return 0;
        }

        ///
        /// Determines whether priorityA is smaller than priorityB by more than the threshold.
        ///
        private boolean differsBeyond(int priorityA, int priorityB) {
            // Both branches test priorityB - priorityA > 100; the second writes the same test as
            // an addition. An equal or larger priorityA never qualifies.
            if (priorityA < priorityB) {
                if (priorityA > -1) {
                    return OVERLAP_THRESHOLD < (priorityB - priorityA);
                } else {
                    return priorityA + OVERLAP_THRESHOLD < priorityB;
                }
            }
            
            return false;
        }

        DataMap primaryKeys;
        DataMap secondaryKeys;
        DataMap tertiaryKeys;
    }

    ///
    /// An additional segment of an edge, given by offsets to the centers of its end nodes.
    ///
    static class EdgeOffset {
        EdgeOffset(Edge edge, Point startOffset, Point endOffset) {
            this.edge = edge;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        Bend toSegment(GraphData graph) {
            // Reads the centers on each call, so the segment follows its end nodes as they move.
            Point source = graph.getCenter(edge.source());
            Point target = graph.getCenter(edge.target());
            return new Bend(Point.add(source, startOffset), Point.add(target, endOffset));
        }

        /**
         * startOffset is added to the source center and endOffset to the target center.
         */
        private Edge edge;
        private Point startOffset;
        private Point endOffset;
    }

    ///
    /// Orders edges by the angle from the center to their target nodes, counted from the start angle;
    /// larger angles come first.
    ///
    private static final class AngleComparator implements Comparator<Object> {
        public AngleComparator(OverlapRemover owner, Point center, double startangle) {
            this.outer = owner;
            
            this.center = center;
            this.startAngle = startangle;
        }

        @Override
        public final int compare(Object obj0, Object obj1) {
            Edge edge0 = (Edge)obj0;
            Edge edge1 = (Edge)obj1;
            Point point0 = outer.graph.getCenter(edge0.target());
            Point point1 = outer.graph.getCenter(edge1.target());
            double angle0 = OverlapRemover.angleBetween(this.center, point0);
            // Angles below the start are shifted up by one full turn, which maps all directions
            // into [start, start + 2π). With start π/2, a target at angle 0 becomes 2π and sorts
            // before one at π.
            if (angle0 < this.startAngle) {
                angle0 += 2 * Math.PI;
            }
            
            double angle1 = OverlapRemover.angleBetween(this.center, point1);
            if (angle1 < this.startAngle) {
                angle1 += 2 * Math.PI;
            }
            
            // larger angle, earlier in the order.
            if (angle0 < angle1) {
                return 1;
            } else if (angle0 > angle1) {
                return -1;
            } else {
                return 0;
            }
        }

        private final Point center;
        private final double startAngle;
        private final OverlapRemover outer;
    }

    ///
    /// Checks pairs of items for overlaps. When collecting, the overlapping pairs are recorded;
    /// otherwise it notes whether an overlap that was not recorded before has been found.
    ///
    static class OverlapCollector implements BoxIntersection.PairHandler {
        public OverlapCollector(OverlapRemover owner, boolean collect) {
            this.owner = owner;
            
            // true only for the run in collectItems, which records pairs; overlapsAny passes false
            // and only looks for new overlaps.
            this.collecting = collect;
            this.found = false;
            if (collect) {
                // Recording starts from an empty map, so only the overlaps found in this run are
                // tolerated later.
                owner.seenPairs.clear();
            }
            
        }

        ///
        /// Determines whether a new overlap has been found.
        /// 
        public boolean isFound() {
            return this.found;
        }

        ///
        /// Determines whether the given pair has not been recorded.
        /// 
        private boolean isNew(CandidatePair item) {
            // CandidatePair equality ignores order, so a pair recorded as (a, b) also matches (b,
            // a).
            return !owner.seenPairs.containsKey(item);
        }

        @Override
        public void handle(Object data, Object item2) {
            final int flag = Flags.level;
            LayoutItem i0 = (LayoutItem)data;
            LayoutItem i1 = (LayoutItem)item2;
            // Pairs whose boxes do not touch are dropped before any shape test.
            if (!Bounds2.intersects(i0.rect(), i1.rect())) {
                return;
            }
            
            // Built up front and used as both key and value in seenPairs.
            CandidatePair pair = new CandidatePair(owner, i0, i1);
            // Check for label overlaps.
            if (i0.isLabel() || i1.isLabel()) {
                // Two labels overlap as soon as their boxes do, and this test applies whether or
                // not one of them moved.
                if (i0.isLabel() && i1.isLabel()) {
                    if (collecting) {
                        owner.seenPairs.put(pair, pair);
                        if (flag == 0) return;
                    }
                    
                    if (!isNew(pair)) {
                        return;
                    }
                    
                    found = true;
                    if (flag == 0) return;
                }
                
                // Node and label: decided by conflictsWithLabel.
                if (i0.isNode() || i1.isNode()) {
                    LayoutItem n = i0.isNode() ? i0 : i1;
                    LayoutItem l = i0.isLabel() ? i0 : i1;
                    block: {
                        if (owner.conflictsWithLabel(n, l)) {
                            if (collecting) {
                                owner.seenPairs.put(pair, pair);
                                if (flag == 0) break block;
                            }
                            
                            if (isNew(pair)) {
                                found = true;
                            }
                            
                        }
                    }
                    
                    if (flag == 0) return;
                }
                
                // The remaining partner of a label is an edge item; it counts when the segment
                // crosses the label box and, outside the recording run, exactly one of the two
                // items moved.
                LayoutItem l = i0.isLabel() ? i0 : i1;
                LayoutItem e = i0.isLabel() ? i1 : i0;
                block: {
                    if ((owner.hasOneFixed(i0, i1) || collecting) && ((Bend)e.getShape()).intersects(l.getShape().rect())) {
                        if (collecting) {
                            owner.seenPairs.put(pair, pair);
                            if (flag == 0) break block;
                        }
                        
                        if (isNew(pair)) {
                            found = true;
                        }
                        
                    }
                }
                
                if (flag == 0) return;
            }
            
            if (i0.isNode() && i1.isNode()) {
                // By operator precedence the pair is skipped when it is neither recorded nor a
                // mixed pair, or when the two nodes do not conflict.
                if (!owner.hasOneFixed(i0, i1) && !collecting || !owner.conflicts(i0, i1)) {
                    return;
                }
                
                if (collecting) {
                    owner.seenPairs.put(pair, pair);
                    if (flag == 0) return;
                }
                
                if (!isNew(pair)) {
                    return;
                }
                
                found = true;
                if (flag == 0) return;
            }
            
            if (i0.isEdge() && i1.isEdge()) {
                block: {
                    // Segments of the same edge never count against each other; other pairs need a
                    // crossing point.
                    if ((Edge)i0.getItem() != (Edge)i1.getItem() && (owner.hasOneFixed(i0, i1) || collecting) && Bend.intersection((Bend)i0.getShape(), (Bend)i1.getShape()) != null) {
                        if (collecting) {
                            owner.seenPairs.put(pair, pair);
                            if (flag == 0) break block;
                        }
                        
                        if (isNew(pair)) {
                            found = true;
                        }
                        
                    }
                }
                
                if (flag == 0) return;
            }
            
            if (i0.isNode() && i1.isEdge() || i0.isEdge() && i1.isNode()) {
                Node node = (Node)(i0.isNode() ? i0.getItem() : i1.getItem());
                Edge edge = (Edge)(i0.isEdge() ? i0.getItem() : i1.getItem());
                // An edge never conflicts with its own end nodes; otherwise fitsLabel, which
                // includes the margin, decides.
                if (edge.source() != node && edge.target() != node && (owner.hasOneFixed(i0, i1) || collecting)) {
                    Bend segment = (Bend)(i0.isEdge() ? i0.getShape() : i1.getShape());
                    if (owner.fitsLabel(node, segment)) {
                        if (collecting) {
                            owner.seenPairs.put(pair, pair);
                            if (flag == 0) return;
                        }
                        
                        if (isNew(pair)) {
                            found = true;
                        }
                        
                    }
                    
                }
                
            }
            
        }

        private boolean found;
        private boolean collecting;
        private final OverlapRemover owner;
    }

    ///
    /// An unordered pair of layout items.
    /// 
    static class CandidatePair {
        public CandidatePair(OverlapRemover owner, LayoutItem i0, LayoutItem i1) {
            this.owner = owner;
            
            this.first = i0;
            this.second = i1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CandidatePair) {
                CandidatePair item = (CandidatePair)obj;
                // Matches in either order by comparing item ids.
                return (first.index == item.first.index && second.index == item.second.index) || (first.index == item.second.index && second.index == item.first.index);
            }
            
            return false;
        }

        @Override
        public int hashCode() {
            // XOR is symmetric, so both orders hash alike: ids 3 and 5 give 6 either way,
            // consistent with equals.
            return first.hashCode() ^ second.hashCode();
        }

        LayoutItem first;
        LayoutItem second;
        private final OverlapRemover owner;
    }

    ///
    /// Layout item that represents a node, a label or an edge segment.
    /// 
    static class LayoutItem implements RectItem {
        /**
         * shape is what the overlap tests use; bounds is the box it is derived from.
         */
        public LayoutItem(OverlapRemover owner, Object item, int index, RectItem shape, Bounds2 bounds, byte kind) {
            this.outer = owner;
            
            this.bounds = null;
            
            this.offset = null;
            this.index = index;
            this.item = item;
            this.shape = shape;
            this.kind = kind;
            // Edge items carry no bounds; for nodes and labels bounds keeps the box the shape
            // comes from.
            if (kind != KIND_EDGE_DEFAULT) {
                this.bounds = bounds;
            }
            
        }

        public LayoutItem(OverlapRemover owner, Object item, int index, RectItem shape, byte kind) {
            this.outer = owner;
            
            this.bounds = null;
            
            this.offset = null;
            this.index = index;
            this.item = item;
            this.shape = shape;
            this.kind = kind;
        }

        public LayoutItem(OverlapRemover owner, Object item, int index, RectItem shape, byte kind, EdgeOffset offset) {
            this.outer = owner;
            
            this.bounds = null;
            
            this.offset = null;
            this.index = index;
            this.item = item;
            this.shape = shape;
            this.kind = kind;
            // The offset is kept only for edge items, so hasOffset is false for every other kind.
            if (kind == KIND_EDGE_DEFAULT) {
                this.offset = offset;
            }
            
        }

        ///
        /// Gets a value indicating whether this item stands for an additional edge segment.
        /// 
        public boolean hasOffset() {
            return offset != null;
        }

        ///
        /// Gets the additional edge segment of this item.
        /// 
        public EdgeOffset getOffset() {
            return offset;
        }

        public boolean isMoved() {
            return moved;
        }

        public void setMoved(boolean moved) {
            this.moved = moved;
        }

        /**
         * true only for a node item of the moving group.
         */
        public boolean isMovedNode() {
            return moved && kind == KIND_NODE_DEFAULT;
        }

        public Bounds2 getBounds() {
            return bounds;
        }

        public void setBounds(Bounds2 bounds) {
            this.bounds = bounds;
        }

        public void setShape(RectItem rect) {
            this.shape = rect;
        }

        public boolean isNode() {
            return this.kind == KIND_NODE_DEFAULT;
        }

        public boolean isEdge() {
            return this.kind == KIND_EDGE_DEFAULT;
        }

        public boolean isLabel() {
            return this.kind == KIND_LABEL_DEFAULT;
        }

        public Object getItem() {
            return this.item;
        }

        public RectItem getShape() {
            return this.shape;
        }

        public byte getKind() {
            return this.kind;
        }

        @Override
        public Bounds2 rect() {
            // The box used by BoxIntersection and all box tests; for an edge item it is the box
            // around the segment.
            return this.shape.rect();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LayoutItem) {
                LayoutItem item = (LayoutItem)obj;
                // Equality by id only, matching hashCode.
                return item.index == index;
            }
            
            return false;
        }

        @Override
        public int hashCode() {
            return this.index;
        }

        /**
         * The Node or Edge this item stands for; a label item holds its node.
         */
        private Object item;
        /**
         * A Bounds2 for nodes and labels and a Bend for edge segments; the casts in the handler
         * rely on that.
         */
        private RectItem shape;
        private byte kind;
        ///
        /// A unique id.
        /// 
        int index;
        ///
        /// Bounds of a node, or the box of a label relative to its node center.
        /// 
        private Bounds2 bounds = null;
        ///
        /// The flag which indicates that the item belongs to the moving nodes.
        /// 
        private boolean moved;
        ///
        /// The additional edge segment this item stands for.
        /// 
        private EdgeOffset offset = null;
        private final OverlapRemover outer;
    }
}
