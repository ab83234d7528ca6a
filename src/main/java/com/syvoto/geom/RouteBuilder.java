/*
 * Lays a graph out part by part: the map gives each node the key of its part, add(key) leaves
 * only the nodes of that part (and the edges among them) in the graph, hiding the rest, and finish
 * puts everything back.
 */
package com.syvoto.geom;

public class RouteBuilder {
  private final NodeComparator graph;
  private final EdgeMap2 parts;
  private final ElementBuffer hidden;

  public RouteBuilder(NodeComparator graph, EdgeMap2 parts) {
    this.graph = graph;
    this.parts = parts;
    this.hidden = new ElementBuffer(graph);
  }

  /**
   * Shows only the nodes whose part is key (equal by equals).
   */
  public void add(Object key) {
    hidden.flush();
    NodeStack others = new NodeStack();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object part = parts.getObject(nc.node());
      if (key == null ? part != null : !key.equals(part)) {
        others.add(nc.node());
      }
    }
    hidden.add(others);
  }

  /**
   * Puts all hidden nodes and edges back.
   */
  public void finish() {
    hidden.flush();
  }
}
