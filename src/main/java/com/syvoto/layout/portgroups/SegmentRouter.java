/*
 * Distributes the path segments of edges that the route-policy provider marks false down through
 * nodes and turns them into endpoints. init collects these segments as EdgeRun objects, either
 * whole edges or single routable segments. visitNode hands all pending runs to the first node it
 * sees. visitNodeList pushes each run held by a node down to the given nodes that its segments
 * cross, splitting the run where a segment leaves a node. visit turns the runs a node holds into
 * Endpoint objects on that node's queue. All of these steps share segmentsByNode.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.BendCursor;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.TypedKey3;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelSide;
import com.syvoto.routing.orthogonal.RoutingConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class SegmentRouter
        extends RouterBase {

    private static final double EPSILON = 1.0E-6;

    /**
     * Runs waiting at each node; addSegment creates each node's list on first use.
     */
    private HashMap segmentsByNode;

    /**
     * Runs collected by init until visitNode assigns them; visitNode sets it back to null after
     * assigning them.
     */
    private List<Object> pendingSegments;

    @Override
    public void dispose() {
        super.dispose();
        segmentsByNode = null;
        pendingSegments = null;
    }

    @Override
    public void visitNodeList(Node node, List<Object> edges) {

        List segments = (List) segmentsByNode.get(node);
        if (segments != null) {

            for (Iterator it = segments.iterator(); it.hasNext(); ) {
                EdgeRun current = (EdgeRun) it.next();

                Edge edge = current.edge;

                int startIndex = 0;
                Node boundaryNode = null;

                // While a segment ends inside the current boundary node the run continues. When a
                // segment leaves it, the segments from startIndex through this one go to that
                // node, and the partner search restarts from this segment. For example, with
                // segments 0 to 4 and segment 2 leaving node A, a slice of length 3 (segments 0, 1
                // and 2) goes to A.
                for (int i = 0; i < current.edges.length; i++) {
                    Bend bend = current.edges[i];

                    if (boundaryNode != null && !boundaryNode.getBounds().contains(bend.getEnd())) {

                        addSegment(boundaryNode, sliceSegment(edge, current, startIndex, i - startIndex + 1));
                    } else if (boundaryNode != null) {
                        // the segment still ends inside the current node
                        continue;
                    }

                    // The segment's index in the edge is the run's offset plus i, which is used
                    // for runs given to nodes the segment only crosses.
                    boundaryNode = findPartner(edges, bend, boundaryNode, current.offset + i, edge);

                    startIndex = i;

                    // When a segment ends in no node, the rest of this run is not passed on.
                    if (boundaryNode == null) {
                        break;
                    }
                }

                // The tail from startIndex to the end of the run goes to the node holding the last
                // checked segment's end.
                if (boundaryNode != null) {
                    addSegment(boundaryNode, sliceSegment(edge, current, startIndex, current.edges.length - startIndex));
                }
            }

            // Runs are removed once distributed, so each one is passed on only once.
            segmentsByNode.remove(node);
        }
    }

    /**
     * Among the nodes the segment intersects, returns the last one whose bounds contain the
     * segment's end, or null if there is none. Every other crossed node except the current
     * boundary node receives a one-segment run at this index.
     */
    private Node findPartner(List<Object> edges, Bend bend, Node boundaryNode, int index, Edge edge) {

        Node local = null;
        List<Object> filtered = filterByEdge(edges, bend);

        for (Node candidate : (List<Node>) (List) filtered) {

            if (candidate.getBounds().contains(bend.getEnd())) {
                local = candidate;
            } else if (candidate != boundaryNode) {

                addSegment(candidate, new EdgeRun(edge, new Bend[]{bend}, index));
            }
        }

        return local;
    }

    private void addSegment(Node node, EdgeRun segment) {
        List segments = (List) segmentsByNode.get(node);

        if (segments == null) {
            segments = new ArrayList();
            segmentsByNode.put(node, segments);
        }

        segments.add(segment);
    }

    private List<Object> filterByEdge(List<Object> endPoints, Bend bend) {
        List filtered = new ArrayList();

        for (Node candidate : (List<Node>) (List) endPoints) {
            if (bend.intersects(candidate.getBounds())) {
                filtered.add(candidate);
            }
        }

        return filtered;
    }

    @Override
    public void visit(Node node) {

        List segments = (List) segmentsByNode.get(node);
        if (segments != null && segments.size() > 0) {

            EndpointQueue queue = node.getEndpoints();

            for (Iterator it = segments.iterator(); it.hasNext(); ) {
                EdgeRun current = (EdgeRun) it.next();

                Bounds2 bounds2 = node.getBounds();

                // Only the run's first start point and last end point are classified against the
                // node's bounds.
                Point src = current.edges[0].getStart();
                Point tgt = current.edges[current.edges.length - 1].getEnd();

                Bound startBound = classifyPoint(bounds2, src, true);
                Bound endBound = classifyPoint(bounds2, tgt, false);

                Endpoint endpoint = new Endpoint(
                        current.edge,
                        node,
                        startBound.anchor,
                        endBound.anchor,
                        startBound.side,
                        endBound.side,
                        current.offset);

                queue.add(endpoint);
            }
        }
    }

    /**
     * Checks the left, right, top and bottom borders in that order, within EPSILON, and picks the
     * first one the point lies on or beyond. The Probe is built from the point's coordinate along
     * that border (given twice), the border's coordinate, and a flag that is true for the left and
     * right borders. Start and end points on the same border get opposite LabelSide values. A
     * point strictly inside gives null for both side and probe.
     */
    private Bound classifyPoint(Bounds2 bounds, Point p, boolean isSource) {
        double minX = bounds.getX();
        double maxX = minX + bounds.getWidth();
        double minY = bounds.getY();
        double maxY = minY + bounds.getHeight();

        double x = p.getX();
        double y = p.getY();

        if (x < minX + EPSILON) {
            return new Bound(isSource ? LabelSide.right : LabelSide.left,
                    new Probe(y, y, minX, true));
        } else if (x > maxX - EPSILON) {
            return new Bound(isSource ? LabelSide.left : LabelSide.right,
                    new Probe(y, y, maxX, true));
        } else if (y < minY + EPSILON) {
            return new Bound(isSource ? LabelSide.down : LabelSide.up,
                    new Probe(x, x, minY, false));
        } else if (y > maxY - EPSILON) {
            return new Bound(isSource ? LabelSide.up : LabelSide.down,
                    new Probe(x, x, maxY, false));
        } else {
            return new Bound(null, null);
        }
    }

    @Override
    public void visitNode(Node node) {
        // Only the first node visited after init receives the pending runs; later calls find
        // pendingSegments null.
        if (pendingSegments != null) {
            segmentsByNode.put(node, pendingSegments);
            pendingSegments = null;
        }
    }

    @Override
    public void init(LayoutContext ctx, LayoutSink setup) {
        super.init(ctx, setup);

        GraphData layoutGraph = ctx.getGraphData();
        segmentsByNode = new HashMap();

        RoutingParameters parameters = ctx.getParameters();

        TypedKey3 key = parameters.getRoutingKey();
        EdgeMap2 routePolicy = layoutGraph.getDataProvider(key);

        byte wholeByte = (byte) RoutingConstants.ROUTE_ALL_EDGES.getValue();
        byte configByte = (byte) parameters.getRoutingPolicy().getValue();
        // Collection happens only when the configured policy differs from ROUTE_ALL_EDGES and a
        // route-policy provider exists; both policy values are narrowed to bytes before comparing.
        if (configByte != wholeByte && routePolicy != null) {

            pendingSegments = new ArrayList();
            EdgeCursor ec = layoutGraph.edges();
            while (ec.ok()) {
                Edge edge = ec.edge();

                if (!routePolicy.asBoolean(edge)) {
                    BendCursor bc = layoutGraph.getPathPoints(edge).segmentIterator();

                    // In whole-edge mode all segments go into one run at offset 0. Otherwise each
                    // routable segment becomes its own run, and count records its position among
                    // all of the edge's segments, including the non-routable ones.
                    if (RoutingParameters.routesWholeEdge(edge, layoutGraph)) {
                        Bend[] bends = RoutingParameters.getSegments(edge, layoutGraph);
                        pendingSegments.add(new EdgeRun(edge, bends, 0));
                    } else {

                        int count = 0;
                        while (bc.ok()) {
                            Bend current = bc.bend();
                            if (RoutingParameters.isRoutable(current)) {
                                pendingSegments.add(new EdgeRun(edge, new Bend[]{current}, count));
                            }
                            bc.next();
                            count++;
                        }
                    }
                }

                ec.next();
            }
        }
    }

    /**
     * Copies length segments from start, with offset set to the run's offset plus start so indices
     * stay relative to the whole edge; for example, offset 3, start 2 and length 2 cover edge
     * indices 5 and 6.
     */
    private EdgeRun sliceSegment(Edge edge, EdgeRun run, int start, int length) {
        Bend[] subSegment = new Bend[length];
        System.arraycopy(run.edges, start, subSegment, 0, length);
        return new EdgeRun(edge, subSegment, run.offset + start);
    }

    private static class EdgeRun {

        /**
         * Consecutive path segments of the edge; offset is the index of the first one among the
         * edge's segments.
         */
        final Bend[] edges;

        final Edge edge;

        final int offset;

        EdgeRun(Edge edge, Bend[] edges, int offset) {
            this.edge = edge;
            this.edges = edges;
            this.offset = offset;
        }
    }

    /**
     * Side and probe for one end of a run; both are null when the point lies inside the node.
     */
    private static class Bound {

        final Probe anchor;

        final LabelSide side;

        Bound(LabelSide side, Probe anchor) {
            this.side = side;
            this.anchor = anchor;
        }
    }
}
