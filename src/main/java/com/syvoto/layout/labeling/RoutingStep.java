/*
 * Step of the planarizer around edge routing: prepare notes which edges the graph has before the
 * pending edges are routed; compute returns the edges routing added since (the pieces of routed
 * edges and the dummy edges), without the frozen ones and those at nodes the factory map flags,
 * and gives each a side in the sequencer when it has none: that of its reverse, mirrored, else
 * the first side. The planarizer removes these edges again in its cleanup.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import java.util.HashSet;
import java.util.Set;

class RoutingStep {
  private final DataMap factory;
  private final EdgeSequencer sequencer;
  private final EdgeMap frozen;
  private final Set<Edge> before = new HashSet<Edge>();

  RoutingStep(DataMap factory, EdgeSequencer sequencer, EdgeMap frozen) {
    this.factory = factory;
    this.sequencer = sequencer;
    this.frozen = frozen;
  }

  public void prepare(LabelLayoutGraph graph) {
    before.clear();
    for (EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next()) {
      before.add(ec.edge());
    }
  }

  public EdgeList compute(LabelLayoutGraph graph) {
    EdgeList added = new EdgeList();
    for (EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (before.contains(e) || (frozen != null && frozen.asBoolean(e))) {
        continue;
      }
      if (factory != null && (factory.get(e.source()) != null || factory.get(e.target()) != null)) {
        continue;
      }
      added.add(e);
      if (sequencer != null && sequencer.portIndex(e) == 0) {
        Edge rev = graph.getReverse(e);
        int side = rev != null ? EdgeSequencer.mirrorSide(sequencer.portIndex(rev)) : 0;
        sequencer.setPortIndex(e, side != 0 ? side : 1);
      }
    }
    return added;
  }
}
