/*
 * One item the energy model places, with its candidate ports (PortSide). A layout run may drop
 * candidates from getEdges and marks the element done once a candidate of it was taken; relax
 * gives it back all its candidates and clears the mark, ready for the next run. A fixed element
 * keeps its candidates.
 */
package com.syvoto.layout.core.energy;

import com.syvoto.geom.CoordinateList;

public class Element {
  private final CoordinateList candidates;
  private final CoordinateList edges;
  private final boolean fixed;
  private boolean done;

  public Element(CoordinateList candidates, boolean fixed) {
    this.candidates = new CoordinateList(candidates);
    this.edges = new CoordinateList(candidates);
    this.fixed = fixed;
  }

  public CoordinateList getEdges() {
    return edges;
  }

  public boolean isFixed() {
    return fixed;
  }

  public boolean isDone() {
    return done;
  }

  public void setDone(boolean done) {
    this.done = done;
  }

  public void relax() {
    edges.clear();
    edges.addAll(candidates);
    done = false;
  }

  @Override
  public String toString() {
    return "Element[" + edges.size() + " of " + candidates.size() + " candidates" + (fixed ? ", fixed" : "")
        + (done ? ", done" : "") + "]";
  }
}
