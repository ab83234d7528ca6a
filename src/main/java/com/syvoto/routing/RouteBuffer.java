/*
 * Holds the points of one route with its index and start and end offsets. The first and last cells
 * of the point list serve as the route's source and target points.
 */
package com.syvoto.routing;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.CoordinateList;

class RouteBuffer {
  private int index;
  
  private double startOffset;
  
  private double endOffset;

  private CoordinateList points;
  
  RouteBuffer( int index ) {
    this.index = index;
    this.points = new CoordinateList();
  }
  
  int getIndex() {
    return this.index;
  }
  
  double getStartOffset() {
    return startOffset;
  }
  
  void setStartOffset( double startOffset ) {
    this.startOffset = startOffset;
  }
  
  double getEndOffset() {
    return endOffset;
  }
  
  void setEndOffset( double endOffset ) {
    this.endOffset = endOffset;
  }
  
  Bounds getSourcePoints() {
    return points.firstCell();
  }
  
  Bounds getTargetPoints() {
    return points.lastCell();
  }
  
  Bounds getSourcePort( Bounds gateways ) {
    // Prefers the gateway's next neighbour and falls back to the route's first cell only when
    // there is none; getTargetPort mirrors this with the previous neighbour and the last cell.
    return gateways.next() != null ? gateways.next() : points.firstCell();
  }

  Bounds getTargetPort( Bounds gateways ) {
    return gateways.prev() != null ? gateways.prev() : points.lastCell();
  }
  
  void addPoint( RoutePoint point ) {
    points.add( point );
  }
}
