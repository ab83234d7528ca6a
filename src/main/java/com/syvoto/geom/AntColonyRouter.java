/*
 * Assigns weights to the edges among a set of start nodes, either by seeded random draws or by a
 * breadth-first search from each start node followed by a pass that pushes flow back onto the
 * predecessor edges. route picks one of the two by mode. Mode 3 randomizes; any other value runs
 * the search, where mode 1 samples the start nodes and mode 2 caps the search depth.
 * routeRestricted sets the restriction field for the length of one route call, and isAllowed reads
 * it during the weight reset and the search. NodeInfo holds one node's level, path count, flow and
 * predecessor edges, and is rebuilt for every search.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Random;

/**
 * Ant colony routing is a simple reinforcement learning mechanism that
 * assigns edge weights within a network of linked vertices.
 * Ants are sent out from the start nodes along the shortest paths of a
 * breadth first search and their flow is accumulated on the edges on the
 * way back. Alternatively the edges between start nodes get random weights.
 */
class AntColonyRouter
{

  /**
   * A utility class used to compute values needed for ant routing.
   */
  private static class NodeInfo
  {
    /**
     * The node for which these values will be collected.
     */
    private final Node node;
    /**
     * The pheromone load that is currently on this node, which is distributed
     * at the edges to its predecessors.
     */
    double flow;
    /**
     * The number of shortest paths that reach this node from the current
     * start node.
     */
    double count;
    /**
     * Contains the level number for the node, i.e. the step distance
     * to the current start node.
     */
    int level;
    /**
     * The edges to the predecessors of the node that have been selected for
     * the ants to walk along.
     */
    final EdgeList predecessors;

    /**
     * Creates a new info object for the given node.
     */
    NodeInfo(Node nd) {
      node = nd;
      flow = 0.0;
      count = 0.0;
      // Starting at Integer.MIN_VALUE makes the level < 0 test in the search treat the node as not
      // yet reached.
      level = Integer.MIN_VALUE;
      predecessors = new EdgeList();
    }

    /**
     * Returns the node.
     */
    Node getNode() { return node; }
  }

  /**
   * The seed for the random number generators.
   */
  private static final long RANDOM_SEED = 1234;
  /**
   * The routing mode: 1 samples the start nodes at random, 2 limits the
   * search to paths of at most the maximum path length, 3 assigns random
   * edge weights.
   */
  private int mode;
  /**
   * Read only in mode 2, where nodes deeper than this level are not expanded; the setter rejects
   * values below 2.
   */
  private int maxPathLength;
  /**
   * Non-null only while routeRestricted runs; nodes whose value in it is 0 or less are skipped by
   * isAllowed.
   */
  private DataMap restriction;
  /**
   * Whether the flow is spread proportional to the number of paths.
   */
  private boolean enabled;

  /**
   * Creates a new ant colony router.
   */
  AntColonyRouter() {
    // Mode 0 neither samples, caps depth nor randomizes; 10 passes the setter's greater-than-1
    // check.
    setMode(0);
    setMaxPathLength(10);
    setEnabled(false);
  }

  /**
   * Assigns random values to the edges between start nodes.
   */
  private void randomizeEdgeWeights(final NodeComparator graph,
      final NodeStack startNodes, final EdgeMap edgeWeights) {
    // The fixed seed makes repeated calls with the same start order produce the same weights.
    final Random rng = new Random(RANDOM_SEED);
    // Flags mark the start nodes, so only edges with both ends among them get a weight and all
    // other edges keep their value; an edge between two start nodes is set once from its source's
    // out-edges and again from its target's in-edges, keeping the second draw.
    final DataMap restriction = LabelMapFactory.nodeMapOf(new boolean[graph.nodeCount()]);
    NodeCursor downNodes;
    for (downNodes = startNodes.cursor(); downNodes.ok(); downNodes.next())
    {
      restriction.setFlag(downNodes.node(), true);
    }
    for (downNodes = startNodes.cursor(); downNodes.ok(); downNodes.next())
    {
      final Node path = downNodes.node();
      for (Edge stack = path.firstInEdge(); stack != null; stack = stack.nextInEdge())
      {
        if (restriction.getFlag(stack.source()))
          edgeWeights.setDouble(stack, rng.nextDouble());
      }
      for (Edge stack = path.firstOutEdge(); stack != null; stack = stack.nextOutEdge())
      {
        if (restriction.getFlag(stack.target()))
          edgeWeights.setDouble(stack, rng.nextDouble());
      }
    }
  }


  /**
   * Runs one breadth-first search per sampled, allowed start node, counting shortest paths over
   * allowed nodes, then walks the visited nodes and adds flow to each node's predecessor edges.
   * Weights are summed over all searches of this call.
   */
  private void propagatePheromones(
                                           final NodeComparator graph,
                                           final NodeStack startNodes,
                                           final EdgeMap edgeWeights) {

    // Every node gets an entry, so the search may reach nodes that are not start nodes.
    NodeInfo[] nodeInfos = new NodeInfo[graph.nodeCount()];
    // Zeroes the edges at allowed start nodes whose other end is allowed, so the sums below start
    // fresh on each call.
    assignEdgeValues(startNodes, edgeWeights, 0.0);
    // Checking once per start node lets a long run be cancelled between searches.
    final LayoutSession stopHandler = LayoutSession.forGraph(graph);

    final NodeCursor downNodes = this.sampleNodes(startNodes).cursor();

    for (; downNodes.ok(); downNodes.next())
    {
      stopHandler.checkCancelled();
      final Node upNode = downNodes.node();
      if (!isAllowed(upNode))
        continue;

      // A new visited list per start node keeps the flow pass limited to the nodes of that search.
      final NodeStack visitedNodes = new NodeStack();

      // Fresh entries for every search clear the levels, counts, flows and predecessor lists left
      // by the previous start node.
      for (NodeCursor sinkNodes = graph.nodes(); sinkNodes.ok(); sinkNodes.next())
      {
        final Node actualNode = sinkNodes.node();

        nodeInfos[actualNode.index()] =
          new NodeInfo(actualNode);
      }

      // Send out ants at the given source point to reinforce probability
      // values for all the destination nodes part of the shortest paths.
      // We use a simple breadth first search here.
      // Each node will be registered on the visited node stack and can then
      // be iterated sequentially and ant flow can be accumulated.

      final NodeStack workstack = new NodeStack();
      workstack.add(upNode);
      NodeInfo actual = nodeInfos[upNode.index()];
      // The start node has exactly one path to itself, of length 0; counts of deeper nodes are
      // built from this.
      actual.count = 1;
      actual.level = 0;

      while (!workstack.isEmpty())
      {
        final Node next = workstack.pollNode();
        visitedNodes.addLast(next);
        actual = nodeInfos[next.index()];
        for (EdgeCursor inEdge = next.edges(); inEdge.ok(); inEdge.next())
        {
          final Edge forward = inEdge.edge();
          // opposite gives the other end whichever way the edge points, so the search treats edges
          // as undirected.
          final Node source = forward.opposite(next);
          if (isAllowed(source))
          {
            final NodeInfo successor = nodeInfos[source.index()];
            if (successor.level < 0)
            {
              // Node has not yet been visited.
              successor.level = actual.level + 1;
              // A node first reached beyond the cap in mode 2 still gets its level, count and
              // predecessors, but is never expanded, so nothing beyond it is reached through it.
              if (this.getMode() != 2 || successor.level <= this.getMaxPathLength())
                workstack.add(successor.getNode());
            }

            // Only edges from the level just above count, so edges within one level or back toward
            // the start are ignored. A node reached from two level-1 nodes of count 1 gets count 2
            // and two predecessor edges; parallel edges each add once.
            if (successor.level == actual.level + 1)
            {
              successor.count += actual.count;
              successor.predecessors.add(forward);
            }
          }
        }
      }

      final ArrayList visitedOrder = new ArrayList(visitedNodes);
      while (!visitedOrder.isEmpty())
      {
        final Node next = (Node) visitedOrder.remove(visitedOrder.size() - 1);
        actual = nodeInfos[next.index()];
        for (EdgeCursor outEdge = actual.predecessors.cursor(); outEdge.ok(); outEdge.next())
        {
          final Edge edge = outEdge.edge();
          final NodeInfo successor = nodeInfos[edge.opposite(next).index()];
          // When enabled, each predecessor receives the node's full flow plus one, and the edge
          // gets that flow times the predecessor's count. With flow 2 and predecessor count 3, the
          // predecessor's flow grows by 3 and the edge by 9.
          if (this.isEnabled())
          {
            // Spread some pheromons on the incoming edge for the same
            // amount of flow we carry along.
            final double flow = actual.flow + 1.0;
            successor.flow += flow;
            edgeWeights.setDouble(edge,
                                  edgeWeights.getDouble(edge) + flow * successor.count);
          }
          else
          {
            // Otherwise the flow plus one is split by each predecessor's share of the paths: with
            // count 2 from two predecessors of count 1 and flow 0, each gets 0.5. A count of 0
            // yields 0 instead of dividing.
            final double flow = actual.count > 0.0 ?
              (actual.flow + 1.0) * successor.count / actual.count : 0.0;
            successor.flow += flow;
            edgeWeights.setDouble(edge,
                                  edgeWeights.getDouble(edge) + flow);
          }
        }
      }
    }
  }

  /**
   * Without a restriction every node is allowed; with one, the node's value must be positive.
   */
  protected boolean isAllowed(final Node upNode){
    if(restriction!=null)
    {
      if(restriction.getInt(upNode)<=0)
        return false;
    }
    return true;
  }

  /**
   * Mode 1 draws n = min(size, round(10 * log2(size))) distinct nodes. For 8 nodes 10 * 3 = 30, so
   * all 8 come back in random order; for 1000 nodes round(99.66) = 100. route never calls this
   * with an empty list.
   */
  protected NodeStack sampleNodes(final NodeStack startNodes) {
    if(getMode()==1)
    {
      Random rng = new Random(RANDOM_SEED);
      NodeStack result = new NodeStack();
      ArrayList sourcesDynArray = new ArrayList(startNodes);
      int log2Length = (int) Math.round(Math.log(startNodes.size()) /Math.log(2)*10);
      int n = Math.min(startNodes.size(), log2Length);
      for (int i = 0; i < n; i++)
      {
        int pnk = rng.nextInt(sourcesDynArray.size());
        result.add(sourcesDynArray.get(pnk));
        // Replace the value to eliminate resampling from the same spot.
        if(pnk==sourcesDynArray.size()-1)
          sourcesDynArray.remove(sourcesDynArray.size()-1);
        else
          sourcesDynArray.set(pnk, sourcesDynArray.remove(sourcesDynArray.size()-1));
      }
      return result;
      
    }
    else
      return startNodes;
  }

  /**
   * Starts the routing at all nodes of the graph.
   */
  void routeAll(final NodeComparator graph, final EdgeMap edgeWeights) {
    // Every node is a start node, so a search starts at each.
    route(graph,new NodeStack(graph.nodes()),edgeWeights);

  }

  /**
   * Sets random edge values or starts ants at the given source points,
   * depending on the mode.
   */
  void route(final NodeComparator graph, final NodeStack startNodes, final EdgeMap edgeWeights) {
    // With no edges or no start nodes there is nothing to weight, so the map is left untouched.
    if(graph.edgeCount()==0||startNodes.isEmpty())
      return;
    if(getMode()==3)
      randomizeEdgeWeights(graph,startNodes,edgeWeights);
    else
      propagatePheromones(graph,startNodes,edgeWeights);
  }

  /**
   * Routes like {@link #route} but only considers nodes with a positive
   * value in the given restriction map.
   */
  void routeRestricted(final NodeComparator graph, final NodeStack startNodes,final DataMap restriction, final EdgeMap edgeWeights) {
    if(graph.edgeCount()==0||startNodes.isEmpty())
      return;

    // Force some temporary setup
    this.restriction=restriction;
    // The field is shared state, so one instance cannot serve overlapping calls. It is cleared
    // when route returns or throws, including on a cancellation.
    try
    {
      route(graph,startNodes,edgeWeights);
    }
    finally
    {
      this.restriction=null;
    }
  }

  /**
   * Initialize the routing mode, i.e. node selection and pheromone transport
   * mechanism.
   */
  void setMode(int value) {
    mode = value;
  }

  /**
   * Retrieves the current routing mode that has been used when simulating
   * the ants.
   */
  int getMode() {
    return mode;
  }

  int getMaxPathLength() { return maxPathLength; }

  void setMaxPathLength(int value)
  {
    // Values of 1 or less are rejected and the previous length is kept.
    if(value>1)
      maxPathLength = value;
    else
      throw new IllegalArgumentException("Maximum path length must be greater than 1.");
  }

  boolean isEnabled() { return enabled; }

  void setEnabled(boolean value) { enabled = value; }

  /**
   * Sets value on every out- and in-edge of each allowed node whose other end is allowed; an edge
   * between two listed nodes is written more than once with the same value.
   */
  protected void assignEdgeValues(final NodeStack nodes,final EdgeMap edgeWeights,double value)
  {
    for (NodeCursor upNodes = nodes.cursor(); upNodes.ok(); upNodes.next())
    {
      final Node upNode=upNodes.node();
      if (!isAllowed(upNode))
        continue;

      for (Edge nextEdge=upNode.firstOutEdge();nextEdge!=null;nextEdge=nextEdge.nextOutEdge())
      {
        if(isAllowed(nextEdge.opposite(upNode)))
          edgeWeights.setDouble(nextEdge,value);
      }

      for (Edge nextEdge=upNode.firstInEdge();nextEdge!=null;nextEdge=nextEdge.nextInEdge())
      {
        if(isAllowed(nextEdge.opposite(upNode)))
          edgeWeights.setDouble(nextEdge,value);
      }
    }
  }
}
