/*
 * Checks the path rules the layouts rest on: a shortest path takes the cheapest route, and the
 * two edge-disjoint paths are the cheapest pair even where the single shortest path would block
 * every second path, while the input graph is left as it was.
 */
package com.syvoto.graph.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.SelectionHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ShortestPathsTest {

  private static List<Edge> edgesOf(EdgeList list) {
    List<Edge> edges = new ArrayList<>();
    for (EdgeCursor ec = list.cursor(); ec.ok(); ec.next()) {
      edges.add(ec.edge());
    }
    return edges;
  }

  @Test
  void shortestPathTakesCheapestRoute() {
    NodeComparator graph = new NodeComparator();
    Node s = graph.createNode();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node t = graph.createNode();
    Edge sa = graph.createEdge(s, a);
    Edge at = graph.createEdge(a, t);
    graph.createEdge(s, b);
    graph.createEdge(b, t);
    graph.createEdge(s, t);
    double[] costs = {1, 1, 2, 2, 5};

    assertEquals(Arrays.asList(sa, at), edgesOf(ShortestPaths.shortestPath(graph, s, t, true, costs)));
    assertEquals(2.0, ShortestPaths.pathLength(graph, s, t, true, costs, new Edge[4]));
  }

  @Test
  void disjointPathsAvoidTheGreedyTrap() {
    NodeComparator graph = new NodeComparator();
    Node s = graph.createNode();
    Node a = graph.createNode();
    Node b = graph.createNode();
    Node t = graph.createNode();
    Edge sa = graph.createEdge(s, a);
    graph.createEdge(a, b);
    Edge bt = graph.createEdge(b, t);
    Edge at = graph.createEdge(a, t);
    Edge sb = graph.createEdge(s, b);
    // the shortest path s-a-b-t (3) leaves no second path; the best pair costs 4 + 4
    double[] costs = {1, 1, 1, 3, 3};

    EdgeList[] paths = ShortestPaths.disjointPaths(graph, s, t, true, SelectionHelper.edgeDoubles(costs));

    assertNotNull(paths);
    Set<List<Edge>> found = new HashSet<>(Arrays.asList(edgesOf(paths[0]), edgesOf(paths[1])));
    assertEquals(new HashSet<>(Arrays.asList(Arrays.asList(sa, at), Arrays.asList(sb, bt))), found);
    assertEquals(4, graph.nodeCount());
    assertEquals(5, graph.edgeCount());
  }
}
