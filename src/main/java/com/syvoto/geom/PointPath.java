/*
 * Holds an ordered sequence of points in a CoordinateList and exposes it as cursors, copies and
 * line segments. The constructors fill the list. The conversion methods walk pointsIterator() and
 * cast each element to Point, so an element that is not a Point fails at that cast. typedIterator
 * wraps the raw cursor in PointIterator, and segmentIterator wraps that again in SegmentIterator,
 * which pairs each point with the one before it to yield Bend segments. Loops read
 * CoordinateList.stopRequested once on entry and, if it was set, return a partial result.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A PointPath is a sequence of {@link Point}s.
 * <p>
 * The points can be iterated as plain elements or as typed points, and the
 * consecutive pairs of points as {@link Bend} segments.
 */
public final class PointPath {
  /**
   * A single shared instance holding no points.
   */
  public static final PointPath EMPTY = new PointPath();
  /**
   * Package-visible, so other classes in this package can reach the underlying list directly.
   */
  CoordinateList points;

  public PointPath() {
    this.points = new CoordinateList();
  }

  /**
   * Creates a new PointPath containing the given elements in order.
   *
   * @param points the elements of the path; may be null or empty
   * @see #PointPath(Point[])
   */
  public PointPath(List<Object> points) {
    boolean stopCalled = CoordinateList.stopRequested;

    this.points = new CoordinateList();
    // A null or empty list yields an empty path; elements are added as given, without checking
    // that they are Points.
    if (points != null && !points.isEmpty()) {
      Iterator pathPoints = points.iterator();
      while (pathPoints.hasNext()) {
        this.points.add(pathPoints.next());
        if (stopCalled) return;
      }
    }
  }

  /**
   * Creates a new PointPath from a sequence (array) of points.
   *
   * @param points the straight-line points to be used in constructing the path.
   * @see #PointPath(List)
   */
  public PointPath(Point[] points) {
    if (points == null) {
      this.points = new CoordinateList();
      if (!CoordinateList.stopRequested) return;
    }
    // The array's points are handed to CoordinateList in array order.
    this.points = new CoordinateList(points);
  }

  /**
   * @return an iterator over the points of the PointPath.
   * @see #typedIterator()
   */
  public final CoordinateIterator pointsIterator() {
    return this.points.cursor();
  }

  /**
   * @return an iterator over the points of the PointPath that supplies them as
   *         {@link Point} instances.
   * @see #pointsIterator()
   */
  public final TypedPointCursor typedIterator() {
    return new PointIterator(this.points.cursor());
  }


  final Iterator iterator() {
    return points.iterator();
  }

  /**
   * @return the first point on the path
   */
  public final Point first() {
    return (Point) points.first();
  }

  /**
   * @return the last point on the path
   */
  public final Point last() {
    return (Point) points.last();
  }

  /**
   * @return a List containing the elements (points) of this PointPath.
   */
  public final List<Object> toList() {
    boolean stopCalled = CoordinateList.stopRequested;

    // Presized to the point count, so the list does not grow while copying.
    ArrayList<Object> pathList = new ArrayList<Object>(points.size());
    CoordinateIterator elements = this.pointsIterator();
    while (elements.ok()) {
      if (stopCalled) return pathList;
      pathList.add(elements.current());
      elements.next();
      if (stopCalled) return pathList;
    }
    return pathList;
  }

  /**
   * @return a Point[] array containing the elements (points) of this PointPath
   * in path order.
   */
  public final Point[] toArray() {
    boolean stopCalled = CoordinateList.stopRequested;

    // Sized from size() before the walk; if the stop flag ends the walk early, the remaining slots
    // stay null.
    Point[] pointArray = new Point[points.size()];
    int i = 0;
    CoordinateIterator elements = this.pointsIterator();
    while (elements.ok()) {
      if (stopCalled) return pointArray;
      pointArray[i++] = (Point) elements.current();
      elements.next();
      if (stopCalled) return pointArray;
    }
    return pointArray;
  }

  /**
   * @return a new PointPath in the reverse order of the path's self
   */
  public final PointPath reversed() {
    boolean stopCalled = CoordinateList.stopRequested;

    ArrayList<Object> reversedObjects = new ArrayList<Object>();
    CoordinateIterator elements = this.pointsIterator();
    while (elements.ok()) {
      // Inserting each element at index 0 reverses the order: walking p, q, r gives [p], [q, p],
      // [r, q, p]. Each insert shifts the earlier elements, so the cost grows with the square of
      // the length.
      reversedObjects.add(0, elements.current());
      elements.next();
      if (stopCalled) break;
    }
    // The reversed list goes through the List constructor, so the new path gets its own
    // CoordinateList and this path is left unchanged.
    return new PointPath(reversedObjects);
  }

  /**
   * @return the total number of points on the path.
   */
  public final int size() {
    return points.size();
  }

  /** @return the index number of the last point on the path. */
  public final int lastIndex() {
    int size = points.size();
    // An empty path also reports 0, the same as a one-point path, so check size() to tell them
    // apart.
    return (size > 0) ? size - 1 : 0;
  }

  /** @return the sequence of line segments defined by the PointPath */
  public final BendCursor segmentIterator() {
    return new SegmentIterator(this.typedIterator());
  }

  /** @return the segment at index, or null if index is out of range */
  public final Bend segmentAt(int index) {
    // Segment i joins points i and i + 1, so a path of 3 points has segments 0 and 1; index 2
    // gives null because 3 >= 3.
    if (index + 1 >= points.size()) return null;
    Point first = (Point) points.get(index);
    Point last = (Point) points.get(index + 1);
    // A null element at either end also gives null rather than a Bend with a missing point.
    if (first == null || last == null) return null;
    else return new Bend(first, last);
  }

  /** @return "YPointPath:\n" followed by each point on its own line */
  @Override
  public String toString() {
    boolean stopCalled = CoordinateList.stopRequested;
    StringBuilder buffer = new StringBuilder();   // not thread safe
    buffer.append("YPointPath:\n");
    CoordinateIterator elements = this.pointsIterator();
    while (elements.ok())   // dump elements with formatting
    {
      // Each element is cast to Point and printed with its own toString(), one per line.
      Point point = (Point) elements.current();
      {
        buffer.append(point.toString() + "\n");
        if (stopCalled) return buffer.toString();
      }
      elements.next();
      if (stopCalled) return buffer.toString();
    }
    return buffer.toString();
  }

  /** @return Path length in double precision. */
  public final double length() {
    boolean stopCalled = CoordinateList.stopRequested;

    // Fewer than two points form no segment, so the length is 0.
    if (points.size() > 1) {
      double length = 0;
      Point lastPoint = (Point) points.first();
      // The walk starts at the element after the first, and each step adds the distance from the
      // previous point: with pairwise distances 5 and 4 between three points the length is 9.
      Bounds seg = points.firstCell().next();
      while (seg != null) {
        Point thisPoint = (Point) seg.value();
        length += Point.distance(lastPoint, thisPoint);
        if (stopCalled) return length;
        lastPoint = thisPoint;

        seg = seg.next();
        if (stopCalled) return length;
      }
      return length;
    } else return 0;
  }

  /**
   * Adapts the raw CoordinateIterator to TypedPointCursor; every call goes straight to the wrapped
   * cursor, so both share one position.
   */
  static class PointIterator implements TypedPointCursor {
    CoordinateIterator pointIter;

    PointIterator(CoordinateIterator pointIter) {
      this.pointIter = pointIter;
    }

    @Override
    public boolean ok() {
      return pointIter.ok();
    }

    @Override
    public void next() {
      pointIter.next();
    }

    @Override
    public void remove() {
      pointIter.remove();
    }

    @Override
    public void toFirst() {
      pointIter.toFirst();
    }

    @Override
    public void prev() {
      pointIter.prev();
    }

    @Override
    public void toLast() {
      pointIter.toLast();
    }

    @Override
    public void skip() {
      pointIter.next();
    }


    @Override
    public Object current() {
      // Returns the same Point as point(), so current() also fails on an element that is not a Point.
      return this.point();
    }

    @Override
    public int size() {
      return pointIter.size();
    }

    @Override
    public Point point() {
      return (Point) pointIter.current();
    }

  } //-- class PointIterator


  /** Encapsulates each segment of the path as a Bend i.e. line segment. */
  static class SegmentIterator implements BendCursor {
    Point current = null;      // start point of the current segment
    TypedPointCursor points;    // typed points on the path

    /**
     * Takes the first point as the start of the first segment and moves the cursor on, so the
     * cursor always sits on the end point of the current segment.
     */
    SegmentIterator(TypedPointCursor points) {
      this.points = points;
      if (points.ok()) {
        current = points.point();
        points.next();
      }
    }

    @Override
    public boolean ok() {
      // Valid while an end point remains: a path of n points yields n - 1 segments, and a path
      // with a single point yields none.
      return points.ok();
    }

    @Override
    public void next() {
      // The old end point becomes the new start before the cursor advances, so consecutive
      // segments share a point.
      current = points.point();
      points.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void toFirst() {
      // After rewinding, the first point is consumed again just as in the constructor; if the path
      // is empty, current keeps its previous value.
      try {
        points.toFirst();
        if (points.ok()) {
          current = points.point();
          points.next();
        }
      } catch (UnsupportedOperationException e) {
        throw e;
      }
    }

    @Override
    public void prev() {
      // Steps the end point back twice to read the new start, then forward again to the new end;
      // before the first segment the cursor turns invalid.
      points.prev();
      points.prev();
      if (points.ok()) {
        current = points.point();
        points.next();
      }
    }

    @Override
    public void toLast() {
      // The last segment ends at the last point and starts at the one before it.
      points.toLast();
      points.prev();
      if (points.ok()) {
        current = points.point();
        points.next();
      }
    }

    @Override
    public void skip() {
      try {
        // Skips and then removes through the wrapped cursor, so that cursor must support remove();
        // afterwards the next available point becomes the new start, as after a reset.
        points.skip();
        points.remove();
        if (points.ok()) {
          current = points.point();
          points.next();
        }
      } catch (UnsupportedOperationException e) {
        throw e;
      }
    }

    @Override
    public Object current() {
      return this.bend();
    }

    @Override
    public Bend bend() {
      // Reads the end point without advancing, so repeated calls give equal segments; a missing
      // start or end throws NullPointerException.
      Point segmentEnd = points.point();   // end point of the current segment
      try {
        if (current != null && segmentEnd != null) {
          return new Bend(current, segmentEnd);
        } else throw new NullPointerException();
      } catch (UnsupportedOperationException e) {
        throw e;
      }
    }

    @Override
    public int size() {
      try {
        // Derived from the point count: 5 points give 4 segments, and 0 or 1 points give 0.
        return (points.size() < 2) ? 0 : points.size() - 1;
      } catch (UnsupportedOperationException e) {
        throw e;
      }
    }

  } //-- class SegmentIterator

} //-- class PointPath
