/*
 * Tests of the orthogonal layout as LayoutType.createOrthogonal configures it (A.C.B.OrthogonalLayout: component
 * stage in rows, style NORMAL, distances 30 / 30 / 10, grid 25): every edge segment is horizontal
 * or vertical, no two node boxes overlap, node centers lie on the grid, a planar graph is drawn
 * without crossings, the edges of a node of degree six leave at ports of their own, and nodes of
 * degree above four get small boxes that do not overlap.
 */
package com.syvoto.layout.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.A.C.B.OrthogonalLayout;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.ComponentArrangement;
import com.syvoto.layout.core.ComponentLayoutStage;
import com.syvoto.layout.core.DefaultGraph;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OrthogonalLayoutTest {
  private static OrthogonalLayout configured() {
    OrthogonalLayout o = new OrthogonalLayout();
    ((ComponentLayoutStage) o.getComponentStage()).setArrangement(ComponentArrangement.ROWS);
    o.setStyle(GroupLayoutStyle.NORMAL);
    o.getDistances().setNodeDistance(30);
    o.getDistances().setNodeEdgeDistance(30);
    o.getDistances().setEdgeDistance(10);
    o.setGridSize(25);
    o.Á(true);
    o.Â(true);
    o.ª(true);
    o.À(true);
    o.º(true);
    o.¤(false);
    o.£(false);
    o.T(false);
    o.¥(false);
    o.µ(false);
    return o;
  }

  /** n nodes of 30 x 30 at scattered places and the given edges. */
  private static DefaultGraph graph(int n, int[][] edges) {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[n];
    for (int i = 0; i < n; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
      g.setCenterXY(v[i], 37 * i % 101, 53 * i % 97);
    }
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    return g;
  }

  private static DefaultGraph complete(int n) {
    List<int[]> edges = new ArrayList<int[]>();
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        edges.add(new int[] {i, j});
      }
    }
    return graph(n, edges.toArray(new int[0][]));
  }

  /** Two triangles joined by two edges: planar, with nodes of degree three. */
  private static DefaultGraph planar() {
    return graph(6, new int[][] {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 5}, {5, 3}, {0, 5}});
  }

  /** All segments of all edges as {x1, y1, x2, y2, edge index}. */
  private static List<double[]> segments(DefaultGraph g) {
    List<double[]> segments = new ArrayList<double[]>();
    for (Edge e : g.getEdgeArray()) {
      List<Object> path = g.getFullPath(e).toList();
      for (int i = 0; i + 1 < path.size(); i++) {
        Point s = (Point) path.get(i);
        Point t = (Point) path.get(i + 1);
        segments.add(new double[] {s.getX(), s.getY(), t.getX(), t.getY(), e.index()});
      }
    }
    return segments;
  }

  private static void assertOrthogonal(DefaultGraph g) {
    for (double[] s : segments(g)) {
      assertTrue(s[0] == s[2] || s[1] == s[3], "segment of edge " + (int) s[4] + " is not axis-parallel");
    }
  }

  private static void assertNoOverlap(DefaultGraph g) {
    Node[] n = g.getNodeArray();
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        assertFalse(g.getX(n[i]) < g.getX(n[j]) + g.getWidth(n[j]) && g.getX(n[j]) < g.getX(n[i]) + g.getWidth(n[i])
            && g.getY(n[i]) < g.getY(n[j]) + g.getHeight(n[j]) && g.getY(n[j]) < g.getY(n[i]) + g.getHeight(n[i]),
            "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  /** Horizontal and vertical segments of different edges that cross inside both. */
  private static int crossings(DefaultGraph g) {
    List<double[]> s = segments(g);
    int count = 0;
    for (double[] h : s) {
      for (double[] v : s) {
        if (h[4] != v[4] && h[1] == h[3] && h[0] != h[2] && v[0] == v[2] && v[1] != v[3]
            && v[0] > Math.min(h[0], h[2]) && v[0] < Math.max(h[0], h[2])
            && h[1] > Math.min(v[1], v[3]) && h[1] < Math.max(v[1], v[3])) {
          count++;
        }
      }
    }
    return count;
  }

  @Test
  void edgeSegmentsAreHorizontalOrVertical() {
    for (DefaultGraph g : new DefaultGraph[] {graph(5, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 0}}),
        planar(), complete(4), complete(5)}) {
      int nodes = g.nodeCount();
      int edges = g.edgeCount();
      configured().visitGraph(g);
      assertEquals(nodes, g.nodeCount());
      assertEquals(edges, g.edgeCount());
      assertOrthogonal(g);
    }
  }

  @Test
  void nodeBoxesDoNotOverlap() {
    for (DefaultGraph g : new DefaultGraph[] {planar(), complete(4), complete(5)}) {
      configured().visitGraph(g);
      assertNoOverlap(g);
    }
  }

  @Test
  void nodeCentersLieOnTheGrid() {
    DefaultGraph g = complete(5);
    configured().visitGraph(g);
    for (Node n : g.getNodeArray()) {
      assertEquals(0, g.getCenterX(n) % 25);
      assertEquals(0, g.getCenterY(n) % 25);
    }
  }

  /**
   * A wheel whose hub has degree six: every segment axis-parallel, no segment through the box of a
   * node it does not end at, no overlapping boxes, and each hub edge leaving at a port of its own.
   */
  @Test
  void nodeOfDegreeSix() {
    DefaultGraph g = graph(7, new int[][] {{0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6},
        {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 1}});
    configured().visitGraph(g);
    assertOrthogonal(g);
    assertNoOverlap(g);
    Edge[] edges = g.getEdgeArray();
    for (double[] s : segments(g)) {
      Edge e = edges[(int) s[4]];
      for (Node n : g.getNodeArray()) {
        assertFalse(n != e.source() && n != e.target()
            && Math.min(s[0], s[2]) < g.getX(n) + g.getWidth(n) && Math.max(s[0], s[2]) > g.getX(n)
            && Math.min(s[1], s[3]) < g.getY(n) + g.getHeight(n) && Math.max(s[1], s[3]) > g.getY(n),
            "edge " + e.index() + " runs through node " + n.index());
      }
    }
    List<Point> ports = new ArrayList<Point>();
    for (int i = 0; i < 6; i++) {
      Point p = (Point) g.getFullPath(edges[i]).toList().get(0);
      assertFalse(ports.contains(p), "two hub edges leave at " + p);
      ports.add(p);
    }
  }

  /**
   * Three nodes of degree five and six: no overlapping boxes, and no side of a box longer than its
   * degree times the spacing of two stacked nodes (30 + 30 on the grid of 25, 75).
   */
  @Test
  void nodesOfHighDegreeGetSmallBoxes() {
    DefaultGraph g = graph(10, new int[][] {{0, 1}, {0, 2}, {0, 3}, {3, 4}, {4, 5}, {0, 6}, {3, 7}, {0, 8},
        {6, 9}, {9, 3}, {2, 5}, {6, 1}, {8, 3}, {7, 2}, {7, 4}, {1, 7}, {6, 5}, {8, 2}, {6, 3}});
    configured().visitGraph(g);
    assertNoOverlap(g);
    for (Node n : g.getNodeArray()) {
      assertTrue(Math.max(g.getWidth(n), g.getHeight(n)) <= n.degree() * 75, "node " + n.index() + " is too large");
    }
  }

  @Test
  void planarGraphIsDrawnWithoutCrossings() {
    for (DefaultGraph g : new DefaultGraph[] {planar(), complete(4)}) {
      configured().visitGraph(g);
      assertEquals(0, crossings(g));
    }
  }
}
