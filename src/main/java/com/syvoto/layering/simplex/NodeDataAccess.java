/*
 * Declares index-based lookups for node, edge and group wrappers and for node coordinates, width
 * and index. It also covers graph-level accessors and a listener setter.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Bounds;

interface NodeDataAccess {
    PortCost getNodeWrapper(int i);
    PortCost getEdgeWrapper(int i);
    PortCost getGroupWrapper(int i);

    double getNodeX(int i);
    double getNodeY(int i);
    double getNodeWidth(int i);
    int getNodeIndex(int i);

    EdgeList getGraphBounds();
    void setListener(Edge i);
    Bounds getRootGraph();
}
