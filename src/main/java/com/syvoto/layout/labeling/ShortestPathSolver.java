/*
 * Answers path queries on a network of faces kept alongside a planar embedding. Each query wires
 * the two extra nodes, source and target, to the faces around its two end nodes and adds labelled
 * face-to-face edges along the tree path between them. Every edge added for a query is recorded in
 * touched and removed at the start of the next query, so queries must not overlap. Per-edge labels
 * and predecessors live in a lazily filled edge map. computeFlows replaces one face node by
 * several successor face nodes and rebuilds their dual edges.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.graph.algo.ShortestPaths;

class ShortestPathSolver extends DualNetwork {
    private Node source;
    private Node target;
    /**
     * Holds the edges created for the current query only; clearTouched deletes them before the
     * next one.
     */
    private EdgeList touched;
    /**
     * Holds one EdgeState per network edge, created on first access by stateOf.
     */
    private EdgeMap states = network.createEdgeMap();
    /**
     * setupNetwork uses 0 and 1 for the source and target edges, and propagateLabels uses 3 and 4.
     * getLabel reports 2 for any edge that has a twin.
     */
    public static final int LABEL_NONE = 0;
    public static final int LABEL_FIRST = 1;
    public static final int LABEL_SPECIAL = 2;
    public static final int LABEL_THIRD = 3;
    public static final int LABEL_FOURTH = 4;

    public ShortestPathSolver(LabelEnvironment graph) {
        super(graph);
        this.build();
        this.source = network.createNode();
        this.target = network.createNode();
        this.touched = new EdgeList();
    }

    @Override
    public void reset() {
        // Temporary edges go first, then the two extra nodes and the state map, and only then the
        // superclass state. Nothing may be queried afterwards, because the state map is disposed.
        this.clearTouched();
        network.removeNode(this.source);
        network.removeNode(this.target);
        network.disposeEdgeMap(this.states);
        super.reset();
    }

    public EdgeList findPath(Node src, Node tgt) {
        EdgeList path = null;
        this.clearTouched();
        this.setupNetwork(src, tgt);
        // The path runs from the extra source node to the extra target node, so its first and last
        // edges are always connector edges added by setupNetwork.
        path = ShortestPaths.shortestPath(this.network, this.source, this.target, true, ShortestPaths.unitWeights(this.network));
        return path;
    }

    public double minCostFlow(Node src, Node tgt, EdgeList blocked, EdgeList path) {
        boolean aborted = LabelLayoutGraph.aborted;
        this.clearTouched();
        this.setupNetwork(src, tgt);
        // Every edge starts with the same cost, then the dual edge of each blocked edge is set to
        // zero. As a result, crossing a blocked edge adds nothing to the returned distance.
        double[] costs = ShortestPaths.unitWeights(this.network);

        for(EdgeCursor edgeCursor = blocked.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            Edge blockedEdge = edgeCursor.edge();
            if (aborted) {
                break;
            }

            costs[this.copyOf(blockedEdge).index()] = 0.0D;
        }

        Edge[] shortestEdges = new Edge[this.network.nodeCount()];
        double distance = ShortestPaths.pathLength(this.network, this.source, this.target, true, costs, shortestEdges);
        // The path is appended to the caller's list rather than replacing it, so pass an empty
        // list to get a single path.
        path.addAll(ShortestPaths.pathEdges(this.source, this.target, shortestEdges));
        return distance;
    }

    /**
     * Works like minCostFlow, except that the endpoints are those of the given embedding edge and
     * the zero-cost set is whatever crossingEdges reports for that edge.
     */
    public double pathCost(Edge edge, EdgeList path) {
        boolean aborted = LabelLayoutGraph.aborted;
        EdgeList toBlock = embedding.crossingEdges(edge);
        this.clearTouched();
        this.setupNetwork(edge.source(), edge.target());
        double[] costs = ShortestPaths.unitWeights(this.network);

        for(EdgeCursor edgeCursor = toBlock.cursor(); edgeCursor.ok(); edgeCursor.next()) {
            Edge blockedEdge = edgeCursor.edge();
            if (aborted) {
                break;
            }

            costs[this.copyOf(blockedEdge).index()] = 0.0D;
        }

        Edge[] shortestEdges = new Edge[this.network.nodeCount()];
        double distance = ShortestPaths.pathLength(this.network, this.source, this.target, true, costs, shortestEdges);
        path.addAll(ShortestPaths.pathEdges(this.source, this.target, shortestEdges));
        return distance;
    }

    /**
     * Source gets one edge (label 0) to the face of every edge around src, and target gets one
     * edge (label 1) from the face of every edge around tgt. This lets the search start and end in
     * any face touching the two nodes.
     */
    private void setupNetwork(Node src, Node tgt) {
        boolean aborted = LabelLayoutGraph.aborted;
        EdgeCursor edgeCursor = embedding.adjacentEdges(src).edges();

        Edge e;
        Node xN;
        while(true) {
            if (edgeCursor.ok()) {
                e = edgeCursor.edge();
                xN = this.nodeOf(embedding.faceOf(e));
                Edge ee = network.createEdge(this.source, xN);
                this.setLabel(ee, 0);
                this.touch(ee);
                edgeCursor.next();
                if (aborted) {
                    break;
                }

                continue;
            }

            edgeCursor = embedding.adjacentEdges(tgt).edges();
            break;
        }

        while(edgeCursor.ok()) {
            e = edgeCursor.edge();
            xN = this.nodeOf(embedding.faceOf(e));
            Edge ee = network.createEdge(xN, this.target);
            this.setLabel(ee, 1);
            if (aborted) {
                break;
            }

            this.touch(ee);
            edgeCursor.next();
        }

        // label the tree paths from both end nodes up to their common ancestor
        GraphView srcViewNode = this.ordering.sideOf(src);
        GraphView tgtViewNode = this.ordering.sideOf(tgt);
        GraphView ancestor = TreeUtils.commonAncestor(srcViewNode, tgtViewNode);
        // Both walks start at the parent of the end node's tree node and stop before the common
        // ancestor. Neither end node's own tree node nor the ancestor gets edges; the source side
        // uses label 3 and the target side label 4.
        GraphView cursorNode = srcViewNode.parent();

        while(true) {
            if (cursorNode != ancestor) {
                this.propagateLabels(((TreeNodeItem)cursorNode).node(), 3);
                cursorNode = cursorNode.parent();
                if (aborted) {
                    break;
                }

                continue;
            }

            tgtViewNode = tgtViewNode.parent();
            break;
        }

        while(tgtViewNode != ancestor) {
            this.propagateLabels(((TreeNodeItem)tgtViewNode).node(), 4);
            tgtViewNode = tgtViewNode.parent();
            if (aborted) {
                break;
            }
        }

    }

    /**
     * For each edge leaving the given node, links the face of that edge with the face of the next
     * edge around the node, turned to point into the node when it leaves it, and records the node
     * as predecessor. Label 3 makes the new edge run from the first face to the second; any other
     * value adds the reverse direction with label 4.
     */
    public void propagateLabels(Node path, int si) {
        boolean aborted = LabelLayoutGraph.aborted;
        EdgeCursor edgeCursor = embedding.outgoingEdges(path).edges();

        while(edgeCursor.ok()) {
            Edge outgoing = edgeCursor.edge();
            Node src = this.nodeOf(embedding.faceOf(outgoing));
            Edge incoming = embedding.nextEdge(outgoing);
            if (incoming.source() == path) {
                incoming = embedding.reverseEdge(incoming);
            }

            Node tgt = this.nodeOf(embedding.faceOf(incoming));
            addEdge: {
                if (si == 3) {
                    Edge forward = network.createEdge(src, tgt);
                    this.setPredecessor(forward, path);
                    this.setLabel(forward, 3);
                    this.touch(forward);
                    if (!aborted) {
                        break addEdge;
                    }
                }

                Edge backward = network.createEdge(tgt, src);
                this.setPredecessor(backward, path);
                this.setLabel(backward, 4);
                this.touch(backward);
            }

            edgeCursor.next();
            if (aborted) {
                break;
            }
        }

    }

    /**
     * Checks membership because some recorded edges may already be gone, for instance when
     * computeFlows removed them.
     */
    private void clearTouched() {
        boolean aborted = LabelLayoutGraph.aborted;
        EdgeCursor i = this.touched.cursor();

        while(i.ok()) {
            if (aborted) {
                break;
            }

            if (this.network.contains(i.edge())) {
                network.removeEdge(i.edge());
            }

            i.next();
        }

        this.touched.clear();
    }

    private void touch(Edge e) {
        this.touched.add(e);
    }

    public void setLabel(Edge e, int label) {
        EdgeState as = this.stateOf(e);
        as.label = label;
    }

    /**
     * Any edge with a twin reports 2 whatever was stored. A twinless edge returns its stored
     * label, which is 0 for an edge never labelled because stateOf creates a fresh state.
     */
    public int getLabel(Edge e) {
        Edge f = this.twinOf(e);
        if (f != null) {
            return 2;
        } else {
            EdgeState as = this.stateOf(e);
            return as.label;
        }
    }

    public void setPredecessor(Edge e, Node node) {
        EdgeState as = this.stateOf(e);
        as.predecessor = node;
    }

    public Node getPredecessor(Edge e) {
        EdgeState as = this.stateOf(e);
        return as.predecessor;
    }

    public Edge findTwin(Edge e) {
        return this.twinOf(e);
    }

    /**
     * Because states are created lazily, an unseen edge yields label 0 and a null predecessor, and
     * is added to the map by the lookup itself.
     */
    private EdgeState stateOf(Edge e) {
        EdgeState as = (EdgeState)this.states.get(e);
        if (as == null) {
            as = this.newState();
            this.states.set(e, as);
        }

        return as;
    }

    private EdgeState newState() {
        return new EdgeState();
    }

    /**
     * Replaces the face node of pred by one new node per entry in succs, then gives every edge of
     * the successors a dual edge in each direction.
     */
    public void computeFlows(DummyNode pred, DummyNode[] succs) {
        boolean aborted = LabelLayoutGraph.aborted;
        Node pN = this.nodeOf(pred);
        EdgeCursor predEdges = pred.edges();

        // drop the network node of pred together with its dual edges
        int start;
        while(true) {
            if (predEdges.ok()) {
                Edge e = predEdges.edge();
                Edge f = embedding.reverseEdge(e);
                Edge sE = this.copyOf(e);
                Edge sF = this.copyOf(f);
                // The dual edge of either direction may already be gone, so each one is removed
                // only if still present.
                start = this.network.contains(sE) ? 1 : 0;
                if (aborted) {
                    break;
                }

                if (start != 0) {
                    network.removeEdge(sE);
                }

                if (this.network.contains(sF)) {
                    network.removeEdge(sF);
                }

                predEdges.next();
                continue;
            }

            network.removeNode(pN);
            // Successor nodes are created from index 0, so every entry in succs gets its own node.
            start = 0;
            break;
        }

        // one new network node per successor
        int i = start;
        while(i < succs.length) {
            Node sN = this.network.createNode();
            if (aborted) {
                break;
            }

            this.mapNode(succs[i], sN);
            ++i;
        }

        // connect each successor with its neighbours, once per edge pair
        boolean[] vis = new boolean[this.originalGraph.edgeCount()];
        int index = 0;
        outer:
        while(true) {
            int flag = index;
            while(flag < succs.length) {
                Node sN = this.nodeOf(succs[index]);
                EdgeCursor succEdges = succs[index].edges();
                while(true) {
                    if (succEdges.ok()) {
                        Edge eF = succEdges.edge();
                        Edge fE = embedding.reverseEdge(eF);
                        // tN is the face across the edge, found through the reverse edge. It may
                        // be another successor's new node, since all of those were created above.
                        Node tN = this.nodeOf(embedding.faceOf(fE));
                        flag = vis[eF.index()] ? 1 : 0;
                        if (aborted) {
                            break;
                        }

                        if (flag == 0) {
                            this.mapEdge(eF, network.createEdge(sN, tN));
                            vis[eF.index()] = true;
                            this.mapEdge(fE, network.createEdge(tN, sN));
                            vis[fE.index()] = true;
                        }

                        succEdges.next();
                        continue;
                    }

                    ++index;
                    if (aborted) {
                        return;
                    }

                    continue outer;
                }
            }

            return;
        }
    }

    private static class EdgeState {
        int label;
        Node predecessor;
    }
}
