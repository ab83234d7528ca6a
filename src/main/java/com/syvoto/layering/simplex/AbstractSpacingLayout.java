/*
 * Holds the margins, spacings and node size shared by spacing layouts, and derives overall sizes
 * and successive coordinates from them; subclasses supply only computeX, computeY and
 * computePoint. The size getters grow with the number of entries in the node set, which is created
 * on first use. nextLayerX and nextLayerY hand out positions from running counters, and every
 * setter calls updateBounds, which resets both counters to their starting margins.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Point;

/**
 * Encapsulation of an abstract spacing layout
 */
abstract class AbstractSpacingLayout implements SpacingLayout {
    protected double leftMargin = 0;
    /**
     * Step between successive y positions; setNodeHeightAndStep keeps it equal to nodeHeight.
     */
    protected double nodeStep = 10;
    protected double rightMargin = 20;

    protected double topMargin = 0;

    /**
     * Step between successive x positions, also used by the size getters;
     * setNodeWidthAndLayerSpacing keeps it equal to nodeWidth.
     */
    protected double layerSpacing = 10;
    protected double bottomMargin = 0;

    /** node size */
    protected double nodeWidth;
    protected double nodeHeight;
    /**
     * Running counters for nextLayerX and nextLayerY; nextX starts at topMargin plus bottomMargin,
     * nextY at leftMargin plus rightMargin.
     */
    private double nextX;
    private double nextY;
    private EdgeList nodeSet;


    public AbstractSpacingLayout() {
        // With the field defaults, nextLayerX first returns 0 and nextLayerY first returns 20.
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMinimumSize() {
        final int nodeCount = getNodeCount();
        // With no nodes only the leading margin is returned. Example: topMargin 5, bottomMargin 5,
        // layerSpacing 10 and four nodes give 10 + 3 * 10 = 40.
        if(nodeCount < 1) {
            return topMargin;
        }
        return (topMargin + bottomMargin) + (nodeCount - 1) * layerSpacing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaximumWidth() {
        final int nodeCount = getNodeCount();
        if(nodeCount < 1) {
            return leftMargin;
        }
        return leftMargin + rightMargin + (nodeCount - 1) * layerSpacing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaximumSize() {
        final int nodeCount = getNodeCount();
        if(nodeCount < 1) {
            return topMargin;
        }
        // Adds one nodeWidth on top of what getMinimumSize returns.
        return (topMargin + bottomMargin) + (nodeCount - 1) * layerSpacing +
                         nodeWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMaximumHeight() {
        final int nodeCount = getNodeCount();
        if(nodeCount < 1) {
            return leftMargin;
        }
        // Unlike getMaximumWidth, this steps by nodeStep and adds the node height.
        return leftMargin + rightMargin + (nodeCount - 1) * nodeStep +
                         nodeHeight;
    }

    public void updateBounds() {
        // Because every setter calls this, positions handed out before a setting changes are not
        // continued afterwards; the counters start over.
        this.nextX = topMargin + bottomMargin;
        this.nextY =  leftMargin + rightMargin;
    }

    @Override
    public double nextLayerX() {
        final double x = nextX;
        // Returns the current value before advancing, so successive calls give start, start +
        // spacing, start + 2 * spacing.
        nextX += layerSpacing;
        return x;
    }

    @Override
    public double nextLayerY() {
        final double y = nextY;
        nextY += nodeStep;
        return y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBottomMargin(final double bottom) {
        this.bottomMargin = bottom;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRightMargin(final double right) {
        this.rightMargin = right;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTopMargin(final double top) {
        this.topMargin = top;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNodeWidthAndLayerSpacing(final double space) {
        this.nodeWidth = space;
        this.layerSpacing = space;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNodeWidth(final double space) {
        this.nodeWidth = space;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeftMargin(final double left) {
        this.leftMargin = left;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNodeHeightAndStep(final double height) {
        this.nodeHeight = height;
        this.nodeStep = height;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNodeHeight(final double height) {
        this.nodeHeight = height;
        updateBounds();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNode(final Edge node) {
        getNodeSet().add(node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNodeCount() {
        return nodeSet != null ? nodeSet.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EdgeList getNodeSet() {
        // Created on first access, so getNodeCount can report 0 without allocating a list.
        if(nodeSet == null) {
            nodeSet = new EdgeList();
        }
        return nodeSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Point getPoint(final double left, final double right) {
        // Built from computeX and computeY rather than computePoint.
        return new Point(
            computeX(left, right), 
            computeY(left, right));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNode(final Edge node) {
        getNodeSet().remove(node);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Point computePoint(double left, double right);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract double computeX(double left, double right);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract double computeY(double left, double right);
}
