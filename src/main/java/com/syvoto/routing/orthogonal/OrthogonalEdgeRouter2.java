/*
 * Limits an orthogonal routing pass to a window around the nodes whose edges need rerouting.
 * visitGraph finds the OrthogonalEdgeRouter further down the chain and gathers seed nodes from
 * whichever affected-node or affected-edge map its mode selects. It enlarges their bounds and
 * hands every edge and node lying wholly outside that window to an ElementBuffer. Four thin dummy
 * nodes fence the window while the next stage runs, and they are removed before the buffer is
 * flushed. Graphs routed in full, or smaller than the minimum size, pass through unchanged.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.Iterator;
import java.util.Set;

class OrthogonalEdgeRouter2 extends LayoutStage
{
  /**
   * Lower bound on graph width plus height; below it needsRouting skips the windowing.
   */
  private int minimumSize = 200;

  public OrthogonalEdgeRouter2(LayoutHost core)
  {
    super( (LayoutHost) null);
    setNext(core);
  }

  @Override
  public void visitGraph(GraphData graph)
  {
  OrthogonalEdgeRouter router = findEdgeRouter();

  // A router in the chain is required on every visit, even when no windowing would take place.
  if (router == null)
    throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
  if (!needsRouting(graph, router))
  {
    getNext().visitGraph(graph);
    return;
  }

  NodeStack ns = new NodeStack();

  if ((byte) router.getRouteMode().getValue() == (byte) RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES.getValue())
  {
    EdgeMap2 affected = graph.getDataProvider(router.getAffectedNodesKey());
    if (affected != null)
    {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        if (affected.asBoolean(nc.current()))
        {
          ns.add(nc.current());

          // Neighbours are seeded too, so the window also covers the far ends of edges at an
          // affected node.
          for (NodeCursor nneighbor = nc.node().neighbors(); nneighbor.ok(); nneighbor.next())
            ns.add(nneighbor.current());
        }
      }
    }
  }
  else if ((byte) router.getRouteMode().getValue() == (byte) RoutingConstants.ROUTE_AFFECTED_EDGES.getValue())
  {
    EdgeMap2 affected = graph.getDataProvider(router.getEdgeKey());

    if (affected != null)
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        if (affected.asBoolean(ec.current()))
        {
          ns.add(ec.edge().source());
          ns.add(ec.edge().target());
        }
      }
    }
  }

  //calculate margins of area screen
  Rectangle area = BoundsCalculator.calculateBounds(graph, ns.cursor());
  // Each side grows by max(5 * node margin, 50). A margin of 4 gives offs 20, a border of 50 and
  // width +100; a margin of 30 gives a border of 150 and width +300.
  double offs = 5*router.getMargin();
  area.setFrame(area.getX() - Math.max(offs,50),
                area.getY() - Math.max(offs,50),
                area.getWidth() + Math.max(2*offs,100),
                area.getHeight() + Math.max(2*offs,100));

  ElementBuffer elementBuffer = new ElementBuffer(graph);

  //check for intersecting nodes
  Set intersectingNodes = new java.util.HashSet();
  for(EdgeCursor ec = graph.edges();ec.ok();ec.next())
  {
    Edge edge = ec.edge();
    // An edge crossing the window keeps both its end nodes, even ones lying outside it, which is
    // why the node pass below checks intersectingNodes.
    if(intersectsRect(graph,edge,area))
    {
      intersectingNodes.add(edge.source());
      intersectingNodes.add(edge.target());
    }
    else
      elementBuffer.add(edge);
  }

  //walk non-intersecting nodes and remove from graph
  for(NodeCursor nc = graph.nodes();nc.ok();nc.next())
  {
    Node node = nc.node();
    BoundingBox bbox = graph.getLayout(node);
    if(!area.intersects(bbox.getX(),bbox.getY(),bbox.getWidth(),bbox.getHeight()))
    {
      if(!intersectingNodes.contains(node))
      {
        elementBuffer.add(node);
      }
    }
  }

  //add dummy nodes framing the area
  Node n1 = graph.createNode();
  // The four bars are 10 thick and overlap at the corners. Left and right span the height plus 20
  // just outside the vertical sides, top and bottom span the width plus 20, so the window is
  // closed all round.
  graph.setSize(n1,10,20+area.getHeight());
  graph.setLocation(n1,area.getX()-10,area.getY()-10);
  Node n2 = graph.createNode();
  graph.setSize(n2,10,20+area.getHeight());
  graph.setLocation(n2,area.getX()+area.getWidth(),area.getY()-10);
  Node n3 = graph.createNode();
  graph.setSize(n3,20+area.getWidth(),10);
  graph.setLocation(n3,area.getX()-10,area.getY()-10);
  Node n4 = graph.createNode();
  graph.setSize(n4,20+area.getWidth(),10);
  graph.setLocation(n4,area.getX()-10,area.getY()+area.getHeight());
  getNext().visitGraph(graph);
  //remove dummy nodes
  graph.removeNode(n1);
  graph.removeNode(n2);
  graph.removeNode(n3);
  graph.removeNode(n4);

  elementBuffer.flush();
}

  /**
   * Returns the minimumSize.
   * @return int
   */
  public int getMinimumSize()
  {
    return minimumSize;
  }

  /**
   * Sets the minimumSize.
   * @param minimumSize The minimumSize to set
   */
  public void setMinimumSize(int minimumSize)
  {
    this.minimumSize = minimumSize;
  }

  /**
   * True if a segment of the edge path has a point in the rectangle or crosses one of its sides.
   */
  private static boolean intersectsRect(GraphData graph, Edge edge, Rectangle r)
  {
    double x0 = r.getX(), y0 = r.getY(), x1 = r.getMaxX(), y1 = r.getMaxY();
    Point p = null;
    for (Iterator it = graph.getFullPathSet(edge).iterator(); it.hasNext();)
    {
      Point q = (Point) it.next();
      if (q.x >= x0 && q.x <= x1 && q.y >= y0 && q.y <= y1)
        return true;
      if (p != null && (GeometryUtil.segmentsIntersect(p.x, p.y, q.x, q.y, x0, y0, x1, y0)
          || GeometryUtil.segmentsIntersect(p.x, p.y, q.x, q.y, x1, y0, x1, y1)
          || GeometryUtil.segmentsIntersect(p.x, p.y, q.x, q.y, x0, y1, x1, y1)
          || GeometryUtil.segmentsIntersect(p.x, p.y, q.x, q.y, x0, y0, x0, y1)))
        return true;
      p = q;
    }
    return false;
  }

  OrthogonalEdgeRouter findEdgeRouter()
  {
    LayoutHost host = getNext();
    // Only ChainedLayouter hosts are inspected; the walk returns null at the first host that is
    // not one.
    while (host instanceof ChainedLayouter)
    {
      if (host instanceof OrthogonalEdgeRouter)
        return (OrthogonalEdgeRouter) host;

      host = ((ChainedLayouter) host).getNext();
    }
    return null;
  }

  boolean needsRouting(GraphData gd, OrthogonalEdgeRouter router)
  {
    if ((byte) router.getRouteMode().getValue() == (byte) RoutingConstants.ROUTE_ALL_EDGES.getValue())
      return false;

    Rectangle bounds = BoundsCalculator.calculateBounds(gd, gd.nodes());
    if (bounds.getWidth() + bounds.getHeight() < getMinimumSize())
      return false;

    return true;
  }
}
