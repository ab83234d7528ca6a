/*
 * An edge of a NodeComparator graph, from source to target. It sits in three doubly linked lists:
 * the graph's edge list (through LinkedNode), the out-edges of its source and the in-edges of its
 * target. index is its position in the graph's edge list, kept dense by the graph. A removed or
 * hidden edge keeps its links, so a cursor standing on it can still move on.
 */
package com.syvoto.geom;

public class Edge extends LinkedNode {
  NodeComparator graph;
  int index;
  Node source;
  Node target;
  Edge nextOut;
  Edge prevOut;
  Edge nextIn;
  Edge prevIn;

  protected Edge(NodeComparator graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  public final Node source() {
    return source;
  }

  public final Node target() {
    return target;
  }

  /**
   * Returns the end of this edge that is not n (for a self-loop, n itself).
   */
  public final Node opposite(Node n) {
    return n == source ? target : source;
  }

  public final Edge nextOutEdge() {
    return nextOut;
  }

  public final Edge nextInEdge() {
    return nextIn;
  }

  public final Edge prevOutEdge() {
    return prevOut;
  }

  public final Edge prevInEdge() {
    return prevIn;
  }

  public final boolean isSelfLoop() {
    return source == target;
  }

  /**
   * Position of this edge in its graph, between 0 and edgeCount() - 1.
   */
  public final int index() {
    return index;
  }

  /**
   * The graph this edge belongs to, or null once it is removed or hidden.
   */
  public final NodeComparator getGraph() {
    return graph;
  }

  public String toString() {
    return "Edge " + index + ": " + source + " -> " + target;
  }
}
