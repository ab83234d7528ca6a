/*
 * Removes edges from a graph one part at a time and returns the largest cost that computeCost
 * reports over the parts. countLayers picks the edge weights, either a map created from context or
 * none, and hands off to sortLayersWith. sortLayersWith stores those weights in weigher, where
 * computeCost and computeLongestPath read them. For each part, keepState chooses between
 * reorderNodes, which merges parallel edges, marks edges by weight and removes them, and
 * extractMarked, which removes whatever GraphUtils.markEdges marks. Every removed edge is appended
 * to the caller's list.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GraphUtils;
import com.syvoto.geom.CycleFinder;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.PermutationEvaluator;
import com.syvoto.geom.TopologicalSorting;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Assigns layers to the nodes of a graph after removing the edges that are marked
 * as closing cycles. The removed edges are reported to the caller.
 */
public class SweepOrderer implements LayerCounter, StageLayouter {
  /**
   * Remaining weights below this count as used up in sortNodesByWeight, so a tiny remainder such
   * as 1e-16 left by floating-point subtraction still hides the edge.
   */
  private static final double TOLERANCE = 1E-3;
  /**
   * Passed unchanged to countCrossingsLimited; the default is the largest long, and setMaxDuration
   * rejects negatives.
   */
  private long maxDuration = Long.MAX_VALUE;
  /**
   * Edge weights stored by the latest sortLayersWith call and read by computeCost and
   * computeLongestPath; null when countLayers ran without a context.
   */
  protected EdgeMap2 weigher;
  /**
   * When non-null, countLayers turns it into an edge map through fabric.createEdgeMap; when null,
   * no weight map is passed on.
   */
  protected Object context;
  /**
   * Selects reorderNodes when true and extractMarked when false, for every part.
   */
  private boolean keepState;

  public SweepOrderer() {
    this(null);
  }

  /**
   * Creates a new instance.
   */
  public SweepOrderer(Object context) {
    this.context = context;
  }

  public boolean isKeepState() {
    return keepState;
  }

  public void setKeepState(boolean keepState) {
    this.keepState = keepState;
  }

  /**
   * Gets the maximum duration that is passed on to the layer assignment.
   *
   * @return the maximum duration
   */
  public long getMaxDuration() {
    return maxDuration;
  }

  /**
   * Sets the maximum duration that is passed on to the layer assignment.
   *
   * @param duration the maximum duration, must not be negative
   */
  public void setMaxDuration(long duration) {
    // Zero is accepted.
    if (duration < 0)
      throw new IllegalArgumentException("Maximum duration must be non-negative: " + duration);

    maxDuration = duration;
  }

  @Override
  public int countLayers(GraphData fabric, DataMap coreNodePayload, EdgeList superfluousEdges) {
    return context != null
      ? sortLayersWith(
        fabric,
        coreNodePayload,
        superfluousEdges,
        fabric.getDataProvider(context)
      )
      : sortLayersWith(
        fabric,
        coreNodePayload,
        superfluousEdges,
        null
      );
  }

  /**
   * Removes cycle edges and assigns the layers, one part of the graph at a time.
   *
   * @param fabric the graph
   * @param coreNodePayload the node map passed on to {@link #computeCost}
   * @param superfluousEdges receives the edges removed during ordering
   * @param weigher the edge weights or null
   * @return the largest result of {@link #computeCost} over all parts
   */
  public int sortLayersWith(GraphData fabric, DataMap coreNodePayload, EdgeList superfluousEdges, EdgeMap2 weigher) {
    boolean z = LayoutFlags.FLAG;

    // Stored before the loop so that computeCost, called once per part, sees these weights.
    this.weigher = weigher;
    DataMap frozenNodeState = null;
    EdgeMap frozenEdgeState = null;
    boolean keepState = isKeepState();
    // The frozen maps exist only in keep-state mode; they are created once, shared by every part
    // and disposed after the loop.
    if (keepState) {
      frozenNodeState = fabric.createNodeMap();
      frozenEdgeState = fabric.createEdgeMap();
      if (z) {
        frozenNodeState = null;
        frozenEdgeState = null;
      }
    }

    DataMap fPortConv = fabric.createNodeMap();
    // pCount bounds the part loop below, and the same fPortConv map is then given to the
    // RouteBuilder.
    int pCount = PortCounter.count(fabric, fPortConv);

    RouteBuilder rebuilder = new RouteBuilder(fabric, fPortConv);
    // Starts at 0, so the method returns 0 when there are no parts or no cost is above 0.
    int bestCost = 0;
    // handle each part on its own
    for (int i = 0; i < pCount; i++) {
      rebuilder.add(i);
      sortWithRollback(fabric, superfluousEdges, frozenNodeState, frozenEdgeState);
      int cost = computeCost(fabric, coreNodePayload);
      if (cost > bestCost) {
        bestCost = cost;
      }

      if (z) break;
    }
    // Flushed before fPortConv is disposed, because rebuilder was built on that map.
    rebuilder.finish();
    fabric.disposeNodeMap(fPortConv);

    if (keepState) {
      fabric.disposeEdgeMap(frozenEdgeState);
      fabric.disposeNodeMap(frozenNodeState);
    }
    return bestCost;
  }

  /**
   * reorderNodes needs the frozen maps, which sortLayersWith creates only when keep-state is on.
   */
  private void sortWithRollback(GraphData fabric, EdgeList superfluousEdges, DataMap frozenNodeState, EdgeMap frozenEdgeState) {
    if (isKeepState()) {
      reorderNodes(fabric, superfluousEdges, frozenNodeState, frozenEdgeState);
    } else {
      extractMarked(fabric, superfluousEdges);
    }
  }

  /**
   * Merges parallel edges into one weighted representative and hides reversed edges. It then marks
   * edges with GraphUtils.markCycleEdges or sortNodesByWeight, and removes every marked edge
   * together with every edge merged into a marked one. A graph with fewer than two edges or fewer
   * than two nodes is left unchanged.
   */
  private void reorderNodes(
    GraphData fabric,
    EdgeList superfluousEdges,
    DataMap frozenNodeState,
    EdgeMap frozenEdgeState) {
    boolean z = LayoutFlags.FLAG;

    if (fabric.edgeCount() < 2 || fabric.nodeCount() < 2) return;

    // Keeps reversed and merged edges hidden while marking runs, so the marker sees each node pair
    // once, carrying the summed weight.
    ElementBuffer removalBuffer = new ElementBuffer(fabric);
    Node node;
    for (NodeCursor nc = fabric.nodes(); nc.ok(); nc.next()) {
      node = nc.node();
      EdgeCursor ec = node.inEdges((Edge) null);
      for (; ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // A reversed edge is hidden without a weight or a representative entry.
        if (edge.isSelfLoop()) {
          removalBuffer.add(edge);
          continue;
        }
        // an edge between the same nodes as an earlier one is merged into it, adding up the weights
        Edge prev = (Edge) frozenNodeState.get(edge.source());
        // prev is the edge last recorded for this edge's source, and it counts as parallel only if
        // it also ends at the current node. Example: for two weight-1 edges a→n, the first is
        // recorded with weight 1; the second raises that weight to 2, maps itself to the first in
        // frozenEdgeState and is hidden.
        if (prev != null && prev.target() == node) {
          frozenEdgeState.setWeight(prev, frozenEdgeState.asDouble(prev) + edgeWeight(edge));
          frozenEdgeState.set(edge, prev);
          removalBuffer.add(edge);
        } else {
          // frozenEdgeState keeps a weight for each representative and, for each merged edge, the
          // representative it was folded into.
          frozenNodeState.set(edge.source(), edge);
          frozenEdgeState.setWeight(edge, edgeWeight(edge));
        }
      }

      if (z) break;
    }
    // collects the edges marked for removal
    Set<Object> removedEdgesBuffer = new HashSet<>();
    // SetBackedAttributes turns each setMarked call into an add or remove on the set, so either
    // marker fills removedEdgesBuffer. Above 500 edges, GraphUtils.markCycleEdges is used instead
    // of the repeated tree tests of sortNodesByWeight.
    if (fabric.edgeCount() > 500) {
      GraphUtils.markCycleEdges(fabric, new SetBackedAttributes(removedEdgesBuffer), frozenEdgeState);
    } else {
      sortNodesByWeight(fabric, new SetBackedAttributes(removedEdgesBuffer), frozenEdgeState);
    }
    // Flushed before the sweep below, which must also reach merged edges and find them through
    // their representative.
    removalBuffer.flush();

    // remove the marked edges together with the edges merged into them
    EdgeCursor ec;
    for (ec = fabric.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // A merged edge goes when its representative is marked, because frozenEdgeState.get returns
      // that representative.
      if (removedEdgesBuffer.contains(edge)
        || removedEdgesBuffer.contains(frozenEdgeState.get(edge))) {
        fabric.removeEdge(edge);
        superfluousEdges.add(edge);
      }
      if (z) break;
    }
  }

  /**
   * Returns without touching marks when the graph already passes GraphTests.isAcyclic. Otherwise it
   * unmarks every edge, hides and marks reversed edges, and hides further edges by peeling off
   * weight. It then restores them heaviest first, so exactly the edges whose return fails the test
   * end up marked.
   */
  private static void sortNodesByWeight(NodeComparator fabric, EdgeMap marks, EdgeMap2 weigher) {
    boolean z = LayoutFlags.FLAG;

    if (!GraphTests.isAcyclic(fabric)) {
      ElementBuffer removeBuffer = new ElementBuffer(fabric);
      // remaining weight of each edge
      EdgeMap oldEdgeMap = LabelMapFactory.newEdgeMap();
      for (EdgeCursor ec = fabric.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        oldEdgeMap.setWeight(edge, weigher.asDouble(edge));
        marks.setMarked(edge, false);
        if (edge.isSelfLoop()) {
          removeBuffer.add(edge);
          marks.setMarked(edge, true);
        }
        if (z) break;
      }

      // repeatedly subtract the smallest remaining weight from the collected edges
      // and hide those whose remaining weight drops below the tolerance
      EdgeList hiddenEdges = new EdgeList();
      while (true) {
        // Each round works on the edges from GraphUtils.collectSources, and the loop ends once
        // that list is empty.
        EdgeList sources = CycleFinder.findCycle(fabric, true);
        if (sources.isEmpty()) break;
        double m = Double.MAX_VALUE;
        EdgeCursor ec;
        for (ec = sources.cursor(); ec.ok(); ec.next()) {
          double s = oldEdgeMap.asDouble(ec.edge());
          if (s < m) {
            m = s;
          }
          if (z) break;
        }
        // The edge with the smallest remainder always drops to exactly 0 and is hidden, so each
        // round hides at least one edge. Example: remainders 3 and 5 give m = 3, leaving 0
        // (hidden) and 2.
        for (ec = sources.cursor(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          double s = oldEdgeMap.asDouble(edge) - m;
          oldEdgeMap.setWeight(edge, s);
          if (s < TOLERANCE) {
            removeBuffer.add(edge);
            hiddenEdges.add(edge);
          }
          if (z) break;
        }
      }

      // restore the hidden edges, heaviest first; an edge that makes the test fail stays hidden and marked
      hiddenEdges.sort(new WeightComparator(weigher));
      for (EdgeCursor ec = hiddenEdges.cursor(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        removeBuffer.remove(edge);
        if (!GraphTests.isAcyclic(fabric)) {
          removeBuffer.add(edge);
          marks.setMarked(edge, true);
        }
        if (z) break;
      }
      removeBuffer.flush();
    }
  }

  /**
   * The weight each non-reversed edge contributes in reorderNodes. At 1 per edge, merged parallel
   * edges sum to their count unless a subclass overrides this.
   */
  protected double edgeWeight(Edge edge) {
    return 1;
  }

  /**
   * Removes the edges marked by {@link GraphUtils#markEdges} and adds them to the given list.
   */
  public void extractMarked(NodeComparator fabric, EdgeList superfluousEdges) {
    boolean z = LayoutFlags.FLAG;

    // The mark array is sized to the edge count before any removal and wrapped as an edge map for
    // GraphUtils.markEdges; edges are removed only after marking has finished.
    boolean[] markArray = new boolean[fabric.edgeCount()];
    EdgeMap marks = LabelMapFactory.edgeMapOf(markArray);
    GraphUtils.markEdges(fabric, marks);
    for (EdgeCursor ec = fabric.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (marks.isMarked(edge)) {
        fabric.removeEdge(edge);
        superfluousEdges.add(edge);
      }
      if (z) break;
    }
  }

  /**
   * Delegates to {@link PermutationEvaluator} with the current edge weights
   * and the maximum duration.
   *
   * @param fabric the graph
   * @param coreNodePayload the node map passed on
   * @return the value computed by {@link PermutationEvaluator}
   */
  public int computeCost(NodeComparator fabric, DataMap coreNodePayload) {
    // weigher is whatever the latest sortLayersWith call stored, null when countLayers ran without
    // a context; the fourth argument is always null.
    return PermutationEvaluator.countCrossingsLimited(fabric, coreNodePayload, weigher, null, maxDuration);
  }

  /**
   * Longest path computation in topological order.
   *
   * @param fabric the graph
   * @param coreNodePayload receives the depth of each node
   * @return the largest depth plus one
   */
  public int computeLongestPath(NodeComparator fabric, DataMap coreNodePayload) {
    boolean z = LayoutFlags.FLAG;

    // Every node first gets 0, because the second pass raises the values of nodes it has not
    // visited yet. In the reverse of the order from TopologicalSorting.sortNodes, which lists sinks
    // first, each node's value is read and then pushed to the target of each of its edges as value
    // plus edge weight, when that is larger.
    NodeStack sources = TopologicalSorting.sortNodes(fabric);
    Collections.reverse(sources);
    for (NodeCursor nc = sources.cursor(); nc.ok(); nc.next()) {
      coreNodePayload.setInt(nc.current(), 0);
      if (z) break;
    }
    int maxDepth = 0;
    for (NodeCursor nc = sources.cursor(); nc.ok(); nc.next()) {
      Node node = nc.node();
      int currentDepth = coreNodePayload.asInt(node);
      if (currentDepth > maxDepth) {
        maxDepth = currentDepth;
      }
      for (EdgeCursor ec = node.outEdges((Edge) null); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // A value read at a node is final only if every node that raises it came earlier in the
        // order.
        if (currentDepth + weigher.asInt(edge) > coreNodePayload.asInt(edge.target())) {
          coreNodePayload.setInt(edge.target(), currentDepth + weigher.asInt(edge));
        }
        if (z) break;
      }
      if (z) break;
    }
    // Example: values 0, 1 and 2 give maxDepth 2 and a result of 3; a graph without nodes returns
    // 1.
    return maxDepth + 1;
  }

  @Override
  public void route(GraphData fabric, LayoutContext context, LayerContext floatingLayer) {
    // Routing is handed to a RoutingStage built around this instance.
    new RoutingStage(this).route(fabric, context, floatingLayer);
  }

  /**
   * Sorts edges by descending weight by comparing the negated values.
   */
  private static final class WeightComparator implements Comparator<Object> {
    private final EdgeMap2 weigher;

    public WeightComparator(EdgeMap2 weigher) {
      this.weigher = weigher;
    }

    @Override
    public final int compare(Object source, Object target) {
      return IntMath.compareDoubles(-weigher.asDouble(source), -weigher.asDouble(target));
    }
  }

  /**
   * An edge map whose only state is set membership: setMarked adds or removes, isMarked tests, and
   * every other accessor throws UnsupportedOperationException. It can therefore be given only to
   * code that just marks edges.
   */
  private static final class SetBackedAttributes implements EdgeMap {
    private final Set<Object> members;

    SetBackedAttributes(Set<Object> members) {
      this.members = members;
    }

    @Override
    public final Object get(Object edge) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object edge, Object object) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void setMarked(Object edge, boolean marked) {
      if (marked)
        members.add(edge);
      else
        members.remove(edge);
    }

    @Override
    public final boolean isMarked(Object edge) {
      return members.contains(edge);
    }

    @Override
    public final void setWeight(Object edge, double weight) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final double asDouble(Object edge) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final void setInt(Object edge, int index) {
      throw new UnsupportedOperationException();
    }

    @Override
    public final int asInt(Object edge) {
      throw new UnsupportedOperationException();
    }
  }

}
