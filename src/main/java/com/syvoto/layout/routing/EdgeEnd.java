/*
 * Holds a graph, a byte direction and a reversal flag for one routing step; the graph and flag are
 * fixed, while setDirection can change the direction. The copy constructor takes all three values,
 * so direction changes on the copy leave the original alone.
 */
package com.syvoto.layout.routing;

import com.syvoto.layout.core.GraphData;

/**
 * Pairs a graph with a direction and a reversal flag.
 */
class EdgeEnd {
  /**
   * Constructs a pair.
   * 
   * @param graph
   *          The graph.
   * @param portSide
   *          The direction.
   * @param reversed
   *          Whether the direction is reversed.
   */
  EdgeEnd(final GraphData graph, final byte portSide, final boolean reversed) {
    this.graph = graph;
    this.direction = portSide;
    this.reversed = reversed;
  }

  EdgeEnd(final EdgeEnd pair) {
    this(pair.getGraph(), pair.getDirection(), pair.isReversed());
  }

  private byte direction;

  private final boolean reversed;

  public byte getDirection() {
    return direction;
  }

  void setDirection(final byte portSide) {
    this.direction = portSide;
  }

  public boolean isReversed() {
    return reversed;
  }

  private final GraphData graph;

  public GraphData getGraph() {
    return graph;
  }
}
