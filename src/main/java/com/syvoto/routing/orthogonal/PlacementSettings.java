/*
 * The spacing settings of the label placement (node spacing, edge spacing and an optional grid
 * the candidate segments snap to) and the geometric helpers the placement sweep uses: tolerant
 * comparison, grid rounding, enlarged boxes of nodes and segments, and the sides of a node box.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BoundingBox;

class PlacementSettings {
  /**
   * Coordinates closer than this count as equal.
   */
  static final double EPSILON = 1.0E-4;

  /**
   * Node map for a style name; the placement marks the boxes of its candidates with it.
   */
  static final TypedKey<Object> NODE_STYLE_KEY = new TypedKey<Object>(PlacementSettings.class, "NodeStyleDpKey");

  private final int nodeSpacing;
  private final int edgeSpacing;
  private final Grid grid;

  /**
   * @param grid the grid to snap candidates to, or null for none
   */
  PlacementSettings(int nodeSpacing, int edgeSpacing, Grid grid) {
    this.nodeSpacing = nodeSpacing;
    this.edgeSpacing = edgeSpacing;
    this.grid = grid;
  }

  int getNodeSpacing() {
    return nodeSpacing;
  }

  int getEdgeSpacing() {
    return edgeSpacing;
  }

  boolean isGridEnabled() {
    return grid != null;
  }

  Grid getGrid() {
    return grid;
  }

  int getGridSpacing() {
    return grid != null ? grid.spacing : 0;
  }

  /**
   * Compares two coordinates, taking values closer than EPSILON as equal.
   */
  static int compare(double a, double b) {
    if (approxEquals(a, b)) {
      return 0;
    }
    return a < b ? -1 : 1;
  }

  static boolean approxEquals(double a, double b) {
    return Math.abs(a - b) < EPSILON;
  }

  /**
   * Returns the grid line origin + k * spacing nearest to value that lies in [min, max], or NaN if
   * there is none.
   */
  static double alignToGrid(double value, int origin, int spacing, double min, double max) {
    if (spacing <= 0) {
      return value;
    }
    double k = Math.round((value - origin) / spacing);
    double line = origin + k * spacing;
    if (line < min) {
      line += spacing;
    } else if (line > max) {
      line -= spacing;
    }
    return line >= min && line <= max ? line : Double.NaN;
  }

  /**
   * Rounds value up (or down) to the next grid line origin + k * spacing.
   */
  static double roundToGrid(double value, int origin, int spacing, boolean up) {
    if (spacing <= 0) {
      return value;
    }
    double k = (value - origin) / spacing;
    return origin + (up ? Math.ceil(k) : Math.floor(k)) * spacing;
  }

  /**
   * The box grown by d on every side.
   */
  static Rectangle enlargedBounds(double x, double y, double width, double height, double d) {
    return new Rectangle(x - d, y - d, width + 2 * d, height + 2 * d);
  }

  /**
   * The box of the segment grown by d on every side.
   */
  static Rectangle segmentBounds(Segment segment, double d) {
    double x = Math.min(segment.getStartX(), segment.getEndX());
    double y = Math.min(segment.getStartY(), segment.getEndY());
    return enlargedBounds(x, y, Math.abs(segment.getEndX() - segment.getStartX()),
        Math.abs(segment.getEndY() - segment.getStartY()), d);
  }

  /**
   * The sides of the box, clockwise: north, east, south, west.
   */
  static Segment[] getSides(BoundingBox box) {
    double x0 = box.getX();
    double y0 = box.getY();
    double x1 = x0 + box.getWidth();
    double y1 = y0 + box.getHeight();
    return new Segment[] {
        new Segment(x0, y0, x1, y0),
        new Segment(x1, y0, x1, y1),
        new Segment(x0, y1, x1, y1),
        new Segment(x0, y0, x0, y1)};
  }

  /**
   * The points of a path list as an array.
   */
  static Point[] toPoints(CoordinateList path) {
    return path.toArray(new Point[path.size()]);
  }

  /**
   * A grid: its origin and the distance of its lines.
   */
  static class Grid {
    private final Point origin;
    private final int spacing;

    Grid(Point origin, int spacing) {
      this.origin = origin;
      this.spacing = spacing;
    }

    Point getOrigin() {
      return origin;
    }
  }
}
