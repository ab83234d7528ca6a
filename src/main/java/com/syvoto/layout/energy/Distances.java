/*
 * Distances between the shapes of the energy models: points, segments (Bend), axis-parallel
 * rectangles (Bounds2) and placed, possibly rotated label boxes (BoxPlacement). Every shape is
 * taken as its list of corners; the distance is 0 when the shapes touch or one holds the other,
 * else the least distance between their outlines.
 */
package com.syvoto.layout.energy;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Point;

public final class Distances {
  private Distances() {
  }

  public static double distance(Bend segment, Point p) {
    return between(new Point[]{segment.getStart(), segment.getEnd()}, new Point[]{p});
  }

  public static double distance(BoxPlacement box, Point p) {
    return between(corners(box), new Point[]{p});
  }

  public static double distance(BoxPlacement box, Bend segment) {
    return between(corners(box), new Point[]{segment.getStart(), segment.getEnd()});
  }

  public static double distance(Bounds2 rect, BoxPlacement box) {
    return between(corners(rect), corners(box));
  }

  public static double distanceToBend(BoxPlacement box, Bend segment) {
    return distance(box, segment);
  }

  public static double between(BoxPlacement first, BoxPlacement second) {
    return between(corners(first), corners(second));
  }

  /**
   * The four corners of the placed box, in order around it.
   */
  public static Point[] corners(BoxPlacement box) {
    double[] xy = BoxPlacement.getCorners(box);
    Point[] result = new Point[xy.length / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = new Point(xy[2 * i], xy[2 * i + 1]);
    }
    return result;
  }

  private static Point[] corners(Bounds2 r) {
    return new Point[]{new Point(r.getX(), r.getY()), new Point(r.getX() + r.getWidth(), r.getY()),
        new Point(r.getX() + r.getWidth(), r.getY() + r.getHeight()), new Point(r.getX(), r.getY() + r.getHeight())};
  }

  /**
   * Distance between two shapes given by their corners: one point, the two ends of a segment, or
   * the corners of a convex polygon in order.
   */
  private static double between(Point[] a, Point[] b) {
    if (contains(a, b[0]) || contains(b, a[0])) {
      return 0;
    }
    double min = Double.MAX_VALUE;
    for (int i = 0; i < a.length; i++) {
      Point a1 = a[i];
      Point a2 = a[(i + 1) % a.length];
      for (int j = 0; j < b.length; j++) {
        min = Math.min(min, segmentDistance(a1, a2, b[j], b[(j + 1) % b.length]));
      }
    }
    return min;
  }

  private static boolean contains(Point[] polygon, Point p) {
    if (polygon.length < 3) {
      return false;
    }
    int sign = 0;
    for (int i = 0; i < polygon.length; i++) {
      Point u = polygon[i];
      Point v = polygon[(i + 1) % polygon.length];
      double cross = (v.getX() - u.getX()) * (p.getY() - u.getY()) - (v.getY() - u.getY()) * (p.getX() - u.getX());
      int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
      if (s != 0) {
        if (sign != 0 && s != sign) {
          return false;
        }
        sign = s;
      }
    }
    return true;
  }

  private static double segmentDistance(Point p1, Point p2, Point q1, Point q2) {
    if (Bend.intersection(new Bend(p1, p2), new Bend(q1, q2)) != null) {
      return 0;
    }
    return Math.min(Math.min(pointSegment(p1, q1, q2), pointSegment(p2, q1, q2)),
        Math.min(pointSegment(q1, p1, p2), pointSegment(q2, p1, p2)));
  }

  private static double pointSegment(Point p, Point a, Point b) {
    return DistanceCalculator.segmentPointDistance(a.getX(), b.getX(), a.getY(), b.getY(), p.getX(), p.getY());
  }
}
