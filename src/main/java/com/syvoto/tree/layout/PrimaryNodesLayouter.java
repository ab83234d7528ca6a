/*
 * Places a node's neighbours on two opposite sides of its bounds, left and right when the
 * orientation is horizontal and top and bottom otherwise. The neighbours are split into a first
 * and a second group by collectFirstHalf and collectSecondHalf. These use the PRIMARY_NODES_KEY
 * data when the context has it, and otherwise split by in-edges and out-edges. createContext
 * shifts each child's route against the node's bounds and adds it to the node's route. RoutingPass
 * splits the node into two helper nodes for the pass, with placeNodes creating them and finish
 * merging them back, so placeNodes must run before finish.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.LayoutOptions;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;

public class PrimaryNodesLayouter extends AbstractPathRouter {

    /**
     * When the context provides data under this key, neighbours whose value is true go to the
     * first group and all others go to the second.
     */
    public static final TypedKey<Boolean> PRIMARY_NODES_KEY =
            new TypedKey<Boolean>(PrimaryNodesLayouter.class, "PrimaryNodesDpKey");

    /**
     * Assigned to the left helper node in RoutingPass.placeNodes, while trailingSpacing goes to
     * the right helper node.
     */
    private final EdgeRouter leadingSpacing;
    private final EdgeRouter trailingSpacing;
    /**
     * Holds an Orientation2 code; createContext compares it only with the HORIZONTAL code, so
     * every other value takes the vertical branch.
     */
    private byte orientation;

    public PrimaryNodesLayouter(RouterOption routeMode, EdgeRouter leadingSpacing, EdgeRouter trailingSpacing) {
        super(routeMode);
        this.leadingSpacing = leadingSpacing;
        this.trailingSpacing = trailingSpacing;
    }

    @Override
    public PathVisitor createCallback(RoutingStrategy rs, GraphData context, Node graph) {
        // Each call gets a new pass bound to this layouter, so the pass can read both spacing
        // routers.
        return new RoutingPass(this, context, graph);
    }

    @Override
    public void visitNode(Node graph, GenericMap nodeSide) {

    }

    @Override
    public RoutingStrategy.RoutingResult createContext(EdgeMap2 edgeDirection, EdgeMap2 subordinate, GraphData context, Node graph, PortSide hint) {

        boolean flag = AbstractPathRouter.debugEnabled;

        // A node with no edges gets the result already stored for it in edgeDirection, and no
        // route is built.
        if (graph.degree() != 0) {
            // The maps and context are stored on the instance before any route is fetched or
            // created.
            this.primaryMap = edgeDirection;
            this.secondaryMap = subordinate;
            this.graphData = context;

            this.pending = new ArrayList<>();
            EdgeRoute route = this.getRoute(graph);
            RoutingStrategy.RoutingResult.Bounds bounds = route.getBounds();
            double left = bounds.getMinX();
            double top = bounds.getMinY();
            double right = bounds.getMaxX();
            double bottom = bounds.getMaxY();
            double midX = bounds.getCenterX();
            double midY = bounds.getCenterY();
            // Uses the same grouping calls as RoutingPass.placeNodes, so the children placed here
            // match the edges moved there.
            NodeStack firstHalf = this.collectFirstHalf(graph, context);
            NodeStack secondHalf = this.collectSecondHalf(graph, context);

            Node child;
            EdgeRoute newRoute;
            EdgeRoute oldRoute;

            // current and limit hold the orientation codes in the first pass
            // and the bounds of the second-half index in the second pass
            int index = 0;
            int current = 0;
            int limit = 0;
            boolean ready;
            while (true) {
                if (index < firstHalf.size()) {
                    child = (Node) firstHalf.get(index);
                    newRoute = createRoute(child);
                    oldRoute = getRoute(child);
                    current = orientation;
                    limit = (byte) Orientation2.HORIZONTAL.getCode();
                    if (flag) {
                        ready = true;
                        break;
                    }
                    // Horizontal: x = left - old width and y = midY - old y; for example, left 100
                    // and old width 20 give x 80. Vertical: x = midX - old width and y = top - old
                    // height; for example, midX 50 and width 10 give x 40.
                    if (current == limit) {
                        newRoute.setX(-oldRoute.getWidth() + left);
                        newRoute.setY(-oldRoute.getMinY() + midY);
                    } else {
                        newRoute.setX(-oldRoute.getWidth() + midX);
                        newRoute.setY(-oldRoute.getHeight() + top);
                    }
                    route.addChild(newRoute);

                    ++index;
                    continue;
                }
                // index is reset here because the second loop reuses it to walk the second group.
                index = 0;
                ready = false;
                break;
            }

            // On the first pass ready is false, so current and limit are loaded from index and the
            // group size; each placement clears ready so they are reloaded. The loop ends once
            // index reaches the size.
            while (true) {
                if (ready) {
                    if (current < limit) {
                        child = (Node) secondHalf.get(index);
                        newRoute = createRoute(child);
                        oldRoute = getRoute(child);
                        if (!flag) {
                            if (orientation == (byte) Orientation2.HORIZONTAL.getCode()) {
                                // Second-group children sit against the right edge (horizontal) or
                                // the bottom edge (vertical), using the route's offset rather than
                                // its position.
                                newRoute.setX(-oldRoute.getConnectorX() + right);
                                newRoute.setY(-oldRoute.getMinY() + midY);
                            } else {
                                newRoute.setX(-oldRoute.getWidth() + midX);
                                newRoute.setY(-oldRoute.getConnectorY() + bottom);
                            }
                            route.addChild(newRoute);

                            ++index;
                            ready = false;
                            continue;
                        }
                    }
                    // The route is finished before it is converted to the result.
                    route.updateConnector();
                    return route.toResult();
                }
                current = index;
                limit = secondHalf.size();
                ready = true;
            }

        } else {
            return (RoutingStrategy.RoutingResult) edgeDirection.getObject(graph);
        }
    }

    /**
     * Returns the neighbours for the trailing side; with no PRIMARY_NODES_KEY data this is the
     * targets of the first out-edges.
     */
    protected NodeStack collectSecondHalf(Node graph, GraphData context) {

        boolean flag = AbstractPathRouter.debugEnabled;

        NodeStack result = new NodeStack();
        final EdgeMap2 dataProvider = context.getDataProvider(PRIMARY_NODES_KEY);
        if (dataProvider == null) {
            // Takes the larger half: degree 5 gives half 2 and remaining 3. Fewer are taken if the
            // out-edges run out first.
            int half = graph.degree() / 2;
            int remaining = graph.degree() - half;
            int taken = 0;
            Edge outEdge = graph.firstOutEdge();
            while (outEdge != null && taken < remaining) {
                result.add(outEdge.target());

                ++taken;
                outEdge = outEdge.nextOutEdge();

                if (flag) break;
            }
            if (!flag) return result;
        }

        EdgeCursor cursor = graph.edges();
        Edge edge;
        while (cursor.ok()) {
            edge = cursor.edge();
            // This is the complement of the test in collectFirstHalf, so each neighbour lands in
            // exactly one group.
            if (!dataProvider.asBoolean(edge.opposite(graph))) {
                result.add(edge.opposite(graph));
            }
            cursor.next();

            if (flag) break;
        }
        return result;
    }

    /**
     * Without PRIMARY_NODES_KEY data, returns the sources of the first degree/2 in-edges, rounded
     * down: degree 5 gives 2.
     */
    protected NodeStack collectFirstHalf(Node graph, GraphData context) {

        boolean flag = AbstractPathRouter.debugEnabled;

        NodeStack result = new NodeStack();
        final EdgeMap2 dataProvider = context.getDataProvider(PRIMARY_NODES_KEY);
        if (dataProvider == null) {
            int half = graph.degree() / 2;
            int taken = 0;
            Edge inEdge = graph.firstInEdge();
            while (inEdge != null && taken < half) {
                result.add(inEdge.source());

                ++taken;
                inEdge = inEdge.nextInEdge();

                if (flag) break;
            }
            if (!flag) return result;
        }

        EdgeCursor cursor = graph.edges();
        Edge edge;
        while (cursor.ok()) {
            edge = cursor.edge();
            if (dataProvider.asBoolean(edge.opposite(graph))) {
                result.add(edge.opposite(graph));
            }
            cursor.next();

            if (flag) break;
        }
        return result;
    }

    /**
     * Unused by this class, which does its placement in createContext; calling it always throws.
     */
    @Override
    protected PortSide sideOf(Node graph) {
        throw new IllegalStateException("Should not reach");
    }

    @Override
    protected EdgeRoute layoutNode(Node graph, PortSide hint) {
        throw new IllegalStateException("Should not reach");
    }

    /**
     * Splits the node into a left and a right helper node for the pass and merges them back in
     * finish.
     */
    private static class RoutingPass implements PathVisitor {
        private GraphData data;
        private Node graph;
        private Node leftLayer;
        private Node rightLayer;
        private final PrimaryNodesLayouter owner;

        RoutingPass(PrimaryNodesLayouter owner, GraphData context, Node graph) {
            this.owner = owner;
            this.data = context;
            this.graph = graph;
        }

        @Override
        public void placeNodes(GenericMap layouterProvider, GenericMap centerSide, GenericMap nodeSide) {

            //*** Creating initial structure
            boolean flag = AbstractPathRouter.debugEnabled;

            // Both helpers start with a copy of the node's location and size.
            BoundingBox frame = data.getLayout(this.graph);
            this.leftLayer = this.data.createNode();
            BoundingBox leftFrame = data.getLayout(this.leftLayer);
            leftFrame.setLocation(frame.getX(), frame.getY());
            leftFrame.setSize(frame.getWidth(), frame.getHeight());
            // Each helper gets its spacing router, and copies the node's centerSide and nodeSide
            // values, so it is treated like the node.
            layouterProvider.put(this.leftLayer, owner.leadingSpacing);
            centerSide.put(this.leftLayer, centerSide.get(this.graph));
            nodeSide.put(this.leftLayer, nodeSide.get(this.graph));
            this.rightLayer = this.data.createNode();
            BoundingBox rightFrame = data.getLayout(this.rightLayer);
            rightFrame.setLocation(frame.getX(), frame.getY());
            rightFrame.setSize(frame.getWidth(), frame.getHeight());
            layouterProvider.put(this.rightLayer, owner.trailingSpacing);
            centerSide.put(this.rightLayer, centerSide.get(this.graph));
            nodeSide.put(this.rightLayer, nodeSide.get(this.graph));
            NodeStack firstHalf = this.owner.collectFirstHalf(this.graph, this.data);
            NodeStack secondHalf = this.owner.collectSecondHalf(this.graph, this.data);

            NodeCursor trimSpaceOp = firstHalf.cursor();
            Edge edge;

            while (true) {
                if (trimSpaceOp.ok()) {
                    Node sequencer = trimSpaceOp.node();
                    // The edge to each first-group neighbour is moved onto the left helper and
                    // keeps its other end.
                    edge = this.graph.getEdgeTo(sequencer);
                    this.data.changeEdge(edge, this.leftLayer, edge.target());
                    trimSpaceOp.next();

                    if (flag) break;

                    continue;
                }
                trimSpaceOp = secondHalf.cursor();
                break;
            }

            while (true) {
                if (trimSpaceOp.ok()) {
                    Node opposite = trimSpaceOp.node();
                    edge = this.graph.getEdgeTo(opposite);
                    this.data.changeEdge(edge, this.rightLayer, edge.target());
                    trimSpaceOp.next();

                    if (flag) break;

                    continue;
                }

                // Both helpers are merged only after all edges have been moved.
                moveInEdges(this.leftLayer);
                moveInEdges(this.rightLayer);
                break;
            }

            // A nonzero layoutFlag inverts the shared static debugEnabled, which every later read
            // in these classes sees.
            if (LayoutOptions.layoutFlag != 0) {
                flag = !flag;
                AbstractPathRouter.debugEnabled = flag;
            }
        }

        /**
         * Moves the node's in-edges onto the helper; finish moves them back.
         */
        private void moveInEdges(Node helper) {
            for (Edge in = this.graph.firstInEdge(); in != null; in = this.graph.firstInEdge()) {
                this.data.changeEdge(in, in.source(), helper);
            }
        }

        /**
         * Moves the helper's out-edges back onto the node.
         */
        private void restoreOutEdges(Node helper) {
            for (Edge out = helper.firstOutEdge(); out != null; out = helper.firstOutEdge()) {
                this.data.changeEdge(out, this.graph, out.target());
            }
        }

        @Override
        public void finish() {

            boolean flag = AbstractPathRouter.debugEnabled;

            Edge edge = this.leftLayer.firstInEdge();

            Edge nextIn;
            while (true) {
                if (edge != null) {
                    // The next edge is read before attachEdge moves the current one off the
                    // helper.
                    nextIn = edge.nextInEdge();
                    this.data.changeEdge(edge, edge.source(), this.graph);
                    edge = nextIn;

                    if (flag) break;

                    continue;
                }
                restoreOutEdges(this.leftLayer);
                this.data.removeNode(this.leftLayer);
                break;
            }

            edge = this.rightLayer.firstInEdge();

            while (edge != null) {
                nextIn = edge.nextInEdge();
                this.data.changeEdge(edge, edge.source(), this.graph);
                edge = nextIn;

                if (flag) return;

            }

            restoreOutEdges(this.rightLayer);
            this.data.removeNode(this.rightLayer);
        }

    }

    /**
     * Converts the stored code back to the enum.
     */
    Orientation2 getOrientation() {
        return Orientation2.fromCode(this.orientation);
    }

    /**
     * Only HORIZONTAL and VERTICAL are stored; any other value throws IllegalArgumentException and
     * leaves the field unchanged.
     */
    void setOrientation(Orientation2 orientation) {
        switch(orientation) {
            case HORIZONTAL:
            case VERTICAL:
                this.orientation = (byte)orientation.getCode();

                if (AbstractPathRouter.debugEnabled) {
                    break;
                }
                return;
            default:
                break;
        }
        throw new IllegalArgumentException();
    }

    public EdgeRouter getTrailingSpacing() {
        return trailingSpacing;
    }

    public EdgeRouter getLeadingSpacing() {
        return leadingSpacing;
    }
}
