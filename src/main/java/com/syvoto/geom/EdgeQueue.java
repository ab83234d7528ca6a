/*
 * First-in first-out queue of edges, filled from a cursor and then by add; an edge may be queued
 * more than once.
 */
package com.syvoto.geom;

import java.util.ArrayDeque;

/**
 * A FIFO queue of edges.
 */
public class EdgeQueue {
  private final ArrayDeque<Edge> edges = new ArrayDeque<Edge>();

  /**
   * Creates a queue holding the edges from the cursor's position to its end.
   */
  public EdgeQueue(EdgeCursor ec) {
    for (; ec.ok(); ec.next()) {
      edges.addLast(ec.edge());
    }
  }

  public void add(Edge e) {
    edges.addLast(e);
  }

  public boolean isEmpty() {
    return edges.isEmpty();
  }

  /**
   * Removes and returns the edge queued first, or null if the queue is empty.
   */
  public Edge pollEdge() {
    return edges.pollFirst();
  }
}
