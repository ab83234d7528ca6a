/*
 * Tests of the tree layout as LayoutType.createTree configures it: TreeLayouter3 (distances 20 and
 * 40, plain paths, top to bottom, siblings on one layer, edges at the node centers) inside
 * LeafStacker in tree mode. The organic router that createTree gives LeafStacker for the edges it
 * sets aside is not used here.
 */
package com.syvoto.tree.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GraphException;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.ComponentArrangement;
import com.syvoto.layout.core.ComponentLayoutStage;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.PortNodeStore;

import org.junit.jupiter.api.Test;

/**
 * Builds small graphs in a DefaultGraph, runs the configured layout and reads the results straight
 * back from the graph, because visitGraph writes node boxes and edge points into the graph itself.
 * The node helper fixes each node's size and starting place. assertTreeShape recurses through a
 * tree and checks each parent's centring, its children's vertical clearance and straight edges,
 * and assertNoOverlap compares every pair of boxes. Two tests run TreeLayouter3 on its own instead
 * of inside LeafStacker, and one checks a direction filter on hand-placed nodes without running
 * any layout.
 */
class TreeLayoutTest {
  /**
   * Tolerance for comparing coordinates that come from floating-point arithmetic.
   */
  private static final double EPS = 1e-6;

  private static TreeLayouter3 configuredTree() {
    TreeLayouter3 tree = new TreeLayouter3();
    ((ComponentLayoutStage) tree.getComponentStage()).setArrangement(ComponentArrangement.ROWS);
    // Together with the next line these give the two gaps the tests check: 20 horizontally between
    // neighbours on a level and 40 vertically between level bands.
    tree.setLevelDistance(20);
    tree.setSiblingDistance(40);
    tree.setPathStyle(PathStyle.PLAIN);
    tree.setOrientation(PortNodeStore.TOP_TO_BOTTOM);
    tree.setLeafStackingMode(LeafStackingMode.SIBLINGS_ON_SAME_LAYER);
    tree.setChildAlignment(ChildAlignment.NODE_CENTER);
    return tree;
  }

  private static LeafStacker configuredLayout() {
    LeafStacker stacker = new LeafStacker(configuredTree());
    stacker.setTreeMode(true);
    return stacker;
  }

  /** Creates a node of the given size; the start x keeps the children in creation order. */
  private static Node node(DefaultGraph g, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setCenterXY(n, n.index(), 0);
    return n;
  }

  /**
   * getY is the upper border, so top plus height is the lower one; for example, y 10 and height 30
   * give 40.
   */
  private static double bottom(DefaultGraph g, Node n) {
    return g.getY(n) + g.getHeight(n);
  }

  /** Parents centred over their first and last child, children below them, straight edges. */
  private static void assertTreeShape(DefaultGraph g, Node root) {
    // Children are checked first, so a failure deep in the tree is reported before its ancestors
    // are checked.
    for (NodeCursor nc = root.successors(); nc.ok(); nc.next()) {
      assertTreeShape(g, nc.node());
    }
    if (root.outDegree() > 0) {
      Node first = root.firstOutEdge().target();
      Node last = root.lastOutEdge().target();
      // Only the outer children count: children centred at 10 and 90 put the parent at 50,
      // wherever the middle ones lie.
      assertEquals((g.getCenterX(first) + g.getCenterX(last)) / 2, g.getCenterX(root), EPS);
      for (Edge e = root.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        // This is only a lower bound, because a node shorter than its level's tallest is centred
        // in the band and so sits lower.
        assertTrue(g.getY(e.target()) >= bottom(g, root) + 40 - EPS);
        // Zero bends means each tree edge is one straight segment.
        assertEquals(0, g.getBends(e).size());
      }
    }
  }

  private static boolean overlap(DefaultGraph g, Node a, Node b) {
    // The comparisons are strict, so boxes that merely touch along a border pass as not
    // overlapping.
    return g.getX(a) < g.getX(b) + g.getWidth(b) && g.getX(b) < g.getX(a) + g.getWidth(a)
        && g.getY(a) < bottom(g, b) && g.getY(b) < bottom(g, a);
  }

  private static void assertNoOverlap(DefaultGraph g) {
    Node[] nodes = g.getNodeArray();
    for (int i = 0; i < nodes.length; i++) {
      // j starts after i, so each unordered pair is checked once: 8 nodes give 28 checks.
      for (int j = i + 1; j < nodes.length; j++) {
        assertFalse(overlap(g, nodes[i], nodes[j]), "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  @Test
  void parentsAreCentredOverTheirChildrenAtTheConfiguredDistances() {
    DefaultGraph g = new DefaultGraph();
    Node r = node(g, 30, 30);
    Node a = node(g, 60, 20);
    Node b = node(g, 30, 40);
    Node c = node(g, 20, 20);
    Node d = node(g, 40, 30);
    Node e = node(g, 30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(r, c);
    g.createEdge(a, d);
    g.createEdge(a, e);

    configuredLayout().visitGraph(g);

    assertTreeShape(g, r);
    // levels top to bottom, 40 between the bands; nodes centred in their band
    assertEquals(g.getCenterY(a), g.getCenterY(b), EPS);
    assertEquals(g.getCenterY(b), g.getCenterY(c), EPS);
    // b is the tallest on its level, so its top is the band's top: the root's bottom plus 40.
    assertEquals(bottom(g, r) + 40, g.getY(b), EPS);
    // Band 1 is 40 high (b's height), so level 2 starts 40 + 40 below b's top; d and e are both 30
    // high and so start at the band's top.
    assertEquals(g.getY(b) + 40 + 40, g.getY(d), EPS);
    // 20 between neighbours on a level (the contours of the subtrees are compared level by level)
    assertEquals(20, g.getX(e) - (g.getX(d) + g.getWidth(d)), EPS);
    // d and e span 40 + 20 + 30 = 90, wider than a's 60, but b has no children on that level, so
    // only the level-1 gap between a and b applies.
    assertEquals(20, g.getX(b) - (g.getX(a) + g.getWidth(a)), EPS);
    assertEquals(20, g.getX(c) - (g.getX(b) + g.getWidth(b)), EPS);
  }

  @Test
  void subtreesDoNotOverlap() {
    DefaultGraph g = new DefaultGraph();
    Node root = node(g, 40, 20);
    Node[] level = {root};
    // Three levels of three children each: 3 + 9 + 27 nodes below the root, 40 nodes in all.
    for (int depth = 0; depth < 3; depth++) {
      Node[] next = new Node[level.length * 3];
      for (int i = 0; i < level.length; i++) {
        for (int k = 0; k < 3; k++) {
          // Sizes vary between neighbours; for i = 1 and k = 2 the width is 10 + 15 * 3 = 55 and
          // the height 10 + 10 * 2 = 30.
          Node child = node(g, 10 + 15 * ((i + k) % 4), 10 + 10 * (k % 3));
          g.createEdge(level[i], child);
          next[3 * i + k] = child;
        }
      }
      level = next;
    }

    configuredLayout().visitGraph(g);

    assertTreeShape(g, root);
    assertNoOverlap(g);
    // level now holds the 27 deepest nodes, and neighbours must keep the 20 gap even when their
    // parents differ.
    for (int i = 1; i < level.length; i++) {
      assertTrue(g.getX(level[i]) - (g.getX(level[i - 1]) + g.getWidth(level[i - 1])) >= 20 - EPS);
    }
  }

  @Test
  void aForestIsLaidOutTreeByTree() {
    DefaultGraph g = new DefaultGraph();
    Node[] roots = new Node[3];
    for (int t = 0; t < roots.length; t++) {
      roots[t] = node(g, 30, 30);
      // Tree t gets t + 1 children with one leaf each, giving trees of 3, 5 and 7 nodes.
      for (int k = 0; k <= t; k++) {
        Node child = node(g, 30, 30);
        g.createEdge(roots[t], child);
        g.createEdge(child, node(g, 20, 20));
      }
    }

    configuredLayout().visitGraph(g);

    for (Node root : roots) {
      assertTreeShape(g, root);
    }
    // The trees are separate components, so this check spans nodes of different trees too.
    assertNoOverlap(g);
  }

  @Test
  void distributedEdgesLeaveAlongTheBottomBorderAndEnterAtTheTop() {
    DefaultGraph g = new DefaultGraph();
    Node r = node(g, 60, 20);
    Node[] children = {node(g, 30, 40), node(g, 30, 40), node(g, 30, 40)};
    for (Node c : children) {
      g.createEdge(r, c);
    }
    TreeLayouter3 tree = configuredTree();
    tree.setChildAlignment(ChildAlignment.BORDER_DISTRIBUTED);

    tree.visitGraph(g);

    // a third of the width of 60 for each of the 3 edges, all on the root's bottom border
    double x = -20;
    for (Edge e = r.firstOutEdge(); e != null; e = e.nextOutEdge(), x += 20) {
      assertEquals(x, g.getSourcePoint(e).getX(), EPS);
      assertEquals(10, g.getSourcePoint(e).getY(), EPS);
      assertEquals(-20, g.getTargetPoint(e).getY(), EPS);
    }
  }

  @Test
  void directionFilterTellsWhetherAChildLiesOnThePositiveSideOfItsParent() {
    DefaultGraph g = new DefaultGraph();
    Node parent = node(g, 20, 20);
    Node left = node(g, 20, 20);
    Node right = node(g, 20, 20);
    g.createEdge(parent, left);
    g.createEdge(parent, right);
    // The children are placed by hand on either side of the parent, because no layout runs in this
    // test.
    g.setCenterXY(left, -50, 40);
    g.setCenterXY(right, 50, 40);
    DataMap routers = g.createNodeMap();
    routers.set(parent, new LeftRightLabelPlacer());

    EdgeMap2 filter = LeftRightLabelPlacer.createDirectionFilter(routers);

    // The child with the smaller x gives false and the one with the larger x gives true.
    assertFalse(filter.asBoolean(left));
    assertTrue(filter.asBoolean(right));
  }

  @Test
  void aGraphThatIsNoTreeIsRejected() {
    DefaultGraph g = new DefaultGraph();
    Node r = node(g, 30, 30);
    Node a = node(g, 30, 30);
    Node b = node(g, 30, 30);
    Node c = node(g, 30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    // c gets a second parent, so the graph is not a tree.
    g.createEdge(b, c);

    assertThrows(GraphException.class, () -> configuredTree().visitGraph(g));
  }

  @Test
  void anExtraEdgeIsSetAsideAndPutBack() {
    DefaultGraph g = new DefaultGraph();
    Node r = node(g, 30, 30);
    Node a = node(g, 30, 30);
    Node b = node(g, 30, 30);
    Node c = node(g, 30, 30);
    g.createEdge(r, a);
    g.createEdge(r, b);
    g.createEdge(a, c);
    // This gives b a second incoming edge, besides r-b.
    Edge extra = g.createEdge(c, b);

    configuredLayout().visitGraph(g);

    // the spanning tree r-a, r-b, a-c is laid out; c-b is put back (its routing is pending)
    assertTrue(g.contains(extra));
    assertEquals(4, g.edgeCount());
    assertEquals((g.getCenterX(a) + g.getCenterX(b)) / 2, g.getCenterX(r), EPS);
    // c is a's only child, so it sits directly below a.
    assertEquals(g.getCenterX(a), g.getCenterX(c), EPS);
    assertEquals(g.getY(a), g.getY(b), EPS);
    // a and c are both 30 high, so the gap is exactly 40.
    assertEquals(bottom(g, a) + 40, g.getY(c), EPS);
    assertNoOverlap(g);
  }

  @Test
  void edgesOfEitherDirectionSelfLoopsAndParallelEdgesAreLaidOutAsOneTree() {
    DefaultGraph g = new DefaultGraph();
    Node r = node(g, 30, 30);
    Node a = node(g, 30, 30);
    Node b = node(g, 30, 30);
    Node c = node(g, 30, 30);
    g.createEdge(r, a);
    g.createEdge(b, r);
    Edge up = g.createEdge(c, a);
    Edge parallel = g.createEdge(a, r);
    Edge loop = g.createEdge(b, b);

    configuredLayout().visitGraph(g);

    // b, the only node no edge points to, is the root; the others hang below it in a chain
    assertEquals(bottom(g, b) + 40, g.getY(r), EPS);
    assertEquals(bottom(g, r) + 40, g.getY(a), EPS);
    assertEquals(bottom(g, a) + 40, g.getY(c), EPS);
    // All 5 edges remain, including the self-loop and the parallel edge.
    assertEquals(5, g.edgeCount());
    // The layout does not reverse any edge in the graph.
    assertTrue(up.source() == c && parallel.source() == a && loop.target() == b);
    assertEquals(0, g.getBends(parallel).size());
    // up enters a from below, and its end lies on a's centre x.
    assertEquals(g.getCenterX(a), g.getTargetPosition(up).getX(), EPS);
  }
}
