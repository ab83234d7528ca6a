/*
 * Collects the boxes the partition visitors register before the cells are visited: obstacle boxes
 * and label boxes, each with its data. For a cell it answers which registered boxes reach into it
 * and which graph nodes lie in it.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of obstacle and label boxes for the routing cells.
 */
public class LayoutSink {

  private final GraphData graph;
  private final List<Obstacle> obstacles = new ArrayList<>();
  private final List<Obstacle> labelBoxes = new ArrayList<>();

  public LayoutSink(GraphData graph) {
    this.graph = graph;
  }

  public void add(Bounds2 bounds, Object data) {
    obstacles.add(new Obstacle(bounds, data));
  }

  public void addLabelBox(Bounds2 bounds, Object data) {
    labelBoxes.add(new Obstacle(bounds, data));
  }

  /**
   * The obstacles whose boxes reach into the cell.
   */
  public List<Obstacle> getObstacles(Node cell) {
    return within(obstacles, cell);
  }

  /**
   * The label boxes that reach into the cell.
   */
  public List<Obstacle> getEdgesOf(Node cell) {
    return within(labelBoxes, cell);
  }

  /**
   * The graph nodes whose boxes reach into the cell.
   */
  public List<Object> getBlockingNodes(Node cell) {
    List<Object> result = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (overlaps(graph.getBounds(nc.node()), cell.getBounds())) {
        result.add(nc.node());
      }
    }
    return result;
  }

  private static List<Obstacle> within(List<Obstacle> boxes, Node cell) {
    List<Obstacle> result = new ArrayList<>();
    for (Obstacle obstacle : boxes) {
      if (overlaps(obstacle.getBounds(), cell.getBounds())) {
        result.add(obstacle);
      }
    }
    return result;
  }

  /**
   * Whether the two boxes share an area; touching borders do not count.
   */
  static boolean overlaps(Bounds2 a, Bounds2 b) {
    return a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
        && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
  }
}
