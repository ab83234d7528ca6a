/*
 * Stand-in for the Cytoscape API (presentation module): one handle of an edge bend. The stand-in
 * holds the absolute point it was made at.
 */
package org.cytoscape.view.presentation.property.values;

import java.awt.geom.Point2D;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

public final class Handle
{
  private final Point2D point;

  Handle( double x, double y )
  {
    this.point = new Point2D.Double( x, y );
  }

  public Point2D calculateHandleLocation( CyNetworkView networkView, View<CyEdge> edgeView )
  {
    return ( Point2D ) point.clone();
  }
}
