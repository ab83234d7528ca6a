/*
 * The free edge label model: a label may sit anywhere, and its parameter is the offset of the
 * label box's upper left corner from the centre of the edge's source node. The only candidate is
 * the label's current position.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;

public class DefaultPathEdgeCreator implements RoutingGraph {
  public DefaultPathEdgeCreator() {
  }

  @Override
  public Object createEmpty() {
    return Point.ORIGIN;
  }

  @Override
  public BoxPlacement createPlacement(PortConstraint size, BendList bends, BoundingBox source, BoundingBox target, Object data) {
    Point offset = data instanceof Point ? (Point) data : Point.ORIGIN;
    BoxPlacement box = new BoxPlacement(0.0, 0.0, size.getWidth(), size.getHeight());
    box.setLocation(centerX(source) + offset.getX(), centerY(source) + offset.getY());
    return box;
  }

  @Override
  public CoordinateList createRealizer(EdgeLabel label, BendList bends, BoundingBox source, BoundingBox target) {
    CoordinateList candidates = new CoordinateList();
    BoxPlacement box = label.getBox();
    if (box != null) {
      Object parameter = createNodeObject(box, bends, source, target);
      candidates.add(new PortCandidate2(createPlacement(new PortConstraint(box.getWidth(), box.getHeight()),
          bends, source, target, parameter), parameter, label));
    }
    return candidates;
  }

  @Override
  public Object createNodeObject(BoxPlacement placement, BendList bends, BoundingBox source, BoundingBox target) {
    Point location = placement.getLocation();
    return new Point(location.getX() - centerX(source), location.getY() - centerY(source));
  }

  private static double centerX(BoundingBox box) {
    return box.getX() + box.getWidth() / 2;
  }

  private static double centerY(BoundingBox box) {
    return box.getY() + box.getHeight() / 2;
  }
}
