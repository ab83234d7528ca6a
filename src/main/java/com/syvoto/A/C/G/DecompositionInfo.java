/*
 * Entry that Decomposer stores for each node of a decomposition graph: the node's type (0 for a
 * node standing for an edge of the input graph, 1 for a node standing for a removed node between
 * two others, 2 for a node joining both for a pair that was already linked) and the ordered pair
 * of input nodes it stands for.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;

final class DecompositionInfo {
  private final byte type;

  private final Node first;

  private final Node second;

  DecompositionInfo(final byte type, final Node first, final Node second) {
    this.type = type;
    this.first = first;
    this.second = second;
  }

  public byte getType() {
    return type;
  }

  public Node getFirst() {
    return first;
  }

  public Node getSecond() {
    return second;
  }
}
