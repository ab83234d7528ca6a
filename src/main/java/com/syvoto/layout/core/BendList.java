/*
 * A mutable sequence of points supporting indexed reads and writes, appending, insertion,
 * clearing, and first and last access.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Point;

public interface BendList {
    int size();

    Point getPoint(int index);

    void setPoint(int index, double x, double y);

    void addPoint(double x, double y);

    void clear();

    Point getFirst();

    void addPointObject(Point point);

    Point getLast();

    void insertPoint(Point point);
}
