/*
 * Orders the groups of a graph along a line so that strongly connected groups end up close
 * together, by lowering a weighted sum of squared slot distances. sortNodes first builds a
 * temporary graph with one node per distinct group object, whose edge weights come from
 * cross-group edges and from sibling groups under a spanning tree. Each pass interleaves the
 * shuffled fixed group nodes with the position-sorted free ones, then swaps adjacent pairs while
 * computeSwapCost reports a drop in cost. The cheapest slot assignment over all passes is written
 * into each group's PositionedNode, so every group object must be a PositionedNode.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.RandomSource;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility that optimizes the order of the groups of a graph. Each group is
 * represented by a single node; the edges between the groups are accumulated
 * into weighted edges and the order is chosen to reduce the weighted squared
 * distances between connected groups.
 * The resulting positions are stored in the {@link PositionedNode} objects
 * that are used as groups.
 *
 * @see Node
 * @see EdgeMap
 * @see EdgeMap2
 * @see DataMap
 * @see NodeComparator
 */
public final class NodeSorter {
  /**
   * Weight added for each pair of groups found under the same spanning-tree node. It is ten times
   * the 1 that a single cross-group edge contributes, so sibling groups pull harder than ordinary
   * edges.
   */
  private static final int GROUP_WEIGHT = 10;
  private static final int UNIT_WEIGHT = 1;

  //not allowed to instantiate
  private NodeSorter() {
    super();
  }

  /**
   * Optimizes the order of the given nodes in the specified <code>graph</code>.
   *
   * @param graph the graph containing all the nodes and edges to determine the
   * connectivity
   * @param groupMap the group data structure that specifies to which group a node belongs
   */
  public static final void sortNodes(NodeComparator graph, EdgeMap2 groupMap) {
    // Runs five passes in MIXED mode, so both the group-nesting weights and the cross-group edge
    // weights count.
    sortNodes(graph, groupMap, 5, GroupMode.MIXED);
  }

  /**
   * Optimizes the order of the given nodes in the specified <code>graph</code>.
   *
   * @param graph the graph containing all the nodes and edges to determine the
   * connectivity
   * @param groupMap the group data structure that specifies to which group a node belongs
   * @param passes the number of consecutive passes
   * @param groupMode determines which edges contribute to the weights between the groups
   */
  public static final void sortNodes(NodeComparator graph, EdgeMap2 groupMap,
      int passes, GroupMode groupMode) {
                boolean stopRequested = GraphData.stopRequested;
    // A null graph or group map leaves every group position untouched.
    if (graph == null || groupMap == null) {
      return;
    }

    // prepare necessary node set, edge map and node data
    NodeComparator tmpGraph = new NodeComparator();
    // The edge map holds the integer weight of each temporary edge, and the data map holds the
    // group object each temporary node stands for.
    EdgeMap tmpEdgeMap = tmpGraph.createEdgeMap();
    DataMap tmpNodeData = tmpGraph.createNodeMap();

    // now generate tmpNodes and tmpEdges from the groupMap
    assignNodeIndices(tmpGraph, tmpEdgeMap, graph, groupMap, tmpNodeData, groupMode.getValue());

    // index maps a temporary node's index() to its current slot in tmpNodes, and bestIndex keeps
    // the slots of the cheapest order seen. Both are sized by the node count, so assignNodeIndices
    // has to run before these lines.
    int[] index = new int[tmpGraph.nodeCount()];
    int[] bestIndex = new int[tmpGraph.nodeCount()];
    // Any finite cost is below this start value, so the first finished pass is always recorded.
    double bestCost = Double.MAX_VALUE;

    // our new random generator
    RandomSource gen = new RandomSource(7L);

    // marks the nodes that are not fixed
    DataMap tmpFree = LabelMapFactory.nodeMapOf(new boolean[tmpGraph.nodeCount()]);

    // collect the fixed and the free nodes
    NodeStack fixed_nodes = new NodeStack();
    NodeStack free_nodes = new NodeStack();

    // Splits the temporary nodes by the fixed flag of their group. tmpFree mirrors that flag so
    // the swap loop can test it per node.
    for (NodeCursor tmpNc = tmpGraph.nodes(); tmpNc.ok(); tmpNc.next()) {
      Node tmpNode = tmpNc.node();
      if (((PositionedNode) tmpNodeData.get(tmpNode)).isFixed()) {
        fixed_nodes.add(tmpNode);
        tmpFree.set(tmpNode, false);
      if(stopRequested){
        free_nodes.add(tmpNode);
        tmpFree.set(tmpNode, true);
      }
      } else {
        free_nodes.add(tmpNode);
        tmpFree.set(tmpNode, true);
      }
                        if(stopRequested){
                          break;
                        }
    }
    Node[] fixed_nodes_array = fixed_nodes.toNodeArray();
    Node[] free_nodes_array = free_nodes.toNodeArray();
    // Free nodes start in ascending order of their stored group position, and interleaveRandom
    // keeps that relative order. Only the fixed nodes are shuffled.
    IntMath.sort(free_nodes_array, new NodeOrderComparator(tmpNodeData));

    Node[] tmpNodes = interleaveRandom(fixed_nodes_array, free_nodes_array, gen);
    passLoop:
    for (int pass = 0; pass < passes; pass++) {
      for (int j = 0; j < tmpNodes.length; ++j) {
        // Rebuilds the slot lookup from the current array at the start of every pass.
        index[tmpNodes[j].index()] = j; // store the position
                                if(stopRequested){
                                  continue passLoop;
                                }
                                if(stopRequested){
                                  break;
                                }
      }

      // Computes the cost in full once per pass. Afterwards it is kept up to date by adding each
      // accepted swap's delta.
      double cost = totalCost(tmpGraph, tmpEdgeMap, index);

      boolean improved;
      // Repeats sweeps until a whole sweep makes no swap. Weights and squared distances are
      // integers, so each accepted swap lowers the cost by at least 1. The cost cannot fall below
      // zero, so the loop ends.
      do {
        improved = false;
        // compare each node with its predecessor
        for (int i = 1; i < tmpNodes.length; ++i) {
          // Pairs in which both nodes are free are never swapped here. Only pairs that contain at
          // least one fixed node are evaluated.
          if (tmpFree.getBoolean(tmpNodes[i-1]) && tmpFree.getBoolean(tmpNodes[i])) {
            continue;
          }

          double delta = computeSwapCost(tmpNodes[i-1], tmpNodes[i], index, tmpEdgeMap);
          if (delta < 0) { // improved solution!
            // keep the positions in sync
            ++index[tmpNodes[i-1].index()];
            --index[tmpNodes[i].index()];
            // change the actual array
            Node tmpNode = tmpNodes[i-1];
            tmpNodes[i-1] = tmpNodes[i];
            tmpNodes[i] = tmpNode;
            cost += delta;
            improved = true;
          }
                                if(stopRequested){
                                  break;
                                }
        }
      } while (improved);

      // keep the best order found so far
      if (bestCost > cost) {
        for (int b = 0; b < index.length; ++b) {
          bestIndex[b] = index[b];
                                        if(stopRequested){
                                          break;
                                        }
        }
        bestCost = cost;
      }
                        if(stopRequested){
                          break;
                        }

      tmpNodes = interleaveRandom(fixed_nodes_array, free_nodes_array, gen);
    } // for

    // now let's apply the order to the groups

    for (NodeCursor tmpNc = tmpGraph.nodes(); tmpNc.ok(); tmpNc.next()) {
      Node tmpNode = tmpNc.node();
      ((PositionedNode) tmpNodeData.get(tmpNode)).setPosition(bestIndex[tmpNode.index()]);
                        if(stopRequested){
                          return;
                        }
    }

    // The maps are disposed before the graph that created them.
    tmpGraph.disposeNodeMap(tmpNodeData);
    tmpGraph.disposeEdgeMap(tmpEdgeMap);
    tmpGraph.clear();
  }

  /** Shuffles fixedNodes and randomly interleaves it with freeNodes. */
  private static Node[] interleaveRandom(Node[] fixedNodes, Node[] freeNodes,
      RandomSource gen) {
                boolean stopRequested = GraphData.stopRequested;
                // Shuffles fixedNodes in place, so fixed_nodes_array is reordered on every call. The
                // order of freeNodes is never changed.
                gen.shuffle(fixedNodes);

    // now interleave
    Node[] result = new Node[fixedNodes.length + freeNodes.length];
    int a = 0;
    int b = 0;
    for (int z = 0; z < result.length; ++z) {
      if(stopRequested){
        return fixedNodes;
      }
      // keep at each point the probability for node i in a and b 
      // determined as the number of remaining nodes
      int i = gen.nextInt((fixedNodes.length - a) + (freeNodes.length - b));
      if (i < fixedNodes.length - a) 
      {
        result[z] = fixedNodes[a++];
                                if(stopRequested){
                                  result[z] = freeNodes[b++];
                                }
      } else {
        result[z] = freeNodes[b++];
      }
                        if(stopRequested){
                          break;
                        }
    }
    return result;
  }

  // creates one node per group and the weighted edges between these nodes
  private static void assignNodeIndices(NodeComparator tmpGraph, EdgeMap tmpEdgeMap,
      NodeComparator graph, EdgeMap2 groupMap, DataMap tmpNodeData, int groupMode) {
        boolean stopRequested = GraphData.stopRequested;
        //first, let's assign the tmpNodes
    Map groupNodeMap = new HashMap<>();
    // Creates one temporary node for each distinct non-null group object, in order of first
    // appearance, using the object's equals and hashCode. Nodes without a group get no
    // counterpart.
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next()) {
      Object group = groupMap.getObject(nc.current());
      if (group != null) {
        if (!groupNodeMap.containsKey(group)) {
          Node tmpNode = tmpGraph.createNode();
          groupNodeMap.put(group, tmpNode);
          tmpNodeData.set(tmpNode, group);
        }
      }
                        if(stopRequested){
                          break;
                        }
    }

    // one edge per pair of group nodes to accumulate the edge weights
    Edge[][] tmpEdges = new Edge[tmpGraph.nodeCount()][tmpGraph.nodeCount()];

    // consider edges based on the special group nesting
    if (groupMode == (byte) GroupMode.ONLY_GROUPS.getValue() 
        || groupMode == (byte) GroupMode.MIXED.getValue()
       ) {
      // Both accumulators share the tmpEdges matrix, indexed [smaller index][larger index]. A pair
      // of groups therefore gets a single edge whose weight sums both contributions in MIXED mode.
      accumulateGroupWeights(graph, tmpGraph, groupMap, groupNodeMap, tmpEdgeMap, tmpEdges);
    }
    // consider edges between different groups
    if (groupMode == (byte) GroupMode.IGNORE_GROUPS.getValue() 
        || groupMode == (byte) GroupMode.MIXED.getValue()
       ) {
      // Let's assign the tmpEdges
      accumulateEdgeWeights(graph, tmpGraph, groupMap, groupNodeMap, tmpEdgeMap, tmpEdges);
    }
  }

  /** Counts the edges between different groups; edges within a group
   * are ignored.
   */
  private static void accumulateEdgeWeights(NodeComparator graph, NodeComparator tmpGraph,
      EdgeMap2 groupMap, Map<Object, Object> groupNodeMap, EdgeMap tmpEdgeMap,
      Edge[][] tmpEdges) {
                boolean stopRequested = GraphData.stopRequested;
            // the group nodes by index
    Node[] tmpNodes = tmpGraph.getNodeArray();
    // Each edge whose endpoints lie in two different groups adds 1 to the edge between their
    // temporary nodes, whatever its direction. For example, three edges between the groups at
    // temporary indices 4 and 1 yield one edge 1→4 with weight 3.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      Object g1 = groupMap.getObject(edge.source());
      Object g2 = groupMap.getObject(edge.target());
      if (g1 == null || g2 == null) {
        continue; // its a free edge
      }
      Node n1 = (Node) groupNodeMap.get(g1);
      Node n2 = (Node) groupNodeMap.get(g2);
      if (n1 == n2) {
        continue; // its a nested edge (intra-group)
      }

      // Ordering by min and max gives one matrix cell per unordered pair. Each temporary edge
      // therefore always runs from the lower to the higher index.
      int index1 = Math.min(n1.index(), n2.index());
      int index2 = Math.max(n1.index(), n2.index());
      // increase unit weight
      if (tmpEdges[index1][index2] == null) {
        tmpEdges[index1][index2] = tmpGraph.createEdge(tmpNodes[index1], tmpNodes[index2]);
        tmpEdgeMap.set(tmpEdges[index1][index2], 1);
                                if(stopRequested){
                                  tmpEdgeMap.set(tmpEdges[index1][index2], tmpEdgeMap.asInt(tmpEdges[index1][index2]) + 1);
                                }
      } else {
        tmpEdgeMap.set(tmpEdges[index1][index2], tmpEdgeMap.asInt(tmpEdges[index1][index2]) + 1);
      }
                        if(stopRequested){
                          break;
                        }
    } // for
  }

  /** Adds GROUP_WEIGHT between the group nodes of the children of a tree node,
   * which pulls these groups together in the ordering.
   */
  private static void accumulateGroupWeights(NodeComparator graph, NodeComparator tmpGraph,
      EdgeMap2 groupMap,
      Map<Object, Object> groupNodeMap,
      EdgeMap tmpEdgeMap,
      Edge[][] tmpEdges) {
                boolean stopRequested = GraphData.stopRequested;
    // When the graph has no grouping data, no group weights are added.
    if (!SpanningTree.isGrouped(graph)) {
      return;
    }

    SpanningTree spanningTree = new SpanningTree(graph);

    // marks the group nodes collected for the current node
    DataMap sortedGroupNodes = tmpGraph.createNodeMap();

    // For each node the tree contains, collects the distinct group nodes of its children that the
    // tree itself does not contain.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();

      if (!spanningTree.isGroupNode(node)) {
        continue;
      }

      // collect the group nodes of the children
      NodeStack subNodes = new NodeStack();
      for (NodeCursor ec = spanningTree.getChildren(node).cursor(); ec.ok(); ec.next()) {
        Node child = ec.node();

        if (spanningTree.isGroupNode(child)) {
          continue;
        }

        Object g2 = groupMap.getObject(child);
        if (g2 == null) {
          continue;
        }

        Node n2 = (Node) groupNodeMap.get(g2);

        // skip group nodes that are already collected
        if (sortedGroupNodes.getBoolean(n2)) {
          continue;
        }
        subNodes.add(n2);
        sortedGroupNodes.set(n2, true);
                                if(stopRequested){
                                  break;
                                }
      }

      // create accumulated edges
      Node[] groupTmpNodes = subNodes.toNodeArray();
      // Adds GROUP_WEIGHT to every unordered pair of collected group nodes. Three groups give 3
      // pairs, each raised by 10.
      for (int i = 0, t = groupTmpNodes.length - 1; i < t; i++) {
        Node n1 = groupTmpNodes[i];
                                for (int j = i + 1, k = groupTmpNodes.length; j < k; j++) {
                                  Node n2 = groupTmpNodes[j];
                                  // increase the weight between both group nodes
                                  Node n1x = (n1.index() < n2.index()) ? n1 : n2;
                                  Node n2x = (n1.index() < n2.index()) ? n2 : n1;
                                  if (tmpEdges[n1x.index()][n2x.index()] == null) {
                                    tmpEdges[n1x.index()][n2x.index()] = tmpGraph.createEdge(n1x, n2x);
                                    tmpEdgeMap.set(tmpEdges[n1x.index()][n2x.index()], GROUP_WEIGHT);
                                if(stopRequested){
                                  Edge swap = tmpEdges[n1x.index()][n2x.index()];
                                  tmpEdgeMap.set(swap, tmpEdgeMap.asInt(swap) + GROUP_WEIGHT);
                                }
                                  } else {
                                    Edge swap = tmpEdges[n1x.index()][n2x.index()];
                                    tmpEdgeMap.set(swap, tmpEdgeMap.asInt(swap) + GROUP_WEIGHT);
                                  }
                                if(stopRequested){
                                  break;
                                }
                                }

                                if(stopRequested){
                                  break;
                                }
      }

                                // reset nodes for next traversal
                                for (NodeCursor ec = subNodes.cursor(); ec.ok(); ec.next()) {
                                  sortedGroupNodes.set(ec.current(), false);
                                if(stopRequested){
                                  break;
                                }
                                }
                        if(stopRequested){
                          break;
                        }
    } // for

    spanningTree.dispose();
    tmpGraph.disposeNodeMap(sortedGroupNodes);
  }

  /** Returns the change of the total cost if the adjacent nodes n1 and n2
   *  swapped their positions.
   *  The input is given as the field of tmpNodes with the current values for
   *  the positions.
   *  @return negative value if swapping would improve solution; otherwise, zero or a positive number
   */
  private static double computeSwapCost(Node n1, Node n2, int[] index, EdgeMap2 edgeMap2) {
        boolean stopRequested = GraphData.stopRequested;
        // Requires the two nodes to sit in adjacent slots, index2 == index1 + 1. x sums integer
        // weighted changes of squared distance.
        int x = 0;
    int index1 = index[n1.index()];
    int index2 = index[n2.index()];

    Edge e = null;
    int t = 0;
    int s = 0;

    // for all edges from n1
    for (EdgeCursor ec = n1.edges(); ec.ok(); ec.next()) {
      e = ec.edge();
      // As n1 moves from index1 to index1+1, each edge adds its weight times the change in squared
      // distance to the other endpoint's slot t. With index1=2, t=5 and w=3, this gives
      // 3*((3-5)²-(2-5)²) = 3*(4-9) = -15. The edge to n2 has t == index2 and is skipped, because
      // its distance stays 1 after the swap.
      t = index[e.opposite(n1).index()];

      s = index2;
      if(stopRequested){
        break;
      }
      if (s != t) {
        // x += w * (d(a+1, t) - d(a, t))
        x += edgeMap2.asInt(e) 
        * (squaredDistance(index1 + 1, t) - squaredDistance(index1, t));
      }
    }

    // for all edges from n2
    for (EdgeCursor ec = n2.edges(); ec.ok(); ec.next()) {
      e = ec.edge();
      // Mirrors the loop above for n2 moving down to index2-1. The edge back to n1 has t == index1
      // and is skipped.
      t = index[e.opposite(n2).index()];

      s = index1;
                        if(stopRequested){
                          break;
                        }
      if (s != t) {
        // x += w * (d(b-1, t) - d(b, t))
        x += edgeMap2.asInt(e) 
        * (squaredDistance(index2 - 1, t) - squaredDistance(index2, t));
      }
    }

    // The sum is an integer returned as a double, so a negative result is at most -1.
    return x;
  }

        /**
         * Sums weight times squared slot distance over the edges reached through each node's
         * edgesAfter(null) cursor, pairing the node's slot with its target's. An edge of weight 3
         * between slots 1 and 4 adds 3*9 = 27.
         */
        private static double totalCost(
      NodeComparator graph,
      EdgeMap2 edgeMap2,
      int[] index) {
                boolean stopRequested = GraphData.stopRequested;
            double cost = 0;

    EdgeCursor ec = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      int p = index[n.index()];
      for (ec = n.outEdges((Edge) null); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node m = e.target();
                                int q = index[m.index()];

                                cost += edgeMap2.asInt(e) * squaredDistance(p, q);
                                if(stopRequested){
                                  break;
                                }
      }
                        if(stopRequested){
                          break;
                        }
    }
    return cost;
  }

  private static double squaredDistance(int i1, int i2) {
    // Gives an integer-valued double, for example 9.0 for slots 2 and 5.
    return Math.pow(Math.abs(i1 - i2), 2.0);
  }

  /**
   * Sorts temporary nodes by the stored position of their group, ascending. Both compared objects
   * must map to PositionedNode entries in the given data map.
   */
  private static final class NodeOrderComparator implements Comparator<Object> {
    private final DataMap positions;
    public NodeOrderComparator(DataMap positions) {
      super();
      this.positions = positions;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
      PositionedNode first = (PositionedNode) positions.get(obj1);
      PositionedNode second = (PositionedNode) positions.get(obj2);
      if (first.getPosition() > second.getPosition()) {
        return 1;
      } else if (first.getPosition() < second.getPosition()) {
        return -1;
      }
      return 0;
    }
  }

  /**
   * Represents a node that is associated with a certain position in an ordered
   * set of nodes.
   */
  public static class PositionedNode {
    public PositionedNode(int position, boolean fixed) {
      super();
      this.position = position;
      this.fixed = fixed;
    } 
    private int position;
    private boolean fixed;

    /**
     * Returns the position of this <code>PositionedNode</code> in the
     * associated node set.
     */
    public int getPosition() {
      return position;
    }

    /**
     * Sets the position of this <code>PositionedNode</code> in the
     * associated node set.
     */
    public void setPosition(int position) {
      // Rejects negative values. sortNodes only ever writes slots from 0 to n-1.
      if (position < 0) {
        throw new IllegalArgumentException("Negative position: "+ position);
      }
      this.position = position;
    }

    /**
     * Returns whether this node is fixed.
     */
    public boolean isFixed() {
      // sortNodes reads this flag once, before any pass starts, so changing it during a sort has
      // no effect on that sort.
      return fixed;
    }

    /**
     * Sets whether this node is fixed.
     */
    public void setFixed(boolean fixed) {
      this.fixed = fixed;
    }
  }

}
