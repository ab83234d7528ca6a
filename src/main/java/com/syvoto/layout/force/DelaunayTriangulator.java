/*
 * Builds a Delaunay triangulation of a point set's vertices on the point set's graph, then stores
 * the result back as point-set edges. triangulate sorts the vertices by x and then y and nudges
 * ties apart. buildInitialTriangle then sweeps them left to right into a triangulation made of
 * directed edge pairs, linked by a reverse-edge map, and legalizeEdges flips edges that fail the
 * in-circle test. Faces are walked through nextInFace and prevInFace, which rely on the cyclic
 * order of each node's out-edges together with the reverse map. Finally each vertex pair is copied
 * into the point set once, and every graph edge is removed.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Position;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Triangulates the PointSet using a sweepline-algorithm.
 */
class DelaunayTriangulator {

  /**
   * Orders vertices lexicographically by center x, then center y; equal centers compare as 0.
   */
  private static final class PointComparator implements Comparator<Object> {
    @Override
    public final int compare(Object first, Object second) {
      Vertex firstVertex = (Vertex) first;
      Vertex secondVertex = (Vertex) second;
      if (firstVertex.getCenterX() < secondVertex.getCenterX()) {
        return -1;
      }
      if (firstVertex.getCenterX() > secondVertex.getCenterX()) {
        return 1;
      }
      if (firstVertex.getCenterY() < secondVertex.getCenterY()) {
        return -1;
      }
      if (firstVertex.getCenterY() > secondVertex.getCenterY()) {
        return 1;
      }
      return 0;
    }

    public PointComparator() {
    }
  }

  private DelaunayTriangulator() {
  }

  public static final void triangulate(PointSet pointSet) {
    Vertex vertices[] = pointSet.copyNodes();
    IntMath.sort(vertices, new PointComparator());
    // make the y values of vertices sharing an x value strictly increasing
    double lastX = -1.7976931348623157E308D;
    // Both start values lie below every finite coordinate, so the first vertex is never shifted.
    double lastY = -1.7976931348623157E308D;
    for (int i = 0; i < vertices.length; i++) {
      Vertex vertex = vertices[i];
      double x = vertex.getCenterX();
      double y = vertex.getCenterY();
      if (lastX == x && y <= lastY) {
        // Example: three sorted vertices at x = 5, all with y = 2, become y = 2, 2.1 and 2.2,
        // because lastY tracks the already shifted value; the vertex positions themselves are
        // changed.
        y = lastY + 0.10000000000000001D;
        vertex.setCenterY(y);
      }
      lastX = x;
      lastY = y;
    }

    GraphData graph = pointSet.getGraph();
    // Maps each directed edge to its opposite-direction twin; it is needed only while building and
    // flipping, and is disposed before the edges are copied out.
    EdgeMap reverseEdges = graph.createEdgeMap();
    Edge startEdge = buildInitialTriangle(pointSet, vertices, reverseEdges);
    // Null means fewer than two vertices, so no edges exist and nothing is legalized.
    if (startEdge != null) {
      legalizeEdges(pointSet, reverseEdges, startEdge);
    }
    graph.disposeEdgeMap(reverseEdges);
    pointSet.reset();
    Edge edges[] = graph.getEdgeArray();
    for (int k = 0; k < edges.length; k++) {
      Edge edge = edges[k];
      // Each triangle side exists as two directed edges; keeping only the one whose source index
      // is lower adds every vertex pair once, and every graph edge is removed either way.
      if (edge.source().index() < edge.target().index()) {
        pointSet.addEdge(pointSet.getNode(edge.source()), pointSet.getNode(edge.target()));
      }
      graph.removeEdge(edge);
    }

  }

  /**
   * Pops edges from a stack and flips interior edges whose quadrilateral is convex and fails the
   * in-circle test; each flip pushes the four surrounding edges back, since their neighbouring
   * triangles have changed.
   */
  private static void legalizeEdges(PointSet pointSet, EdgeMap reverseEdges, Edge startEdge) {
    // Three or fewer points give at most one triangle, so there is no interior edge to flip.
    if (pointSet.getNodeCount() <= 3) {
      return;
    }
    GraphData graph = pointSet.getGraph();
    // edges of the face containing the start edge are never flipped
    boolean outerFace[] = new boolean[graph.edgeCount()];
    // Walks backwards around the start edge's face until it returns; the array is indexed by edge
    // index, so indices must stay below the edge count taken here.
    for (Edge edge = startEdge; ; ) {
      outerFace[edge.index()] = true;
      if ((edge = prevInFace(edge, reverseEdges)) == startEdge) {
        break;
      }
    }

    // Six per node is only a sizing hint; the list grows as flips push more edges.
    java.util.List pending = new ArrayList(graph.nodeCount() * 6);
    for (EdgeCursor cursor = graph.edges(); cursor.ok(); cursor.next()) {
      Edge edge = cursor.edge();
      pending.add(edge);
    }

    while (!pending.isEmpty()) {
      Edge edge = (Edge) pending.remove(pending.size() - 1);
      Edge reverse = (Edge) reverseEdges.get(edge);
      // Only edges with neither direction on the outer face are tested, so each side has a
      // triangle.
      if (!outerFace[edge.index()] && !outerFace[reverse.index()]) {
        Edge reversePrev = prevInFace(reverse, reverseEdges);
        Edge edgePrev = prevInFace(edge, reverseEdges);
        // p1 and p2 come from the edge before the reverse in its face, p3 and p4 from the edge
        // before this edge: the corners of the two triangles sharing the edge.
        Vertex p1 = pointSet.getNode(reversePrev.source());
        Vertex p2 = pointSet.getNode(reversePrev.target());
        Vertex p3 = pointSet.getNode(edgePrev.source());
        Vertex p4 = pointSet.getNode(edgePrev.target());
        // The two counterclockwise tests require a convex quadrilateral; a zero in-circle result,
        // as for four cocircular points, causes no flip.
        if (isCounterClockwise(p4, p1, p2) && isCounterClockwise(p2, p3, p4) && inCircleTest(p1, p2, p3, p4) > 0) {
          Edge reversePrevPrev = prevInFace(reversePrev, reverseEdges);
          Edge edgePrevPrev = prevInFace(edgePrev, reverseEdges);
          pending.add(reversePrev);
          pending.add(reversePrevPrev);
          pending.add(edgePrev);
          pending.add(edgePrevPrev);
          // Both directed halves are re-attached relative to neighbouring edges with
          // Position.AFTER, so the edge and its reverse change together and the reverse map stays
          // valid.
          graph.changeEdge(edge, reversePrevPrev, edgePrev, Position.AFTER, Position.AFTER);
          graph.changeEdge(reverse, edgePrevPrev, reversePrev, Position.AFTER, Position.AFTER);
        }
      }
    }
  }

  /**
   * Returns the sign of the in-circle determinant after translating so p1 is the origin. Example:
   * p1 (0,0), p2 (1,0), p3 (0,1), p4 (1,1) give cx 1, cy 1, cz -1 and det 1 + 1 - 2 = 0, so these
   * four cocircular points return 0.
   */
  private static int inCircleTest(Vertex p1, Vertex p2, Vertex p3, Vertex p4) {
    double originX = p1.getCenterX();
    double originY = p1.getCenterY();
    double dx2 = p2.getCenterX() - originX;
    double dy2 = p2.getCenterY() - originY;
    double sq2 = dx2 * dx2 + dy2 * dy2;
    double dx3 = p3.getCenterX() - originX;
    double dy3 = p3.getCenterY() - originY;
    double sq3 = dx3 * dx3 + dy3 * dy3;
    double cx = dy3 * sq2 - dy2 * sq3;
    double cy = dx2 * sq3 - dx3 * sq2;
    double cz = dy2 * dx3 - dx2 * dy3;
    double dx4 = p4.getCenterX() - originX;
    double dy4 = p4.getCenterY() - originY;
    double det = cx * dx4 + cy * dy4 + cz * (dx4 * dx4 + dy4 * dy4);
    if (det != 0.0D) {
      return det > 0.0D ? 1 : -1;
    } else {
      return 0;
    }
  }

  /**
   * Sweeps the sorted vertices left to right, linking each new vertex to the previous vertex's
   * face chain with one edge pair per step; returns the graph's last edge, whose face
   * legalizeEdges treats as outer.
   */
  private static Edge buildInitialTriangle(PointSet pointSet, Vertex vertices[], EdgeMap reverseEdges) {
    if (vertices.length < 2) {
      return null;
    }
    GraphData graph = pointSet.getGraph();
    Vertex first = vertices[0];
    Vertex last = vertices[1];
    Edge edge = graph.createEdge(first.getNode(), last.getNode());
    Edge reverse = graph.createEdge(last.getNode(), first.getNode());
    reverseEdges.set(edge, reverse);
    reverseEdges.set(reverse, edge);
    for (int i = 2; i < vertices.length; i++) {
      // Starts from the previous vertex's last out-edge; both loops walk the face relative to it.
      Edge current = last.getNode().lastOutEdge();
      last = vertices[i];
      // advance while the new vertex lies left of the current edge
      do {
        current = nextInFace(current, reverseEdges);
      } while (isLeftOf(last, current, pointSet));
      // connect the new vertex, moving backwards along the face
      do {
        Edge prev = prevInFace(current, reverseEdges);
        // The new edge to the vertex is inserted after prev at prev's source, and its twin from
        // the vertex is registered in the reverse map.
        Edge toVertex = graph.createEdge(prev.source(), prev, last.getNode(), null, Position.AFTER, Position.AFTER);
        Edge fromVertex = graph.createEdge(last.getNode(), prev.source());
        reverseEdges.set(toVertex, fromVertex);
        reverseEdges.set(fromVertex, toVertex);
        current = prev;
      } while (isLeftOf(last, current, pointSet));
    }

    return graph.lastEdge();
  }

  /**
   * Takes the following out-edge of the same source, wrapping to the first, and returns its
   * reverse as the next edge of the face.
   */
  private static Edge nextInFace(Edge edge, EdgeMap2 reverseEdges) {
    Edge next;
    if ((next = edge.nextOutEdge()) == null) {
      next = edge.source().firstOutEdge();
    }
    return (Edge) reverseEdges.getObject(next);
  }

  /**
   * Takes the out-edge before the reverse, wrapping to the last out-edge of the reverse's source,
   * as the previous edge of the face.
   */
  private static Edge prevInFace(Edge edge, EdgeMap2 reverseEdges) {
    Edge reverse = (Edge) reverseEdges.getObject(edge);
    Edge prev;
    if ((prev = reverse.prevOutEdge()) == null) {
      prev = reverse.source().lastOutEdge();
    }
    return prev;
  }

  private static boolean isCounterClockwise(Vertex p1, Vertex p2, Vertex p3) {
    return GeometryUtil.crossSign(p1.getCenterX(), p1.getCenterY(), p2.getCenterX(), p2.getCenterY(), p3.getCenterX(), p3.getCenterY()) > 0;
  }

  /**
   * True when point, source and target have a positive cross sign; the sweep keeps walking while
   * it holds.
   */
  private static boolean isLeftOf(Vertex point, Edge edge, PointSet pointSet) {
    Vertex source = pointSet.getNode(edge.source());
    Vertex target = pointSet.getNode(edge.target());
    return GeometryUtil.crossSign(point.getCenterX(), point.getCenterY(), source.getCenterX(), source.getCenterY(), target.getCenterX(), target.getCenterY()) > 0;
  }
}
