/*
 * The port data of one edge of a layering: the port locations and candidates at both ends, the
 * port group ids, the edge group ids at both ends, the next edge of a chain, the anchor edge of its port group, its length along a
 * side, and whether its ends are fixed, it is routed and it is reversed.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.PortLocation;

import java.util.Collection;

public interface PortSideInfo {
  PortLocation getSourcePath();

  PortLocation getTargetPath();

  Collection<Object> getSourceCandidates();

  Collection<Object> getTargetCandidates();

  Object sourcePortId();

  Object targetPortId();

  Object getSourceGroupId();

  Object getTargetGroupId();

  Edge next();

  Edge getAnchorNode();

  double getLength();

  boolean isFixed();

  boolean isRouted();

  boolean isReversed();

  /** The edge layout settings of the edge. */
  EdgeRouterSettings getSettings();
}
