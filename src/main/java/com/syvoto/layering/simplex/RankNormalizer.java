/*
 * Turns raw ranks, which may start anywhere and have gaps, into consecutive layer indices from 0
 * that keep their order, and returns the highest index (-1 for an empty graph).
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

import java.util.TreeSet;

class RankNormalizer {
  RankNormalizer() {
  }

  int normalize(NodeComparator graph, EdgeMap2 rawRanks, DataMap ranks) {
    final TreeSet<Integer> used = new TreeSet<Integer>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      used.add(Integer.valueOf(rawRanks.asInt(nc.node())));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final int raw = rawRanks.asInt(nc.node());
      ranks.setInt(nc.node(), used.headSet(Integer.valueOf(raw)).size());
    }
    return used.size() - 1;
  }
}
