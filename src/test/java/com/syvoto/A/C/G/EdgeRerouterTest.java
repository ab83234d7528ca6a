/*
 * Checks the rules the edge rerouting stage rests on: the layouter it drives sees the graph
 * without cycles (back edges reversed), and afterwards the input graph is back as it was (same
 * nodes, every edge with its own source and target) with every edge routed orthogonally.
 */
package com.syvoto.A.C.G;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.Edge;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EdgeRerouterTest {

  @Test
  void coreSeesNoCycleAndEdgesComeBackRoutedOrthogonally() {
    DefaultGraph graph = new DefaultGraph();
    Node[] n = new Node[5];
    for (int i = 0; i < n.length; i++) {
      n[i] = graph.createNode();
      graph.setSize(n[i], 30, 30);
    }
    // the cycle 0 -> 1 -> 2 -> 0 and a second path 0 -> 3 -> 4 -> 2
    int[][] ends = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 4}, {4, 2}};
    Edge[] edges = new Edge[ends.length];
    for (int i = 0; i < ends.length; i++) {
      edges[i] = graph.createEdge(n[ends[i][0]], n[ends[i][1]]);
    }
    final List<Boolean> coreSawCycle = new ArrayList<>();
    EdgeRerouter rerouter = new EdgeRerouter();
    rerouter.setNext(new LayoutHost() {
      @Override
      public void visitGraph(GraphData g) {
        coreSawCycle.add(GraphTests.hasCycle(g));
        int i = 0;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next(), i++) {
          g.setLocation(nc.node(), (i % 3) * 100, (i / 3) * 100);
        }
      }
    });
    RoutingContext context = new RoutingContext(graph, new RoutingFlags());
    rerouter.setCollector(context);
    rerouter.visitGraph(graph);
    context.dispose();

    assertEquals(1, coreSawCycle.size());
    assertFalse(coreSawCycle.get(0), "the core layouter must get an acyclic graph");
    assertEquals(5, graph.nodeCount());
    assertEquals(ends.length, graph.edgeCount());
    for (int i = 0; i < ends.length; i++) {
      assertSame(n[ends[i][0]], edges[i].source());
      assertSame(n[ends[i][1]], edges[i].target());
      List<Point> path = new ArrayList<>();
      path.add(graph.getSourcePosition(edges[i]));
      BendList bends = graph.getBends(edges[i]);
      for (int k = 0; k < bends.size(); k++) {
        path.add(bends.getPoint(k));
      }
      path.add(graph.getTargetPosition(edges[i]));
      for (int k = 1; k < path.size(); k++) {
        Point p = path.get(k - 1);
        Point q = path.get(k);
        assertTrue(Math.abs(p.getX() - q.getX()) < 1e-6 || Math.abs(p.getY() - q.getY()) < 1e-6,
            "segment " + p + " - " + q + " of edge " + i + " is not axis-parallel");
      }
    }
  }
}
