/*
 * Path chain link for one node; EdgeGroupLayouter wraps a chain in one NodeLink per node grouped
 * under a common ancestor.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;

class NodeLink extends PathLink {
  private final Node node;

  NodeLink(final PathLink inner, final Node node) {
    super(inner);
    this.node = node;
  }

  public Node getNode() {
    return node;
  }
}
