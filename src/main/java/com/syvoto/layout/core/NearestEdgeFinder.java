/*
 * Picks from a list of PortSide candidates the one whose box location lies closest to a point, and
 * builds a fresh box placement from an existing one. findNearest tracks two minima in a single
 * pass, one over all candidates and one over candidates whose box contains the point. The
 * containing one wins whenever any exists, and an empty list yields null.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Point;

/*
* static helper.
*/ class NearestEdgeFinder {
    /**
     * Returns the side nearest to the point, preferring sides whose box contains the point.
     */
    public static final PortSide findNearest(CoordinateList ssds, Point pp) {
        boolean stopRequested = GraphData.stopRequested;

        PortSide ret = null;
        PortSide retLocal = null;
        double distance = Double.MAX_VALUE;
        double distanceLocal = Double.MAX_VALUE;

        for (CoordinateIterator it = ssds.cursor(); it.ok(); it.next()) {
            PortSide ssd = (PortSide) it.current();
            // Distance is measured to the box's location point as returned by getLocation.
            // Example: point (5,5), box A at (0,0) sized 10×10 containing it at about 7.07, box B
            // at (6,6) sized 2×2 at about 1.41; A is returned.
            double curDist = Point.distance(pp, ssd.getBox().getLocation());
            if (stopRequested) return ret;
            if (curDist < distance) {
                distance = curDist;
                ret = ssd;
            }
            if (curDist < distanceLocal && BoxPlacement.containsPoint(ssd.getBox(), pp, 0.0)) {
                distanceLocal = curDist;
                retLocal = ssd;
            }
            if (stopRequested) break;
        }
        if (null != retLocal) {
            return retLocal;
        }
        return ret;
    }

    /**
     * Returns a new BoxPlacement with the same width, height and location as p.
     */
    public static final BoxPlacement toOrigin(BoxPlacement p) {
        Point loc = p.getLocation();
        BoxPlacement np = new BoxPlacement(0.0, 0.0, p.getWidth(), p.getHeight());
        np.setLocation(loc.x, loc.y);
        return np;
    }
}
