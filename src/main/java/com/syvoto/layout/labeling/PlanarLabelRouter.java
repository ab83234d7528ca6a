/*
 * Router of the planarizing edge label layout: the bend network of BendRouter2 gives the bend
 * strings and the angles at the nodes; then the first edge gets its side from the routing
 * strategy, frozen and pinned edges get back the strings they had, and excluded edges, and
 * (unless extended routing is on) selected edges and edges at nodes the factory map flags, are
 * drawn straight. In strict mode every edge's string must mirror its reverse's.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import java.util.HashMap;
import java.util.Map;

class PlanarLabelRouter extends BendRouter2 {
  private boolean strict;
  private boolean extended;
  private EdgeSequencer sequencer;
  private EdgeMap selection;
  private EdgeMap frozen;
  private EdgeMap excluded;
  private EdgeMap pinned;
  private DataMap factory;
  private RoutingStrategy router = new DefaultRoutingStrategy();

  public void setStrict(boolean strict) {
    this.strict = strict;
  }

  public void setExtended(boolean extended) {
    this.extended = extended;
  }

  public void setSequencer(EdgeSequencer sequencer) {
    this.sequencer = sequencer;
  }

  public void setSelection(EdgeMap selection) {
    this.selection = selection;
  }

  public void setFrozen(EdgeMap frozen) {
    this.frozen = frozen;
  }

  public void setExcluded(EdgeMap excluded) {
    this.excluded = excluded;
  }

  public void setPinned(EdgeMap pinned) {
    this.pinned = pinned;
  }

  public void setFactory(DataMap factory) {
    this.factory = factory;
  }

  public void setRouter(RoutingStrategy router) {
    this.router = router;
  }

  @Override
  public void layout() {
    Map<Edge, String> kept = new HashMap<Edge, String>();
    for (EdgeCursor ec = workGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (flagged(frozen, e) || flagged(pinned, e)) {
        kept.put(e, layout.getOrientation(e));
      }
    }
    super.layout();
    if (router instanceof DefaultRoutingStrategy && sequencer != null) {
      ((DefaultRoutingStrategy) router).setSequencer(sequencer);
    }
    Edge first = workGraph.firstEdge();
    if (first != null && router != null) {
      layout.stateOf(first).side = router.sideOf(layout, first);
    }
    for (EdgeCursor ec = workGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (kept.containsKey(e)) {
        layout.setText(e, kept.get(e));
      } else if (flagged(excluded, e) || (!extended && (flagged(selection, e)
          || (factory != null && (factory.get(e.source()) != null || factory.get(e.target()) != null))))) {
        layout.setText(e, "");
      }
    }
    if (strict) {
      for (EdgeCursor ec = workGraph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Edge rev = layout.getOpposite(e);
        if (rev != null && layout.sizeOf(e) != layout.sizeOf(rev)) {
          throw new IllegalStateException("Bends of " + e + " do not mirror those of its reverse");
        }
      }
    }
  }

  private static boolean flagged(EdgeMap map, Edge e) {
    return map != null && map.asBoolean(e);
  }
}
