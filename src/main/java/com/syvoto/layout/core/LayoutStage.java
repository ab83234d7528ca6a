/*
 * Base for chain steps: holds one successor reference that LayoutChain rewires through setNext and
 * that subclasses reach through getNext or notifyNext around their own work in layout.
 */
package com.syvoto.layout.core;

/**
 * Root class for steps in a layout chain.
 */
public abstract class LayoutStage implements ChainedLayouter {
    private LayoutHost next;

    /**
     * Creates a layouter without a successor.
     */
    public LayoutStage() {
        this(null);
    }

    /**
     * Creates a layouter with a successor.
     *
     * @param next successor of this instance. May be null
     */
    public LayoutStage(LayoutHost next) {
        this.next = next;
    }

    /**
     * Gets the successor of this instance.
     */
    @Override
    public LayoutHost getNext() {
        return next;
    }

    /**
     * Sets the successor of this instance.
     *
     * @param next the successor.
     */
    @Override
    public void setNext(LayoutHost next) {
        this.next = next;
    }

    protected void notifyNext(GraphData gdp) {
        // A null successor ends the chain without error.
        if (next != null) next.visitGraph(gdp);
    }

    /**
     * Applies layout to the graph.
     *
     * @param gdp graph data
     */
    @Override
    public abstract void visitGraph(GraphData gdp);
}
