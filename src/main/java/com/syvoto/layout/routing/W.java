/*
 * Holds _G, a candidate segment from SegmentCollector: its two end points and its integer distance
 * to the anchor. BY_DISTANCE orders segments by that distance, then by their end points, so
 * that distinct segments at the same distance are all kept in a sorted set.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Point;

import java.util.Comparator;

final class W {
  private W() {
  }

  static final class _G {
    static final Comparator<_G> BY_DISTANCE = new Comparator<_G>() {
      @Override
      public int compare(_G a, _G b) {
        int c = Integer.compare(a.distance, b.distance);
        if (c == 0) c = Double.compare(a.start.getX(), b.start.getX());
        if (c == 0) c = Double.compare(a.start.getY(), b.start.getY());
        if (c == 0) c = Double.compare(a.end.getX(), b.end.getX());
        if (c == 0) c = Double.compare(a.end.getY(), b.end.getY());
        return c;
      }
    };

    final Point start;
    final Point end;
    final int distance;

    _G(Point start, Point end, int distance) {
      this.start = start;
      this.end = end;
      this.distance = distance;
    }
  }
}
