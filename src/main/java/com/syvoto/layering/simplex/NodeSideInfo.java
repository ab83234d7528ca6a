/*
 * A group node as port group routing sees it: the node, the side data copied to the nodes created
 * for it, the lowest and highest layer its nodes use, and those nodes.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;

class NodeSideInfo {
  final Node node;
  final Object side;
  final IntValueHolder lowerBound = new Bound();
  final IntValueHolder upperBound = new Bound();
  final NodeStack nodes = new NodeStack();

  NodeSideInfo(Node node, Object side) {
    this.node = node;
    this.side = side;
  }

  void addNode(Node node) {
    nodes.add(node);
  }

  private static final class Bound implements IntValueHolder {
    private int value;

    @Override
    public int getValue() {
      return value;
    }

    @Override
    public void setValue(int value) {
      this.value = value;
    }
  }
}
