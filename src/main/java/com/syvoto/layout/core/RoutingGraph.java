/*
 * Factory for routing objects: an empty object, a box placement from a port constraint, an edge
 * label's coordinate list, and a node object. The last three are each built from a bend list and
 * two bounding boxes.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.PortConstraint;

public interface RoutingGraph {
    Object createEmpty();

    BoxPlacement createPlacement(PortConstraint constraint, BendList bends, BoundingBox firstBox, BoundingBox secondBox, Object data);

    CoordinateList createRealizer(EdgeLabel label, BendList bends, BoundingBox firstBox, BoundingBox secondBox);

    Object createNodeObject(BoxPlacement placement, BendList bends, BoundingBox firstBox, BoundingBox secondBox);
}
