/*
 * A single operation returning the rectangle reserved for a node, given the graph and frontier
 * nodes.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Rectangle;

public interface LabelPlacer {
    Rectangle placeLabel(GraphData gd, Node node, NodeStack frontierNodes);
}
