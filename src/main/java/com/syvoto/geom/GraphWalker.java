package com.syvoto.geom;

/**
 * Base class for implementing a walker on graphs.
 * This class traverses the graph in an iterative depth first search manner, starting at a given node.
 * Override its methods to gain control at certain steps of the search. Call traverse(NodeComparator) to start
 * the traversal.
 */
public class GraphWalker {

  protected DataMap nodeStates;
  private int visitCount;
  private int finishCount;
  /**
   * Marks the edges that have already been traversed. Only used if the walk is not directed.
   */
  private EdgeMap visited;
  private boolean visitNodes;
  private boolean ownsState;
  private boolean stopped;

  /**
   * Creates a new walker that follows the edges in both directions and visits all nodes of the graph.
   */
  public GraphWalker() {
    this.ownsState = false;
    this.visitNodes = true;
    this.stopped = false;
  }

  /**
   * Unvisited is null, so the state checks rely on a fresh node map answering null for nodes never
   * set.
   */
  protected static final Object UNVISITED = null;
  protected static final Object ENTERING = new Object();
  protected static final Object LEAVING = new Object();

  /**
   * Sets whether the walk is directed.
   * <p/>
   * If <code>true</code> , the walk only follows the outgoing edges of each node to their targets and does not
   * mark edges. Otherwise, the walk follows outgoing and incoming edges and marks every traversed edge in an
   * edge map, so that each edge is followed only once.
   * <p/>
   * The default value is <code>false</code> .
   *
   * @param value the value to set this flag
   */
  public void setOwnsState(boolean value) {
    this.ownsState = value;
  }

  /**
   * Sets whether this walker continues with all nodes of the graph that were not reached from the start node.
   * <p/>
   * The default value is <code>true</code> .
   *
   * @param visitNodes the value to set this flag
   */
  public void setVisitNodes(boolean visitNodes) {
    this.visitNodes = visitNodes;
  }

  /**
   * Runs the walk starting at the first node of the graph. Does nothing if the graph has no nodes.
   *
   * @param graph the graph to traverse
   */
  public void traverse(NodeComparator graph) {
    if(graph.nodeCount() == 0) {
      return;
    }
    traverseFrom(graph, graph.firstNode());
  }

  /**
   * Starts the traversal at the given node. Does nothing if the start node is <code>null</code>.
   *
   * @param graph the graph to traverse
   * @param start the start node
   */
  public void traverseFrom(NodeComparator graph, Node start) {
    if (start == null) {
      return;
    }

    // Both maps are created anew for each traversal and released in the finally block, also when a
    // callback throws.
    this.nodeStates = graph.createNodeMap();
    if (!this.ownsState) {
      this.visited = graph.createEdgeMap();
    }
    this.visitCount = 0;
    this.finishCount = 0;
    // This is only an initial size, since push grows the stack. A graph of 10 nodes starts with 13
    // slots, and larger graphs start with 60.
    int capacity = Math.min(60, 3 + graph.nodeCount());
    NodeStack stack = new NodeStack(capacity);
    try {
      explore(stack, start);
      if (visitNodes) {
        for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
          // Checked before each further root, so stop also ends the outer loop.
          if (stopped) break;
          Node node = it.node();
          if (nodeStates.get(node) == UNVISITED) {
            onRootVisited(node);
            explore(stack, node);
          }
        }
      }
    } finally {
      graph.disposeNodeMap(this.nodeStates);
      this.nodeStates = null;
      if (!this.ownsState) {
        graph.disposeEdgeMap(this.visited);
        this.visited = null;
      }
    }
  }

  // Holds the iteration state that nextEdge reads and updates.
  private final byte[] flagBuffer = new byte[1];

  /**
   * Iteration states used by nextEdge to navigate in a node's lists of edges.
   * Until initialized by calling nextEdge, the first edge must be queried. After that the state tells which
   * edge list is currently iterated.
   */
  private static final byte UNINITIALIZED = 0;
  private static final byte DIRECTED_ITERATION = 1;
  private static final byte SUCC_ITERATION = 2;

  private static final byte PRED_ITERATION = 3;

  /**
   * Returns the edge of the given node that follows currentEdge, or <code>null</code> if there are no more edges.
   * The iteration state is read from and written to flags[0].
   */
  private Edge nextEdge(final Node node, final Edge currentEdge, final byte[] flags) {
      // In an undirected walk the outgoing edges come first, then the incoming ones. A node
      // without outgoing edges starts directly with its incoming edges. A directed walk never
      // leaves the outgoing list.
      switch (flags[0]) {
        case UNINITIALIZED: {
          if (this.ownsState) {
            flags[0] = DIRECTED_ITERATION;
            return node.firstOutEdge();
          }
          Edge first = node.firstOutEdge();
          if (first == null) {
            Edge firstIn = node.firstInEdge();
            flags[0] = PRED_ITERATION;
            return firstIn;
          }
          flags[0] = SUCC_ITERATION;
          return first;
        }
        case DIRECTED_ITERATION: {
          return currentEdge.nextOutEdge();
        }
        case SUCC_ITERATION: {
          Edge nextEdge = currentEdge.nextOutEdge();
          if (nextEdge == null) {
            nextEdge = node.firstInEdge();
            flags[0] = PRED_ITERATION;
          }
          return nextEdge;
        }
        case PRED_ITERATION: {
          return currentEdge.nextInEdge();
        }
        default:
          // Any other value is not a state that nextEdge ever writes.
          throw new RuntimeException();
      }
  }

  /**
   * Explores the graph depth first, starting at the given node.
   */
  private void explore(final NodeStack stack, final Node start) {
    Edge e;
    // Makes nextEdge return the start node's first edge.
    flagBuffer[0] = UNINITIALIZED;
    Node node = start;
    this.nodeStates.set(node, ENTERING);
    this.visitCount++;
    this.onNodeDiscovered(node, visitCount);

    // Each entry keeps its node, the edge to process next, the iteration state and the discovery
    // number. The state is kept per entry because the shared flag buffer is overwritten while
    // deeper nodes are explored.
    stack.push(node, nextEdge(node, null, flagBuffer), this.flagBuffer[0], this.visitCount);

    while (!stack.isEmpty() && !stopped) {
      e = stack.peekEdge();
      // Restore the iteration state of the node on top before advancing over its edges.
      flagBuffer[0] = stack.peekFlag();
      while (e != null && !stopped) {
        Node next;
        if (!this.ownsState) {
          // An edge already followed from its other end is skipped, so each edge is reported once.
          // The tree edge to a child is not seen again from the child.
          if (isVisited(e)) {
            e = nextEdge(node, e, flagBuffer);
            stack.setTop(e, flagBuffer[0]);
            continue;
          }
          markAsVisited(e);
          // The edge may be an incoming one, so the neighbour is whichever end is not this node.
          next = e.opposite(node);
        } else {
          next = e.target();
        }

        Object state = this.nodeStates.get(next);
        if (state == UNVISITED) {
          onEdgeTraversed(e, next, true);
          this.nodeStates.set(next, ENTERING);
          node = next;
          this.visitCount++;
          this.onNodeDiscovered(node, this.visitCount);
          // Fresh state, so the new node's edge lists are walked from the start.
          flagBuffer[0] = 0;
          e = nextEdge(node, null, flagBuffer);
          stack.push(node, e, flagBuffer[0], this.visitCount);
        } else {
          this.onEdgeTraversed(e, next, false);
          e = nextEdge(node, e, flagBuffer);
          stack.setTop(e, flagBuffer[0]);
        }
      }
      if (stopped) {
        break;
      }
      // The top node has no edges left, and peekOrder gives its discovery number.
      this.onNodeFinished(node, stack.peekOrder(), ++this.finishCount);
      this.nodeStates.set(node, LEAVING);
      stack.pop();
      if (!stack.isEmpty()) {
        // After the pop, the parent's current edge is the tree edge that led to the finished node.
        // It is reported, then the parent moves past it.
        final Edge edge = stack.peekEdge();
        this.onEdgeVisited(edge, node);
        node = stack.peekNode();
        flagBuffer[0] = stack.peekFlag();
        stack.setTop(nextEdge(node, edge, flagBuffer), flagBuffer[0]);
      }
    }
  }

  private void markAsVisited(Edge e) {
    this.visited.setBool(e, true);
  }

  private boolean isVisited(Edge e) {
    return this.visited.getBool(e);
  }

  /**
   * Called when a node is reached for the first time, with its discovery number.
   */
  protected void onNodeDiscovered(Node n, int visitCount) {
  }

  /**
   * Called right after a node has been finished, that is all its edges have been traversed.
   */
  protected void onNodeFinished( Node n, int visitCount, int finishCount) {
  }

  /**
   * Called when an edge is traversed, before the search continues. isTreeEdge tells whether the edge leads
   * to a node that was not visited before.
   */
  protected void onEdgeTraversed( Edge edge, Node n, boolean isTreeEdge) {
  }

  /**
   * Called when the search returns over a tree edge, that is, after all further edges reached through the
   * edge's other end have been traversed (with respect to the search tree).
   */
  protected void onEdgeVisited(Edge edge, Node node) {
  }

  /**
   * Called directly before a root node will be visited. Nodes not reached from earlier roots are explored
   * by searches started at each of these root nodes.
   */
  protected void onRootVisited(Node root) {
  }

  /**
   * Stops the complete traversal that currently is processed.
   */
  protected void stop() {
    this.stopped = true;
  }

  /**
   * Fast stack for depth first searches.
   */
  final static class NodeStack {

    NodeStack( int capacity) {
      this.orders = new int[capacity];
      this.edges = new Edge[capacity];
      this.flags = new byte[capacity];
      this.nodes = new Node[capacity];
    }

    Node[] nodes;

    Edge[] edges;

    byte[] flags;

    int[] orders;

    int top = -1;

    final boolean isEmpty() {
      return this.top < 0;
    }

    final void pop() {
      --this.top;
    }

    final Node peekNode() {
      return this.nodes[this.top];
    }

    final Edge peekEdge() {
      return this.edges[this.top];
    }

    final byte peekFlag() {
      return this.flags[this.top];
    }

    final int peekOrder() {
      return this.orders[this.top];
    }

    final int push(Node node, Edge edge, byte state, int order) {
      ++this.top;
      if (this.top == this.nodes.length) {
        // The arrays roughly double, so a full stack of 60 grows to 122 slots.
        int capacity = (this.top + 1) * 2;
        Node[] newNodes = new Node[capacity];
        System.arraycopy(this.nodes, 0, newNodes, 0, this.nodes.length);
        this.nodes = newNodes;
        Edge[] newEdges = new Edge[capacity];
        System.arraycopy(this.edges, 0, newEdges, 0, this.edges.length);
        this.edges = newEdges;
        int[] newOrders = new int[capacity];
        System.arraycopy(this.orders, 0, newOrders, 0, this.orders.length);
        this.orders = newOrders;
        byte[] newFlags = new byte[capacity];
        System.arraycopy(this.flags, 0, newFlags, 0, this.flags.length);
        this.flags = newFlags;
      }
      this.nodes[top] = node;
      this.edges[top] = edge;
      this.flags[top] = state;
      this.orders[top] = order;
      return order;
    }

    final void setTop(Edge edge, byte state) {
      this.edges[top] = edge;
      this.flags[top] = state;
    }
  }
}
