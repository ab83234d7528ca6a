/*
 * Group node data for port group routing: whether it is on, which nodes are group nodes, their
 * side info, whether an edge between two nodes may be routed through a group node, and the
 * prepare/release bracket around its use.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;

interface GroupContext {
  boolean isEnabled();

  void prepare();

  void release();

  boolean isGroupNode(Node node);

  NodeSideInfo sideInfo(Node node);

  boolean canRoute(Node inner, Node outer);
}
