/*
 * Records the node boxes of a graph as undo steps of an UndoManager, each step tagged with the
 * recorder's owner. record adds a step each time while recording is off; while it is on, the
 * records join one step that goes back to the state of the first of them.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;

import java.util.ArrayList;
import java.util.List;

public class UndoRecorder {
  private final Object owner;
  private final UndoManager manager;
  private boolean recording;
  private boolean stepOpen;

  public UndoRecorder(Object owner, UndoManager manager) {
    this.owner = owner;
    this.manager = manager;
  }

  /**
   * Switches the joining of records into one step on or off; switching it on opens a new step.
   */
  public void setRecording(boolean recording) {
    this.recording = recording;
    this.stepOpen = false;
  }

  /**
   * Records the current node boxes of the graph (nothing without a manager).
   */
  public void record(GraphData graph) {
    if (manager == null || (recording && stepOpen)) {
      return;
    }
    manager.add(new Step(owner, graph));
    stepOpen = true;
  }

  static final class Step {
    final Object owner;
    private final GraphData graph;
    private final List<Node> nodes = new ArrayList<>();
    private final List<double[]> boxes = new ArrayList<>();

    Step(Object owner, GraphData graph) {
      this.owner = owner;
      this.graph = graph;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        nodes.add(n);
        boxes.add(new double[] {graph.getX(n), graph.getY(n), graph.getWidth(n), graph.getHeight(n)});
      }
    }

    void restore() {
      for (int i = 0; i < nodes.size(); i++) {
        Node n = nodes.get(i);
        if (graph.contains(n)) {
          double[] b = boxes.get(i);
          graph.setSize(n, b[2], b[3]);
          graph.setLocation(n, b[0], b[1]);
        }
      }
    }
  }
}
