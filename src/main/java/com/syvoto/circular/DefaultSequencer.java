/*
 * Default node order for one circle: a depth-first walk that always steps to the unvisited
 * neighbour with the fewest unvisited neighbours of its own, so a cycle comes out in cycle order
 * and dense parts keep neighbours next to each other. Each walk starts at an unvisited node of
 * lowest degree; a disconnected graph gives one walk per part.
 */
package com.syvoto.circular;

import com.syvoto.geom.CursorProvider;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

class DefaultSequencer implements CursorProvider {

  DefaultSequencer() {
  }

  @Override
  public NodeCursor createCursor(NodeComparator graph) {
    boolean[] visited = new boolean[graph.nodeCount()];
    NodeStack order = new NodeStack();
    while (order.size() < graph.nodeCount()) {
      Node start = null;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        if (!visited[n.index()] && (start == null || n.degree() < start.degree())) {
          start = n;
        }
      }
      walk(start, visited, order);
    }
    return order.cursor();
  }

  private static void walk(Node start, boolean[] visited, NodeStack order) {
    java.util.ArrayDeque<Node> path = new java.util.ArrayDeque<Node>();
    visited[start.index()] = true;
    order.add(start);
    path.push(start);
    while (!path.isEmpty()) {
      Node next = null;
      int best = Integer.MAX_VALUE;
      for (NodeCursor nc = path.peek().neighbors(); nc.ok(); nc.next()) {
        Node w = nc.node();
        if (!visited[w.index()]) {
          int free = unvisitedNeighbors(w, visited);
          if (free < best) {
            best = free;
            next = w;
          }
        }
      }
      if (next == null) {
        path.pop();
      } else {
        visited[next.index()] = true;
        order.add(next);
        path.push(next);
      }
    }
  }

  private static int unvisitedNeighbors(Node n, boolean[] visited) {
    int count = 0;
    for (NodeCursor nc = n.neighbors(); nc.ok(); nc.next()) {
      if (!visited[nc.node().index()]) {
        count++;
      }
    }
    return count;
  }
}
