/*
 * The steps an UndoRecorder recorded, newest last: each step holds the node boxes of a graph as
 * they were when it was recorded; undo puts the newest step's boxes back.
 */
package com.syvoto.layout.core;

import java.util.ArrayList;
import java.util.List;

public class UndoManager {
  private final List<UndoRecorder.Step> steps = new ArrayList<>();

  void add(UndoRecorder.Step step) {
    steps.add(step);
  }

  /**
   * True if a recorded step can be undone.
   */
  public boolean canUndo() {
    return !steps.isEmpty();
  }

  /**
   * Puts the node boxes of the newest step back and drops the step; returns the step's owner.
   */
  public Object undo() {
    UndoRecorder.Step step = steps.remove(steps.size() - 1);
    step.restore();
    return step.owner;
  }
}
