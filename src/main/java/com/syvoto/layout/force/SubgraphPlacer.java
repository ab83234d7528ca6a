/*
 * Post-processes a graph that the downstream stage has already placed. It acts only when the graph
 * is not a tree and a subset map is present. Marked nodes that belong to the spanning tree become
 * containers. Every other node is mapped to its nearest marked ancestor, or to the root, and the
 * route builder uses that mapping to show one container's nodes at a time. For each container,
 * obstacle avoidance runs inside its bounds shrunk by its insets. When an excluded-key map
 * exists, non-excluded nodes are buffered around that call.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.ObstacleAvoider;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.RouteBuilder;

import java.util.HashSet;

/**
 * Runs the downstream stage first. Afterwards, if the graph is not a tree
 * and a subset of nodes is marked, every marked node of the spanning tree
 * is used as an area, reduced by its insets, in which obstacle avoidance
 * is performed. All other nodes are assigned to their nearest marked
 * ancestor in the spanning tree.
 */
class SubgraphPlacer extends LayoutStage {
  public SubgraphPlacer(LayoutHost host) {
    super(host);
  }

  public SubgraphPlacer() {
    super((LayoutHost) null);
  }

  @Override
  public void visitGraph(GraphData graph) {
    // call downstream first
    if (getNext() != null) {
      getNext().visitGraph(graph);
    }

    EdgeMap2 subgraphInsets = graph.getDataProvider(PortAssignment.groupNodeInsets);
    EdgeMap2 subsetMap = graph.getDataProvider(EdgeKeys.SUBSET);

    // Without grouping data, or when no subset map is registered, nothing happens and the downstream result is
    // left as it is.
    if (!SpanningTree.isGrouped(graph) && subsetMap != null) {
      // default insets if no insets are given for a node
      Insets subgraphInsets2 = Insets.fromEdges(5.0d, 5.0d, 5.0d, 5.0d);
      SpanningTree st = new SpanningTree(graph);
      DataMap result = graph.createNodeMap();
      // The visited set keeps a marked node from being pushed twice onto pastNodes, so each
      // container gets exactly one avoidance pass.
      HashSet visited = new HashSet<>();
      NodeStack pastNodes = new NodeStack();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node currentNode = nc.node();
        if (st.isGroupNode(currentNode) && subsetMap.asBoolean(currentNode)) {
          if (visited.add(currentNode)) {
            pastNodes.add(currentNode);
          }
        } else {
          // find the nearest marked ancestor, or the root
          Node ancestor = st.getParent(currentNode);
          // The walk stops at the root even when the root is unmarked, so every non-container node
          // is assigned some ancestor in result.
          while (ancestor != st.root() && !subsetMap.asBoolean(ancestor)) {
            ancestor = st.getParent(ancestor);
          }
          result.set(currentNode, ancestor);
        }
      }
      RouteBuilder paths = new RouteBuilder(graph, result);
      for (NodeCursor nc1 = pastNodes.cursor(); nc1.ok(); nc1.next()) {
        Node currentNode2 = nc1.node();
        paths.add((Object) currentNode2);
        Insets ins = subgraphInsets2;
        if (subgraphInsets != null) {
          Insets spIns = (Insets) subgraphInsets.getObject(currentNode2);
          if (spIns != null) {
            ins = spIns;
          }
        }
        // the node's bounds reduced by its insets
        double ox = graph.getX(currentNode2) + ins.left;
        double oy = graph.getY(currentNode2) + ins.top;
        // Example: a node 100 wide with left and right insets of 5 gives an area 90 wide that
        // starts 5 units in from its left edge.
        double w = graph.getWidth(currentNode2) - ins.left - ins.right;
        double h = graph.getHeight(currentNode2) - ins.top - ins.bottom;

        ElementBuffer avoid = new ElementBuffer(graph);
        EdgeMap2 keys = graph.getDataProvider(PortConstraint.EXCLUDED_KEY);
        if (keys != null) {
          for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
            Node avoidNode = nc2.node();
            if (!keys.asBoolean(avoidNode)) {
              avoid.add(avoidNode);
            }
          }
        }
        ObstacleAvoider.avoid(graph, ox, oy, w, h);
        if (keys != null) {
          avoid.flush();
        }
      }
      // finish runs once, after all containers have been processed, and shows the hidden nodes
      // again; dispose then releases the spanning tree.
      paths.finish();
      graph.disposeNodeMap(result);
      st.dispose();
    }
  }
}
