/*
 * Runs a list of ChainedLayouter steps as a single LayoutHost. On each run it wires the steps into
 * a chain that ends at the terminal host, then starts the first step.
 */
package com.syvoto.layout.core;

import java.util.ArrayList;
import java.util.List;

class PortOwner implements LayoutHost {

  /**
   * The list is never empty because the constructor adds a step. getSteps hands out this same
   * list, so edits made through it take effect on the next run.
   */
  private List<Object> steps = new ArrayList<Object>();
  private LayoutHost terminal;
  
  public PortOwner(ChainedLayouter step, LayoutHost terminal) { 
    prepend(step);
    this.terminal = terminal;
  }
  
  public void prepend(ChainedLayouter ring) {
    steps.add(0, ring);
  }
  
  public List<Object> getSteps() {
    return steps;
  }
  
  public void append(ChainedLayouter ring) {
     steps.add(ring);
  }
  
  @Override
  public void visitGraph(GraphData graph) {
    // link each step to the following one, the last one to the terminal
    for (int i = 0; i < steps.size() - 1; i++) {
      ChainedLayouter ring1 = stepAt(i);
      ChainedLayouter ring2 = stepAt(i + 1);
      ring1.setNext(ring2);
      // A stop request here leaves the chain partly linked and runs no step.
      if (GraphData.stopRequested) return;
    }
    // For steps A, B and C this links A to B, B to C and C to terminal, then runs A.
    stepAt(steps.size() - 1).setNext(terminal);
    stepAt(0).visitGraph(graph);
  }

  private ChainedLayouter stepAt(int i) {
    return (ChainedLayouter)steps.get(i);
  }
}
