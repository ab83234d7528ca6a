/*
 * A node of a flow context: the graph node it stands for and the value (potential) the flow
 * computation gives it.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;

class FlowNode {
  private final Node node;
  private int value;

  FlowNode(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
