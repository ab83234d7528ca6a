/*
 * A list of edges built on CoordinateList. The typed accessors cast the stored elements to Edge;
 * cursor hands out an EdgeCursor over the list.
 */
package com.syvoto.geom;

public class EdgeList extends CoordinateList {
  public EdgeList() {
  }

  /**
   * Creates a list of the edges the cursor yields.
   */
  public EdgeList(EdgeCursor edges) {
    super(edges);
  }

  /**
   * Creates a list holding one edge.
   */
  public EdgeList(Edge edge) {
    add(edge);
  }

  /**
   * Creates a list of the edges of the given list, in the same order.
   */
  public EdgeList(EdgeList list) {
    this(list.cursor());
  }

  /**
   * Creates a list of the edges the iterator yields.
   */
  public EdgeList(java.util.Iterator<?> edges) {
    super(edges);
  }

  public EdgeCursor cursor() {
    return new EdgeListCursor(this);
  }

  public Edge firstEdge() {
    return (Edge) first();
  }

  public Edge lastEdge() {
    return (Edge) last();
  }

  /**
   * Removes and returns the first edge.
   */
  public Edge pollEdge() {
    return (Edge) poll();
  }

  /**
   * The edges in list order.
   */
  public Edge[] toEdgeArray() {
    return toArray(new Edge[size()]);
  }

  static final class EdgeListCursor extends AbstractNodeCursor implements EdgeCursor {
    EdgeListCursor(EdgeList owner) {
      super(owner);
    }

    public Edge edge() {
      return (Edge) current();
    }
  }
}
