/*
 * Both center lookups use the GraphData of the first edge's target, and arguments that are not
 * Edge fail the cast.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.IntMath;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

class EdgeOrderComparator implements Comparator<Object>, IntMath.NaturalOrderTag {

  public EdgeOrderComparator() {
  }

  // orders edges by the center x of their target nodes
  @Override
  public int compare(Object o1, Object o2) {
    final Node source = ((Edge) o1).target();
    final Node target = ((Edge) o2).target();
    final GraphData graph = (GraphData) source.getGraph();

    // The difference is scaled by 100 and truncated: centers 10.0 and 10.004 give (int) -0.4,
    // which is 0, so gaps under 0.01 compare as equal.
    return (int) (100 * (graph.getCenterX(source) - graph.getCenterX(target)));
  }
}
