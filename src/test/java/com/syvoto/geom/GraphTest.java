/*
 * Checks that a graph's adjacency lists, degrees, dense indices, cursors and maps stay consistent
 * while nodes and edges are created, removed, hidden and restored.
 */
package com.syvoto.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphTest {
  /**
   * Every node and edge has the index of its position and the lists agree with the degrees.
   */
  private static void assertConsistent(NodeComparator g) {
    // Walks the nodes in list order and requires each index to equal its position, so indices run
    // densely from 0.
    int i = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      assertEquals(i++, n.index());
      assertSame(g, n.getGraph());
      int out = 0;
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        assertSame(n, ec.edge().source());
        out++;
      }
      int in = 0;
      for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
        assertSame(n, ec.edge().target());
        in++;
      }
      assertEquals(out, n.outDegree());
      assertEquals(in, n.inDegree());
      // A self-loop shows up once among the out-edges and once among the in-edges, so it adds two
      // to this sum.
      assertEquals(out + in, n.edges().size());
    }
    assertEquals(g.nodeCount(), i);
    i = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertEquals(i, ec.edge().index());
      // The edge array is indexed by edge index, so position i must hold the edge whose index is
      // i.
      assertSame(ec.edge(), g.getEdgeArray()[i++]);
    }
    assertEquals(g.edgeCount(), i);
  }

  @Test
  void removeKeepsIndicesDenseAndDropsIncidentEdges() {
    NodeComparator g = new NodeComparator();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    Edge ca = g.createEdge(c, a);
    g.createEdge(b, b);
    assertConsistent(g);
    // b has ab coming in, bc going out and the loop counted both ways: 1 + 1 + 2 = 4.
    assertEquals(4, b.degree());
    assertSame(ab, a.getEdgeTo(b));
    assertSame(ca, a.getEdgeFrom(c));

    // Removing b also removes ab, bc and the loop, leaving ca; c moves from index 2 to 1 to close
    // the gap.
    g.removeNode(b);
    assertConsistent(g);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    assertEquals(1, c.index());
    assertFalse(g.contains(bc));
    assertNull(a.getEdgeTo(b));
    assertSame(ca, g.firstEdge());
  }

  @Test
  void hiddenElementsComeBackWithTheirMapValues() {
    NodeComparator g = new NodeComparator();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    DataMap nodeMap = g.createNodeMap();
    EdgeMap edgeMap = g.createEdgeMap();
    nodeMap.setInt(b, 7);
    edgeMap.setDouble(bc, 2.5);

    // Hiding b takes ab and bc out with it, so no edge is left and a has no out-edge.
    g.hideNode(b);
    assertConsistent(g);
    assertEquals(0, g.edgeCount());
    assertEquals(1, c.index());
    assertEquals(0, a.outDegree());

    // b comes back at the end of the node list, index 2; its edges are restored one by one
    // afterwards.
    g.restoreNode(b);
    g.restoreEdge(bc);
    g.restoreEdge(ab);
    assertConsistent(g);
    assertEquals(2, b.index());
    // Map values set before hiding are still read for the restored node and edge.
    assertEquals(7, nodeMap.getInt(b));
    assertEquals(2.5, edgeMap.getDouble(bc));
    assertSame(bc, b.firstOutEdge());

    g.removeEdge(bc);
    // Once bc is removed its map value reads as the default 0.0.
    assertEquals(0.0, edgeMap.getDouble(bc));
    assertEquals(1, g.getEdgeMaps().length);
    // Disposing the map takes it out of the graph's list of edge maps, from one entry to none.
    g.disposeEdgeMap(edgeMap);
    assertEquals(0, g.getEdgeMaps().length);
  }

  @Test
  void reverseAndCursorsOverNeighbours() {
    NodeComparator g = new NodeComparator();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ab = g.createEdge(a, b);
    g.createEdge(a, c);
    // Reversing ab makes it run from b to a, so a gains an in-edge and keeps only the edge to c as
    // out-edge.
    g.reverseEdge(ab);
    assertConsistent(g);
    assertSame(b, ab.source());
    assertEquals(1, a.inDegree());

    EdgeList list = new EdgeList(g.edges());
    assertEquals(2, list.size());
    // The list keeps the graph's edge order, in which ab comes first.
    assertSame(ab, list.firstEdge());
    // neighbors covers both directions: b through the reversed ab and c through the edge a to c.
    NodeStack neighbours = new NodeStack(a.neighbors());
    assertTrue(neighbours.contains(b) && neighbours.contains(c));

    // removing while walking the graph's node cursor visits every node once
    int seen = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      g.removeNode(nc.node());
      seen++;
    }
    assertEquals(3, seen);
    assertTrue(g.isEmpty());
    assertConsistent(g);
  }

  @Test
  void rankingOfATwoCycleKeepsAllEdgesButOneDownward() {
    NodeComparator g = new NodeComparator();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    // Edges a-c, c-b, a-b and b-c contain the two-cycle between b and c, so at most three of the
    // four can point to a higher rank.
    g.createEdge(a, c);
    g.createEdge(c, b);
    g.createEdge(a, b);
    g.createEdge(b, c);
    int[] rank = new int[3];
    new PermutationCostEvaluator().evaluate(g, rank, new int[] {1, 1, 1, 1}, Long.MAX_VALUE);
    int downward = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      downward += rank[ec.edge().target().index()] > rank[ec.edge().source().index()] ? 1 : 0;
    }
    // Three downward edges means all edges but one from the two-cycle point to a higher rank.
    assertEquals(3, downward);
  }

  @Test
  void antRoutingFromSomeNodesAlsoWeightsThePathsThroughTheOthers() {
    NodeComparator g = new NodeComparator();
    Node a = g.createNode();
    Node b = g.createNode();
    Node c = g.createNode();
    Edge ab = g.createEdge(a, b);
    Edge bc = g.createEdge(b, c);
    EdgeMap weights = g.createEdgeMap();
    NodeStack start = new NodeStack();
    start.add(a);

    new AntColonyRouter().route(g, start, weights);

    // c's one unit of flow passes b, which adds its own on the way back to a
    assertEquals(1, weights.getDouble(bc), 1e-9);
    assertEquals(2, weights.getDouble(ab), 1e-9);
  }
}
