/*
 * A flow-network arc between two flow nodes of a flow context, with its cost; not a geometric
 * bend.
 */
package com.syvoto.layout.labeling;

class Bend {
  private final FlowNode source;
  private final FlowNode target;
  private final double cost;

  Bend(FlowNode source, FlowNode target, double cost) {
    this.source = source;
    this.target = target;
    this.cost = cost;
  }

  public FlowNode getSource() {
    return source;
  }

  public FlowNode getTarget() {
    return target;
  }

  public double getCost() {
    return cost;
  }
}
