/*
 * Temporarily splits bundled edges before routing and undoes the split afterwards. route walks
 * each normal layer and groups the edges of its normal nodes by port-pair key. For each group
 * whose first edge has a conflicting port side, it moves the group's ends onto a new node in an
 * extra layer requested from the layout context. Every change is recorded as a RouteAction in one
 * list. After routeMap is prepared and restored, the delegate routes the modified graph; the
 * actions then run in recording order to reattach edges, restore segments and drop the extra
 * layers, and routeMap is refreshed again.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class EdgeRerouter implements RouteCallback {
  /**
   * Accepts an edge when either its source or its target is marked in targets; used to keep only
   * routes that touch a newly created node.
   */
  static private final class TargetFilter extends DataProvider {
    private final DataMap targets;

    public TargetFilter(DataMap targets) {
      this.targets = targets;
    }

    @Override
    public boolean asBoolean(Object domElement) {
      final Edge edge = (Edge) domElement;
      return targets.asBoolean(edge.source()) || targets.asBoolean(edge.target());
    }
  }

  /**
   * Accepts an edge when either its source or its target is marked in nodes; passed for the
   * source-side route rebuild.
   */
  static private final class SourceFilter extends DataProvider {
    private final DataMap nodes;

    public SourceFilter(DataMap nodes) {
      this.nodes = nodes;
    }

    @Override
    public boolean asBoolean(Object domElement) {
      final Edge edge = (Edge) domElement;
      return nodes.asBoolean(edge.source()) || nodes.asBoolean(edge.target());
    }
  }

  /**
   * One group of edges that share a port-pair key at node; reroute moves the group onto a new node
   * and apply reverses that. The edge list is the same object held in route's map, so edges added
   * after construction are included, while firstEdge stays the one present when the plan was
   * created.
   */
  private static class ReroutePlan implements RouteAction {
    private final Node node;
    private Edge firstEdge;
    private final EdgeList edges;
    private Node newNode;
    private Edge newEdge;

    ReroutePlan(Node node, EdgeList edges) {
      this.node = node;
      this.edges = edges;
      this.firstEdge = edges.firstEdge();
    }

    /**
     * True when firstEdge's target is this node; it decides both the conflict test and which
     * side's layer the new node goes into.
     */
    boolean isReversed() {
      return firstEdge.target() == node;
    }

    Node reroute(GraphData graph, PlacementCallbacks anchorNodes, SideCallback sideCallback) {
      boolean reversed = isReversed();

      // The new node is created in the layer passed as anchorNodes, keyed by firstEdge.
      newNode = sideCallback.createNode(anchorNodes, (Object) firstEdge);
      final Node source = reversed ? newNode : node;
      final Node target = reversed ? node : newNode;
      // swap is true when firstEdge's source equals the new edge's source, e.g. a reversed plan
      // whose firstEdge.source() is newNode; createEdge gets swap and its negation.
      final boolean swap = firstEdge.source() == source;
      newEdge = sideCallback.createEdge(source, target, firstEdge, swap, !swap);

      // Moves every group edge, firstEdge included, by replacing whichever end equals node with
      // newNode, so newEdge becomes the group's only link to node.
      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.source() == node) {
          graph.changeEdge(edge, newNode, edge.target());
        } else {
          graph.changeEdge(edge, edge.source(), newNode);
        }
      }
      return newNode;
    }

    /**
     * Undo step run after the delegate has routed: clears newEdge's path, reattaches every edge of
     * newNode to node at the same end, then detaches newNode. reroute must have run first, since
     * newNode and newEdge are only set there.
     */
    @Override
    public void apply(GraphData graph) {
      graph.getBends(newEdge).clear();
      final EdgeList edges = new EdgeList(newNode.edges());
      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.source() == newNode) {
          graph.changeEdge(edge, node, edge.target());
        } else {
          graph.changeEdge(edge, edge.source(), node);
        }
      }
      graph.removeNode(newNode);
    }

    /**
     * A conflict exists when the plan is reversed and firstEdge's source path is north, or not
     * reversed and its target path is south; a null path never conflicts.
     */
    public boolean hasConflict(LayerContext layerContext) {
      PortSideInfo sides = layerContext.getEdgeInfo(firstEdge);
      return (isReversed() && sides.getSourcePath() != null && sides.getSourcePath().isTop()) ||
              (!isReversed() && sides.getTargetPath() != null && sides.getTargetPath().isBottom());
    }
  }

  /**
   * Restores one segment reported by buildRoute before the delegate ran.
   */
  private static class ExistingSegment implements RouteAction {
    private final LayoutFlags.RouteBuilder.RouteEntry route;

    ExistingSegment(LayoutFlags.RouteBuilder.RouteEntry route) {
      this.route = route;
    }

    @Override
    public void apply(GraphData graph) {
      final Edge edge = route.getEdge();
      // An edge that received a path is put back onto the recorded ports; one without a path is
      // only cleared. In both cases the recorded point goes into the port map and the route's node
      // is detached.
      if (graph.getBends(edge).size() > 0) {
        graph.changeEdge(edge, route.getSourcePort(), route.getTargetPort());
        if (LayoutFlags.FLAG) {
          graph.getBends(edge).clear();
        }
      } else {
        graph.getBends(edge).clear();
      }
      route.getPortMap().set(edge, route.getPoint());
      graph.removeNode(route.getNode());
    }
  }

  /**
   * Removes an extra layer requested for new nodes; it is queued after that layer's plans and
   * segments, so it runs last for that layer.
   */
  private static class NodeAction implements RouteAction {

    private PlacementCallbacks layer;

    NodeAction(PlacementCallbacks layer) {
      this.layer = layer;
    }

    @Override
    public void apply(GraphData graph) {
      layer.getData();
    }
  }

  /**
   * Router that does the actual routing between the setup phase and the undo phase.
   */
  private RouteCallback delegate;

  EdgeRerouter(RouteCallback callback) {
    delegate = callback;
  }

  @Override
  public void route(GraphData graph, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback) {
    CoordinateList deletions = new CoordinateList();
    final PortRouteMap routeMap = (PortRouteMap) graph.getDataProvider(LayoutFlags.ROUTE_KEY).getObject(graph);
    // Only layers whose anchor mode is NORMAL are visited; the list is built before any extra
    // layer is requested.
    for (Iterator it = filterNormalNodes(layoutContext).iterator(); it.hasNext(); ) {
      PlacementCallbacks anchorNodes = (PlacementCallbacks) it.next();
      // getCount() of the layer serves as its index when the extra layers are requested below.
      int layerIndex = anchorNodes.getCount();
      // Maps each port-pair key to the edges seen for it in this layer.
      HashMap map = new HashMap();
      final List plans = new ArrayList();
      for (NodeCursor nc = anchorNodes.getKind().cursor(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if ((byte) layerContext.getNodeInfo(node).getKind().getValue() == (byte) NodeType.NORMAL.getValue()) {
          for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // Edges without a key are never grouped.
            PortGroupEdgeRouter.PortPairKey key = PortGroupEdgeRouter.portKeyOf(node, edge, layerContext);
            if (key != null) {
              EdgeList list = (EdgeList) map.get(key);
              if (list == null) {
                list = new EdgeList();
                map.put(key, list);
              }

              // A plan is created exactly when the second edge with a key arrives, so single edges
              // get no plan and each key yields at most one; e.g. three edges sharing a key give
              // one plan whose list ends with all three.
              if (list.size() == 1) {
                plans.add(new ReroutePlan(node, list));
              }
              list.add(edge);
            }
          }
        }
      }
      // Layers without shared keys need no rerouting.
      if (plans.isEmpty())
        continue;

      // find out whether we have conflicts and separate edges to the left and to the right...
      List delPlanSource = new ArrayList();
      List delPlanTarget = new ArrayList();
      for (Iterator planIt = plans.iterator(); planIt.hasNext(); ) {
        ReroutePlan plan = (ReroutePlan) planIt.next();
        // Plans without a conflict are dropped. Conflicting ones enter deletions first, so their
        // undo runs before the segment and layer actions queued below.
        if (plan.hasConflict(layerContext)) {
          deletions.add(plan);
          if (plan.isReversed()) {
            delPlanSource.add(plan);
          } else {
            delPlanTarget.add(plan);
          }
        }
      }

      // now perform the move operations...

      if (!delPlanSource.isEmpty()) {
        // create a free layer for the new nodes...
        PlacementCallbacks newLayer = layoutContext.insertLayer(PlacementMode.TARGET_GROUP_NODES, layerIndex);

        // Marks each new node so the filter can pick the routes that touch them.
        DataMap deletionMap = LabelMapFactory.newNodeMap();
        for (Iterator entries = delPlanSource.iterator(); entries.hasNext(); ) {
          ReroutePlan entry = (ReroutePlan) entries.next();
          deletionMap.setBool(entry.reroute(graph, newLayer, sideCallback), true);
        }

        // For layer 0 no segments are rebuilt and no removal of the new layer is queued.
        if (layerIndex > 0) {
          // remove old segments from the right side and re-calculate them afterwards
          LayoutFlags.RouteBuilder routeBuilder = (LayoutFlags.RouteBuilder) sideCallback;
          // sideCallback must be a LayoutFlags.RouteBuilder here or the cast fails. Routes between
          // this layer and the new one, limited to edges touching a new node, each become an
          // action that restores the segment after routing.
          for (CoordinateIterator routes = routeBuilder.buildRoute(anchorNodes, false, newLayer, new SourceFilter(deletionMap)).getRoutes(); routes.ok(); routes.next()) {
            deletions.add(new ExistingSegment((LayoutFlags.RouteBuilder.RouteEntry) routes.current()));
          }
          deletions.add(new NodeAction(newLayer));
        }
        // Copies side and owner data onto the new nodes from their neighbours, using the
        // incoming=false lookup.
        applyEndpoints(newLayer, layerContext, false, routeMap);
        // After a source-side layer is requested, the target-side block below uses indices one
        // higher.
        layerIndex++;
      }

      if (!delPlanTarget.isEmpty()) {
        // create a free layer for the new nodes...
        PlacementCallbacks newLayer = layoutContext.insertLayer(PlacementMode.SOURCE_GROUP_NODES, layerIndex + 1);
        DataMap deletionMap = LabelMapFactory.newNodeMap();
        for (Iterator entries = delPlanTarget.iterator(); entries.hasNext(); ) {
          ReroutePlan entry = (ReroutePlan) entries.next();
          deletionMap.setBool(entry.reroute(graph, newLayer, sideCallback), true);
        }

        // remove old segments from the left side and re-calculate them afterwards
        for (CoordinateIterator routes = ((LayoutFlags.RouteBuilder) sideCallback).buildRoute(layoutContext.getLayer(layerIndex), true, newLayer, new TargetFilter(deletionMap)).getRoutes(); routes.ok(); routes.next()) {
          deletions.add(new ExistingSegment((LayoutFlags.RouteBuilder.RouteEntry) routes.current()));
        }
        deletions.add(new NodeAction(newLayer));
        applyEndpoints(newLayer, layerContext, true, routeMap);
      }
    }

    boolean needDeletion = !deletions.isEmpty();
    if (needDeletion) {
      // routeMap is prepared and restored only when some action was queued: once before the
      // delegate sees the modified graph and once after the actions undo the changes.
      routeMap.prepare(layoutContext);
      routeMap.restore(layoutContext);
    }

    delegate.route(graph, layoutContext, layerContext, sideCallback);

    // Actions run in queue order, so for each layer the plan undo comes first, then segment
    // restore, then layer removal.
    for (Iterator items = deletions.iterator(); items.hasNext(); ) {
      RouteAction action = (RouteAction) items.next();
      action.apply(graph);
    }

    if (needDeletion) {
      routeMap.prepare(layoutContext);
      routeMap.restore(layoutContext);
    }
  }


  /**
   * For each node of layer, takes its first predecessor when incoming, else its first successor. It
   * copies onto the node's layer info the side registered in paths for that neighbour's source
   * node, registers the node there, and copies the neighbour's owner span. Every layer info here
   * must be a MutableNodeLayerInfo.
   */
  private void applyEndpoints(PlacementCallbacks layer, LayerContext context, boolean incoming, PortRouteMap paths) {
    for (NodeCursor nc = layer.getKind().cursor(); nc.ok(); nc.next()) {
      Node node = nc.node();
      NodeLayerInfo childInfo = context.getNodeInfo(node);
      Node endNode = incoming ? node.predecessors().node() : node.successors().node();
      NodeLayerInfo parentInfo = context.getNodeInfo(endNode);
      NodeSideInfo nodeSideInfo = paths.get(parentInfo.getSourceNode());
      if (nodeSideInfo != null) {
        ((LayoutFlags.MutableNodeLayerInfo) childInfo).update(nodeSideInfo.side);
        nodeSideInfo.addNode(node);
      }
      final SpanInfo owner = parentInfo.getOwner();
      if (owner != null) {
        ((LayoutFlags.MutableNodeLayerInfo) childInfo).update(owner);
      }
    }
  }

  /**
   * Collects layers whose anchor value matches PlacementMode.NORMAL, comparing both values cast to
   * byte.
   */
  private static List filterNormalNodes(LayoutContext layoutContext) {
    List list = new ArrayList();
    for (int i = 0; i < layoutContext.getLayerCount(); i++) {
      PlacementCallbacks anchorNodes = layoutContext.getLayer(i);
      if ((byte) anchorNodes.getAnchorNode().getValue() == (byte) PlacementMode.NORMAL.getValue())
        list.add(anchorNodes);
    }
    return list;
  }

  /**
   * Deferred change applied to the graph after the delegate has routed.
   */
  private static interface RouteAction {
    void apply(GraphData graphData);
  }

}
