/*
 * Base of the path-search cost calculators. It holds the layout and route contexts set through the
 * two A overloads, offers neutral hooks for per-edge setup and teardown, and maps the batch cost
 * call onto the single-probe method.
 */
package com.syvoto.A.C.K.A;

import java.util.List;

/**
 * Base class of the penalty calculators used by the path search.
 */
public abstract class a {
    private D D;
    private r B;
    /**
     * Number of probes still to be priced in the running batch call; 0 once the call finishes.
     */
    private int A;
    public static boolean C;

    protected D B() {
        return this.D;
    }

    protected r A() {
        return this.B;
    }

    protected void A(D layoutContext) {
        this.D = layoutContext;
    }

    protected void A(r routeContext) {
        this.B = routeContext;
    }

    protected void D(r context) {
    }

    protected void A(List<Object> addedItems) {
    }

    protected double A(O target) {
        return 0.0;
    }

    protected double A(O pathEnd, P node, S targetProbe, QA nodeSegment, double precedingCost) {
        return 0.0;
    }

    // computes the cost of every probe with the single-probe method
    void A(O pathEnd, P node, S[] probes, QA[] nodeSegments, double[] costs, double[] precedingCosts) {
        boolean b = C;
        this.A = probes.length;
        int i = 0;
        while (i < probes.length) {
            // costs[i] pairs probes[i] with nodeSegments[i] and precedingCosts[i], so all four
            // arrays need at least probes.length entries.
            costs[i] = this.A(pathEnd, node, probes[i], nodeSegments[i], precedingCosts[i]);
            i++;
            --this.A;
            if (b) {
                return;
            }
        }

    }

    protected double B(O pathEnd) {
        return 0.0;
    }

    protected boolean C(O pathEnd) {
        return true;
    }

    protected void A(u bounds) {
    }

    protected void C(r routeContext) {
    }

    protected void B(r context) {
    }

    protected void E(r context) {
    }

    protected void A(KA event) {
    }

    /**
     * Drops both contexts; subclasses call super and also clear their own per-edge state.
     */
    protected void C() {
        this.D = null;
        this.B = null;
    }

    /**
     * Cost logging hooks, empty here.
     */
    void A(String name, double c, boolean lastOnly) {
    }

    void B(String name, double c, boolean lastOnly) {
    }

    void A(String name, double[] costs, boolean lastOnly) {
    }
}
