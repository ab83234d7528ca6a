package com.syvoto.tree.layout;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.InvalidGraphStructureException;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.GraphUtils;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.Alignment;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphCopyLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.Comparator;

/**
 * Lays out a tree by first computing bottom-up the minimum size of every subtree, then assigning
 * positions top-down and routing each edge from its parent. Per-node root placement, routing
 * policy and aspect ratio can be supplied through the data provider keys below; otherwise the
 * layouter-wide defaults apply.
 */
public class TreeLayouter extends AbstractLayoutStage {
    /**
     * A data provider key which can be used to associate <code>Double</code> values
     * with subtrees identified by their root node. The aspect ratios determine each
     * subtree's bounding box in case multiple child nodes must be placed next to
     * each other.
     */
	public static final TypedKey<Double> subtreeAspectRatioDpKey = new TypedKey<Double>(TreeLayouter.class, "SubtreeAspectRatioDpKey");
    
    /**
     * A data provider key which can be used to associate <code>RootPlacement</code> values
     * with subtrees identified by their root node. The root placements determine
     * how each subtree's root is placed with respect to its children.
     */
    public static final TypedKey<LabelPosition> rootPlacementDpKey = new TypedKey<LabelPosition>(TreeLayouter.class, "RootPlacementDpKey");
    
    /**
     * A data provider key which can be used to associate <code>RoutingPolicy</code> values
     * with subtrees identified by their root node. The routing policies determine
     * how the edges within each subtree are routed.
     */
    public static final TypedKey<RoutingPolicy> subtreeRoutingPolicyDpKey = new TypedKey<RoutingPolicy>(TreeLayouter.class, "SubtreeRoutingPolicyDpKey");
    
    /**
     * A data provider key which can be used to tag <code>Boolean.TRUE</code> values
     * to certain nodes of a graph marking them as the root of a tree.
     */
    public static final TypedKey<Boolean> rootSelectionDpKey = RoutingStrategy.ROOT_KEY;
    
	private DataMap nodeInfos;    
	
    private double horizontalNodeGap = 10.0;
    private double verticalNodeGap = 10.0;
    private double edgeOffset = 5.0;
    private double aspectRatio = 1.41;
    private LabelPosition rootPlacement = LabelPosition.CORNER;
    private RoutingPolicy routingPolicy = RoutingPolicy.HORIZONTAL;
    private double nodeMargin = 20.0;
	
	private TreeStructure treeStructure;
	protected GraphData graph;

	Comparator<Object> childComparator;

    /**
     * Copying is turned off on a GraphCopyLayouter core so that it works on the given graph.
     */
    public TreeLayouter() {
        LayoutHost layoutStrategy = getCoreLayouter();
        if (layoutStrategy instanceof GraphCopyLayouter) {
            ((GraphCopyLayouter) layoutStrategy).setCopyEnabled(false);
        }
    }

    /**
     * Gets the horizontal distance between the bounding boxes of two nodes in one row
     * @return horizontalNodeGap
     */
    public double getHorizontalNodeGap() {
        return horizontalNodeGap;
    }

    /**
     * Sets the horizontal distance between the bounding boxes of two nodes in one row
     * with the minimum value 0.0
     * @param horizontalNodeGap
     */
    public void setHorizontalNodeGap(double horizontalNodeGap) {
        if (horizontalNodeGap < 0d) {
            throw new IllegalArgumentException();
        }
        this.horizontalNodeGap = horizontalNodeGap;
    }

    /**
     * Gets the vertical distance between the bounding boxes of two nodes in one column.
     * @return verticalNodeGap
     */
    public double getVerticalNodeGap() {
        return verticalNodeGap;
    }

    /**
     * Sets the vertical distance between the bounding boxes of two nodes in one column.
     * with the minimum value 0.0
     * @param verticalNodeGap
     */
    public void setVerticalNodeGap(double verticalNodeGap) {
        if (verticalNodeGap < 0d) {
            throw new IllegalArgumentException();
        }
        this.verticalNodeGap = verticalNodeGap;
    }
	
	@Override
    public void doLayoutCore(GraphData gd) {
        // Only trees are accepted; any other structure fails here before the graph is prepared or
        // changed.
        if (!GraphUtils.isTree(gd)) {
            throw new InvalidGraphStructureException("Graph is not a tree");
        }
        BoundsCalculator.update(gd, true);
        graph = gd;

        Node rootNode = null;
        // The first node in node order whose flag is true becomes the root. Later flagged nodes
        // are ignored, and without any flagged node the root is derived from the structure.
        EdgeMap2 rootSelection = gd.getDataProvider(rootSelectionDpKey);
        if (rootSelection != null) {
            NodeCursor nodeCursor = gd.nodes();
            while (nodeCursor.ok()) {
                Node node = (nodeCursor.node());
                if (rootSelection.asBoolean(node)) {
                    rootNode = node;
                    break;
                }
                nodeCursor.next();
            }
        }
        if (rootNode == null) {
            rootNode = GraphUtils.findRoot(gd);
        }
        
        // collect the tree edges starting at the root
        EdgeList edgeStack = GraphUtils.collectEdges(gd, rootNode);

        // Both the tree structure and the node map must exist before calculateNodeInfo, which
        // reads and fills them recursively.
        treeStructure = new TreeStructure(gd, rootNode);
        // store layout information for each node
        nodeInfos = gd.createNodeMap();
        
        // calculate node info
        calculateNodeInfo(rootNode);
        // Positions depend on the sizes and offsets stored by calculateNodeInfo, so this must run
        // second. The map is disposed only after both passes have used it.
        if (!treeStructure.isLeaf(rootNode)) {
            assignCoordinates(rootNode);
        }
        graph.disposeNodeMap(nodeInfos);
    
        // post-process the path of each edge
        while (!edgeStack.isEmpty()) {
            Edge edge = edgeStack.pollEdge();
            BoundsCalculator.update(gd, edge, true);
            gd.restoreEdge(edge);
        }
    
	}
	
    /**
     * Falls back to the default aspect ratio when no provider is registered or when the stored
     * value is not a Number.
     */
    protected double getSubtreeAspectRatio(Node subtree) {
        EdgeMap2 at = graph.getDataProvider(subtreeAspectRatioDpKey);
        if (at == null) {
            return getAspectRatio();
        } else {
            Object value = at.getObject(subtree);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else {
                return getAspectRatio();
            }
        }
    }
    
	
    /**
     * Computes post-order the minimum size of the subtree rooted at node and stores it in the node
     * map. Children are handled first because arrangeChildren reads their stored width and height.
     */
    private NodeInfo calculateNodeInfo(Node node) {
        NodeInfo info = new NodeInfo();
        nodeInfos.set(node, info);
        if (!treeStructure.isLeaf(node)) {
            LabelPosition rootPlacement = getNodeRootPlacement(node);
            RoutingPolicy routingPolicy = getNodeRoutingPolicy(node);

            // calculate children layout information
            NodeCursor nc = node.successors();
            while (nc.ok()) {
                calculateNodeInfo(nc.node()); // recursively calculate children node info
                nc.next();
            }

            // insert children
            PortConstraint p = arrangeChildren(node, getSubtreeAspectRatio(node));

            // get minimal size for node in tree
            if (LabelPosition.TOP.equals(rootPlacement)) {
                info.height = graph.getHeight(node) + nodeMargin * 2 + p.getHeight();
                info.width = Math.max(graph.getWidth(node), p.getWidth());
            } else {
                double w = graph.getWidth(node);
                double h = graph.getHeight(node);
                // bounding box area with the children placed below the root
                double belowArea = Math.max(w, p.getWidth() + nodeMargin * 2)
                    * (h + p.getHeight() + nodeMargin * 2);
                // bounding box area with the children placed beside the root
                double besideArea = (w + nodeMargin * 2 + p.getWidth())
                    * Math.max(h, p.getHeight() + nodeMargin * 2);

                // Several rows, or horizontal routing, need a full margin above and below the
                // children; a single vertical row needs only the vertical gap.
                double height = (info.rowCount > 1 || RoutingPolicy.HORIZONTAL.equals(routingPolicy))
                    ? nodeMargin * 2 + p.getHeight()
                    : verticalNodeGap + p.getHeight();
                // When the node is not wider than the margin, children start right of the node
                // plus one margin; this mirrors the x offset chosen in assignCoordinates.
                double belowWidth = (nodeMargin < w)
                    ? Math.max(w, p.getWidth() + nodeMargin * 2)
                    : Math.max(w, p.getWidth() + nodeMargin + w);
                double width;

                // CORNER picks whichever of the two arrangements gives the smaller area;
                // CORNER_SIDE always puts the children beside the root.
                if (LabelPosition.CORNER.equals(rootPlacement) && belowArea < besideArea) {
                    height += h;
                    width = belowWidth;
                } else if (LabelPosition.CORNER.equals(rootPlacement)
                    || LabelPosition.CORNER_SIDE.equals(rootPlacement)) {
                    // Read by assignCoordinates and routeEdge to place children and edge sources
                    // beside the parent instead of below it.
                    info.cornerBend = true;
                    height = Math.max(height, h);
                    width = w + p.getWidth() + nodeMargin * 2;
                } else {
                    height += h;
                    width = belowWidth;
                }
                info.width = width;
                info.height = height;
            }

            // save calculated minimum size
            info.subtreeSize = p;
        } else {
            info.width = graph.getWidth(node);
            info.height = graph.getHeight(node);
        }
        return info;
    }

	
	/**
     * Arranges the children of the given parent node while leaving space for edges.
     * As a result, the x and y offsets of the NodeInfos of the children are set
     * and the minimum width and height of the subtree is returned.
     * 
     * @param parent
     * @param subtreeAspectRatio the aspect ratio for the arrangement of the children
     * @return a PortConstraint with the minimum {width, height} of the children
     *         of <code>parent</code>
     */
	private PortConstraint arrangeChildren(Node parent, double subtreeAspectRatio) {
	    double gw = horizontalNodeGap;
	    double gh = verticalNodeGap;

        //align children for outgoing edges
        RoutingPolicy routingPolicy = getNodeRoutingPolicy(parent);
        // One rectangle per outgoing edge; the cursor below visits the same children in the same
        // order in both loops, so index i pairs each rectangle with its child.
        Rectangle[] cComp = new Rectangle[parent.outDegree()];
        Rectangle pRect = new Rectangle();
        NodeCursor cursor = new NodeStack(sortedChildren(parent)).cursor();
        int rows;
	    if (RoutingPolicy.HORIZONTAL.equals(routingPolicy)) {
	        gh += nodeMargin;
	        int i = 0;
	        for (; cursor.ok(); cursor.next()) {
	            Node child = cursor.node();
	            NodeInfo cInfo = (NodeInfo) nodeInfos.getObject(child);
	            // Each child box is padded by one gap, so neighbouring boxes keep the gap between
	            // them after packing.
	            cComp[i++] = new Rectangle(0d, 0d, cInfo.width + gw, cInfo.height + gh);
	        }
	        
	        rows = BoundsCalculator.arrangeInRows(cComp, pRect, subtreeAspectRatio, Alignment.LEADING);
    
	        // set children coordinates
	        i = 0;
	        for (cursor.toFirst(); cursor.ok(); cursor.next(), i++) {
	            Node child = cursor.node();
	            NodeInfo c_info = (NodeInfo) nodeInfos.getObject(child);
	            Rectangle c_rect = cComp[i];
	            
	            c_info.offsetX = c_rect.x;
	            c_info.offsetY = c_rect.y;
	        }
	    } else {
	        gw += nodeMargin;
            int i = 0;
            for (; cursor.ok(); cursor.next()) {
                Node child = cursor.node();
                NodeInfo cInfo = (NodeInfo) nodeInfos.getObject(child);
                // Width and height are swapped so that packing in rows yields columns. The aspect
                // ratio is inverted for the same reason, and the result is transposed back below.
                cComp[i++] = new Rectangle(0d, 0d, cInfo.height + gh, cInfo.width + gw);
            }
            
            rows = BoundsCalculator.arrangeInRows(cComp, pRect, 1d / subtreeAspectRatio, Alignment.LEADING);
            // transpose the bounds of the arrangement
            pRect.setFrame(pRect.getY(), pRect.getX(), pRect.getMaxY(), pRect.getMaxX());
    
            // set children coordinates
            i = 0;
            for (cursor.toFirst(); cursor.ok(); cursor.next(), i++) {
                Node child = cursor.node();
                NodeInfo c_info = (NodeInfo) nodeInfos.getObject(child);
                Rectangle c_rect = cComp[i];
                
                // The packed x and y are swapped back to undo the transposition.
                c_info.offsetX = c_rect.y;
                c_info.offsetY = c_rect.x;
            }
	    }
        NodeInfo p_info = (NodeInfo) nodeInfos.getObject(parent);
        p_info.rowCount = rows;

        // minimum width and height of all children (without additional space for edges)
        return new PortConstraint(pRect.getMaxX() - pRect.getX() - gw, pRect.getMaxY() - pRect.getY() - gh);
	}

    /**
     * Returns all child nodes for a given parent node.
     * If a comparator has been assigned, all the children will be arranged according to
     * this comparator.
     * @param parent
     * @return a NodeCursor with all children of <code>parent</code>
     */
    protected NodeCursor sortedChildren(Node parent) {
        // Sorting reorders the parent's out edges, so the order persists in the graph and is also
        // the order used later by assignCoordinates.
        if (childComparator != null) {
            parent.sortOutEdges(childComparator);
        }
        return parent.successors();
    }

    /**
     * Returns the comparator that sorts the children of each node or null if not sorted.
     *         
     * @return the comparator or null          
     */
    public Comparator<Object> getChildComparator() {
        return childComparator;
    }

    /**
     * Sets the comparator that allows sorting of children of a node while performing the layout.
     * If <code>comparator</code> is not null, a node&apos;s children will be arranged according to
     * this comparator.
     */
    public void setChildComparator(Comparator<Object> comparator) {
        this.childComparator = comparator;
    }
	
	/**
	 * Places all children of parent relative to the parent's final location, then recurses. The
	 * parent itself must already be placed, which holds for the root and, for every other node,
	 * because its location is set just before the recursion.
	 */
	private void assignCoordinates(Node parent) {
	    double x, y;
	    NodeInfo pInfo = (NodeInfo) nodeInfos.getObject(parent);
	    LabelPosition rootPlacement = getNodeRootPlacement(parent);
	    RoutingPolicy routingPolicy = getNodeRoutingPolicy(parent);
	    
	    if (LabelPosition.TOP.equals(rootPlacement)) {
	        // With TOP placement, the children block is centred under the parent.
	        y = graph.getY(parent) + graph.getHeight(parent) + 2 * nodeMargin;
	        x = graph.getCenterX(parent) - pInfo.subtreeSize.getWidth() * 0.5;
	    } else {
            double w = graph.getWidth(parent);
            if (pInfo.cornerBend) {
                // children are placed beside the parent node
                if ((pInfo.rowCount > 1) || (RoutingPolicy.HORIZONTAL.equals(routingPolicy))) {
                    y = graph.getY(parent) + 2 * nodeMargin;
                } else {
                    y = graph.getY(parent) + verticalNodeGap;
                }
                x = graph.getX(parent) + w + 2 * nodeMargin;
            } else {
                // children are placed below the parent node
                if ((pInfo.rowCount > 1) || (RoutingPolicy.HORIZONTAL.equals(routingPolicy))) {
                    y = graph.getY(parent) + graph.getHeight(parent) + 2 * nodeMargin;
                } else {
                    y = graph.getY(parent) + graph.getHeight(parent) + verticalNodeGap;
                }
                if (nodeMargin < w) {
                    x = graph.getX(parent) + 2 * nodeMargin;
                } else {
                    x = graph.getX(parent) + nodeMargin + w;
                }
            }
	    }
	    
	    // cascade positions to the children
	    EdgeCursor ec = parent.outEdges((Edge) null);        
	    while (ec.ok()) {
	        Edge e = ec.edge();
	        Node child = e.target();
	        NodeInfo cInfo = (NodeInfo) nodeInfos.getObject(child);
	        
	        // set correct position
	        graph.setLocation(child, x + cInfo.offsetX, y + cInfo.offsetY);

	        //calculate subtree
	        if (!treeStructure.isLeaf(child)) {
	            assignCoordinates(child);  
	        }
	        
	        // update edge route
	        BendList path = graph.getBends(e);
	        // Old bends are dropped so that the route is rebuilt from scratch on every layout.
	        path.clear(); // remove old points    
	        routeEdge(path, parent, child, rootPlacement, routingPolicy);

	       ec.next();
	    }
	}


	/**
	 * Routes an edge between the given parent and child.
	 * Override this method to provide a different routing between a parent and a child.
	 * @param path
	 * @param parent
	 * @param child
     * @param rootPlacement the placement of the parent
     * @param routingPolicy the routing policy to use
	 */
	protected void routeEdge(BendList path, Node parent, Node child, LabelPosition rootPlacement, RoutingPolicy routingPolicy) {
        // Relies on the parent and the child already being placed by assignCoordinates.
        NodeInfo pInfo = (NodeInfo) nodeInfos.getObject(parent);
	    double w = graph.getWidth(parent);
	    double h = graph.getHeight(parent);
	    if (LabelPosition.TOP.equals(rootPlacement)) {
	        // edge leaves the parent below its center
            double x1 = graph.getCenterX(parent);
	        double y1 = graph.getY(parent) + h + nodeMargin;

            
	        path.addPoint(x1, y1);
            if (RoutingPolicy.HORIZONTAL.equals(routingPolicy)) {
                double y2 = graph.getY(child) - nodeMargin;
                path.addPoint(x1, y2);
                path.addPoint(graph.getCenterX(child), y2);
            } else {
    	        double x2;
	            // The vertical segment runs on the side of the child that faces the parent's
	            // centre, one margin away from the child.
	            if (graph.getCenterX(child) < x1) {
    	            x2 = graph.getX(child) + graph.getWidth(child) + nodeMargin;
    	        } else {
    	            x2 = graph.getX(child) - nodeMargin;
    	        }
                path.addPoint(x2, y1);
                path.addPoint(x2, graph.getCenterY(child));
            }
        } else {
            double x1, x2;
            if (pInfo.cornerBend) {
                // edge from the right side of the parent node
                x2 = graph.getX(parent) + w + nodeMargin;
                x1 = graph.getY(parent) + edgeOffset;
                // Source points are relative to the node centre. Here the edge leaves near the top
                // of the right side, edgeOffset below the top border.
                path.addPointObject(new Point(0, -h * 0.5 + edgeOffset));
            } else {
                // edge from the bottom side of the parent node
                x2 = graph.getX(parent) + edgeOffset;
                x1 = graph.getY(parent) + h + nodeMargin;
                // Here the edge leaves the bottom side edgeOffset right of the left border.
                path.addPointObject(new Point(-w * 0.5 + edgeOffset, 0));
            }
            path.addPoint(x2, x1);
            
            if (RoutingPolicy.HORIZONTAL.equals(routingPolicy)) {
                double y2 = graph.getY(child) - nodeMargin;
                path.addPoint(x2, y2);
                path.addPoint(graph.getCenterX(child), y2);
            } else {
                double x3 = graph.getX(child) - nodeMargin;
                path.addPoint(x3, x1);
                path.addPoint(x3, graph.getCenterY(child));
            }
        }
	}
	
	/**
	 * A provider value overrides the default only when it is non-null; the provider must hold
	 * RoutingPolicy values.
	 */
	protected RoutingPolicy getNodeRoutingPolicy(Object node) {
        EdgeMap2 dp = graph.getDataProvider(subtreeRoutingPolicyDpKey);
        if (dp == null) {
            return getRoutingPolicy();
        }
        Object res = dp.getObject(node);
        if (res != null) {
            return (RoutingPolicy) res;
        }
	    return getRoutingPolicy();
	}
	
	/**
	 * A provider value overrides the default only when it is non-null; the provider must hold
	 * RootPlacement values.
	 */
	protected LabelPosition getNodeRootPlacement(Object node) {
        EdgeMap2 dp = graph.getDataProvider(rootPlacementDpKey);
        if (dp == null) {
            return getRootPlacement();
        }
        Object res = dp.getObject(node);
        if (res != null) {
            return (LabelPosition) res;
        }
	    return getRootPlacement();
	}

	/**
	 * Gets the default aspect ratio (width/height) for subtree bounding boxes 
	 * @return aspectRatio the aspect ratio for every subtree
	 * @see #getSubtreeAspectRatio(Node)
	 */
	public double getAspectRatio() {
	    return aspectRatio;
	}

	/**
	 * Sets a default aspect ratio (width/height) for subtree bounding boxes 
	 * @param aspectRatio The default aspect ratio, greater than zero
	 */
	public void setAspectRatio(double aspectRatio) {
        if (aspectRatio <= 0d) {
            throw new IllegalArgumentException();
        }
	    this.aspectRatio = aspectRatio;
	}
	

	/**
	 * Gets the default placement of a node with respect to its children.
	 * @see #setRootPlacement(RootPlacement)
	 */
	public LabelPosition getRootPlacement() {
	    return rootPlacement;
	}

	/**
	 * Sets the default placement of a node with respect to its children.
	 * @see #getRootPlacement()
	 */
	public void setRootPlacement(LabelPosition rootPlacement) {
	    this.rootPlacement = rootPlacement;
	}

	/**
	 * Gets the default routing policy for all edges of the tree.
	 * @see #setRoutingPolicy(RoutingPolicy)
	 */
    public RoutingPolicy getRoutingPolicy() {
        return routingPolicy;
    }

    /**
     * Sets the default routing policy for all edges of the tree.
     * @param routingPolicy the default routing policy
     * @see #getRoutingPolicy()
     */
    public void setRoutingPolicy(RoutingPolicy routingPolicy) {
        this.routingPolicy = routingPolicy;
    }

    /**
     * Gets the extra space reserved around each node for routing the edges
     * to its children.
     * @return the node margin
     */
    public double getNodeMargin() {
        return nodeMargin;
    }

    /**
     * Minimum value should be 0.0. negative values are not allowed.
     * @param margin
     */
    public void setNodeMargin(double margin) {
        if (margin < 0d) {
            throw new IllegalArgumentException();
        }
        this.nodeMargin = margin;
    }

    
    /**
     * Static class to hold node information
     */
	static final class NodeInfo {
        double width;
        double height;
        double offsetX;
        double offsetY;
        PortConstraint subtreeSize;
        int rowCount;
        boolean cornerBend;
	}

}
