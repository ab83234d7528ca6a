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

import com.syvoto.A.B.$B;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.GA;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.TB;
import com.syvoto.A.B.YA;
import com.syvoto.A.B.a;
import com.syvoto.A.B.eA;
import com.syvoto.A.B.oA;
import com.syvoto.A.C.B_2;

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
    static final TB<Q> DECOMPOSITION_KEY = new TB<Q>(Decomposer.class, "DecompositionNodesDpKey");


    /**
     * Checks whether the given graph can be decomposed.
     */
    public static final boolean isDecomposable(EB ng) {
        // The layouter is created only for this check; B(ng) and D() run after decompose returns,
        // whatever its result.
        K layouter = new K(ng, null);
        boolean result = decompose(ng, null, layouter);
        layouter.B(ng);
        layouter.D();
        return result;
    }

    /**
     * Decomposes the given graph. If decomposedG is not null, it receives the nodes of the decomposition.
     */
    public static final boolean decompose(EB ng, EB decomposedG, K layouter) {
        boolean store = decomposedG != null;
        // clear the resulting graph and register the map for the entries of its nodes
        if (store) {
            decomposedG.D();
            decomposedG.A(DECOMPOSITION_KEY, a.B());
        }
        // a map of node pairs to the nodes representing them
        Map<Object, Object> orig2decomposed = new HashMap<Object, Object>();

        // The pair map is new for each call and is shared by all reductions of that call,
        // including every iteration in decomposeBlock. Without a layouter, or when B_2.A(ng)
        // holds, a single reduction runs on ng.
        if (layouter != null && !B_2.A(ng)) {
            return decomposeBlock(ng, decomposedG, store, orig2decomposed, layouter);
        } else {
            return tryDecompose(ng, decomposedG, orig2decomposed, store);
        }
    }

    /**
     * Runs the decomposition once for each node collected from the working structure of the
     * given layouter, with the node sets reported by the layouter added to the buffer.
     */
    private static boolean decomposeBlock(EB ng, EB decomposedG, boolean store, Map<Object, Object> orig2decomposed, K layouter) {
        int flag = X.ʍ;
        B_2 ograph = layouter.C();
        YA ogNodes = K.A(ograph);
        ogNodes.add(ograph.E());
        layouter.A(ng, ograph, ogNodes);

        oA ch = new oA(ng);
        // ch.H() is paired with ch.J() on the failure return and at the normal end.
        ch.H();

        for (JB nc = ogNodes.Z(); nc.C(); nc.B()) {
            $B gnode = nc.L();

            YA nonBlockNodes = layouter.A(gnode, ograph);
            // Each node set is passed to ch.A with true before the reduction and to ch.A without
            // it afterwards, so every iteration brackets its tryDecompose call.
            ch.A(nonBlockNodes, true);
            YA nbg = layouter.C(gnode);
            if (flag != 0) {
                return true;
            }

            if (nbg != null) {
                ch.A(nbg, true);
                if (nbg.size() == 2) {
                    ch.A(nbg.W().E(nbg.___2()));
                }
            }
            // When ng.U() holds, the reduction is skipped and the iteration counts as a success. A
            // failure clears the target graph, so results of earlier successful iterations are
            // lost too; otherwise they accumulate in decomposedG across iterations.
            if (!ng.U() && !tryDecompose(ng, decomposedG, orig2decomposed, store)) {
                ch.J();
                if (store) {
                    decomposedG.D();
                }
                return false;
            }
            ch.A(nonBlockNodes);
            if (nbg != null) {
                ch.A(nbg);
            }
        }
        ch.J();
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
    private static boolean tryDecompose(EB ng,
                                        EB decomposedG,
                                        Map<Object, Object> originalToDecomp,
                                        boolean store) {
        int flag = X.ʍ;
        // moIndexFrom, moIndexTo, degree and bucketSgt are indexed by order index, so the order
        // built by P.A must map ng's nodes into 0 to gNodeCount - 1.
        int gNodeCount = ng.E();
        int[] roots = new int[gNodeCount];
        if (!com.syvoto.A.B.P.B(ng, roots)) {
            return false;
        }

        // the new order in which the vertices are considered
        JA no = a.B();
        com.syvoto.A.B.P.A(ng, roots, no);

        // the only node of ng whose d() is 0
        $B comp = findRootNode(ng);

        $B[] moIndexFrom = new $B[gNodeCount];
        $B[] moIndexTo = new $B[gNodeCount];
        int[] degree = new int[gNodeCount];

        // A missing unique root, or an inconsistent successor found by assignOrder, ends the
        // reduction before any node is removed.
        if (comp == null || !assignOrder(comp, moIndexFrom, moIndexTo, degree, no)) {
            if (store) {
                decomposedG.D();
            }
            return false;
        }

        // the queue of nodes to be processed next
        eA updated = new eA();
        // the nodes that have already been queued
        HashSet inUpdated = new HashSet();
        eA[] bucketSgt = new eA[gNodeCount];
        // workqueued counts the nodes not yet removed; each successful removal lowers it by one,
        // and the reduction succeeds only if exactly two remain, so five nodes need three
        // removals.
        int workqueued = gNodeCount;
        // Seeds the work: an edge source tn with d() and M() both 1 is queued once if it is the
        // recorded predecessor of the edge's other end. Otherwise, if that end is tn's recorded
        // successor, tn goes into the bucket of its successor-minus-predecessor order distance.
        for (GA ec = ng.___2(); ec.C(); ec.B()) {
            FA e = ec.K();
            $B tn = e.G();
            $B tn2 = e.I();
            int index = orderOf(no, tn);

            int ttdeg = tn.d();
            if (flag != 0) {
                workqueued = ttdeg;
                break;
            }
            if (ttdeg == 1 && tn.M() == 1) {
                if (tn == moIndexFrom[orderOf(no, tn2)]) {
                    // queue the node unless it has been queued before
                    if (inUpdated.add(tn)) {
                        updated.G(tn);
                    }
                } else if (moIndexTo[index] == tn2) {
                    // Example: a predecessor at order index 3 and a successor at 7 put tn into
                    // bucket 4.
                    int newDegreeIndex = orderOf(no, moIndexTo[index]) - orderOf(no, moIndexFrom[index]);
                    if (bucketSgt[newDegreeIndex] == null) {
                        bucketSgt[newDegreeIndex] = new eA();
                    }
                    // add the predecessor to the bucket
                    bucketSgt[newDegreeIndex].G(tn);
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
            $B tn = null;
            // select a node to be updated
            if (!updated.isEmpty()) {
                tn = ($B) updated.H();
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
                            $B candidate = ($B) bucketSgt[bucketIndex].H();
                            if (candidate.g() != null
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
                $B oldFrom = moIndexFrom[rin];
                $B oldTo = moIndexTo[rin];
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
                            decomposedG.D();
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
                        if (store) decomposedG.D();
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
                        updated.G(oldFrom);
                        if (flag == 0) {
                            break fromUpdate;
                        }
                    }
                    int newindex = orderOf(no, moIndexTo[oldFromIndex])
                            - orderOf(no, moIndexFrom[oldFromIndex]);

                    // add the predecessor to the bucket
                    if (bucketSgt[newindex] == null) {
                        bucketSgt[newindex] = new eA();
                    }
                    bucketSgt[newindex].G(oldFrom);
                }
                // update new degree-two node
                toUpdate:
                if (degree[oldToIndex] == 2 && moIndexFrom[oldToIndex] != null && moIndexTo[oldToIndex] != null) {
                    if (oldTo == moIndexFrom[orderOf(no, moIndexTo[oldToIndex])]) {
                        if (!inUpdated.add(oldTo)) {
                            break toUpdate;
                        }
                        updated.G(oldTo);
                        if (flag == 0) {
                            break toUpdate;
                        }
                    }
                    int newindex = orderOf(no, moIndexTo[oldToIndex])
                            - orderOf(no, moIndexFrom[oldToIndex]);

                    // add the successor to the bucket
                    if (bucketSgt[newindex] == null) {
                        bucketSgt[newindex] = new eA();
                    }
                    bucketSgt[newindex].G(oldTo);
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
    private static boolean assignOrder($B initialnode, $B[] moIndexFrom, $B[] moIndexTo, int[] degree, JA no) {
        int flag = X.ʍ;

        // a queue of nodes whose successors still have to be processed
        eA updated = new eA();
        // Only a node whose predecessor is set for the first time is enqueued, so beyond the start
        // each reached node is processed once.
        updated.add(initialnode);

        while (!updated.isEmpty()) {
            $B n = ($B) updated.H();
            int gRoot = orderOf(no, n);
            if (flag != 0) {
                return (gRoot & 1) != 0;
            }

            // degree starts as the a() value of each node and is lowered later only in case three
            // of the reduction.
            degree[gRoot] = n.a();

            // sort the edges by the order of their targets
            n.A(new OrderComparator(no));

            // A neighbour reached first takes n as predecessor. n's successor is its first
            // neighbour; a later neighbour that already has a predecessor replaces it only while n
            // is the predecessor of the current successor, and otherwise the order is rejected.
            for (JB nc = n.N(); nc.C(); nc.B()) {
                $B succ = nc.L();
                int m = orderOf(no, succ);

                degree[m] = succ.a();

                $B oldfrom = moIndexFrom[m];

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
    private static int orderOf(JA order, $B n) {
        // Indices come from the order filled by P.A in tryDecompose and address every per-node
        // array there.
        return order.A(n);
    }

    /**
     * Returns the only node whose d() is 0, or null if there is no such node or more than one.
     */
    public static final $B findRootNode(EB ng) {
        int flag = X.ʍ;
        // An empty graph yields null, which makes tryDecompose fail.
        $B result = null;
        for (JB nc = ng.V(); nc.C(); nc.B()) {
            $B cur = nc.L();
            if (flag != 0) {
                return cur;
            }

            if (cur.d() == 0) {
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
    private static boolean isClosingPair(int count, $B result, $B[] moIndexFrom) {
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
    private static void addVirtualEdges(EB ng, $B gnode, $B tn, $B tn2, boolean doublePair, Map<Object, Object> decomposed) {
        int flag = X.ʍ;
        // The Q map registered by decompose under DECOMPOSITION_KEY; it exists here because
        // addVirtualEdges is called only when store is set.
        com.syvoto.A.B.D decomp = (com.syvoto.A.B.D) ng.C(DECOMPOSITION_KEY);

        // check if there was already a node representing the pair
        $B edgeNode = null;
        NodePair npair = new NodePair(tn, tn2);
        lookup:
        {
            // edgeNode is the pair's current representative if one exists; otherwise it is a new
            // type-0 node when tn.E(tn2) is not null, or null.
            if (decomposed.containsKey(npair)) {
                edgeNode = ($B) decomposed.get(npair);
                if (flag == 0) {
                    break lookup;
                }
            }
            if (tn.E(tn2) != null) {
                // create a node for the existing edge
                edgeNode = ng.e();
                decomp.A(edgeNode, new Q((byte) 0, tn, tn2));
                if (flag != 0) edgeNode = null;
            } else {
                edgeNode = null;
            }
        }

        Node: {
        }

        // Every removal adds one type-1 node for (tn, tn2), which replaces any earlier
        // representative of that pair.
        $B mtn = ng.e();
        decomp.A(mtn, new Q((byte) 1, tn, tn2));

        // register this node as the new representative of that pair
        decomposed.put(npair, mtn);

        $B snode = null;
        NodePair snodePair = new NodePair(tn, gnode);
        // Pairs are ordered, so (tn, gnode) and (gnode, tn) are different keys; a node created
        // here is not registered in decomposed, so only nodes already mapped are reused.
        if (!decomposed.containsKey(snodePair)) {
            // create source node
            snode = ng.e();
            decomp.A(snode, new Q((byte) 0, tn, gnode));
            if (flag != 0) {
                snode = ($B) decomposed.get(snodePair);
            }
        } else {
            snode = ($B) decomposed.get(snodePair);
        }

        $B tnode = null;
        NodePair tnodePair = new NodePair(gnode, tn2);
        if (!decomposed.containsKey(tnodePair)) {
            // create target node
            tnode = ng.e();
            decomp.A(tnode, new Q((byte) 0, gnode, tn2));
            if (flag != 0) tnode = ($B) decomposed.get(tnodePair);
        } else {
            tnode = ($B) decomposed.get(tnodePair);
        }

        // add the subdivision edges
        ng.A(mtn, snode);
        ng.A(mtn, tnode);

        if (doublePair) {
            // Because npair was just mapped to mtn, this branch depends only on edgeNode's entry:
            // unless it has type 2, a new type-2 node above mtn and edgeNode becomes the
            // representative.
            if (!decomposed.containsKey(npair)
                    || ((Q) decomp.D(edgeNode)).C() != 2) {
                // create a node of type 2 and register it as the new representative of the pair
                $B m = ng.e();
                decomp.A(m, new Q((byte) 2, tn, tn2));
                decomposed.put(npair, m);

                ng.A(m, mtn);
                ng.A(m, edgeNode);
                if (flag == 0) {
                    return;
                }
            }
            // connect the previous representative of the pair to the edge node
            $B m = ($B) decomposed.get(npair);
            decomposed.put(npair, edgeNode);
            ng.A(edgeNode, m);
        }
    }

    /**
     * An ordered pair used as a map key; equality compares both ends with equals, allowing null,
     * and the hash is consistent with it.
     */
    private static class NodePair {
        private final $B a;
        private final $B b;

        public NodePair($B na, $B nb) {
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
        private final JA order;

        public OrderComparator(JA no) {
            this.order = no;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            FA e1 = (FA) o1;
            FA e2 = (FA) o2;
            $B n1 = e1.I();
            $B n2 = e2.I();
            return com.syvoto.A.B.X.A(order.A(n1), order.A(n2));
        }
    }
}
