/*
 * Orders the nodes of each layer to reduce edge crossings: alternating downward and upward sweeps
 * sort each layer by the barycenter of its neighbours' positions in the layer just swept, and the
 * order with the fewest crossings seen is kept. Nodes marked as fixed keep their relative order;
 * the others are merged in by barycenter. Family orderer wishes are applied after every sort. Runs on
 * a layering whose edges all lead from one layer to the next (long edges split).
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LayerSequencer implements StageLayouter {
  private static final int SWEEPS = 12;

  private EdgeMap2 fixedNodes;
  private List<FamilyOrderer> orderers = Collections.emptyList();

  /**
   * Nodes for which the map is true keep their relative order; null lets every node move.
   */
  void setFixedNodes(EdgeMap2 fixedNodes) {
    this.fixedNodes = fixedNodes;
  }

  void setOrderers(List<FamilyOrderer> orderers) {
    this.orderers = orderers;
  }

  @Override
  public void route(GraphData graph, LayoutContext layers, LayerContext layerContext) {
    final List<List<Node>> order = readOrder(layers);
    final Map<Node, Integer> position = new HashMap<Node, Integer>();
    for (List<Node> layer : order) {
      applyOrderers(graph, layer);
      storePositions(layer, position);
    }
    List<List<Node>> best = copy(order);
    int bestCrossings = countCrossings(order, position);
    for (int sweep = 0; sweep < SWEEPS && bestCrossings > 0; sweep++) {
      final boolean down = sweep % 2 == 0;
      for (int i = down ? 1 : order.size() - 2; down ? i < order.size() : i >= 0; i += down ? 1 : -1) {
        sortLayer(graph, order.get(i), position, down);
        storePositions(order.get(i), position);
      }
      final int crossings = countCrossings(order, position);
      if (crossings < bestCrossings) {
        bestCrossings = crossings;
        best = copy(order);
      }
    }
    for (int i = 0; i < best.size(); i++) {
      layers.getLayer(i).setEdgeSet(new CoordinateList(best.get(i)));
    }
  }

  private void sortLayer(GraphData graph, List<Node> layer, Map<Node, Integer> position, boolean down) {
    final Map<Node, Double> barycenter = new HashMap<Node, Double>();
    for (Node node : layer) {
      double sum = 0;
      int count = 0;
      for (EdgeCursor ec = down ? node.inEdges() : node.outEdges(); ec.ok(); ec.next()) {
        sum += position.get(ec.edge().opposite(node)).intValue();
        count++;
      }
      barycenter.put(node, Double.valueOf(count == 0 ? position.get(node).intValue() : sum / count));
    }
    final List<Node> fixed = new ArrayList<Node>();
    final List<Node> free = new ArrayList<Node>();
    for (Node node : layer) {
      (fixedNodes != null && fixedNodes.asBoolean(node) ? fixed : free).add(node);
    }
    Collections.sort(free, (a, b) -> Double.compare(barycenter.get(a).doubleValue(), barycenter.get(b).doubleValue()));
    layer.clear();
    int f = 0;
    for (Node node : free) {
      while (f < fixed.size() && barycenter.get(fixed.get(f)).doubleValue() <= barycenter.get(node).doubleValue()) {
        layer.add(fixed.get(f++));
      }
      layer.add(node);
    }
    layer.addAll(fixed.subList(f, fixed.size()));
    applyOrderers(graph, layer);
  }

  private void applyOrderers(GraphData graph, List<Node> layer) {
    for (FamilyOrderer orderer : orderers) {
      if (orderer.getGraph() == graph) {
        orderer.apply(layer);
      }
    }
  }

  /**
   * The number of pairs of edges between two neighbouring layers whose ends lie in opposite orders.
   */
  static int countCrossings(LayoutContext layers) {
    final List<List<Node>> order = readOrder(layers);
    final Map<Node, Integer> position = new HashMap<Node, Integer>();
    for (List<Node> layer : order) {
      storePositions(layer, position);
    }
    return countCrossings(order, position);
  }

  private static int countCrossings(List<List<Node>> order, Map<Node, Integer> position) {
    int crossings = 0;
    for (List<Node> layer : order) {
      final List<int[]> ends = new ArrayList<int[]>();
      for (Node node : layer) {
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          ends.add(new int[]{position.get(node).intValue(), position.get(ec.edge().target()).intValue()});
        }
      }
      for (int i = 0; i < ends.size(); i++) {
        for (int j = i + 1; j < ends.size(); j++) {
          if ((long) (ends.get(i)[0] - ends.get(j)[0]) * (ends.get(i)[1] - ends.get(j)[1]) < 0) {
            crossings++;
          }
        }
      }
    }
    return crossings;
  }

  static List<List<Node>> readOrder(LayoutContext layers) {
    final List<List<Node>> order = new ArrayList<List<Node>>();
    for (int i = 0; i < layers.getLayerCount(); i++) {
      final List<Node> layer = new ArrayList<Node>();
      for (NodeCursor nc = layers.getLayer(i).getKind().cursor(); nc.ok(); nc.next()) {
        layer.add(nc.node());
      }
      order.add(layer);
    }
    return order;
  }

  private static void storePositions(List<Node> layer, Map<Node, Integer> position) {
    for (int i = 0; i < layer.size(); i++) {
      position.put(layer.get(i), Integer.valueOf(i));
    }
  }

  private static List<List<Node>> copy(List<List<Node>> order) {
    final List<List<Node>> result = new ArrayList<List<Node>>();
    for (List<Node> layer : order) {
      result.add(new ArrayList<Node>(layer));
    }
    return result;
  }
}
