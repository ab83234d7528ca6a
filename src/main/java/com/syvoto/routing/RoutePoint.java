/*
 * A point a route buffer stores: a polar placement (radius, angle) that a route passes through.
 */
package com.syvoto.routing;

/**
 * A polar point on a route.
 */
class RoutePoint extends PolarGeometry.PolarPoint
{
  RoutePoint( double radius, double angle ) {
    super( radius, angle );
  }
}
