/*
 * The bend points of one laid-out edge together with what the host needs to turn them into its
 * bend value: toBend makes one handle per point, in order from source to target.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.List;

import com.syvoto.geom.Point;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;

class EdgeBend
{
  private final List<Point> points;
  private final CyNetworkView networkView;
  private final View<CyEdge> edgeView;
  private final BendFactory bendFactory;
  private final HandleFactory handleFactory;

  EdgeBend( final List<Point> points, final CyNetworkView networkView, final View<CyEdge> edgeView,
      final BendFactory bendFactory, final HandleFactory handleFactory )
  {
    this.points = points;
    this.networkView = networkView;
    this.edgeView = edgeView;
    this.bendFactory = bendFactory;
    this.handleFactory = handleFactory;
  }

  Bend toBend()
  {
    final Bend bend = bendFactory.createBend();
    for ( int i = 0; i < points.size(); i++ )
    {
      final Point p = points.get( i );
      bend.insertHandleAt( i, handleFactory.createHandle( networkView, edgeView, p.getX(), p.getY() ) );
    }
    return bend;
  }
}
