/*
 * Connectivity tests on a graph. Reachability is a breadth-first search that may ignore edge
 * directions and may skip a set of removed nodes; k-connectivity tries every set of k - 1 removed
 * nodes, which suits the small k these tests are asked for.
 */
package com.syvoto.geom;

public final class ConnectivityCheck {
  private ConnectivityCheck() {
  }

  /**
   * Whether every node can be reached from every other one, ignoring edge directions.
   */
  public static boolean isConnected(NodeComparator graph) {
    return graph.isEmpty() || reach(graph, graph.firstNode(), new boolean[graph.nodeCount()], true, true)
        == graph.nodeCount();
  }

  /**
   * Whether every node can be reached from every other one along the edge directions.
   */
  public static boolean isStronglyConnected(NodeComparator graph) {
    if (graph.isEmpty()) {
      return true;
    }
    int n = graph.nodeCount();
    return reach(graph, graph.firstNode(), new boolean[n], true, false) == n
        && reach(graph, graph.firstNode(), new boolean[n], false, true) == n;
  }

  /**
   * Whether the graph stays connected after removing any one node.
   */
  public static boolean isBiconnected(NodeComparator graph) {
    return isConnectedWith(graph, 2);
  }

  /**
   * Whether the graph has more than k nodes and stays connected after removing any k - 1 of them.
   */
  public static boolean isConnectedWith(NodeComparator graph, int k) {
    if (k <= 0) {
      return true;
    }
    if (graph.nodeCount() <= k) {
      return k == 1 ? isConnected(graph) && !graph.isEmpty() : false;
    }
    return connectedWithout(graph, graph.getNodeArray(), new boolean[graph.nodeCount()], 0, k - 1);
  }

  /**
   * Tries every way of removing toRemove more nodes of index from start on.
   */
  private static boolean connectedWithout(NodeComparator graph, Node[] nodes, boolean[] removed, int start,
      int toRemove) {
    if (toRemove == 0) {
      int count = 0;
      Node root = null;
      for (Node n : nodes) {
        if (!removed[n.index()]) {
          count++;
          root = n;
        }
      }
      return reach(graph, root, removed.clone(), true, true) == count;
    }
    for (int i = start; i < nodes.length; i++) {
      removed[i] = true;
      boolean ok = connectedWithout(graph, nodes, removed, i + 1, toRemove - 1);
      removed[i] = false;
      if (!ok) {
        return false;
      }
    }
    return true;
  }

  /**
   * The nodes of each connected component (edges taken undirected), one stack per component in
   * the numbering of PortCounter.count.
   */
  public static NodeStack[] components(NodeComparator graph) {
    DataMap parts = graph.createNodeMap();
    NodeStack[] stacks = new NodeStack[PortCounter.count(graph, parts)];
    for (int i = 0; i < stacks.length; i++) {
      stacks[i] = new NodeStack();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      stacks[parts.asInt(nc.node())].add(nc.node());
    }
    graph.disposeNodeMap(parts);
    return stacks;
  }

  /**
   * The edges of each of the given node sets: an edge goes to the set that holds its source
   * (edges whose source is in no set are left out).
   */
  public static EdgeList[] edgeListsOf(NodeComparator graph, NodeStack[] components) {
    int[] partOf = new int[graph.nodeCount()];
    java.util.Arrays.fill(partOf, -1);
    EdgeList[] lists = new EdgeList[components.length];
    for (int i = 0; i < components.length; i++) {
      lists[i] = new EdgeList();
      for (NodeCursor nc = components[i].cursor(); nc.ok(); nc.next()) {
        partOf[nc.node().index()] = i;
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      int part = partOf[ec.edge().source().index()];
      if (part >= 0) {
        lists[part].add(ec.edge());
      }
    }
    return lists;
  }

  /**
   * Joins the connected components by an edge from the first node of the first component to the
   * first node of each other one, and returns the added edges.
   */
  public static EdgeList makeConnected(NodeComparator graph) {
    EdgeList added = new EdgeList();
    NodeStack[] parts = components(graph);
    for (int i = 1; i < parts.length; i++) {
      added.add(graph.createEdge(parts[0].firstNode(), parts[i].firstNode()));
    }
    return added;
  }

  /**
   * Whether the graph has a root node (see getRootNode).
   */
  public static boolean hasRootNode(NodeComparator graph) {
    return getRootNode(graph) != null;
  }

  /**
   * The node without in-edges from which every node can be reached along the edge directions, or
   * null if there is none.
   */
  public static Node getRootNode(NodeComparator graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        int n = graph.nodeCount();
        return reach(graph, nc.node(), new boolean[n], true, false) == n ? nc.node() : null;
      }
    }
    return null;
  }

  /**
   * Counts the nodes reached from root over out-edges and/or in-edges; marked nodes are skipped
   * and the reached ones are marked.
   */
  private static int reach(NodeComparator graph, Node root, boolean[] marked, boolean out, boolean in) {
    Node[] queue = new Node[graph.nodeCount()];
    int head = 0;
    int tail = 0;
    marked[root.index()] = true;
    queue[tail++] = root;
    while (head < tail) {
      Node n = queue[head++];
      for (Edge e = out ? n.firstOutEdge() : null; e != null; e = e.nextOutEdge()) {
        if (!marked[e.target().index()]) {
          marked[e.target().index()] = true;
          queue[tail++] = e.target();
        }
      }
      for (Edge e = in ? n.firstInEdge() : null; e != null; e = e.nextInEdge()) {
        if (!marked[e.source().index()]) {
          marked[e.source().index()] = true;
          queue[tail++] = e.source();
        }
      }
    }
    return tail;
  }
}
