/*
 * Path strategy for the pieces between a bus row and a target node: each piece starts at the
 * entry's bus point and ends at the edge's target port; its two bends are cut off by diagonals
 * of up to the context's edge spacing.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.List;

class OctilinearCalculator extends OrthogonalCalculator {
  OctilinearCalculator(final List<?> entries, final NodeLayout layout, final RoutingContext context) {
    super(entries, layout, context);
  }

  /**
   * For example, spacing 10, x1 = 0, x2 = 50 and offset 100 give (0, 90), (10, 100), (40, 100)
   * and (50, 110).
   */
  @Override
  public List<Object> createBends(final double x1, final double x2, final double offset) {
    final double cut = Math.min(context.getEdgeSpacing(), 0.5 * Math.abs(x2 - x1));
    final double dir = x2 >= x1 ? 1 : -1;
    final List<Object> bends = new ArrayList<Object>();
    bends.add(new Point(x1, offset - cut));
    bends.add(new Point(x1 + dir * cut, offset));
    bends.add(new Point(x2 - dir * cut, offset));
    bends.add(new Point(x2, offset + cut));
    return bends;
  }

  @Override
  public Point getStartPoint(final GraphData graph, final NodeLayout.EdgeEntry entry) {
    return new Point(entry.getCoordinate(), entry.getOffset());
  }

  @Override
  public Point getEndPoint(final GraphData graph, final NodeLayout.EdgeEntry entry) {
    return graph.getTargetPosition(entry.getEdge());
  }

  @Override
  public Node getTargetNode(final Edge edge) {
    return edge.target();
  }
}
