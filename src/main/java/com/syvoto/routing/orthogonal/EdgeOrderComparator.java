/*
 * Orders the edges at one pivot node by the shape of their routed paths near that node. For each
 * edge, compare takes the path end at the pivot, the next point and, for paths of three or more
 * points, the point after the first bend. It then ranks the edges by segment orientation, bend
 * alignment and the bend's distance from the pivot. Every compared object must be an Edge whose
 * path has at least two points.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Edge;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.LayoutOptions;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

class  EdgeOrderComparator implements Comparator<Object>
{
  GraphData graph;
  Node node;

  public EdgeOrderComparator(GraphData g, Node pivotNode)
  {
    graph = g;
    node = pivotNode;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    Edge e1 = (Edge)o1;
    Edge e2 = (Edge)o2;

    int size;

    // An edge leaving the pivot is read from the start of its path and an entering edge from the
    // end, so index 0 or size-1 is always the pivot end.
    boolean e1IsOutEdge = node == e1.source();
    int e1ChkIdx = 0;
    boolean e2IsOutEdge = node == e2.source();
    int e2ChkIdx = 0;

    // query corner lists
    CoordinateList ln1 = graph.getFullPathSet(e1);
    CoordinateList ln2 = graph.getFullPathSet(e2);
    size = ln1.size();
    boolean e1IsSimpleEdge = (size == 2);
    e1ChkIdx = e1IsOutEdge ? 0 : (size-1);

    Point p1 = (Point)ln1.get(e1ChkIdx);
    Point pa = (Point)ln1.get(e1ChkIdx + (e1IsOutEdge ? 1 : -1));
    boolean hor1 = isHorizontalSegment(p1, pa);
    // Only paths with three or more points have a point after the leading bend; two-point paths
    // skip the call and count as not aligned.
    boolean aligned1 = e1IsSimpleEdge ? false : /* dummy value */
        isLeadingBendAligned(p1, pa, (Point)ln1.get(e1ChkIdx + (e1IsOutEdge ? 2 : -2)));

    size = ln2.size();
    boolean e2IsSimpleEdge = (size == 2);
    e2ChkIdx = e2IsOutEdge ? 0 : (size-1);

    Point p2 = (Point)ln2.get(e2ChkIdx);
    Point pb = (Point)ln2.get(e2ChkIdx + (e2IsOutEdge ? 1 : -1));
    boolean hor2 = isHorizontalSegment(p2, pb);
    boolean aligned2 = e2IsSimpleEdge ? false : /* dummy value */
        isLeadingBendAligned(p2, pb, (Point)ln2.get(e2ChkIdx + (e2IsOutEdge ? 2 : -2)));

    // if both edges are simple edges, sort them from north to south / west to east
    if (e1IsSimpleEdge & e2IsSimpleEdge)
    {
      // Straight edges whose first segments differ in orientation compare as equal. For example,
      // two segments with a larger y extent ending at x 10 and x 30 give -1.
      if (hor1 != hor2)
        return 0;

      double v1 = hor1 ? p1.x : p1.y;
      double v2 = hor2 ? p2.x : p2.y;

      return (v1 < v2 ? -1 : (v1 > v2 ? +1 : 0));
    }

    // if one of both is a simple edge, that edge must be the first or the last one
    if (e1IsSimpleEdge)
      return (aligned2 ? +1 : -1);

    if (e2IsSimpleEdge)
      return (aligned1 ? -1 : +1);

    // if one edge has its leading bend aligned with the pivot node border, 
    // but the other doesn't, then the edge with the aligned bend must be 
    // the first or the last one.
    if (aligned1 & !aligned2)
      return -1; //e1 is first
    else if (!aligned1 & aligned2)
      return +1; //e2 is last

    // otherwise the edges are ordered by the distance of their leading bend
    // to the pivot node
    double dx1 = sideDistance(pa, hor1);
    double dx2 = sideDistance(pb, hor2);
    
    // If both bends are aligned, the nearer bend comes first; if neither is, the farther bend
    // comes first.
    if (aligned1)
      return (dx1 < dx2 ? -1 : (dx1 > dx2 ? +1 : 0));
    else
    {
      if (dx2 < dx1)
        return -1;
      else if (dx2 > dx1)
        return +1;
      else {
        if (RoutingConstants.debug != 0) LayoutOptions.debugCount++;
        return 0;
      }
    }
  }

  private double sideDistance(Point pt, boolean isHorizontal)
  {
    return isHorizontal ? Math.abs(pt.y - graph.getY(node)) : Math.abs(pt.x - graph.getX(node));
  }

  /**
   * Finds the axis along which start and bend differ more, then reports whether the third point
   * lies at or below the bend's coordinate on the other axis.
   */
  private boolean isLeadingBendAligned(Point start, Point bend, Point opposite)
  {
    boolean horizontal = (Math.abs(start.x - bend.x) < Math.abs(start.y - bend.y));
    return horizontal ? (opposite.x <= bend.x) : (opposite.y <= bend.y);
  }

  private static final double EPSILON = 1.0E-7;

  private boolean isHorizontalSegment(Point p1, Point p2)
  {
    return Math.abs(p1.x - p2.x) < Math.abs(p1.y - p2.y);
  }
}
