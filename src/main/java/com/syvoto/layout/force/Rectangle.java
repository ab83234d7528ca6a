/*
 * Keeps nodes inside a rectangle with rounded corners. computeDisplacement measures a node's
 * source-mode position against an inner rectangle, which is the bounds shrunk by the corner radius
 * on every side, and returns a push scaled by 1/radius. process moves every node by the offset
 * from the layout origin to the rectangle center. centerX and centerY are cached and recomputed by
 * each setter, so bounds must change through setters for the center to follow.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.NodeCursor;

class Rectangle implements Force, LayoutStage {
    private double damping = 0.5d;
    private double radius = 50.0d;
    private double width;
    private double height;
    private double x;
    private double y;
    /**
     * Field initializers run while x, y, width and height are still zero, so the center starts at
     * (0, 0) until setBounds or a setter recomputes it.
     */
    private double centerX = (this.x + (this.width / 2.0d));
    private double centerY = (this.y + (this.height / 2.0d));

    public void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.centerX = (this.x + (width / 2.0d));
        this.centerY = (this.y + (height / 2.0d));
    }

    public double getRadius() {
        return this.radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getDamping() {
        return this.damping;
    }

    public void setDamping(double damping) {
        this.damping = damping;
    }

    public double getHeight() {
        return this.height;
    }

    public void setHeight(double height) {
        this.height = height;
        this.centerY = (this.y + (height / 2.0d));
    }

    public double getWidth() {
        return this.width;
    }

    public void setWidth(double width) {
        this.width = width;
        this.centerX = (this.x + (width / 2.0d));
    }

    public double getX() {
        return this.x;
    }

    public void setX(double x) {
        this.x = x;
        this.centerX = (x + (this.width / 2.0d));
    }

    public double getY() {
        return this.y;
    }

    public void setY(double y) {
        this.y = y;
        this.centerY = (y + (this.height / 2.0d));
    }

    public Rectangle() {
    }

    public Rectangle(double x, double y, double width, double height, double radius) {
        setBounds(x, y, width, height);
        this.radius = radius;
    }

    @Override
    public Vector2 computeDisplacement(ForceNode node, LayoutContext context, ForceResult result) {
        // A zero or negative size gives no region to test, so the result comes back untouched.
        if (this.width <= 0.0d || this.height <= 0.0d) {
            return result;
        }
        Vector2 pos = node.getPosition();
        // These are the half-extents of the inner rectangle. For example, width 200 and radius 50
        // give dx = 50, so the straight band covers centerX ± 50.
        double dx = (this.width - (this.radius * 2.0d)) / 2.0d;
        double dy = (this.height - (this.radius * 2.0d)) / 2.0d;
        // xd and yd are positive when the node lies below the center's coordinate on that axis.
        // Negating them tests the opposite side.
        double xd = this.centerX - pos.getX();
        double yd = this.centerY - pos.getY();
        // The four corner regions are mirrored onto one corner case and the result mirrored back.
        if (-xd > dx && -yd > dy) {
            clampDisplacement(pos.getX() - (this.centerX + dx), pos.getY() - (this.centerY + dy), result);
            return result;
        } else if (xd > dx && -yd > dy) {
            clampDisplacement(-pos.getX() + (this.centerX - dx), pos.getY() - (this.centerY + dy), result);
            result.setX(-result.getX());
            return result;
        } else if (xd > dx && yd > dy) {
            clampDisplacement(-pos.getX() + (this.centerX - dx), -pos.getY() + (this.centerY - dy), result);
            result.setX(-result.getX());
            result.setY(-result.getY());
            return result;
        } else if (-xd <= dx || yd <= dy) {
            // This path covers the straight bands and the interior. A node past an inner edge gets
            // a push proportional to its overshoot, and the method returns at once after setting
            // that axis.
            if (xd > 0.0d) {
                if (xd > dx) {
                    result.setX((xd - dx) / this.radius);
                    return result;
                }
                result.setX(0.0d);
            } else if (-xd > dx) {
                result.setX((xd + dx) / this.radius);
                return result;
            } else {
                result.setX(0.0d);
            }
            if (yd > 0.0d) {
                if (yd > dy) {
                    result.setY((yd - dy) / this.radius);
                    return result;
                }
                result.setY(0.0d);
                return result;
            } else if (-yd > dy) {
                result.setY((yd + dy) / this.radius);
                return result;
            } else {
                result.setY(0.0d);
                return result;
            }
        } else {
            clampDisplacement(pos.getX() - (this.centerX + dx), -pos.getY() + (this.centerY - dy), result);
            result.setY(-result.getY());
            return result;
        }
    }

    // dx and dy are the offsets of the point past the inner corner; pushes it back inside the rounded corner.
    private void clampDisplacement(double dx, double dy, ForceResult result) {
        double outX = 0.0d;
        double outY = 0.0d;
        // The threshold is the rounding distance. With radius 50 and damping 0.5 it is 25.
        double threshold = this.radius * this.damping;
        // When one offset exceeds the other by at least the threshold, only that axis is pushed.
        // For example, dx = 40 and dy = 10 give outX = −0.8.
        if (dx - threshold >= dy) {
            outX = (-dx) / this.radius;
        } else if (dy - threshold >= dx) {
            outY = (-dy) / this.radius;
        } else if (dx < threshold && dy < threshold && Math.sqrt((dx * dx) + (dy * dy)) <= threshold) {
            outX = (-dx) / this.radius;
            outY = (-dy) / this.radius;
        } else {
            // Here |dx − dy| < threshold holds, because the first two branches failed, so the
            // root's argument stays positive. 0.7071… is 1/√2, and it projects the root onto the
            // diagonal to give the meeting point cx.
            double cx = ((dx + dy) / 2.0d) - (Math.sqrt((threshold * threshold) - (((dx - dy) * (dx - dy)) / 2.0d)) * 0.7071067811865476d);
            double k = (cx + threshold) / (this.radius * threshold);
            outX = (cx - dx) * k;
            outY = (cx - dy) * k;
        }
        result.setX(outX);
        result.setY(outY);
    }

    @Override
    public void process(LayoutContext context, LayoutData ld) {
        // The shift maps the layout origin onto the rectangle center and is applied to every
        // node's state in cursor order.
        double dx = this.centerX - ld.getOriginX();
        double dy = this.centerY - ld.getOriginY();
        NodeCursor nc = ld.getGraph().nodes();
        while (nc.ok()) {
            LayoutData.NodeState s = ld.getState(nc.node());
            s.setX(s.getX() + dx);
            s.setY(s.getY() + dy);
            nc.next();
        }
    }
}
