/*
 * Contract for editing the labels of a graph model. It adds and removes node and edge labels, and
 * it creates new label objects for an owner from a box placement, optionally with port candidates,
 * or with a routing graph and label parameters.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

public interface LabelLayoutHandler
{
    GraphData getModel();

    void addNodeLabel( Node n, Anchorable model );

    void removeNodeLabel( Node node, Anchorable model );

    Anchorable createNodeLabel( Node owner, BoxPlacement position );
    Anchorable createNodeLabel( Node owner, BoxPlacement position, PortCandidateProvider candidates );

    EdgeLabel createEdgeLabel( Edge owner, BoxPlacement position );

    EdgeLabel createEdgeLabel( Edge owner, BoxPlacement position, RoutingGraph routingGraph, LabelParams model );

    void addEdgeLabel( Edge e, EdgeLabel model );

    void removeEdgeLabel( Edge edge, EdgeLabel label );
}
