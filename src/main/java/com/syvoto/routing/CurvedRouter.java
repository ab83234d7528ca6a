/*
 * Computes the intermediate bends of a curved edge in polar coordinates, using radius as x and
 * angle as y. route measures the radial and angular offsets between the placements. It picks a
 * bend count from the approximate route length and getSegmentLength, and takes a curvature either
 * derived from those offsets or from the curvature field. Each bend blends a straight line with a
 * quarter-ellipse, walking forward from the source and then back from the target. When both ends
 * share an orientation, the two halves meet in the middle.
 */
package com.syvoto.routing;

import com.syvoto.geom.CoordinateList;

/**
 * Creates curved polylines between two polar placements.
 */
class CurvedRouter extends Router
{
  /**
   * Gets the flag that determines whether the curvature is computed from the
   * placements instead of using the fixed curvature value.
   */
  boolean isCurved() {
    return curved;
  }
  /**
   * Sets the flag that determines whether the curvature is computed from the
   * placements instead of using the fixed curvature value.
   */
  void setCurved( boolean curved ) {
    this.curved = curved;
  }
  
  /**
   * Gets the curvature value used when the curvature is not computed from the
   * placements.
   */
  double getCurvature() {
    return this.curvature;
  }
  /**
   * Sets the curvature value used when the curvature is not computed from the
   * placements.
   */
  void setCurvature( double curvature ) {
    this.curvature = curvature;
  }
  
  CurvedRouter() {
  }
  
  /**
   * Turns off the computed curvature so the given value is used; the default constructor leaves
   * computed curvature on.
   */
  CurvedRouter( double curvature ) {
    super();
    this.curved = false;
    this.curvature = curvature;
  }
  
  /**
   * Adds the bends of a curved route between the source and the target
   * placement to the given list.
   * @param points The list that receives the bends.
   * @param sourcePlacement The source placement.
   * @param targetPlacement The target placement.
   * @param baseOrientation The orientation at the source.
   * @param targetOrientation The orientation at the target.
   */
  @Override
  protected void route( 
    CoordinateList points, 
    PolarGeometry.PolarPoint sourcePlacement, PolarGeometry.PolarPoint targetPlacement, 
    boolean baseOrientation, boolean targetOrientation )
  {
    boolean selfEdge = sourcePlacement.wrapsAround( targetPlacement );
    double dx = targetPlacement.radius - sourcePlacement.radius;
    double dy = PolarGeometry.PolarPoint.angleDifference( sourcePlacement.angle, targetPlacement.angle, selfEdge );

    // An angle difference below 1.0e-4 adds no bends, whatever the radial offset is.
    if ( Math.abs( dy ) < 1.0e-4 ) {
      // no need for bends...
      return;
    }

    // The bend count below approximates the route length as the radial offset plus the arc length
    // at the mean radius. Radius 100, dx 20, dy 0.5 and segment length 10 give floor(75 / 10) = 7;
    // the count is never below 1.
    double curvature;

    // aims for distance between two additional bends have to be in segmentLength range.
    int maxBends = Math.max( 1, (int)Math.floor( ( Math.abs( dx ) + Math.abs( dy ) * ( sourcePlacement.radius + dx / 2.0d ) ) / getSegmentLength() ) );

    int sourceBends;
    int targetBends;
    double dCurvature = 0;
    double startCurvature = 0;
    if ( baseOrientation == targetOrientation ) {
      // same orientation on both ends: the bends of both halves meet in the middle
      dCurvature = 2.0d / ( maxBends + 1 );
      // With 7 bends the step is 0.25, the source half gets 3 bends and the target half gets 4.
      sourceBends = maxBends / 2;
      targetBends = maxBends - sourceBends;
      // Halving makes each half of the route cover half of the offsets.
      dx /= 2;
      dy /= 2;
      if ( isCurved() ) {
        if ( dx == 0 ) {
          curvature = 1 - Math.min( 1.5d * Math.abs( dy ) / Math.PI, 1 );
        } else if ( dy == 0 ) {
          curvature = 1;
        } else {
          curvature = Math.min( 1, Math.abs( dx / ( ( sourcePlacement.radius + dx / 2.0d ) * dy ) * 0.125d * Math.PI / dy ) );
        }
      } else {
        // Fixed mode inverts the field: a stored curvature of 0 gives a straight line and 1 gives
        // a full quarter-ellipse.
        curvature = 1 - this.curvature;
      }
    } else {
      dCurvature = 1.0d / ( maxBends + 1 );
      // With different orientations every bend goes on one side. The walk runs from t = 1 downward
      // when baseOrientation holds and from 0 upward otherwise, over the full offsets.
      sourceBends = baseOrientation ? 0 : maxBends;
      targetBends = baseOrientation ? maxBends : 0;
      startCurvature = baseOrientation ? 1.0d : 0.0d;
      if ( isCurved() ) {
        // An angle difference of π/4 or more gives curvature 0, a full arc; smaller differences
        // approach 0.5.
        curvature = 0.5d - Math.min( 2.0d * Math.abs( dy ) / Math.PI, 0.5d );
      } else {
        curvature = 1 - this.curvature;
      }
    }

    int j;
    double t = startCurvature;
    double x;
    double y;
    for ( j = 0; j < sourceBends; j++ ) {
      t += dCurvature;
      double theta = t * Math.PI / 2.0d;
      // Curvature 1 makes both coordinates equal t, a straight interpolation; curvature 0 gives
      // sin and 1 - cos of the quarter angle.
      double cy1 = curvature * t + ( 1 - curvature ) * Math.sin( theta );
      double cx1 = 1 - ( curvature * ( 1 - t ) + ( 1 - curvature ) * Math.cos( theta ) );
      // The orientation decides which axis takes the faster-growing sine term near the source:
      // true moves mostly in angle, false mostly in radius.
      if ( baseOrientation ) {
        x = cx1;
        y = cy1;
      } else {
        x = cy1;
        y = cx1;
      }
      points.add( PolarGeometry.PolarPoint.create( sourcePlacement.radius + x * dx, sourcePlacement.angle + y * dy ) );
    }
    // the bends towards the target continue from the mirrored parameter
    t = 2.0d - t;
    for ( j = 0; j < targetBends; j++ ) {
      t -= dCurvature;
      double theta = t * Math.PI / 2.0d;
      double cy1 = curvature * t + ( 1 - curvature ) * Math.sin( theta );
      double cx1 = 1 - ( curvature * ( 1 - t ) + ( 1 - curvature ) * Math.cos( theta ) );
      if ( targetOrientation ) {
        x = cx1;
        y = cy1;
      } else {
        x = cy1;
        y = cx1;
      }
      // Target bends are measured back from the target, so t = 1 with halved offsets lands on the
      // midpoint, as in the 7-bend case.
      points.add( PolarGeometry.PolarPoint.create( targetPlacement.radius - x * dx, targetPlacement.angle - y * dy ) );
    }
  }

  /**
   * Defaults to true, so curvature is derived from the placements unless the curvature constructor
   * or setCurved turns it off.
   */
  private boolean curved = true;
  private double  curvature = 0.5;

  private static final double DEFAULT_RATIO = 0.5/4;
}
