/*
 * The group hierarchy of a GraphData, read from the node ids (PortAssignment.nodeId), parent ids
 * (PortAssignment.parentNodeId) and group flags (PortAssignment.group): each node's parent group
 * node and each group node's children. Nodes without a parent are top-level nodes.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

import java.util.HashMap;
import java.util.Map;

public class SpanningTree {
  private Map<Node, Node> parents = new HashMap<>();
  private Map<Node, NodeStack> children = new HashMap<>();
  private EdgeMap2 groupFlags;
  private NodeComparator graph;

  public SpanningTree(NodeComparator graph) {
    this.graph = graph;
    EdgeMap2 ids = graph.getDataProvider(PortAssignment.nodeId);
    EdgeMap2 parentIds = graph.getDataProvider(PortAssignment.parentNodeId);
    groupFlags = graph.getDataProvider(PortAssignment.group);
    Map<Object, Node> byId = new HashMap<>();
    if (ids != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object id = ids.getObject(nc.node());
        if (id != null) {
          byId.put(id, nc.node());
        }
      }
    }
    children.put(null, new NodeStack());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      Object parentId = parentIds == null ? null : parentIds.getObject(node);
      Node parent = parentId == null ? null : byId.get(parentId);
      parents.put(node, parent);
      NodeStack siblings = children.get(parent);
      if (siblings == null) {
        siblings = new NodeStack();
        children.put(parent, siblings);
      }
      siblings.add(node);
    }
  }

  /**
   * True if the graph carries grouping information (node ids and parent ids).
   */
  public static boolean isGrouped(NodeComparator graph) {
    return graph.getDataProvider(PortAssignment.nodeId) != null
        && graph.getDataProvider(PortAssignment.parentNodeId) != null;
  }

  /**
   * Returns the group node that contains the node, or null for a top-level node.
   */
  public Node getParent(Node node) {
    return parents.get(node);
  }

  /**
   * Returns the virtual root above the top-level nodes: null, the parent getParent reports for them.
   */
  public Node root() {
    return null;
  }

  /**
   * Returns the nodes inside the group at any depth (for null, all nodes), each group before the
   * nodes it contains.
   */
  public NodeStack getDescendants(Node group) {
    NodeStack result = new NodeStack();
    java.util.List<Node> order = new java.util.ArrayList<>();
    order.add(group);
    for (int i = 0; i < order.size(); i++) {
      for (NodeCursor nc = getChildren(order.get(i)).cursor(); nc.ok(); nc.next()) {
        result.add(nc.node());
        order.add(nc.node());
      }
    }
    return result;
  }

  /**
   * True if the edge joins a node and the group node that directly contains it.
   */
  public boolean isTreeEdge(Edge edge) {
    Node s = edge.source();
    Node t = edge.target();
    return (getParent(s) == t && t != null) || (getParent(t) == s && s != null);
  }

  /**
   * Returns the nodes directly inside the group node; for null, the top-level nodes.
   */
  public NodeStack getChildren(Node group) {
    NodeStack result = children.get(group);
    return result != null ? result : new NodeStack();
  }

  /**
   * True if the node is flagged as a group node or has children.
   */
  public boolean isGroupNode(Node node) {
    if (groupFlags != null && groupFlags.asBoolean(node)) {
      return true;
    }
    NodeStack c = children.get(node);
    return c != null && !c.isEmpty();
  }

  /**
   * Returns the nearest group node that contains both nodes, or null if only the top level does.
   */
  public Node commonGroup(Node a, Node b) {
    java.util.Set<Node> above = new java.util.HashSet<>();
    for (Node g = getParent(a); g != null; g = getParent(g)) {
      above.add(g);
    }
    Node g = getParent(b);
    while (g != null && !above.contains(g)) {
      g = getParent(g);
    }
    return g;
  }

  /**
   * If the node lies inside the group (at any depth), returns the child of the group that holds
   * it (the node itself when it is a direct child); otherwise null.
   */
  public Node getConnection(Node node, Node group) {
    for (Node n = node; n != null; n = getParent(n)) {
      if (getParent(n) == group && group != null) {
        return n;
      }
    }
    return null;
  }

  /**
   * Returns the edges that enter the group: target inside it at any depth, source outside (the
   * group node itself counts as outside). Empty for null.
   */
  public EdgeList getInEdges(Node group) {
    return crossingEdges(group, true);
  }

  /**
   * Returns the edges that leave the group: source inside it at any depth, target outside.
   */
  public EdgeList getOutEdges(Node group) {
    return crossingEdges(group, false);
  }

  /**
   * Returns the nodes outside the group that share an edge with a node inside it.
   */
  public NodeStack getOuterNeighbors(Node group) {
    java.util.Set<Node> result = new java.util.LinkedHashSet<>();
    for (EdgeCursor ec = getInEdges(group).cursor(); ec.ok(); ec.next()) {
      result.add(ec.edge().source());
    }
    for (EdgeCursor ec = getOutEdges(group).cursor(); ec.ok(); ec.next()) {
      result.add(ec.edge().target());
    }
    return new NodeStack(result.toArray(new Node[0]));
  }

  private EdgeList crossingEdges(Node group, boolean entering) {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean sourceInside = isInside(e.source(), group);
      boolean targetInside = isInside(e.target(), group);
      if (entering ? targetInside && !sourceInside : sourceInside && !targetInside) {
        result.add(e);
      }
    }
    return result;
  }

  private boolean isInside(Node node, Node group) {
    return group != null && node != group && getConnection(node, group) != null;
  }

  /**
   * Returns the graph the hierarchy was read from; edges between its nodes are created there.
   */
  public NodeComparator getEdgeFactory() {
    return graph;
  }

  /**
   * Releases the hierarchy; the instance must not be used afterwards.
   */
  public void dispose() {
    parents = null;
    children = null;
    groupFlags = null;
    graph = null;
  }
}
