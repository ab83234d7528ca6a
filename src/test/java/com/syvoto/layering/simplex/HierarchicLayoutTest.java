/*
 * Rules the hierarchic layouter rests on: cycles are broken with all edges but the turned one pointing
 * down, the layer ordering finds a crossing-free order where one exists, neighbours in a layer keep
 * the node distance, incremental insertion keeps the other nodes' layers and order, and a below
 * constraint puts its node in a lower layer.
 */
package com.syvoto.layering.simplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.GraphData;
import org.junit.jupiter.api.Test;

class HierarchicLayoutTest {
  /**
   * All nodes get the same 30 by 30 size, so positions can be compared by centre and by top and
   * bottom.
   */
  private static Node[] nodes(GraphData graph, int count) {
    final Node[] nodes = new Node[count];
    for (int i = 0; i < count; i++) {
      nodes[i] = graph.createNode();
      graph.setSize(nodes[i], 30, 30);
    }
    return nodes;
  }

  private static SimplexLayouter layouter(LayoutMode mode) {
    final SimplexLayouter layouter = new SimplexLayouter();
    // Each test uses this one setup with the component stage off and orthogonal lines; only the
    // layout mode varies.
    layouter.setComponentStageEnabled(false);
    layouter.setLayoutMode(mode);
    layouter.getLayeringConfig().setLineType(new RoutingStyleSet(RoutingStyle.ORTHOGONAL));
    return layouter;
  }

  @Test
  void cycleIsBrokenAndOtherEdgesPointDown() {
    final DefaultGraph graph = new DefaultGraph();
    final Node[] n = nodes(graph, 4);
    graph.createEdge(n[0], n[1]);
    graph.createEdge(n[1], n[2]);
    // n0, n1 and n2 form a cycle that one edge must be turned to break; n2 to n3 hangs below it.
    final Edge back = graph.createEdge(n[2], n[0]);
    graph.createEdge(n[2], n[3]);
    layouter(LayoutMode.FROM_SCRATCH).visitGraph(graph);
    int up = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      // An edge counts as pointing up when its source centre lies below its target centre; only
      // back may do that.
      if (graph.getCenterY(edge.source()) > graph.getCenterY(edge.target())) {
        up++;
        assertEquals(back, edge);
      } else {
        // Every other edge must start a whole layer higher: the target's top at or below the
        // source's bottom.
        assertTrue(graph.getY(edge.target()) >= graph.getY(edge.source()) + graph.getHeight(edge.source()));
      }
    }
    assertEquals(1, up);
    // The turned edge keeps its source in the graph after the layout.
    assertEquals(n[2], back.source());
  }

  @Test
  void orderingRemovesAvoidableCrossings() {
    final DefaultGraph graph = new DefaultGraph();
    final Node[] n = nodes(graph, 6);
    // a crossing-free order exists: 0 1 2 over 3 4 5 with 0-5, 1-4, 2-3 once the lower layer is mirrored
    graph.createEdge(n[0], n[5]);
    graph.createEdge(n[1], n[4]);
    graph.createEdge(n[2], n[3]);
    // In the start order 0 1 2 over 3 4 5 four pairs cross: 0-5 with 1-4 and with 2-3, 1-4 with
    // 2-3, and 0-4 with 2-3.
    graph.createEdge(n[0], n[4]);
    final PathRouter.ItemMap context = new PathRouter.ItemMap(graph.createNodeMap(), graph.createEdgeMap());
    final LayoutContext layers = new PathRouter.NodeList(context);
    layers.insertLayer(PlacementMode.NORMAL, 0);
    layers.insertLayer(PlacementMode.NORMAL, 1);
    for (int i = 0; i < 6; i++) {
      final PathRouter.LayerNode info = new PathRouter.LayerNode(null, null, null);
      context.nodeMap.set(n[i], info);
      // Nodes 0 to 2 go into layer 0 and 3 to 5 into layer 1, each in index order.
      layers.getLayer(i < 3 ? 0 : 1).addNodeToLayer(n[i]);
    }
    assertTrue(LayerSequencer.countCrossings(layers) > 0);
    // The same layers object is counted again afterwards, so the new order must be written into
    // it.
    new LayerSequencer().route(graph, layers, context);
    assertEquals(0, LayerSequencer.countCrossings(layers));
  }

  @Test
  void nodesOfALayerKeepTheNodeDistance() {
    final DefaultGraph graph = new DefaultGraph();
    final Node[] n = nodes(graph, 5);
    for (int i = 1; i < 5; i++) {
      graph.createEdge(n[0], n[i]);
    }
    // One wider node among the four children checks that the gap is measured from each node's real
    // right side.
    graph.setSize(n[2], 80, 20);
    final SimplexLayouter layouter = layouter(LayoutMode.FROM_SCRATCH);
    layouter.setNodeToNodeDistance(25);
    layouter.visitGraph(graph);
    final Node[] layer = {n[1], n[2], n[3], n[4]};
    java.util.Arrays.sort(layer, (a, b) -> Double.compare(graph.getX(a), graph.getX(b)));
    for (int i = 0; i + 1 < layer.length; i++) {
      assertEquals(graph.getCenterY(layer[i]), graph.getCenterY(layer[i + 1]), 1e-9);
      // The gap from one node's right side to the next node's left side must be at least 25,
      // within a small tolerance.
      assertTrue(graph.getX(layer[i + 1]) - graph.getX(layer[i]) - graph.getWidth(layer[i]) >= 25 - 1e-9);
    }
  }

  @Test
  void incrementalInsertionKeepsTheOthers() {
    final DefaultGraph graph = new DefaultGraph();
    final Node[] n = nodes(graph, 5);
    graph.createEdge(n[0], n[1]);
    graph.createEdge(n[0], n[2]);
    graph.createEdge(n[1], n[3]);
    // Two branches 0-1-3 and 0-2-4 give three layers, whose positions and left-right order are
    // recorded.
    graph.createEdge(n[2], n[4]);
    layouter(LayoutMode.FROM_SCRATCH).visitGraph(graph);
    final double[] ys = new double[5];
    for (int i = 0; i < 5; i++) {
      ys[i] = graph.getCenterY(n[i]);
    }
    final boolean leftFirst = graph.getCenterX(n[1]) < graph.getCenterX(n[2]);
    final Node x = graph.createNode();
    final Node y = graph.createNode();
    graph.setSize(x, 30, 30);
    graph.setSize(y, 30, 30);
    // x and y are new and marked for incremental layering; y hangs under both x and n1.
    graph.createEdge(n[4], x);
    graph.createEdge(x, y);
    graph.createEdge(n[1], y);
    final DataMap hints = graph.createNodeMap();
    hints.set(x, IncrementalHint.LAYER_INCREMENTALLY);
    hints.set(y, IncrementalHint.LAYER_INCREMENTALLY);
    graph.addDataProvider(SimplexLayouter.INCREMENTAL_HINTS_KEY, hints);
    layouter(LayoutMode.INCREMENTAL).visitGraph(graph);
    // The root keeps its vertical position; the other old nodes are checked against each other,
    // layer by layer and side by side.
    assertEquals(ys[0], graph.getCenterY(n[0]), 1e-9);
    assertEquals(graph.getCenterY(n[1]), graph.getCenterY(n[2]), 1e-9);
    assertEquals(graph.getCenterY(n[3]), graph.getCenterY(n[4]), 1e-9);
    assertTrue(graph.getCenterY(n[0]) < graph.getCenterY(n[1]) && graph.getCenterY(n[1]) < graph.getCenterY(n[3]));
    assertEquals(leftFirst, graph.getCenterX(n[1]) < graph.getCenterX(n[2]));
    assertEquals(leftFirst, graph.getCenterX(n[3]) < graph.getCenterX(n[4]));
    // x lies below n4 and y below x, so the edge from n1 to y spans several layers.
    assertTrue(graph.getCenterY(x) > graph.getCenterY(n[4]));
    assertTrue(graph.getCenterY(y) > graph.getCenterY(x));
  }

  @Test
  void belowConstraintPutsTheNodeInALowerLayer() {
    final DefaultGraph graph = new DefaultGraph();
    final Node[] n = nodes(graph, 2);
    // The recorder adds a constraint that n1 lies below n0, with no edge between them.
    NetworkSimplexLayerer.createRecorder(graph).addBelow(n[1], n[0]);
    final DataMap ranks = graph.createNodeMap();
    new NetworkSimplexLayerer().assignRanks(graph, ranks, new EdgeList());
    // The ranks differ by exactly one: the constraint moves n1 one layer down and no further.
    assertEquals(1, ranks.getInt(n[1]) - ranks.getInt(n[0]));
  }
}
