/*
 * Keeps bends in a list and its two end points in separate fields, so adding or clearing bends
 * never touches the ends. getFirst/addPointObject read and write the source point, and
 * getLast/insertPoint the target point.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Point;

import java.util.ArrayList;

class PointPath implements BendList {
    private ArrayList points;
    /**
     * Both ends start at Point.ORIGIN until set or copied.
     */
    private Point sourcePoint = Point.ORIGIN;
    private Point targetPoint = Point.ORIGIN;

    public PointPath() {
        this.points = new ArrayList(5);
    }

    /**
     * Copies the bends and then both end points from db.
     */
    public PointPath(BendList db) {
        this();
        boolean stop = GraphData.stopRequested;
        int i = 0;

        while(i < db.size()) {
            this.points.add(db.getPoint(i));
            ++i;
            if (stop) {
                return;
            }
        }

        this.sourcePoint = db.getFirst();
        this.targetPoint = db.getLast();
    }

    @Override
    public int size() {
        return this.points.size();
    }

    @Override
    public Point getPoint(int i) {
        return (Point)this.points.get(i);
    }

    @Override
    public void setPoint(int i, double x, double y) {
        this.points.set(i, new Point(x, y));
    }

    @Override
    public void addPoint(double x, double y) {
        this.points.add(new Point(x, y));
    }

    @Override
    public void clear() {
        this.points.clear();
    }

    @Override
    public Point getFirst() {
        return this.sourcePoint;
    }

    /**
     * Sets the source point and does not append to the bend list.
     */
    @Override
    public void addPointObject(Point p) {
        this.sourcePoint = p;
    }

    @Override
    public Point getLast() {
        return this.targetPoint;
    }

    /**
     * Replaces the target point; nothing is inserted into the bend list.
     */
    @Override
    public void insertPoint(Point p) {
        this.targetPoint = p;
    }
}
