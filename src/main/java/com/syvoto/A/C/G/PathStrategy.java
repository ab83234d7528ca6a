/*
 * Declares a strategy for routing edges through candidates: it generates candidate lists over a
 * range by a step, optionally filtered, checks whether two lengths are feasible, computes end
 * points and costs, and picks a node per edge.
 */
package com.syvoto.A.C.G;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.NB;
import com.syvoto.A.C.xA;

import java.util.List;

interface PathStrategy {
    public List<Object> generateCandidates(double lowerBound, double scg, double byStep);

    public List<Object> generateFilteredCandidates(double lowerBound, double upperBound, double step, L segOverlap);

    public boolean isFeasible(double l1, double l2, L doubleSegmentLengths);

    public List<Object> generateCandidatesFor(FA edge, double candidateMin, double candidateMax);

    public double measureCost(NB inPos, NB outPos, FA edge);

    public NB computeSourcePoint(xA gd, M._A ee);

    public NB computeTargetPoint(xA gd, M._A ee);

    public $B selectNode(FA elt);

    public List<Object> getCandidates();
}
