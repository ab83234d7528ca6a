/*
 * Tests of the organic layout as LayoutType.createOrganic configures it (A.C.A.OrganicLayout: component stage
 * in rows, cycle style CIRCULAR, chain style NONE, star style RADIAL, parallel style RADIAL), with
 * a small iteration limit: connected nodes end nearer than unconnected ones, no node boxes
 * overlap, components stay apart, and the same input and seed give the same output. A cycle's
 * circle is laid out around the centre it is given.
 */
package com.syvoto.layout.force;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.A.C.A.CycleStyle;
import com.syvoto.A.C.A.StarStyle;
import com.syvoto.A.C.A.OrganicLayout;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.ComponentArrangement;
import com.syvoto.layout.core.ComponentLayoutStage;
import com.syvoto.layout.core.DefaultGraph;

import org.junit.jupiter.api.Test;

/**
 * Each test builds a fresh DefaultGraph, runs a new configured() layout on it with visitGraph, and
 * then checks only node boxes and centers.
 */
class OrganicLayoutTest {
  private static OrganicLayout configured() {
    OrganicLayout organic = new OrganicLayout();
    ((ComponentLayoutStage) organic.getComponentStage()).setArrangement(ComponentArrangement.ROWS);
    organic.setCycleStyle(CycleStyle.CIRCULAR);
    organic.setChainStyle(RoutingStyle.NONE);
    organic.setStarStyle(StarStyle.RADIAL);
    organic.setParallelStyle(NodeShape.RADIAL);
    // The caps of 300 iterations and 5000 for time keep every test bounded.
    organic.setMaxIterations(300);
    organic.setMaxTime(5000);
    return organic;
  }

  /** Nodes of 30 x 30 on a small spiral, so no two start on the same point. */
  private static Node[] nodes(DefaultGraph g, int count) {
    Node[] n = new Node[count];
    for (int i = 0; i < count; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      // Node i sits at radius 3i and angle i radians, so node 0 is at the origin and node 1 near
      // (1.62, 2.52); the radii all differ, so no two centers coincide.
      g.setCenterXY(n[i], 3 * i * Math.cos(i), 3 * i * Math.sin(i));
    }
    return n;
  }

  /** A rows x cols grid graph. */
  private static Node[] grid(DefaultGraph g, int rows, int cols) {
    // Node (r, c) has index r * cols + c; a 3 x 4 grid gets 3 * 3 horizontal plus 2 * 4 vertical
    // edges, 17 in all.
    Node[] n = nodes(g, rows * cols);
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        if (c + 1 < cols) {
          g.createEdge(n[r * cols + c], n[r * cols + c + 1]);
        }
        if (r + 1 < rows) {
          g.createEdge(n[r * cols + c], n[(r + 1) * cols + c]);
        }
      }
    }
    return n;
  }

  private static double distance(DefaultGraph g, Node a, Node b) {
    return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
  }

  private static boolean overlap(DefaultGraph g, Node a, Node b) {
    // The strict inequalities let boxes that only touch along a side count as apart.
    return g.getX(a) < g.getX(b) + g.getWidth(b) && g.getX(b) < g.getX(a) + g.getWidth(a)
        && g.getY(a) < g.getY(b) + g.getHeight(b) && g.getY(b) < g.getY(a) + g.getHeight(a);
  }

  private static void assertNoOverlap(DefaultGraph g) {
    Node[] n = g.getNodeArray();
    // With j starting above i, each unordered pair is checked once.
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(overlap(g, n[i], n[j]), "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  @Test
  void connectedNodesEndNearerThanUnconnectedOnes() {
    DefaultGraph g = new DefaultGraph();
    Node[] n = grid(g, 3, 4);
    configured().visitGraph(g);
    double edges = 0;
    int edgeCount = 0;
    double others = 0;
    int otherCount = 0;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        // A non-null result means an edge joins the pair, so every pair adds to exactly one of the
        // two sums.
        if (n[i].getEdge(n[j]) != null) {
          edges += distance(g, n[i], n[j]);
          edgeCount++;
        } else {
          others += distance(g, n[i], n[j]);
          otherCount++;
        }
      }
    }
    // The mean edge length must be under three quarters of the mean distance between pairs that no
    // edge joins.
    assertTrue(edges / edgeCount < 0.75 * (others / otherCount));
    // opposite corners of the grid end farther apart than any two neighbours
    double longestEdge = 0;
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        if (n[i].getEdge(n[j]) != null) {
          longestEdge = Math.max(longestEdge, distance(g, n[i], n[j]));
        }
      }
    }
    // Nodes 0 and 11 are the grid corners (0, 0) and (2, 3).
    assertTrue(distance(g, n[0], n[11]) > longestEdge);
  }

  @Test
  void noNodeBoxesOverlap() {
    DefaultGraph g = new DefaultGraph();
    Node[] n = grid(g, 3, 3);
    // a second, dense component: a complete graph of five nodes, all starting on one point
    Node[] k = nodes(g, 5);
    for (int i = 0; i < k.length; i++) {
      // Every clique node is moved back onto the origin, so the layout itself has to pull them
      // apart.
      g.setCenterXY(k[i], 0, 0);
      for (int j = i + 1; j < k.length; j++) {
        g.createEdge(k[i], k[j]);
      }
    }
    configured().visitGraph(g);
    assertNoOverlap(g);
  }

  @Test
  void starIsLaidOutAroundItsCentreWithoutOverlaps() {
    DefaultGraph g = new DefaultGraph();
    Node[] n = nodes(g, 9);
    // Node 0 is the hub and nodes 1 to 8 are its leaves.
    for (int i = 1; i < n.length; i++) {
      g.createEdge(n[0], n[i]);
    }
    configured().visitGraph(g);
    assertNoOverlap(g);
    double min = Double.MAX_VALUE;
    double max = 0;
    for (int i = 1; i < n.length; i++) {
      min = Math.min(min, distance(g, n[0], n[i]));
      max = Math.max(max, distance(g, n[0], n[i]));
    }
    // eight equal leaves fit on one ring
    assertEquals(min, max, 1e-6);
  }

  @Test
  void twoComponentsAreKeptApart() {
    DefaultGraph g = new DefaultGraph();
    Node[] a = grid(g, 2, 3);
    Node[] b = grid(g, 2, 2);
    configured().visitGraph(g);
    assertNoOverlap(g);
    double[] boxA = box(g, a);
    double[] boxB = box(g, b);
    // Box entries are minX, minY, maxX, maxY; the components count as apart when one box lies
    // wholly on one side of the other, and shared borders are allowed.
    boolean apart = boxA[2] <= boxB[0] || boxB[2] <= boxA[0] || boxA[3] <= boxB[1] || boxB[3] <= boxA[1];
    assertTrue(apart, "the bounding boxes of the components intersect");
  }

  private static double[] box(DefaultGraph g, Node[] nodes) {
    // The extreme start values let the first node set all four sides; an empty array would return
    // them unchanged.
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node n : nodes) {
      b[0] = Math.min(b[0], g.getX(n));
      b[1] = Math.min(b[1], g.getY(n));
      b[2] = Math.max(b[2], g.getX(n) + g.getWidth(n));
      b[3] = Math.max(b[3], g.getY(n) + g.getHeight(n));
    }
    return b;
  }

  @Test
  void sameInputAndSeedGiveTheSameOutput() {
    DefaultGraph g1 = new DefaultGraph();
    DefaultGraph g2 = new DefaultGraph();
    Node[] n1 = grid(g1, 3, 3);
    Node[] n2 = grid(g2, 3, 3);
    OrganicLayout first = configured();
    first.setSeed(7);
    first.visitGraph(g1);
    OrganicLayout second = configured();
    second.setSeed(7);
    second.visitGraph(g2);
    for (int i = 0; i < n1.length; i++) {
      // A tolerance of 0.0 demands identical coordinates from the two separate runs with seed 7.
      assertEquals(g1.getX(n1[i]), g2.getX(n2[i]), 0.0);
      assertEquals(g1.getY(n1[i]), g2.getY(n2[i]), 0.0);
    }
  }

  @Test
  void circleIsLaidOutAroundItsCentre() {
    DefaultGraph g = new DefaultGraph();
    Node[] n = nodes(g, 4);
    for (int i = 0; i < n.length; i++) {
      // The four centers start on a circle of radius 100 around (500, 500) at 0, 90, 180 and 270
      // degrees; for example, i = 1 gives (500, 600).
      g.setCenterXY(n[i], 500 + 100 * Math.cos(i * Math.PI / 2), 500 + 100 * Math.sin(i * Math.PI / 2));
    }
    CircularLayouter circle = new CircularLayouter();
    circle.setCenter(new Point(500, 500));
    circle.visitGraph(g);
    for (Node node : n) {
      assertEquals(100, Math.hypot(g.getCenterX(node) - 500, g.getCenterY(node) - 500), 1e-6);
    }
  }
}
