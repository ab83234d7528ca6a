/*
 * Declares a provider contract: one plain key, factories that build a BoxPlacement or a
 * CoordinateList from a box, and a key derived from a placement.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.PortConstraint;

public abstract interface PortCandidateProvider
{
  public abstract Object getKey();

  public abstract BoxPlacement createPlacement(PortConstraint target, BoundingBox box, Object data);

  public abstract CoordinateList createPath(Anchorable anchor, BoundingBox box);

  public abstract Object getKey(BoxPlacement placement, BoundingBox box);
}
