/*
 * Base of the path builders: collectPoints strings the placements of a path's items together with
 * the bends their route buffers hold, and postProcess drops points that repeat their predecessor.
 */
package com.syvoto.routing;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the point list of a path from its items and route buffers.
 */
abstract class PathBuilder implements RouteAlgorithm
{
  /** Two points closer than this in radius and angle count as one. */
  private static final double EPSILON = 1.0e-6;

  /**
   * Collects the points of a path. Each item that is a polar point is added in order; after the
   * item at position i come the points of the route buffer whose index is i, from its first to
   * its last cell.
   * @param items The placements along the path, from the source to the target.
   * @param routes The route buffers holding the bends between consecutive items; may be null.
   * @return The collected points.
   */
  protected CoordinateList collectPoints( List<Object> items, RouteBuffer[] routes ) {
    CoordinateList points = new CoordinateList();
    int i = 0;
    for ( Iterator<Object> it = items.iterator(); it.hasNext(); i++ ) {
      Object item = it.next();
      if ( item instanceof PolarGeometry.PolarPoint ) {
        points.add( item );
      }
      if ( routes == null ) {
        continue;
      }
      for ( int j = 0; j < routes.length; j++ ) {
        RouteBuffer route = routes[j];
        if ( route == null || route.getIndex() != i ) {
          continue;
        }
        Bounds last = route.getTargetPoints();
        for ( Bounds cell = route.getSourcePoints(); cell != null; cell = cell.next() ) {
          points.add( cell.value() );
          if ( cell == last ) {
            break;
          }
        }
      }
    }
    return points;
  }

  /**
   * Removes each point whose radius and angle equal those of the point before it.
   * @param points The polar points of a path.
   */
  protected void postProcess( CoordinateList points ) {
    PolarGeometry.PolarPoint previous = null;
    for ( Bounds cell = points.firstCell(); cell != null; ) {
      Bounds next = cell.next();
      PolarGeometry.PolarPoint p = (PolarGeometry.PolarPoint)cell.value();
      if ( previous != null
           && Math.abs( p.radius - previous.radius ) < EPSILON
           && Math.abs( p.angle - previous.angle ) < EPSILON ) {
        points.removeCell( cell );
      } else {
        previous = p;
      }
      cell = next;
    }
  }
}

