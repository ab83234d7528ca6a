/*
 * Callback that receives the graph and the root node of an area.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

public interface NodeVisitor {
	public void visit(final GraphData graph, final Node areaRoot);
}
