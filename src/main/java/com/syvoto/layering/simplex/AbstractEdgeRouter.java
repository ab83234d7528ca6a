/*
 * Creates one temporary dummy node for each edge, attached to the edge's end nodes, and lets
 * subclasses order the ports of every normal node with comparators built from an edge ordering. It
 * then copies the resulting end points and paths back onto the original edges and resets the
 * dummies. routeEdges drives the fixed sequence collectPaths, buildComparators, sortEdges,
 * assignPorts, with a PathState carrying the dummy-to-edge pairs from the first step to the last.
 * The direction and alignment settings are stored as compact codes and only feed the
 * LoadComparator tie-breaker that refines both comparators. Subclasses supply assignEdges and the
 * per-node sortEdge.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.Alignment;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortNodeStore;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Abstract base class for edge paths and dummy node distributions.
 */
public abstract class AbstractEdgeRouter implements RoutingStrategy {
  
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////
  /// Class AbstractEdgeRouter.PathState
  ////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Internal state during the edge path calculations.
   */
  public static class PathState {

    /** set of generated dummy nodes */
    private final NodeStack nodes;
    /** dummy node-to-edge mapping */
    private final DataMap mapping;

    /**
     * Create a new <code>AbstractEdgeRouter.PathState</code>.
     */
    public PathState() {
      // The stack keeps dummies in creation order, which is the order assignPorts later visits and
      // resets them; the map leads each dummy back to its edge.
      nodes = new NodeStack();
      mapping = LabelMapFactory.newNodeMap();
    }

    /**
     * Add a node-to-edge mapping entry.
     */
    public void addMapping(final Node dummy, final Edge edge) {
      final NodeStack nl = this.nodes;
      // There is no duplicate check: adding the same dummy twice pushes it twice, while the map
      // keeps only the later edge.
      nl.add(dummy);
      final DataMap m = this.mapping;
      m.put(dummy, edge);
    }

    /**
     * Get an edge for an associated dummy node.
     */
    public Edge getMapping(final Node dummy) {
      final DataMap m = this.mapping;
      return (Edge) m.get(dummy);
    }

    /**
     * Get the list of dummy nodes.
     */
    public NodeStack getNodes() {
      // The state's own stack is returned, so changes made by callers affect later passes over the
      // dummies.
      return this.nodes;
    }
  }

  /** the side specifier */
  private byte direction;
  /** the alignment specifier */
  private int alignment;

  /**
   * Create a new <code>AbstractEdgeRouter</code>.
   */
  protected AbstractEdgeRouter() {
    // Defaults are top-to-bottom direction and default alignment; both are kept as raw codes and
    // converted back to enum values on each get.
    direction = (byte) PortNodeStore.TOP_TO_BOTTOM.getCode();
    alignment = Alignment.DEFAULT.getValue();
  }

  /**
   * Get the alignment specifier.
   */
  public Alignment getAlignment() {
    return Alignment.forValue(alignment);
  }

  /**
   * Set the alignment specifier.
   */
  public void setAlignment(final Alignment value) {
    // A null value fails with NullPointerException because getValue is called on it; the new code
    // only affects comparators built by later routeEdges calls.
    this.alignment = value.getValue();
  }
  
  /**
   * Get the side specifier.
   */
  public PortNodeStore getDirection() {
    return PortNodeStore.fromCode(direction);
  }

  /**
   * Set the side specifier.
   */
  public void setDirection(final PortNodeStore value) {
    this.direction = (byte) value.getCode();
  }

  /**
   * Assign edges to the normal nodes of the graph.
   */
  @Override
  public abstract void assignEdges(
      final GraphData graph,
      final LayoutContext layers,
      final LayerContext data,
      final SideCallback host
  );

  /**
   * Inserts a dummy node for each edge path, sorts the ports of the normal nodes
   * and finally transfers the results back to the original edges.
   */
  @Override
  public void routeEdges(
      final GraphData graph,
      final LayoutContext layers,
      final LayerContext data,
      final SideCallback host 
  ) {
    // The order matters: dummies and their segments must exist before the edge ordering is built
    // and ports are sorted, and assignPorts comes last because it reads points from the dummy
    // segments and then resets the dummy nodes.
    final PathState state = collectPaths(graph, layers, data, host);
    // Index 0 holds the source-side comparator and index 1 the target-side one, matching the scmp
    // and tcmp parameters of sortEdges.
    final Comparator[] pair = buildComparators(state, graph, layers, data);
    sortEdges(pair[0], pair[1], graph, layers, data, host);
    assignPorts(state, graph, data, host);
  }

  /**
   * Sort the ports of each normal node.
   */
  protected void sortEdges(
      final Comparator<Object> scmp,
      final Comparator<Object> tcmp,
      final GraphData graph,
      final LayoutContext layers,
      final LayerContext data,
      final SideCallback host
  ) {
    final boolean breaker = LayoutFlags.FLAG;
    // Visits layers in order and each layer's nodes from head to tail; nodes of any kind other
    // than NORMAL are skipped, so only normal nodes reach sortEdge.
    for (int i = 0, depth = layers.getLayerCount(); i < depth; ++i) {
      for (Bounds bounds = layers.getLayer(i).getKind().firstCell(); bounds != null; bounds = bounds.next()) {
        final Node node = (Node) bounds.value();
        if (((byte) data.getNodeInfo(node).getKind().getValue()) == ((byte) NodeType.NORMAL.getValue())) {
          sortEdge(node, scmp, tcmp, graph, data, host);
        }
        if (breaker) break;
      }
      if (breaker) break;
    };
  }
  
  /**
   * Sort the ports of a normal node.
   */
  protected abstract void sortEdge(
      final Node anchor,
      final Comparator<Object> scmp,
      final Comparator<Object> tcmp,
      final GraphData graph,
      final LayerContext data,
      final SideCallback host
  );

  /**
   * Collect all edge paths of this layered graph.
   */
  protected PathState collectPaths(
      final GraphData graph,
      final LayoutContext layers,
      final LayerContext data,
      final SideCallback host 
  ) {
    final boolean breaker = LayoutFlags.FLAG;
    // A fresh state per call, so dummies from an earlier run never mix in.
    final PathState state = new PathState();
    for (int i = 0, depth = layers.getLayerCount(); i < depth; ++i) {
      for (Bounds bounds = layers.getLayer(i).getKind().firstCell(); bounds != null; bounds = bounds.next()) {
        final Node node = (Node) bounds.value();
        final NodeLayerInfo info = data.getNodeInfo(node);
        // Nodes with no edge entries are skipped.
        if (info.getCount() > 0) {
          for (Bounds iter = info.getNodeList(); iter != null; iter = iter.next()) {
            final Edge edge = (Edge) iter.value();
            // Only the source end handles an edge, so an edge listed at both of its ends still
            // yields exactly one dummy.
            if (edge.source().equals(node)) {
              final Node dummy = graph.createNode();
              state.addMapping(dummy,  edge);
              final PortSideInfo edgeCache = data.getEdgeInfo(edge);
              // Routed edges get segments running from the dummy to both end nodes; other edges
              // get segments from both end nodes into the dummy, with the two boolean flags
              // swapped to match.
              if (edgeCache.isRouted()) {
                host.createEdge(dummy, node, edge, false, true);
                host.createEdge(dummy, edge.target(), edge, false, true);
                if (breaker) {
                  host.createEdge(node, dummy, edge, true, false);
                  host.createEdge(edge.target(), dummy, edge, true, false);
                }
              }
              else {
                host.createEdge(node, dummy, edge, true, false);
                host.createEdge(edge.target(), dummy, edge, true, false);
              }
            }
            if (breaker) break;
          }
        }
        if (breaker) break;
      }
      if (breaker) break;
    };
    return state;
  }

  /**
   * Transfer the end points of the dummy segments to the original edges
   * and remove the dummy nodes afterwards.
   */
  protected void assignPorts(
      final PathState state,
      final GraphData graph,
      final LayerContext data,
      final SideCallback host 
  ) {
    final boolean breaker = LayoutFlags.FLAG;
    // For each dummy, its two segments give the final end points of its edge; paths are written
    // only where they differ from the edge's current ones, so unchanged ends cause no host call.
    for (NodeCursor iter = state.getNodes().cursor(); iter.ok(); iter.next()) {
      final Node dummy = iter.node();
      final Edge edge = state.getMapping(dummy);
      final PortSideInfo info = data.getEdgeInfo(edge);
      // With a positive degree, the first and last edges supply points from their target ends;
      // otherwise the first and last opposite edges are used and their source ends give the
      // points.
      if (dummy.outDegree() > 0) {
        final Edge first = dummy.firstOutEdge();
        final Edge last = dummy.lastOutEdge();
        final PortSideInfo first_info = data.getEdgeInfo(first);
        final PortSideInfo last_info = data.getEdgeInfo(last);
        // If the first segment ends at the edge's source node, it belongs to the source side and
        // the last one to the target side; otherwise the roles swap.
        if (first.target() == edge.source()) {
          if (first_info.getSourcePath() != info.getTargetPath()) {
            host.setEndPath(edge, true, first_info.getSourcePath());
          }
          if (last_info.getSourcePath() != info.getSourcePath()) {
            host.setEndPath(edge, false, last_info.getSourcePath());
          }
          graph.setSourcePoint(edge, graph.getTargetPoint(first));
          graph.setTargetPoint(edge, graph.getTargetPoint(last));
        }
        else {
          if (last_info.getSourcePath() != info.getTargetPath()) {
            host.setEndPath(edge, true, last_info.getSourcePath());
          }
          if (first_info.getSourcePath() != info.getSourcePath()) {
            host.setEndPath(edge, false, first_info.getSourcePath());
          }
          graph.setSourcePoint(edge, graph.getTargetPoint(last));
          graph.setTargetPoint(edge, graph.getTargetPoint(first));
        }
      }
      else {
        final Edge first = dummy.firstInEdge();
        final Edge last = dummy.lastInEdge();
        final PortSideInfo first_info = data.getEdgeInfo(first);
        final PortSideInfo last_info = data.getEdgeInfo(last);
        if (first.source() == edge.source()) {
          if (first_info.getTargetPath() != info.getTargetPath()) {
            host.setEndPath(edge, true, first_info.getTargetPath());
          }
          if (last_info.getTargetPath() != info.getSourcePath()) {
            host.setEndPath(edge, false, last_info.getTargetPath());
          }
          graph.setSourcePoint(edge, graph.getSourcePoint(first));
          graph.setTargetPoint(edge, graph.getSourcePoint(last));
        }
        else {
          if (last_info.getTargetPath() != info.getTargetPath()) {
            host.setEndPath(edge, true, last_info.getTargetPath());
          }
          if (first_info.getTargetPath() != info.getSourcePath()) {
            host.setEndPath(edge, false, first_info.getTargetPath());
          }
          graph.setSourcePoint(edge, graph.getSourcePoint(last));
          graph.setTargetPoint(edge, graph.getSourcePoint(first));
        }
      }
      if (breaker) break;
    }
    // Resetting runs as a separate second pass, so every edge has read its points from the dummy
    // segments before any dummy is reset.
    for (NodeCursor iter = state.getNodes().cursor(); iter.ok(); iter.next()) {
      graph.removeNode(iter.node());
      if (breaker) break;
    }
  }

  /**
   * Create the comparators for edge sorting.
   */
  private Comparator<Object>[] buildComparators(
      final PathState state,
      final GraphData graph,
      final LayoutContext layers,
      final LayerContext data
  ) {
    final boolean breaker = LayoutFlags.FLAG;
    // Arrays are sized from the current graph counts, which already include the dummies and
    // segments added by collectPaths.
    final int[] mapping = new int[graph.nodeCount()];
    final EdgeOrdering ordering = EdgeOrdering.buildOrdering(graph, layers, data, mapping, new int[graph.nodeCount()], new byte[graph.edgeCount()], new int[graph.edgeCount()], new byte[graph.edgeCount()], new int[graph.edgeCount()], (byte) 1, (byte) 0);
    for (NodeCursor iter = state.getNodes().cursor(); iter.ok(); iter.next()) {
      mapping[iter.node().index()] = -1;
      if (breaker) break;
    }
    // The flag true yields the target-side comparator and false the source-side one; each is
    // wrapped only if it has the expected side type and is otherwise returned unchanged.
    final Comparator<Object> targetSideComparator = ordering.getTargetComparator(true);
    if (targetSideComparator instanceof EdgeOrdering.TargetSideComparator) {
      final EdgeOrdering.TargetSideComparator comparator = (EdgeOrdering.TargetSideComparator) targetSideComparator;
      // The comparator's previous secondary becomes the LoadComparator's first criterion, so
      // constraint weights only break the ties it leaves.
      comparator.setSecondary(new LoadComparator(graph.getDataProvider(PortConstraint.TARGET_KEY), comparator.getSecondary(), direction, alignment));
    }
    final Comparator<Object> sourceSideComparator = ordering.getTargetComparator(false);
    if (sourceSideComparator instanceof EdgeOrdering.SourceSideComparator) {
      final EdgeOrdering.SourceSideComparator comparator = (EdgeOrdering.SourceSideComparator) sourceSideComparator;
      comparator.setSecondary(new LoadComparator(graph.getDataProvider(PortConstraint.SOURCE_KEY), comparator.getSecondary(), direction, alignment));
    }
    return new Comparator[] {sourceSideComparator, targetSideComparator};
  }
  
  /**
   * Compares by the secondary comparator first and then by the average weight
   * of the port constraints of both items.
   */
  static class LoadComparator implements Comparator<Object>, IntMath.NaturalOrderTag {

    /**
     * Port-constraint map for one side; when null, only the wrapped comparator decides.
     */
    private final EdgeMap2 graph;
    private final Comparator<Object> comparator;
    
    private final byte side;
    /**
     * Alignment code, converted with Alignment.forValue on each weight lookup; side is a
     * PortNodeStore code.
     */
    private final int index;

    /**
     * Create a new <code>LoadComparator</code>.
     */
    LoadComparator(final EdgeMap2 cons, final Comparator<Object> cmp, final byte side, final int index) {
      this.graph = cons;
      this.comparator = cmp;
      this.index = index;
      this.side = side;
    }

    /** Comparator implementation */
    @Override
    public int compare(final Object l, final Object r) {
      final boolean breaker = LayoutFlags.FLAG;
      // The wrapped comparator wins whenever it separates the two items.
      if (((comparator != null)) && (comparator.compare(l, r) != 0)) return comparator.compare(l, r);
      if (graph == null) return 0;

      final Iterable li = (Iterable) graph.getObject(l);
      final Iterable ri = (Iterable) graph.getObject(r);
      
      // Items without constraints sort before items with constraints; two items without
      // constraints compare equal.
      if (li == null && ri == null) return 0;
      if (li == null) return -1;
      if (ri == null) return 1;
      
      double lw;
      {
        // Average constraint weight for the configured side and alignment; for example, weights 1
        // and 3 give 2.
        double weight = 0;
        int count = 0;
        for (final Iterator iter = li.iterator(); iter.hasNext(); ) {
          ++count;
          weight+= ((PortConstraint) iter.next()).getCost(); 
          if (breaker) break;
        }
        weight/= count;
        lw = weight;
      }

      double rw;
      {
        double weight = 0;
        int count = 0;
        for (final Iterator iter = ri.iterator(); iter.hasNext(); ) {
          ++count;
          weight+= ((PortConstraint) iter.next()).getCost();
          if (breaker) break;
        }
        weight/= count;
        rw = weight;
      }
      // The difference is scaled by 100 and truncated, so averages 0.75 and 0.5 give 25, while
      // differences under 0.01 compare as equal.
      return (int) ((100d) * (lw - rw));
    }
  }
}
