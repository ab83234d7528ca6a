/*
 * Turns the collected route points into a fresh list of inner points, dropping both endpoints, and
 * post-processes that list.
 */
package com.syvoto.routing;

import com.syvoto.geom.CoordinateList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a path from the inner points of the collected route.
 */
class SimplifiedPathBuilder extends PathBuilder
{
  @Override
  public List<Object> buildPath( List<Object> items, RouteBuffer[] routes ) {
    // Fewer than three items cannot yield an inner point, so the result is empty before any points
    // are collected.
    if ( items.size() < 3 ) {
      // no bends.
      return Collections.emptyList( );
    }

    CoordinateList points = super.collectPoints( items, routes );
    if ( points.size() < 3 ) {
      // no inner points.
      return Collections.emptyList( );
    }

    // copy all points except the first and the last one.
    CoordinateList temp = new CoordinateList( );
    Iterator ci = points.iterator( );
    // Skips the first point; the loop then runs size - 2 times, so the last point is never read.
    ci.next( );
    for ( int i = 0; i < points.size( ) - 2; i++ ) {
      PolarGeometry.PolarPoint point = (PolarGeometry.PolarPoint)ci.next( );
      // Each inner point is rebuilt from its radius and angle rather than added as the collected
      // object.
      temp.add( PolarGeometry.PolarPoint.create( point.radius, point.angle ) );
    }
    postProcess( temp );
    
    return temp;
  }
}
