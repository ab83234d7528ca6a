/*
 * The side of every edge (0 none, 1 first, 2 second) and the first and last edge of every node,
 * as the ordering stage reads and writes them, kept in an EdgeSequencer: the side is its port
 * index, the first edge its first incoming edge, the last edge its first outgoing edge.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

class EdgeSideAssignment {
  private final EdgeSequencer sequencer;

  EdgeSideAssignment(EdgeSequencer sequencer) {
    this.sequencer = sequencer;
  }

  public int getSide(Edge edge) {
    return sequencer.portIndex(edge);
  }

  public void setSide(Edge edge, int side) {
    sequencer.setPortIndex(edge, side);
  }

  public void setFirstEdge(Node node, Edge edge) {
    sequencer.setFirstIncoming(node, edge);
  }

  public void setLastEdge(Node node, Edge edge) {
    sequencer.setFirstOutgoing(node, edge);
  }
}
