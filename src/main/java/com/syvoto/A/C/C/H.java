/*
 * Base of one placement step. It holds the step's index B, its kind C (A for node labels, D_3 for
 * edge labels), a flag E and the candidate list F. Subclasses fill F in A(xA), and when E is set
 * they produce only the current placement.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.GraphData;

/**
 * Base class of a placement step that computes a list of candidates.
 */
abstract class H {

    // step kinds stored in C
    public static final int A = 0;
    public static final int D_3 = 1;

    protected CoordinateList F;
    protected int C;
    private boolean E;
    private int B;

    public H(int index) {
        this.B = index;
        this.E = false;
    }

    public int D() {
        return B;
    }

    public CoordinateList C() {
        return F;
    }

    public boolean A() {
        return E;
    }

    public void A(boolean done) {
        this.E = done;
    }

    void A(CoordinateList result) {
        this.F = result;
    }

    public abstract void A(GraphData data);

    public abstract void B();
}
