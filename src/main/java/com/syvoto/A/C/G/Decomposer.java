/*
 * Checks whether a graph can be reduced step by step to a final pair and, if a target graph is
 * given, records every reduction step as nodes in it. tryDecompose orders the nodes and walks
 * breadth-first from the unique node with d() of 0 to give each node one predecessor and one
 * successor. It then removes nodes taken from a queue or from buckets keyed by the order distance
 * of their neighbours, relinking those neighbours. addVirtualEdges records each removal, sharing
 * nodes through a pair map that lives for one decompose call; decomposeBlock reruns the reduction
 * per node the layouter supplies.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.TopologicalSorting;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.SpanningTree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Decomposes a graph into a hierarchy of nodes.
 * The entries describing the created nodes are stored in the map registered under DECOMPOSITION_KEY.
 */
class Decomposer {
    /**
     * The key under which decompose registers, in the target graph, the map from each created node
     * to its Q entry; addVirtualEdges reads that map back.
     */
    static final TypedKey<DecompositionInfo> DECOMPOSITION_KEY = new TypedKey<DecompositionInfo>(Decomposer.class, "DecompositionNodesDpKey");


    /**
     * Checks whether the given graph can be decomposed.
     */
    public static final boolean isDecomposable(GraphData ng) {
        // The layouter is created only for this check; B(ng) and D() run after decompose returns,
        // whatever its result.
        EdgeGroupLayouter layouter = new EdgeGroupLayouter(ng, null);
        boolean result = decompose(ng, null, layouter);
        layouter.applyChanges(ng);
        layouter.dispose();
        return result;
    }

    /**
     * Decomposes the given graph. If decomposedG is not null, it receives the nodes of the decomposition.
     */
    public static final boolean decompose(GraphData ng, NodeComparator decomposedG, EdgeGroupLayouter layouter) {
        boolean store = decomposedG != null;
        // clear the resulting graph and register the map for the entries of its nodes
        if (store) {
            decomposedG.clear();
            decomposedG.addDataProvider(DECOMPOSITION_KEY, LabelMapFactory.newNodeMap());
        }
        // a map of node pairs to the nodes representing them
        Map<Object, Object> orig2decomposed = new HashMap<Object, Object>();

        // The pair map is new for each call and is shared by all reductions of that call,
        // including every iteration in decomposeBlock. Without a layouter, or when ng has no
        // grouping data, a single reduction runs on ng.
        if (layouter != null && SpanningTree.isGrouped(ng)) {
            return decomposeBlock(ng, decomposedG, store, orig2decomposed, layouter);
        } else {
            return tryDecompose(ng, decomposedG, orig2decomposed, store);
        }
    }

    /**
     * Runs the decomposition once for each node collected from the working structure of the
     * given layouter, with the node sets reported by the layouter added to the buffer.
     */
    private static boolean decomposeBlock(GraphData ng, NodeComparator decomposedG, boolean store, Map<Object, Object> orig2decomposed, EdgeGroupLayouter layouter) {
        int flag = RoutingFlags.flag;
        SpanningTree ograph = layouter.getWorkingGraph();
        NodeStack ogNodes = EdgeGroupLayouter.collectReachable(ograph);
        ogNodes.add(ograph.root());
        layouter.routeNodes(ng, ograph, ogNodes);

        ElementBuffer ch = new ElementBuffer(ng);
        // ch.H() is paired with ch.J() on the failure return and at the normal end.

        for (NodeCursor nc = ogNodes.cursor(); nc.ok(); nc.next()) {
            Node gnode = nc.node();

            NodeStack nonBlockNodes = layouter.collectMissingNodes(gnode, ograph);
            // Each node set is passed to ch.A with true before the reduction and to ch.A without
            // it afterwards, so every iteration brackets its tryDecompose call.
            ch.add(nonBlockNodes);
            NodeStack nbg = layouter.getMirrorGroup(gnode);
            if (flag != 0) {
                return true;
            }

            if (nbg != null) {
                ch.add(nbg);
                if (nbg.size() == 2) {
                    ch.add(nbg.firstNode().getEdgeTo(nbg.lastNode()));
                }
            }
            // When ng.U() holds, the reduction is skipped and the iteration counts as a success. A
            // failure clears the target graph, so results of earlier successful iterations are
            // lost too; otherwise they accumulate in decomposedG across iterations.
            if (!ng.isEmpty() && !tryDecompose(ng, decomposedG, orig2decomposed, store)) {
                ch.flush();
                if (store) {
                    decomposedG.clear();
                }
                return false;
            }
            ch.unhideNodes(nonBlockNodes);
            if (nbg != null) {
                ch.unhideNodes(nbg);
            }
        }
        ch.flush();
        return true;
    }

    /**
     * Reduces the given graph node by node and, if requested, records the reduction steps.
     *
     * @param ng                  the graph to be checked
     * @param decomposedG       will contain the resulting graph
     * @param originalToDecomp mapping of node pairs to the nodes representing them in the decomposed graph
     * @param store               the flag whether to actually store the results in the store Graph or not
     */
    private static boolean tryDecompose(NodeComparator ng,
                                        NodeComparator decomposedG,
                                        Map<Object, Object> originalToDecomp,
                                        boolean store) {
        int flag = RoutingFlags.flag;
        // moIndexFrom, moIndexTo, degree and bucketSgt are indexed by order index, so the order
        // built by P.A must map ng's nodes into 0 to gNodeCount - 1.
        int gNodeCount = ng.nodeCount();
        int[] roots = new int[gNodeCount];
        if (!TopologicalSorting.isAcyclic(ng, roots)) {
            return false;
        }

        // the new order in which the vertices are considered
        DataMap no = LabelMapFactory.newNodeMap();
        TopologicalSorting.assignIndexValues(ng, roots, no);

        // the only node of ng whose d() is 0
        Node comp = findRootNode(ng);

        Node[] moIndexFrom = new Node[gNodeCount];
        Node[] moIndexTo = new Node[gNodeCount];
        int[] degree = new int[gNodeCount];

        // A missing unique root, or an inconsistent successor found by assignOrder, ends the
        // reduction before any node is removed.
        if (comp == null || !assignOrder(comp, moIndexFrom, moIndexTo, degree, no)) {
            if (store) {
                decomposedG.clear();
            }
            return false;
        }

        // the queue of nodes to be processed next
        CoordinateList updated = new CoordinateList();
        // the nodes that have already been queued
        HashSet inUpdated = new HashSet();
        CoordinateList[] bucketSgt = new CoordinateList[gNodeCount];
        // workqueued counts the nodes not yet removed; each successful removal lowers it by one,
        // and the reduction succeeds only if exactly two remain, so five nodes need three
        // removals.
        int workqueued = gNodeCount;
        // Seeds the work: an edge source tn with d() and M() both 1 is queued once if it is the
        // recorded predecessor of the edge's other end. Otherwise, if that end is tn's recorded
        // successor, tn goes into the bucket of its successor-minus-predecessor order distance.
        for (EdgeCursor ec = ng.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node tn = e.source();
            Node tn2 = e.target();
            int index = orderOf(no, tn);

            int ttdeg = tn.inDegree();
            if (flag != 0) {
                workqueued = ttdeg;
                break;
            }
            if (ttdeg == 1 && tn.outDegree() == 1) {
                if (tn == moIndexFrom[orderOf(no, tn2)]) {
                    // queue the node unless it has been queued before
                    if (inUpdated.add(tn)) {
                        updated.push(tn);
                    }
                } else if (moIndexTo[index] == tn2) {
                    // Example: a predecessor at order index 3 and a successor at 7 put tn into
                    // bucket 4.
                    int newDegreeIndex = orderOf(no, moIndexTo[index]) - orderOf(no, moIndexFrom[index]);
                    if (bucketSgt[newDegreeIndex] == null) {
                        bucketSgt[newDegreeIndex] = new CoordinateList();
                    }
                    // add the predecessor to the bucket
                    bucketSgt[newDegreeIndex].push(tn);
                }
            }
        }

        // The main loop: nodes are taken from the queue first. When the queue is empty, they are
        // taken from the lowest non-empty bucket, skipping nodes whose index difference no longer
        // matches the bucket.
        int bucketIndex = 0;
        // Queued nodes take priority; bucketIndex only increases, so the buckets are scanned once
        // from lowest to highest.
        while (!updated.isEmpty() || bucketIndex < gNodeCount) {
            Node tn = null;
            // select a node to be updated
            if (!updated.isEmpty()) {
                tn = (Node) updated.pop();
            } else {
                while (tn == null && bucketIndex < gNodeCount) {
                    if (flag != 0) {
                        continue;
                    }
                    if (bucketSgt[bucketIndex] != null && !bucketSgt[bucketIndex].isEmpty()) {
                        while (!bucketSgt[bucketIndex].isEmpty()) {
                            // Entries are removed as they are examined, so a stale one, whose node
                            // has g() null or whose current order distance differs from
                            // bucketIndex, is dropped for good.
                            Node candidate = (Node) bucketSgt[bucketIndex].pop();
                            if (candidate.getGraph() != null
                                    && orderOf(no, moIndexTo[orderOf(no, candidate)])
                                    - orderOf(no, moIndexFrom[orderOf(no, candidate)]) == bucketIndex) {
                                tn = candidate;
                                break;
                            }
                        }
                    }
                    if (tn == null) {
                        bucketIndex++;
                    }
                }
            }
            if (tn != null) {
                // oldFrom and oldTo are the current predecessor and successor of tn; removing tn
                // links them directly.
                int rin = orderOf(no, tn);
                Node oldFrom = moIndexFrom[rin];
                Node oldTo = moIndexTo[rin];
                int oldFromIndex = orderOf(no, oldFrom);
                int oldToIndex = orderOf(no, oldTo);
                // predecessor update scenario
                boolean pred = (oldFrom == moIndexFrom[oldToIndex] ||
                        oldTo == moIndexTo[oldFromIndex]);
                update:
                {
                    // Case one: the two are not yet linked and tn is the predecessor of oldTo, so
                    // oldTo takes oldFrom as its predecessor.
                    if (!pred && tn == moIndexFrom[oldToIndex]) {
                        moIndexFrom[oldToIndex] = oldFrom;
                        workqueued--;
                        if (!store) {
                            break update;
                        }
                        addVirtualEdges(decomposedG, tn, oldFrom, oldTo, false, originalToDecomp);
                        if (flag == 0) {
                            break update;
                        }
                    }
                    // Case two: not linked and tn is not oldTo's predecessor; oldFrom then takes
                    // oldTo as successor only if oldFrom is the predecessor of its own successor,
                    // and otherwise the whole reduction fails.
                    if (!pred && tn != moIndexFrom[oldToIndex]) {
                        if (oldFrom == moIndexFrom[orderOf(no, moIndexTo[oldFromIndex])]) {
                            moIndexTo[oldFromIndex] = oldTo;
                            workqueued--;
                            if (!store) {
                                break update;
                            }
                            addVirtualEdges(decomposedG, tn, oldFrom, oldTo, false, originalToDecomp);
                            if (flag == 0) {
                                break update;
                            }
                        }
                        if (store) {
                            decomposedG.clear();
                        }
                        return false;
                    }
                    // Case three: already linked, so both neighbours lose the connection through
                    // tn and their degrees drop by one; the pair is recorded with doublePair true.
                    if (pred && tn != moIndexFrom[oldToIndex]) {
                        // both nodes point to each other
                        degree[oldFromIndex]--;
                        degree[oldToIndex]--;
                        workqueued--;
                        if (!store) {
                            break update;
                        }
                        addVirtualEdges(decomposedG, tn, oldFrom, oldTo, true, originalToDecomp);
                        if (flag == 0) {
                            break update;
                        }
                    }
                    // Case four: already linked while tn is still oldTo's predecessor, which ends
                    // the reduction with failure.
                    if (pred && tn == moIndexFrom[oldToIndex]) {
                        if (store) decomposedG.clear();
                        return false;
                    }
                }
                // remove own outgoing arc
                if (moIndexTo[oldFromIndex] == tn)
                    moIndexTo[oldFromIndex] = oldTo;
                // update new degree-two node
                fromUpdate:
                if (degree[oldFromIndex] == 2 && moIndexFrom[oldFromIndex] != null && moIndexTo[oldFromIndex] != null) {
                    // A neighbour with degree 2 and both links set becomes a candidate again: it
                    // is queued when it is the predecessor of its own successor, and otherwise
                    // bucketed by its order distance.
                    if (oldFrom == moIndexFrom[orderOf(no, moIndexTo[oldFromIndex])]) {
                        // a node that has already been queued is not queued again
                        if (!inUpdated.add(oldFrom)) {
                            // inUpdated is never cleared, so a node queued once is neither queued
                            // again nor bucketed.
                            break fromUpdate;
                        }
                        updated.push(oldFrom);
                        if (flag == 0) {
                            break fromUpdate;
                        }
                    }
                    int newindex = orderOf(no, moIndexTo[oldFromIndex])
                            - orderOf(no, moIndexFrom[oldFromIndex]);

                    // add the predecessor to the bucket
                    if (bucketSgt[newindex] == null) {
                        bucketSgt[newindex] = new CoordinateList();
                    }
                    bucketSgt[newindex].push(oldFrom);
                }
                // update new degree-two node
                toUpdate:
                if (degree[oldToIndex] == 2 && moIndexFrom[oldToIndex] != null && moIndexTo[oldToIndex] != null) {
                    if (oldTo == moIndexFrom[orderOf(no, moIndexTo[oldToIndex])]) {
                        if (!inUpdated.add(oldTo)) {
                            break toUpdate;
                        }
                        updated.push(oldTo);
                        if (flag == 0) {
                            break toUpdate;
                        }
                    }
                    int newindex = orderOf(no, moIndexTo[oldToIndex])
                            - orderOf(no, moIndexFrom[oldToIndex]);

                    // add the successor to the bucket
                    if (bucketSgt[newindex] == null) {
                        bucketSgt[newindex] = new CoordinateList();
                    }
                    bucketSgt[newindex].push(oldTo);
                }
            }
            if (flag != 0) break;
        }
        // Success needs exactly two nodes left and the predecessor of the last order index to be
        // the root comp.
        return isClosingPair(workqueued, comp, moIndexFrom);
    }

    /**
     * Walks the graph breadth-first from initialnode. For each reached node the first predecessor is
     * stored in moIndexFrom and the current successor in moIndexTo.
     *
     * @return false, if a node has successors that are not consistent with the stored predecessors
     */
    private static boolean assignOrder(Node initialnode, Node[] moIndexFrom, Node[] moIndexTo, int[] degree, DataMap no) {
        int flag = RoutingFlags.flag;

        // a queue of nodes whose successors still have to be processed
        CoordinateList updated = new CoordinateList();
        // Only a node whose predecessor is set for the first time is enqueued, so beyond the start
        // each reached node is processed once.
        updated.add(initialnode);

        while (!updated.isEmpty()) {
            Node n = (Node) updated.pop();
            int gRoot = orderOf(no, n);
            if (flag != 0) {
                return (gRoot & 1) != 0;
            }

            // degree starts as the a() value of each node and is lowered later only in case three
            // of the reduction.
            degree[gRoot] = n.degree();

            // sort the edges by the order of their targets
            n.sortOutEdges(new OrderComparator(no));

            // A neighbour reached first takes n as predecessor. n's successor is its first
            // neighbour; a later neighbour that already has a predecessor replaces it only while n
            // is the predecessor of the current successor, and otherwise the order is rejected.
            for (NodeCursor nc = n.successors(); nc.ok(); nc.next()) {
                Node succ = nc.node();
                int m = orderOf(no, succ);

                degree[m] = succ.degree();

                Node oldfrom = moIndexFrom[m];

                if (oldfrom == null) {
                    moIndexFrom[m] = n;
                    updated.add(succ);
                    if (moIndexTo[gRoot] == null) {
                        moIndexTo[gRoot] = succ;
                    }
                } else if (moIndexTo[gRoot] == null) {
                    moIndexTo[gRoot] = succ;
                } else {
                    if (n != moIndexFrom[orderOf(no, moIndexTo[gRoot])]) {
                        return false;
                    }
                    moIndexTo[gRoot] = succ;
                }
            }
        }
        return true;
    }

    /**
     * Convenience method for retrieving the current order index of a node.
     */
    private static int orderOf(DataMap order, Node n) {
        // Indices come from the order filled by P.A in tryDecompose and address every per-node
        // array there.
        return order.getInt(n);
    }

    /**
     * Returns the only node whose d() is 0, or null if there is no such node or more than one.
     */
    public static final Node findRootNode(NodeComparator ng) {
        int flag = RoutingFlags.flag;
        // An empty graph yields null, which makes tryDecompose fail.
        Node result = null;
        for (NodeCursor nc = ng.nodes(); nc.ok(); nc.next()) {
            Node cur = nc.node();
            if (flag != 0) {
                return cur;
            }

            if (cur.inDegree() == 0) {
                if (result != null) {
                    return null;
                }
                result = cur;
            }
        }
        return result;
    }

    /**
     * Checks whether exactly two nodes are left and the last predecessor entry is the given node.
     */
    private static boolean isClosingPair(int count, Node result, Node[] moIndexFrom) {
        // The && skips the array read unless count is 2; the entry read is the predecessor of the
        // node with the highest order index.
        return count == 2 && moIndexFrom[moIndexFrom.length - 1].equals(result);
    }

    /**
     * Adds nodes and edges to the decomposed graph that represent the
     * removed node gnode between the nodes tn and tn2.
     *
     * @param decomposed node-pair to node map to be updated
     */
    private static void addVirtualEdges(NodeComparator ng, Node gnode, Node tn, Node tn2, boolean doublePair, Map<Object, Object> decomposed) {
        int flag = RoutingFlags.flag;
        // The Q map registered by decompose under DECOMPOSITION_KEY; it exists here because
        // addVirtualEdges is called only when store is set.
        DataMap decomp = (DataMap) ng.getDataProvider(DECOMPOSITION_KEY);

        // check if there was already a node representing the pair
        Node edgeNode = null;
        NodePair npair = new NodePair(tn, tn2);
        lookup:
        {
            // edgeNode is the pair's current representative if one exists; otherwise it is a new
            // type-0 node when tn.E(tn2) is not null, or null.
            if (decomposed.containsKey(npair)) {
                edgeNode = (Node) decomposed.get(npair);
                if (flag == 0) {
                    break lookup;
                }
            }
            if (tn.getEdgeTo(tn2) != null) {
                // create a node for the existing edge
                edgeNode = ng.createNode();
                decomp.set(edgeNode, new DecompositionInfo((byte) 0, tn, tn2));
                if (flag != 0) edgeNode = null;
            } else {
                edgeNode = null;
            }
        }

        Node: {
        }

        // Every removal adds one type-1 node for (tn, tn2), which replaces any earlier
        // representative of that pair.
        Node mtn = ng.createNode();
        decomp.set(mtn, new DecompositionInfo((byte) 1, tn, tn2));

        // register this node as the new representative of that pair
        decomposed.put(npair, mtn);

        Node snode = null;
        NodePair snodePair = new NodePair(tn, gnode);
        // Pairs are ordered, so (tn, gnode) and (gnode, tn) are different keys; a node created
        // here is not registered in decomposed, so only nodes already mapped are reused.
        if (!decomposed.containsKey(snodePair)) {
            // create source node
            snode = ng.createNode();
            decomp.set(snode, new DecompositionInfo((byte) 0, tn, gnode));
            if (flag != 0) {
                snode = (Node) decomposed.get(snodePair);
            }
        } else {
            snode = (Node) decomposed.get(snodePair);
        }

        Node tnode = null;
        NodePair tnodePair = new NodePair(gnode, tn2);
        if (!decomposed.containsKey(tnodePair)) {
            // create target node
            tnode = ng.createNode();
            decomp.set(tnode, new DecompositionInfo((byte) 0, gnode, tn2));
            if (flag != 0) tnode = (Node) decomposed.get(tnodePair);
        } else {
            tnode = (Node) decomposed.get(tnodePair);
        }

        // add the subdivision edges
        ng.createEdge(mtn, snode);
        ng.createEdge(mtn, tnode);

        if (doublePair) {
            // Because npair was just mapped to mtn, this branch depends only on edgeNode's entry:
            // unless it has type 2, a new type-2 node above mtn and edgeNode becomes the
            // representative.
            if (!decomposed.containsKey(npair)
                    || ((DecompositionInfo) decomp.get(edgeNode)).getType() != 2) {
                // create a node of type 2 and register it as the new representative of the pair
                Node m = ng.createNode();
                decomp.set(m, new DecompositionInfo((byte) 2, tn, tn2));
                decomposed.put(npair, m);

                ng.createEdge(m, mtn);
                ng.createEdge(m, edgeNode);
                if (flag == 0) {
                    return;
                }
            }
            // connect the previous representative of the pair to the edge node
            Node m = (Node) decomposed.get(npair);
            decomposed.put(npair, edgeNode);
            ng.createEdge(edgeNode, m);
        }
    }

    /**
     * An ordered pair used as a map key; equality compares both ends with equals, allowing null,
     * and the hash is consistent with it.
     */
    private static class NodePair {
        private final Node a;
        private final Node b;

        public NodePair(Node na, Node nb) {
            this.a = na;
            this.b = nb;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final NodePair nodePair = (NodePair) o;

            if (a != null ? !a.equals(nodePair.a) : nodePair.a != null) return false;
            if (b != null ? !b.equals(nodePair.b) : nodePair.b != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Order matters: for hashes 1 and 2, (a, b) hashes to 33 and (b, a) to 63.
            return 31 * (a != null ? a.hashCode() : 0) + (b != null ? b.hashCode() : 0);
        }
    }

    /**
     * Ranks edges by the indices that order gives their I() nodes; the two indices are passed to
     * X.A for the result.
     */
    private static final class OrderComparator implements Comparator<Object> {
        private final DataMap order;

        public OrderComparator(DataMap no) {
            this.order = no;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            Node n1 = e1.target();
            Node n2 = e2.target();
            return IntMath.compareInts(order.getInt(n1), order.getInt(n2));
        }
    }
}
