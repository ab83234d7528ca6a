/*
 * Links two point maps to each other and turns an edge graph into a list of point pairs.
 * Construction runs mapSide in both directions, so every point in either map gets endpoints taken
 * from the other map at the first two nodes of its chain. collectEdges walks the edges of
 * edgeGraph and adds, for each edge, the points that nodeMapper holds for its source and target.
 * computeLengthDelta is static and uses no instance state: it sums target-minus-source lengths
 * over a graph's edges and picks the point map by the edge's port sides.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.Iterator;

class EdgeCollector2
{
  protected LabelLayoutContext graph;

  protected PointMap sourceMap;
  protected PointMap targetMap;
  protected NodeComparator edgeGraph;
  protected DataMap nodeMapper;
  
  
  public EdgeCollector2(PointMap sourceMap, PointMap targetMap)
  {
    this.sourceMap = sourceMap;
    this.targetMap = targetMap;
    // Both directions are needed: the first call sets the endpoints of sourceMap points from
    // targetMap, the second does the reverse, and running only one would leave the other map's
    // points without endpoints.
    mapBothSides();
  }

  /**
   * @param graph The graph to set.
   */
  public void setGraph(LabelLayoutContext graph)
  {
    this.graph = graph;
  }

  
  /**
   * Collects the mapped source and target points of all edges of the edge graph.
   */
  public CoordinateList collectEdges()
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    // collect all edges
    CoordinateList connections = new CoordinateList();
    EdgeCursor edges = edgeGraph.edges();
    while(edges.ok()) {
      Edge e   = edges.edge();
      Edge l   = e;
      if(interrupt) return connections;
        // Each entry is a two-element Point array ordered source first, then target.
        connections.add(new Point[]{mapNode(l.source()), mapNode(l.target())});
      
      edges.next();
      if(interrupt) return connections;
    }
    return connections;    
  }
  
  
  protected Point mapNode(Node node)
  {
    // The cast assumes nodeMapper stores Point values for nodes.
    return (Point)nodeMapper.get(node);
  }
  
  
  private void mapBothSides()
  {
    mapSide(sourceMap, targetMap);
    mapSide(targetMap, sourceMap);
  }
  
  
  /**
   * Assigns to each point of <i>m1</i> the points of <i>m2</i> that belong to the
   * first two nodes of its chain.
   */
  private void mapSide(PointMap m1, PointMap m2)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
     // store the mappings
    Iterator pi = m1.iterator();
    while(pi.hasNext()) {
      Point p = (Point)pi.next();
      // The chain must hold at least two nodes, because the iterator's first and second positions
      // supply the two lookups into m2.
      final CoordinateIterator segmentationIterator = p.getChain().cursor();
      final Node segmentation1 = (Node)segmentationIterator.current();
      segmentationIterator.next();
      final Node segmentation2 = (Node)segmentationIterator.current();
      p.setEndpoints(m2.getPoint(segmentation1), m2.getPoint(segmentation2));
      if(interrupt) break;
    }
  }
  
  
  /**
   * Sums the length differences between the target and source points of all edges,
   * taken from <i>sideFront</i> for edges with a SOURCE side and from <i>sideRight</i>
   * for edges with a TARGET side.
   */
  public static final int computeLengthDelta(LabelLayoutContext graph, PointMap sideFront, PointMap sideRight)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    // The sum starts at 0, so a graph without edges yields 0.
    int contentLength = 0;
    
    // collect all edges
    EdgeCursor edges = graph.getGraph().edges();
    while(edges.ok()) {
      Edge e   = edges.edge();
      Edge l   = e;
      
      if(interrupt) return graph.getSides(l).contains(PortSide.SOURCE) ? 1 : 0;
      
      // get the front edge
      if(graph.getSides(l).contains(PortSide.SOURCE)) {
        Point  p   = sideFront.getPoint(l.source());
        Point  q   = sideFront.getPoint(l.target());
        contentLength += q.getLength()-p.getLength();
      }
      
      if(graph.getSides(l).contains(PortSide.TARGET)) {
        Point  p   = sideRight.getPoint(l.source());
        Point  q   = sideRight.getPoint(l.target());
        contentLength += q.getLength()-p.getLength();
      }
      
      edges.next();
      if(interrupt) return contentLength;
    }

    return contentLength;
  }
}
