/*
 * Picks one node per placement step from the conflict graph Ւ; the index map Ր gives each node's
 * step and ե gives edge costs. With any strategy other than NONE, each node gets a weight from its
 * type and a queue repeatedly yields its first node, lowering the weights of that node's
 * neighbours by edge cost times Ε(). Otherwise all nodes are sorted once, and each pick blocks the
 * nodes next to it. The result lists the chosen nodes in the order they were picked.
 */
package com.syvoto.A.C.C;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.AB;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.GA;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.UB;
import com.syvoto.A.B.YA;
import com.syvoto.A.B.i;
import com.syvoto.A.C.S;
import com.syvoto.A.C.xA;

import java.util.Comparator;

/**
 * Selects nodes of the conflict graph, at most one per placement step.
 */
class I extends E {

    /**
     * Threshold below which a lowered weight drops a node, and also the base from which queue keys
     * are formed as պ minus the weight.
     */
    private static final double պ = -100.0;

    public I() {
    }

    /**
     * Repeatedly takes the first node from a weight queue. The weights of its
     * neighbours are lowered by the cost of the connecting edge times the
     * factor; neighbours whose weight falls below the threshold are dropped.
     */
    private static YA A(H[] chainData, EB graph, xA data,
                        JA index, AB costs, JA baseWeights, double chainOverlap) {
        YA sequence = new YA();
        // done is indexed by step, so once a node of a step is taken, every other node of that
        // step is skipped.
        boolean[] done = new boolean[chainData.length];
        C queue = new _A(graph, baseWeights);
        queue.A(new YA(graph.V()));

        // visited marks nodes that have left the queue, either popped or removed, so the remove
        // and update calls below touch only nodes that are still queued.
        boolean[] visited = new boolean[graph.E()];
        i monitor = i.C(data);
        while (!queue.A()) {
            $B node = queue.B();
            monitor.D();
            if (done[index.A(node)] == false) {
                sequence.add(node);
                done[index.A(node)] = true;

                GA edges = node.Y();
                while (edges.C()) {
                    FA edge = edges.K();
                    $B other = edge.C(node);
                    if (visited[other.f()] != true && done[index.A(other)] != true) {
                        // Reductions add up, because the lowered value is written back into
                        // baseWeights. Example: weight 10, edge cost 30 and factor 4 give 10 - 120
                        // = -110, which is below -100, so the neighbour is removed for good.
                        double nb = baseWeights.C(other) - costs.C(edge) * chainOverlap;
                        if (nb < պ) {
                            // weight too low: drop the neighbour
                            queue.B(other);
                            visited[other.f()] = true;
                        } else {
                            queue.A(other, nb);
                        }
                    }
                    edges.B();
                }
            }
            // Also set for a popped node whose step was already done, because that node has left
            // the queue too.
            visited[node.f()] = true;
        }
        return sequence;
    }

    @Override
    YA D(H[] steps) {
        return A(steps, this);
    }

    static final YA A(H[] steps, E search) {
        if (search.Α().A() != M.NONE.A()) {
            JA weight = search.Ւ.Q();
            JB nids = search.Ւ.V();
            while (nids.C()) {
                // Fills the new map with a weight per node taken from its type in ՙ; the map is
                // passed to Ւ.A once the greedy pass has finished with it.
                S type = (S) search.ՙ.D(nids.L());
                weight.A(nids.L(), search.A(type));
                nids.B();
            }
            YA idx = A(steps, search.Ւ, search.Ո, search.Ր, search.ե, weight, search.Ε());
            search.Ւ.A(weight);
            return idx;
        }
        return A(search.Ւ, search.Ո, search.Ր, steps, search.Γ());
    }

    // picks nodes in comparator order; a picked node blocks its neighbours
    private static YA A(EB graph, xA data, JA indices,
                        H[] chainData, JA weights) {
        i monitor = i.C(data);
        YA order = new YA(graph.V());
        // Nodes of flagged steps come first, then nodes in order of falling weight; each pick
        // marks every node from ___2() as visited, so none of those can be picked later.
        order.sort(new _B(chainData, indices, weights));
        YA result = new YA();
        boolean[] done = new boolean[chainData.length];
        boolean[] visited = new boolean[graph.E()];
        JB walker = order.Z();
        while (walker.C()) {
            $B node = walker.L();
            monitor.D();
            if (visited[node.f()] || done[indices.A(node)]) {
                walker.B();
                continue;
            }
            result.add(node);
            done[indices.A(node)] = true;
            JB atlas = node.___2();
            while (atlas.C()) {
                visited[atlas.L().f()] = true;
                atlas.B();
            }
            walker.B();
        }
        return result;
    }

    static final class _A implements C {

        private final JA B;
        private final UB A;

        public _A(EB graph, JA map) {
            this.B = map;
            this.A = new UB(graph);
        }

        @Override
        public final void A(YA list) {
            JB nids = list.Z();
            while (nids.C()) {
                A(nids.L());
                nids.B();
            }
        }

        @Override
        public final void A($B n) {
            // The key is պ minus the weight, which reverses the weight order; a weight of 20 gives
            // the key -120.
            A.C(n, պ - B.C(n));
        }

        @Override
        public final void B($B n) {
            A.C(n);
        }

        @Override
        public final boolean A() {
            return A.F();
        }

        @Override
        public final $B B() {
            return A.A();
        }

        @Override
        public final void A($B n, double value) {
            // The map is written before the key, so that later reductions in the greedy pass start
            // from the new weight.
            B.A(n, value);
            A.A(n, պ - value);
        }
    }

    static final class _B implements Comparator<Object> {

        private final H[] C;
        private final JA B;
        private final JA A;

        _B(H[] states, JA index, JA weights) {
            this.C = states;
            this.B = index;
            this.A = weights;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            $B away = ($B) o1;
            $B toward = ($B) o2;
            boolean h = C[B.A(away)].A();
            boolean h2 = C[B.A(toward)].A();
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
            double i = A.C(away);
            double i2 = A.C(toward);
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
            return this == o || o instanceof _B && C == ((_B) o).C;
        }

        @Override
        public int hashCode() {
            if (C != null) {
                return C.hashCode();
            } else {
                return 0;
            }
        }
    }
}
