/*
 * The free node label model: a label may sit anywhere. Its parameter is the offset (a Point) of
 * the label's center from the center of the node; the default parameter centers the label on the
 * node.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;

public class DefaultPortCandidateProvider implements PortCandidateProvider
{
  public Object getKey()
  {
    return Point.ORIGIN;
  }

  /**
   * An axis-parallel box of the given size whose center lies at the node's center moved by the
   * offset data (no offset when data is not a Point).
   */
  public BoxPlacement createPlacement(PortConstraint target, BoundingBox box, Object data)
  {
    Point offset = data instanceof Point ? (Point) data : Point.ORIGIN;
    BoxPlacement placement = new BoxPlacement(0, 0, target.getWidth(), target.getHeight());
    placement.setCenter(box.getX() + 0.5 * box.getWidth() + offset.x, box.getY() + 0.5 * box.getHeight() + offset.y);
    return placement;
  }

  /**
   * The one candidate of a free label: the box at the label's own parameter.
   */
  public CoordinateList createPath(Anchorable anchor, BoundingBox box)
  {
    CoordinateList candidates = new CoordinateList();
    candidates.add(new LabelLayoutBinding(createPlacement(anchor.getBox().getGeometry(), box, anchor.getParameter()),
        anchor.getParameter(), anchor));
    return candidates;
  }

  /**
   * The offset of the placement's center from the node's center.
   */
  public Object getKey(BoxPlacement placement, BoundingBox box)
  {
    Point center = placement.getCenter();
    return new Point(center.x - (box.getX() + 0.5 * box.getWidth()), center.y - (box.getY() + 0.5 * box.getHeight()));
  }
}
