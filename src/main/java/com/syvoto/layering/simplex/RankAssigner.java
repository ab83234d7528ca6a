/*
 * Assigns a rank (layer index) to every node so that edges point to higher ranks; edges that had
 * to be reversed for that are reported. Returns the highest rank used.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.GraphData;

interface RankAssigner {
  int assignRanks(GraphData graph, DataMap ranks, EdgeList reversedEdges);
}
