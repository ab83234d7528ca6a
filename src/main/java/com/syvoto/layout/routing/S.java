/*
 * The group of nodes that SegmentCollector places (a label and its parts): E() gives its nodes.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.NodeStack;

class S {
  private final NodeStack nodes;

  S(NodeStack nodes) {
    this.nodes = nodes;
  }

  NodeStack E() {
    return nodes;
  }
}
