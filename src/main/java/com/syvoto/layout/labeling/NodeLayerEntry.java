/*
 * Mutable record tying a node to its index, layer and position.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;

class NodeLayerEntry {
  int layer;
  Node node;
  int index;

  int position;

  NodeLayerEntry(Node node, int index) {
    this.node = node;
    this.index = index;
  }
}
