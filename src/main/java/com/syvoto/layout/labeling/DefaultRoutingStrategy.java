/*
 * Default side choice of the planar router: the side the context holds for the edge, turned so
 * that a first-side edge of the sequencer (port index 1) leaves east and a second-side one west.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;

class DefaultRoutingStrategy implements RoutingStrategy {
  private EdgeSequencer sequencer;

  public void setSequencer(EdgeSequencer sequencer) {
    this.sequencer = sequencer;
  }

  @Override
  public PortSide sideOf(LabelLayoutContext context, Edge edge) {
    int port = sequencer != null ? sequencer.portIndex(edge) : 0;
    if (port == 1) {
      return PortSide.EAST;
    }
    if (port == 2) {
      return PortSide.WEST;
    }
    return context.getPortSide(edge);
  }
}
