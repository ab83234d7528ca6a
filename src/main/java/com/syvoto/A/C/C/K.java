/*
 * Node-label counterpart of F. A(xA) fills F from the label's F_2 and from data.S of its owner
 * node: a single candidate for the current placement when the flag is set, otherwise the scheme's
 * full list.
 */
package com.syvoto.A.C.C;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.aA;
import com.syvoto.A.B.eA;
import com.syvoto.A.C.F_2;
import com.syvoto.A.C._A;
import com.syvoto.A.C.n;
import com.syvoto.A.C.xA;

/**
 * Placement step for a node label.
 */
class K extends H {

    n G;

    public K(int index, n candidate) {
        super(index);
        C = A;
        this.G = candidate;
    }

    @Override
    public void A(xA data) {
        F_2 scheme = G.D();
        Object domain = G.C();
        $B owner = data.A(G);
        if (A()) {
            // With no F_2, F keeps its earlier value, which may be null.
            if (scheme == null) {
                return;
            }
            if (domain == null) {
                // Falls back to scheme.A(), the value that B() also stores.
                domain = scheme.A();
            }
            aA size = G.A().M();
            F = new eA();
            _A realizer = new _A(scheme.A(size, data.S(owner), domain), domain, G, false);
            F.add(realizer);
        } else {
            F = scheme.A(G, data.S(owner));
        }
    }

    @Override
    public void B() {
        G.A(G.D().A());
    }

    @Override
    public String toString() {
        return G.toString();
    }
}
