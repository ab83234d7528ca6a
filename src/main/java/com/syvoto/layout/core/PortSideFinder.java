/*
 * Decides which side of its node each end of an edge uses. It tests the edge's first or last path
 * segment against the four sides of the node box, grown by 2 on every side. computeSidesFor walks
 * a cursor and stores one PortLocation per end into the source and target maps, taking a separate
 * group flag for each end. computeSides applies it to all edges, with both flags false.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.GeometryUtil;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;

public class PortSideFinder {
    public PortLocation findSide(GraphData gd, Edge edge, boolean source, boolean groupSide) {
        Node n = source?edge.source():edge.target();
        double x = gd.getX(n) - 2.0D;
        double y = gd.getY(n) - 2.0D;
        // w and h are the right and bottom coordinates, not sizes. A node at (10, 10) sized 30 by
        // 20 gives x = 8, y = 8, w = 42 and h = 32.
        double w = x + gd.getWidth(n) + 4.0D;
        double h = y + gd.getHeight(n) + 4.0D;
        PointPath pointPath = gd.getFullPath(edge);
        Bend bend;
        if(source) {
            // The source end uses the segment at index 0, and the target end the segment at size()
            // - 2.
            bend = pointPath.segmentAt(0);
            if(GraphData.stopRequested) {
                bend = pointPath.segmentAt(0);
            }
        } else {
            bend = pointPath.segmentAt(pointPath.size() - 2);
        }

        Point p1 = bend.getStart();
        Point p2 = bend.getEnd();
        // Sides are tested in the order west, north, south, east, so a segment crossing a corner
        // gets the first match. A segment touching no side yields ANY.
        return GeometryUtil.segmentsIntersect(x, y, x, h, p1.x, p1.y, p2.x, p2.y)?PortLocation.create(PortSide2.WEST, groupSide):(GeometryUtil.segmentsIntersect(x, y, w, y, p1.x, p1.y, p2.x, p2.y)?PortLocation.create(PortSide2.NORTH, groupSide):(GeometryUtil.segmentsIntersect(w, h, x, h, p1.x, p1.y, p2.x, p2.y)?PortLocation.create(PortSide2.SOUTH, groupSide):(GeometryUtil.segmentsIntersect(w, h, w, y, p1.x, p1.y, p2.x, p2.y)?PortLocation.create(PortSide2.EAST, groupSide):PortLocation.create(PortSide2.ANY, groupSide))));
    }

    public void computeSides(GraphData gd, EdgeMap sourcePorts, EdgeMap targetPorts) {
        this.computeSidesFor(gd, gd.edges(), sourcePorts, false, targetPorts, false);
    }

    public void computeSidesFor(GraphData gd, EdgeCursor ec, EdgeMap sourcePorts, boolean outgroupSource, EdgeMap targetPorts, boolean ingroupTarget) {
        boolean stopRequested = GraphData.stopRequested;

        while(ec.ok()) {
            Edge edge = ec.edge();
            sourcePorts.setValue(edge, this.findSide(gd, edge, true, outgroupSource));
            targetPorts.setValue(edge, this.findSide(gd, edge, false, ingroupTarget));
            ec.next();
            if(stopRequested) {
                break;
            }
        }

    }
}
