/*
 * Callback interface for a routing run: begin and end bracket the run, isRunning and isCancelled
 * report its state, and execute accepts work. The setters push per-node and per-edge values, and
 * the factories create edge and node state for LayoutData.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

interface RouteListener {

    void execute(Runnable runnable);

    void begin(LayoutContext context);

    boolean isRunning();

    void end(LayoutContext context);

    boolean isCancelled();

    void setEdgeValue(Edge edge, double value);

    void setX(Node node, double value);

    void setY(Node node, double value);

    void setZ(Node node, double value);

    void setWidth(Node node, double value);

    void setHeight(Node node, double value);

    void setWeight(Node node, double value);

    void setPosition(Node node, Vector2 position);

    void setCenter(Node node, double x, double y);

    void update(Node node);

    LayoutData.EdgeState createEdgeState(LayoutData data, Object key);

    LayoutData.NodeState createNodeState(LayoutData data, Object key);
}
