/*
 * Order of the child partitions around their parent partition in the circular layout: by the
 * size of their subtrees, largest first (the default), or by the angle at which
 * each child is attached to the parent's circle, so that children lie next to the nodes they are
 * linked to.
 */
package com.syvoto.A.C;

public class ChildOrder {
  private boolean sizeOrder = true;

  public void setSizeOrder(boolean sizeOrder) {
    this.sizeOrder = sizeOrder;
  }

  public boolean isSizeOrder() {
    return sizeOrder;
  }
}
