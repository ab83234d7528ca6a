/*
 * Routes the edge ends at one node: place puts each end on the node border straight above or
 * below its bus coordinate (kept edgeSpacing / 2 inside the corners), writes it to the graph and
 * records both ends of the edge as RoutingFlags.LabelBounds so a later label placement keeps
 * them; the node's port count goes to the port data. resolveOverlaps and alignToGrid grow a
 * layout around the node.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.NodeInsets;

import java.util.List;

class PortRouter {
  private final Node node;

  private final GraphData graph;

  private final DataMap portData;

  private final EdgeMap labelBounds;

  PortRouter(final Node node, final GraphData graph, final DataMap portData, final EdgeMap labelBounds) {
    this.node = node;
    this.graph = graph;
    this.portData = portData;
    this.labelBounds = labelBounds;
  }

  /**
   * Grows the layout so that it holds the node together with the node's insets.
   */
  public void resolveOverlaps(final NodeLayout layout) {
    final NodeInsets insets = NodeInsets.getInsets(graph, node);
    final double x = graph.getX(node) - insets.left;
    final double y = graph.getY(node) - insets.top;
    final double maxX = graph.getX(node) + graph.getWidth(node) + insets.right;
    final double maxY = graph.getY(node) + graph.getHeight(node) + insets.bottom;
    grow(layout, x, y, maxX, maxY);
  }

  /**
   * Grows the layout outward to whole coordinates.
   */
  public void alignToGrid(final NodeLayout layout) {
    grow(layout, Math.floor(layout.getX()), Math.floor(layout.getY()), Math.ceil(layout.getMaxX()), Math.ceil(layout.getMaxY()));
  }

  /**
   * Places the ends of the in-edge entries on the top side and of the out-edge entries on the
   * bottom side; either list may be null.
   */
  public void place(final NodeLayout layout, final RoutingContext context, final List<?> inEntries, final List<?> outEntries) {
    final double half = 0.5 * graph.getWidth(node);
    final double margin = Math.min(half, 0.5 * context.getEdgeSpacing());
    final double centerX = graph.getCenterX(node);
    final double halfHeight = 0.5 * graph.getHeight(node);
    int ports = 0;
    if (inEntries != null) {
      for (final Object o : inEntries) {
        final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) o;
        final double dx = Math.max(-half + margin, Math.min(half - margin, entry.getCoordinate() - centerX));
        graph.setTargetPoint(entry.getEdge(), new Point(dx, -halfHeight));
        record(entry.getEdge());
        ports++;
      }
    }
    if (outEntries != null) {
      for (final Object o : outEntries) {
        final NodeLayout.EdgeEntry entry = (NodeLayout.EdgeEntry) o;
        final double dx = Math.max(-half + margin, Math.min(half - margin, entry.getCoordinate() - centerX));
        graph.setSourcePoint(entry.getEdge(), new Point(dx, halfHeight));
        record(entry.getEdge());
        ports++;
      }
    }
    portData.setInt(node, ports);
  }

  private void record(final Edge edge) {
    labelBounds.set(edge, new RoutingFlags.LabelBounds(graph.getSourcePoint(edge), graph.getTargetPoint(edge)));
  }

  private static void grow(final NodeLayout layout, final double x, final double y, final double maxX, final double maxY) {
    final double minX = Math.min(x, layout.getX());
    final double minY = Math.min(y, layout.getY());
    layout.setBounds(minX, minY, Math.max(maxX, layout.getMaxX()) - minX, Math.max(maxY, layout.getMaxY()) - minY);
  }
}
