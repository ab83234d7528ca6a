/*
 * Planarizes a label layout graph one incidence group at a time through a delegate step. planarize
 * strips every edge from the work graph, then for each group from PortCounter.edgesPerNode calls
 * hideEdge on that group's edges, sets aside degree-zero nodes, runs the delegate, records each
 * node's incident edges in a per-node data map and collects the delegate's planarized edges. After
 * the groups, the kept label edges go back through hideEdge, the collected edges are removed, and
 * each node's edges are sorted into their recorded order.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.ConnectivityCheck;
import java.util.Comparator;

class Planarizer implements PlanarizationStep {

  private PlanarizationStep delegate;
  private LabelLayoutGraph graph;
  private NodeComparator workGraph;
  private EdgeList planarizedEdges;
  /**
   * Set only at the end of planarize; getPlanarizedEdges throws until then.
   */
  private boolean planarized;

  public Planarizer(PlanarizationStep delegate) {
    this.delegate = delegate;
    planarizedEdges = new EdgeList();
    planarized = false;
  }

  @Override
  public void layout(LabelLayoutGraph g) {
    // temporary data
    EdgeCursor ec = null;
    EdgeCursor it = null;
    NodeCursor nc = null;
    // Holds one group's degree-zero nodes so they can be restored after the delegate runs; cleared
    // for each group.
    NodeStack nstack = new NodeStack();

    graph = g;
    workGraph = graph.getGraph();

    // Maps each node to the EdgeList built by collectEdgeGroups; it outlives the group loop so
    // assignBorderInfo can read it, and is disposed only after that.
    DataMap em = workGraph.createNodeMap();

    // collect node incidences
    final EdgeList[] incidenceLists = ConnectivityCheck.edgeListsOf(graph.getGraph(), ConnectivityCheck.components(graph.getGraph()));

    // Every edge leaves the work graph here; the returned list later also receives the label edges
    // found in each group.
    final EdgeList hiddenEdges = drainNodes(workGraph);

    for (int i = 0; i < incidenceLists.length; i++) {
      // put the edges of the current incidence group into the work graph
      ec = incidenceLists[i].cursor();
      for (; ec.ok(); ec.next()) {
        workGraph.hideEdge(ec.edge());
      }

      nstack.clear();

      nc = workGraph.nodes();

      for (; nc.ok(); nc.next()) {
        // temporarily remove nodes whose degree is 0
        if (nc.node().degree() == 0) {
          nstack.add(nc.current());
          workGraph.removeNode(nc.node());
        }
      }

      // planarize graph
      delegate.layout(graph);

      // gather group incidences
      collectEdgeGroups(em);
      // store all edges of the planarized graph in own list
      for (it = delegate.getResult().cursor(); it.ok(); it.next()) {
        planarizedEdges.add(it.current());
      }

      // restore removed nodes
      for (nc = nstack.cursor(); nc.ok(); nc.next()) {
        workGraph.restoreNode(nc.node());
      }

      it = workGraph.edges();

      // remove all edges, keeping the label edges for later
      for (; it.ok();) {
        Edge backup = it.edge();

        // only select the label's
        if (((LabelAware) graph).isLabeled(backup)) {
          hiddenEdges.add(it.current());
        }

        // remove edge
        workGraph.removeEdge(it.edge());
        it.next();
      }
    }

    ec = hiddenEdges.cursor();
    for (; ec.ok(); ec.next()) {
      workGraph.hideEdge(ec.edge());
    }

    // remove the collected planarized edges
    ec = planarizedEdges.cursor();
    for (; ec.ok(); ec.next()) {
      workGraph.removeEdge(ec.edge());
    }

    assignBorderInfo(em);

    g.update();

    workGraph.disposeNodeMap(em);

    planarized = true;

    onPlanarized();
  }

  @Override
  public EdgeList getResult() {
    if (planarized) {
      return planarizedEdges;
    } else {
      throw new RuntimeException("Invalid Execution Order: " +
                                  "call 'createPlanarization' first!");
    }
  }

  /**
   * Appends each node's current incident edges to its list in em, creating the list on first
   * visit; since lists persist across groups, an edge seen in the first group precedes one from
   * the second.
   */
  protected void collectEdgeGroups(final DataMap em) {
    for (NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
      // get edge group for visited node
      Node v = nc.node();
      EdgeList egr = (EdgeList) em.get(v);

      // register new group
      if (egr == null) {
        em.put(v, egr = new EdgeList());
      }

      // append to group
      for (EdgeCursor ec = v.outEdges((Edge) null); ec.ok(); ec.next()) {
        egr.add(ec.current());
      }
    }
  }

  private void assignBorderInfo(DataMap em) {
    for (NodeCursor nc = workGraph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();

      // get edge group for visited node
      EdgeList egr = (EdgeList) em.get(v);

      // order the incident edges as in the collected group
      v.sortOutEdges(new EdgeOrderComparator(egr));
    }
  }

  /**
   * Orders two edges by their positions in egr via IntMath.compareInts; with egr holding a, b, c,
   * comparing c with a compares positions 2 and 0.
   */
  private static final class EdgeOrderComparator implements Comparator<Object> {

    private final EdgeList egr;

    public EdgeOrderComparator(EdgeList inEdges) {
      egr = inEdges;
    }

    @Override
    public final int compare(Object o1, Object o2) {
      Edge es = (Edge) o1;
      Edge et = (Edge) o2;

      return IntMath.compareInts(egr.indexOf(es), egr.indexOf(et));
    }
  }

  /**
   * Removes every edge of g and returns them in cursor order, leaving only nodes.
   */
  private EdgeList drainNodes(final NodeComparator g) {
    EdgeList backup = new EdgeList();

    // remove all edges and remember them
    for (EdgeCursor it = g.edges(); it.ok(); it.next()) {
      Edge e = it.edge();

      backup.add(e);

      g.removeEdge(e);
    }

    return backup;
  }

  /**
   * Called as the last step of planarize; empty here, so a subclass can react once the planarized
   * edges are available.
   */
  public void onPlanarized() {
  }
}
