/*
 * The embedding as the segment router reads it: a label layout graph together with the
 * orthogonal shape (a LabelLayoutContext) of its edges. Per edge it gives the side the edge
 * leaves its source in and the kind of segment it makes: 1 a straight edge, 2 the reverse of an
 * edge (routed with that edge), 3 an edge with bends, 4 a self-loop (out and back); per node
 * whether it is an inner (label) node, the start node (source of the pivot edge) or marked.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

class RoutingGraph extends LabelLayoutGraph {

  /** Maps an edge to its counterpart. */
  interface EdgeMapping {
    Edge map(Edge edge);
  }

  private final LabelLayoutContext shape;

  RoutingGraph(LabelLayoutContext shape) {
    super(shape.getGraph());
    this.shape = shape;
  }

  public EdgeRouteCursor dummyNodes() {
    return shape.dummyNodes();
  }

  public PortSide portSide(Edge edge) {
    return shape.getPortSide(edge);
  }

  public int segmentType(Edge edge) {
    if (edge.isSelfLoop()) {
      return 4;
    }
    if (shape.isReversed(edge)) {
      return 2;
    }
    return shape.sizeOf(edge) == 0 ? 1 : 3;
  }

  public boolean isInnerNode(Node node) {
    return shape.isLabelNode(node);
  }

  public boolean isStartNode(Node node) {
    Edge pivot = shape.layoutGraph().getPivotEdge();
    return pivot != null && pivot.source() == node;
  }

  public boolean isMarked(Node node) {
    return shape.isMarked(node);
  }

  /** What the layout keeps for an edge (see LabelLayoutGraph.getInfo). */
  public Object edgeInfo(Edge edge) {
    return shape.layoutGraph().getInfo(edge);
  }

  /** Whether an edge's info marks it: a Boolean true. */
  public boolean isFlagged(Object info) {
    return Boolean.TRUE.equals(info);
  }

  /** The mapping of each edge to its reverse. */
  public EdgeMapping edgeMapping() {
    return new EdgeMapping() {
      @Override
      public Edge map(Edge edge) {
        return shape.getOpposite(edge);
      }
    };
  }
}
