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
          final boolean stopRequested = CoordinateList.stopRequested;
            final CoordinateList points = new CoordinateList(list.cursor());
            final CoordinateList hull = new CoordinateList();
            points.sort();

            if (points.isEmpty()) {
              return hull;
            }


            Point current = (Point)points.removeFirst();
            hull.addLast(current);

            // remove duplicate points
            while (!points.isEmpty() &&  current.equals(points.first())){
                    points.removeFirst();if (stopRequested) break;
            }

            if (points.isEmpty()) {
              return hull;
            }

            current = (Point)points.removeFirst();
            Bounds node = hull.addLast(current);

            for(CoordinateIterator ii = points.cursor(); ii.ok();) {
              final Point next = (Point)ii.current();
              if (!next.equals(current)) {
                current = next;



                // find the first line segment of the hull that is seen by the next point,
                // but start the search from a point of the hull (marked by 'node') that is guaranteed
                // to be right of the current point.
                // do the search on both sides of 'node'.

                if (2 == hull.size() && GeometryUtil.isCollinear(( Point)hull.first(), ( Point)hull.last(), next)) {
                  // While the hull is only two points collinear with the new one, the end point is
                  // moved instead of forming a degenerate triangle.
                  node.setValue(next);
                } else {

                  Bounds first = node;
                  while (!GeometryUtil.isRightTurn(
                            (Point)hull.prev(first).value(),
                            (Point)first.value(),
                            next)) {
                    first = hull.prev(first);if (stopRequested) break;
                  }

                  Bounds second = node;
                  while (!GeometryUtil.isLeftTurn((Point)hull.next(second).value(), (Point)second.value(), next)) {
                    second = hull.next(second);if (stopRequested) break;
                  }

                  // Hull points strictly between the two tangent points are dropped, then the new
                  // point is linked in after first and becomes the next search start.
                  for (;second != hull.next(first);) {
                    hull.removeCell(hull.next(first));if (stopRequested) break;
                  }

                  node = hull.insertAfter(next, first);
                }
              }
              ii.next();if (stopRequested) break;
            }
            return hull;
          }
}
