/*
 * The side infos of the group nodes of a layering, by node. prepare forgets the layer bounds and
 * restore recomputes them from the layers that now hold each group's nodes.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;

import java.util.HashMap;
import java.util.Map;

class PortRouteMap {
  private final Map<Node, NodeSideInfo> infos = new HashMap<Node, NodeSideInfo>();

  void put(Node node, NodeSideInfo info) {
    infos.put(node, info);
  }

  NodeSideInfo get(Node node) {
    return infos.get(node);
  }

  void prepare(LayoutContext layers) {
    for (NodeSideInfo info : infos.values()) {
      info.lowerBound.setValue(Integer.MAX_VALUE);
      info.upperBound.setValue(-1);
    }
  }

  void restore(LayoutContext layers) {
    final Map<Node, NodeSideInfo> owners = new HashMap<Node, NodeSideInfo>();
    for (NodeSideInfo info : infos.values()) {
      for (NodeCursor nc = info.nodes.cursor(); nc.ok(); nc.next()) {
        owners.put(nc.node(), info);
      }
    }
    for (int i = 0; i < layers.getLayerCount(); i++) {
      for (NodeCursor nc = layers.getLayer(i).getKind().cursor(); nc.ok(); nc.next()) {
        final NodeSideInfo info = owners.get(nc.node());
        if (info != null) {
          info.lowerBound.setValue(Math.min(info.lowerBound.getValue(), i));
          info.upperBound.setValue(Math.max(info.upperBound.getValue(), i));
        }
      }
    }
  }
}
