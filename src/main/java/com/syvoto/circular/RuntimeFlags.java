/*
 * Places the nodes of a graph on a single circle. doLayout records the graph and asks getSequencer
 * for a node order. It then either derives the radius from node sizes (computeNodeRadii followed
 * by placeOnCircle) or uses the fixed radius with equal angular steps (placeOnFixedCircle). The
 * order comes from a custom provider when one is set; otherwise a cluster, angular or default
 * sequencer is built lazily and cached until a sequencing option changes. Node extents, the
 * largest node radius and the computed radius stay in fields between calls, so computeNodeRadii
 * must run before placeOnCircle reads nodeRadii and totalNodeExtent.
 */
package com.syvoto.circular;

import com.syvoto.annotations.Internal;
import com.syvoto.geom.CursorProvider;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DistanceMetric;
import com.syvoto.geom.ForceDirectedHelper;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.Layouter;
import com.syvoto.layout.force.Constants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Placer for the circular layout.
 */
public class RuntimeFlags extends AbstractLayoutStage {
	
	 /**
	  * Returns the graph stored by the last doLayout call, or the one taken by placeOnFixedCircle
	  * when none was stored yet; null before either runs.
	  */
	 @Deprecated
	    @Internal
	    public GraphData getLayoutGraph() {
	        return layoutGraph;
	    }

	    /**
	     * Largest raw node radius, without minimum node distance, found by the last
	     * computeNodeRadii run; in automatic mode doLayout raises it to minimumRadius.
	     */
	    @Deprecated
	    @Internal
	    public double getMaximumRadius() {
	        return this.maximumRadius;
	    }

	    /**
	     * Sum of the nodeRadii entries from the last computeNodeRadii run, which placeOnCircle
	     * treats as the circumference.
	     */
	    @Deprecated
	    @Internal
	    public double getTotalNodeExtent() {
	        return totalNodeExtent;
	    }

	   
	    /**
	     * Angle in radians at which the first node in sequence order is centered; 0 lies on the
	     * positive x axis, and later nodes follow at increasing angles.
	     */
	    public double getStartAngle() {
	        return startAngle;
	    }


	    public void setStartAngle(double startAngleRadians) {
	        startAngle = startAngleRadians;
	    }

	   // Layout graph for the layout process.
	    private GraphData layoutGraph;

	    // Configured sequencer to determine order.
	    private CursorProvider customSequencer;

	    /// <summary>Radius used when the radius is not computed automatically.</summary>
	    private double fixedRadius;

	    /// <summary>Minimum distance between nodes, added to the radius of each node.</summary>
	    private int minimumNodeDistance;

	    /// <summary>Whether to automatically compute the radius for ring layout.</summary>
	    private boolean radiusAutomatic;

	    /// <summary>
	    /// Stores the radius used on the last layout run.
	    /// </summary>
	    private double computedRadius;

	    /// <summary>
	    /// Minimum radius for automatic radius calculation.
	    /// </summary>
	    private double minimumRadius;

	    /// <summary>
	    /// Maximum node radius for the current circular layout structure, in layout coordinates.
	    /// </summary>
	    private double maximumRadius;

	    /**
	     * Contains the radius plus the minimum node distance for each node, in sequencing order.
	     */
	    private double[] nodeRadii;

	    /// <summary>
	    /// Sum of the extents of all nodes along the circle.
	    /// </summary>
	    private double totalNodeExtent;
	    
	    /**
	     *  Provides an option to use a sequential layout style with angular sequencing.
	     */
	    private boolean angularSequencing = false;

	    /**
	     * Radians subtracted from each node's polar angle by AngularSequencer before sorting,
	     * which shifts which node comes first; the sequencer reads it at every createCursor call,
	     * so changing it needs no rebuild of the cached sequencer.
	     */
	    private double angularOffset = 0.0;

	    double getAngularOffset() {
	        return angularOffset;
	    }

	    void setAngularOffset(double value) {
	        angularOffset = value;
	    }


	    public boolean isAngularSequencing() {
	        return angularSequencing;
	    }


	    /**
	     * Clearing the cached sequencer makes the next getSequencer call build one that matches
	     * the new option.
	     */
	    public void setAngularSequencing(boolean value) {
	        angularSequencing = value;
	        this.sequencer = null;
	    }
	    
	 // If a sequencer other than the default one / angular sequencing or sequencer cluster sequencing is used.
	    private boolean hasCustomSequencer = false;
	
	/**
     * Sequencer for the nodes.
     */
    private CursorProvider sequencer;
    
    private double startAngle = 0d;

    /**
     * If nodes are ordered taking nodes from the same clusters together.
     */
    private boolean clusterSequencing = false;

    boolean isClusterSequencing() {
		return clusterSequencing;
	}

	/**
	 * Cluster sequencing takes precedence over angular sequencing in getSequencer, and clearing
	 * the cache forces a rebuild on next use.
	 */
	void setClusterSequencing(boolean clusterSequencing) {
		this.clusterSequencing = clusterSequencing;
		this.sequencer = null;
	}

	/**
	 * With these defaults a run derives its radius from node sizes, never below 5, and the fixed
	 * radius of 200 only applies after setRadiusAutomatic(false).
	 */
	public RuntimeFlags() {
		this.fixedRadius = 200;
		this.minimumNodeDistance = 30; 
		this.radiusAutomatic = true;
		this.minimumRadius = 5;	
	}

	public int getMinimumNodeDistance() {
		return minimumNodeDistance;
	}

	/**
	 * Zero is accepted and makes each node's extent equal its raw radius.
	 */
	public void setMinimumNodeDistance(int minimumNodeDistance) {
	
		if (minimumNodeDistance < 0) {
			throw new IllegalArgumentException("Negative minimum node distance: " + minimumNodeDistance);
		}

		this.minimumNodeDistance = minimumNodeDistance;
	}    
	
	public double getFixedRadius() {
		return fixedRadius;
	}

	/**
	 * Only negative values are rejected; a radius of 0 puts every node on the origin in
	 * placeOnFixedCircle.
	 */
	public void setFixedRadius(double fixedRadius) {
		
		if (fixedRadius < 0.0) {
			throw new IllegalArgumentException("Negative fixed radius: " + fixedRadius);
		}
		this.fixedRadius = fixedRadius;
	}

	public double getMinimumRadius() {
		return minimumRadius;
	}

	/**
	 * Lower bound applied to maximumRadius in doLayout, which in turn is the smallest radius
	 * placeOnCircle may return there.
	 */
	public void setMinimumRadius(double minimumRadius) {
		if (minimumRadius < 0.0) {
			throw new IllegalArgumentException("Negative minimum radius: " + minimumRadius);
		}
		this.minimumRadius = minimumRadius;
	}

	public boolean isRadiusAutomatic() {
		return radiusAutomatic;
	}

	public void setRadiusAutomatic(boolean radiusAutomatic) {
		this.radiusAutomatic = radiusAutomatic;
	}

	/**
	 * A custom provider wins, then cluster sequencing, then angular, then the default sequencer.
	 * The built-in sequencer is created once and reused; a ClusterSequencer keeps the layoutGraph
	 * current at its creation and is rebuilt when layoutGraph changes, which is why doLayout
	 * assigns layoutGraph before calling this.
	 */
	public CursorProvider getSequencer() {
		if(hasCustomSequencer) {
			return customSequencer;
		} else {
			if(sequencer == null || (sequencer instanceof ClusterSequencer && ((ClusterSequencer) sequencer).graph != layoutGraph)) {
				if(clusterSequencing) {
					sequencer = new ClusterSequencer(layoutGraph, (byte) DistanceMetric.EUCLIDEAN_SQUARED.getValue());
				} else if (angularSequencing) {
                    sequencer = new AngularSequencer(this);
                } else {
                    sequencer = new DefaultSequencer();
                }				
			}
			return sequencer;
		}
	}

	/**
	 * Passing null returns to the built-in sequencers and drops the cached one so it is rebuilt on
	 * next use; a non-null provider is returned by getSequencer until null is passed.
	 */
	public void setSequencer(CursorProvider value) {
		if(value == null) {
			hasCustomSequencer = false;
			sequencer = null;
		} else {
			customSequencer = value;
			hasCustomSequencer = true;
		}
	}

	/**
	 * Radius from the last doLayout: the placeOnCircle result in automatic mode, otherwise the
	 * fixed radius.
	 */
	public double getComputedRadius() {
		return computedRadius;
	}

	public void setPreserveLayout(boolean preserved) {
		super.setIncrementalSetting(preserved);
	}

	public void setInterrupted(boolean interrupted) {		
		if (interrupted && layoutGraph != null) com.syvoto.geom.LayoutSession.forGraph(layoutGraph).cancel();
	}

	@Override
	public void doLayoutCore(GraphData graph) {
		layoutGraph = graph;
	    BoundsCalculator.update(graph, true);
		CursorProvider actualSequencer = getSequencer();   

        // Only the angular sequencer built by getSequencer needs a center, and this condition
        // matches the one that selects it there, so the cast holds. The center is the middle of
        // the node bounds rectangle.
        if (!hasCustomSequencer && (angularSequencing && !clusterSequencing)) {
            // Use the graph bounds as the center for angular sequencing
            Rectangle bounds = BoundsCalculator.calculateBounds(graph, graph.nodes());
            ((AngularSequencer) actualSequencer).setCenter(new Point(bounds.getX() + bounds.getWidth() / 2, bounds.getY() + bounds.getHeight() / 2));
        }
        NodeCursor nodeOrder = actualSequencer.createCursor(graph);

        // The largest node radius, raised to minimumRadius, becomes the lower bound for the circle
        // radius. Example: two 30x40 nodes have radius 50 each; with distance 30 the extent sum is
        // 160, so the circumference-based radius is about 25.5 and 50 is returned.
        if (isRadiusAutomatic()) {
            computeNodeRadii(nodeOrder);
            if (maximumRadius < minimumRadius) {
                maximumRadius = minimumRadius;
            }
            computedRadius = placeOnCircle(nodeOrder, maximumRadius);
        } else {
            // Nodes are spaced evenly on a circle of fixedRadius regardless of their size.
            computedRadius = fixedRadius;
            placeOnFixedCircle(nodeOrder, 0);
        }

    }

	
	/**
	 * Runs a CircularPlacer over the layoutGraph from the last doLayout, using the given
	 * sequencer's order or getSequencer when null. Only a ClusterSequencer supplies per-node data
	 * (its nodeData); any other order gets a constant 0 for every node.
	 */
	void applyLayout(CursorProvider sequencer, double computedRadius) {
		if (sequencer == null) {
            sequencer = getSequencer();
        }
		CircularPlacer placer;
		if( sequencer instanceof ClusterSequencer) {
			placer = new CircularPlacer(computedRadius, ((ClusterSequencer)sequencer).createCursor(layoutGraph), ((ClusterSequencer)sequencer).nodeData);
		} else {
			placer = new CircularPlacer(computedRadius, sequencer.createCursor(layoutGraph), SelectionHelper.constant(0));
		}
		placer.place(layoutGraph);
	}

	/**
	 * Lays out the given nodes on a circle with a radius determined from the node extents.
	 * 
	 * @param nodeOrder the nodes in placement order
	 * @param minimumRadius the smallest radius to use
	 * @return the radius of the resulting circle.
	 */
	@Deprecated
	@Internal
	public double placeOnCircle( NodeCursor nodeOrder, double minimumRadius) {
		 // num nodes
	    int numNodes = nodeOrder.size();

	    // angular step per node
	    double tangentAngle = GeometryUtil.degreesToRadians(360/(double) numNodes);
	    
	    // Recomputes nodeRadii and totalNodeExtent from this cursor, so the arrays match its size
	    // and order even when called outside doLayout.
	    computeNodeRadii(nodeOrder);

	    // Each node's angular share is tangentAngle * nodeRadii[i] / averageNodeTangent, so shares
	    // are proportional to extents and add up to a full turn. Example: extents 10, 10, 20, 40
	    // give an average of 20 and shares of pi/4, pi/4, pi/2 and pi.
	    double averageNodeTangent = totalNodeExtent / numNodes;

	    // the total node extent is used as circumference
	    double computedRadius = totalNodeExtent / (2 * Math.PI);
	    // An empty cursor yields an extent sum of 0 here, so the method then returns
	    // minimumRadius.
	    computedRadius = computedRadius < minimumRadius ? minimumRadius : computedRadius;

	    // assign positions to the list of nodes
	    nodeOrder.toFirst();

	    // start angle, shifted back so the first node is centered on it
	    double a = startAngle;
	    
	    // Shifting back by half the first node's share puts the first node's center exactly at
	    // startAngle; the guard skips this for an empty order, where nodeRadii has no entry.
	    if(nodeRadii.length > 0) {
	    	a -= tangentAngle / averageNodeTangent * nodeRadii[0] / 2;
	    }
	    
	    for (int i = 0; i < numNodes; i++, nodeOrder.next()) {
	        // advance angle according to node radius
	        double tangent = tangentAngle / averageNodeTangent * nodeRadii[i];

	        // Each node sits at the middle of its angular share; the angle then advances to the
	        // end of that share, where the next node's share begins.
	        double alpha = a + tangent / 2;

	        double x = Math.cos(alpha) * computedRadius;
	        double y = Math.sin(alpha) * computedRadius;
	        
	        alpha += tangent / 2;
	        a = alpha;

	        layoutGraph.setCenterXY(nodeOrder.node(), x, y);
	    }

	    return computedRadius;
	}
			
	/**
	 * Lays out the given nodes on a circle with a fixed / given radius.
	 */
	@Deprecated
	@Internal
	public void placeOnFixedCircle(NodeCursor nodes, double minimumRadius) {   
	    // angular step per node
	    double tangentAngle = GeometryUtil
	            .degreesToRadians(360.0d / nodes.size());

	    // start angle
	    double a = startAngle;
	    // assign positions to the list of nodes
	    nodes.toFirst();
	    // Every node advances by the same 360/n degrees from startAngle regardless of size; with
	    // no nodes the loop never runs.
	    while (nodes.ok()) {
	    	double x = Math.cos(a) * fixedRadius;
	    	double y = Math.sin(a) * fixedRadius;

	    	// When no doLayout has run yet, the graph is taken from the first node and cast to
	    	// GraphData.
	    	if(layoutGraph == null) {
	    		layoutGraph = (GraphData)nodes.node().getGraph();
	    	}

	    	layoutGraph.setCenterXY(nodes.node(), x, y);

	        a += tangentAngle;

	        // advance node iterator for the next segment
	        nodes.next();
	    }

	}

	/**
	 * Returns the diagonal length of the node's width-by-height box; a 30x40 node gives 50.
	 */
	double radiusOf( Node node) { 
		double leftOff = layoutGraph.getWidth(node);
	    double topOff = layoutGraph.getHeight(node);
	    return Math.sqrt(leftOff * leftOff + topOff * topOff);
	}
			
	/**
	 * Calculates the node extents for the nodes in the given order, and stores the
	 * maximum node radius.
	 */
	void computeNodeRadii(NodeCursor order) {
	    // All three fields are reset so values from an earlier order never carry over; nodeRadii
	    // is sized from the cursor, which is rewound before reading.
	    totalNodeExtent = 0.0f;
	    nodeRadii = new double[order.size()];
	    
	    maximumRadius = 0;

	    order.toFirst();
	    for (int i = 0; i < nodeRadii.length; i++, order.next()) {
	        double radius = radiusOf(order.node());
	        // The extent includes minimumNodeDistance, while maximumRadius tracks the raw radius
	        // only.
	        nodeRadii[i] = radius + minimumNodeDistance;

	        this.maximumRadius = Math.max(maximumRadius, radius);

	        this.totalNodeExtent += nodeRadii[i];
	    }

	}	
	
	 /**
	  * Sequencer that orders the nodes cluster by cluster.
	  */
	    static class ClusterSequencer implements CursorProvider {
		 	 /**
		 	  * Handed to ForceDirectedHelper.run and read back per node as an Integer cluster id
		 	  * in buildClusters; applyLayout also passes it to CircularPlacer.
		 	  */
		 	 DataMap nodeData;
		 	 private GraphData graph;
		     private byte metric;
		     /**
		      * Passed as damping to the force constants; a value of at most 0.2 selects 20 steps
		      * per animation, otherwise 100.
		      */
		     private double threshold = 0.5d;
		    // cluster members map
		    private Map<Object,Object> clusters;

		    // cached order of nodes to return on successive calls to createCursor
		    private NodeStack cachedOrder;

		    ClusterSequencer(GraphData graph, byte metric) {
		            super();
		            this.metric = metric;
		            nodeData = LabelMapFactory.newNodeMap();
		            this.graph = graph;
		    }

		    ClusterSequencer(GraphData graph,byte metric, double threshold) {
		        this(graph, metric);
		        this.threshold = threshold;
		    }

		    /**
		     * The order is computed on the first call and reused afterward, ignoring the context
		     * argument, so it reflects the graph as it was then.
		     */
		    @Override
		    public NodeCursor createCursor(NodeComparator context) {
		            if (cachedOrder == null)
		                cachedOrder = computeOrder();
		            return cachedOrder.cursor();
		    }

		    DataMap getNodeData() {
		    	return nodeData;
		    }
		    
		    /**
		     * Clusters come from a TreeMap, so they are emitted in ascending id order, each sorted
		     * by NodeOrderComparator and appended whole, which keeps cluster members contiguous.
		     */
		    private NodeStack computeOrder()
		    {
		            clusters = buildClusters();
		            
		            NodeStack r = new NodeStack();

		            for (Iterator<Object> it = clusters.keySet().iterator(); it.hasNext();) {
						ArrayList<Object> cluster = (ArrayList<Object>)clusters.get(it.next()); 
		                IntMath.sort(cluster, new NodeOrderComparator());
		                r.addAll(cluster);
		            }
		            return r;
		    }

		    private static final class NodeOrderComparator implements Comparator<Object> {
		        
		    	@Override
		    	public final int compare(Object x, Object y) {                
		        	// Orders by ascending level, and within equal levels by descending index.
		        	// Example: levels 1 and 2 give -1; same level with indexes 3 and 5 give 1, so
		        	// index 5 comes first.
		        	return ((Node)x).degree() < ((Node)y).degree() ? -1 : ((Node)x).degree() > ((Node)y).degree() ?  1 : ((Node)x).index() < ((Node)y).index() ? 1 : ((Node)x).index() > ((Node)y).index() ? -1 : 0;
		        }
		    }

		    private Map<Object,Object> buildClusters() {
		        DataMap clusterids = LabelMapFactory.newNodeMap();

		        // compute the cluster id of each node into nodeData
		        {
		            // A Layouter over the graph seeds each node's starting id with its index in
		            // that layouter before the force-directed run.
		            Layouter forcelayouter = new Layouter(graph);

		            Constants constants = new Constants();
		            constants.setAdaptive(true);
		            constants.setRandomized(true);
		            constants.setDamping(threshold);
		            constants.setLayouter(forcelayouter);
		            
		            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
		            	clusterids.set(nc.node(), forcelayouter.indexOf(forcelayouter.findNode((Object) nc.node())));
		            }

		         // Ten steps, with a Point buffer of the same length passed to the helper.
		         int steps = 10;
		         int stepsPerAnimation = threshold <= 0.2 ? 20 : 100;

		         ForceDirectedHelper.run(graph, nodeData, clusterids, DistanceMetric.fromValue(metric), steps, stepsPerAnimation, new Point[steps]);
		        }

		        clusters = new TreeMap<Object,Object>();

		        // cluster split
		        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
		        	Node n = nc.node();
		        	// The cast expects an Integer per node in nodeData after the run; a node
		        	// without an entry gives a null key, which the TreeMap lookup rejects with a
		        	// NullPointerException.
		        	Integer id = (Integer)nodeData.get(n);
		        	
		            // create the cluster list on first use
		        	if(clusters.get(id) == null) {
		                clusters.put(id, new ArrayList<Object>());
		            }
		            // push node into cluster

		            ((ArrayList<Object>)clusters.get(id)).add(n);

		        }

		        return clusters;
		    }
	    }

 
    /**
     * Orders nodes by the polar angle of their centers around center, after subtracting the
     * owner's angularOffset.
     */
    @Deprecated
	@Internal
    public static class AngularSequencer implements CursorProvider {

        private Point center;

        public Point getCenter() {
            return center;
        }

        public void setCenter(Point value) {
            center = value;
        }

        @Override
        public NodeCursor createCursor(NodeComparator context) {
            // Only a GraphData supplies the node centers and data maps this method reads.
            if (!(context instanceof GraphData)) {
                throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
            }

            GraphData g = (GraphData) context;
            NodeStack nodes = new NodeStack(g.nodes());
            DataMap angleMap = g.createNodeMap();
            double centerX = this.center.getX();
            double centerY = this.center.getY();
         
            for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            	 Node node = nc.node();

                 // Example: center (0,0), node center (0,10) and offset 0 give atan2(10, 0) = pi/2
                 // before normalization.
                 double angle = CircularUtil.normalizeAngle(Math.atan2(g.getCenterY(node) - centerY, g.getCenterX(node) - centerX) - owner.angularOffset);

                 angleMap.set(node, angle);
            }

            Comparator<Object> comparer = IntMath.comparingDoubleKey(angleMap);

            nodes.sort(comparer);

            // Besides sorting the returned stack, the computed angles are also handed to the
            // graph's applyOrder.
            g.disposeNodeMap(angleMap);

            return nodes.cursor();
        }

        private final RuntimeFlags owner;

        public AngularSequencer(RuntimeFlags ly) {
            this.owner = ly;
            // A fresh Point is the default center; doLayout replaces it with a point from the
            // graph bounds before the angular sequencer is used there.
            this.center = Point.ORIGIN;
        }
    }

public static int breakFlag = 0;
public static int ENABLED = 0;

}
