/*
 * Picks one node per placement step from the conflict graph conflictGraph; the index map stepOf
 * gives each node's step and edgeCosts gives edge costs. With any strategy other than NONE, each
 * node gets a weight from its type and a queue repeatedly yields its first node, lowering the
 * weights of that node's neighbours by edge cost times conflictFactor(). Otherwise all nodes are
 * sorted once, and each pick blocks the nodes next to it. The result lists the chosen nodes in the order they were picked.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeQueue;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LayoutSession;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;
import com.syvoto.layout.core.energy.OptimizationStrategy;

/**
 * Selects nodes of the conflict graph, at most one per placement step.
 */
public class GreedyLabelSearch extends LabelSearch {

    /**
     * Threshold below which a lowered weight drops a node, and also the base from which queue keys
     * are formed as WEIGHT_THRESHOLD minus the weight.
     */
    private static final double WEIGHT_THRESHOLD = -100.0;

    public GreedyLabelSearch() {
    }

    /**
     * Repeatedly takes the first node from a weight queue. The weights of its
     * neighbours are lowered by the cost of the connecting edge times the
     * factor; neighbours whose weight falls below the threshold are dropped.
     */
    private static NodeStack A(PlacementStep[] chainData, NodeComparator graph, GraphData data,
                        DataMap index, EdgeMap costs, DataMap baseWeights, double chainOverlap) {
        NodeStack sequence = new NodeStack();
        // done is indexed by step, so once a node of a step is taken, every other node of that
        // step is skipped.
        boolean[] done = new boolean[chainData.length];
        WeightQueue queue = new MapBackedQueue(graph, baseWeights);
        queue.addAll(new NodeStack(graph.nodes()));

        // visited marks nodes that have left the queue, either popped or removed, so the remove
        // and update calls below touch only nodes that are still queued.
        boolean[] visited = new boolean[graph.nodeCount()];
        LayoutSession monitor = LayoutSession.forGraph(data);
        while (!queue.isEmpty()) {
            Node node = queue.removeFirst();
            monitor.checkCancelled();
            if (done[index.getInt(node)] == false) {
                sequence.add(node);
                done[index.getInt(node)] = true;

                EdgeCursor edges = node.edges();
                while (edges.ok()) {
                    Edge edge = edges.edge();
                    Node other = edge.opposite(node);
                    if (visited[other.index()] != true && done[index.getInt(other)] != true) {
                        // Reductions add up, because the lowered value is written back into
                        // baseWeights. Example: weight 10, edge cost 30 and factor 4 give 10 - 120
                        // = -110, which is below -100, so the neighbour is removed for good.
                        double nb = baseWeights.getDouble(other) - costs.getDouble(edge) * chainOverlap;
                        if (nb < WEIGHT_THRESHOLD) {
                            // weight too low: drop the neighbour
                            queue.remove(other);
                            visited[other.index()] = true;
                        } else {
                            queue.setWeight(other, nb);
                        }
                    }
                    edges.next();
                }
            }
            // Also set for a popped node whose step was already done, because that node has left
            // the queue too.
            visited[node.index()] = true;
        }
        return sequence;
    }

    @Override
    NodeStack pick(PlacementStep[] steps) {
        return A(steps, this);
    }

    static final NodeStack A(PlacementStep[] steps, LabelSearch search) {
        if (search.getStrategy().code() != OptimizationStrategy.NONE.code()) {
            DataMap weight = search.conflictGraph.createNodeMap();
            NodeCursor nids = search.conflictGraph.nodes();
            while (nids.ok()) {
                // Fills the new map with a weight per node taken from its type in candidateOf; the
                // map is passed to conflictGraph.disposeNodeMap once the greedy pass has finished
                // with it.
                PortSide type = (PortSide) search.candidateOf.get(nids.node());
                weight.setDouble(nids.node(), search.weight(type));
                nids.next();
            }
            NodeStack idx = A(steps, search.conflictGraph, search.layoutGraph, search.stepOf, search.edgeCosts, weight, search.conflictFactor());
            search.conflictGraph.disposeNodeMap(weight);
            return idx;
        }
        return A(search.conflictGraph, search.layoutGraph, search.stepOf, steps, search.candidateWeights());
    }

    // picks nodes in comparator order; a picked node blocks its neighbours
    private static NodeStack A(NodeComparator graph, GraphData data, DataMap indices,
                        PlacementStep[] chainData, DataMap weights) {
        LayoutSession monitor = LayoutSession.forGraph(data);
        NodeStack order = new NodeStack(graph.nodes());
        // Nodes of flagged steps come first, then nodes in order of falling weight; each pick
        // marks every node from ___2() as visited, so none of those can be picked later.
        order.sort(new CandidateComparator(chainData, indices, weights));
        NodeStack result = new NodeStack();
        boolean[] done = new boolean[chainData.length];
        boolean[] visited = new boolean[graph.nodeCount()];
        NodeCursor walker = order.cursor();
        while (walker.ok()) {
            Node node = walker.node();
            monitor.checkCancelled();
            if (visited[node.index()] || done[indices.getInt(node)]) {
                walker.next();
                continue;
            }
            result.add(node);
            done[indices.getInt(node)] = true;
            NodeCursor atlas = node.neighbors();
            while (atlas.ok()) {
                visited[atlas.node().index()] = true;
                atlas.next();
            }
            walker.next();
        }
        return result;
    }

    static final class MapBackedQueue implements WeightQueue {

        private final DataMap weights;
        private final NodeQueue queue;

        public MapBackedQueue(NodeComparator graph, DataMap map) {
            this.weights = map;
            this.queue = new NodeQueue(graph);
        }

        @Override
        public final void addAll(NodeStack list) {
            NodeCursor nids = list.cursor();
            while (nids.ok()) {
                add(nids.node());
                nids.next();
            }
        }

        @Override
        public final void add(Node n) {
            // The key is WEIGHT_THRESHOLD minus the weight, which reverses the weight order; a
            // weight of 20 gives the key -120.
            queue.insert(n, WEIGHT_THRESHOLD - weights.getDouble(n));
        }

        @Override
        public final void remove(Node n) {
            queue.remove(n);
        }

        @Override
        public final boolean isEmpty() {
            return queue.isEmpty();
        }

        @Override
        public final Node removeFirst() {
            return queue.removeFirst();
        }

        @Override
        public final void setWeight(Node n, double value) {
            // The map is written before the key, so that later reductions in the greedy pass start
            // from the new weight.
            weights.setDouble(n, value);
            queue.adjustKey(n, WEIGHT_THRESHOLD - value);
        }
    }

    static final class CandidateComparator implements Comparator<Object> {

        private final PlacementStep[] steps;
        private final DataMap stepOf;
        private final DataMap weights;

        CandidateComparator(PlacementStep[] steps, DataMap stepOf, DataMap weights) {
            this.steps = steps;
            this.stepOf = stepOf;
            this.weights = weights;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            Node away = (Node) o1;
            Node toward = (Node) o2;
            boolean h = steps[stepOf.getInt(away)].keepsCurrent();
            boolean h2 = steps[stepOf.getInt(toward)].keepsCurrent();
            if (h && h2) {
                return 0;
            }
            // nodes of flagged steps go first
            if (h) {
                return -1;
            }
            if (h2) {
                return 1;
            }
            // The higher weight sorts first: weights 5 and 8 give 1, which puts the node with 8
            // ahead.
            double i = weights.getDouble(away);
            double i2 = weights.getDouble(toward);
            if (i < i2) {
                return 1;
            }
            if (i2 < i) {
                return -1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // Two comparators are equal when they share the same steps array, which matches
            // hashCode, since it hashes that array.
            return this == o || o instanceof CandidateComparator && steps == ((CandidateComparator) o).steps;
        }

        @Override
        public int hashCode() {
            if (steps != null) {
                return steps.hashCode();
            } else {
                return 0;
            }
        }
    }
}
