/*
 * Routes a label layout in a single pass. layout() measures each edge's direction angle, builds
 * per-node BendPath lists between consecutive out-edges, fills a side map for label edges, and
 * gives every edge the same spacing. It then runs a RoutingPass over these maps. Afterwards it
 * tries four port sides on the first edge, keeps the best one, and has the context apply and
 * commit the result. All temporary maps live only inside layout(), and init must be called first.
 */
package com.syvoto.layout.labeling;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Vector2D;

/**
 * Router that builds bend paths around label nodes and picks the port side
 * rotation with the smallest total angular deviation from the edge directions.
 */
class OrthogonalRouter implements LabelRouter
{
  /**
   * Passed to the pass as its flag; static and not changed here, so every instance passes false.
   */
  private static boolean rounding = false;
  protected NodeComparator layoutGraph;
  protected LabelLayoutContext layout;
  /**
   * An edge for which this is true is left out of angles, bend paths and rotation scoring; the
   * default filter reports false for everything.
   */
  protected EdgeMap2 edgeFilter;
  /**
   * Zero until layout() completes, then the cost reported by the routing pass.
   */
  private int cost = 0;
  private int edgeSpacing = 10;
  private int portOffset = 5;
  private int minSpacing = 2;

  public OrthogonalRouter()
  {
    edgeFilter = new RejectingFilter();
  }

  public void init(LabelLayoutContext layout)
  {
    this.layout = layout;
    layoutGraph = layout.getGraph();
  }

  public int getLength()
  {
    return cost;
  }

  public void setEdgeFilter(EdgeMap filter)
  {
    this.edgeFilter = filter;
  }

  public int getEdgeSpacing()
  {
    return edgeSpacing;
  }

  public void setEdgeSpacing(int spacing)
  {
    edgeSpacing = spacing;
  }

  public int getPortOffset()
  {
    return portOffset;
  }

  public void setPortOffset(int offset)
  {
    this.portOffset = offset;
  }

  public int getMinSpacing()
  {
    return minSpacing;
  }

  public void setMinSpacing(int spacing)
  {
    this.minSpacing = spacing;
  }

  public void layout()
  {
    boolean done = LabelLayoutGraph.cancelled;

    GraphData graph = (GraphData) layoutGraph;
    DataMap bends = layoutGraph.createNodeMap();
    EdgeMap angles = layoutGraph.createEdgeMap();

    buildBendPaths(graph, angles, edgeFilter, bends);

    EdgeMap sides = layoutGraph.createEdgeMap();
    assignSides(sides);

    // With the defaults portOffset 5 and minSpacing 2 this is 2 * (5 + 2) = 14, stored for every
    // edge.
    int spacing = 2 * (portOffset + minSpacing);

    EdgeMap spacings = graph.createEdgeMap();
    EdgeCursor edges = graph.edges();
    while (edges.ok())
    {
      spacings.setValue(edges.current(), spacing);
      edges.next();
      if (done) break;
    }

    RoutingPass pass = new RoutingPass();

    pass.setContext(layout);
    pass.setBendMap(bends);
    pass.setSides(sides);
    pass.setSpacings((EdgeMap2) spacings);
    pass.setFlag(rounding);

    EdgeMap result = layoutGraph.createEdgeMap();
    pass.setResult(result);
    pass.run();

    // selectRotation writes its chosen port side into the pass result, so it must come after run.
    selectRotation(result, angles);

    layout.applyLayout();

    layoutGraph.disposeEdgeMap(result);
    layoutGraph.disposeEdgeMap(angles);
    layoutGraph.disposeNodeMap(bends);
    layoutGraph.disposeEdgeMap(sides);

    cost = pass.getCost();

    graph.disposeEdgeMap(spacings);
  }

  /**
   * Only label nodes contribute: the label edge of each out-edge whose source is neither fixed nor
   * a label node is set to true.
   */
  private void assignSides(EdgeMap sides)
  {
	    boolean done = LabelLayoutGraph.cancelled;
    boolean active;

    for(NodeCursor nodes = layoutGraph.nodes(); nodes.ok() && (!done); nodes.next())
    {
      Node vertex = nodes.node();

      check: if (layout.isLabelNode(vertex)) 
      {
        for(EdgeCursor ec = vertex.outEdges((Edge) null); ec.ok(); ec.next())   
        {
          Edge edge = ec.edge();
          active = isBlocked(edge.source());
          if(done)
          {
              break check;
          }
          else if (!active)   
            sides.setValue(layout.getLabelEdge(edge), true);
          if(done) break;
        }
      }
    }
  }

  /**
   * Each of the four sides is set on the first edge and scored by summing, over unfiltered edges
   * with a known angle, the angle between the port side's rotate(2) direction (index times pi/2)
   * and the negated edge angle.
   */
  private void selectRotation(EdgeMap portSides, EdgeMap angles)
  {
	boolean done = LabelLayoutGraph.cancelled;
	    
  	PortSide preference = null;
  	double weight = Double.MAX_VALUE;

  	// the first edge serves as reference for the tried port sides
  	Edge edge = layoutGraph.edges().edge();
  	for(int index = 0; index < 4; ++index)
  	{
  		PortSide side = PortSide.fromIndex(index);
      
  		layout.setPortSide(portSides, edge, side);

  		double sum = 0.0;
  		for(EdgeCursor ea = layoutGraph.edges(); ea.ok(); ea.next()) {
  			Edge source = ea.edge();
  			if(done) break;

  			if(!edgeFilter.asBoolean(source) && !edgeFilter.asBoolean(layout.getLabelEdge(source))) {
  				double theta = layout.getPortSide(source).rotate(2).getIndex() * 3.141592653589793 / 2.0;

  				double beta = angles.getDouble(source);
  				if(!Double.isNaN(beta)) {
  					double delta = Vector2D.angleDifference(theta, -beta);
  					// Folds the difference into [0, pi], so 3pi/2 counts as pi/2.
  					if (delta > 3.141592653589793) delta = 6.283185307179586 - delta;

  					sum += delta;
  				}
  			}
  		}

  		// The first side always wins over Double.MAX_VALUE because sums are finite; a later side
  		// replaces it only when strictly smaller, so ties keep the lower index.
  		if(sum < weight) {
  			weight = sum;
  			preference = side;
  		}
  	}

  	layout.setPortSide(portSides, edge, preference);
  	layout.commitRouting();
  }

  private boolean isBlocked(Node node)
  {
    return layout.isFixed(node) || layout.isLabelNode(node);
  }

  private void buildBendPaths(GraphData graph, EdgeMap angles, EdgeMap2 filter, DataMap bends)
  {
	   boolean done = LabelLayoutGraph.cancelled;
    double[] edgeAngles;
    Edge edge;

    // The array is indexed by edge.index(); filtered edges keep 0 there and get no entry in
    // angles.
    edgeAngles = new double[graph.edgeCount()];
    Vector2D vector1 = new Vector2D(0.0D, 1.0D);
    for(EdgeCursor ea1 = graph.edges(); ea1.ok(); ea1.next())
    {
      edge = ea1.edge();
      if(!filter.asBoolean(edge))
      {
        Vector2D direction = new Vector2D(graph.getCenter(edge.source()), graph.getCenter(edge.target()));

        // The angle is measured from the upward unit vector (0, 1) to the vector from source
        // center to target center.
        double theta = Vector2D.angle(vector1, direction);

        edgeAngles[edge.index()] = theta;
        angles.setValue(edge, theta);
      }
      if(done) 
        break;
    }


    int count;
    int total;
    for(NodeCursor nc = graph.nodes() ; nc.ok() ; ){
    	Node node = nc.node();

    	CoordinateList list = new CoordinateList();

    	count = 0;
    	total = 0;

    	for(EdgeCursor ec = node.outEdges((Edge) null); ec.ok(); ec.next()){
    		++total;
    		if(!filter.asBoolean(ec.current())) ++count;
    		if (done) 
    			break;
    	}

    	// A node with fewer than two unfiltered out-edges keeps an empty list.
    	if(count >= 2 )
    	{

    		// Skips to the first unfiltered out-edge, which opens the first path.
    		EdgeCursor ea = node.outEdges((Edge) null);
    		while(filter.asBoolean(ea.current())) {
    			ea.next();
    			if(done) {
    				break;
    			}
    		}

    		if(! done){
    			BendPath path = new BendPath();
    			path.addPoint(ea.edge());

    			Edge[] vector = new Edge[2];
    			vector[0] = ea.edge();
    			ea.next();
    			// The loop runs once per out-edge with a cyclic advance, so the last pair wraps back
    			// around to the first edge.
    			for(int index = 0 ; index < total; index++ ){
    				vector[1] = ea.edge();

    				path.addPoint(vector[1]);

    				// Each unfiltered edge closes the current path, which runs from the previous
    				// unfiltered edge through any filtered edges in between, and then opens a new
    				// path from itself.
    				if(! filter.asBoolean(vector[1]))
    				{
    					double theta;
    					theta = Vector2D.angleDifference(edgeAngles[vector[1].index()], -edgeAngles[vector[0].index()]);
    					// number of quarter turns between consecutive edges, minus one
    					int side;
		            
    					// A zero difference counts as no turn (-1) when the two direction vectors
    					// agree, otherwise as a full turn (3).
    					if(theta == 0.0D) {
    						if(Vector2D.isSameDirection(new Vector2D(graph.getCenter(vector[0].source()), graph.getCenter(vector[0].target())), new Vector2D(graph.getCenter(vector[1].source()), graph.getCenter(vector[1].target())))) {
    							side = -1;
    							if(done) side = 3;
    						}
    						else {
    							side = 3;
    						}
            
    						if(done) side = (int)Math.floor(2D * theta / 3.1415926535897931D + 0.5D) - 1;
    					}
    					else {
    						// For example, pi/2 gives floor(1 + 0.5) - 1 = 0, pi gives 1, and
    						// 3pi/2 gives 2.
    						side = (int)Math.floor(2D * theta / 3.1415926535897931D + 0.5D) - 1;
    					}

    					path.setIndex(side);
	             
    					spacing:
    					if(layout.isLabelNode(node))
    					{
    						// At a label node, side 0 pairs weigh 2 * (portOffset - minSpacing)
    						// and side 2 pairs weigh 2 * (minSpacing - portOffset), both floored
    						// at 0, which gives 6 and 0 with the defaults; other sides use
    						// edgeSpacing.
    						if(side == 0) {
    							path.setWeight(Integer.valueOf(Math.max(0, 2 * (portOffset - minSpacing))));
    							if(!done) {
    								break spacing;
    							}
    						}
	                
    						if(side == 2) {
    							path.setWeight(Integer.valueOf(Math.max(0, 2 * (minSpacing - portOffset))));
    							if(!done) {
    								break spacing;
    							}
    						}
	                
    						path.setWeight(Integer.valueOf(edgeSpacing));

    						if(done)
    						{
    							path.setWeight(Integer.valueOf(edgeSpacing));
    						}
    					}
    					else
    					{
    						path.setWeight(Integer.valueOf(edgeSpacing));
    					}
	                
    					list.add(path);
	                
    					path = new BendPath();
    					path.addPoint(vector[1]);
	                
    					vector[0] = vector[1];
    				}

    				// cyclicNext wraps past the last out-edge, so the final pair closes the ring
    				// back to the start.
    				ea.cyclicNext();
    				if(done) break;
    			}
    		}
    	}

    	// Every node gets a list, possibly empty, so the pass finds an entry for each.
    	bends.put(node, list);
    	nc.next();
    	if(done) {
    		break; }
    }

  }

  private static final class RejectingFilter extends DataProvider
  {
    public RejectingFilter()
    {
    }

    public boolean asBoolean(Object item)
    {
      return false;
    }
  }
}
