/*
 * Assigns integer ranks (layers) to the nodes of a graph between a source and a target node,
 * honouring minimum lengths and weights of the edges; returns the number of ranks.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.ArrayList;

interface RankStrategy {
  int assignRanks(NodeComparator graph, Node source, Node target, EdgeMap minlen, EdgeMap weight,
      int bonus, ArrayList bundles, ArrayList cBundles, EdgeMap minlenScaleDown, EdgeMap weightScaleDown);
}
