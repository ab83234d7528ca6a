/*
 * Adds edge lengths taken from each edge's PortSideInfo to the base path cost, so length, right
 * offset and the stepwise positions all grow by those lengths. reset puts a cursor on the first
 * edge; each advanceLength call returns the current position and then moves forward.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.layout.core.BoundingBox;

class EdgeCostPath extends PathCostBase {
    private final LayerContext layoutModel;
    private double accumulated;
    private Bounds cursor;
    private boolean enabled = true;

    public EdgeCostPath(BoundingBox box, int index, boolean flag, LayerContext context) {
        super(box, index, flag);
        layoutModel = context;
    }

    /**
     * Each step adds spacing plus half of the current edge and half of the next. Example: after
     * reset with offsets 0 and edges of length 10 and 20, calls return 5, then 20 + spacing. reset
     * must come first; past the last edge the value stops changing.
     */
    @Override
    public double advanceLength() {
        double d = accumulated;
        if (cursor != null) {
            accumulated += spacing + lengthOf((Edge) cursor.value(), layoutModel) * 0.5
                    + (cursor.next() == null ? 0.0 : lengthOf((Edge) cursor.next().value(), layoutModel) * 0.5);
            cursor = cursor.next();
        }
        return d;
    }

    /**
     * The last edge counts only half, which puts the right end at its middle.
     */
    @Override
    public double getRightOffset() {
        return super.getRightOffset() + sumLengths(getEdges(), layoutModel)
                - lengthOf(getEdges().lastEdge(), layoutModel) * 0.5;
    }

    @Override
    public double getLength() {
        return super.getLength() + sumLengths(getEdges(), layoutModel);
    }

    private double sumLengths(EdgeList edges, LayerContext context) {
        double d = 0.0;
        for (EdgeCursor cursor = edges.cursor(); cursor.ok(); cursor.next()) {
            d += lengthOf(cursor.edge(), context);
            if (LayoutFlags.FLAG) break;
        }
        return d;
    }

    /**
     * When disabled, every edge counts as zero, so length and right offset reduce to the base
     * values.
     */
    private double lengthOf(Edge edge, LayerContext context) {
        return isEnabled() ? context.getEdgeInfo(edge).getLength() : 0.0;
    }

    @Override
    public void reset() {
        cursor = (getEdges() == null ? null : getEdges().firstCell());
        double d = cursor == null ? 0.0 : lengthOf((Edge) cursor.value(), layoutModel) * 0.5;
        accumulated = startOffset + endOffset + d;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
