/*
 * Edge-label step. A(xA) fills F with candidates from the label's CA: a single entry for the
 * current placement when the flag is set, otherwise the full list built from the edge path and
 * both end nodes. B() writes the CA's A() value back into the label.
 */
package com.syvoto.A.C.C;

import com.syvoto.A.B.FA;
import com.syvoto.A.B.eA;
import com.syvoto.A.C.$B;
import com.syvoto.A.C.A_2;
import com.syvoto.A.C.CA;
import com.syvoto.A.C.DB;
import com.syvoto.A.C.NA;
import com.syvoto.A.C.p;
import com.syvoto.A.C.xA;

/**
 * Placement step for an edge label.
 */
class F extends H {

    $B H;

    public F(int index, $B label) {
        super(index);
        C = D_3;
        this.H = label;
    }

    @Override
    public void A(xA data) {
        CA routingGraph = H.E();
        Object candidate = H.C();
        FA edge = data.A(H);
        if (A()) {
            // With the flag set and no CA, F keeps its earlier value, which may be null.
            if (routingGraph == null) {
                return;
            }
            if (candidate == null) {
                // Falls back to the CA's A() value, the same value that B() writes into the label.
                candidate = routingGraph.A();
            }
            DB bends = data.J((Object) edge);
            p source = data.G(edge.G());
            p target = data.G(edge.I());
            com.syvoto.A.B.p box = routingGraph.A(H.A().M(), bends, source, target, candidate);
            A_2 labelParams = H.F();
            NA realizer = new NA(box,
                    candidate, H, labelParams.C());
            F = new eA();
            F.add(realizer);
        } else {
            F = routingGraph.A(H, data.P(edge),
                    data.S(edge.G()),
                    data.S(edge.I()));
        }
    }

    @Override
    public void B() {
        H.A(H.E().A());
    }

    @Override
    public String toString() {
        return H.toString();
    }
}
