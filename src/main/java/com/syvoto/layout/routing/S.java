/*
 * The group of nodes that SegmentCollector places (a label and its parts), given by getNodes().
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.NodeStack;

class S {
  private final NodeStack nodes;

  S(NodeStack nodes) {
    this.nodes = nodes;
  }

  NodeStack getNodes() {
    return nodes;
  }
}
