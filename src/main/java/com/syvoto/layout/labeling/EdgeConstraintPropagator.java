/*
 * Keeps four edge maps in step as edges are replaced by routes: source and target flags and
 * weights are copied between an edge and its route edges, and between their counterparts. Marker
 * flags are only ever set to true, moving to one edge of a route or gathered from all of it.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;

/**
 * Utility class used to propagate edge specific attributes
 * which are stored in edge maps through the graph layout.
 * Implemented as LayoutListener.
 */
class EdgeConstraintPropagator implements LabelLayoutListener {
  private EdgeMap sourceFlags;
  private EdgeMap markerFlags;
  private EdgeMap targetFlags;
  private EdgeMap weights;

  private LabelLayoutGraph graph;

  /**
   * Constructs a new instance of this class which propagates
   * the values of the provided maps.
   * @param graph the layout graph
   * @param sourceFlags the source flags
   * @param targetFlags the target flags
   * @param markerFlags the marker flags
   * @param weights the weights
   */
  public EdgeConstraintPropagator(LabelLayoutGraph graph, EdgeMap sourceFlags,
      EdgeMap targetFlags, EdgeMap markerFlags, EdgeMap weights)
  {
    this.sourceFlags = sourceFlags;
    this.targetFlags = targetFlags;
    this.markerFlags = markerFlags;
    this.weights = weights;
    
    this.graph = graph;
  }

  /**
   * Propagates all edge specific attributes from <code>e</code> to
   * <code>linkEdges</code>.
   * @param e the original edge
   * @param linkEdges the route edges of <code>e</code>.
   */
  @Override
  public void addRoute(Edge e, Edge[] linkEdges) {
    boolean cbs = sourceFlags.getBoolean(e);
    boolean cbe = targetFlags.getBoolean(e);
    boolean cbg = markerFlags.getBoolean(e);
    int offset =  weights.getInt(e);

    // Without a counterpart, the counterpart's flags default to false.
    Edge mirror = ((LabelAware) graph).getReverse(e);
    boolean ccs = (mirror != null) && sourceFlags.getBoolean(mirror);
    boolean cce = (mirror != null) && targetFlags.getBoolean(mirror);
    boolean ccg = (mirror != null) && markerFlags.getBoolean(((LabelAware) graph).getReverse(e));

    Edge segment = null;
    Edge cs = null;

    // Every link edge gets e's source flag, target flag and weight; every link's counterpart gets
    // the counterpart's flags but e's weight.
    for (int k = 0; k < linkEdges.length; k++) {
      segment = linkEdges[k];
      cs = ((LabelAware) graph).getReverse(segment);

      sourceFlags.setBoolean(segment, cbs);
      sourceFlags.setBoolean(cs, ccs);
      
      targetFlags.setBoolean(segment, cbe);
      targetFlags.setBoolean(cs, cce);
      
      weights.setInt(segment,offset);
      weights.setInt(cs,offset);
    }

    // cs is now the counterpart of the last link edge, so the counterpart's marker lands there
    // while e's marker goes to the first link edge; for links s0, s1, s2 these are counterpart(s2)
    // and s0.
    if (ccg) {
      markerFlags.setBoolean(cs, true);
    }

    // pass to first edge
    if (cbg) {
      markerFlags.setBoolean(linkEdges[0], true);
    }
  }

  /**
   * Propagates all edge specific attributes from the first edge of
   * <code>route</code> to <code>e</code>.
   * @param route the route edges.
   * @param e the edge which represents the route.
   */
  @Override
  public void addRouteReversed(Edge[] route, Edge e) {
    boolean cbg = false;
    boolean ccg = false;

    // Markers are ORed over the route: for route r0, r1 with only r1 marked, e becomes marked;
    // counterpart markers are gathered separately.
    for (int k = 0; k < route.length; k++) {
      Edge fws = route[k];
      Edge ws = ((LabelAware) graph).getReverse(fws);

      boolean fwg = markerFlags.getBoolean(fws);

      if (fwg) {
        cbg = true;
      }

      if (markerFlags.getBoolean(ws)) {
        ccg = true;
      }
    }

    if (cbg) {
      markerFlags.setBoolean(e, true);
    }

    if (ccg) {
      markerFlags.setBoolean(((LabelAware) graph).getReverse(e), true);
    }

    // The remaining values come only from the first route edge and its counterpart.
    boolean cbs = sourceFlags.getBoolean(route[0]);
    boolean cbe = targetFlags.getBoolean(route[0]);
    int offset = weights.getInt(route[0]);
    
    Edge ws = ((LabelAware) graph).getReverse(route[0]);

    boolean ccs = sourceFlags.getBoolean(ws);
    boolean cce = targetFlags.getBoolean(ws);

    Edge cs = ((LabelAware) graph).getReverse(e);

    sourceFlags.setBoolean(e, cbs);
    sourceFlags.setBoolean(cs, ccs);
    targetFlags.setBoolean(e, cbe);
    targetFlags.setBoolean(cs, cce);
    weights.setInt(e,offset);
    weights.setInt(cs,offset);
  }

  /**
   * Bend changes carry no attribute data here.
   */
  @Override
  public void addRouteBends(Edge base, DummyNode[] bends, DummyNode[] rbends) {
  }

  @Override
  public void removeRoute(Edge base, DummyNode[] bends, DummyNode[] rbends) {
  }
}
