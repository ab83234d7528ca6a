/*
 * Stores layout data per id in three hash maps and returns it through the LabelLayoutProvider
 * getters, each casting the stored value back to the type it returns. Points and segments share
 * one map, so for a given id the last put of either replaces the other. computeBounds unions box
 * extents and label points into the smallest enclosing integer rectangle, which getParameters
 * returns.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.IntRectangle;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PortRegistry
  implements LabelLayoutProvider
{
  Map<Object, Object> portLocations;
  Map<Object, Object> labelLists;
  Map<Object, Object> pointArrays;

  public PortRegistry()
  {
    this.portLocations = new HashMap();
    this.labelLists = new HashMap();
    this.pointArrays = new HashMap();
  }

  public void putLocation(Object id, BoundingBox location) {
    this.portLocations.put(id, location);
  }

  public void putLabels(Object id, BendList labels) {
    this.labelLists.put(id, labels);
  }

  @Override
  public BendList getEdgeLabelModel(Object id) {
    return (BendList)this.labelLists.get(id);
  }

  @Override
  public BoundingBox getNodeLabelModel(Object id) {
    return (BoundingBox)this.portLocations.get(id);
  }

  public void putPoints(Object id, Anchorable[] points) {
    this.pointArrays.put(id, points);
  }

  @Override
  public Anchorable[] getNodeLabels(Object id) {
    return (Anchorable[])this.pointArrays.get(id);
  }

  public void putSegments(Object id, EdgeLabel[] segments) {
    this.pointArrays.put(id, segments);
  }

  @Override
  public EdgeLabel[] getEdgeLabels(Object id) {
    return (EdgeLabel[])this.pointArrays.get(id);
  }

  IntRectangle computeBounds()
  {
    boolean stopRequested = GraphData.stopRequested;
    // Extremes start at the opposite ends of the double range so the first value taken in replaces
    // them.
    double x1 = 1.7976931348623157E+308D;
    double y1 = 1.7976931348623157E+308D;
    double x2 = -1.7976931348623157E+308D;
    double y2 = -1.7976931348623157E+308D;

    Iterator it = this.portLocations.values().iterator();
    while (true)
    {
      if (!it.hasNext()) {
        // The iterator moves on to the label lists here, so the next loop reads them.
        it = this.labelLists.values().iterator();
        break;
      }
      BoundingBox box = (BoundingBox)it.next();
      double cx = box.getX();
      double cy = box.getY();
      double cw = box.getWidth();
      double ch = box.getHeight();

      // A box counts with its whole extent, from (x, y) to (x + width, y + height).
      x1 = Math.min(cx, x1);
      y1 = Math.min(cy, y1);
      x2 = Math.max(cx + cw, x2);
      y2 = Math.max(cy + ch, y2);
      if (stopRequested) {
        break;
      }
    }

    // true when no x coordinate has been taken in
    boolean xUnset;
    while (true)
    {
      if (!it.hasNext()) {
        xUnset = x1 == 1.7976931348623157E+308D;
        break;
      }
      BendList points = (BendList)it.next();
      if (stopRequested) {
        xUnset = true;
        break;
      }

      for (int i = 0; i < points.size(); i++)
      {
        Point point = points.getPoint(i);

        // Each label point widens the bounds only as far as the point itself.
        x1 = Math.min(point.getX(), x1);
        y1 = Math.min(point.getY(), y1);
        x2 = Math.max(point.getX(), x2);
        y2 = Math.max(point.getY(), y2);
      }
    }
    // Both minima keep their start value only when nothing was taken in; the result is then an
    // empty rectangle with width and height of -1.
    if (xUnset && (y1 == 1.7976931348623157E+308D))
    {
      return new IntRectangle(0, 0, -1, -1);
    }

    // Rounding outward keeps every point inside: x from 1.5 to 3.2 becomes x 1 with width 3.
    x1 = Math.floor(x1);
    y1 = Math.floor(y1);
    x2 = Math.ceil(x2);
    y2 = Math.ceil(y2);

    return new IntRectangle((int)x1, (int)y1, (int)(x2 - x1), (int)(y2 - y1));
  }

  @Override
  public final Rectangle getParameters()
  {
    return computeBounds();
  }
}
