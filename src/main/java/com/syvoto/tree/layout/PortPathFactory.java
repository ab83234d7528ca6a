/*
 * Builders for the paths routers add to a route's connector. OrientedPathBuilder walks from the
 * connector around the route's node box in compass steps; SegmentBuilder lays an edge from a
 * child's connector through anchor points. Both work in the frame of the route they are given.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Point;

import java.util.ArrayList;
import java.util.List;

public final class PortPathFactory {
  /** Length of one step of an OrientedPathBuilder. */
  static final double STEP = 10;

  private PortPathFactory() {
  }

  /** A fixed point that segments may run to. */
  public static final class PortAnchor {
    private final Point point;

    public PortAnchor(Point point) {
      this.point = point;
    }

    public Point getPoint() {
      return point;
    }
  }

  /**
   * Extends the connector path of route. A turn moves the path's end along one axis: steps times
   * STEP beyond the side of box's node box, or beyond the current end when fromBox is false.
   */
  public static final class OrientedPathBuilder {
    private final EdgeRoute route;

    private final EdgeRoute box;

    private double x, y;

    public OrientedPathBuilder(EdgeRoute route, EdgeRoute box) {
      this.route = route;
      this.box = box;
      this.x = route.getConnectorX();
      this.y = route.getConnectorY();
    }

    private void add() {
      route.addConnectorPoint(x, y);
    }

    public void turnNorth(int steps, boolean fromBox) {
      y = (fromBox ? box.getBounds().getMinY() : y) - steps * STEP;
      add();
    }

    public void turnSouth(int steps, boolean fromBox) {
      y = (fromBox ? box.getBounds().getMaxY() : y) + steps * STEP;
      add();
    }

    public void turnEast(int steps, boolean fromBox) {
      x = (fromBox ? box.getBounds().getMaxX() : x) + steps * STEP;
      add();
    }

    public void turnWest(int steps, boolean fromBox) {
      x = (fromBox ? box.getBounds().getMinX() : x) - steps * STEP;
      add();
    }

    /** Last step, running from the current end. */
    public void endNorth(int steps) {
      turnNorth(steps, false);
    }

    public void endSouth(int steps) {
      turnSouth(steps, false);
    }

    public void endEast(int steps) {
      turnEast(steps, false);
    }

    public void endWest(int steps) {
      turnWest(steps, false);
    }
  }

  /**
   * Lays the path of an edge from the connector of a child route. Reference 0 is that connector,
   * references 1, 2, ... the anchors in the order added. build adds the path to the route's
   * connector and closes it.
   */
  public static final class SegmentBuilder {
    private final EdgeRoute route;

    private final List<Point> references = new ArrayList<Point>();

    private final List<Point> path = new ArrayList<Point>();

    /** 0: a segment runs vertically first, 1: horizontally first. */
    private int mode;

    public SegmentBuilder(EdgeRoute route) {
      this.route = route;
      references.add(new Point(route.getConnectorX(), route.getConnectorY()));
    }

    public void addAnchor(PortAnchor anchor) {
      references.add(anchor.getPoint());
    }

    public void setMode(int mode) {
      this.mode = mode;
    }

    private Point end() {
      return path.isEmpty() ? references.get(0) : path.get(path.size() - 1);
    }

    private void append(Point p) {
      Point last = end();
      if (last.getX() != p.getX() || last.getY() != p.getY()) {
        path.add(p);
      }
    }

    /** Adds an orthogonal segment from the path's end to reference index. */
    public void addSegment(int index) {
      Point from = end();
      Point to = references.get(index);
      append(mode == 0 ? new Point(from.getX(), to.getY()) : new Point(to.getX(), from.getY()));
      append(to);
    }

    /** Adds reference index as a bend. */
    public void addBend(int index) {
      append(references.get(index));
    }

    /** The end of the path, where the edge meets its source. */
    public Point getOrigin() {
      return end();
    }

    public void build() {
      for (Point p : path) {
        route.addConnectorPoint(p.getX(), p.getY());
      }
      route.updateConnector();
    }
  }
}
