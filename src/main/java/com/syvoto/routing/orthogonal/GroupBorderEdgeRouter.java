/*
 * Reroutes the edges at group nodes in batches while the group nodes themselves are detached.
 * visitGraph first routes the ordinary edges once through a SelectedEdgeFilter. It then repeatedly
 * flags with setFixed the end nodes of edges that share no hierarchy, routes only edges at group
 * nodes through an AffectedEdgeFilter, and pins each routed group end onto a small dummy. Finally
 * it reconnects every edge to its original end nodes, deletes the dummies and restores the
 * router's mode and affected-edges data.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.GraphData;

import java.util.HashSet;

/**
 * Routes the edges at group nodes.
 * <p>The group nodes are hidden while the edges at them are routed.
 * A virtual group border can be created around each group
 * to keep the edge router from crossing these borders.
 */
class GroupBorderEdgeRouter extends LayoutStage
{
  /**
   * Key under which the map marking the border dummy nodes is registered.
   */
  static final TypedKey<Boolean> groupBorderKey =
    new TypedKey<>(GroupBorderEdgeRouter.class, "GroupBorderNodeDpKey");

  boolean alwaysReroute = false;
  /**
   * When false, or when the router's spacing is zero or less, no border proxies are created.
   */
  boolean routeGroupBorders = true;

  public GroupBorderEdgeRouter()
  {
    super( (LayoutHost) null);
  }

  /**
   * @param host the downstream layout stage
   */
  public GroupBorderEdgeRouter(LayoutHost host)
  {
    super(host);
  }

  /**
   * Find the OrthogonalEdgeRouter in the chain of layouter, or null if none
   * found.
   */
  OrthogonalEdgeRouter findEdgeRouter()
  {
    LayoutHost host = getNext();
    while (host instanceof ChainedLayouter)
    {
      if (host instanceof OrthogonalEdgeRouter)
        return (OrthogonalEdgeRouter) host;

      host = ((ChainedLayouter) host).getNext();
    }
    return null;
  }

  @Override
  public void visitGraph(GraphData gh)
  {
    // Graphs without grouping data and chains without an OrthogonalEdgeRouter are handed on.
    OrthogonalEdgeRouter router = findEdgeRouter();

    // Marks group nodes; read with asBoolean on nodes throughout and later passed to
    // AffectedEdgeFilter.
    EdgeMap2 groupEdge = gh.getDataProvider(PortAssignment.group);

    // nothing to route, no orth. edge router
    if (!SpanningTree.isGrouped(gh) || router == null)
    {
      getNext().visitGraph(gh);
      return;
    }

    // borders are only created if the router keeps a spacing
    boolean routeBorders = routeGroupBorders;
    if (router.getSpacing() <= 0.0)
      routeBorders = false;

    // original end nodes of edges whose group end nodes got replaced by dummies
    EdgeMap nextToLastBends = gh.createEdgeMap();
    EdgeMap lastBendsPrev = gh.createEdgeMap();

    EdgeList localCandidates = new EdgeList();

    NodeStack groupNodes = new NodeStack();
    DataMap groupBorders = gh.createNodeMap();

    if (routeBorders)
      gh.addDataProvider(groupBorderKey, groupBorders);

    // spanning tree used to determine the hierarchy of the end nodes
    SpanningTree st = new SpanningTree(gh);

    // An edge between two group nodes is met from both ends, and this set keeps it in
    // localCandidates only once.
    HashSet originalGroupEdges = new HashSet();

    for (NodeCursor nc = gh.nodes(); nc.ok(); nc.next())
    {
      Node borderNode = nc.node();
      if (groupEdge.asBoolean(borderNode))
      {
        boolean createDummy = routeBorders;
        for (EdgeCursor ec = borderNode.edges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();

          // collect edges connected to group nodes
          if (originalGroupEdges.add(e))
            localCandidates.add(e);
        }

        groupNodes.add(borderNode);

        if (createDummy)
        {
          // add the proxy dummy
          Node n = gh.createNode();
          // The proxy is a node-margin square centred on the group's top-left corner, and its
          // self-loop runs through the other three corners, so together they trace the group
          // outline. A group at (0,0) of size 100x50 gives bends (100,0), (100,50) and (0,50).
          BoundingBox l = gh.getLayout(borderNode);
          gh.setSize(n, router.getMargin(), router.getMargin());
          gh.setCenterXY(n, l.getX(), l.getY());

          CoordinateList cl = new CoordinateList();
          cl.add(new Point(l.getX() + l.getWidth(), l.getY()));
          cl.add(new Point(l.getX() + l.getWidth(), l.getY() + l.getHeight()));
          cl.add(new Point(l.getX(), l.getY() + l.getHeight()));

          Edge proxyEdge = gh.createEdge(n, n);
          gh.setPathFromSetList(proxyEdge, cl);
          // This mark lets SelectedEdgeFilter skip the loop and lets cleanup find the proxy.
          groupBorders.setBoolean(n, true);
        }

        // disconnect the group node from the graph
        gh.hideNode(borderNode);
      }
    }

    // restrict router to edges at newly created border nodes
    Object affectedEdgesKey = router.getEdgeKey();
    // Either map may be null; affectedEdges is registered again at the end only if it was present.
    EdgeMap2 affectedEdges = gh.getDataProvider(affectedEdgesKey);
    EdgeMap2 affectedNodes = gh.getDataProvider(router.getAffectedNodesKey());

    // save the mode, it must be restored after this stage
    byte currentMode = (byte) router.getRouteMode().getValue();

    // The filter keeps the caller's original mode, so it applies that selection while the router
    // itself runs in ROUTE_AFFECTED_EDGES.
    SelectedEdgeFilter selepro = new SelectedEdgeFilter(currentMode,
            affectedEdges, affectedNodes, groupBorders);

    // route only the affected edges
    router.setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);

    // register edge provider
    gh.addDataProvider(affectedEdgesKey, selepro);
    // First pass, run while every group node is detached, with the border loops filtered out.
    getNext().visitGraph(gh);

    // create edge provider, so only the edges at group nodes get routed
    AffectedEdgeFilter affepro = new AffectedEdgeFilter(currentMode,
            affectedEdges, affectedNodes, groupBorders, groupEdge);

    // set provider
    gh.addDataProvider(affectedEdgesKey, affepro);

    // the edges at group nodes are routed in rounds; an edge is deferred
    // to a later round if one of its end nodes belongs to the hierarchy of
    // an edge already taken in the current round
    EdgeList groupRoutingEdges = new EdgeList(localCandidates.cursor());
    // Each round starts with detachedNodes empty, so the first remaining edge is always taken;
    // each round shrinks groupRoutingEdges until an empty round ends the loop.
    HashSet detachedNodes = new HashSet();
    EdgeList segmentEdgeCandidates = new EdgeList();

    while (true)
    {
      segmentEdgeCandidates.clear();
      detachedNodes.clear();

      for (Bounds b = groupRoutingEdges.firstCell(); b != null; b = b.next())
      {
        Edge e = (Edge) b.value();

        if (!detachedNodes.contains(e.source()) && !detachedNodes.contains(e.target()))
        {
          // For an end not flagged by isFixed, all its spanning-tree ancestors and its subtree are
          // blocked for this round, so edges taken together never share a hierarchy chain. For
          // example, with group G holding A, an edge at A blocks G, so an edge at G waits for the
          // next round.
          if (!gh.contains(e.source()))
          {
            for (Node n = st.getParent(e.source()); n != null; n = st.getParent(n))
              detachedNodes.add(n);
            detachedNodes.addAll(subtreeNodes(st, e.source()));
          }

          if (!gh.contains(e.target()))
          {
            for (Node n = st.getParent(e.target()); n != null; n = st.getParent(n))
              detachedNodes.add(n);
            detachedNodes.addAll(subtreeNodes(st, e.target()));
          }

          segmentEdgeCandidates.add(e);
          groupRoutingEdges.removeCell(b);
        }
      }

      if (segmentEdgeCandidates.isEmpty())
        break;

      // bring back the end nodes and the edges of this round
      for (EdgeCursor ec = segmentEdgeCandidates.cursor(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        if (!gh.contains(e.source()))
        {
          gh.restoreNode(e.source());
        }

        if (!gh.contains(e.target()))
        {
          gh.restoreNode(e.target());
        }

        if (!gh.contains(e))
        {
          gh.restoreEdge(e);
        }
      }

      // Routes only edges at group nodes, with this round's end nodes in place.
      getNext().visitGraph(gh);

      // replace group end nodes by small dummies at the ends of the routed paths
      for (EdgeCursor ec = segmentEdgeCandidates.cursor(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        if (groupEdge.asBoolean(e.source()))
        {
          // The 5x5 dummy sits on the first path point, so the routed end keeps its position once
          // the group node is hidden again. The path is read before setEndNodes and written back
          // after it, and the original source goes into nextToLastBends.
          Node n = gh.createNode();
          gh.setSize(n, 5.0, 5.0);

          CoordinateList cl = gh.getFullPathSet(e);
          gh.setCenter(n, (Point) cl.first());
          Node oldSource = e.source();
          gh.changeEdge(e, n, e.target());
          gh.setPathFromSet(e, cl);
          nextToLastBends.set(e, oldSource);
        }

        if (groupEdge.asBoolean(e.target()))
        {
          // Same for a group target, stored in lastBendsPrev; an edge between two group nodes gets
          // two dummies.
          Node n = gh.createNode();
          gh.setSize(n, 5.0, 5.0);

          CoordinateList cl = gh.getFullPathSet(e);
          gh.setCenter(n, (Point) cl.last());
          Node oldTarget = e.target();
          gh.changeEdge(e, e.source(), n);
          gh.setPathFromSet(e, cl);
          lastBendsPrev.set(e, oldTarget);
        }
      }

      // hide the group nodes again
      for (NodeCursor nc = groupNodes.cursor(); nc.ok(); nc.next())
      {
        // Only group nodes flagged by isFixed are detached again, including those flagged in this
        // round.
        if (gh.contains(nc.node()))
          gh.hideNode(nc.node());
      }
    }

    // bring back all group nodes
    for (NodeCursor nc = groupNodes.cursor(); nc.ok(); nc.next())
    {
      // Every group node is flagged before edges are reconnected to it.
      if (!gh.contains(nc.node()))
        gh.restoreNode(nc.node());
    }

    // reconnect the edges to their original end nodes and drop the dummies
    for (EdgeCursor ec = localCandidates.cursor(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      Node source = (Node) nextToLastBends.get(e);
      Node sourceDummy = null;
      Node targetDummy = null;
      // A stored original end means the current end is a dummy created in some round; otherwise
      // the current end is kept.
      if (source == null)
        source = e.source();
      else
        sourceDummy = e.source();

      Node target = (Node) lastBendsPrev.get(e);
      if (target == null)
        target = e.target();
      else
        targetDummy = e.target();

      // The path is captured before the end nodes change and reapplied after, so the edge keeps
      // the path routed earlier.
      CoordinateList cl = gh.getFullPathSet(e);
      gh.changeEdge(e, source, target);
      gh.setPathFromSet(e, cl);
      if (sourceDummy != null)
        gh.removeNode(sourceDummy);
      // The identity check avoids removing one node twice.
      if (targetDummy != null && targetDummy != sourceDummy)
        gh.removeNode(targetDummy);
    }

    // remove the border dummies
    for (NodeCursor nc = gh.nodes(); nc.ok(); nc.next())
    {
      // Deletes every proxy marked when borders were built.
      if (groupBorders.getBoolean(nc.node()))
        gh.removeNode(nc.node());
    }

    // restore the router's mode and data
    router.setRouteMode(RoutingConstants.fromValue(currentMode));
    // The filter is dropped first, then the caller's own map, if any, is registered again.
    gh.removeDataProvider(affectedEdgesKey);
    if (routeBorders)
      gh.removeDataProvider(groupBorderKey);
    if (affectedEdges != null)
      gh.addDataProvider(affectedEdgesKey, affectedEdges);
    // These maps and the spanning tree are created on every call past the early return, so they
    // are always disposed here.
    gh.disposeEdgeMap(nextToLastBends);
    gh.disposeEdgeMap(lastBendsPrev);
    gh.disposeNodeMap(groupBorders);
    st.dispose();
  }

  /**
   * The nodes inside the group node n, at any depth.
   */
  private static HashSet subtreeNodes(SpanningTree st, Node n)
  {
    HashSet result = new HashSet();
    for (NodeCursor nc = st.getChildren(n).cursor(); nc.ok(); nc.next())
    {
      result.add(nc.node());
      result.addAll(subtreeNodes(st, nc.node()));
    }
    return result;
  }

  /**
   * Selects the edges the router would route in the given mode,
   * leaving out edges that start at a border dummy.
   */
  private final static class SelectedEdgeFilter extends DataProvider
  {
    private final byte mode;
    private final EdgeMap2 affectedEdges;
    private final EdgeMap2 affectedNodes;
    private final DataMap groupNodes;

    public SelectedEdgeFilter(byte mode, EdgeMap2 affect, EdgeMap2 dirty, DataMap gn)
    {
      this.mode = mode;
      affectedEdges = affect;
      affectedNodes = dirty;
      groupNodes = gn;
    }

    @Override
    public boolean asBoolean(Object domainItem)
    {
      Edge e = (Edge) domainItem;
      // In ROUTE_AFFECTED_EDGES mode an edge must be marked in the caller's map. In
      // ROUTE_EDGES_AT_AFFECTED_NODES mode one end must be an affected node, and the gn check is
      // skipped. In every other mode, edges whose source is marked in gn are dropped.
      if (mode == (byte) RoutingConstants.ROUTE_AFFECTED_EDGES.getValue() &&
          !affectedEdges.asBoolean(e))
        return false;

      if (mode == (byte) RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES.getValue())
      {
        if (!affectedNodes.asBoolean(e.source()) &&
            !affectedNodes.asBoolean(e.target()))
          return false;
      }
      else if (groupNodes.getBoolean(e.source()))
        return false;

      return true;
    }
  }

  /**
   * Like {@link SelectedEdgeFilter}, but only selects edges at group nodes.
   */
  private final static class AffectedEdgeFilter extends DataProvider
  {
    private final byte mode;
    private final EdgeMap2 affectedEdges;
    private final EdgeMap2 affectedNodes;
    private final DataMap groupNodes;
    private final EdgeMap2 incidentEdges;

    public AffectedEdgeFilter(byte mode, EdgeMap2 affect, EdgeMap2 dirty, DataMap gn, EdgeMap2 il)
    {
      this.mode = mode;
      affectedEdges = affect;
      affectedNodes = dirty;
      groupNodes = gn;
      incidentEdges = il;
    }

    @Override
    public boolean asBoolean(Object domainItem)
    {
      Edge e = (Edge) domainItem;
      if (mode == (byte) RoutingConstants.ROUTE_AFFECTED_EDGES.getValue() &&
          !affectedEdges.asBoolean(e))
        return false;

      if (mode == (byte) RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES.getValue())
      {
        if (!affectedNodes.asBoolean(e.source()) &&
            !affectedNodes.asBoolean(e.target()))
          return false;
      }
      else if (groupNodes.getBoolean(e.source()))
        return false;

      // Passing the tests above is not enough: one end must also be marked in il, the group-node
      // map, so only edges touching a group node are selected.
      return incidentEdges.asBoolean(e.source()) ||
          incidentEdges.asBoolean(e.target());
    }
  }
}
