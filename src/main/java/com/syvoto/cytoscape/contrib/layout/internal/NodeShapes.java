/*
 * The node outlines of the host's node shapes as the library's intersection calculators: each one
 * finds where a line from a point in the node (relative to its centre) leaves the node's outline,
 * scaled to the node's box. RECTANGLE, the box itself, stands for every shape without its own
 * constant.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.geom.Point;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.IntersectionCalculator;

final class NodeShapes
{
  static final IntersectionCalculator ELLIPSE = new Ellipse();

  static final IntersectionCalculator DIAMOND = new Polygon( 0, -0.5, 0.5, 0, 0, 0.5, -0.5, 0 );

  static final IntersectionCalculator HEXAGON = new Polygon( -0.5, 0, -0.25, -0.5, 0.25, -0.5, 0.5, 0, 0.25, 0.5,
      -0.25, 0.5 );

  // a regular octagon in a square box: each corner cut is 1 / (2 + sqrt 2) of the side
  private static final double CUT = 0.5 - 1 / ( 2 + Math.sqrt( 2 ) );

  static final IntersectionCalculator OCTAGON = new Polygon( -CUT, -0.5, CUT, -0.5, 0.5, -CUT, 0.5, CUT, CUT, 0.5,
      -CUT, 0.5, -0.5, CUT, -0.5, -CUT );

  static final IntersectionCalculator PARALLELOGRAM = new Polygon( -0.25, -0.5, 0.5, -0.5, 0.25, 0.5, -0.5, 0.5 );

  static final IntersectionCalculator TRIANGLE = new Polygon( 0, -0.5, 0.5, 0.5, -0.5, 0.5 );

  static final IntersectionCalculator RECTANGLE = new Polygon( -0.5, -0.5, 0.5, -0.5, 0.5, 0.5, -0.5, 0.5 );

  private NodeShapes()
  {
  }

  /**
   * A polygon given by its corners as fractions of the box size, relative to the box centre. Of
   * the points where the ray from (xOffset, yOffset) in direction (dx, dy) crosses a side, the
   * last one is where the line leaves the outline.
   */
  private static final class Polygon implements IntersectionCalculator
  {
    private final double[] corners;

    Polygon( final double... corners )
    {
      this.corners = corners;
    }

    @Override
    public Point calculateIntersectionPoint( final BoundingBox node, final double xOffset, final double yOffset,
        final double dx, final double dy )
    {
      final double w = node.getWidth();
      final double h = node.getHeight();
      double last = -1;
      for ( int i = 0; i < corners.length; i += 2 )
      {
        final int j = ( i + 2 ) % corners.length;
        final double ax = corners[i] * w;
        final double ay = corners[i + 1] * h;
        final double ex = corners[j] * w - ax;
        final double ey = corners[j + 1] * h - ay;
        // solve offset + t * d = a + u * e
        final double det = ex * dy - ey * dx;
        if ( det == 0 )
        {
          continue;
        }
        final double rx = ax - xOffset;
        final double ry = ay - yOffset;
        final double t = ( ex * ry - ey * rx ) / det;
        final double u = ( dx * ry - dy * rx ) / det;
        if ( t >= 0 && u >= 0 && u <= 1 && t > last )
        {
          last = t;
        }
      }
      return last < 0 ? null : new Point( xOffset + last * dx, yOffset + last * dy );
    }
  }

  /**
   * The ellipse inscribed in the box: the larger root of the ray's quadratic equation.
   */
  private static final class Ellipse implements IntersectionCalculator
  {
    @Override
    public Point calculateIntersectionPoint( final BoundingBox node, final double xOffset, final double yOffset,
        final double dx, final double dy )
    {
      final double a = node.getWidth() * 0.5;
      final double b = node.getHeight() * 0.5;
      if ( a <= 0 || b <= 0 || ( dx == 0 && dy == 0 ) )
      {
        return null;
      }
      final double qa = dx * dx / ( a * a ) + dy * dy / ( b * b );
      final double qb = 2 * ( xOffset * dx / ( a * a ) + yOffset * dy / ( b * b ) );
      final double qc = xOffset * xOffset / ( a * a ) + yOffset * yOffset / ( b * b ) - 1;
      final double disc = qb * qb - 4 * qa * qc;
      if ( disc < 0 )
      {
        return null;
      }
      final double t = ( -qb + Math.sqrt( disc ) ) / ( 2 * qa );
      return t < 0 ? null : new Point( xOffset + t * dx, yOffset + t * dy );
    }
  }
}
