/*
 * Declares the routing hooks: visiting a node with its component placement, building a
 * RoutingResult for a drive node and port side, and creating a PathVisitor.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

public interface EdgeRouter {
	public void visitNode(Node node, GenericMap compPlacement);

	public RoutingStrategy.RoutingResult createContext(EdgeMap2 branchPlacement, EdgeMap2 largePlacement,
		GraphData g, Node driveNode, PortSide side);
	
	public PathVisitor createCallback(RoutingStrategy strategy, GraphData g, Node branchRoot);
}
