/*
 * Represents one node as a rectangle around a movable center, with a fixed flag, the springs
 * attached to it and bookkeeping for accumulated movement. The y coordinate is bounded below:
 * raiseLowerBound only ever raises the bound and pulls the center up to it, and setCenterY ignores
 * values not above it. The center point and bounds are built lazily and dropped by the coordinate
 * setters so they are rebuilt from current values. Movement is collected with addMove and moved
 * into lastMove by commitMove.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.RectItem;

import java.util.ArrayList;

class Vertex implements RectItem {

    private final Node node;
    private final boolean fixed;

    private double centerX;
    private double centerY;
    private final double width;
    private final double height;

    /**
     * Springs attached to this vertex, in insertion order; only Spring objects are added.
     */
    private ArrayList edges;

    private double lastMove;
    private double pendingMove;
    private boolean moved;
    private double lowerBound;

    private Bounds2 bounds;

    private Point center;

    Vertex(Node node, boolean fixed, Point center, double width, double height) {
        this.node = node;
        this.width = width;
        this.height = height;
        this.centerX = center.getX();
        this.centerY = center.getY();
        this.fixed = fixed;
        this.edges = new ArrayList();
        // Both move values start at Double.MAX_VALUE; pendingMove keeps that value until the first
        // commitMove sets it to 0.
        this.pendingMove = Double.MAX_VALUE;
        this.lastMove = Double.MAX_VALUE;
        // The lowest finite double as the bound, so any later raise takes effect.
        this.lowerBound = -Double.MAX_VALUE;
    }

    public Node getNode() {
        return node;
    }

    public double getLastMove() {
        return lastMove;
    }

    /**
     * Add to the displacement of the next move of this item.
     */
    public void addMove(double move) {
        pendingMove += move;
    }

    public double getPendingMove() {
        return pendingMove;
    }

    /**
     * Save the total movement for the current move operation, resetting it to 0.
     */
    public void commitMove() {
        // Also clears the moved flag, so the vertex counts as unmoved at the start of each move.
        lastMove = pendingMove;
        pendingMove = 0;
        moved = false;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void raiseLowerBound(double lowerBound) {
        // Lower or equal bounds are ignored, so the bound never decreases.
        if (this.lowerBound < lowerBound) {
            this.lowerBound = lowerBound;
            if (centerY < lowerBound) {
                bounds = null;
                center = null;
                centerY = lowerBound;
            }
        }
    }

    void addEdge(Spring spring) {
        edges.add(spring);
    }

    void clearEdges() {
        edges.clear();
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public Spring getEdge(int index) {
        return (Spring) edges.get(index);
    }
    
    public Point getCenter() {
        if(center == null) {
            center = new Point(centerX, centerY);
        }
        
        return center;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        // Only values strictly above the bound are taken; e.g. with bound 10, setCenterY(10)
        // leaves the center unchanged.
        if (lowerBound < centerY) {
            // Cached bounds and center are dropped so the next getter rebuilds them.
            bounds = null;
            center = null;

            this.centerY = centerY;
        }
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        bounds = null;
        center = null;
        this.centerX = centerX;
    }

    public boolean isFixed() {
        return fixed;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    @Override
    public Bounds2 getBounds() {
        if (bounds == null) {
            // Bounds are anchored at the top-left corner, half the size away from the center.
            bounds = new Bounds2(centerX - width / 2, centerY - height / 2, width, height);
        }
        return bounds;
    }


    public static final boolean intersects(Vertex vertex1, Vertex vertex2) {
        double left1 = vertex1.getCenterX() - vertex1.getWidth() / 2;
        double top1 = vertex1.getCenterY() - vertex1.getHeight() / 2;

        double left2 = vertex2.getCenterX() - vertex2.getWidth() / 2;
        double top2 = vertex2.getCenterY() - vertex2.getHeight() / 2;

        // Strict comparisons mean rectangles that only touch do not intersect; e.g. centers 0 and
        // 10 with width 10 each meet at x = 5 and return false even when their heights overlap.
        return left1 + vertex1.getWidth() > left2 &&
                top1 + vertex1.getHeight() > top2 &&
                left1 < left2 + vertex2.getWidth() &&
                top1 < top2 + vertex2.getHeight();
    }
}
