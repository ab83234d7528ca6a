/*
 * The Point of each node of a chain map.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Node;
import java.util.Iterator;
import java.util.LinkedHashMap;

class PointMap {
  private final LinkedHashMap<Node, Point> points = new LinkedHashMap<Node, Point>();

  public void put(Node node, Point point) {
    points.put(node, point);
  }

  public Point getPoint(Node node) {
    return points.get(node);
  }

  /** The points, in the order they were put. */
  public Iterator<Point> iterator() {
    return points.values().iterator();
  }
}
