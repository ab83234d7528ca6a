/*
 * Base of the routers that add the bends of one edge between two polar placements. A subclass
 * writes route; the segment length is the distance the router aims for between two bends.
 */
package com.syvoto.routing;

import com.syvoto.geom.CoordinateList;

/**
 * Adds the bends of a route between two polar placements.
 */
abstract class Router
{
  private double segmentLength = 10.0d;

  /**
   * Gets the distance aimed for between two consecutive bends.
   */
  double getSegmentLength() {
    return segmentLength;
  }

  /**
   * Sets the distance aimed for between two consecutive bends.
   */
  void setSegmentLength( double segmentLength ) {
    if ( segmentLength <= 0 ) {
      throw new IllegalArgumentException( "Segment length must be positive: " + segmentLength );
    }
    this.segmentLength = segmentLength;
  }

  /**
   * Adds the bends between the source and the target placement to the given list.
   * @param points The list that receives the bends.
   * @param sourcePlacement The source placement.
   * @param targetPlacement The target placement.
   * @param baseOrientation The orientation at the source.
   * @param targetOrientation The orientation at the target.
   */
  protected abstract void route(
    CoordinateList points,
    PolarGeometry.PolarPoint sourcePlacement, PolarGeometry.PolarPoint targetPlacement,
    boolean baseOrientation, boolean targetOrientation );
}
