/*
 * Static graph routines that pick subsets of a graph's edges and sum edge lengths. spanningTree
 * and minimumSpanningTree both pass edges through a NodeIndexMapper: an edge is kept only when its
 * endpoints are not yet joined, and the two sides are then linked. The minimum version first sorts
 * a list of all edges by cost, so the first edge to join two components is always the cheapest
 * one. dijkstra, also reached through shortestPaths, settles nodes from a NodeQueue and records
 * for each node the cheapest single edge from an already settled node. Every method reads
 * CoordinateList.stopRequested once on entry and, if it was set, returns its partial result after
 * the first step.
 */
package com.syvoto.geom;

import java.util.Arrays;

/**
 * Graph algorithms: spanning trees, minimum spanning trees, a greedy spanning forest and total path length.
 */
public final class GraphAlgorithms {
 

  /**
   * Make constructor private to hinder instantiation.
   * This class contains only static utility methods.
   */
  private GraphAlgorithms() {
  }  
  
  
  /**
   * Delegates to {@link #dijkstra(Graph, EdgeMap2)}.
   *
   * @return EdgeList containing the edges selected by {@link #dijkstra(Graph, EdgeMap2)}.
   */
  public static final EdgeList shortestPaths(NodeComparator graph, EdgeMap2 lengths) {
    // The result holds at most one edge per node: the edge by which that node was reached at its
    // lowest single-edge cost, not summed path lengths.
    return dijkstra(graph, lengths);
  }

  /**
   * Computes a minimum spanning tree or forest of <code>graph</code>.
   * Uses Kruskal's method with Union-Find.
   *
   * @return EdgeList containing the edges of a minimum spanning tree or forest
   */
  public static final EdgeList minimumSpanningTree(NodeComparator graph, EdgeMap2 cost) {
    // Gets one edge for every union performed, so a connected graph of n nodes yields n - 1 edges
    // and each further component yields one fewer.
    EdgeList treeEdges = new EdgeList();          // return value

    NodeIndexMapper node2index = new NodeIndexMapper(graph);
    graph.nodeCount();
    graph.edgeCount();

    addSpanningEdges(new EdgeList(graph.edges()), cost, node2index, treeEdges);
    return treeEdges;
  }  //-- minimumSpanningTree()

  private static void addSpanningEdges(EdgeList edgeList, EdgeMap2 cost, NodeIndexMapper node2index, EdgeList treeEdges) {
    // Read once on entry: if the stop flag is already set, the loop below handles only the first,
    // cheapest edge and then leaves.
    boolean stopCalled = CoordinateList.stopRequested;

    // Ascending cost order is what makes the result minimal. Example: costs a-b 1, b-c 2, a-c 3
    // keep a-b and b-c, then reject a-c because a and c are already joined through b.
    edgeList.sort(IntMath.comparingDoubleKey(cost));

    EdgeCursor edges = edgeList.cursor();      // edges in order of increasing cost
    while (edges.ok()) {
      Edge edge = edges.edge();
      Node a = edge.source();
      Node b = edge.target();
      if (node2index.same(a, b))
      {
        // do nothing: a and b are already connected
      } else    // no path yet between a and b: add this as a tree edge
      {
        treeEdges.add(edge);
        // Joining the two components right after taking the edge makes every later, costlier edge
        // between them fail the check above.
        node2index.link(a, b);
      }

      edges.next();
      if (stopCalled) break;
    }
    return;
  }


  /**
   * Grows a spanning forest from a priority queue of nodes: each removed node is attached
   * by the shortest single edge, incoming or outgoing, that reached it from an already settled node.
   *
   * @param graph   The graph to be examined.
   * @param lengths EdgeMap containing a weight for each edge.
   * @return EdgeList containing the edges by which the nodes were reached.
   */
  public static final EdgeList dijkstra(NodeComparator graph, EdgeMap2 lengths) {
    boolean stopCalled = CoordinateList.stopRequested;

    EdgeList shortestPaths = new EdgeList();

    NodeQueue active = new NodeQueue(graph);
    // Both arrays are indexed by node.index(), so indices must lie in 0 to nodeCount() - 1.
    // Infinity in distance marks a node that no settled node has offered an edge to yet.
    double[] distance = new double[graph.nodeCount()];
    Arrays.fill(distance, Double.POSITIVE_INFINITY);
    Edge[] pathTaken = new Edge[graph.nodeCount()];    // edge by which each node was reached

    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      // All nodes start with infinite keys; a node gets a finite key only once a settled neighbour
      // offers it an edge.
      active.insert(nodes.node(), Double.POSITIVE_INFINITY);
      nodes.next();
      if (stopCalled) return shortestPaths;
    }

    while (!active.isEmpty()) {
      Node currNode = active.removeFirst();
      int currIndex = currNode.index();
      // A node removed with infinite distance has no connecting edge and starts a new tree, which
      // is how disconnected parts become separate trees of a forest.
      if (distance[currIndex] != Double.POSITIVE_INFINITY) shortestPaths.add(pathTaken[currIndex]);  // nodes never reached add no edge
      // Negative infinity is never greater than an edge length, so the comparisons below can never
      // reassign a settled node's edge.
      distance[currIndex] = Double.NEGATIVE_INFINITY;    // settled node

      // check for a shorter connecting edge to each successor
      Edge edge = currNode.firstOutEdge();
      int cmp;
      while (edge != null) {
        Node nextNode = edge.target();
        int nextIndex = nextNode.index();
        // Only the single edge length is compared, not a sum along a path, so the result is a tree
        // of cheapest attaching edges.
        double currDistance = lengths.asDouble(edge);
        double nextDistance = distance[nextIndex];        // check next neighbor
        cmp = (currDistance < nextDistance) ? -1 : (currDistance == nextDistance) ? 0 : 1;
        if (stopCalled) return shortestPaths;

        // Example: if node x was offered an edge of length 5 and now an edge of length 3 arrives,
        // its key drops to 3 and pathTaken switches to the new edge; a second edge of length 5
        // keeps the first one.
        if (cmp < 0) {
          active.decreaseKey(nextNode, currDistance);
          distance[nextIndex] = currDistance;
          pathTaken[nextIndex] = edge;
        }
        edge = edge.nextOutEdge();
        if (stopCalled) return shortestPaths;
      }  //-- neighbor nodes

      // also check preceding nodes for a shorter connecting edge
      Edge backEdge = currNode.firstInEdge();
      while (backEdge != null) {
        Node prevNode = backEdge.source();
        int prevIndex = prevNode.index();
        double currDistance = lengths.asDouble(backEdge);
        double prevDistance = distance[prevIndex];        // check next preceding node
        cmp = (currDistance < prevDistance) ? -1 : (currDistance == prevDistance) ? 0 : 1;
        if (stopCalled) return shortestPaths;

        if (cmp < 0) {
          active.decreaseKey(prevNode, currDistance);
          distance[prevIndex] = currDistance;
          pathTaken[prevIndex] = backEdge;
        }
        backEdge = backEdge.nextInEdge();
        if (stopCalled) return shortestPaths;
      }  //-- preceding nodes
      if (stopCalled) return shortestPaths;

    } //-- activeNodes

    return shortestPaths;
  }


  /**
   * Builds a spanning tree or forest by taking, in graph order, each edge that
   * connects two nodes not yet connected (Union-Find).
   *
   * @return EdgeList containing edges of the spanning tree found.
   * @see #minimumSpanningTree for min-cost version using Kruskal's method.
   */
  public static final EdgeList spanningTree(NodeComparator graph) {
    boolean stopCalled = CoordinateList.stopRequested;

    EdgeList treeEdges = new EdgeList();
    NodeIndexMapper node2index = new NodeIndexMapper(graph);

    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      Edge edge = edges.edge();
      Node a = edge.source();
      Node b = edge.target();
      if (node2index.same(a, b))
      {
        // do nothing: a and b are already connected
      } else    // no path yet between a and b
      {
        treeEdges.add(edge);
        node2index.link(a, b);
      }
      edges.next();
      if (stopCalled) break;
    }
    return treeEdges;
  }

  /**
   * @return the sum of the lengths of the given edges.
   */
  public static final double pathLength(EdgeList edges, EdgeMap2 lengths) {
    boolean stopCalled = CoordinateList.stopRequested;

    // An empty list sums to 0; the edges are not checked for forming a connected path.
    double pathLength = 0;
    EdgeCursor edgeList = edges.cursor();
    while (edgeList.ok()) {
      pathLength += lengths.asDouble(edgeList.edge());
      if (stopCalled) return pathLength;
      edgeList.next();
      if (stopCalled) return pathLength;
    }
    return pathLength;
  }
}
