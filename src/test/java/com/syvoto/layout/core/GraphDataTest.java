/*
 * Tests of the layout graph: node boxes, edge paths with relative and absolute end points, data
 * providers, and a chain of stages.
 */
package com.syvoto.layout.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its own DefaultGraph, so no graph is shared; the only shared state is the
 * static GraphData.stopRequested, which one test sets and resets in a finally block.
 */
class GraphDataTest {

  @Test
  void nodeBoxMovesAroundItsCenter() {
    DefaultGraph graph = new DefaultGraph();
    Node n = graph.createNode();
    // Size is set before the center, so the center can fix the top-left corner: x = 50 - 40 / 2 =
    // 30 and y = 20 - 10 / 2 = 15.
    graph.setSize(n, 40, 10);
    graph.setCenterXY(n, 50, 20);
    assertEquals(30, graph.getX(n), 1e-9);
    assertEquals(15, graph.getY(n), 1e-9);
    // Moving shifts the whole box by (-2, 3), so the center goes from (50, 20) to (48, 23) and the
    // size stays 40 x 10.
    graph.moveNode(n, -2, 3);
    assertEquals(48, graph.getCenterX(n), 1e-9);
    assertEquals(23, graph.getCenterY(n), 1e-9);
  }

  @Test
  void endPointsAreStoredRelativeToTheNodeCenters() {
    DefaultGraph graph = new DefaultGraph();
    Node s = graph.createNode();
    Node t = graph.createNode();
    graph.setSize(s, 30, 30);
    graph.setSize(t, 30, 30);
    // With size 30 x 30, location (10, -8) puts the source center at (25, 7), and (100, 100) puts
    // the target center at (115, 115).
    graph.setLocation(s, 10, -8);
    graph.setLocation(t, 100, 100);
    Edge e = graph.createEdge(s, t);
    graph.setSourcePosition(e, new Point(30, 5));
    graph.setTargetPosition(e, new Point(115, 100));
    graph.getBends(e).addPoint(25, 115);

    // source center (25, 7): the stored relative point is (5, -2)
    assertEquals(5, graph.getSourcePoint(e).getX(), 1e-9);
    assertEquals(-2, graph.getSourcePoint(e).getY(), 1e-9);
    // Target position (115, 100) minus target center (115, 115) gives the stored relative point
    // (0, -15).
    assertEquals(0, graph.getTargetPoint(e).getX(), 1e-9);
    assertEquals(-15, graph.getTargetPoint(e).getY(), 1e-9);

    // moving the node moves the absolute end point with it, the bend stays
    graph.moveNode(s, 10, 0);
    // The source center moves to (35, 7), and the stored offset of 5 gives the absolute x of 40.
    assertEquals(40, graph.getSourcePosition(e).getX(), 1e-9);
    assertEquals(1, graph.getBends(e).size());
    assertEquals(25, graph.getBends(e).getPoint(0).getX(), 1e-9);

    // After update with true, the asserts expect the bends gone and the source end point back on
    // the source node's center.
    BoundsCalculator.update(graph, true);
    assertEquals(0, graph.getBends(e).size());
    assertEquals(graph.getCenterX(s), graph.getSourcePosition(e).getX(), 1e-9);
  }

  @Test
  void dataProvidersAreAddedAndRemoved() {
    DefaultGraph graph = new DefaultGraph();
    Node s = graph.createNode();
    Edge e = graph.createEdge(s, graph.createNode());
    EdgeMap map = graph.createEdgeMap();
    // The same create arguments are later compared with assertSame, so create must hand back one
    // shared instance for each side and flag.
    map.set(e, PortLocation.create(PortSide2.NORTH, true));
    graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, map);

    assertSame(PortLocation.create(PortSide2.NORTH, true), PortLocation.sourceLocation(graph, e));
    // Only the source key has a provider, so the target lookup finds nothing and gives null.
    assertNull(PortLocation.targetLocation(graph, e));

    graph.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
    assertNull(graph.getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY));
    assertNull(PortLocation.sourceLocation(graph, e));
  }

  @Test
  void groupBoxEnclosesOnlyTheChildren() {
    DefaultGraph graph = new DefaultGraph();
    Node group = graph.createNode();
    Node a = graph.createNode();
    Node b = graph.createNode();
    // Neither this far-off node nor the group node itself is in the stack, so neither may widen
    // the box.
    graph.setLocation(graph.createNode(), 500, 500);
    graph.setSize(a, 10, 10);
    graph.setSize(b, 10, 10);
    graph.setLocation(b, 30, 20);

    // children span (0, 0) to (40, 30), grown by the default insets of 15
    Rectangle box = new DefaultLabelPlacer().placeLabel(graph, group, new NodeStack(new Node[] {a, b}));
    assertEquals(-15, box.getX(), 1e-9);
    assertEquals(-15, box.getY(), 1e-9);
    assertEquals(70, box.getWidth(), 1e-9);
    assertEquals(60, box.getHeight(), 1e-9);
  }

  @Test
  void sortStageStoppedAfterOnePassKeepsEveryNodeAndEdge() {
    DefaultGraph graph = new DefaultGraph();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node c = graph.createNode();
    Edge ab = graph.createEdge(a, b);
    Edge bc = graph.createEdge(b, c);
    DataMap order = graph.createNodeMap();
    // The ranks run against creation order (a 2, b 1, c 0), so a full sort would reorder the
    // nodes.
    order.set(a, 2);
    order.set(b, 1);
    order.set(c, 0);
    EdgeMap edgeOrder = graph.createEdgeMap();
    edgeOrder.set(ab, 1);
    edgeOrder.set(bc, 0);
    graph.addDataProvider(ComparableSortStage.NODE_COMPARABLE_DPKEY, order);
    graph.addDataProvider(ComparableSortStage.EDGE_COMPARABLE_DPKEY, edgeOrder);

    // The static flag makes the stage stop after its first pass, and finally clears it so later
    // tests run unstopped.
    GraphData.stopRequested = true;
    try {
      new ComparableSortStage().visitGraph(graph);
    } finally {
      GraphData.stopRequested = false;
    }

    assertEquals(3, graph.nodeCount());
    assertEquals(2, graph.edgeCount());
    // Edges must still join the same end points after the stopped pass.
    assertSame(ab, a.getEdgeTo(b));
    assertSame(bc, b.getEdgeTo(c));
  }

  @Test
  void stagesRunInOrderAroundTheCore() {
    final List<String> calls = new ArrayList<>();
    AbstractLayoutStage layouter = new AbstractLayoutStage() {
      @Override
      public void doLayoutCore(GraphData graph) {
        calls.add("core");
      }
    };
    // The orientation stage is off so that only the three recorders and the core show up in the
    // log.
    layouter.setOrientationStageEnabled(false);
    layouter.setComponentStage(new Recorder("component", calls));
    layouter.setPortStage(new Recorder("port", calls));
    layouter.setGroupingStage(new Recorder("grouping", calls));

    layouter.visitGraph(new DefaultGraph());

    // Grouping wraps component, component wraps port, and port wraps the core: every stage logs on
    // the way in and again on the way out.
    assertEquals(List.of("grouping>", "component>", "port>", "core", "<port", "<component", "<grouping"), calls);
  }

  /**
   * Logs name> on entry and <name on exit around notifyNext, so the shared list shows how the
   * stages nest.
   */
  private static final class Recorder extends LayoutStage {
    private final String name;
    private final List<String> calls;

    Recorder(String name, List<String> calls) {
      this.name = name;
      this.calls = calls;
    }

    @Override
    public void visitGraph(GraphData graph) {
      calls.add(name + ">");
      notifyNext(graph);
      calls.add("<" + name);
    }
  }
}
