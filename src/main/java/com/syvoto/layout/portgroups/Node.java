/*
 * A cell of the routing partition: a rectangle of the plane with a map of data the partition
 * visitors attach (nearby nodes, obstacles, grid indices), the probes of its four borders, the
 * endpoints of fixed edge runs inside it and a filter that checks candidate probes against the
 * paths already routed through it.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A rectangular cell of the routing partition.
 */
public class Node {

  /**
   * The four borders of a cell.
   */
  public enum Side {
    LEFT, RIGHT, TOP, BOTTOM
  }

  private final Bounds2 bounds;
  private final Map<Object, Object> data = new HashMap<>();
  private final EndpointQueue endpoints = new EndpointQueue();
  private final PortFilter solver;

  public Node(Bounds2 bounds, double minDistance) {
    this.bounds = bounds;
    this.solver = new PortFilter(this, minDistance);
  }

  /**
   * Returns a cell covering the bounds of all given cells, or null for an empty list.
   */
  public static Node centerOf(List<Object> cells) {
    if (cells.isEmpty()) {
      return null;
    }
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Object o : cells) {
      Node cell = (Node) o;
      minX = Math.min(minX, cell.getMinX());
      minY = Math.min(minY, cell.getMinY());
      maxX = Math.max(maxX, cell.getMaxX());
      maxY = Math.max(maxY, cell.getMaxY());
    }
    return new Node(new Bounds2(minX, minY, maxX - minX, maxY - minY), ((Node) cells.get(0)).solver.getMinDistance());
  }

  public Bounds2 getBounds() {
    return bounds;
  }

  public double getMinX() {
    return bounds.getX();
  }

  public double getMaxX() {
    return bounds.getX() + bounds.getWidth();
  }

  public double getMinY() {
    return bounds.getY();
  }

  public double getMaxY() {
    return bounds.getY() + bounds.getHeight();
  }

  public Object getData(Object key) {
    return data.get(key);
  }

  public void setData(Object key, Object value) {
    data.put(key, value);
  }

  /**
   * Returns the probe of the given border; left and right borders give vertical probes.
   */
  public Probe getProbe(Side side) {
    Probe probe;
    switch (side) {
      case LEFT:
        probe = new Probe(getMinY(), getMaxY(), getMinX(), true);
        probe.setLeft(true);
        break;
      case RIGHT:
        probe = new Probe(getMinY(), getMaxY(), getMaxX(), true);
        break;
      case TOP:
        probe = new Probe(getMinX(), getMaxX(), getMinY(), false);
        probe.setLeft(true);
        break;
      default:
        probe = new Probe(getMinX(), getMaxX(), getMaxY(), false);
        break;
    }
    return probe;
  }

  public PortFilter getSolver() {
    return solver;
  }

  public EndpointQueue getEndpoints() {
    return endpoints;
  }

  @Override
  public String toString() {
    return "Cell[" + getMinX() + "," + getMinY() + " - " + getMaxX() + "," + getMaxY() + "]";
  }
}
