/*
 * Path chain link for one node; EdgeGroupLayouter (K) wraps a chain in one G per node grouped
 * under a common ancestor.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;

class G extends B {
  private final Node node;

  G(final B inner, final Node node) {
    super(inner);
    this.node = node;
  }

  public Node getNode() {
    return node;
  }
}
