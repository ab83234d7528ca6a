/*
 * Tests of GridRouter: a label node placed between two rows of ordinary nodes gets its own layer
 * and the free band between them, or the band between the row centers when the gap is too small;
 * route leaves the graph as it found it.
 */
package com.syvoto.layout.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.DefaultGraph;

import org.junit.jupiter.api.Test;

class GridRouterTest {

  private DefaultGraph graph;
  private Node top1, top2, bottom, label;

  /** Two nodes in a row at y 0..20, one at y bottomY..bottomY+20, a label chained between. */
  private GridRouter route(double bottomY) {
    graph = new DefaultGraph();
    top1 = node(0, 0, 30, 20);
    top2 = node(50, 0, 30, 20);
    bottom = node(0, bottomY, 30, 20);
    label = node(5, bottomY / 2, 20, 10);
    graph.createEdge(top1, label);
    graph.createEdge(label, bottom);
    graph.createEdge(top1, bottom);
    graph.createEdge(top2, bottom);
    DataMap labels = graph.createNodeMap();
    labels.setBool(label, true);
    graph.addDataProvider(Constants.LABEL_KEY, labels);
    GridRouter router = new GridRouter(5);
    router.route(graph, new NodeStack());
    return router;
  }

  private Node node(double x, double y, double w, double h) {
    Node n = graph.createNode();
    graph.setSize(n, w, h);
    graph.setLocation(n, x, y);
    return n;
  }

  @Test
  void labelGetsItsOwnLayerAndTheGapBetweenTheRows() {
    GridRouter router = route(100);
    assertEquals(0, router.indexOf(top1));
    assertEquals(0, router.indexOf(top2));
    assertEquals(1, router.indexOf(label));
    assertEquals(2, router.indexOf(bottom));
    // bottom of the upper row 20 + spacing 5 to top of the lower row 100 - spacing 5
    Bounds2 band = router.lookupBounds(label, graph, null);
    assertEquals(25, band.getY(), 1e-9);
    assertEquals(70, band.getHeight(), 1e-9);
    assertEquals(4, graph.nodeCount());
    assertEquals(4, graph.edgeCount());
  }

  @Test
  void tooSmallGapFallsBackToTheRowCenters() {
    GridRouter router = route(30);
    // the gap 25..25 cannot hold the label 10 high: the band runs from center 10 to center 40
    Bounds2 band = router.lookupBounds(label, graph, null);
    assertEquals(10, band.getY(), 1e-9);
    assertEquals(30, band.getHeight(), 1e-9);
  }
}
