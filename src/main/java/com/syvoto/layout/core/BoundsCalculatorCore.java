/*
 * Clips an edge path at its end nodes: clip takes the path from the source port (source center
 * plus the first offset of the BendList) over the bends to the target port, and returns the part
 * that lies outside both node boxes (each grown by a margin), from the point where the path leaves
 * the source box to the point where it enters the target box. A path that never leaves a box
 * gives an empty PointPath.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;

import java.util.ArrayList;
import java.util.List;

public final class BoundsCalculatorCore {
  private BoundsCalculatorCore() {
  }

  public static PointPath clip(BendList bends, BoundingBox source, BoundingBox target, double margin) {
    List<Point> points = new ArrayList<Point>();
    Point s = bends.getFirst();
    Point t = bends.getLast();
    points.add(new Point(source.getX() + source.getWidth() / 2 + (s == null ? 0 : s.x),
        source.getY() + source.getHeight() / 2 + (s == null ? 0 : s.y)));
    for (int i = 0; i < bends.size(); i++) {
      points.add(bends.getPoint(i));
    }
    points.add(new Point(target.getX() + target.getWidth() / 2 + (t == null ? 0 : t.x),
        target.getY() + target.getHeight() / 2 + (t == null ? 0 : t.y)));

    BoxPlacement sourceBox = grown(source, margin);
    BoxPlacement targetBox = grown(target, margin);
    // last point inside the source box and first point, after it, inside the target box
    int first = 0;
    while (first + 1 < points.size() && BoxPlacement.containsPoint(sourceBox, points.get(first + 1), 0)) {
      first++;
    }
    int last = points.size() - 1;
    while (last - 1 > first && BoxPlacement.containsPoint(targetBox, points.get(last - 1), 0)) {
      last--;
    }
    if (first >= last) {
      return new PointPath();
    }
    List<Object> result = new ArrayList<Object>();
    result.add(exit(sourceBox, points.get(first), points.get(first + 1)));
    for (int i = first + 1; i < last; i++) {
      result.add(points.get(i));
    }
    result.add(exit(targetBox, points.get(last), points.get(last - 1)));
    return new PointPath(result);
  }

  private static BoxPlacement grown(BoundingBox b, double margin) {
    return new BoxPlacement(b.getX() - margin, b.getY() - margin, b.getWidth() + 2 * margin,
        b.getHeight() + 2 * margin);
  }

  /**
   * The point where the segment from inside (in the box) to outside leaves the box, found by
   * bisection; inside itself when it is not in the box.
   */
  private static Point exit(BoxPlacement box, Point inside, Point outside) {
    if (!BoxPlacement.containsPoint(box, inside, 0)) {
      return inside;
    }
    double lo = 0;
    double hi = 1;
    for (int i = 0; i < 50; i++) {
      double mid = (lo + hi) / 2;
      if (BoxPlacement.containsPoint(box, at(inside, outside, mid), 0)) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    return at(inside, outside, hi);
  }

  private static Point at(Point a, Point b, double t) {
    return new Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
  }
}
