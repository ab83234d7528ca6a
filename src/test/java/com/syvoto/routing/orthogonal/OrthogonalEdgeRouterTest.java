/*
 * Tests of the orthogonal edge router, configured as the plug-in's ORTHOGONAL_ROUTER does: every
 * path is a chain of horizontal and vertical segments from its source box to its target box, no
 * segment runs through another node's box, the nodes stay where they are, and an edge whose
 * straight line would cross a node goes round it.
 */
package com.syvoto.routing.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.portgroups.PenaltySettingsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every test builds its own graph of 30 x 30 nodes and routes it with a fresh router from
 * configuredRouter().
 */
class OrthogonalEdgeRouterTest {

  /**
   * EPS absorbs rounding in routed coordinates, both for the box checks and for the axis-parallel
   * checks.
   */
  private static final double EPS = 1e-6;

  /** The router as LayoutType.createOrthogonalRouter configures it. */
  private static OrthogonalEdgeRouter configuredRouter() {
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setRigModification(false);
    router.setRouteMode(RoutingConstants.ROUTE_ALL_EDGES);
    // The penalty settings are two getters deep; bend cost 3 and an intersection penalty capped at
    // 1 are the only values changed.
    PenaltySettingsBase pen = router.getPenaltySettings().getPenaltySettings();
    pen.setBendCost(3.);
    pen.setMaxIntersectionPenalty(1.);
    return router;
  }

  private static Node node(DefaultGraph graph, double x, double y) {
    Node n = graph.createNode();
    graph.setSize(n, 30, 30);
    graph.setLocation(n, x, y);
    return n;
  }

  /** A 3x3 grid of nodes, 100 apart, with edges along rows, columns and diagonals. */
  private static DefaultGraph grid(Node[] nodes) {
    DefaultGraph graph = new DefaultGraph();
    for (int i = 0; i < 9; i++) {
      // Node i goes to column i % 3 and row i / 3; i = 5, for example, lands at (200, 100).
      nodes[i] = node(graph, (i % 3) * 100, (i / 3) * 100);
    }
    // Creation order fixes the edge indices used elsewhere: 0 -> 2 runs through node 1, 0 -> 8 and
    // 6 -> 2 are diagonals, 1 -> 7 and 5 -> 3 pass node 4, and 3 -> 4 joins neighbours.
    graph.createEdge(nodes[0], nodes[2]);
    graph.createEdge(nodes[0], nodes[8]);
    graph.createEdge(nodes[6], nodes[2]);
    graph.createEdge(nodes[1], nodes[7]);
    graph.createEdge(nodes[3], nodes[4]);
    graph.createEdge(nodes[5], nodes[3]);
    return graph;
  }

  private static List<Point> path(DefaultGraph graph, Edge e) {
    List<Point> points = new ArrayList<>();
    // The full path holds the end points as well as the bends, so the first and last entries are
    // treated as the edge's ends.
    CoordinateList list = graph.getFullPathSet(e);
    for (Object p : list) {
      points.add((Point) p);
    }
    return points;
  }

  private static boolean inside(Bounds2 b, Point p) {
    // The box is closed and grown by EPS, so end points that lie on a node's border still count as
    // inside it.
    return p.getX() >= b.getX() - EPS && p.getX() <= b.getX() + b.getWidth() + EPS
        && p.getY() >= b.getY() - EPS && p.getY() <= b.getY() + b.getHeight() + EPS;
  }

  /** Whether the axis-parallel segment runs through the inside of the box. */
  private static boolean crosses(Bounds2 b, Point p, Point q) {
    double minX = Math.min(p.getX(), q.getX());
    double maxX = Math.max(p.getX(), q.getX());
    double minY = Math.min(p.getY(), q.getY());
    double maxY = Math.max(p.getY(), q.getY());
    // The box interior is shrunk by EPS, so a segment along a border or through a corner does not
    // count; for example, x = 15 from y 0 to 200 crosses the box (0, 100, 30, 30).
    return minX < b.getX() + b.getWidth() - EPS && maxX > b.getX() + EPS
        && minY < b.getY() + b.getHeight() - EPS && maxY > b.getY() + EPS;
  }

  private static void assertOrthogonalAndClear(DefaultGraph graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      List<Point> points = path(graph, e);
      assertTrue(points.size() >= 2);
      assertTrue(inside(graph.getBounds(e.source()), points.get(0)), "starts at its source " + points);
      assertTrue(inside(graph.getBounds(e.target()), points.get(points.size() - 1)), "ends at its target " + points);
      for (int i = 0; i + 1 < points.size(); i++) {
        Point p = points.get(i);
        Point q = points.get(i + 1);
        assertTrue(Math.abs(p.getX() - q.getX()) < EPS || Math.abs(p.getY() - q.getY()) < EPS,
            "axis-parallel segment " + p + " - " + q);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Node n = nc.node();
          // Source and target are skipped because each path has to enter those two boxes.
          if (n != e.source() && n != e.target()) {
            assertFalse(crosses(graph.getBounds(n), p, q), "segment " + p + " - " + q + " misses " + graph.getBounds(n));
          }
        }
      }
    }
  }

  @Test
  void gridEdgesAreAxisParallelAndMissOtherNodes() {
    Node[] nodes = new Node[9];
    DefaultGraph graph = grid(nodes);
    configuredRouter().visitGraph(graph);
    assertOrthogonalAndClear(graph);
  }

  @Test
  void nodePositionsStayUnchanged() {
    Node[] nodes = new Node[9];
    DefaultGraph graph = grid(nodes);
    configuredRouter().visitGraph(graph);
    for (int i = 0; i < 9; i++) {
      // The expected values use the same formula as grid, so any move or resize of a node fails
      // the test.
      assertEquals((i % 3) * 100, graph.getX(nodes[i]), EPS);
      assertEquals((i / 3) * 100, graph.getY(nodes[i]), EPS);
      assertEquals(30, graph.getWidth(nodes[i]), EPS);
      assertEquals(30, graph.getHeight(nodes[i]), EPS);
    }
  }

  @Test
  void aNodeBetweenSourceAndTargetIsRoutedAround() {
    DefaultGraph graph = new DefaultGraph();
    Node a = node(graph, 0, 0);
    Node c = node(graph, 100, 0);
    Node b = node(graph, 200, 0);
    // All three nodes sit on one row, so the straight line from a to b at y = 15 runs through c.
    Edge e = graph.createEdge(a, b);
    configuredRouter().visitGraph(graph);

    assertOrthogonalAndClear(graph);
    // the straight line is blocked, so the path needs bends
    assertTrue(graph.getBends(e).size() >= 2, "bends " + path(graph, e));
    assertEquals(100, graph.getX(c), EPS);
  }

  @Test
  void onlyTheMarkedEdgeChangesUnderRouteAffectedEdges() {
    Node[] nodes = new Node[9];
    DefaultGraph graph = grid(nodes);
    Edge marked = graph.getEdgeArray()[1]; // 0 -> 8, a diagonal straight line
    Map<Edge, List<Point>> before = new HashMap<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      before.put(ec.edge(), path(graph, ec.edge()));
    }
    OrthogonalEdgeRouter router = configuredRouter();
    // In this mode only edges marked true under the router's own edge key are routed; the other
    // five must keep the paths recorded before.
    router.setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);
    EdgeMap marks = graph.createEdgeMap();
    marks.set(marked, Boolean.TRUE);
    graph.addDataProvider(router.getEdgeKey(), marks);
    router.visitGraph(graph);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != marked) {
        assertEquals(before.get(ec.edge()), path(graph, ec.edge()), "unmarked edge " + ec.edge());
      }
    }
    List<Point> routed = path(graph, marked);
    // The diagonal 0 -> 8 is not axis-parallel, so a routed path has to differ from it.
    assertNotEquals(before.get(marked), routed);
    for (int i = 0; i + 1 < routed.size(); i++) {
      Point p = routed.get(i);
      Point q = routed.get(i + 1);
      assertTrue(Math.abs(p.getX() - q.getX()) < EPS || Math.abs(p.getY() - q.getY()) < EPS, "axis-parallel " + routed);
      // k runs from 1 to 7, which leaves out nodes 0 and 8, the ends of the marked edge.
      for (int k = 1; k < 8; k++) {
        assertFalse(crosses(graph.getBounds(nodes[k]), p, q), "misses node " + k + " " + routed);
      }
    }
  }
}
