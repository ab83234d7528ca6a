/*
 * Topological sequencing of a directed acyclic graph: repeatedly picks among the unvisited nodes
 * those selectMinimalNodes allows (here: in-degree 0), removes one with removeAndDecrement and
 * lowers the in-degree of its successors. Subclasses refine the choice.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import java.util.ArrayList;
import java.util.Random;

abstract class SequencerBase {
  protected NodeComparator graph;
  protected int[] inDegrees;
  protected boolean[] visited;
  protected boolean randomize;
  private final Random random = new Random(0);

  public void setGraph(NodeComparator graph) {
    this.graph = graph;
    this.inDegrees = new int[graph.nodeCount()];
    this.visited = new boolean[graph.nodeCount()];
  }


  protected void initCounts() {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      inDegrees[v.index()] = 0;
      visited[v.index()] = false;
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!e.isSelfLoop()) {
        inDegrees[e.target().index()]++;
      }
    }
  }

  /** Puts into target the nodes of source that may come next: those of in-degree 0. */
  protected void selectMinimalNodes(ArrayList source, ArrayList target) {
    target.clear();
    for (int i = 0; i < source.size(); i++) {
      Node v = (Node) source.get(i);
      if (inDegrees[v.index()] == 0) {
        target.add(v);
      }
    }
  }

  /**
   * Takes one node of deleted out of queue, appends it to keepDuringRemoval and lowers the
   * in-degree of its unvisited successors, which go into updated.
   */
  public void removeAndDecrement(ArrayList queue, ArrayList deleted, ArrayList updated,
      NodeStack keepDuringRemoval) {
    Node v = randomize ? pickRandom(deleted) : (Node) deleted.get(0);
    queue.remove(v);
    keepDuringRemoval.add(v);
    updated.clear();
    visited[v.index()] = true;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Node s = ec.edge().target();
      if (!visited[s.index()]) {
        inDegrees[s.index()]--;
        updated.add(s);
      }
    }
  }

  protected Node pickRandom(ArrayList nodes) {
    return (Node) nodes.get(random.nextInt(nodes.size()));
  }

  /** The nodes of the graph in topological order. */
  public NodeStack sequence() {
    initCounts();
    ArrayList queue = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      queue.add(nc.node());
    }
    NodeStack order = new NodeStack();
    ArrayList candidates = new ArrayList();
    ArrayList updated = new ArrayList();
    while (!queue.isEmpty()) {
      selectMinimalNodes(queue, candidates);
      if (candidates.isEmpty()) {
        // a cycle is left: take any remaining node
        candidates.add(queue.get(0));
      }
      removeAndDecrement(queue, candidates, updated, order);
    }
    return order;
  }
}
