/*
 * Separates overlapping nodes by moving them along the y axis and, in some modes, also the x axis,
 * while fixed nodes stay put. Each node's layout becomes an integer box padded by half its minimum
 * distance. Boxes are sorted by an order and packed against a skyline of x-intervals, which pushes
 * each box past the ones placed before it. Mirroring or swapping the axes reuses the same packing
 * step for the other directions. The node and box arrays and the fixed set are fields that exist
 * only during one run, and the final boxes are written back as node centers.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.IntRectangle;
import com.syvoto.geom.BoxIntersection;
import com.syvoto.geom.Node;
import com.syvoto.geom.RectItem;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.Comparator;

/**
 * Runs the next layouter in the chain first and then removes the overlaps left in its result.
 */
public class OverlapRemover implements ChainedLayouter {
    /**
     * Per-node minimum distance; a value above zero replaces the global minimum distance for that
     * node.
     */
    public static final TypedKey<Double> MINIMUM_DISTANCE_KEY = new TypedKey<Double>(OverlapRemover.class,
                                                                                       "MinimumDistanceDpKey");
    /**
     * Marks nodes that keep their position; packing routes the other nodes around them.
     */
    public static final TypedKey<Boolean> FIXED_NODE_KEY = new TypedKey<Boolean>(OverlapRemover.class, "FixedNodeDpKey"
    );
    private LayoutHost delegate;
    /**
     * Default is 5; each box is padded by half this value, so two padded boxes that touch are this
     * far apart.
     */
    private double minimumDistance;
    private boolean fixedNodeDp;
    /**
     * Holds the criterion's numeric value; PairResolver compares it against the enum values on
     * each overlap.
     */
    private byte criterion;
    /**
     * Padded node boxes, indexed by Node.index(); the packing steps change them in place.
     */
    private IntRectangle[] boxes;
    /**
     * Widths and x positions saved by negateYAndSave so restoreCoordinates can undo the horizontal
     * shrinking that PairResolver applies.
     */
    private int[] savedWidths;
    private int[] savedXs;
    /**
     * The graph's node array; it is re-sorted in place before each packing pass.
     */
    private Node[] nodes;
    private Comparator<Object> orderComparator;
    /**
     * When set, each packing round is run in both directions and the two results are averaged.
     */
    private boolean preserveOrder;
    /**
     * Fixed-node data provider for the current run, or null; cleared when the run ends.
     */
    private EdgeMap2 fixedSet;
    private boolean fixedSetEnabled = true;

    public OverlapRemover() {
        minimumDistance = 5.0d;
        fixedNodeDp = false;
        criterion = (byte) OverlapCriterion.LESS_MOVEMENT.getValue();
    }

    /**
     * Does nothing further if the graph has no nodes, so layoutNodes can assume a non-empty node
     * array.
     */
    @Override
    public void visitGraph(GraphData graph) {
        if (delegate != null) {
            delegate.visitGraph(graph);
        }
        if (graph.nodeCount() > 0) {
            layoutNodes(graph);
        }
    }

    @Override
    public LayoutHost getNext() {
        return delegate;
    }

    @Override
    public void setNext(LayoutHost host) {
        this.delegate = host;
    }

    public OverlapCriterion getOverlapCriterion() {
        return OverlapCriterion.fromValue(criterion);
    }

    /**
     * Only the three listed criteria are stored; any other value throws, and a null argument fails
     * inside the switch.
     */
    public void setOverlapCriterion(OverlapCriterion overlapCriterion) {
        switch (overlapCriterion) {
            case LESS_MOVEMENT:
            case INTERSECTION_BOX:
            case NODE_CENTER:
                criterion = (byte) overlapCriterion.getValue();
                break;
            default:
                throw new IllegalArgumentException("Unknown overlap criterion: " + (byte) overlapCriterion.getValue());
        }
    }

    public double getMinimumDistance() {
        return minimumDistance;
    }

    public void setMinimumDistance(double minimumDistance) {
        if (minimumDistance < 0) {
            throw new IllegalArgumentException("Minimum node distance must be non-negative");
        }
        this.minimumDistance = minimumDistance;
    }

    public boolean isFixedNodeDp() {
        return fixedNodeDp;
    }

    public void setFixedNodeDp(boolean fixedNodeDp) {
        this.fixedNodeDp = fixedNodeDp;
    }

    /**
     * Builds padded boxes, runs the packing passes chosen by fixedNodeDp and preserveOrder, then
     * writes sizes and positions back to the graph.
     */
    private void layoutNodes(GraphData graph) {
        nodes = graph.getNodeArray();
        boxes = new IntRectangle[graph.nodeCount()];
        double[] sizes = new double[graph.nodeCount() * 2];
        double[] coords = new double[graph.nodeCount() * 2];
        double margin;
        fixedSet = graph.getDataProvider(FIXED_NODE_KEY);
        EdgeMap2 minimumDistanceDp = graph.getDataProvider(MINIMUM_DISTANCE_KEY);
        double minimumDistance = getMinimumDistance();
        // Without any distance, the boxes are just the rounded node bounds and the padding step is
        // skipped.
        if (minimumDistance != 0 || minimumDistanceDp != null) {
            margin = 0.5 * minimumDistance;
            for (int i = nodes.length - 1; i >= 0; i--) {
                // A per-node value of zero or less falls back to the global distance.
                if (minimumDistanceDp != null) {
                    double perNodeMD = minimumDistanceDp.asDouble(nodes[i]);
                    if (perNodeMD > 0) {
                        margin = 0.5 * perNodeMD;
                    } else {
                        margin = 0.5 * minimumDistance;
                    }
                } else {
                    margin = 0.5 * minimumDistance;
                }

                BoundingBox bounds = graph.getLayout(nodes[i]);
                sizes[i << 1] = bounds.getWidth();
                sizes[(i << 1) + 1] = bounds.getHeight();
                coords[i << 1] = bounds.getX();
                coords[(i << 1) + 1] = bounds.getY();
                // Rounding outward keeps the box over the whole node; for example x 10.3, width 20
                // and margin 2.5 give x1 7 and x2 33.
                int x1 = (int) Math.floor(bounds.getX() - margin);
                int y1 = (int) Math.floor(bounds.getY() - margin);
                int x2 = (int) Math.ceil(bounds.getX() + bounds.getWidth() + margin);
                int y2 = (int) Math.ceil(bounds.getY() + bounds.getHeight() + margin);

                boxes[i] = new IntRectangle(x1, y1, x2 - x1, y2 - y1);
            }
        } else {
            for (int i = nodes.length - 1; i >= 0; i--) {
                BoundingBox bounds = graph.getLayout(nodes[i]);
                sizes[i << 1] = bounds.getWidth();
                sizes[(i << 1) + 1] = bounds.getHeight();
                coords[i << 1] = bounds.getX();
                coords[(i << 1) + 1] = bounds.getY();
                int x1 = (int) Math.floor(bounds.getX());
                int y1 = (int) Math.floor(bounds.getY());
                int x2 = (int) Math.ceil(bounds.getX() + bounds.getWidth());
                int y2 = (int) Math.ceil(bounds.getY() + bounds.getHeight());

                boxes[i] = new IntRectangle(x1, y1, x2 - x1, y2 - y1);
            }
        }
        // The comparator reads the boxes field, so it must be made after the boxes exist.
        orderComparator = new OrderComparator(this);
        // With fixedNodeDp set, only the y axis is packed and no boxes are scaled or swapped.
        if (isFixedNodeDp()) {
            // Packs downward from the original positions, then upward from the same positions, and
            // ends each box halfway between the two results.
            if (preserveOrder) {
                int[] xs = new int[boxes.length];
                int[] ys = new int[boxes.length];
                int[] xe = new int[boxes.length];
                int[] ye = new int[boxes.length];
                saveCoordinates(boxes, xs, ys);
                IntMath.sort(nodes, orderComparator);
                packBoxes();
                saveCoordinates(boxes, xe, ye);
                // Starts the upward pass from the positions saved before packing, not from the
                // downward result.
                applyPositions(xs, ys, boxes);
                // Mirroring y makes packBoxes push boxes upward; reversing the order that the last
                // sort produced gives the order for the mirrored frame, and the second negateY
                // undoes the mirror.
                negateY();
                reverseArray(nodes);
                packBoxes();
                negateY();
                // Averages the upward result in the boxes with the downward result saved in xe and
                // ye.
                blendPositions(xe, ye, boxes);
            } else {
                IntMath.sort(nodes, orderComparator);
                packBoxes();
            }
        } else {
            if (preserveOrder) {
                int[] xs = new int[boxes.length];
                int[] ys = new int[boxes.length];
                int[] xe = new int[boxes.length];
                int[] ye = new int[boxes.length];
                // Doubling every box lets the halving in blendPositions and the two final
                // scaleDown calls work at twice the resolution.
                scaleUp(boxes);
                // Narrows pairs of boxes whose overlap is better removed along x, so the vertical
                // packing does not separate them.
                negateYAndSave();
                saveCoordinates(boxes, xs, ys);
                IntMath.sort(nodes, orderComparator);
                packBoxes();
                saveCoordinates(boxes, xe, ye);
                applyPositions(xs, ys, boxes);
                negateY();
                reverseArray(nodes);
                packBoxes();
                negateY();
                blendPositions(xe, ye, boxes);
                // Restores the saved widths and x positions so the horizontal round starts from
                // the unshrunk boxes; the second scaleUp doubles the blended boxes again.
                restoreCoordinates();
                scaleUp(boxes);
                // After the swap, packBoxes pushes along x instead of y.
                swapXY();
                saveCoordinates(boxes, xs, ys);
                IntMath.sort(nodes, orderComparator);
                packBoxes();
                saveCoordinates(boxes, xe, ye);
                applyPositions(xs, ys, boxes);
                negateY();
                reverseArray(nodes);
                packBoxes();
                negateY();
                blendPositions(xe, ye, boxes);
                swapXY();
                // Two halvings undo the two doublings made earlier in this branch.
                scaleDown(boxes);
                scaleDown(boxes);
            } else {
                // One pass per axis: y first on the narrowed boxes, then x on the restored boxes.
                negateYAndSave();
                IntMath.sort(nodes, orderComparator);
                packBoxes();
                // With a fixed set, each axis is also packed in the mirrored direction, because a
                // single direction can only move nodes away from a fixed node on one side.
                boolean doFullIterations = fixedSetEnabled && fixedSet != null;
                if (doFullIterations) {
                    negateY();
                    IntMath.sort(nodes, orderComparator);
                    packBoxes();
                    negateY();
                }
                // Undoes the narrowing before the x pass so that pass separates the pairs that the
                // y pass left alone.
                restoreCoordinates();
                swapXY();
                IntMath.sort(nodes, orderComparator);
                packBoxes();
                if (doFullIterations) {
                    negateY();
                    IntMath.sort(nodes, orderComparator);
                    packBoxes();
                    negateY();
                }
                swapXY();
                // A last pair of y passes handles overlaps that the x passes created near fixed
                // nodes.
                if (doFullIterations) {
                    IntMath.sort(nodes, orderComparator);
                    packBoxes();
                    negateY();
                    IntMath.sort(nodes, orderComparator);
                    packBoxes();
                    negateY();
                }
            }
        }
        // The sizes are written back from the saved values because the boxes include padding and
        // rounding.
        for (int i = nodes.length - 1; i >= 0; i--) {
            Node v = nodes[i];
            int index = v.index();
            graph.setSize(v, sizes[index << 1], sizes[(index << 1) + 1]);
            // Fixed nodes get their saved corner back, whatever happened to their box.
            if (isFixed(v)) {
                graph.setLocation(v, coords[index << 1], coords[(index << 1) + 1]);
            } else {
                // The padding is symmetric, so the box center stands for the node center, up to
                // rounding.
                graph.setCenterXY(v, boxes[index].minX + boxes[index].width * 0.5,
                                boxes[index].minY + boxes[index].height * 0.5);
            }
        }
        // Drops the per-run state so the layouter holds no graph data between calls.
        nodes = null;
        boxes = null;
        fixedSet = null;
    }

    /**
     * Swaps from the middle outward; with an odd length the middle element is swapped with itself.
     */
    private void reverseArray(Object[] array) {
        for (int i = (array.length - 1) / 2; i >= 0; i--) {
            Object saved = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = saved;
        }
    }

    /**
     * Must follow negateYAndSave, which fills the saved arrays; both arrays are released
     * afterwards.
     */
    private void restoreCoordinates() {
        for (int i = nodes.length - 1; i >= 0; i--) {
            boxes[i].width = savedWidths[i];
            boxes[i].minX = savedXs[i];
        }
        savedWidths = null;
        savedXs = null;
    }

    /**
     * Doubles position and size; scaleDown halves them again with an arithmetic shift.
     */
    private void scaleUp(IntRectangle coords[]) {
        for (int i = coords.length - 1; i >= 0; i--) {
            coords[i].minX <<= 1;
            coords[i].minY <<= 1;
            coords[i].width <<= 1;
            coords[i].height <<= 1;
        }
    }

    private void scaleDown(IntRectangle coords[]) {
        for (int i = coords.length - 1; i >= 0; i--) {
            coords[i].minX >>= 1;
            coords[i].minY >>= 1;
            coords[i].width >>= 1;
            coords[i].height >>= 1;
        }
    }

    /**
     * Despite its name, it changes no y values: it saves x and width and then lets PairResolver
     * shrink the boxes of overlapping pairs along x.
     */
    private void negateYAndSave() {
        savedWidths = new int[boxes.length];
        savedXs = new int[boxes.length];
        IntMath.sort(nodes, orderComparator);
        // This local list shadows the nodes field, so the loop bound uses this.nodes.
        CoordinateList nodes = new CoordinateList();
        for (int i = this.nodes.length - 1; i >= 0; i--) {
            savedWidths[i] = boxes[i].width;
            savedXs[i] = boxes[i].minX;
            nodes.add(new NodeItem(boxes[i]));
        }
        // Each overlapping pair reaches PairResolver.handle, which changes the shared boxes
        // directly.
        BoxIntersection.findIntersections(nodes, new PairResolver(this));
    }

    /**
     * Swaps the axes of every box; a second call restores them.
     */
    private void swapXY() {
        for (int i = boxes.length - 1; i >= 0; i--) {
            IntRectangle box = boxes[i];
            int saved = box.minX;
            int savedY = box.minY;
            int savedW = box.width;
            int savedH = box.height;

            box.minX = savedY;
            box.minY = saved;
            box.width = savedH;
            box.height = savedW;
        }
    }

    /**
     * Java evaluates + before >>, so this is the floor of the average; for example 3 and -6 give
     * -2.
     */
    private void blendPositions(int[] xs, int[] ys, IntRectangle[] boxes) {
        for (int i = boxes.length - 1; i >= 0; i--) {
            boxes[i].minX = boxes[i].minX + xs[i] >> 1;
            boxes[i].minY = boxes[i].minY + ys[i] >> 1;
        }
    }

    private void saveCoordinates(IntRectangle[] boxes, int[] xs, int[] ys) {
        for (int i = boxes.length - 1; i >= 0; i--) {
            xs[i] = boxes[i].minX;
            ys[i] = boxes[i].minY;
        }
    }

    private void applyPositions(int[] xs, int[] ys, IntRectangle[] boxes) {
        for (int i = boxes.length - 1; i >= 0; i--) {
            boxes[i].minX = xs[i];
            boxes[i].minY = ys[i];
        }
    }

    /**
     * Mirrors each box about the x axis by moving its bottom edge to minus its old value; two
     * calls restore the box.
     */
    private void negateY() {
        for (int i = boxes.length - 1; i >= 0; i--) {
            IntRectangle box = boxes[i];
            box.minY = -(box.minY + box.height);
        }
    }

    // Places the boxes in the current node order below a skyline of x-intervals built from the boxes placed so far.
    private void packBoxes() {
        // Bounding box of all boxes, used for the skyline's start height and x range.
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int maxy = Integer.MIN_VALUE;
        for (int i = boxes.length - 1; i >= 0; i--) {
            IntRectangle box = boxes[i];
            if (box.minX < minx) {
                minx = box.minX;
            }
            if (box.minY < miny) {
                miny = box.minY;
            }
            if (box.minX + box.width > maxx) {
                maxx = box.minX + box.width;
            }
            if (box.minY + box.height > maxy) {
                maxy = box.minY + box.height;
            }
        }
        IntRectangle fullBox = new IntRectangle(minx, miny, maxx - minx, maxy - miny);
        CoordinateList intervals = new CoordinateList();
        // The first span reaches 10 units past both sides, so every box's x range falls inside the
        // skyline.
        intervals.add(new Span(fullBox.minY, fullBox.minX - 10, fullBox.minX + fullBox.width + 10));
        for (int k = 0, e = nodes.length; k < e; k++) {
            IntRectangle box = boxes[nodes[k].index()];
            int startX = box.minX;
            int endY = box.minY;
            int endX = box.minX + box.width;
            Bounds start = null;
            Bounds end = null;
            int maxEndY = fullBox.minY;
            // Finds the first span that reaches past the box's left edge.
            for (Bounds current = intervals.firstCell(); current != null; current = current.next()) {
                Span span = (Span) current.value();
                if (startX < span.x2) {
                    start = current;
                    maxEndY = Math.max(maxEndY, span.yCoord);
                    break;
                }
            }
            // Walks to the span that holds the box's right edge, taking the highest y among all
            // covered spans as the lowest free y.
            for (Bounds current = start; current != null; current = current.next()) {
                Span span = (Span) current.value();
                maxEndY = Math.max(maxEndY, span.yCoord);
                if (endX <= span.x2) {
                    end = current;
                    break;
                }
            }
            // A fixed box whose top is already free of the skyline goes down the normal path
            // below, which leaves its y unchanged.
            if (isFixed(nodes[k]) && maxEndY > endY) {
                int y1 = endY + box.height;
                int x1 = startX;
                int x2 = endX;
                Span fixedInterval = new Span(y1, x1, x2);
                Span startSpan = (Span) start.value();
                Span endSpan = (Span) end.value();
                // Within a single span the skyline is raised only if it is above the fixed box's
                // bottom; otherwise that span is left as is.
                if (start == end) {
                    if (startSpan.yCoord < y1) {
                        if (startSpan.x1 == x1 && startSpan.x2 == x2) {
                            start.setValue(fixedInterval);
                            continue;
                        }
                        endSpan = new Span(startSpan.yCoord, x2, startSpan.x2);
                        startSpan.x2 = x1;
                        end = intervals.insertAfter(endSpan, start);
                        intervals.insertAfter(fixedInterval, start);
                        if (startSpan.x2 == startSpan.x1) {
                            intervals.removeCell(start);
                        }
                        if (endSpan.x2 == endSpan.x1) {
                            intervals.removeCell(end);
                        }
                    }
                    continue;
                }

                // fixed node: keeps its position, the covered intervals are raised to its bottom
                Bounds cursor = start.next();
                Span insertedSpan = startSpan;

                // Splits the start span at x1 and adds a span at the fixed bottom for the part
                // under the box.
                if (startSpan.yCoord < y1) {
                    insertedSpan = new Span(y1, x1, startSpan.x2);
                    startSpan.x2 = x1;
                    intervals.insertAfter(insertedSpan, start);
                }
                // Adds a span at the fixed bottom just before the end span, for the part under the
                // box, and starts the end span at x2.
                if (endSpan.yCoord < y1) {
                    intervals.insertAfter(new Span(y1, endSpan.x1, x2), end.prev());
                    endSpan.x1 = x2;
                }
                // Spans already below the fixed bottom stay; lower ones are raised to it and
                // merged into the preceding span when that span is also at the bottom.
                while (cursor != end) {
                    Span midSpan = (Span) cursor.value();
                    Bounds next = cursor.next();
                    if (midSpan.yCoord > y1) {
                        insertedSpan = midSpan;
                    } else {
                        midSpan.yCoord = y1;
                        if (insertedSpan.yCoord == y1) {
                            intervals.removeCell(cursor);
                            insertedSpan.x2 = midSpan.x2;
                        } else {
                            insertedSpan = midSpan;
                        }
                    }
                    cursor = next;
                }
                if (startSpan.x2 == startSpan.x1) {
                    intervals.removeCell(start);
                }
                if (endSpan.x2 == endSpan.x1) {
                    intervals.removeCell(end);
                }

                continue;
            }
            // A movable box only moves down, onto the highest skyline part it covers.
            endY = Math.max(endY, maxEndY);
            box.minY = endY;
            int y1 = endY + box.height;
            int x1 = startX;
            int x2 = endX;
            Span interval = new Span(y1, x1, x2);
            Span startSpan = (Span) start.value();
            Span endSpan = (Span) end.value();
            // An exact match replaces the span; otherwise the span is split into a left part, the
            // new span and a right part.
            if (start == end) {
                if (startSpan.x1 == x1 && startSpan.x2 == x2) {
                    start.setValue(interval);
                    continue;
                }
                // Order after the inserts: start, new interval, endSpan; any part of zero width is
                // removed.
                endSpan = new Span(startSpan.yCoord, x2, startSpan.x2);
                startSpan.x2 = x1;
                end = intervals.insertAfter(endSpan, start);
                intervals.insertAfter(interval, start);
                if (startSpan.x2 == startSpan.x1) {
                    intervals.removeCell(start);
                }
                if (endSpan.x2 == endSpan.x1) {
                    intervals.removeCell(end);
                }
                continue;
            }
            // The new span replaces the covered range: start is cut at x1 and end begins at x2.
            startSpan.x2 = x1;
            endSpan.x1 = x2;
            Bounds cursor = start.next();
            // Removes every cell strictly between start and end.
            while (cursor != end) {
                cursor = cursor.next();
                intervals.removeCell(cursor.prev());
            }
            intervals.insertAfter(interval, start);
            if (startSpan.x2 == startSpan.x1) {
                intervals.removeCell(start);
            }
            if (endSpan.x2 == endSpan.x1) {
                intervals.removeCell(end);
            }
        }
    }

    /**
     * False whenever no fixed set is given for the current run.
     */
    final boolean isFixed(Node node) {
        return fixedSet != null && fixedSet.asBoolean(node);
    }

    public boolean isPreserveOrder() {
        return preserveOrder;
    }

    public void setPreserveOrder(boolean preserveOrder) {
        this.preserveOrder = preserveOrder;
    }

    /**
     * Inclusive containment, and only for boxes with positive width and height on both sides.
     */
    final static boolean contains(IntRectangle outer, IntRectangle box) {
        return outer.width > 0 && outer.height > 0 && box.width > 0 && box.height > 0
               && box.minX >= outer.minX && box.minX + box.width <= outer.minX + outer.width
               && box.minY >= outer.minY && box.minY + box.height <= outer.minY + outer.height;
    }

    /**
     * Wraps a box for BoxIntersection so the resolver can reach and change the box.
     */
    static class NodeItem implements RectItem {
        public IntRectangle box;
        private Bounds2 bounds;

        NodeItem(IntRectangle box) {
            this.box = box;
            // The bounds are copied when the item is made; later changes to the box do not update
            // them.
            this.bounds = new Bounds2(box.minX, box.minY, box.width, box.height);
        }

        @Override
        public Bounds2 getBounds() {
            return bounds;
        }
    }

    /**
     * One skyline segment: x runs from x1 to x2 and yCoord is the lowest free y there; the list
     * stays sorted by x.
     */
    static class Span {
        int yCoord;
        int x1;
        int x2;

        Span(int y, int x1, int x2) {
            this.yCoord = y;
            this.x1 = x1;
            this.x2 = x2;
        }

        @Override
        public String toString() {
            return "y=" + yCoord + " x1=" + x1 + " x2=" + x2;
        }
    }

    /**
     * Orders nodes for packing by box center y, with fixed nodes placed so that packing routes
     * movable nodes around them.
     */
    static final class OrderComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
        private final OverlapRemover owner;

        @Override
        public final int compare(Object o1, Object o2) {
            Node node1 = (Node) o1;
            IntRectangle box1 = owner.boxes[node1.index()];
            Node node2 = (Node) o2;
            IntRectangle box2 = owner.boxes[node2.index()];
            boolean fixed1;
            // For a fixed node and a movable one whose x ranges overlap or touch, the fixed one
            // comes first unless the movable box lies wholly above it.
            if ((fixed1 = owner.isFixed(node1)) != owner.isFixed(node2)) {
                if (box1.minX <= box2.minX + box2.width && box1.minX + box1.width >= box2.minX) {
                    if (fixed1) {
                        return box2.minY + box2.height < box1.minY ? 1 : -1;
                    } else {
                        return box1.minY + box1.height < box2.minY ? -1 : 1;
                    }
                }
            }
            // For example, boxes at y 0 with height 10 and at y 4 with height 2 both center at 5
            // and tie.
            int diff = IntMath.compare(box1.minY + box1.height * 0.5, box2.minY + box2.height * 0.5);
            if (diff == 0) {
                // Ties go to the higher index first.
                diff = IntMath.compare(((Node) o2).index(), ((Node) o1).index());
            }
            return diff;
        }

        OrderComparator(OverlapRemover layouter) {
            super();
            owner = layouter;
        }
    }

    /**
     * For each overlapping pair, decides whether the overlap should be removed along x and, if so,
     * splits the overlap between the two boxes.
     */
    private static final class PairResolver implements BoxIntersection.PairHandler {
        private final OverlapRemover owner;

        public PairResolver(OverlapRemover layouter) {
            super();
            owner = layouter;
        }

        @Override
        public final void handle(Object o1, Object o2) {
            IntRectangle r1 = ((NodeItem) o1).box;
            IntRectangle r2 = ((NodeItem) o2).box;
            IntRectangle intersection = r1.intersection(r2);
            // Boxes that only touch need no change.
            if (intersection.width == 0 || intersection.height == 0) {
                return;
            }
            boolean negate;
            // A true negate means the pair is separated along x here and is left to the vertical
            // packing otherwise.
            if (owner.criterion == (byte) OverlapCriterion.INTERSECTION_BOX.getValue()) {
                negate = intersection.width < intersection.height;
            } else if (owner.criterion == (byte) OverlapCriterion.NODE_CENTER.getValue()) {
                // Each side is the center offset on that axis: x is chosen when the centers lie
                // further apart horizontally than vertically.
                negate = Math.abs((r1.minX - r2.minX) + ((r1.width - r2.width) / 2))
                         > Math.abs((r1.minY - r2.minY) + ((r1.height - r2.height) / 2));
            } else {
                // LESS_MOVEMENT
                if (contains(r1, r2)) {
                    // When one box holds the other, compares the shorter escape on each axis; for
                    // (0,0,100,100) and (10,40,20,20), h is 60 and w is 30, so x is chosen.
                    int h = Math.min(r2.minY + r2.height - r1.minY, r1.minY + r1.height - r2.minY);
                    int w = Math.min(r2.minX + r2.width - r1.minX, r1.minX + r1.width - r2.minX);
                    negate = w < h;
                } else if (contains(r2, r1)) {
                    int h = Math.min(r1.minY + r1.height - r2.minY, r2.minY + r2.height - r1.minY);
                    int w = Math.min(r1.minX + r1.width - r2.minX, r2.minX + r2.width - r1.minX);
                    negate = w < h;
                } else {
                    negate = intersection.width < intersection.height;
                }
            }
            // Handles whichever box starts inside the other; if neither does, nothing changes.
            if (negate) {
                if (r2.minX >= r1.minX && r2.minX < r1.minX + r1.width) {
                    // Rounds half the overlap up; for r1 at 0 with width 50 and r2 at 40 with
                    // width 30, diff 5 leaves r1 ending at 45 and r2 starting at 45.
                    int diff = (1 + r1.minX + r1.width - r2.minX) / 2;
                    if (diff < r1.width && diff < r2.width) {
                        r1.width -= diff;
                        r2.minX += diff;
                        r2.width -= diff;
                    }
                    return;
                }
                // Mirror case: r2 loses its right part and r1 starts later, but only when the cut
                // is smaller than both widths.
                if (r1.minX >= r2.minX && r1.minX < r2.minX + r2.width) {
                    int diff = (1 + r2.minX + r2.width - r1.minX) / 2;
                    if (diff < r1.width && diff < r2.width) {
                        r2.width -= diff;
                        r1.minX += diff;
                        r1.width -= diff;
                    }
                }
            }
        }
    }
}
