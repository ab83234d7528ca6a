/*
 * Checks the planarity test through GraphTests.isPlanar: K4, a tree and a graph with self-loops,
 * parallel edges and two components are planar; K5 and K3,3 are not, also when one of their edges
 * is subdivided or the graph has a second, planar component.
 */
package com.syvoto.geom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlanarityTest {

  private static Node[] nodes(NodeComparator g, int n) {
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
    }
    return v;
  }

  /** The complete graph on n nodes. */
  private static NodeComparator complete(int n) {
    NodeComparator g = new NodeComparator();
    Node[] v = nodes(g, n);
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        g.createEdge(v[i], v[j]);
      }
    }
    return g;
  }

  /** K3,3, with the edges directed both ways to show that directions do not count. */
  private static NodeComparator k33() {
    NodeComparator g = new NodeComparator();
    Node[] v = nodes(g, 6);
    for (int i = 0; i < 3; i++) {
      for (int j = 3; j < 6; j++) {
        if ((i + j) % 2 == 0) {
          g.createEdge(v[i], v[j]);
        } else {
          g.createEdge(v[j], v[i]);
        }
      }
    }
    return g;
  }

  @Test
  void k4IsPlanar() {
    assertTrue(GraphTests.isPlanar(complete(4)));
  }

  @Test
  void k5IsNotPlanar() {
    assertFalse(GraphTests.isPlanar(complete(5)));
  }

  @Test
  void k33IsNotPlanar() {
    assertFalse(GraphTests.isPlanar(k33()));
  }

  @Test
  void treeIsPlanar() {
    NodeComparator g = new NodeComparator();
    Node[] v = nodes(g, 15);
    for (int i = 1; i < v.length; i++) {
      g.createEdge(v[(i - 1) / 2], v[i]);
    }
    assertTrue(GraphTests.isPlanar(g));
    assertTrue(GraphTests.isPlanar(new NodeComparator()));
  }

  @Test
  void loopsParallelEdgesAndComponentsDoNotCount() {
    NodeComparator g = complete(4);
    Node a = g.firstNode();
    Node b = g.lastNode();
    g.createEdge(a, a);
    g.createEdge(a, b);
    g.createEdge(b, a);
    Node[] v = nodes(g, 3);
    g.createEdge(v[0], v[1]);
    g.createEdge(v[1], v[2]);
    g.createEdge(v[2], v[0]);
    assertTrue(GraphTests.isPlanar(g));
  }

  @Test
  void subdividedK5AndK33WithAPlanarComponentAreNotPlanar() {
    NodeComparator g = complete(5);
    Edge e = g.firstEdge();
    Node middle = g.createNode();
    g.createEdge(e.source(), middle);
    g.createEdge(middle, e.target());
    g.removeEdge(e);
    assertFalse(GraphTests.isPlanar(g));

    NodeComparator h = k33();
    Node[] v = nodes(h, 4);
    h.createEdge(v[0], v[1]);
    h.createEdge(v[1], v[2]);
    h.createEdge(v[2], v[3]);
    h.createEdge(v[3], v[0]);
    assertFalse(GraphTests.isPlanar(h));
  }
}
