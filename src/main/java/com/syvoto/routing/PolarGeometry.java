/*
 * Polar coordinates around the layout centre: PolarPoint holds a radius and an angle in [0, 2π),
 * tells whether the shorter way to another point crosses the angle 0, and measures signed angle
 * differences along that way.
 */
package com.syvoto.routing;

/**
 * Polar placements and their angle arithmetic.
 */
public final class PolarGeometry
{
  private static final double FULL_CIRCLE = 2.0d * Math.PI;

  private PolarGeometry() {
  }

  /**
   * Reduces an angle to the range [0, 2π).
   */
  static double normalize( double angle ) {
    double a = angle % FULL_CIRCLE;
    return a < 0 ? a + FULL_CIRCLE : a;
  }

  /**
   * A point given by its distance from the centre and its angle.
   */
  public static class PolarPoint
  {
    /** The distance from the centre. */
    public final double radius;
    /** The angle in radians, in [0, 2π). */
    public final double angle;

    PolarPoint( double radius, double angle ) {
      this.radius = radius;
      this.angle = normalize( angle );
    }

    /**
     * Creates a point; the angle is reduced to [0, 2π).
     */
    public static PolarPoint create( double radius, double angle ) {
      return new PolarPoint( radius, angle );
    }

    /**
     * Returns true when the shorter way from this point's angle to the other's crosses the
     * angle 0, that is when the plain difference of the two angles exceeds π.
     */
    public boolean wrapsAround( PolarPoint other ) {
      return Math.abs( other.angle - angle ) > Math.PI;
    }

    /**
     * Returns the signed angle from the source angle to the target angle; when wrapping, the
     * way across the angle 0 is taken, so the result lies in [-π, π] for normalized angles.
     */
    public static double angleDifference( double sourceAngle, double targetAngle, boolean wrapping ) {
      double d = targetAngle - sourceAngle;
      if ( wrapping ) {
        d = d > 0 ? d - FULL_CIRCLE : d + FULL_CIRCLE;
      }
      return d;
    }
  }
}
