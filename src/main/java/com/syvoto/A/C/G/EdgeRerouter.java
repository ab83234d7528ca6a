package com.syvoto.A.C.G;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.AB;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.FA;
import com.syvoto.A.B.GA;
import com.syvoto.A.B.GB;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.MB;
import com.syvoto.A.B.PB;
import com.syvoto.A.B.XB;
import com.syvoto.A.B.a;
import com.syvoto.A.B.e;
import com.syvoto.A.B.f;
import com.syvoto.A.B.g;
import com.syvoto.A.B.i;
import com.syvoto.A.B.nA;
import com.syvoto.A.B.oA;
import com.syvoto.A.B.wA;
import com.syvoto.A.C.$A;
import com.syvoto.A.C.A_2;
import com.syvoto.A.C.B_2;
import com.syvoto.A.C.J_2;
import com.syvoto.A.C.K.A.CA;
import com.syvoto.A.C.YA;
import com.syvoto.A.C.h;
import com.syvoto.A.C.hA;
import com.syvoto.A.C.j;
import com.syvoto.A.C.lA;
import com.syvoto.A.C.xA;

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
class EdgeRerouter extends lA
{
  private Object key; // key under which the edge filter is registered
  private YA layouter; // layouter that routes the filtered edges
  private i checker;
  private F collector; // receives the resulting edge filter

  public EdgeRerouter()
  {
    super((YA)null);
    CA h = new CA((YA)null);
    h.ϕ().A(com.syvoto.A.C.K.H.BOTH);
    this.layouter = h;
    this.key = com.syvoto.A.C.X.C;
  }

  /**
   * Selects for every node of 'graph' the edge of minimum cost among the edges of its D() cursor.
   */
  private static GB selectMinimumEdges(EB graph, e costs)
  {
    GB result = new GB();
    for (JB ncur = graph.V();ncur.C();ncur.B()) {
      $B n = ncur.L();
      FA minimumEdge = null;
      for (GA ecur = n.D((FA)null);ecur.C();ecur.B()) {
        // Strict comparison keeps the first of several equally cheap edges. A node with an empty
        // D() cursor adds null to the result.
        if (minimumEdge == null || costs.C(minimumEdge) > costs.C(ecur.K())) {
          minimumEdge = ecur.K();
        }
      }
      result.add(minimumEdge);
    }
    return result;
  }

  /**
   * Passes all edges from 'graph' that are not in 'selection' to 'deselect'.
   */
  private static void addUnmarkedEdges(xA graph, oA deselect, Set<Object> selection)
  {
    for (GA ecur = graph.___2();ecur.C();ecur.B()) {
      if (!selection.contains(ecur.K())) {
        deselect.A(ecur.K());
      }
    }
  }

  private boolean isFeasible(xA graph, K egl)
  {
    checker.D();
    return D.A(graph, null, egl);
  }

  /**
   * Relax nodes with outgoing selected edges, i.e. check whether selected edges originating from these nodes can be replaced.
   */
  private void relaxTransitions(xA graph, com.syvoto.A.B.YA transitions, Set<Object> selection, e costs, K egl)
  {
    com.syvoto.A.B.YA toCheck = new com.syvoto.A.B.YA();
    JA n2es = a.B();
    JA n2a = a.B();
    $B n;
    for (JB ncur = transitions.Z();ncur.C();ncur.B()) {
      n = ncur.L();
      GB x2y = new GB();
      for (GA ecur = n.I((FA)null);ecur.C();ecur.B()) {
        FA e = ecur.K();
        if (costs.B(e)) {
          x2y.add(e);
        } else {
          if (selection.contains(e)) {
            // A node with several selected non-marked outgoing edges is added once per such edge.
            toCheck.add(n);
            n2a.A(n, e);
          }
        }
      }
      n2es.A(n, x2y);
    }
    oA deselect = new oA(graph);
    addUnmarkedEdges(graph, deselect, selection);
    boolean feasible = true;
    // A pass that replaces nothing, or checker.D() turning true, ends the loop. A successful
    // replacement starts another full pass.
    while (feasible && !checker.D()) {
      feasible = false;
      FA e;
      for (JB ncur = toCheck.Z();ncur.C();ncur.B()) {
        n = ncur.L();
        e = (FA)n2a.D(n);
        GB x2y = (GB)n2es.D(n);
        FA a = null;
        boolean found = false;
        for (GA ecur = x2y.R();ecur.C();ecur.B()) {
          a = ecur.K();
          // Each candidate is tried with 'a' passed to C and 'e' to A. 'e' is passed back right
          // after the check, and a rejected 'a' is passed back with A, so every candidate starts
          // from the same state.
          deselect.C(a);
          deselect.A(e);
          found = isFeasible(graph, egl);
          deselect.C(e);
          if (found) {
            feasible = true;
            selection.add(a);
            toCheck.B(ncur);
            graph.B(e);
            break;
          }
          deselect.A(a);
        }
      }
    }
    deselect.J();
  }

  /**
   * Tries to replace each edge of 'selectedEdges' by an edge from 'n' to the same I() end node.
   */
  private void moveEdgeGroup(xA graph, GB selectedEdges, $B n, Set<Object> selection, K egl)
  {
    boolean feasible = true;
    oA deselect = new oA(graph);
    addUnmarkedEdges(graph, deselect, selection);
    FA a;
    while (feasible && !checker.D()) {
      feasible = false;
      for (GA ecur = selectedEdges.R();ecur.C();ecur.B()) {
        FA e = ecur.K();
        // Edges that already start at 'n' need no move.
        if (e.G() != n) {
          // 'e' is taken out only for the check and put back with E(e). It is removed for good
          // only when the edge from 'n' to the same end node keeps the graph feasible.
          graph.I(e);
          a = graph.A(n, e.I());
          boolean found = isFeasible(graph, egl);
          graph.E(e);
          if (found) {
            selection.add(a);
            selectedEdges.B(ecur);
            graph.B(e);
            feasible = true;
          } else {
            graph.B(a);
          }
        }
      }
    }
    deselect.J();
  }

  /**
   * Adds each marked edge that is not yet selected to the selection if the result stays feasible.
   */
  private void balanceNodes(xA graph, Set<Object> selection, e costs, K egl)
  {
    GB toCheck = new GB();
    for (GA ecur = graph.___2();ecur.C();ecur.B()) {
      FA e1 = ecur.K();
      if (costs.B(e1) && !selection.contains(e1)) {
        toCheck.add(e1);
      }
    }
    oA deselect = new oA(graph);
    addUnmarkedEdges(graph, deselect, selection);
    // Candidates are tried one by one in graph edge order, and accepted ones stay. An earlier
    // acceptance can therefore make a later candidate infeasible.
    for (GA ecur = toCheck.R();ecur.C();ecur.B()) {
      FA e2 = ecur.K();
      deselect.C(e2);
      boolean feasible = isFeasible(graph, egl);
      if (feasible) {
        selection.add(e2);
      } else {
        deselect.A(e2);
      }
    }
    deselect.J();
  }

  /**
   * For every path, reverses its backward edges, builds the conflict graph of its edges
   * and adds the edges chosen from that graph to the selection.
   */
  private void assignPaths(xA g, GB deselectedEdges, Set<Object> selection, List<Object> tmp)
  {
    for (Iterator it = tmp.iterator();it.hasNext();) {
      PathBuilder pb = (PathBuilder)it.next();
      EB nc = new EB();
      GB[] etable = new GB[pb.getNodes().size()];
      Map e2n = new HashMap<Object,Object>();
      Map n2e = new HashMap<Object,Object>();
      GA ecur2;
      for (GA ecur1 = pb.getEdges().R();ecur1.C();ecur1.B()) {
        FA e = ecur1.K();
        $B n = nc.e();
        e2n.put(n,e);
        n2e.put(e,n);
        // Both ends of every path edge are path nodes, because buildPaths adds an edge only when
        // its other end is in nset, so these indices are never -1.
        int source = pb.indexOf(e.G());
        int target = pb.indexOf(e.I());
        // The edge is normalised to span source..target. For example, an edge from index 3 to
        // index 1 spans slots 1..3, is reversed, and is recorded so it is flipped back at the end.
        if (source > target) {
          int swap = source;
          source = target;
          target = swap;
          reverseEdge(e,g);
          deselectedEdges.add(e);
        }
        Set conflict = new HashSet();
        for (int j = source;j <= target;j++) {
          GB el = etable[j];
          if (el != null) {
            for (ecur2 = el.R();ecur2.C();ecur2.B()) {
              FA f = ecur2.K();
              // The set ensures each earlier edge is compared at most once with 'e', even if it
              // occupies several slots of the span.
              if (conflict.add(f)) {
                // Earlier edges starting at the same index, or ending at the same index, are not
                // treated as conflicting.
                if (pb.indexOf(f.G()) != source && pb.indexOf(f.I()) != target) {
                  $B m = ($B)n2e.get(f);
                  nc.A(n,m);
                }
              }
            }
          }
          el = etable[j];
          if (el == null) {
            el = new GB();
            etable[j] = el;
          }
          el.add(e);
        }
      }
      for (JB jBCur = com.syvoto.A.B.G.B(nc).Z();jBCur.C();jBCur.B()) {
        $B n = jBCur.L();
        FA e = (FA)e2n.get(n);
        selection.add(e);
      }
    }
  }

  /**
   * Re-reverse all reversed edges so that their direction is the same as before going into the stage.
   */
  private static void reverseEdgesIn(xA graph, GB flipped)
  {
    if (flipped != null && !flipped.isEmpty()) {
      // The cursor is advanced after reversing the edge it points to.
      for (GA ecur = flipped.R();ecur.C();) {
        reverseEdge(ecur.K(),graph);
        ecur.B();
      }
    }
  }

  /**
   * Reverse specified edge.
   */
  private static void reverseEdge(FA edge, xA g)
  {
    com.syvoto.A.C.Y.A(g.J((Object)edge));
    g.F(edge);
  }

  /**
   * Computes the edge selection, lays out the graph and routes the remaining edges.
   */
  @Override
  public void A(xA graph)
  {
    // When this check holds, the graph is laid out directly, with no selection, rerouting or
    // filter.
    boolean useH = new X().v(graph);
    if (useH) {
      Ï(graph);
      return;
    }
    checker = i.C(graph);
    boolean small = graph.J() < 300;
    K egl = null;
    if (small) {
      if (!B_2.A(graph)) {
        egl = new K(graph,null);
      }
    }
    e costs = graph.C(j.E);
    // Missing costs are answered with the edge itself. The original mapper is restored after
    // post-processing.
    if (costs != null) {
      graph.A(j.E,new FallbackMapper(costs));
    }
    // Every edge present at this point is marked true. The marks later serve as the costs for
    // relaxTransitions and balanceNodes, so B() holds exactly for input edges, and at the end
    // every unmarked edge (hub, lower, moved and replacement edges) is removed again.
    AB newSelfloops = a.C();
    for (GA ecur = graph.___2();ecur.C();ecur.B()) {
      newSelfloops.A(ecur.K(), true);
    }
    // Collect processed objects
    Set<Object> processed = new HashSet<Object>();
    // The returned builder may be null. It is finished only after the layout and before
    // post-processing.
    oA deselect = collectOrientedEdges(graph, processed);
    GB deselectedEdges = new GB();
    {
      AB selectionMap = a.C();
      // Edges flagged in selectionMap are reversed now and recorded so reverseEdgesIn can restore
      // their direction after post-processing.
      MB.A(graph, selectionMap, (e)null);
      for (GA ecur = graph.___2();ecur.C();ecur.B()) {
        FA e = ecur.K();
        if (selectionMap.B(e)) {
          reverseEdge(e,graph);
          deselectedEdges.add(e);
        }
      }
    }
    AB doNotReverseSelfloops = a.C();
    for (GA ecur = deselectedEdges.R();ecur.C();ecur.B()) {
      doNotReverseSelfloops.A(ecur.K(),true);
    }
    e dir = graph.C(h.A);
    com.syvoto.A.C.EB lc = new StyleAdjuster();
    // Only reversed edges get rotated label parameters. lc.C here must be matched by lc.D when dir
    // is restored.
    if (dir != null && !deselectedEdges.isEmpty()) {
      lc.C(graph);
      com.syvoto.A.B.D newDir = a.D();
      for (GA ecur = deselectedEdges.R();ecur.C();ecur.B()) {
        FA e = ecur.K();
        com.syvoto.A.C.N[] edgeInfos = (com.syvoto.A.C.N[])dir.D(e);
        newDir.A(e, copyRotatedNodes(edgeInfos));
      }
      graph.A(h.A,new NodeConditionalMapper(doNotReverseSelfloops, newDir, dir));
    }
    // Make graph connected
    com.syvoto.A.B.YA sinks = new com.syvoto.A.B.YA();
    GB selfEdges = new GB();
    for (JB ncur = graph.V();ncur.C();ncur.B()) {
      $B n = ncur.L();
      // For each node with d() == 0, the first candidate m2 gets an edge to n. If wA.K holds
      // afterwards, the edge is dropped and the search continues. Nodes that end up without such
      // an edge become sinks.
      if (n.d() == 0) {
        boolean hasSelfloop = false;
        JB nodeMenu = n.N();
        for (;nodeMenu.C() && !hasSelfloop;nodeMenu.B()) {
          $B m1 = nodeMenu.L();
          for (JB ncurSelf = m1.e();ncurSelf.C() && !hasSelfloop;ncurSelf.B()) {
            $B m2 = ncurSelf.L();
            if (m2 != n) {
              FA e2 = graph.A(m2, n);
              if (wA.K(graph)) {
                graph.B(e2);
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
    // A new hub node is created only for two or more sinks. Otherwise the single sink is used and
    // nothing is removed later.
    $B hub = sinks.size() > 1 ? graph.e() : sinks.W();
    for (JB ncur = sinks.Z();sinks.size() > 1 && ncur.C();ncur.B()) {
      $B n = ncur.L();
      graph.A(hub, n);
    }
    // With the constant cost 1 and the strict comparison, each node simply keeps the first edge of
    // its D() cursor.
    GB minimumEdges = selectMinimumEdges(graph, g.A(Integer.valueOf(1)));
    oA toDelete = new oA(graph);
    Set fs = new HashSet(minimumEdges);
    for (GA ecur = graph.___2();ecur.C();ecur.B()) {
      FA e = ecur.K();
      if (!fs.contains(e)) {
        toDelete.A(e);
      }
    }
    // transitions are computed while every edge outside the minimum selection is passed to
    // toDelete. toDelete.J() has to follow directly.
    com.syvoto.A.B.YA transitions = XB.A(graph, true);
    toDelete.J();
    // The selection starts as the minimum edges. fs keeps that first set unchanged for buildPaths.
    Set selection = new HashSet(minimumEdges);
    $B upper = findCentralNode(transitions);
    $B lower = null;
    // Without a central node, one new node serves as both upper and lower. lower is then non-null,
    // which skips the loop below, and the node is removed at the end.
    if (upper == null) {
      lower = graph.e();
      upper = lower;
    }
    // Existing edges to the center are selected but not returned, so only newly created edges are
    // candidates for moving to the lower node.
    GB lowerEdges = collectOppositeEdges(upper, transitions, graph, selection);
    if (lower == null) {
      if (small && !checker.D()) {
        lower = graph.e();
        selection.add(graph.A(upper, lower));
        // toDelete is refilled because its J() already ran after the transitions were computed.
        addUnmarkedEdges(graph, toDelete, selection);
        boolean feasible = true;
        while (feasible) {
          if (checker.D()) {
            break;
          }
          feasible = false;
          for (GA ecur = lowerEdges.R();ecur.C();ecur.B()) {
            FA e = ecur.K();
            toDelete.A(e);
            FA m = graph.A(e.G(), lower);

            boolean found = isFeasible(graph, egl);
            toDelete.C(e);
            if (found) {
              graph.B(e);
              lowerEdges.B(ecur);
              selection.add(m);
              feasible = true;
            } else {
              graph.B(m);
            }
          }
          toDelete.J();
        }
      }
    }
    List tmp = buildPaths(graph, fs);
    assignPaths(graph, deselectedEdges, selection, tmp);
    // The refinement passes run only for graphs under 300 J() and only while checker.D() is false.
    if (small && !checker.D()) {
      relaxTransitions(graph, transitions, selection, newSelfloops, egl);
      moveEdgeGroup(graph, selfEdges, hub, selection, egl);
      balanceNodes(graph, selection, newSelfloops, egl);
    }
    addUnmarkedEdges(graph, toDelete, selection);
    e oldSourcePort = graph.C(J_2.A);
    e oldTargetPort = graph.C(J_2.B);
    // Reversed edges get source and target swapped. For example, a reversed edge asked for J_2.A
    // receives the value oldTargetPort holds for it.
    if ((oldSourcePort != null || oldTargetPort != null) && !deselectedEdges.isEmpty()) {
      graph.A(J_2.A,chooseMapper(doNotReverseSelfloops, oldSourcePort, oldTargetPort));
      graph.A(J_2.B,chooseMapper(doNotReverseSelfloops, oldTargetPort, oldSourcePort));
    }
    e oldSourceGroup = graph.C(J_2.F);
    e oldTargetGroup = graph.C(J_2.E);
    if ((oldSourceGroup != null || oldTargetGroup != null) && !deselectedEdges.isEmpty()) {
      graph.A(J_2.F,chooseMapper(doNotReverseSelfloops, oldSourceGroup, oldTargetGroup));
      graph.A(J_2.E,chooseMapper(doNotReverseSelfloops, oldTargetGroup, oldSourceGroup));
    }
    // Run the layout on the prepared graph
    Ï(graph);
    toDelete.J();
    // Keys that were absent before are removed rather than set to null.
    if (!deselectedEdges.isEmpty()) {
      if (oldSourcePort != null) {
        graph.A(J_2.A,oldSourcePort);
      } else {
        graph.E(J_2.A);
      }
      if (oldTargetPort != null) {
        graph.A(J_2.B,oldTargetPort);
      } else {
        graph.E(J_2.B);
      }
      if (oldSourceGroup != null) {
        graph.A(J_2.F,oldSourceGroup);
      } else {
        graph.E(J_2.F);
      }
      if (oldTargetGroup != null) {
        graph.A(J_2.E,oldTargetGroup);
      } else {
        graph.E(J_2.E);
      }
      if (dir != null && !deselectedEdges.isEmpty()) {
        graph.A(h.A, dir);
        lc.D(graph);
      }
    }
    finishBuilder(deselect);
    // Run post-processing
    runPostProcess(graph);
    if (costs != null) {
      graph.A(j.E,costs);
    }
    // Reversal happens after post-processing, so post-processing still sees the reversed edges.
    reverseEdgesIn(graph,deselectedEdges);
    //make graph non connected again if input was so
    for (GA ecur = graph.___2();ecur.C();) {
      if (!newSelfloops.B(ecur.K())) {
        graph.B(ecur.K());
      }
      ecur.B();
    }
    if (sinks.size() > 1) {
      graph.C(hub);
    }
    if (lower != null) {
      graph.C(lower);
    }
    // Route the edges accepted by the filter
    EdgeFilter tempFilter = new EdgeFilter(processed, selection);
    runWithKey(graph, tempFilter);
    // Pass the filter to the collector
    collector.A(tempFilter);
    if (egl != null) {
      // egl exists only for small graphs without B_2.A(graph) and is released here.
      egl.D();
    }
  }

  private static com.syvoto.A.C.N[] copyRotatedNodes(com.syvoto.A.C.N[] edgeInfos)
  {
    com.syvoto.A.C.N[] newEdgeInfos = new com.syvoto.A.C.N[edgeInfos.length];
    for (int i = 0;i < edgeInfos.length;i++) {
      newEdgeInfos[i] = rotateNodeShape(edgeInfos[i]);
    }
    return newEdgeInfos;
  }
  private static com.syvoto.A.C.N rotateNodeShape(com.syvoto.A.C.N edgeInfo)
  {
    A_2 oldLp = edgeInfo.D();
    A_2 newLp = new A_2(oldLp);
    if (oldLp.Z()) {
      newLp.A($A.R);
    } else if (oldLp.R()) {
      newLp.A($A.Y);
    }
    if (oldLp.Q()) {
      if (oldLp.G()) {
        newLp.B($A.Q);
      } else if (oldLp.L()) {
        newLp.B($A.S);
      }
    }
    if (oldLp.X()) {
      // The angle is turned by half a turn. For example, 0.5 becomes 0.5 + π.
      newLp.A(oldLp.B() + Math.PI);
    }
    return new com.syvoto.A.C.N(edgeInfo.E(), newLp);
  }

  /**
   * Creates a mapper that returns the values of m2 for keys accepted by tmp
   * and the values of m1 for all other keys.
   */
  private static e chooseMapper(e tmp, e m1, e m2)
  {
    // Argument order matters: m2 answers for keys accepted by 'tmp', m1 for all others.
    return new ConditionalMapper(tmp, m2, m1);
  }
  
  /**
   * Finds the node of 'path' with the most neighbors in 'path'; ties are broken by the larger
   * value of d() - M(). Returns null if that node has fewer neighbors than half of the other nodes.
   */
  private $B findCentralNode(com.syvoto.A.B.YA path)
  {
    $B doubleCenterNode = null;
    int maxNeighbors = 0;
    Set ns = new HashSet(path);
    for (JB ncur1 = path.Z();ncur1.C();ncur1.B()) {
      $B n = ncur1.L();
      int neighbors = 0;
      for (JB ncur2 = n.e();ncur2.C();ncur2.B()) {
        if (ns.contains(ncur2.L())) {
          neighbors += 1;
        }
      }
      // Ties on neighbor count go to the larger d() - M(). The first node is always taken, so a
      // non-empty path gives a candidate before the threshold check.
      if (doubleCenterNode == null || neighbors > maxNeighbors || 
          (neighbors == maxNeighbors && (n.d() - n.M() > doubleCenterNode.d() - doubleCenterNode.M()))) {
        maxNeighbors = neighbors;
        doubleCenterNode = n;
      }
    }
    // At least half of the other path nodes must be neighbors. For example, 7 nodes need at least
    // 3.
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
  private GB collectOppositeEdges($B n, com.syvoto.A.B.YA path, xA g, Set<Object> selectedEdges)
  {
    GB lowerEdges = new GB();
    for (JB ncur = path.Z();ncur.C();ncur.B()) {
      $B m = ncur.L();
      if (m.equals(n)) { continue; }
      FA e = m.E(n);
      if (e == null) {
        e = g.A(m,n); // create the missing edge towards the center node
        lowerEdges.add(e);
      }
      selectedEdges.add(e);
    }
    return lowerEdges;
  }

  private List<Object> buildPaths(xA g, Set<Object> selection)
  {
    // Collect the paths formed by the selected edges together with the
    // unselected edges that connect nodes of the same path
    List<Object> paths = new ArrayList<Object>();
    Set<Object> visited = new HashSet<Object>();
    for (JB ncur = g.V();ncur.C();ncur.B()) {
      $B n = ncur.L();
      // visited.add comes first, so a non-simple node is marked visited and never starts a path.
      // The inner whiles end with break and run at most once.
      while (visited.add(n) && isSimpleNode(n, selection)) {
        $B instMain = n;
        PathBuilder pb = new PathBuilder(instMain);
        while (countSelectedOutgoing(instMain, selection) > 0) { 
          FA outgoingEdge = findSelectedOutEdge(instMain, selection);
          $B next = outgoingEdge.G();
          while (countSelectedOutgoing(next, selection) > 0 && isSimpleNode(next, selection)) {
            visited.add(next);
            pb.removeNode(next);
            next = findSelectedOutEdge(next, selection).G();
          }
          pb.removeNode(next);
          // The end node is marked visited only when it has no selected outgoing edge, so a node
          // left because it branches can still be reached from elsewhere.
          if (countSelectedOutgoing(next, selection) == 0) {
            visited.add(next);
          }
          break;
        }
        while (countSelectedIncoming(instMain, selection) > 0) {
          FA incomingEdge = findSelectedInEdge(instMain, selection);
          $B next = incomingEdge.I();
          while (countSelectedIncoming(next, selection) > 0 && isSimpleNode(next, selection)) {
            visited.add(next);
            pb.removeLastNode(next);
            next = findSelectedInEdge(next, selection).I();
          }
          pb.removeLastNode(next);
          if (countSelectedIncoming(next, selection) == 0) {
            visited.add(next);
          }
          break;
        }
        com.syvoto.A.B.YA nodes = pb.getNodes();
        Set nset = new HashSet(nodes);
        for (JB ncur1 = nodes.Z();ncur1.C();ncur1.B()) {
          $B k  = ncur1.L();
          for (GA ecur2 = k.Y();ecur2.C();ecur2.B()) {
            FA e = ecur2.K();
            // An unselected edge between two path nodes is seen from both ends.
            // PathBuilder.addEdge keeps only its first occurrence.
            if (!selection.contains(e)) {
              if (nset.contains(e.C(k))) {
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
  private static boolean isSimpleNode($B n, Set<Object> selection)
  {
    return (countSelectedOutgoing(n, selection) < 2 && countSelectedIncoming(n, selection) < 2);
  }

  /**
   * @return the number of outgoing selected edges at n
   */
  private static int countSelectedOutgoing($B n, Set<Object> selection)
  {
    int neighbors = 0;
    GA ecur;
    for (ecur = n.D((FA)null);ecur.C();ecur.B()) {
      if (selection.contains(ecur.K())) {
        neighbors += 1;
      }
    }
    return neighbors;
  }

  /**
   * @return the number of incoming selected edges at n
   */
  private static int countSelectedIncoming($B n, Set<Object> selection)
  {
    int neighbors = 0;
    GA ecur;
    for (ecur = n.I((FA)null);ecur.C();ecur.B()) {
      if (selection.contains(ecur.K())) {
        neighbors += 1;
      }
    }
    return neighbors;
  }
  private static FA findSelectedOutEdge($B n, Set<Object> selection)
  {
    GA ecur;
    for (ecur = n.D((FA)null);ecur.C();ecur.B()) {
      FA result = ecur.K();
      if (selection.contains(result)) { return result; }
    }
    return null;
  }
  private static FA findSelectedInEdge($B n, Set<Object> selection)
  {
    GA ecur;
    for (ecur = n.I((FA)null);ecur.C();ecur.B()) {
      FA result = ecur.K();
      if (selection.contains(result)) { return result; }
    }
    return null;
  }

  private static void finishBuilder(oA b)
  {
    if (b != null) {
      b.J();
    }
  }

  /**
   * Passes the nodes accepted by a B_2 helper to a new oA and collects their edges in 'processed'.
   * Returns null if B_2.A(graph) holds.
   */
  private static oA collectOrientedEdges(xA graph, Set<Object> processed)
  {
    oA deselect = null;
    if (!B_2.A(graph)) {
      deselect = new oA(graph);
      B_2 spanningTree = new B_2(graph);
      for (JB ncur = graph.V();ncur.C();ncur.B()) {
        $B v = ncur.L();
        if (spanningTree.D(v)) {
          for (GA ecur = v.Y();ecur.C();ecur.B()) {
            processed.add(ecur.K());
          }
          deselect.A(v);
        }
      }
      spanningTree.C();
    }
    return deselect;
  }

  /**
   * Runs an hA layouter that uses a PlacementFactory.
   */
  protected void runPostProcess(xA graph)
  {
    hA rl = new hA(
        hA.ಧ);
    rl.ŋ(false);
    rl.E(
        new PlacementFactory());
    rl.A(graph);
  }


  /**
   * Registers 'filter' under the key and runs the layouter.
   */
  protected void runWithKey(xA graph, e filter)
  {
    e originalFilter = null;
    // With a null key, no filter is registered, and the graph's earlier value is never read.
    if (key != null) {
      originalFilter = graph.C(key);
      graph.A(key,filter);
    }
    if (layouter instanceof CA) {
      CA router = (CA)layouter;
      router.B(com.syvoto.A.C.K.T.ROUTE_AFFECTED_EDGES);
      router.R(key);
    }
    layouter.A(graph);
    graph.E(key);
    // An earlier filter is put back. Without one, the key stays removed.
    if (originalFilter != null) {
      graph.A(key,originalFilter);
    }
  }

  F getCollector()
  {
    return collector;
  }

  void setCollector(F collector)
  {
    this.collector = collector;
  }

  public YA getLayouter()
  {
    return layouter;
  }

  public void setLayouter(YA layouter)
  {
    this.layouter = layouter;
  }

  public Object getKey()
  {
    return key;
  }

  public void setKey(Object key)
  {
    this.key = key;
  }

  private final static class NodeConditionalMapper extends nA
  {
    private final AB nodeTest;
    private final com.syvoto.A.B.D mapping;
    private final e fallback;

    public NodeConditionalMapper(
      AB test,
      com.syvoto.A.B.D map,
      e fallbackMap)
    {
      this.nodeTest = test;
      this.mapping = map;
      this.fallback = fallbackMap;
    }

    @Override
    public Object D(Object key)
    {
      if (this.nodeTest.B(key)) {
        return this.mapping.D(key);
      } else {
        return this.fallback.D(key);
      }
    }
  }
  private final static class ConditionalMapper extends nA
  {
    private final e condition;
    private final e whenTrue;
    private final e whenFalse;

    public ConditionalMapper(
      e condition,
      e trueMapping,
      e falseMapping)
    {
      this.condition = condition;
      this.whenTrue = trueMapping;
      this.whenFalse = falseMapping;
    }

    @Override
    public Object D(Object key)
    {
      if (this.condition.B(key)) {
        // A missing mapping answers null instead of failing.
        return this.whenTrue == null ? null : this.whenTrue.D(key);
      } else {
        return this.whenFalse == null ? null : this.whenFalse.D(key);
      }
    }
  }
  private final static class EdgeFilter extends nA
  {
    private final Set<Object> edgeSet;
    private final Set<Object> allowedSet;

    public EdgeFilter(Set<Object> edges, Set<Object> allowed)
    {
      this.edgeSet = edges;
      this.allowedSet = allowed;
    }

    @Override
    public boolean B(Object key)
    {
      return !edgeSet.contains(key) || allowedSet.contains(key);
    }
  }
  private final static class FallbackMapper extends nA
  {
    private final e delegate;

    public FallbackMapper(e delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public Object D(Object key)
    {
      Object result = this.delegate.D(key);
      // For example, a key with no stored value maps to itself.
      return result == null ? key : result;
    }
  }

  private final static class PlacementFactory extends com.syvoto.A.C.AB
  {
    public PlacementFactory()
    {
      super(null,(f)null);
    }

    @Override
    public PB A(
      xA graph,
      $B node,
      com.syvoto.A.B.YA creatures)
    {
      PB bounds =
          com.syvoto.A.C.Y.A(
              graph,
              graph.V(),
              graph.___2(),
              false,
              false,
              true);

      return
          K.A(
              graph,
              node,
              bounds.E(),
              bounds.L(),
              bounds.I(),
              bounds.F());
    }
  }
  private static class PathBuilder
  {
    private final com.syvoto.A.B.YA nodes;
    private final GB edges;
    private final Set<Object> visited;

    public PathBuilder($B main)
    {
      this.nodes = new com.syvoto.A.B.YA();
      this.edges = new GB();
      this.visited = new HashSet<Object>();
      this.nodes.add(main);
    }
    public void removeNode($B n)
    {
      this.nodes.F(n);
    }
    public void removeLastNode($B n)
    {
      this.nodes.D(n);
    }
    public com.syvoto.A.B.YA getNodes()
    {
      return this.nodes;
    }
    public GB getEdges()
    {
      return this.edges;
    }
    public void addEdge(FA e)
    {
      if (this.visited.add(e)) {
        this.edges.add(e);
      }
    }
    public int indexOf($B n)
    {
      return this.nodes.indexOf(n);
    }
  }
  private static class StyleAdjuster extends com.syvoto.A.C.EB
  {
    @Override
    protected A_2 A(A_2 style)
    {
      style = super.A(style);
      if (style.O()) {
        style.A($A.R);
      } else if (style.A()) {
        style.A($A.Y);
      }
      return style;
    }
  }
}
