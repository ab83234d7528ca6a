/*
 * A face of an embedded graph: the cyclic sequence of edges met when walking around it, each
 * edge followed by the next out-edge after its reverse.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;

class DummyNode {
  private final EdgeList edges = new EdgeList();

  void add(Edge edge) {
    edges.add(edge);
  }

  int size() {
    return edges.size();
  }

  Edge firstEdge() {
    return edges.firstEdge();
  }

  public EdgeCursor edges() {
    return edges.cursor();
  }

  /**
   * Puts left and right, in this order, where old was on the face.
   */
  public void replaceEdge(Edge old, Edge left, Edge right) {
    for (Bounds c = edges.firstCell(); c != null; c = c.next()) {
      if (c.value() == old) {
        Bounds l = edges.insertAfter(left, c);
        edges.insertAfter(right, l);
        edges.removeCell(c);
        return;
      }
    }
  }
}
