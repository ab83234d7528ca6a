/*
 * Computes a convex hull by taking the points in sorted order. Each new point is inserted after
 * walking from the last inserted hull point, 'node', to the two hull points it can see, and the
 * hull points between them are removed.
 */
package com.syvoto.geom;

/**
 * This class is used to compute the convex hull of a set of
 * 2D points.
 */
class ConvexHull {

      public static final CoordinateList convexHull(final CoordinateList list) {
          final boolean b = CoordinateList.stopRequested;
            final CoordinateList points = new CoordinateList(list.cursor());
            final CoordinateList T = new CoordinateList();
            points.sort();

            if (points.isEmpty()) {
              return T;
            }


            Point current = (Point)points.removeFirst();
            T.addLast(current);

            // remove duplicate points
            while (!points.isEmpty() &&  current.equals(points.first())){
                    points.removeFirst();if (b) break;
            }

            if (points.isEmpty()) {
              return T;
            }

            current = (Point)points.removeFirst();
            Bounds node = T.addLast(current);

            for(CoordinateIterator ii = points.cursor(); ii.ok();) {
              final Point next = (Point)ii.current();
              if (!next.equals(current)) {
                current = next;



                // find the first line segment of the hull that is seen by the next point,
                // but start the search from a point of the hull (marked by 'node') that is guaranteed
                // to be right of the current point.
                // do the search on both sides of 'node'.

                if (2 == T.size() && GeometryUtil.isCollinear(( Point)T.first(), ( Point)T.last(), next)) {
                  // While the hull is only two points collinear with the new one, the end point is
                  // moved instead of forming a degenerate triangle.
                  node.setValue(next);
                } else {

                  Bounds first = node;
                  while (!GeometryUtil.isRightTurn(
                            (Point)T.prev(first).value(),
                            (Point)first.value(),
                            next)) {
                    first = T.prev(first);if (b) break;
                  }

                  Bounds second = node;
                  while (!GeometryUtil.isLeftTurn((Point)T.next(second).value(), (Point)second.value(), next)) {
                    second = T.next(second);if (b) break;
                  }

                  // Hull points strictly between the two tangent points are dropped, then the new
                  // point is linked in after first and becomes the next search start.
                  for (;second != T.next(first);) {
                    T.removeCell(T.next(first));if (b) break;
                  }

                  node = T.insertAfter(next, first);
                }
              }
              ii.next();if (b) break;
            }
            return T;
          }
}
