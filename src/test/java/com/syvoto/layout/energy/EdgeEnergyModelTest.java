/*
 * Checks the rule the label energy model rests on: a candidate that overlaps a node scores lower
 * than before the overlap was registered, and lower than a free candidate of the same size; and
 * that a box turned sideways overlaps its own bounds fully.
 */
package com.syvoto.layout.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.energy.Element;
import org.junit.jupiter.api.Test;

class EdgeEnergyModelTest {

  @Test
  void nodeOverlapLowersTheScore() {
    DefaultGraph graph = new DefaultGraph();
    Node node = graph.createNode();
    graph.setSize(node, 40, 40);
    graph.setLocation(node, 0, 0);
    PortSide free = new PortSide(new BoxPlacement(100, 100, 20, 10), null, null, false);
    PortSide overlapping = new PortSide(new BoxPlacement(10, 10, 20, 10), null, null, false);
    CoordinateList candidates = new CoordinateList();
    candidates.add(free);
    candidates.add(overlapping);
    EdgeEnergyModel model = new EdgeEnergyModel(new Element[] {new Element(candidates, false)}, graph);
    double before = model.score(overlapping);
    assertEquals(model.score(free), before, 1e-9);

    model.addEdgeLength(overlapping, node, graph.getBounds(node));

    assertTrue(model.score(overlapping) < before);
    assertEquals(before, model.score(free), 1e-9);
  }

  @Test
  void boxPointingLeftFullyOverlapsItsOwnBounds() {
    BoxPlacement left = new BoxPlacement(50, 50, 20, 10, -1, 0);
    assertEquals(1.0, OverlapCalculator.overlapRatioWithRect(left, left.getBounds()), 1e-9);
  }
}
