/*
 * Produces candidate placements for a node label. The entry method returns only the current
 * placement, or maps candidates made in another F_2 back into the label's own one, or generates
 * them directly. Direct generation uses the F_2's own generator, unless the F_2 is null or passes
 * a self-test on three sample placements. In those cases it builds a grid of positions along all
 * four sides of the node, spaced by label and node size and capped in number.
 */
package com.syvoto.A.C.C;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.Q;
import com.syvoto.A.B.aA;
import com.syvoto.A.B.eA;
import com.syvoto.A.B.p;
import com.syvoto.A.B.u;
import com.syvoto.A.C.F_2;
import com.syvoto.A.C.K_2;
import com.syvoto.A.C.UA;
import com.syvoto.A.C._A;
import com.syvoto.A.C.n;
import com.syvoto.A.C.sA;
import com.syvoto.A.C.xA;

/**
 * Generates candidate placements for a label.
 */
class J {

    /**
     * Parent box and sample placements, used only by the self-test A(F_2).
     */
    private static final com.syvoto.A.C.p A = new K_2(0.0, 0.0, 30.0, 30.0);

    private static final p[] B = {
            new p(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
            new p(-15.0, -15.0, 100.0, 30.0, 0.5, 0.5),
            new p(50.0, 90.0, 40.0, 15.0, 0.0, -1.0)
    };

    private J() {
    }

    /**
     * Returns only the current placement if clearcurrent is set. Otherwise, if
     * another model is given, candidates are generated with that model and
     * mapped back to the label's own model; else they are generated with the
     * label's own model.
     */
    static final eA A(xA data, $B node, n enums,
                      F_2 provider, boolean clearcurrent) {
        eA candidates = new eA();
        com.syvoto.A.C.p parent = data.G(node);
        F_2 scheme = enums.D();
        Object candidate = enums.C() == null ? scheme.A() : enums.C();
        // With no F_2, current is the label's stored placement; otherwise the F_2 recomputes it
        // from the label size M() and the parameter.
        p current = scheme == null ? enums.A() : scheme.A(enums.A().M(), parent, candidate);

        if (clearcurrent) {
            candidates.add(new _A(current, candidate, enums, false));
            return candidates;
        }

        // This is a reference comparison, so only a distinct F_2 triggers mapping: candidates are
        // made in provider from the current placement's parameter there, then each is converted
        // back by A(_A, n, F_2, p).
        if (provider != null && provider != scheme) {
            Object dummy = provider.A(current, parent);
            n mirrored = A(enums.A(), provider, dummy);
            Q iter = A(data, node, mirrored, provider).P();
            while (iter.C()) {
                candidates.add(A((_A) iter.D(), enums, scheme, parent));
                iter.B();
            }
            return candidates;
        }

        candidates.addAll(A(data, node, enums, scheme));
        return candidates;
    }

    private static eA A(xA data, $B node, n enums) {
        return A(data, node, enums, 4.0);
    }

    private static eA A(xA data, $B node, n enums,
                        F_2 provider) {
        com.syvoto.A.C.p parent = data.G(node);
        if (provider == null || A(provider)) {
            return A(data, node, enums);
        }
        return provider.A(enums, parent);
    }

    /**
     * Generates candidates on a grid around the node, at the given gap from
     * its border.
     */
    private static eA A(xA data, $B node, n enums, double gap) {
        eA generatedCandidates = new eA();
        p placement = enums.A();
        aA size = enums.B();
        F_2 provider = enums.D();
        com.syvoto.A.C.p model = data.G(node);
        u box = data.R(node);
        int candidateNums = A(data);
        // The number of steps along the left and right sides lies between 3 and candidateNums.
        // Example: side K of 100 and label K of 20 give 5 steps with yStep 20 at offsets R() to
        // R()+80, so the last label ends exactly at the end of the side.
        int steps = Math.min((int) Math.max(3.0, box.K / size.K), candidateNums);
        double yStep = (box.K - size.K) / (steps - 1);

        double current = box.P() - gap - size.L;
        double dimen = box.P() + box.L + gap;
        double offset = box.R();
        for (int i = 0; i < steps; i++) {
            NB condition = new NB(current, offset);
            p box2 = new p(placement);
            // The copied placement is positioned by B at the corner point plus half of size.N()
            // and half of size.O().
            box2.B(condition.A() + size.N() * 0.5, condition.B() + size.O() * 0.5);
            Object candidate = provider.A(box2, model);
            generatedCandidates.add(new _A(box2, candidate, enums, false));
            NB point = new NB(dimen, offset);
            p box3 = new p(placement);
            box3.B(point.A() + size.N() * 0.5, point.B() + size.O() * 0.5);
            candidate = provider.A(box3, model);
            generatedCandidates.add(new _A(box3, candidate, enums, false));
            offset += yStep;
        }

        // The top and bottom rows are capped at 15 and run from one label length before P() to
        // P()+L, past both corners. Example: L of 60 and label L of 30 give 4 steps 30 apart:
        // P()-30, P(), P()+30, P()+60.
        steps = Math.min((int) Math.max(3.0, box.L / size.L + 2.0), 15);
        double xStep = (box.L + size.L) / (steps - 1);
        current = box.R() - gap - size.K;
        dimen = box.R() + box.K + gap;
        offset = box.P() - size.L;
        for (int i = 0; i < steps; i++) {
            NB condition = new NB(offset, current);
            p box2 = new p(placement);
            box2.B(condition.A() + size.N() * 0.5, condition.B() + size.O() * 0.5);
            Object candidate = provider.A(box2, model);
            generatedCandidates.add(new _A(box2, candidate, enums, false));
            NB condition2 = new NB(offset, dimen);
            p box3 = new p(placement);
            box3.B(condition2.A() + size.N() * 0.5, condition2.B() + size.O() * 0.5);
            candidate = provider.A(box3, model);
            generatedCandidates.add(new _A(box3, candidate, enums, false));
            offset += xStep;
        }
        return generatedCandidates;
    }

    private static _A A(_A original, n enums,
                        F_2 scheme, com.syvoto.A.C.p parent) {
        // Round trip through scheme: the candidate's placement yields a parameter, and recomputing
        // from that parameter gives a placement that scheme itself produces.
        Object dummy = scheme.A(original.Þ(), parent);
        p current = scheme.A(original.Þ().M(), parent, dummy);
        return new _A(current, dummy, enums, false);
    }

    private static n A(p placement, F_2 provider, Object candidate) {
        // Packs provider, parameter and placement into a UA, so that they can be passed where an n
        // is expected.
        UA cb = new UA();
        cb.A(provider);
        cb.A(candidate);
        cb.A(placement);
        return cb;
    }

    /**
     * Checks whether the model reproduces each of the sample placements
     * within a tolerance of 1.
     */
    private static boolean A(F_2 scheme) {
        // sA instances pass without running the samples.
        if (scheme instanceof sA) {
            return true;
        }

        for (int i = 0; i < B.length; i++) {
            Object candidate = scheme.A(B[i], A);
            p current = scheme.A(B[i].M(), A, candidate);
            // A model fails as soon as p.A finds one recomputed placement outside tolerance 1.0 of
            // its sample.
            if (!p.A(B[i], current, 1.0)) {
                return false;
            }
        }
        return true;
    }

    private static int A(xA data) {
        // Bigger inputs get fewer side steps: a data.E() of 300 gives 10, and one of 600 gives 5.
        int result = 15;
        if (data.E() > 100) {
            result = 10;
        }

        if (data.E() > 500) {
            result = 5;
        }
        return result;
    }

}
