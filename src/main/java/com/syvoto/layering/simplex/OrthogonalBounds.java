/*
 * Computes, for a box that may be rotated, its outline as seen from each of the four sides, as an
 * Interval. Each side method first asks isOrthogonal whether the box direction is axis-parallel,
 * and if so returns a flat interval built from the plain bounds. Otherwise it finds the extreme
 * corners through ExtremeNodes and adds two sloped segments that join three of them. North and
 * west run along x and use slopes dy/dx, while east and south run along y and so pass their slopes
 * through inverse. All methods are static and keep no state.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Point;

/**
 * Computes the outline of an oriented box as seen from each of its four sides.
 */
class OrthogonalBounds {
  /**
   * Absolute tolerance used by approximatelyEqual in both the slope tests and the direction test,
   * so a direction of (0.0005, 0.9999) still counts as axis-parallel.
   */
  private final static double TOLERANCE = 0.001d;

  private OrthogonalBounds() {
  }

  /**
   * Calculates the north boundaries of the box specified.
   *
   * @param nodeRendering the box to operate on
   * @return a newly created North Orthogonal Bounding for the specified box
   */
  static final Interval northBounds( BoxPlacement nodeRendering ) {
    if ( isOrthogonal( nodeRendering ) ) {
      Bounds2 b = nodeRendering.getBounds();
      return new Interval( b.getX(), b.getX() + b.getWidth(), b.getY() );
    }

    ExtremeNodes extremes = new ExtremeNodes( nodeRendering );
    Point minX = extremes.getMinX();
    Point maxX = extremes.getMaxX();
    Point minY = extremes.getMinY();
    Interval nb =
        new Interval( minX.x, maxX.x, Math.max( minX.y, maxX.y ) );
    // The two segments run from the leftmost corner to the lowest-y corner and on to the rightmost
    // corner; each gets its x range, its starting y and its slope.
    nb.addSegment( minX.x, minY.x, minX.y, slope( minX, minY ) );
    nb.addSegment( minY.x, maxX.x, minY.y, slope( minY, maxX ) );
    return nb;
  }

  /**
   * Calculates the east boundaries of the box specified.
   *
   * @param nodeRendering the box to operate on
   * @return a newly created East Orthogonal Bounding for the specified box
   */
  static final Interval eastBounds( BoxPlacement nodeRendering ) {
    if ( isOrthogonal( nodeRendering ) ) {
      Bounds2 b = nodeRendering.getBounds();
      return new Interval( b.getY(), b.getY() + b.getHeight(), b.getX() );
    }

    ExtremeNodes extremes = new ExtremeNodes( nodeRendering );
    Point minX = extremes.getMinX();
    Point maxX = extremes.getMaxY();
    Point minY = extremes.getMinY();
    // Here the interval runs along y from the minimum-y corner to the maximum-y corner and takes
    // the larger x of those two corners.
    Interval nb =
        new Interval( minY.y, maxX.y, Math.max( minY.x, maxX.x ) );
    // Slopes are inverted into dx/dy because y is the running coordinate: the corners (0,0) and
    // (2,4) give slope 2, and so 0.5 is passed.
    nb.addSegment( minY.y, minX.y, minY.x, inverse( slope( minY, minX ) ) );
    nb.addSegment( minX.y, maxX.y, minX.x, inverse( slope( minX, maxX ) ) );
    return nb;
  }

  /**
   * Calculates the south boundaries of the box specified.
   *
   * @param nodeRendering the box to operate on
   * @return a newly created South Orthogonal Bounding for the specified box
   */
  static final Interval southBounds( BoxPlacement nodeRendering ) {
    if ( isOrthogonal( nodeRendering ) ) {
      Bounds2 b = nodeRendering.getBounds();
      return new Interval( b.getY(), b.getY() + b.getHeight(),
          b.getX() + b.getWidth() );
    }

    // Works like eastBounds, except that the middle corner is the maximum-x one and the interval
    // takes the smaller x of its two end corners.
    ExtremeNodes extremes = new ExtremeNodes( nodeRendering );
    Point minX = extremes.getMaxX();
    Point maxX = extremes.getMaxY();
    Point minY = extremes.getMinY();
    Interval nb =
        new Interval( minY.y, maxX.y, Math.min( minY.x, maxX.x ) );
    nb.addSegment( minY.y, minX.y, minY.x, inverse( slope( minY, minX ) ) );
    nb.addSegment( minX.y, maxX.y, minX.x, inverse( slope( minX, maxX ) ) );
    return nb;
  }

  /**
   * Calculates the west boundaries of the box specified.
   *
   * @param nodeRendering the box to operate on
   * @return a newly created West Orthogonal Bounding for the specified box
   */
  static final Interval westBounds( BoxPlacement nodeRendering ) {
    if ( isOrthogonal( nodeRendering ) ) {
      Bounds2 b = nodeRendering.getBounds();
      return new Interval( b.getX(), b.getX() + b.getWidth(),
          b.getY() + b.getHeight() );
    }

    // Works like northBounds, except that the middle corner is the maximum-y one and the interval
    // takes the smaller y of its two end corners.
    ExtremeNodes extremes = new ExtremeNodes( nodeRendering );
    Point minX = extremes.getMinX();
    Point maxX = extremes.getMaxX();
    Point minY = extremes.getMaxY();
    Interval nb =
        new Interval( minX.x, maxX.x, Math.min( minX.y, maxX.y ) );
    nb.addSegment( minX.x, minY.x, minX.y, slope( minX, minY ) );
    nb.addSegment( minY.x, maxX.x, minY.y, slope( minY, maxX ) );
    return nb;
  }

  /**
   * Returns the inverse of a double; zero and Double.MAX_VALUE are mapped onto each other.
   */
  private static double inverse( double value ) {
    // Zero and Double.MAX_VALUE are swapped, so a horizontal line in one frame becomes the
    // vertical marker in the transposed frame rather than an infinite quotient.
    if ( value == 0.0d ) {
      return Double.MAX_VALUE;
    } else if ( value == Double.MAX_VALUE ) {
      return 0;
    } else {
      return 1.0d / value;
    }
  }

  /**
   * Returns the slope of the line through the two points; Double.MAX_VALUE for vertical lines.
   */
  private static double slope( Point p1, Point p2 ) {
    // The y test comes first, so two points that lie within tolerance in both coordinates give 0
    // rather than Double.MAX_VALUE.
    if ( approximatelyEqual( p1.y, p2.y ) ) {
      return 0.0d;
    }

    if ( approximatelyEqual( p1.x, p2.x ) ) {
      return Double.MAX_VALUE;
    }
    return ( p2.y - p1.y ) / ( p2.x - p1.x );
  }

  /**
   * Checks whether two values differ by less than the tolerance.
   */
  private static boolean approximatelyEqual( double x, double y ) {
    return Math.abs( x - y ) < TOLERANCE;
  }

  /**
   * Checks whether the box is axis-parallel.
   */
  private static boolean isOrthogonal(
      BoxPlacement nodeRendering ) {
    double dx = nodeRendering.getUpX();
    double dy = nodeRendering.getUpY();
    // By Java precedence this reads (dx≈0 and dy≈±1) or (dy≈0 and dx≈±1); every other direction
    // sends the caller down the corner-based path.
    return ( approximatelyEqual( dx, 0.0d ) &&
        ( approximatelyEqual( dy, 1.0d ) ||
            approximatelyEqual( dy, -1.0d ) ) ||
        ( approximatelyEqual( dy, 0.0d ) &&
            ( approximatelyEqual( dx, 1.0d ) ||
                approximatelyEqual( dx, -1.0d ) ) ) );
  }

  /**
   * The four corners of the box as points, in the order of BoxPlacement.getCorners.
   */
  private static Point[] cornersOf( BoxPlacement rp ) {
    double[] c = BoxPlacement.getCorners( rp );
    Point[] corners = new Point[c.length / 2];
    for ( int i = 0; i < corners.length; ++i ) {
      corners[i] = new Point( c[2 * i], c[2 * i + 1] );
    }
    return corners;
  }

  /**
   * This class holds the extreme corner points of a box placement.
   */
  private static class ExtremeNodes {
    private Point maxX;
    private Point maxY;
    private Point minX;
    private Point minY;

    /**
     * All four extremes start at the first corner and are replaced only on a strict improvement,
     * so ties keep the earliest corner; the corner array must not be empty.
     */
    ExtremeNodes( BoxPlacement rp ) {
      Point[] corners = cornersOf( rp );
      minX = minY = maxX = maxY = corners[0];
      for ( int i = 1; i < corners.length; ++i ) {
        Point p = corners[i];
        if ( p.y > maxY.y ) {
          maxY = p;
        } else if ( p.y < minY.y ) {
          minY = p;
        }
        if ( p.x < minX.x ) {
          minX = p;
        } else if ( p.x > maxX.x ) {
          maxX = p;
        }
      }
    }

    /**
     * Returns the point with the minimum Y coordinate.
     */
    public Point getMinY() {
      return minY;
    }

    /**
     * Returns the point with the maximum Y coordinate.
     */
    public Point getMaxY() {
      return maxY;
    }

    /**
     * Returns the point with the minimum X coordinate.
     */
    public Point getMinX() {
      return minX;
    }

    /**
     * Returns the point with the maximum X coordinate.
     */
    public Point getMaxX() {
      return maxX;
    }
  }
}
