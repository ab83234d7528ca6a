/*
 * Computes a rank-based path length for bundled edges. Each bundle's first edge is keyed in an
 * edge map to the bundle's index, and its other edges are held in a buffer. The length computation
 * then runs with an evaluator that ranks the source at +bonus and the target at -bonus. The buffer
 * is flushed afterwards, and the computed value is returned.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataProvider;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.PathCalculations;
import com.syvoto.geom.Edge;
import java.util.ArrayList;

class RankAssigner implements RankStrategy {
  @Override
  public int assignRanks(NodeComparator nodeComparator, Node source, Node target, EdgeMap minlen, EdgeMap weight,
                         int bonus, ArrayList bundles, ArrayList cBundles,
                         EdgeMap minlenScaleDown, EdgeMap weightScaleDown) {
    ElementBuffer eb = new ElementBuffer(nodeComparator);
    EdgeMap emap = LabelMapFactory.newEdgeMap();
    for (int i = 0; i < bundles.size(); ++i) {
      // Every element of bundles must be an EdgeBundle, and each edge array must hold at least one
      // edge; otherwise the cast or eA[0] fails.
      EdgeBundle bundle = (EdgeBundle) bundles.get(i);
      Edge[] eA = bundle.getEdgeArray();
      // the first edge represents the bundle, the remaining ones are buffered
      emap.put(eA[0], bundle.getIndex());
      for(int j = 1;j < eA.length; ++j)
      {
        Edge e = eA[j];
        eb.add(e);
      }
    }
    
    // Only the representative edges are keyed in emap, and a fresh evaluator is built on each call
    // from source, bonus and target.
    int res = PathCalculations.computeLengthRestoring(nodeComparator, emap, minlen,
                                                      new RankEvaluator(source, bonus, target),
                                                      weight, LabelMapFactory.newNodeMap());

    // Flushing comes only after the computation has returned, so the buffered edges stay in the
    // buffer while it runs.
    eb.flush();
    return res;
  }

  private final static class RankEvaluator extends DataProvider
  {
    private final Node source;
    private final int bonus;
    private final Node target;

    public RankEvaluator(final Node source, final int bonus, final Node target) {
      this.source = source;
      this.bonus = bonus;
      this.target = target;
    }

    @Override
    public int asInt(final Object node) {
      // Source is tested first, so a node equal to both source and target gets +bonus; with bonus
      // 5 the source yields 5, the target -5 and any other node 0.
      if(source.equals(node))
        return bonus;
      else if(target.equals(node))
        return -bonus;
      else
        return 0;
    }
  }
}
