/*
 * Settings of the partition arrangement of the circular layout: the order of the child
 * partitions and the share of the full turn around a partition over which its children are
 * spread (in (0, 1], default 0.8); the rest of the turn stays free around the edge to the
 * partition's own parent.
 */
package com.syvoto.A.C;

public class PartitionArrangement {
  private ChildOrder childOrder = new ChildOrder();
  private double turnShare = 0.8;

  public void setChildOrder(ChildOrder childOrder) {
    if (childOrder == null) {
      throw new IllegalArgumentException("No child order");
    }
    this.childOrder = childOrder;
  }

  public void setTurnShare(double turnShare) {
    if (turnShare <= 0 || turnShare > 1) {
      throw new IllegalArgumentException("Turn share out of (0, 1]: " + turnShare);
    }
    this.turnShare = turnShare;
  }

  public ChildOrder getChildOrder() {
    return childOrder;
  }

  public double getTurnShare() {
    return turnShare;
  }
}
