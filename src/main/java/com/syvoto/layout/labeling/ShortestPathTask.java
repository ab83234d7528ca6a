/*
 * Sets edge weights for a routing pass and then runs it. Every edge of the context graph weighs 1,
 * except edges linked to inner nodes of the given tree, which weigh 50000. setGraph and setTree
 * must be called before execute, since the collector reads the graph and the walk reads the tree.
 * The weight map exists only for the duration of the pass and is disposed afterwards.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;

class ShortestPathTask extends RoutingPass {
    private LabelEnvironment graph;
    private NodeOrdering tree;

    public void setGraph(LabelEnvironment graph) {
        this.graph = graph;
    }

    public void setTree(NodeOrdering tree) {
        this.tree = tree;
    }

    @Override
    public void execute() {
        boolean aborted = LabelLayoutGraph.aborted;
        EdgeMap weights = context.getGraph().createEdgeMap();
        EdgeCursor edgeCursor = context.getGraph().edges();

        while(true) {
            if (edgeCursor.ok()) {
                Edge e = edgeCursor.edge();
                weights.setInt(e, 1);
                edgeCursor.next();
                if (aborted) {
                    break;
                }

                continue;
            }

            edgeCursor = this.collectEdges().cursor();
            break;
        }

        while(edgeCursor.ok()) {
            Edge e = edgeCursor.edge();
            // Collected edges come from the label environment, so context.edgeFor maps each one to
            // its counterpart in the context graph before weighting. An edge collected twice is
            // simply set twice.
            weights.setInt(this.context.edgeFor(e), 50000);
            edgeCursor.next();
            if (aborted) {
                context.getGraph().disposeEdgeMap(weights);
                return;
            }
        }

        this.setWeights((EdgeMap2)weights);
        super.execute();
        context.getGraph().disposeEdgeMap(weights);
    }

    private EdgeList collectEdges() {
        EdgeCollector ec = new EdgeCollector(this);
        TraversalUtils.visitPostOrder(ec, this.tree);
        return ec.edges;
    }

    /**
     * Visits the tree and gathers, for every node that is neither root nor leaf, all edges that
     * graph lists as its out-edges or in-edges.
     */
    private static class EdgeCollector implements RouteVisitor {
        EdgeList edges;
        private final ShortestPathTask owner;

        @Override
        public void visit(GraphView n) {
            boolean aborted = LabelLayoutGraph.aborted;
            if (n.parent() != null) {
                if (!n.isEmpty()) {
                    Node N = ((TreeNodeItem)n).node();
                    EdgeList linked = new EdgeList(this.owner.graph.getOutEdges(N));
                    linked.addAll(this.owner.graph.getInEdges(N));
                    EdgeCursor edgeCursor = linked.cursor();

                    while(edgeCursor.ok()) {
                        Edge e = edgeCursor.edge();
                        this.edges.add(e);
                        edgeCursor.next();
                        if (aborted) {
                            break;
                        }
                    }

                }
            }
        }

        public EdgeCollector(ShortestPathTask owner) {
            this.owner = owner;
            this.edges = new EdgeList();
        }
    }
}
