/*
 * Wraps another EdgeRouter and enlarges the layout it returns for the labeled node: first by label
 * insets, then through EdgeGroupLayouter.adjustBounds, then by NodeMargins. The final size and
 * location are written back to the graph.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.NodeInsets;
import com.syvoto.layout.core.PortAssignment;

/**
 * {@link EdgeRouter} that wraps another one and enlarges the computed layout of a node by its insets and margins.
 */
class LabelPlacer implements EdgeRouter {
  private final EdgeRouter delegate;

  private final Node labeledNode;

  public LabelPlacer(final EdgeRouter delegate, final Node labeledNode) {
    this.delegate = delegate;
    this.labeledNode = labeledNode;
  }

  /**
   * The node argument goes only to the delegate, and resizing always applies to labeledNode. For
   * example, with the default 15 insets, a layout spanning x 10–50 and y 20–60 grows to span -5–65
   * by 5–75, so it is 70 by 70. Margins are then added on each side, and the location is shifted
   * back by the layout's offset.
   */
  @Override
  public NodeLayout computeRoute(final Node node, final RoutingContext context) {
    final NodeLayout layout = delegate.computeRoute(node, context);
    final GraphData graphData = context.getGraph();
    final NodeInsets margins = NodeInsets.getInsets(graphData, labeledNode);
    final Insets insets = getLabelInsets(graphData, labeledNode);
    double minX = layout.getX() - insets.left;
    double maxX = layout.getMaxX() + insets.right;
    double minY = layout.getY() - insets.top;
    double maxY = layout.getMaxY() + insets.bottom;
    final Rectangle bounds = EdgeGroupLayouter.adjustBounds(graphData, labeledNode, minX, minY, maxX - minX, maxY - minY);
    bounds.setFrame(bounds.getX() - margins.left, bounds.getY() - margins.top, bounds.getWidth() + margins.left + margins.right, bounds.getHeight() + margins.top + margins.bottom);
    layout.setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    graphData.setSize(labeledNode, bounds.getWidth(), bounds.getHeight());
    graphData.setLocation(labeledNode, bounds.getX() - layout.getOffsetX(), bounds.getY() - layout.getOffsetY());
    return layout;
  }

  private static Insets getLabelInsets(final GraphData graphData, final Node node) {
    final EdgeMap2 em = graphData.getDataProvider(PortAssignment.groupNodeInsets);
    return em == null || em.getObject(node) == null ? DEFAULT_INSETS : (Insets) em.getObject(node);
  }

  /**
   * Applied when the graph has no groupNodeInsets provider or that provider has no entry for the
   * node.
   */
  private static final Insets DEFAULT_INSETS = Insets.fromEdges(15, 15, 15, 15);

}
