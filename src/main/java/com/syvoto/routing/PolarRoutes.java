/*
 * The public entry to the polar routing parts: the inner points of one edge between two polar
 * placements, per routing style. ARC puts CurvedRouter's bends in a route buffer after the edge
 * item; POLYLINE adds none. SimplifiedPathBuilder strings the path together and drops both ends.
 * The end nearer the centre leaves along its circle, the outer end is reached radially, and two
 * ends on one circle are joined along it.
 */
package com.syvoto.routing;

import java.util.Arrays;
import java.util.List;

import com.syvoto.geom.CoordinateList;

/**
 * Routes edges between polar placements.
 */
public final class PolarRoutes
{
  private PolarRoutes() {
  }

  /**
   * Returns the bends of an edge from source to target as polar points, in path order.
   */
  public static List<Object> route( PolarGeometry.PolarPoint source, PolarGeometry.PolarPoint target,
                                    Object edge, RoutingStyle style ) {
    RouteBuffer[] routes = null;
    if ( style == RoutingStyle.ARC ) {
      CoordinateList bends = new CoordinateList();
      new CurvedRouter().route( bends, source, target,
                                source.radius <= target.radius, source.radius >= target.radius );
      routes = new RouteBuffer[] { new RouteBuffer( 1 ) };
      for ( Object bend : bends ) {
        PolarGeometry.PolarPoint p = (PolarGeometry.PolarPoint)bend;
        routes[0].addPoint( new RoutePoint( p.radius, p.angle ) );
      }
    }
    return new SimplifiedPathBuilder().buildPath( Arrays.asList( source, edge, target ), routes );
  }
}
