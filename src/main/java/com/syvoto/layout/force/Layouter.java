/*
 * Base of the force models: holds the node force (between all nodes) and the edge force (along
 * the edges), each bounded by an EdgeObstacle, and registers them with a run.
 */
package com.syvoto.layout.force;

abstract class Layouter {
    protected final EdgeObstacle nodeForce;
    protected final EdgeObstacle edgeForce;
    private double edgeLength = 50;

    Layouter() {
        nodeForce = new EdgeObstacle(createNodeForce(), EdgeObstacle.DEFAULT_MODE, 0.0, 200.0);
        edgeForce = new EdgeObstacle(createEdgeForce(), EdgeObstacle.DEFAULT_MODE, 0.0, 200.0);
    }

    /**
     * Registers the node and edge force and the edge length with the run.
     */
    public void doLayout(RoutingContext context) {
        context.addObstacle(nodeForce);
        context.addObstacle(edgeForce);
        context.setDefaultRadius(edgeLength);
    }

    abstract Force createNodeForce();

    abstract Force createEdgeForce();

    public abstract int getEdgeExponent();

    public abstract void setEdgeExponent(int edgeExponent);

    public abstract int getNodeExponent();

    public abstract void setNodeExponent(int nodeExponent);

    public double getEdgeLength() {
        return edgeLength;
    }

    public void setEdgeLength(double edgeLength) {
        this.edgeLength = edgeLength;
    }
}
