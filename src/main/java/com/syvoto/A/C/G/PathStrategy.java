/*
 * Declares a strategy for routing edges through candidates: it generates candidate lists over a
 * range by a step, optionally filtered, checks whether two lengths are feasible, computes end
 * points and costs, and picks a node per edge.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.List;

interface PathStrategy {
    public List<Object> createBends(double lowerBound, double scg, double byStep);

    public List<Object> createBends(double lowerBound, double upperBound, double step, SegmentLengths segOverlap);

    public boolean shouldBend(double l1, double l2, SegmentLengths doubleSegmentLengths);

    public List<Object> createPolyline(Edge edge, double candidateMin, double candidateMax);

    public double getMidOffset(Point inPos, Point outPos, Edge edge);

    public Point getStartPoint(GraphData gd, NodeLayout.EdgeEntry ee);

    public Point getEndPoint(GraphData gd, NodeLayout.EdgeEntry ee);

    public Node getTargetNode(Edge elt);

    public List<Object> getEntries();
}
