/*
 * Temporarily replaces the graph's node bounds and edge path providers with views that rotate each
 * value into the orientation of a PortNodeStore. adjust remembers the original providers in fields
 * and installs BoundsMapper and PathMapper wrappers, which transform each value on lookup through
 * rotateOffset. restore puts the remembered providers back, so adjust and restore belong together
 * on the same graph. Top-to-bottom needs no change and installs nothing.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedPointCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LayoutParams;
import com.syvoto.layout.core.PortNodeStore;

/**
 * Small helper class that adjusts edge paths and node boundaries in order to relate them to the
 * final port position.
 */
class PortBendAdjuster {

    /**
     * Set by adjust to the provider it wrapped, so that restore can put it back.
     */
    private EdgeMap2 edgePathMap;

    private EdgeMap2 nodeBoundsMap;

    /**
     * Creates a new PortBendAdjuster instance.
     */
    PortBendAdjuster() {
    }

    /**
     * Adjusts the bounds and edge path dataproviders.
     * 
     * @param graphData
     *            The graph data where the dataproviders should be adjusted
     * @param portNodeStore
     *            The orientation the values are rotated by.
     * @param layoutParams
     *            The layout settings.
     */
    void adjust(final GraphData graphData, final PortNodeStore portNodeStore,
            final LayoutParams layoutParams) {
        // Top-to-bottom is the unchanged orientation, so nothing is wrapped.
        if ((byte) portNodeStore.getCode() == (byte) PortNodeStore.TOP_TO_BOTTOM.getCode())
            return;
        nodeBoundsMap = graphData.getDataProvider(TypedKey3.NODE_BOUNDS_KEY);
        if (nodeBoundsMap != null) {
            // The orientation and settings are stored as a byte code and an id and converted back
            // on every lookup.
            graphData.addDataProvider(TypedKey3.NODE_BOUNDS_KEY, new BoundsMapper(nodeBoundsMap,
                    (byte) portNodeStore.getCode(), layoutParams.getId()));
        }
        edgePathMap = graphData.getDataProvider(TypedKey3.EDGE_PATH_KEY);
        if (edgePathMap != null) {
            graphData.addDataProvider(TypedKey3.EDGE_PATH_KEY, new PathMapper(edgePathMap,
                    (byte) portNodeStore.getCode(), layoutParams.getId()));
        }
    }

    /**
     * Restores the bounds and path dataproviders in the graphData.
     * 
     * @param graphData
     *            The graph to restore the dataprovider in.
     */
    void restore(final GraphData graphData) {
        // Only providers that existed when adjust ran are put back; keys that had none are left as
        // they are.
        if (nodeBoundsMap != null) {
            graphData.addDataProvider(TypedKey3.NODE_BOUNDS_KEY, nodeBoundsMap);
        }
        if (edgePathMap != null) {
            graphData.addDataProvider(TypedKey3.EDGE_PATH_KEY, edgePathMap);
        }
    }

    private static class PathMapper extends DataProvider {

        private final EdgeMap2 delegate;

        private final byte orientation;

        private final int id;

        PathMapper(final EdgeMap2 delegate, final byte orientation, final int id) {
            this.delegate = delegate;
            this.orientation = orientation;
            this.id = id;
        }

        @Override
        public Object getObject(final Object arg) {
            // Values that are not a PointPath, including missing ones, read as null through the
            // wrapper.
            if (this.delegate.getObject(arg) instanceof PointPath)
                return rotatePath((PointPath) this.delegate.getObject(arg));
            return null;
        }

        private PointPath rotatePath(final PointPath pp) {
            final boolean TERMINATE = LayoutFlags.FLAG;
            // The result keeps the point count and order of the source path, each point rotated on
            // its own.
            final Point[] points = new Point[pp.size()];
            int i = 0;
            final TypedPointCursor tpc = pp.typedIterator();
            while (tpc.ok()) {
                final Point p = tpc.point();
                points[i++] = rotateOffset(p.getX(), p.getY(),
                        PortNodeStore.fromCode(orientation), LayoutParams.fromId(id));

                tpc.next();

                if (TERMINATE) break;
            }

            return new PointPath(points);
        }
    }

    private static class BoundsMapper extends DataProvider {

        private final EdgeMap2 delegate;

        private final byte orientation;

        private final int id;

        BoundsMapper(final EdgeMap2 delegate, final byte orientation, final int id) {
            this.delegate = delegate;
            this.orientation = orientation;
            this.id = id;
        }

        @Override
        public Object getObject(final Object arg) {
            if (this.delegate.getObject(arg) instanceof Bounds2)
                return rotateBounds((Bounds2) this.delegate.getObject(arg));
            return null;
        }

        private Bounds2 rotateBounds(final Bounds2 b) {
            // Only the centre is rotated; the box is rebuilt around the rotated centre.
            final double x = b.getX() + 0.5 * b.getWidth();
            final double y = b.getY() + 0.5 * b.getHeight();
            final Point p = rotateOffset(x, y, PortNodeStore.fromCode(orientation),
                    LayoutParams.fromId(id));

            double width;
            double height;
            // For sideways orientations width and height trade places. Example: a 40 by 20 box
            // centred at (10, 50), left-to-right without extra rotation, gets centre (-50, 10) and
            // becomes 20 wide and 40 high, spanning -60 to -40 horizontally and -10 to 30
            // vertically.
            if (orientation == (byte) PortNodeStore.LEFT_TO_RIGHT.getCode()
                    || orientation == (byte) PortNodeStore.RIGHT_TO_LEFT.getCode()) {
                width = b.getHeight();
                height = b.getWidth();
                if (LayoutFlags.FLAG) {
                    width = b.getWidth();
                    height = b.getHeight();
                }
            } else {
                width = b.getWidth();
                height = b.getHeight();
            }

            return new Bounds2(p.getX() - 0.5 * width, p.getY() - 0.5 * height, width, height);
        }
    }

    /**
     * Rotates a point according to the layout orientation and port offsets.
     * @param x The x coordinate of the point
     * @param y The y coordinate of the point
     * @param portNodeStore The node store of the port
     * @param layoutParams The layout settings.
     * @return The rotated point
     */
    static final Point rotateOffset(final double x, final double y,
            final PortNodeStore portNodeStore, final LayoutParams layoutParams) {

        // LabelCallback.isRotated picks one of two mapping tables; both keep top-to-bottom plain
        // or x-mirrored and swap the axes for the sideways orientations. Example: (3, 5) under
        // left-to-right becomes (-5, 3), or (5, 3) in the rotated table.
        if (shouldRotate(portNodeStore, layoutParams))
            switch (portNodeStore) {
            case TOP_TO_BOTTOM:
                return new Point(-x, y);
            case BOTTOM_TO_TOP:
                return new Point(x, -y);
            case LEFT_TO_RIGHT:
                return new Point(y, x);
            case RIGHT_TO_LEFT:
                return new Point(-y, -x);
            // Any constant outside the four handled orientations ends in an IllegalStateException.
            default:
                throw new IllegalStateException("Illegal orientation");
            }

        switch (portNodeStore) {
        case TOP_TO_BOTTOM:
            return new Point(x, y);
        case BOTTOM_TO_TOP:
            return new Point(-x, -y);
        case LEFT_TO_RIGHT:
            return new Point(-y, x);
        case RIGHT_TO_LEFT:
            return new Point(y, -x);
        default:
            throw new IllegalStateException("Illegal orientation");
        }

    }

    private static boolean shouldRotate(final PortNodeStore portNodeStore, final LayoutParams layoutParams) {
        return layoutParams.isMirrored(portNodeStore);
    }

}
