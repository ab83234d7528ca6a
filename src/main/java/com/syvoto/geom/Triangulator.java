/*
 * Builds a triangulation on a graph's nodes by adding points in sorted order, then optionally
 * flips edges toward a Delaunay triangulation. Every edge is stored as two directed edges that
 * point to each other through a peer edge map. The face helpers combine that map with each node's
 * edge order to step around faces. Flipping must follow triangulation and needs the same peer map
 * the triangulation filled.
 */
package com.syvoto.geom;

import java.util.Comparator;

/**
 * Triangulator creates a triangulation for a set of points.
 *
 * This class also provides facilities to flip edges
 * such that the resulting triangulation is a Delaunay triangulation.
 */
public final class Triangulator
{
  private Triangulator() {
    super();
  }

  /**
   * Triangulates the nodes of the given EdgeList.
   *
   * All edges of the graph are detached first, then the nodes
   * are sorted by their points and triangulated.
   *
   * @param graph the graph whose nodes are triangulated.
   * @param pointMap maps the nodes of the graph to their points.
   * @param peerEdgeMap a map to store the peer edges, may be null.
   * @return an edge of the graph that is on the boundary of
   *         a triangle, or null.
   */
  public static final Edge triangulateSorted(final NodeComparator graph,
                                                            final EdgeMap2 pointMap,
                                                            final EdgeMap peerEdgeMap) {
    final boolean stopRequested = CoordinateList.stopRequested;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      graph.removeEdge(ec.edge());if (stopRequested) break;
    }
    final EdgeMap2 sorting = pointMap;
    final NodeStack nl = new NodeStack(graph.nodes());
    // triangulatePolygon relies on this order: it spots duplicate points only when they are
    // adjacent.
    nl.sort(new PointComparator(sorting));
    return triangulatePolygon(graph, nl, pointMap, peerEdgeMap);
  }

  /**
   * Triangulates the set of points given.
   *
   * @param data A list of points.
   * @param graph the graph that receives the triangulation.
   * @param pointMap a map that receives the point for each node
   *                 of the graph.
   * @param peerEdgeMap a map to store the peer edges, may be null.
   * @return an edge of the graph that is on the boundary of
   *         a triangle, or null.
   */
  public static final Edge triangulate(final CoordinateList data, final NodeComparator graph,
                                             final DataMap pointMap, final EdgeMap peerEdgeMap) {
    final boolean stopRequested  =CoordinateList.stopRequested;

    //reset the graph and assign the sorted points to its nodes
    graph.clear();

    CoordinateList cv = new CoordinateList(data.cursor());
    // The points are sorted before being assigned, so the nodes reach triangulatePolygon in point
    // order without a further sort.
    cv.sort();
      for (CoordinateIterator ic = cv.cursor(); ic.ok();) {
        pointMap.set(graph.createNode(), ic.current());
        ic.next();if (stopRequested) break;
      }

    final NodeStack nl = new NodeStack(graph.nodes());
    return triangulatePolygon(graph, nl, pointMap, peerEdgeMap);
  }

  /**
   * Triangulates the nodes of the given graph and flips edges
   * such that the result is a Delaunay triangulation.
   *
   * @param graph an edge list that contains the points to be
   *              triangulated as nodes.
   * @param pointMap maps the nodes of the graph to their points.
   * @param peerEdgeMap a map to store the peer edges, may be null.
   * @return an edge of the graph that is on the boundary of
   *         a triangle, or null.
   */
  public static final Edge triangulate(final NodeComparator graph, final EdgeMap2 pointMap,
                                             EdgeMap peerEdgeMap) {
    // A map is created here when none is given, because triangulatePolygon releases any map it
    // creates itself and the flip step needs the peer links. The map is released only if it was
    // created here.
    boolean peerMapOwner = peerEdgeMap == null;
    if (peerMapOwner) {
      peerEdgeMap = graph.createEdgeMap();
    }
    final Edge result = triangulateSorted(graph, pointMap, peerEdgeMap);

    if (result != null) {
      flipIllegalEdges(graph, pointMap, peerEdgeMap, result);
    }

    if (peerMapOwner) {
      graph.disposeEdgeMap(peerEdgeMap);
    }

    return result;
  }

  /**
   * Flips the edges of the given triangulation such that
   * it becomes a Delaunay triangulation.
   *
   * @param graph a graph containing the triangulation of
   *              the given set of points.
   * @param points maps the nodes of the graph to their points.
   * @param peerEdgeMap maps each edge to its peer edge.
   * @param startEdge an edge on the boundary of the triangulation.
   * @return a count for the number of flipped edges.
   */
  private static int flipIllegalEdges(final NodeComparator graph, final EdgeMap2 points,
                                     final EdgeMap peerEdgeMap, final Edge startEdge) {
    final boolean stopRequested  =CoordinateList.stopRequested;
    // nothing to flip in small graphs
    if (graph.nodeCount() <= 3) {
      // Three or fewer nodes form at most one triangle, so no edge has two inner faces to compare.
      return 0;
    }
    final boolean[] visited = new boolean[graph.edgeCount()];

    // mark the edges of the face of the start edge
    for (Edge e = startEdge; true; ) {
      // Walking back from startEdge marks every edge of its face; those edges, and edges whose
      // peer is among them, are never flipped. The queue work below starts once the walk returns
      // to startEdge.
      visited[e.index()] = true;
      e = previousEdgeInFace(e, peerEdgeMap);

      if (startEdge != e) {
        continue;
      }

      int count = 0;
      // Every edge starts in the queue; each flip pushes the four edges around the changed
      // quadrilateral, so work ends when the queue drains.
      final EdgeQueue q =new EdgeQueue(graph.edges());

      while (!q.isEmpty()) {

        final Edge fe = q.pollEdge();
        final Edge oppe = (Edge)peerEdgeMap.getObject(fe);

        boolean v = visited[fe.index()];if (stopRequested) return v ? 1 : 0;
        if (v || visited[oppe.index()]) {
          continue;
        }
        // find the four nodes incident to the two faces of the edge
        final Edge g1 = previousEdgeInFace(oppe, peerEdgeMap);
        final Edge g2 = previousEdgeInFace(fe, peerEdgeMap);

        final Point currentPoint = (Point)points.getObject(g1.source());
        final Point currentTarget = (Point)points.getObject(g1.target());
        final Point oppositePoint = (Point)points.getObject(g2.source());
        final Point oppositeTarget = (Point)points.getObject(g2.target());
        // The two turn checks require the two triangles to form a convex quadrilateral; otherwise
        // the swapped diagonal would leave it.
        if (!GeometryUtil.isLeftTurn(oppositeTarget, currentPoint, currentTarget) ||
            !GeometryUtil.isLeftTurn(currentTarget, oppositePoint, oppositeTarget)) {
          continue;
        }

        // A positive inCircle value triggers the flip. Both directed copies of the diagonal are
        // moved with flipEdge, each placed after an edge of the other triangle, and count grows by
        // one per flipped pair.
        if (GeometryUtil.inCircle(currentPoint, currentTarget, oppositePoint, oppositeTarget) > 0) {
          //we have an odd edge, switch nodes and update queue.
          final Edge g3 = previousEdgeInFace(g1, peerEdgeMap);
          final Edge g4 = previousEdgeInFace(g2, peerEdgeMap);
          // push new faces to queue
          q.add(g1);
          q.add(g3);
          q.add(g2);
          q.add(g4);

          graph.changeEdge(fe, g3, g2, Position.AFTER, Position.AFTER);
          graph.changeEdge(oppe, g4, g1, Position.AFTER, Position.AFTER);
          ++count;
        }
        if (stopRequested) return count;
      }
      return count;
    }
  }

  /**
   * Internal method to perform a triangulation of the
   * points owned by the nodes of the given EdgeList.
   *
   * @param graph the graph whose nodes are triangulated.
   * @param nl a list of the nodes that is ordered with respect
   *           to their points.
   * @param nodeData a map to be used to access the points
   *                 for the nodes found in the graph.
   * @param egeData an edge map to be used to store peer edges,
   *                may be null.
   * @return an edge of the graph, or null if the graph has no edges.
   */
  private static Edge triangulatePolygon(final NodeComparator graph, final NodeStack nl,
                                       final EdgeMap2 nodeData, EdgeMap egeData) {
    final boolean stopRequested  =CoordinateList.stopRequested;

    // An empty graph yields null before any map is allocated.
    if (graph.isEmpty()) {
      return null;
    }

    boolean egeDataOwner = false;
    if (egeData == null) {
      egeData = graph.createEdgeMap();
      egeDataOwner = true;
    }

    //init, connect nl.fstNode with nl.sndNode
    Node currentNode = nl.pollNode();
    Point turner = (Point)nodeData.getObject(currentNode);

    // Nodes sharing the first point are skipped, so the first edge pair always joins two distinct
    // points.
    while (!nl.isEmpty()
        && turner.equals(nodeData.getObject(nl.firstNode()))){
      nl.pollNode();if (stopRequested) break;
    }

    if (!nl.isEmpty()){
      Node sndNode = nl.pollNode();
      turner = (Point)nodeData.getObject(sndNode);

      // create the edges between the first two points in both directions
      Edge fstEdge = graph.createEdge(currentNode, sndNode);
      Edge sndEdge = graph.createEdge(sndNode, currentNode);
      egeData.set(fstEdge, sndEdge);
      egeData.set(sndEdge, fstEdge);
      currentNode = sndNode;
    }

    // goes round all other points

    for (NodeCursor nc = nl.cursor(); nc.ok(); nc.next()) {
      Edge currentEdge = currentNode.lastOutEdge();

      currentNode = nc.node();

      final Point current = (Point)nodeData.getObject(currentNode);
      // check for double points and ignore
      if (current.equals(turner)) {
        Log.warn("PRECONDITION VIOLATED! Identical points given to Triangulator!");

      } else {
        turner = current;

        // walk along the face as long as the new point lies on the positive side of the edge
        do {
          // Steps forward along the face until reaching an edge for which isInCircumcircle's
          // orientation test is no longer positive.
          currentEdge = nextEdgeInFace(currentEdge, egeData);
        } while (isInCircumcircle(current, currentEdge, nodeData));

        // connect the new point to the edges visible from it
        do {
          // Walks back along the edges the new point passes the orientation test for, adding to
          // each edge's source a pair of edges registered as peers.
          final Edge rightReverse = previousEdgeInFace(currentEdge, egeData);

          // new edge from the source of rightReverse to currentNode
          final Edge v0 = graph.createEdge(
              rightReverse.source(),
              rightReverse,
              currentNode,
              null,
              Position.AFTER,
              Position.AFTER);

          // new reverse edge
          final Edge v = graph.createEdge(currentNode, rightReverse.source());
          // make edges peers
          egeData.set(v0, v);
          egeData.set(v, v0);

          currentEdge = rightReverse;
        } while (isInCircumcircle(current, currentEdge, nodeData));
      }
      if (stopRequested) break;
    }
    //release the peer map if it was created here
    if (egeDataOwner) {
      graph.disposeEdgeMap(egeData);
    }
    // triangulate passes this edge to flipIllegalEdges as its start; null means fewer than two
    // distinct points were present.
    return graph.edgeCount() == 0 ? null : graph.firstEdge();
  }

  /**
   * Helper method to find the next edge in a polygonal face.
   */
  private static Edge nextEdgeInFace(final Edge e, final EdgeMap2 peerEdgeMap) {
    // Takes the edge after e in its source's chain, wrapping to the first edge, and returns that
    // edge's peer, which continues the face.
    Edge ne = e.nextOutEdge();
    if (ne == null) {
      ne = e.source().firstOutEdge();
    }
    return (Edge)peerEdgeMap.getObject(ne);
  }

  /**
   * Helper method to find the preceeding edge in a polygonal face.
   */
  private static Edge previousEdgeInFace(final Edge e, final EdgeMap2 egeData) {
    // Goes to e's peer and returns the edge before it in that source's chain, using outEdge when
    // the peer is first; every edge needs a peer in the map, or a NullPointerException follows.
    Edge ne = (Edge)egeData.getObject(e);
    Edge prev = ne.prevOutEdge();
    if (prev == null) {
      return ne.source().lastOutEdge();
    } else {
      return prev;
    }
  }

  /** check on which side of the edge the point lies
   */
  private static boolean isInCircumcircle(
      final Point current,
      final Edge dge,
      final EdgeMap2 egeData) {
    // orientation of the point relative to the source and target of the edge
    return GeometryUtil.orientation(
        current,
        (Point)egeData.getObject(dge.source()),
        (Point)egeData.getObject(dge.target())) > 0;
  }

  // Class PointComparator implementation
  private static final class PointComparator implements Comparator<Object>
  {
    private final EdgeMap2 pointMap;

    public PointComparator(EdgeMap2 pointMap) {
      super();
      this.pointMap = pointMap;
    }

    @Override
    public final int compare(Object n1, Object n2) {
      // Orders nodes by the compareTo of their points, so both nodes must have a Point in the map.
      return ((Point)pointMap.getObject(n1)).compareTo(this.pointMap.getObject(n2));
    }
  }
}
