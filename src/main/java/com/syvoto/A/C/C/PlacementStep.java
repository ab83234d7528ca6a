/*
 * Base of one placement step. It holds the step's index, its kind (NODE_LABEL or EDGE_LABEL), a
 * flag keepCurrent and the candidate list. Subclasses fill the list in computeCandidates(xA), and
 * when keepCurrent is set they produce only the current placement.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.GraphData;

/**
 * Base class of a placement step that computes a list of candidates.
 */
abstract class PlacementStep {

    // step kinds stored in kind
    public static final int NODE_LABEL = 0;
    public static final int EDGE_LABEL = 1;

    protected CoordinateList candidates;
    protected int kind;
    private boolean keepCurrent;
    private int index;

    public PlacementStep(int index) {
        this.index = index;
        this.keepCurrent = false;
    }

    public int getIndex() {
        return index;
    }

    public CoordinateList getCandidates() {
        return candidates;
    }

    public boolean keepsCurrent() {
        return keepCurrent;
    }

    public void setKeepCurrent(boolean keepCurrent) {
        this.keepCurrent = keepCurrent;
    }

    void setCandidates(CoordinateList result) {
        this.candidates = result;
    }

    public abstract void computeCandidates(GraphData data);

    public abstract void resetParameter();
}
