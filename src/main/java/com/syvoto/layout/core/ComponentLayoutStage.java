/*
 * The component stage of AbstractLayoutStage: lays out each connected component of the graph
 * (edges taken undirected) on its own by running the rest of the chain with the other components
 * hidden, then places the components next to each other as the arrangement says, keeping SPACING
 * between their bounding boxes. A connected graph goes straight to the rest of the chain.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.Rectangle;

public class ComponentLayoutStage extends LayoutStage {
  /**
   * Gap kept between the bounding boxes of neighbouring components.
   */
  public static final double SPACING = 20;

  private ComponentArrangement arrangement = ComponentArrangement.ROWS;

  public ComponentArrangement getArrangement() {
    return arrangement;
  }

  public void setArrangement(ComponentArrangement arrangement) {
    if (arrangement == null) {
      throw new IllegalArgumentException("No arrangement");
    }
    this.arrangement = arrangement;
  }

  @Override
  public void visitGraph(GraphData graph) {
    DataMap partOf = graph.createNodeMap();
    int count = PortCounter.count(graph, partOf);
    if (count <= 1) {
      graph.disposeNodeMap(partOf);
      notifyNext(graph);
      return;
    }
    NodeStack[] parts = new NodeStack[count];
    for (int i = 0; i < count; i++) {
      parts[i] = new NodeStack();
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      parts[partOf.asInt(nc.node())].add(nc.node());
    }
    graph.disposeNodeMap(partOf);

    Rectangle[] bounds = new Rectangle[count];
    for (int i = 0; i < count; i++) {
      ElementBuffer others = new ElementBuffer(graph);
      for (int j = 0; j < count; j++) {
        if (j != i) {
          others.add(parts[j]);
        }
      }
      notifyNext(graph);
      bounds[i] = BoundsCalculator.calculateBounds(graph, parts[i].cursor(), graph.edges());
      others.flush();
    }

    Rectangle[] boxes = new Rectangle[count];
    for (int i = 0; i < count; i++) {
      boxes[i] = new Rectangle(0, 0, bounds[i].width + SPACING, bounds[i].height + SPACING);
    }
    switch (arrangement) {
      case ROWS:
        BoundsCalculator.arrangeInRows(boxes, new Rectangle(), 1.0, Alignment.LEADING);
        break;
    }
    for (int i = 0; i < count; i++) {
      BoundsCalculator.translate(graph, parts[i].cursor(), boxes[i].x - bounds[i].x, boxes[i].y - bounds[i].y);
    }
  }
}
