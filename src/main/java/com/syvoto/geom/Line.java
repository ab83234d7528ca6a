/*
 * Holds a straight line as the coefficients of a*x + b*y + c = 0, built either from two points or
 * from a point and a direction, and answers point-on-line and intersection queries. Both
 * constructors bring the line into one of two forms: a vertical form, or a form with b = -1. Every
 * zero test goes through the same absolute tolerance.
 */
package com.syvoto.geom;

/**
 * A very simple representation of a line.
 */
public class Line {
  /**
   * Absolute tolerance for all zero and equality tests: values closer than 1e-5 count as equal.
   */
  private static final double epsilon = 0.00001;
  /**
   * Set once by a constructor: vertical lines get a = 1 and b = 0, all other lines get b = -1.
   */
  private double a, b, c;

  /**
   * Creates a new line using the given pt and the direction.
   */
  public Line(Point pt, Vector2D direction) {
    // The second point is the result of Vector2D.translate(pt, direction), which is then passed to
    // the two-point constructor.
    this(pt, Vector2D.translate(pt, direction));
  }

  /**
   * Creates a new line using the given two points.
   */
  public Line(Point p, Point q) {
    // Nearly equal x values mean a vertical line x = p.x, stored as 1*x + 0*y - p.x = 0. This
    // branch also avoids dividing by a near-zero x difference below.
    if(approxEqual(p.getX(), q.getX())) {
      a = 1;
      b = 0;
      c = -p.getX();
    } else {
      b = -1;
      // The slope-intercept form y = m*x + n becomes m*x - y + n = 0. For p = (0, 1) and q = (2,
      // 5) this gives m = 2 and n = 1, so a = 2, b = -1 and c = 1.
      double m = (q.getY() - p.getY()) / (q.getX() - p.getX());
      double n = p.getY() - p.getX() * m;
      //Line: y = n + m*x
      a = m;
      c = n;
    }
  }

  /**
   * Returns the factors of the x component of the line equation ax + by + c = 0.
   */
  public double getXCoeff() {
    return a;
  }

  /**
   * Returns the factors of the y component of the line equation ax + by + c = 0.
   */
  public double getYCoeff() {
    return b;
  }

  /**
   * Returns the factors of the constant component of the line equation ax + by + c = 0.
   */
  public double getConstant() {
    return c;
  }

  /**
   * Returns the parameters of the line formatted as String.
   */
  public String toString() {
    return "a: " + a + " b: " + b + " c: " + c;
  }

  //y = (-a*x - c) / b

  /**
   * Calculates the y-value of this line at the given x-value.
   */
  public Point yAtX(Point xPt) {
    // A vertical line (b near zero) has no single y for a given x, so null is returned. Only the x
    // of the argument is read; with a = 2, b = -1, c = 1 and x = 3 the result is (3, 7).
    if(isZero(b)) return null;
    double y = (-a * xPt.getX() - c) / b;
    return new Point(xPt.getX(), y);
  }

  //x = (-b*y - c) / a

  /**
   * Calculates the x-value of this line at the given y-value.
   */
  public Point xAtY(Point yPt) {
    // A horizontal line (a near zero) has no single x for a given y, so null is returned. Only the
    // y of the argument is read.
    if(isZero(a)) return null;
    double x = (-b * yPt.getY() - c) / a;
    return new Point(x, yPt.getY());
  }

  /**
   * Calculates the intersection point of the given two lines.
   * @param L1 the first line
   * @param L2 the second line
   */
  public static final Point intersect(Line L1, Line L2) {
    // Two horizontal lines, or two vertical lines, are parallel, so null is returned.
    if(isZero(L1.getXCoeff()) && isZero(L2.getXCoeff())) {
      return null;
    }
    if(isZero(L1.getYCoeff()) && isZero(L2.getYCoeff())) {
      return null;
    }
    // Lines with equal slopes are parallel, so null is returned.
    if(isZero(L1.getXCoeff() * L2.getYCoeff() - L2.getXCoeff() * L1.getYCoeff())) {
      return null;
    }

    //try to avoid division through zero
    if(isZero(L2.getYCoeff())) {
      Line tmp = L1;
      L1 = L2;
      L2 = tmp;
    }

    double a = L1.getXCoeff();
    double b = L1.getYCoeff();
    // c holds the constant moved to the right-hand side, giving a*x + b*y = c.
    double c = -L1.getConstant();

    // Substitutes x = (c - b*y)/a into L2 and solves for y. Example: with L1 = x - 1 = 0 after the
    // swap and L2 = 2x - y + 1 = 0, y = (-1 - 2*1)/(-1 - 0) = 3, then x = 1, so the result is (1,
    // 3).
    if(!isZero(a)) {
      //x = (c - b * y) / a
      double y =
          (-L2.getConstant() - L2.getXCoeff() / a * c) / (L2.getYCoeff() - L2.getXCoeff() / a * b);
      double x = (c - (y * b)) / a;
      return new Point(x, y);
    } else {
      // L1 is horizontal here, so b*y = c gives its y coordinate. The local x holds that y
      // coordinate and the local y holds the x coordinate solved from L2, hence the swapped
      // constructor arguments.
      double x = c / b;
      double y = (L2.getConstant() + L2.getYCoeff() * x) / -L2.getXCoeff();
      return new Point(y, x);
    }
  }

  private static boolean isZero(double p) {
    return approxEqual(p, 0);
  }

  private static boolean approxEqual(double d1, double d2) {
    return (Math.abs(d1 - d2) < epsilon);
  }
}
