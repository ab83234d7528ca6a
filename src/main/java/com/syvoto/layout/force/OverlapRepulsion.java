/*
 * A force of the disk placement (R): pushes a node away from each other node that comes closer
 * than their two radii plus the set distance, the more the deeper the overlap.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.NodeCursor;

class OverlapRepulsion implements Force {
    private double distance;

    /**
     * Sets the distance the nodes keep from each other.
     */
    void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result) {
        EdgeStatistics stats = context.getStatistics();
        for (NodeCursor nc = stats.getGraph().nodes(); nc.ok(); nc.next()) {
            ForceNode other = stats.getLayoutNode(nc.node());
            if (other == node) {
                continue;
            }
            double dx = node.getX() - other.getX();
            double dy = node.getY() - other.getY();
            double d = Math.sqrt(dx * dx + dy * dy);
            double overlap = node.getRadius() + other.getRadius() + distance - d;
            if (overlap > 0) {
                if (d < 1e-9) {
                    // coinciding nodes part in a random direction
                    double a = context.random().nextDouble(0, 2 * Math.PI);
                    dx = Math.cos(a);
                    dy = Math.sin(a);
                    d = 1;
                }
                result.translate(dx / d * overlap, dy / d * overlap, 0);
            }
        }
        return result;
    }
}
