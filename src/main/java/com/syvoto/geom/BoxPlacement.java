/*
 * A box that may be rotated, such as a placed label: its anchor is the corner from which the box
 * rises height along the unit up vector and reaches width along the right vector (-upY, upX).
 * The default up vector (0, -1) gives an axis-parallel box whose anchor is the lower left corner.
 * The corners run anchor, anchor + height * up, that point + width * right, anchor + width * right.
 * The static tests work in the box's own frame and accept points within eps outside the box (a
 * negative eps asks for points that deep inside).
 */
package com.syvoto.geom;

public class BoxPlacement implements RectItem {
  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private final double upX;
  private final double upY;

  /**
   * An axis-parallel box with the upper left corner (x, y).
   */
  public BoxPlacement(double x, double y, double width, double height) {
    this(x, y + height, width, height, 0, -1);
  }

  /**
   * A copy of the given box.
   */
  public BoxPlacement(BoxPlacement b) {
    this(b.anchorX, b.anchorY, b.width, b.height, b.upX, b.upY);
  }

  public BoxPlacement(Bounds2 rect) {
    this(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
  }

  /**
   * A box at the given anchor whose up vector points along (upX, upY), which is normalised.
   */
  public BoxPlacement(double anchorX, double anchorY, double width, double height, double upX, double upY) {
    double length = Math.sqrt(upX * upX + upY * upY);
    if (length == 0) {
      throw new IllegalArgumentException("The up vector must not be zero");
    }
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.width = width;
    this.height = height;
    this.upX = upX / length;
    this.upY = upY / length;
  }

  public double getAnchorX() {
    return anchorX;
  }

  public double getAnchorY() {
    return anchorY;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getUpX() {
    return upX;
  }

  public double getUpY() {
    return upY;
  }

  /**
   * The size of the box.
   */
  public PortConstraint getGeometry() {
    return new PortConstraint(width, height);
  }

  public Point getCenter() {
    return new Point(anchorX + 0.5 * (height * upX - width * upY), anchorY + 0.5 * (height * upY + width * upX));
  }

  /**
   * Moves the box so that its center is (x, y).
   */
  public void setCenter(double x, double y) {
    Point c = getCenter();
    anchorX += x - c.x;
    anchorY += y - c.y;
  }

  /**
   * The smallest axis-parallel rectangle that holds the box.
   */
  /**
   * Changes width and height, keeping the center and the up vector.
   */
  public void setSize(double width, double height) {
    Point c = getCenter();
    this.width = width;
    this.height = height;
    setCenter(c.x, c.y);
  }

  @Override
  public Bounds2 getBounds() {
    double[] c = getCorners(this);
    double minX = Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6]));
    double minY = Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7]));
    double maxX = Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6]));
    double maxY = Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7]));
    return new Bounds2(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * The upper left corner of getBounds().
   */
  public Point getLocation() {
    Bounds2 b = getBounds();
    return new Point(b.getX(), b.getY());
  }

  /**
   * Moves the box so that the upper left corner of getBounds() is (x, y).
   */
  public void setLocation(double x, double y) {
    Point p = getLocation();
    anchorX += x - p.x;
    anchorY += y - p.y;
  }

  /**
   * The corners as x, y pairs in the order anchor, anchor + height * up, the far corner,
   * anchor + width * right.
   */
  public static double[] getCorners(BoxPlacement b) {
    double hx = b.upX * b.height;
    double hy = b.upY * b.height;
    double wx = -b.upY * b.width;
    double wy = b.upX * b.width;
    return new double[] {b.anchorX, b.anchorY, b.anchorX + hx, b.anchorY + hy, b.anchorX + hx + wx,
        b.anchorY + hy + wy, b.anchorX + wx, b.anchorY + wy};
  }

  public static boolean containsPoint(BoxPlacement b, double x, double y, double eps) {
    double dx = x - b.anchorX;
    double dy = y - b.anchorY;
    double along = dx * b.upX + dy * b.upY;
    double across = -dx * b.upY + dy * b.upX;
    return along >= -eps && along <= b.height + eps && across >= -eps && across <= b.width + eps;
  }

  public static boolean containsPoint(BoxPlacement b, Point p, double eps) {
    return containsPoint(b, p.x, p.y, eps);
  }

  /**
   * Whether every corner of inner lies in outer.
   */
  public static boolean contains(BoxPlacement outer, BoxPlacement inner, double eps) {
    double[] c = getCorners(inner);
    for (int i = 0; i < c.length; i += 2) {
      if (!containsPoint(outer, c[i], c[i + 1], eps)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the segment meets the box, found by clipping it to the box in the box's frame
   * (Liang-Barsky).
   */
  public static boolean intersects(BoxPlacement b, Bend segment, double eps) {
    double sx = segment.getStart().x - b.anchorX;
    double sy = segment.getStart().y - b.anchorY;
    double ex = segment.getEnd().x - b.anchorX;
    double ey = segment.getEnd().y - b.anchorY;
    double a0 = sx * b.upX + sy * b.upY;
    double c0 = -sx * b.upY + sy * b.upX;
    double da = ex * b.upX + ey * b.upY - a0;
    double dc = -ex * b.upY + ey * b.upX - c0;
    double[] t = {0, 1};
    return clip(-da, a0 + eps, t) && clip(da, b.height + eps - a0, t) && clip(-dc, c0 + eps, t)
        && clip(dc, b.width + eps - c0, t);
  }

  /**
   * Whether the box meets the axis-parallel rectangle, the box grown by eps on each side.
   */
  public static boolean isNear(BoxPlacement b, Bounds2 rect, double eps) {
    double[] c = getCorners(b);
    for (int i = 0; i < c.length; i += 2) {
      if (c[i] >= rect.getX() - eps && c[i] <= rect.getX() + rect.getWidth() + eps
          && c[i + 1] >= rect.getY() - eps && c[i + 1] <= rect.getY() + rect.getHeight() + eps) {
        return true;
      }
    }
    double x1 = rect.getX();
    double y1 = rect.getY();
    double x2 = x1 + rect.getWidth();
    double y2 = y1 + rect.getHeight();
    return intersects(b, new Bend(new Point(x1, y1), new Point(x2, y1)), eps)
        || intersects(b, new Bend(new Point(x2, y1), new Point(x2, y2)), eps)
        || intersects(b, new Bend(new Point(x2, y2), new Point(x1, y2)), eps)
        || intersects(b, new Bend(new Point(x1, y2), new Point(x1, y1)), eps);
  }

  /**
   * One Liang-Barsky step: keeps the part of the parameter range t where p * t <= q.
   */
  private static boolean clip(double p, double q, double[] t) {
    if (p == 0) {
      return q >= 0;
    }
    double r = q / p;
    if (p < 0) {
      if (r > t[1]) {
        return false;
      }
      t[0] = Math.max(t[0], r);
    } else {
      if (r < t[0]) {
        return false;
      }
      t[1] = Math.min(t[1], r);
    }
    return true;
  }

  public boolean equals(Object o) {
    if (!(o instanceof BoxPlacement)) {
      return false;
    }
    BoxPlacement b = (BoxPlacement) o;
    return anchorX == b.anchorX && anchorY == b.anchorY && width == b.width && height == b.height
        && upX == b.upX && upY == b.upY;
  }

  public int hashCode() {
    long h = Double.doubleToLongBits(anchorX + 0.0) * 31 + Double.doubleToLongBits(anchorY + 0.0);
    h = h * 31 + Double.doubleToLongBits(width + 0.0);
    h = h * 31 + Double.doubleToLongBits(height + 0.0);
    h = h * 31 + Double.doubleToLongBits(upX + 0.0);
    h = h * 31 + Double.doubleToLongBits(upY + 0.0);
    return (int) (h ^ (h >>> 32));
  }

  public String toString() {
    return "BoxPlacement[anchor=(" + anchorX + "," + anchorY + "), size=" + width + "x" + height + ", up=(" + upX
        + "," + upY + ")]";
  }
}
