/*
 * Declares geometric operations on HomogeneousPoint values. These cover conversion to and from the
 * native Point type, projection to coordinates, comparators by x, y and weight, orientation and
 * turn tests, building a Segment from two points, and point-in-polygon tests. The arithmetic used
 * is left to each implementation.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Point;
import java.util.Comparator;

interface GeometryKernel {
   double projectX(HomogeneousPoint point);

   double projectY(HomogeneousPoint point);

   Point toNativePoint(HomogeneousPoint point);

   HomogeneousPoint createPoint(double x, double y);

   HomogeneousPoint fromNativePoint(Point point);

   Comparator<Object> xComparator();

   Comparator<Object> yComparator();

   Comparator<Object> weightComparator();

   int orientation(HomogeneousPoint first, HomogeneousPoint second, HomogeneousPoint third);

   int sideOf(Segment segment, HomogeneousPoint point);

   boolean isCollinear(HomogeneousPoint first, HomogeneousPoint second, HomogeneousPoint third);

   boolean isLeftTurn(HomogeneousPoint first, HomogeneousPoint second, HomogeneousPoint third);

   boolean isRightTurn(HomogeneousPoint first, HomogeneousPoint second, HomogeneousPoint third);

   Segment intersect(HomogeneousPoint first, HomogeneousPoint second);

   Comparator<Object> defaultComparator();

   boolean containsPoint(HomogeneousPoint[] polygon, HomogeneousPoint point);
}
