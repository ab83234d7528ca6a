/*
 * Prepares a graph for the next layout stage by choosing a set of edges through repeated
 * feasibility checks, runs that stage, then routes edges through a filter with a separate
 * layouter. visitGraph drives every step. It reverses the edges GraphUtils.markEdges marks and
 * swaps their port, group and label data. It links in-degree-zero nodes so the graph is connected
 * and seeds the selection with one in-edge per node. It then grows and reshapes that selection
 * with helper passes. Most of these passes put the unselected edges into an ElementBuffer and test
 * candidate swaps with isFeasible. After notifyNext it restores the data providers, reverses the
 * edges back, removes every edge and node it created, and routes with an EdgeFilter built from the
 * group-node edges and the selection.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.GraphUtils;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.GraphTests;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.routing.orthogonal.OrthogonalEdgeRouter;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GroupingDelegate;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Layout stage that computes a feasible selection of edges, lays out the graph
 * and then routes the edges outside the selection with the configured layouter.
 */
class EdgeRerouter extends LayoutStage
{
  private Object key; // key under which the edge filter is registered
  private LayoutHost layouter; // layouter that routes the filtered edges
  /**
   * Session of the graph being visited, assigned near the start of visitGraph; feasibility checks
   * and refinement loops poll its isCancelled so a long search can stop early.
   */
  private LayoutSession checker;
  private RoutingContext collector; // receives the resulting edge filter

  /**
   * Defaults to an orthogonal router with partition mode BOTH that reads its filter from the
   * affected-edges key; setLayouter and setKey can replace both, but runWithKey sets route mode
   * and edge key only when the layouter is an OrthogonalEdgeRouter.
   */
  public EdgeRerouter()
  {
    super((LayoutHost)null);
    OrthogonalEdgeRouter h = new OrthogonalEdgeRouter((LayoutHost)null);
    h.getPenaltySettings().setPartitionMode(com.syvoto.layout.portgroups.PartitionMode.BOTH);
    this.layouter = h;
    this.key = OrthogonalEdgeRouter.AFFECTED_EDGES_KEY;
  }

  /**
   * Selects for every node of 'graph' the edge of minimum cost among the edges of its D() cursor.
   */
  private static EdgeList selectMinimumEdges(NodeComparator graph, EdgeMap2 costs)
  {
    EdgeList result = new EdgeList();
    for (NodeCursor ncur = graph.nodes();ncur.ok();ncur.next()) {
      Node n = ncur.node();
      Edge minimumEdge = null;
      for (EdgeCursor ecur = n.inEdges((Edge)null);ecur.ok();ecur.next()) {
        // The strict comparison keeps the earlier edge on ties; visitGraph passes a constant cost
        // of 1, so each node simply gets the first edge its in-edge cursor yields.
        if (minimumEdge == null || costs.asDouble(minimumEdge) > costs.asDouble(ecur.edge())) {
          minimumEdge = ecur.edge();
        }
      }
      result.add(minimumEdge);
    }
    return result;
  }

  /**
   * Passes all edges from 'graph' that are not in 'selection' to 'deselect'.
   */
  private static void addUnmarkedEdges(GraphData graph, ElementBuffer deselect, Set<Object> selection)
  {
    // Seeds each helper's buffer with everything outside the selection before candidates are
    // swapped in and out; an edge added to the selection later stays in the buffer unless removed
    // explicitly.
    for (EdgeCursor ecur = graph.edges();ecur.ok();ecur.next()) {
      if (!selection.contains(ecur.edge())) {
        deselect.add(ecur.edge());
      }
    }
  }

  /**
   * The outcome is whatever Decomposer.decompose says about the graph at this moment, so it
   * depends on which edges the callers have just moved into or out of their buffers, and on egl,
   * which is null unless the graph is small and grouped.
   */
  private boolean isFeasible(GraphData graph, EdgeGroupLayouter egl)
  {
    checker.isCancelled();
    return Decomposer.decompose(graph, null, egl);
  }

  /**
   * Relax nodes with outgoing selected edges, i.e. check whether selected edges originating from these nodes can be replaced.
   */
  private void relaxTransitions(GraphData graph, NodeStack transitions, Set<Object> selection, EdgeMap2 costs, EdgeGroupLayouter egl)
  {
    NodeStack toCheck = new NodeStack();
    DataMap n2es = LabelMapFactory.newNodeMap();
    DataMap n2a = LabelMapFactory.newNodeMap();
    Node n;
    // For each transition node, x2y collects the out-edges that costs marks true (with
    // newSelfloops, the edges present when visitGraph started) as replacement candidates. An
    // out-edge that is unmarked yet selected makes the node a check target and becomes its edge to
    // replace; with several such edges the last one seen is kept in n2a.
    for (NodeCursor ncur = transitions.cursor();ncur.ok();ncur.next()) {
      n = ncur.node();
      EdgeList x2y = new EdgeList();
      for (EdgeCursor ecur = n.outEdges((Edge)null);ecur.ok();ecur.next()) {
        Edge e = ecur.edge();
        if (costs.asBoolean(e)) {
          x2y.add(e);
        } else {
          if (selection.contains(e)) {
            toCheck.add(n);
            n2a.set(n, e);
          }
        }
      }
      n2es.set(n, x2y);
    }
    ElementBuffer deselect = new ElementBuffer(graph);
    addUnmarkedEdges(graph, deselect, selection);
    boolean feasible = true;
    // Full passes repeat until one makes no replacement or the session is cancelled; each accepted
    // swap removes an edge from the graph, so later passes check a changed graph.
    while (feasible && !checker.isCancelled()) {
      feasible = false;
      Edge e;
      for (NodeCursor ncur = toCheck.cursor();ncur.ok();ncur.next()) {
        n = ncur.node();
        e = (Edge)n2a.get(n);
        EdgeList x2y = (EdgeList)n2es.get(n);
        Edge a = null;
        boolean found = false;
        for (EdgeCursor ecur = x2y.cursor();ecur.ok();ecur.next()) {
          a = ecur.edge();
          // Trial swap: a leaves the buffer and e enters it for the check. e leaves again whatever
          // the result, and on failure a goes back, so the buffer is as before the trial.
          deselect.remove(a);
          deselect.add(e);
          found = isFeasible(graph, egl);
          deselect.remove(e);
          // On success the candidate joins the selection, the node is dropped from further checks
          // and the replaced edge is removed from the graph; break stops trying other candidates
          // for this node.
          if (found) {
            feasible = true;
            selection.add(a);
            toCheck.removeAt(ncur);
            graph.removeEdge(e);
            break;
          }
          deselect.add(a);
        }
      }
    }
    deselect.flush();
  }

  /**
   * Tries to replace each edge of 'selectedEdges' by an edge from 'n' to the same I() end node.
   */
  private void moveEdgeGroup(GraphData graph, EdgeList selectedEdges, Node n, Set<Object> selection, EdgeGroupLayouter egl)
  {
    boolean feasible = true;
    ElementBuffer deselect = new ElementBuffer(graph);
    addUnmarkedEdges(graph, deselect, selection);
    Edge a;
    // visitGraph passes the connecting edges made for in-degree-zero nodes together with the hub,
    // so this tries to make those edges start at the hub instead; passes repeat until none
    // succeeds or the session is cancelled.
    while (feasible && !checker.isCancelled()) {
      feasible = false;
      for (EdgeCursor ecur = selectedEdges.cursor();ecur.ok();ecur.next()) {
        Edge e = ecur.edge();
        // Edges already starting at n are skipped. For the rest, e is hidden only around the check
        // of a new edge from n to e's target, and e is removed for good only when that new edge
        // passes.
        if (e.source() != n) {
          graph.hideEdge(e);
          a = graph.createEdge(n, e.target());
          boolean found = isFeasible(graph, egl);
          graph.restoreEdge(e);
          if (found) {
            selection.add(a);
            selectedEdges.removeAt(ecur);
            graph.removeEdge(e);
            feasible = true;
          } else {
            // A rejected candidate is deleted at once, so it cannot take part in later checks.
            graph.removeEdge(a);
          }
        }
      }
    }
    deselect.flush();
  }

  /**
   * Adds each marked edge that is not yet selected to the selection if the result stays feasible.
   */
  private void balanceNodes(GraphData graph, Set<Object> selection, EdgeMap2 costs, EdgeGroupLayouter egl)
  {
    // Candidates are edges marked true in costs, which visitGraph passes as newSelfloops, that are
    // still outside the selection.
    EdgeList toCheck = new EdgeList();
    for (EdgeCursor ecur = graph.edges();ecur.ok();ecur.next()) {
      Edge e1 = ecur.edge();
      if (costs.asBoolean(e1) && !selection.contains(e1)) {
        toCheck.add(e1);
      }
    }
    ElementBuffer deselect = new ElementBuffer(graph);
    addUnmarkedEdges(graph, deselect, selection);
    // Single greedy pass in edge order: each accepted edge stays selected for the following
    // checks, and an edge rejected early is not retried after later acceptances.
    for (EdgeCursor ecur = toCheck.cursor();ecur.ok();ecur.next()) {
      Edge e2 = ecur.edge();
      deselect.remove(e2);
      boolean feasible = isFeasible(graph, egl);
      if (feasible) {
        selection.add(e2);
      } else {
        deselect.add(e2);
      }
    }
    deselect.flush();
  }

  /**
   * For every path, reverses its backward edges, builds the conflict graph of its edges
   * and adds the edges chosen from that graph to the selection.
   */
  private void assignPaths(GraphData g, EdgeList deselectedEdges, Set<Object> selection, List<Object> tmp)
  {
    // Each element is a PathBuilder from buildPaths; its node order gives every node an index, and
    // its edges are the unselected edges whose two ends both lie on that path.
    for (Iterator it = tmp.iterator();it.hasNext();) {
      PathBuilder pb = (PathBuilder)it.next();
      // nc is a separate conflict graph with one node per path edge; e2n maps those nodes to path
      // edges and n2e maps path edges to nodes.
      NodeComparator nc = new NodeComparator();
      EdgeList[] etable = new EdgeList[pb.getNodes().size()];
      Map e2n = new HashMap<Object,Object>();
      Map n2e = new HashMap<Object,Object>();
      EdgeCursor ecur2;
      for (EdgeCursor ecur1 = pb.getEdges().cursor();ecur1.ok();ecur1.next()) {
        Edge e = ecur1.edge();
        Node n = nc.createNode();
        e2n.put(n,e);
        n2e.put(e,n);
        int source = pb.indexOf(e.source());
        int target = pb.indexOf(e.target());
        // Edges pointing toward a lower index are reversed in the graph and appended to
        // deselectedEdges, so visitGraph turns them back at the end; after this step source is the
        // lower index.
        if (source > target) {
          int swap = source;
          source = target;
          target = swap;
          reverseEdge(e,g);
          deselectedEdges.add(e);
        }
        // etable[j] lists every path edge handled so far whose index span covers position j;
        // scanning from source to target finds each overlapping edge, and the conflict set keeps
        // any one edge from being examined twice.
        Set conflict = new HashSet();
        for (int j = source;j <= target;j++) {
          EdgeList el = etable[j];
          if (el != null) {
            for (ecur2 = el.cursor();ecur2.ok();ecur2.next()) {
              Edge f = ecur2.edge();
              if (conflict.add(f)) {
                // Overlapping edges conflict unless they share the start index or the end index.
                // Example: on path positions 0..3, spans 0..2 and 1..3 overlap at 1 and 2 and get
                // a conflict edge, while spans 0..2 and 0..3 share start 0 and get none.
                if (pb.indexOf(f.source()) != source && pb.indexOf(f.target()) != target) {
                  Node m = (Node)n2e.get(f);
                  nc.createEdge(n,m);
                }
              }
            }
          }
          el = etable[j];
          if (el == null) {
            el = new EdgeList();
            etable[j] = el;
          }
          // The current edge is registered at a position only after that position was scanned, so
          // it is never compared with itself.
          el.add(e);
        }
      }
      // Only path edges whose conflict nodes appear in the node set from IndependentSet.of(nc) are
      // added to the selection; the rest stay unselected.
      for (NodeCursor jBCur = IndependentSet.of(nc).cursor();jBCur.ok();jBCur.next()) {
        Node n = jBCur.node();
        Edge e = (Edge)e2n.get(n);
        selection.add(e);
      }
    }
  }

  /**
   * Re-reverse all reversed edges so that their direction is the same as before going into the stage.
   */
  private static void reverseEdgesIn(GraphData graph, EdgeList flipped)
  {
    if (flipped != null && !flipped.isEmpty()) {
      // Each listed edge goes through reverseEdge again, undoing the reversal made earlier in
      // visitGraph or assignPaths.
      for (EdgeCursor ecur = flipped.cursor();ecur.ok();) {
        reverseEdge(ecur.edge(),graph);
        ecur.next();
      }
    }
  }

  /**
   * Reverse specified edge.
   */
  private static void reverseEdge(Edge edge, GraphData g)
  {
    // The bend list is passed to BoundsCalculator.reverse before the graph reverses the edge, so
    // bends and direction change in one call.
    com.syvoto.layout.core.BoundsCalculator.reverse(g.getBends(edge));
    g.reverseEdge(edge);
  }

  /**
   * Computes the edge selection, lays out the graph and routes the remaining edges.
   */
  @Override
  public void visitGraph(GraphData graph)
  {
    // Graphs that RoutingFlags reports as trivial skip all preparation and go straight to the next
    // stage, leaving checker unchanged.
    boolean useH = new RoutingFlags().isTrivial(graph);
    if (useH) {
      notifyNext(graph);
      return;
    }
    checker = LayoutSession.forGraph(graph);
    // Below 300 edges the stage runs the feasibility-driven refinements and, for grouped graphs,
    // builds an EdgeGroupLayouter for the checks; larger graphs keep the initial selection plus
    // path assignment.
    boolean small = graph.edgeCount() < 300;
    EdgeGroupLayouter egl = null;
    if (small) {
      if (SpanningTree.isGrouped(graph)) {
        egl = new EdgeGroupLayouter(graph,null);
      }
    }
    // Existing ids are wrapped so a missing id falls back to the element itself; the original
    // provider is put back after post-processing.
    EdgeMap2 costs = graph.getDataProvider(PortAssignment.nodeId);
    if (costs != null) {
      graph.addDataProvider(PortAssignment.nodeId,new FallbackMapper(costs));
    }
    // Marks every edge present now. Edges created later stay unmarked, which lets relaxTransitions
    // and balanceNodes tell original edges apart and lets the cleanup loop remove every added
    // edge.
    EdgeMap newSelfloops = LabelMapFactory.newEdgeMap();
    for (EdgeCursor ecur = graph.edges();ecur.ok();ecur.next()) {
      newSelfloops.set(ecur.edge(), true);
    }
    // Collect processed objects
    Set<Object> processed = new HashSet<Object>();
    // For grouped graphs, group nodes go into this buffer and their edges into processed;
    // finishBuilder flushes the buffer only after the next stage has run.
    ElementBuffer deselect = collectOrientedEdges(graph, processed);
    EdgeList deselectedEdges = new EdgeList();
    {
      EdgeMap selectionMap = LabelMapFactory.newEdgeMap();
      // Edges marked by GraphUtils.markEdges are reversed and recorded in deselectedEdges, which
      // later drives the swapping of port, group and label data and the final reversal back.
      GraphUtils.markEdges(graph, selectionMap);
      for (EdgeCursor ecur = graph.edges();ecur.ok();ecur.next()) {
        Edge e = ecur.edge();
        if (selectionMap.getBoolean(e)) {
          reverseEdge(e,graph);
          deselectedEdges.add(e);
        }
      }
    }
    // Snapshot of the edges reversed here; edges that assignPaths reverses later are not in this
    // map.
    EdgeMap doNotReverseSelfloops = LabelMapFactory.newEdgeMap();
    for (EdgeCursor ecur = deselectedEdges.cursor();ecur.ok();ecur.next()) {
      doNotReverseSelfloops.set(ecur.edge(),true);
    }
    EdgeMap2 dir = graph.getDataProvider(EdgeKeys.edgeLabelLayout);
    com.syvoto.layout.core.LabelCallback lc = new StyleAdjuster();
    // Reversed edges get rotated copies of their label layouts, so a label placed at the old
    // target end stays at that node, which is now the source; all other edges still read from dir.
    if (dir != null && !deselectedEdges.isEmpty()) {
      lc.init(graph);
      com.syvoto.geom.GenericMap newDir = LabelMapFactory.newGenericMap();
      for (EdgeCursor ecur = deselectedEdges.cursor();ecur.ok();ecur.next()) {
        Edge e = ecur.edge();
        EdgeInfo[] edgeInfos = (EdgeInfo[])dir.getObject(e);
        newDir.set(e, copyRotatedNodes(edgeInfos));
      }
      graph.addDataProvider(EdgeKeys.edgeLabelLayout,new NodeConditionalMapper(doNotReverseSelfloops, newDir, dir));
    }
    // Make graph connected
    NodeStack sinks = new NodeStack();
    EdgeList selfEdges = new EdgeList();
    // Each node without in-edges gets one new edge m2 to n, where m2 is another predecessor of one
    // of n's successors, kept only if the graph stays acyclic; nodes for which no such edge works
    // are collected in sinks.
    for (NodeCursor ncur = graph.nodes();ncur.ok();ncur.next()) {
      Node n = ncur.node();
      if (n.inDegree() == 0) {
        boolean hasSelfloop = false;
        NodeCursor nodeMenu = n.successors();
        for (;nodeMenu.ok() && !hasSelfloop;nodeMenu.next()) {
          Node m1 = nodeMenu.node();
          for (NodeCursor ncurSelf = m1.predecessors();ncurSelf.ok() && !hasSelfloop;ncurSelf.next()) {
            Node m2 = ncurSelf.node();
            if (m2 != n) {
              Edge e2 = graph.createEdge(m2, n);
              // Example: n has successor m1, whose predecessors include m2; the edge m2 to n
              // closes a cycle exactly when m2 is reachable from n, and is then removed again.
              if (GraphTests.hasCycle(graph)) {
                graph.removeEdge(e2);
              } else {
                selfEdges.add(e2);
                hasSelfloop = true;
              }
            }
          }
        }
        if (!hasSelfloop) {
          sinks.add(n);
        }
      }
    }
    // With several sinks a new hub node gets an edge to each of them; with exactly one, that sink
    // serves as hub and nothing is added.
    Node hub = sinks.size() > 1 ? graph.createNode() : sinks.firstNode();
    for (NodeCursor ncur = sinks.cursor();sinks.size() > 1 && ncur.ok();ncur.next()) {
      Node n = ncur.node();
      graph.createEdge(hub, n);
    }
    // fs keeps this first choice of one in-edge per node for buildPaths, even after the selection
    // grows.
    EdgeList minimumEdges = selectMinimumEdges(graph, SelectionHelper.constant(Integer.valueOf(1)));
    // Every edge outside fs goes into toDelete before getLeaves runs, and the buffer is flushed
    // only after it.
    ElementBuffer toDelete = new ElementBuffer(graph);
    Set fs = new HashSet(minimumEdges);
    for (EdgeCursor ecur = graph.edges();ecur.ok();ecur.next()) {
      Edge e = ecur.edge();
      if (!fs.contains(e)) {
        toDelete.add(e);
      }
    }
    NodeStack transitions = GraphUtils.getLeaves(graph, true);
    toDelete.flush();
    Set selection = new HashSet(minimumEdges);
    // If no transition node has enough neighbors among the others, a fresh node becomes the
    // center; lower records it so it is removed at the end.
    Node upper = findCentralNode(transitions);
    Node lower = null;
    if (upper == null) {
      lower = graph.createNode();
      upper = lower;
    }
    // Every other transition node is joined to the center and that edge selected; only newly
    // created edges are returned for possible rerouting.
    EdgeList lowerEdges = collectOppositeEdges(upper, transitions, graph, selection);
    // With an original center node, small graphs add a node lower, select upper to lower, and try
    // to reroute each new edge m to upper as m to lower. A reroute is kept only if isFeasible
    // accepts the graph while the old edge is buffered, and passes repeat until none succeeds or
    // the session is cancelled.
    if (lower == null) {
      if (small && !checker.isCancelled()) {
        lower = graph.createNode();
        selection.add(graph.createEdge(upper, lower));
        addUnmarkedEdges(graph, toDelete, selection);
        boolean feasible = true;
        while (feasible) {
          if (checker.isCancelled()) {
            break;
          }
          feasible = false;
          for (EdgeCursor ecur = lowerEdges.cursor();ecur.ok();ecur.next()) {
            Edge e = ecur.edge();
            toDelete.add(e);
            Edge m = graph.createEdge(e.source(), lower);

            boolean found = isFeasible(graph, egl);
            toDelete.remove(e);
            if (found) {
              graph.removeEdge(e);
              lowerEdges.removeAt(ecur);
              selection.add(m);
              feasible = true;
            } else {
              graph.removeEdge(m);
            }
          }
        }
        toDelete.flush();
      }
    }
    // Paths are built from fs, the initial one-in-edge choice, while assignPaths adds its edges to
    // the grown selection.
    List tmp = buildPaths(graph, fs);
    assignPaths(graph, deselectedEdges, selection, tmp);
    if (small && !checker.isCancelled()) {
      relaxTransitions(graph, transitions, selection, newSelfloops, egl);
      moveEdgeGroup(graph, selfEdges, hub, selection, egl);
      balanceNodes(graph, selection, newSelfloops, egl);
    }
    // toDelete now holds every edge outside the final selection while the next stage runs, and is
    // flushed right after it.
    addUnmarkedEdges(graph, toDelete, selection);
    EdgeMap2 oldSourcePort = graph.getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
    EdgeMap2 oldTargetPort = graph.getDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
    // For edges reversed at the start, the source key answers with the old target constraint and
    // the target key with the old source constraint; all other edges keep their own values. Group
    // keys get the same treatment below.
    if ((oldSourcePort != null || oldTargetPort != null) && !deselectedEdges.isEmpty()) {
      graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY,chooseMapper(doNotReverseSelfloops, oldSourcePort, oldTargetPort));
      graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY,chooseMapper(doNotReverseSelfloops, oldTargetPort, oldSourcePort));
    }
    EdgeMap2 oldSourceGroup = graph.getDataProvider(GraphKeys.SOURCE_GROUP_KEY);
    EdgeMap2 oldTargetGroup = graph.getDataProvider(GraphKeys.TARGET_GROUP_KEY);
    if ((oldSourceGroup != null || oldTargetGroup != null) && !deselectedEdges.isEmpty()) {
      graph.addDataProvider(GraphKeys.SOURCE_GROUP_KEY,chooseMapper(doNotReverseSelfloops, oldSourceGroup, oldTargetGroup));
      graph.addDataProvider(GraphKeys.TARGET_GROUP_KEY,chooseMapper(doNotReverseSelfloops, oldTargetGroup, oldSourceGroup));
    }
    // Run the layout on the prepared graph
    notifyNext(graph);
    toDelete.flush();
    // Providers are restored under the same condition that replaced them; a key that had no
    // provider before is removed rather than left holding the swapping mapper.
    if (!deselectedEdges.isEmpty()) {
      if (oldSourcePort != null) {
        graph.addDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY,oldSourcePort);
      } else {
        graph.removeDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
      }
      if (oldTargetPort != null) {
        graph.addDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY,oldTargetPort);
      } else {
        graph.removeDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
      }
      if (oldSourceGroup != null) {
        graph.addDataProvider(GraphKeys.SOURCE_GROUP_KEY,oldSourceGroup);
      } else {
        graph.removeDataProvider(GraphKeys.SOURCE_GROUP_KEY);
      }
      if (oldTargetGroup != null) {
        graph.addDataProvider(GraphKeys.TARGET_GROUP_KEY,oldTargetGroup);
      } else {
        graph.removeDataProvider(GraphKeys.TARGET_GROUP_KEY);
      }
      // dir is put back and the label callback disposed, pairing the lc.init call made when the
      // rotated labels were installed.
      if (dir != null && !deselectedEdges.isEmpty()) {
        graph.addDataProvider(EdgeKeys.edgeLabelLayout, dir);
        lc.dispose(graph);
      }
    }
    // Group nodes buffered by collectOrientedEdges are flushed only now, after the next stage;
    // finishBuilder ignores the null returned for ungrouped graphs.
    finishBuilder(deselect);
    // Run post-processing
    runPostProcess(graph);
    if (costs != null) {
      graph.addDataProvider(PortAssignment.nodeId,costs);
    }
    // Turns back every edge reversed at the start or in assignPaths, after post-processing has run
    // on the laid-out graph.
    reverseEdgesIn(graph,deselectedEdges);
    //make graph non connected again if input was so
    for (EdgeCursor ecur = graph.edges();ecur.ok();) {
      if (!newSelfloops.getBoolean(ecur.edge())) {
        graph.removeEdge(ecur.edge());
      }
      ecur.next();
    }
    // hub is a created node only when there were several sinks; a single sink is an original node
    // and stays.
    if (sinks.size() > 1) {
      graph.removeNode(hub);
    }
    if (lower != null) {
      graph.removeNode(lower);
    }
    // Route the edges accepted by the filter
    EdgeFilter tempFilter = new EdgeFilter(processed, selection);
    runWithKey(graph, tempFilter);
    // Pass the filter to the collector
    collector.setPendingLabelMap(tempFilter);
    if (egl != null) {
      egl.dispose();
    }
  }

  /**
   * Builds a new array of the same length with each entry passed through rotateNodeShape; the
   * input array's slots are not written.
   */
  private static EdgeInfo[] copyRotatedNodes(EdgeInfo[] edgeInfos)
  {
    EdgeInfo[] newEdgeInfos = new EdgeInfo[edgeInfos.length];
    for (int i = 0;i < edgeInfos.length;i++) {
      newEdgeInfos[i] = rotateNodeShape(edgeInfos[i]);
    }
    return newEdgeInfos;
  }
  /**
   * Mirrors label parameters for a reversed edge. A placement at exactly one end moves to the
   * other end, and a side set on exactly one side moves to the other by clearing one bit and
   * setting the other. A nonzero angle turns by pi, so 0.5 becomes about 3.64; both or neither
   * end, both or neither side, and angle 0 keep their values.
   */
  private static EdgeInfo rotateNodeShape(EdgeInfo edgeInfo)
  {
    LabelParams oldLp = edgeInfo.getParams();
    LabelParams newLp = new LabelParams(oldLp);
    if (oldLp.isAtTarget() && !oldLp.isAtSource()) {
      newLp.setAlong(LabelParams.AT_SOURCE);
    } else if (oldLp.isAtSource() && !oldLp.isAtTarget()) {
      newLp.setAlong(LabelParams.AT_TARGET);
    }
    if (oldLp.isLeft() != oldLp.isRight()) {
      if (oldLp.isLeft()) {
        newLp.setPosition(oldLp.getPosition() & ~LabelParams.LEFT | LabelParams.RIGHT);
      } else if (oldLp.isRight()) {
        newLp.setPosition(oldLp.getPosition() & ~LabelParams.RIGHT | LabelParams.LEFT);
      }
    }
    if (oldLp.getAngle() != 0.0) {
      newLp.setAngle(oldLp.getAngle() + Math.PI);
    }
    return new EdgeLabelInfo(edgeInfo.getBox(), newLp);
  }

  /**
   * Creates a mapper that returns the values of m2 for keys accepted by tmp
   * and the values of m1 for all other keys.
   */
  private static EdgeMap2 chooseMapper(EdgeMap2 tmp, EdgeMap2 m1, EdgeMap2 m2)
  {
    // ConditionalMapper takes the true-branch mapping first, so chooseMapper(t, old source, old
    // target) answers with the old target value for edges t marks.
    return new ConditionalMapper(tmp, m2, m1);
  }
  
  /**
   * Finds the node of 'path' with the most neighbors in 'path'; ties are broken by the larger
   * value of d() - M(). Returns null if that node has fewer neighbors than half of the other nodes.
   */
  private Node findCentralNode(NodeStack path)
  {
    Node doubleCenterNode = null;
    int maxNeighbors = 0;
    Set ns = new HashSet(path);
    for (NodeCursor ncur1 = path.cursor();ncur1.ok();ncur1.next()) {
      Node n = ncur1.node();
      int neighbors = 0;
      // Neighbors are counted over n's predecessors only, so edges leaving n do not count.
      for (NodeCursor ncur2 = n.predecessors();ncur2.ok();ncur2.next()) {
        if (ns.contains(ncur2.node())) {
          neighbors += 1;
        }
      }
      if (doubleCenterNode == null || neighbors > maxNeighbors || 
          (neighbors == maxNeighbors && (n.inDegree() - n.outDegree() > doubleCenterNode.inDegree() - doubleCenterNode.outDegree()))) {
        maxNeighbors = neighbors;
        doubleCenterNode = n;
      }
    }
    // Example: with 5 path nodes the threshold is 2, so a best count of 1 yields null and a count
    // of 2 keeps the node; an empty path also yields null.
    if (maxNeighbors < (path.size() - 1) * 0.5) {
      doubleCenterNode = null;
    }
    return doubleCenterNode;
  }

  /**
   * Connects every node of 'path' with 'n' and adds these edges to the selection.
   * @param n center node
   * @return list of the newly created edges
   */
  private EdgeList collectOppositeEdges(Node n, NodeStack path, GraphData g, Set<Object> selectedEdges)
  {
    EdgeList lowerEdges = new EdgeList();
    for (NodeCursor ncur = path.cursor();ncur.ok();ncur.next()) {
      Node m = ncur.node();
      // The center itself is skipped; an existing edge toward it is selected but not returned, so
      // visitGraph only tries to reroute edges created here.
      if (m.equals(n)) { continue; }
      Edge e = m.getEdgeTo(n);
      if (e == null) {
        e = g.createEdge(m,n); // create the missing edge towards the center node
        lowerEdges.add(e);
      }
      selectedEdges.add(e);
    }
    return lowerEdges;
  }

  private List<Object> buildPaths(GraphData g, Set<Object> selection)
  {
    // Collect the paths formed by the selected edges together with the
    // unselected edges that connect nodes of the same path
    List<Object> paths = new ArrayList<Object>();
    Set<Object> visited = new HashSet<Object>();
    for (NodeCursor ncur = g.nodes();ncur.ok();ncur.next()) {
      Node n = ncur.node();
      // One PathBuilder is made per unvisited simple node the cursor reaches; every while loop in
      // this body runs at most once because of its break, so each acts as an if.
      while (visited.add(n) && isSimpleNode(n, selection)) {
        Node instMain = n;
        PathBuilder pb = new PathBuilder(instMain);
        // Walks against edge direction: countSelectedOutgoing and findSelectedOutEdge look at
        // in-edges, so next is the source of a selected in-edge, and each node is put at the
        // front. The walk stops at a node that has no further selected in-edge or is not simple;
        // that end node is still added, but marked visited only if it has no selected in-edge.
        while (countSelectedOutgoing(instMain, selection) > 0) { 
          Edge outgoingEdge = findSelectedOutEdge(instMain, selection);
          Node next = outgoingEdge.source();
          while (countSelectedOutgoing(next, selection) > 0 && isSimpleNode(next, selection)) {
            visited.add(next);
            pb.removeNode(next);
            next = findSelectedOutEdge(next, selection).source();
          }
          pb.removeNode(next);
          if (countSelectedOutgoing(next, selection) == 0) {
            visited.add(next);
          }
          break;
        }
        // The same walk along selected out-edges, appending each target at the back.
        while (countSelectedIncoming(instMain, selection) > 0) {
          Edge incomingEdge = findSelectedInEdge(instMain, selection);
          Node next = incomingEdge.target();
          while (countSelectedIncoming(next, selection) > 0 && isSimpleNode(next, selection)) {
            visited.add(next);
            pb.removeLastNode(next);
            next = findSelectedInEdge(next, selection).target();
          }
          pb.removeLastNode(next);
          if (countSelectedIncoming(next, selection) == 0) {
            visited.add(next);
          }
          break;
        }
        // Adds unselected edges with both ends on the path; each is met from both of its ends, and
        // addEdge keeps only the first.
        NodeStack nodes = pb.getNodes();
        Set nset = new HashSet(nodes);
        for (NodeCursor ncur1 = nodes.cursor();ncur1.ok();ncur1.next()) {
          Node k  = ncur1.node();
          for (EdgeCursor ecur2 = k.edges();ecur2.ok();ecur2.next()) {
            Edge e = ecur2.edge();
            if (!selection.contains(e)) {
              if (nset.contains(e.opposite(k))) {
                pb.addEdge(e);
              }
            }
          }
        }
        paths.add(pb);
        break;
      }
    }
    return paths;
  }

  /**
   * Check whether the node 'n' is a 'simple' node in the selected induced subgraph.
   * Simple nodes are nodes that have at most 1 outgoing edge and at most 1 incoming edge
   */
  private static boolean isSimpleNode(Node n, Set<Object> selection)
  {
    // Both counts use the selection passed in, which buildPaths gets as fs.
    return (countSelectedOutgoing(n, selection) < 2 && countSelectedIncoming(n, selection) < 2);
  }

  /**
   * @return the number of outgoing selected edges at n
   */
  private static int countSelectedOutgoing(Node n, Set<Object> selection)
  {
    // Counts selected edges among n's in-edges, the same cursor findSelectedOutEdge scans.
    int neighbors = 0;
    EdgeCursor ecur;
    for (ecur = n.inEdges((Edge)null);ecur.ok();ecur.next()) {
      if (selection.contains(ecur.edge())) {
        neighbors += 1;
      }
    }
    return neighbors;
  }

  /**
   * @return the number of incoming selected edges at n
   */
  private static int countSelectedIncoming(Node n, Set<Object> selection)
  {
    // Counts selected edges among n's out-edges, the same cursor findSelectedInEdge scans.
    int neighbors = 0;
    EdgeCursor ecur;
    for (ecur = n.outEdges((Edge)null);ecur.ok();ecur.next()) {
      if (selection.contains(ecur.edge())) {
        neighbors += 1;
      }
    }
    return neighbors;
  }
  /**
   * Returns n's first selected in-edge, or null; buildPaths calls it only after
   * countSelectedOutgoing reported at least one, so there it is never null.
   */
  private static Edge findSelectedOutEdge(Node n, Set<Object> selection)
  {
    EdgeCursor ecur;
    for (ecur = n.inEdges((Edge)null);ecur.ok();ecur.next()) {
      Edge result = ecur.edge();
      if (selection.contains(result)) { return result; }
    }
    return null;
  }
  /**
   * Returns n's first selected out-edge, or null; buildPaths calls it only after
   * countSelectedIncoming reported at least one.
   */
  private static Edge findSelectedInEdge(Node n, Set<Object> selection)
  {
    EdgeCursor ecur;
    for (ecur = n.outEdges((Edge)null);ecur.ok();ecur.next()) {
      Edge result = ecur.edge();
      if (selection.contains(result)) { return result; }
    }
    return null;
  }

  private static void finishBuilder(ElementBuffer b)
  {
    if (b != null) {
      b.flush();
    }
  }

  /**
   * Passes the nodes accepted by a B_2 helper to a new oA and collects their edges in 'processed'.
   * Returns null if B_2.A(graph) holds.
   */
  private static ElementBuffer collectOrientedEdges(GraphData graph, Set<Object> processed)
  {
    ElementBuffer deselect = null;
    // Only grouped graphs are handled. For each group node of the spanning tree, every incident
    // edge goes into processed, which later makes EdgeFilter reject it unless it is selected, and
    // the node itself goes into the buffer; the tree is disposed before returning.
    if (SpanningTree.isGrouped(graph)) {
      deselect = new ElementBuffer(graph);
      SpanningTree spanningTree = new SpanningTree(graph);
      for (NodeCursor ncur = graph.nodes();ncur.ok();ncur.next()) {
        Node v = ncur.node();
        if (spanningTree.isGroupNode(v)) {
          for (EdgeCursor ecur = v.edges();ecur.ok();ecur.next()) {
            processed.add(ecur.edge());
          }
          deselect.add(v);
        }
      }
      spanningTree.dispose();
    }
    return deselect;
  }

  /**
   * Runs an hA layouter that uses a PlacementFactory.
   */
  protected void runPostProcess(GraphData graph)
  {
    // The delegate is created with setEnabled(false), given PlacementFactory as its grouping and
    // applied to the whole graph.
    GroupingDelegate rl = new GroupingDelegate(
        null);
    rl.setEnabled(false);
    rl.setGrouping(
        new PlacementFactory());
    rl.apply(graph);
  }


  /**
   * Registers 'filter' under the key and runs the layouter.
   */
  protected void runWithKey(GraphData graph, EdgeMap2 filter)
  {
    // Any provider already under the key is saved and put back after routing; the filter is
    // installed only for the layouter run.
    EdgeMap2 originalFilter = null;
    if (key != null) {
      originalFilter = graph.getDataProvider(key);
      graph.addDataProvider(key,filter);
    }
    if (layouter instanceof OrthogonalEdgeRouter) {
      OrthogonalEdgeRouter router = (OrthogonalEdgeRouter)layouter;
      router.setRouteMode(com.syvoto.routing.orthogonal.RoutingConstants.ROUTE_AFFECTED_EDGES);
      // key must be a TypedKey3 when the layouter is an OrthogonalEdgeRouter, or this cast fails.
      router.setEdgeKey((com.syvoto.geom.TypedKey3) key);
    }
    layouter.visitGraph(graph);
    graph.removeDataProvider(key);
    if (originalFilter != null) {
      graph.addDataProvider(key,originalFilter);
    }
  }

  RoutingContext getCollector()
  {
    return collector;
  }

  void setCollector(RoutingContext collector)
  {
    this.collector = collector;
  }

  public LayoutHost getLayouter()
  {
    return layouter;
  }

  public void setLayouter(LayoutHost layouter)
  {
    this.layouter = layouter;
  }

  public Object getKey()
  {
    return key;
  }

  /**
   * With a null key, runWithKey installs the filter under no key before running the layouter.
   */
  public void setKey(Object key)
  {
    this.key = key;
  }

  /**
   * Label-layout provider for visitGraph: keys marked in nodeTest, the edges reversed at the
   * start, get their rotated copies from mapping; all others fall through to the original
   * provider.
   */
  private final static class NodeConditionalMapper extends DataProvider
  {
    private final EdgeMap nodeTest;
    private final com.syvoto.geom.GenericMap mapping;
    private final EdgeMap2 fallback;

    public NodeConditionalMapper(
      EdgeMap test,
      com.syvoto.geom.GenericMap map,
      EdgeMap2 fallbackMap)
    {
      this.nodeTest = test;
      this.mapping = map;
      this.fallback = fallbackMap;
    }

    @Override
    public Object getObject(Object key)
    {
      if (this.nodeTest.getBoolean(key)) {
        return this.mapping.get(key);
      } else {
        return this.fallback.getObject(key);
      }
    }
  }
  /**
   * Either mapping may be null and then yields null for its branch; visitGraph needs this because
   * only one provider of a source/target pair may exist.
   */
  private final static class ConditionalMapper extends DataProvider
  {
    private final EdgeMap2 condition;
    private final EdgeMap2 whenTrue;
    private final EdgeMap2 whenFalse;

    public ConditionalMapper(
      EdgeMap2 condition,
      EdgeMap2 trueMapping,
      EdgeMap2 falseMapping)
    {
      this.condition = condition;
      this.whenTrue = trueMapping;
      this.whenFalse = falseMapping;
    }

    @Override
    public Object getObject(Object key)
    {
      if (this.condition.asBoolean(key)) {
        return this.whenTrue == null ? null : this.whenTrue.getObject(key);
      } else {
        return this.whenFalse == null ? null : this.whenFalse.getObject(key);
      }
    }
  }
  /**
   * Example: an unselected edge of a group node gives false; an edge not at any group node gives
   * true whether it is selected or not.
   */
  private final static class EdgeFilter extends DataProvider
  {
    private final Set<Object> edgeSet;
    private final Set<Object> allowedSet;

    public EdgeFilter(Set<Object> edges, Set<Object> allowed)
    {
      this.edgeSet = edges;
      this.allowedSet = allowed;
    }

    @Override
    public boolean asBoolean(Object key)
    {
      return !edgeSet.contains(key) || allowedSet.contains(key);
    }
  }
  /**
   * Substitutes the key itself when the wrapped provider has no value, so an element without an id
   * acts as its own id.
   */
  private final static class FallbackMapper extends DataProvider
  {
    private final EdgeMap2 delegate;

    public FallbackMapper(EdgeMap2 delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public Object getObject(Object key)
    {
      Object result = this.delegate.getObject(key);
      return result == null ? key : result;
    }
  }

  private final static class PlacementFactory extends com.syvoto.layout.core.DefaultLabelPlacer
  {
    public PlacementFactory()
    {
      super(null,(Insets)null);
    }

    @Override
    public Rectangle placeLabel(
      GraphData graph,
      Node node,
      NodeStack creatures)
    {
      // The node list argument is not used: the bounds cover all nodes and edges of the graph, and
      // EdgeGroupLayouter.adjustBounds derives the result for the given node from them.
      Rectangle bounds =
          com.syvoto.layout.core.BoundsCalculator.calculateBounds(
              graph,
              graph.nodes(),
              graph.edges(),
              true);

      return
          EdgeGroupLayouter.adjustBounds(
              graph,
              node,
              bounds.getX(),
              bounds.getY(),
              bounds.getWidth(),
              bounds.getHeight());
    }
  }
  /**
   * Ordered nodes of one path plus the unselected edges between them; removeNode prepends and
   * removeLastNode appends a node, so indexOf gives each node's position along the path as
   * assignPaths uses it.
   */
  private static class PathBuilder
  {
    private final NodeStack nodes;
    private final EdgeList edges;
    private final Set<Object> visited;

    public PathBuilder(Node main)
    {
      this.nodes = new NodeStack();
      this.edges = new EdgeList();
      this.visited = new HashSet<Object>();
      this.nodes.add(main);
    }
    public void removeNode(Node n)
    {
      this.nodes.addFirst(n);
    }
    public void removeLastNode(Node n)
    {
      this.nodes.addLast(n);
    }
    public NodeStack getNodes()
    {
      return this.nodes;
    }
    public EdgeList getEdges()
    {
      return this.edges;
    }
    public void addEdge(Edge e)
    {
      // Deduplicates edges, since buildPaths meets each edge from both of its ends.
      if (this.visited.add(e)) {
        this.edges.add(e);
      }
    }
    public int indexOf(Node n)
    {
      return this.nodes.indexOf(n);
    }
  }
  private static class StyleAdjuster extends com.syvoto.layout.core.LabelCallback
  {
    @Override
    protected LabelParams adjust(LabelParams style)
    {
      // After the base adjustment, a style with a preferred side is placed at the source end, else
      // one that needs adjustment at the target end; all others keep the base result.
      style = super.adjust(style);
      if (style.hasPreferredSide()) {
        style.setAlong(LabelParams.AT_SOURCE);
      } else if (style.needsAdjustment()) {
        style.setAlong(LabelParams.AT_TARGET);
      }
      return style;
    }
  }
}
