/*
 * Tests of the organic edge router, run as the plug-in's ORGANIC_ROUTER builds it (the spacing
 * stage and OverlapRemovalStage(0) in a chain, then the router): the nodes stay where they are, an edge whose
 * straight line crosses a node goes round the node's box, free edges stay straight, only the
 * marked edges are routed when some are marked, and nodes too close for a route are moved apart.
 */
package com.syvoto.A.C.K;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.layout.core.CompositeLayoutStep;
import com.syvoto.layout.core.LayoutChain;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.LayoutHost;

import org.junit.jupiter.api.Test;

class OrganicEdgeRouterTest {

  /** The layouter as LayoutType.createOrganicRouter builds it. */
  private static LayoutHost organicRouter() {
    final OrganicEdgeRouter or = new OrganicEdgeRouter();
    or.setRouteAll(true);
    final LayoutChain lc = new LayoutChain();
    lc.append(or.createSpacingStage());
    lc.append(new com.syvoto.A.C.A.OverlapRemovalStage(0));
    final CompositeLayoutStep cls = new CompositeLayoutStep();
    cls.addStep(lc);
    cls.addStep(or);
    return cls;
  }

  private static Node node(DefaultGraph g, double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setLocation(n, x, y);
    return n;
  }

  /** Source port, bends, target port. */
  private static Point[] path(DefaultGraph g, Edge e) {
    int n = g.getBends(e).size();
    Point[] p = new Point[n + 2];
    p[0] = g.getSourcePosition(e);
    for (int i = 0; i < n; i++) {
      p[i + 1] = g.getBends(e).getPoint(i);
    }
    p[n + 1] = g.getTargetPosition(e);
    return p;
  }

  /** True if a point of the path, sampled densely, lies inside the node's box. */
  private static boolean entersBox(DefaultGraph g, Point[] path, Node v) {
    for (int i = 0; i + 1 < path.length; i++) {
      for (int k = 0; k <= 1000; k++) {
        double x = path[i].getX() + (path[i + 1].getX() - path[i].getX()) * k / 1000.0;
        double y = path[i].getY() + (path[i + 1].getY() - path[i].getY()) * k / 1000.0;
        if (x > g.getX(v) && x < g.getX(v) + g.getWidth(v) && y > g.getY(v) && y < g.getY(v) + g.getHeight(v)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  void blockedEdgeBendsAroundTheNodeAndNodesStay() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0.3, 0.7, 30.5, 30);
    Node b = node(g, 200.25, 0.7, 30, 30);
    Node m = node(g, 100.1, -10.4, 30, 50.5);
    Edge e = g.createEdge(a, b);
    organicRouter().visitGraph(g);

    assertEquals(0.3, g.getX(a));
    assertEquals(0.7, g.getY(a));
    assertEquals(200.25, g.getX(b));
    assertEquals(100.1, g.getX(m));
    assertEquals(-10.4, g.getY(m));
    assertEquals(30.5, g.getWidth(a));
    Point[] p = path(g, e);
    assertTrue(p.length > 2, "bends expected");
    assertFalse(entersBox(g, p, m));
    assertEquals(g.getCenterX(a), p[0].getX(), 1e-9);
    assertEquals(g.getCenterX(b), p[p.length - 1].getX(), 1e-9);
  }

  @Test
  void triangleEdgesStayStraight() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 150, 0, 30, 30);
    Node c = node(g, 75, 120, 30, 30);
    g.createEdge(a, b);
    g.createEdge(b, c);
    g.createEdge(c, a);
    organicRouter().visitGraph(g);

    for (Edge e : g.getEdgeArray()) {
      assertEquals(0, g.getBends(e).size());
    }
    assertEquals(75.0, g.getX(c));
    assertEquals(120.0, g.getY(c));
  }

  @Test
  void onlyMarkedEdgesAreRouted() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    Node m = node(g, 100, -10, 30, 50);
    Node c = node(g, 0, 200, 30, 30);
    Node d = node(g, 200, 200, 30, 30);
    node(g, 100, 190, 30, 50);
    Edge marked = g.createEdge(a, b);
    Edge unmarked = g.createEdge(c, d);
    EdgeMap selection = g.createEdgeMap();
    selection.setBool(marked, true);
    g.addDataProvider(OrganicEdgeRouter.AFFECTED_EDGES_KEY, selection);
    organicRouter().visitGraph(g);

    assertTrue(g.getBends(marked).size() > 0);
    assertFalse(entersBox(g, path(g, marked), m));
    assertEquals(0, g.getBends(unmarked).size());
  }

  @Test
  void nodesTooCloseForARouteAreMovedApart() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 35, 0, 30, 30);
    g.createEdge(a, b);
    organicRouter().visitGraph(g);

    double gapX = Math.max(g.getX(b) - g.getX(a) - 30, g.getX(a) - g.getX(b) - 30);
    double gapY = Math.max(g.getY(b) - g.getY(a) - 30, g.getY(a) - g.getY(b) - 30);
    assertTrue(Math.max(gapX, gapY) >= 19, "gap " + Math.max(gapX, gapY));
    assertEquals(30.0, g.getWidth(b));
  }
}
