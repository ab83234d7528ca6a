/*
 * A layout stage that records where flagged edge ends are anchored before the next stage runs,
 * then restores them afterwards. It reads per-edge PortLocation entries under the source and
 * target keys and saves the current end points of every edge whose entry is flagged. It then calls
 * notifyNext so the following stage lays out the graph, and afterwards compares each recorded
 * edge's new end points with the saved ones. Where an end moved, it either rewrites the first or
 * last path point relative to the node center or resets the end point directly, depending on
 * bendAdjust.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;

public class EdgeBendAdjuster extends LayoutStage {
    /**
     * When true, a moved end is corrected by editing the edge's full path; when false, only the
     * source or target point is set.
     */
    private boolean bendAdjust = true;

    public EdgeBendAdjuster() {
        this((LayoutHost)null);
    }

    public EdgeBendAdjuster(LayoutHost next) {
        super(next);
    }

    public boolean getBendAdjust() {
        return this.bendAdjust;
    }

    public void setBendAdjust(boolean bendAdjust) {
        this.bendAdjust = bendAdjust;
    }

    @Override
    public void visitGraph(GraphData gd) {
        boolean stopRequested = GraphData.stopRequested;
        // With no following stage there is nothing to run and nothing to restore.
        if(this.getNext() == null) {
            return;
        }

        EdgeMap2 oldSources = gd.getDataProvider(GraphKeys.SOURCE_PORT_CONSTRAINT_KEY);
        EdgeMap2 oldTargets = gd.getDataProvider(GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
        // If neither key has a map, no edge can be flagged, so the graph is handed on unchanged.
        if(oldSources == null && oldTargets == null) {
            this.notifyNext(gd);
            return;
        }

        EdgeMap sourceAnchors = LabelMapFactory.newEdgeMap();
        EdgeMap targetAnchors = LabelMapFactory.newEdgeMap();
        // Each edge is added once even when both ends are flagged, because the target branch adds
        // it only when no source anchor was stored.
        EdgeList movedEdges = new EdgeList();
        EdgeCursor ec = gd.edges();
        boolean check = false;
        // set when check already tells whether the cursor holds an edge to process
        boolean continueLoop;

        Edge edge;
        while(true) {
            if(ec.ok()) {
                edge = ec.edge();
                check = isMoved(edge, oldSources);
                if(stopRequested) {
                    continueLoop = true;
                    break;
                }

                if(check) {
                    // The saved point is later passed to offsetPoint, which adds the node center,
                    // so it is treated as an offset from that center.
                    sourceAnchors.setValue(edge, gd.getSourcePoint(edge));
                    movedEdges.add(edge);
                }

                if(isMoved(edge, oldTargets)) {
                    targetAnchors.setValue(edge, gd.getTargetPoint(edge));
                    if(sourceAnchors.getValue(edge) == null) {
                        movedEdges.add(edge);
                    }
                }

                ec.next();
                if(!stopRequested) {
                    continue;
                }
            }

            // The downstream stages run only after all anchors are captured. The cursor then
            // switches to the recorded edges.
            this.notifyNext(gd);
            ec = movedEdges.cursor();
            continueLoop = false;
            break;
        }

        // This loop alternates between two passes. With continueLoop false it stores the cursor's
        // validity in check; with continueLoop true it handles the current edge. It returns once
        // check is false.
        while(true) {
            if(continueLoop) {
                if(check) {
                    edge = ec.edge();
                    CoordinateList points = null;
                    Point anchorPortPoint = (Point)sourceAnchors.getValue(edge);
                    // The comparison is against the point saved before notifyNext, so an end that
                    // did not move is left alone.
                    if(anchorPortPoint != null && !gd.getSourcePoint(edge).equals(anchorPortPoint)) {
                        if(this.bendAdjust) {
                            points = gd.getFullPathSet(edge);
                            points.firstCell().setValue(offsetPoint(anchorPortPoint, edge.source(), gd));
                        } else {
                            gd.setSourcePoint(edge, anchorPortPoint);
                        }
                    }

                    anchorPortPoint = (Point)targetAnchors.getValue(edge);
                    if(anchorPortPoint != null && !gd.getTargetPoint(edge).equals(anchorPortPoint)) {
                        if(this.bendAdjust) {
                            // When both ends moved, the source and target edits share one path
                            // object and are written in a single setPathFromSet call.
                            points = points == null?gd.getFullPathSet(edge):points;
                            points.lastCell().setValue(offsetPoint(anchorPortPoint, edge.target(), gd));
                            if(stopRequested) {
                                gd.setTargetPoint(edge, anchorPortPoint);
                            }
                        } else {
                            gd.setTargetPoint(edge, anchorPortPoint);
                        }
                    }

                    if(points != null) {
                        gd.setPathFromSet(edge, points);
                    }

                    ec.next();
                    if(!stopRequested) {
                        continueLoop = false;
                        continue;
                    }
                }

                return;
            }

            check = ec.ok();
            continueLoop = true;
        }
    }

    /**
     * Turns a center-relative offset into absolute coordinates. For example, center (100, 50) with
     * offset (-10, 5) gives (90, 55).
     */
    private static Point offsetPoint(Point anchorPortPoint, Node node, GraphData gd) {
        return new Point(gd.getCenterX(node) + anchorPortPoint.getX(), gd.getCenterY(node) + anchorPortPoint.getY());
    }

    private static boolean isMoved(Edge edge, EdgeMap2 moved) {
        // An edge counts as moved only when the map exists, holds a value for the edge, and that
        // value, cast to PortLocation, is flagged.
        return moved != null && moved.getObject(edge) != null && ((PortLocation)moved.getObject(edge)).isFixed();
    }
}
