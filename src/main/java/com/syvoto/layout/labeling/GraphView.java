/*
 * Read-only view of a path: its parent, points, size and emptiness and closedness.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;

interface GraphView {

  public GraphView parent();
  
  CoordinateIterator points();

  
  boolean isEmpty();

  boolean isClosed();
  
  
  int size();

}
