/*
 * Abstract base for circular-layout edge bundlers that keeps one NodeState per node in nodeData
 * and routes edges as smoothed curves. The left, right and far links in those states are followed
 * by collectChain and collectPath, and pickNeighbour intersects two such chains. bundleEdges puts
 * each bundled edge into a temporary edge map and runs a CurveBuilder over the graph while that
 * map is registered under the builder's selection key. applyBundles takes control points from the
 * subclass's computeBundlePoints, turns them into a curve with buildSpline and stores the curve's
 * interior points as the edge's bends. nodeData must be set before any state method runs, and
 * settings before applyBundles or getEdgeData.
 */
package com.syvoto.circular;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Vector2D;
import com.syvoto.geom.Point;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.TypedKey3;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.CurveBuilder;
import com.syvoto.layout.core.LayoutSettings;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.BundleData;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

/**
 * Layout host whose subclasses supply visitGraph and computeBundlePoints; the static helpers below
 * do the geometry.
 */
abstract class AbstractEdgeBundler implements LayoutHost {
    /**
     * Link selectors for neighbourOf: MODE_LEFT follows leftNode, MODE_RIGHT follows rightNode,
     * and any other value, MODE_FAR included, follows farNode.
     */
    protected static final byte MODE_LEFT = 0;
    protected static final byte MODE_RIGHT = 1;
    protected static final byte MODE_FAR = 2;

    /**
     * Maps each Node to its NodeState; getState casts whatever is stored, so only NodeState values
     * may be put here.
     */
    protected DataMap nodeData;
    protected GraphData graph;
    protected LayoutSettings settings;

    static final TypedKey3<LayoutSettings> DP_KEY = new TypedKey3<LayoutSettings>(AbstractEdgeBundler.class, "EdgeBundlingDpKey");

    /**
     * An edge counts as bundled when its target's state has KIND_NONE; a target without a state
     * gives false.
     */
    protected boolean isBundled(Edge e) {
        return isPlainNode(e.target());
    }

    /**
     * A node with no state is not plain; the null check avoids calling getKind on null.
     */
    protected boolean isPlainNode(Node v) {
        return this.getState(v) != null && this.getState(v).getKind() == NodeState.KIND_NONE;
    }

    /**
     * MODE_LEFT walks left links from nodeA and right links from nodeB; any other mode walks far
     * links from both. A chain of length 1 returns its start node directly; otherwise the result
     * is the first node of A's chain found in B's chain, or null if none is.
     */
    protected Node pickNeighbour(Node nodeA, Node nodeB, byte mode) {
        NodeStack sameSideA;
        NodeStack sameSideB;
        Node result = null;
        if (mode == MODE_LEFT) {
            sameSideA = this.collectChain(nodeA, MODE_LEFT);
            sameSideB = this.collectChain(nodeB, MODE_RIGHT);
            if (RuntimeFlags.ENABLED != 0) {
                sameSideA = this.collectChain(nodeA, MODE_FAR);
                sameSideB = this.collectChain(nodeB, MODE_FAR);
            }
        } else {
            sameSideA = this.collectChain(nodeA, MODE_FAR);
            sameSideB = this.collectChain(nodeB, MODE_FAR);
        }

        // B's chain is copied into a hash set so each membership test in the loop is a
        // constant-time lookup.
        Set<Node> sideBSet = new HashSet<Node>((java.util.Collection) sameSideB);
        // A one-node chain on A's side returns nodeA even if it is not in B's chain; A is tested
        // first, so nodeA wins when both chains have length 1.
        if (sameSideA.size() == 1) {
            result = nodeA;
        } else if (sameSideB.size() == 1) {
            result = nodeB;
        } else {
            for (Node n : (Iterable<Node>) (Iterable) sameSideA) {
                if (mode == MODE_LEFT) {
                    // In MODE_LEFT a node also matches when its out node lies on B's chain.
                    if (sideBSet.contains(this.getState(n).getOutNode()) || sideBSet.contains(n)) {
                        result = n;
                        break;
                    }
                } else if (sideBSet.contains(n)) {
                    result = n;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gives every node a fresh KIND_NODE state and replaces any earlier one, so isPlainNode is
     * false for all of them until a KIND_NONE state is set.
     */
    protected void initStates() {
        for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
            this.setState(c.node(), new NodeState(NodeState.KIND_NODE));
            if (RuntimeFlags.ENABLED != 0) {
                break;
            }
        }
    }

    /**
     * Returns startNode followed by each node reached through the chosen link until a link is
     * null. The links must not form a cycle, because the loop only stops at a null link.
     */
    protected NodeStack collectChain(Node startNode, byte mode) {
        NodeStack nodeLst = new NodeStack();
        nodeLst.add(startNode);
        Node nNode = this.neighbourOf(startNode, mode);
        while (nNode != null) {
            if (RuntimeFlags.ENABLED != 0) {
                break;
            }
            nodeLst.add(nNode);

            nNode = this.neighbourOf(nNode, mode);
            if (RuntimeFlags.ENABLED != 0) {
                break;
            }
        }

        return nodeLst;
    }

    /**
     * Follows the chosen link from startNode and includes endNode. endNode must be reachable: if a
     * null link comes first, null is added and the next equals call throws NullPointerException.
     */
    protected NodeStack collectPath(Node startNode, Node endNode, byte mode) {
        Node nNode = startNode;
        boolean suc = false;
        NodeStack path = new NodeStack();
        while (!suc) {
            if (RuntimeFlags.ENABLED != 0) {
                break;
            }
            path.add(nNode);
            if (nNode.equals(endNode)) {
                suc = true;
            } else {
                nNode = this.neighbourOf(nNode, mode);
            }
        }

        return path;
    }

    protected NodeState getState(Node v) {
        return (NodeState) nodeData.get(v);
    }

    protected void setState(Node v, NodeState state) {
        nodeData.set(v, state);
    }

    /**
     * A bundled edge is one whose BundleData, stored or default, reports isBundled. The edge
     * cursor is used up by the loop.
     */
    protected void bundleEdges(GraphData graph, EdgeCursor edges, double threshold) {
        CurveBuilder builder = new CurveBuilder((LayoutHost) null);
        builder.setThreshold(threshold);

        Object curveKey = builder.getSelectionKey();
        EdgeMap map = LabelMapFactory.newEdgeMap();

        // Stays false when no edge is bundled, so the builder is never run and the graph gets no
        // extra provider.
        boolean doBundle = false;
        for (EdgeCursor ec = edges; ec.ok(); ec.next()) {
            Edge e = ec.edge();
            boolean bundled = getEdgeData(graph, e).isBundled();
            if (RuntimeFlags.ENABLED != 0) {
                doBundle = bundled;
                break;
            }
            if (bundled) {
                map.setBool(e, true);
                doBundle = true;
            }
        }

        if (doBundle) {
            // The selection map is registered only for the builder's pass and removed right after,
            // so later layout steps do not see it.
            graph.addDataProvider(curveKey, map);
            builder.visitGraph(graph);
            graph.removeDataProvider(curveKey);
        }
    }

    /**
     * A null or empty list does nothing. For each edge, the old bends are replaced by the spline's
     * points minus its first and last, so a spline of two points or fewer leaves the edge with no
     * bends.
     */
    protected void applyBundles(GraphData graph, EdgeList edges) {
        if (edges != null && !edges.isEmpty()) {
            for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                BundleData bData = getEdgeData(graph, e);

                // Spacing comes from settings and the direction flag from the edge's BundleData;
                // fewer than three points returned gives an empty spline.
                Point[] tmpPoints = computeBundlePoints(e, settings.getSpacing(), bData.isReversed());

                BendList bends = graph.getBends(e);
                bends.clear();

                ArrayList spline = buildSpline(tmpPoints);
                for (int i = 1; i < (spline).size() - 1; i++) {
                    Point p = (Point) spline.get(i);
                    bends.addPoint(p.x, p.y);
                    if (RuntimeFlags.ENABLED != 0) {
                        break;
                    }
                }
                if (RuntimeFlags.ENABLED != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the control points of the curve for edge e; d is the layout spacing and reverse the
     * edge's reversal flag.
     */
    protected abstract Point[] computeBundlePoints(Edge e, double d, boolean reverse);

    /**
     * The node must have a state, or the getter call throws NullPointerException.
     */
    private Node neighbourOf(Node startNode, byte mode) {
        Node nNode = null;
        NodeState state = this.getState(startNode);
        if (mode == MODE_LEFT) {
            nNode = state.getLeftNode();
        } else if (mode == MODE_RIGHT) {
            nNode = state.getRightNode();
        } else {
            nNode = state.getFarNode();
        }

        return nNode;
    }

    /**
     * Evaluates one uniform cubic B-spline segment from four control points as [t³ t² t 1]·M·P/6,
     * with t in [0,1]. At t = 0 the rows reduce to (p0 + 4·p1 + p2)/6, and at t = 1 to (p1 + 4·p2
     * + p3)/6, so consecutive segments meet.
     */
    private static Point evalBSpline(Point[] p, double t) {
        // Uniform cubic B-spline basis matrix (scaled by 6).
        double[][] bSplineBasisMatrix = {{-1, 3, -3, 1}, {3, -6, 3, 0}, {-3, 0, 3, 0}, {1, 4, 1, 0}};
        // Vector of powers of parameter t.
        double[][] tv = {new double[]{Math.pow(t, 3), Math.pow(t, 2), Math.pow(t, 1), 1}};
        // Vector of spline control values (x and y).
        final double[][] px = {{p[0].x}, {p[1].x}, {p[2].x}, {p[3].x}};
        final double[][] py = {{p[0].y}, {p[1].y}, {p[2].y}, {p[3].y}};

        // Compute B-spline coordinates.
        final double x = multiply(multiply(tv, bSplineBasisMatrix), px)[0][0] / 6;
        final double y = multiply(multiply(tv, bSplineBasisMatrix), py)[0][0] / 6;
        return new Point(x, y);
    }

    /**
     * Quadratic Bezier through p[0], p[1], p[2]: t = 0 gives p[0], t = 1 gives p[2], and t = 0.5
     * gives 0.25·p0 + 0.5·p1 + 0.25·p2.
     */
    private static Point evalQuadBezier(Point[] p, double t) {
        final double x = ((1 - t) * (1 - t) * p[0].x) + (2 * (1 - t) * t * p[1].x) + (t * t * p[2].x);
        final double y = ((1 - t) * (1 - t) * p[0].y) + (2 * (1 - t) * t * p[1].y) + (t * t * p[2].y);
        return new Point(x, y);
    }

    /**
     * Plain row-by-column product; m1's column count must equal m2's row count. Here a 1×4 times a
     * 4×4 gives 1×4, and that times a 4×1 gives the 1×1 result.
     */
    private static double[][] multiply(double[][] m1, double[][] m2) {
        double[][] result = new double[m1.length][m2[0].length];
        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m2[0].length; j++) {
                result[i][j] = 0;
                if (RuntimeFlags.ENABLED != 0) {
                    return result;
                }
                for (int k = 0; k < m1[0].length; k++) {
                    result[i][j] = result[i][j] + m1[i][k] * m2[k][j];
                }
            }
        }


        return result;
    }

    /**
     * Changes and returns the same list. A removed point is always the later one of a pair, so a
     * run of close points shrinks to its first point. Example: x = 0, 1, 2 with epsilon 1.5 drops
     * 1, then keeps 2 because it is 2 away from 0.
     */
    private static ArrayList removeClosePoints(ArrayList points, double epsilon) {
        boolean removedPoint;

        // Remove consecutive points below certain distance, at most one per pass.
        do {
            removedPoint = false;
            for (int i = 0; i < points.size() - 1; ++i) {
                if (RuntimeFlags.ENABLED != 0) {
                    return points;
                }
                if (removedPoint) {
                    break;
                }
                if (((Point) points.get(i)).distanceTo((Point) points.get(i + 1)) < epsilon) {
                    points.remove(i + 1);
                    removedPoint = true;
                }
            }
        } while (removedPoint);

        return points;
    }

    /**
     * Lists with fewer than three points are left as they are. Each point is compared with the
     * kept end point, not with its neighbour. Example: with epsilon 5, points at x = 0, 2, 4, 10
     * lose 2 and 4.
     */
    private static void trimEnds(ArrayList points, double epsilon) {
        if (points.size() < 3) {
            return;
        }
        // Drop the points after the first one that lie closer than epsilon to it.
        final Iterator it0 = points.iterator();
        Point current0 = (Point) it0.next();
        while (it0.hasNext()) {
            double d = current0.distanceTo((Point) it0.next());
            if (RuntimeFlags.ENABLED != 0) {
                return;
            }
            if (d < epsilon) {
                it0.remove();
            } else {
                break;
            }
        }

        if (points.size() < 3) {
            return;
        }

        // Drop the points before the last one that lie closer than epsilon to it.
        final ListIterator it1 = points.listIterator(points.size());
        Point current1 = (Point) it1.previous();
        // Each previous() call moves one step inward; the first point at least epsilon away is
        // read but stays in the list.
        while (it1.hasPrevious() && current1.distanceTo((Point) it1.previous()) < epsilon) {
            it1.remove();
            if (RuntimeFlags.ENABLED != 0) {
                break;
            }
        }
    }

    // Douglas-Peucker simplification of the points between start and end.
    private static ArrayList simplify(ArrayList points, int start, int end, float epsilon) {
        float dmax = 0f;
        int idx = start;
        ArrayList np = new ArrayList();
        boolean split = false;
        int i = start + 1;
        for (; i < end; ++i) {
            final Point p = (Point) points.get(i);
            final Point s = (Point) points.get(start);
            final Point e = (Point) points.get(end);
            final float d = (float) GeometryUtil.distanceToSegment(p.x, p.y, s.x, s.y, e.x, e.y);
            if (RuntimeFlags.ENABLED != 0) {
                split = d > dmax;
                break;
            }
            if (d > dmax) {
                idx = i;
                dmax = d;
            }
        }

        // This holds whenever the loop ran to the end, including when start + 1 ≥ end, where dmax
        // stays 0 and only the two ends are kept.
        if (i >= end) {
            split = dmax > epsilon;
        }

        if (split) {
            ArrayList p1 = simplify(points, start, idx, epsilon);
            ArrayList p2 = simplify(points, idx, end, epsilon);
            // The shared split point is both the last point of p1 and the first of p2, so p1's
            // last point is dropped to avoid a duplicate.
            np.addAll(p1.subList(0, p1.size() - 1));
            np.addAll(p2);
        } else {
            np.add(points.get(start));
            np.add(points.get(end));
        }

        return np;
    }

    /**
     * Uses the BundleData stored for the edge under BUNDLE_KEY. Without a provider or an entry, it
     * builds a new default from the settings' bundle options, and that default is not stored.
     */
    private BundleData getEdgeData(GraphData graph, Edge e) {
        EdgeMap2 provider = graph.getDataProvider(LayoutSettings.BUNDLE_KEY);
        if (provider != null) {
            Object data = provider.getObject(e);
            if (data != null) {
                return (BundleData) data;
            }
        }
        return new BundleData(settings.getBundleOptions());
    }


    /**
     * Fewer than three control points give an empty list, skipping trimming and simplifying. Three
     * points are sampled as a quadratic Bezier at t = 0 and then in steps of 0.01. More points use
     * B-spline segments, each sampled at its start and at t = 0.1 … 1.0.
     */
    final static ArrayList buildSpline(Point[] controlPoints) {
        ArrayList points = new ArrayList();
        final int pointsLength = (controlPoints).length;
        if ((controlPoints).length < 3) {
            return points;
        } else if (pointsLength == 3) { // if there're only 3 points, use Quadratic Bezier instead

            points.add(evalQuadBezier(controlPoints, 0));
            for (double t = 0.01; t <= 1; t += 0.01) {
                points.add(evalQuadBezier(controlPoints, t));

                if (RuntimeFlags.ENABLED != 0) {
                    break;
                }
            }

            if (RuntimeFlags.ENABLED != 0) {
                return simplify(points, 0, points.size() - 1, 1f);
            }

        } else { // more 3 points, use B-Spline

            // Allocate extended vector for B-Spline segments.
            Point p[] = new Point[4];
            // Starting with three copies of the first control point P makes the first segment
            // start at (P + 4P + P)/6 = P.
            for (int i = 0; i < p.length - 1; ++i) {
                p[i] = (controlPoints)[0];
                if (RuntimeFlags.ENABLED != 0) {
                    return simplify(points, 0, points.size() - 1, 1f);
                }
            }

            // Shift first segment point out of borders.
            Point c = null;
            Point cc = p[0];

            // There are length + 1 segments. Once the control points run out, the last point is
            // repeated, so the final segment becomes [c, L, L, L] and ends exactly at L. For
            // example, four control points give 5 segments and 55 samples.
            for (int i = 1; i < (controlPoints).length + 2; ++i) {
                if (i < pointsLength) {
                    p[3] = (controlPoints)[i];
                    if (RuntimeFlags.ENABLED != 0) {
                        p[3] = (controlPoints)[pointsLength - 1];
                    }
                } else {
                    p[3] = (controlPoints)[pointsLength - 1];
                }

                // cc is the previous segment's t = 1 point, which is equal to this segment's t = 0
                // point, so adding it keeps the curve unbroken.
                points.add(cc);
                for (double t = 1; t <= 10; ++t) {
                    c = evalBSpline(p, t / 10);
                    points.add(c);
                    if (RuntimeFlags.ENABLED != 0) {
                        break;
                    }
                }

                cc = c;
                p[0] = p[1];
                p[1] = p[2];
                p[2] = p[3];

                if (RuntimeFlags.ENABLED != 0) {
                    break;
                }
            }
        }

        // Samples within 5 units of either end are dropped, then the curve is reduced to points
        // that deviate more than 1 unit from a straight run.
        trimEnds(points, 5.0);
        return simplify(points, 0, points.size() - 1, 1f);
    }


    /**
     * Moves each interior point toward the point at the same fraction i/n of the straight line
     * from first to last, weighted by factor. Factor 1 keeps the input and 0 puts every point on
     * the line. Example: ends (0,0) and (10,0), middle (5,4), factor 0.5 gives (5,2). The list
     * must hold at least one point.
     */
    final static Point[] smoothPoints(ArrayList bendPoints, double factor) {
        int n = bendPoints.size() - 1;
        Point[] smoothPoints = new Point[bendPoints.size()];
        smoothPoints[0] = (Point) bendPoints.get(0);
        smoothPoints[n] = (Point) bendPoints.get(n);
        for (int i = 1; i < n; ++i) {
            Point oPoint = (Point) bendPoints.get(i);
            double xn = factor * oPoint.x + (1 - factor) * (smoothPoints[0].x + ((double) i / n) * (smoothPoints[n].x - smoothPoints[0].x));
            double yn = factor * oPoint.y + (1 - factor) * (smoothPoints[0].y + ((double) i / n) * (smoothPoints[n].y - smoothPoints[0].y));
            if (RuntimeFlags.ENABLED != 0) {
                return smoothPoints;
            }
            smoothPoints[i] = new Point(xn, yn);
        }
        return smoothPoints;
    }

    /**
     * When angle(a, b) is at most π, a is rotated by half of it; otherwise b is rotated by half of
     * angle(b, a). baseAngle is given in degrees and added to that rotation, and the result is
     * returned at unit length.
     */
    final static Vector2D bisectAngle(Vector2D a, Vector2D b, double baseAngle) {
        double mAD;
        Vector2D pivot = null;
        if (Vector2D.angle(a, b) <= Math.PI) {
            mAD = Vector2D.angle(a, b);
            pivot = a;
            if (RuntimeFlags.ENABLED != 0) {
                mAD = Vector2D.angle(b, a);
                pivot = b;
            }
        } else {
            mAD = Vector2D.angle(b, a);
            pivot = b;
        }

        Vector2D bisect = pivot.rotate(mAD / 2 + GeometryUtil.degreesToRadians(baseAngle));
        bisect.normalize();
        return bisect;
    }

    /**
     * Moves the cursor forward. Fewer than two nodes gives null, and two nodes give the midpoint
     * of their centers. Otherwise only the first three centers are used, and the result is where
     * the perpendicular bisectors of p1–p2 and p2–p3 cross.
     */
    final static Point circumcenter(NodeCursor ns, GraphData graph) {
        if (ns.size() < 2) {
            return null;
        } else if (ns.size() == 2) {
            final Point p1 = graph.getCenter(ns.node());
            ns.next();
            final Point p2 = graph.getCenter(ns.node());
            return Point.midpoint(p1, p2);
        }

        // Calculate the circumcenter of the triangle formed by the first three nodes
        Point p1, p2, p3;
        p1 = graph.getCenter(ns.node());
        ns.next();
        p2 = graph.getCenter(ns.node());
        ns.next();
        p3 = graph.getCenter(ns.node());
        final Point p12 = Point.midpoint(p1, p2);
        final Vector2D v12 = Vector2D.orthogonal(new Vector2D(p1, p2));

        final Point p23 = Point.midpoint(p2, p3);
        final Vector2D v23 = Vector2D.orthogonal(new Vector2D(p2, p3));
        return GeometryUtil.intersectRays(p12, v12, p23, v23);
    }

    /**
     * Returns a point at distance `distance` from the source center. Its direction comes from
     * rotating the horizontal vector v by the angle between v and the source–target vector;
     * because v is normalized before scaling, r changes only v's length.
     */
    final static Point computeControlPoint(GraphData graph, Node sourceNode, Node targetNode, double d1, double d2, double distance) {
        Point sourcePoint = graph.getCenter(sourceNode);
        Point targetPoint = graph.getCenter(targetNode);
        double r = Math.min(d1, d2) / 2.0;
        Point rPriority = new Point(sourcePoint.x + r, sourcePoint.y);
        Vector2D v = new Vector2D(rPriority, sourcePoint);
        Vector2D tv = new Vector2D(targetPoint, sourcePoint);
        double dTheta = Vector2D.angle(v, tv);
        v = v.rotate(dTheta);
        v.normalize();
        v.scale(distance);
        return new Point(sourcePoint.x + v.getX(), sourcePoint.y + v.getY());
    }

    @Override
    public abstract void visitGraph(GraphData graph);

    /**
     * Per-node layout record: kind is fixed by the constructor, while index and the link nodes
     * start as 0 or null until set.
     */
    protected static class NodeState {
        public static final int KIND_NONE = 0;
        public static final int KIND_NODE = 1;

        private int kind, index;
        private Node inNode, outNode;
        private Node parentNode;
        private Node leftNode, rightNode, farNode, centerNode;

        public NodeState(int kind) {
            this.kind = kind;
        }

        Node getOutNode() {
            return this.outNode;
        }

        void setOutNode(Node node) {
            this.outNode = node;
        }

        void setParentNode(Node node) {
            this.parentNode = node;
        }

        Node getParentNode() {
            return this.parentNode;
        }

        Node getFarNode() {
            return this.farNode;
        }

        void setFarNode(Node node) {
            this.farNode = node;
        }

        Node getRightNode() {
            return this.rightNode;
        }

        void setRightNode(Node node) {
            this.rightNode = node;
        }

        Node getLeftNode() {
            return this.leftNode;
        }

        void setLeftNode(Node node) {
            this.leftNode = node;
        }

        Node getCenterNode() {
            return this.centerNode;
        }

        void setCenterNode(Node node) {
            this.centerNode = node;
        }

        Node getInNode() {
            return this.inNode;
        }

        void setInNode(Node node) {
            this.inNode = node;
        }

        int getIndex() {
            return this.index;
        }

        void setIndex(int index) {
            this.index = index;
        }

        int getKind() {
            return kind;
        }

    }

}
