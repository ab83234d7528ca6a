/*
 * Computes the rectangle reserved for a node as a bounding box of the given nodes grown by four
 * insets. placeLabel asks BoundsCalculator for the box of the frontier nodes, with their labels if
 * enabled is set, then placeLabelWithInsets widens it. The insets come from a per-node Insets
 * entry in the data map under dataKey when one exists, otherwise from the placer's defaults.
 * computeBounds separately returns the union of the node rectangles in a stack.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Rectangle;

public class DefaultLabelPlacer implements LabelPlacer {
    private double top;
    private double bottom;
    private double left;
    private double right;
    private Object dataKey;
    private boolean enabled;
    private boolean fixed;
    private boolean autoInsets = true;

    public DefaultLabelPlacer(Object dataKey) {
        this(dataKey, (Insets)null);
    }

    public DefaultLabelPlacer() {
        this((Object)null, (Insets)null);
    }

    public DefaultLabelPlacer(Object dataKey, Insets defaultInsets) {
        // A null key falls back to PortAssignment.groupNodeInsets.
        this.dataKey = dataKey != null?dataKey:PortAssignment.groupNodeInsets;
        if(defaultInsets == null) {
            // Without explicit insets, every side defaults to 15.
            this.right = this.left = this.bottom = this.top = 15.0D;
            if(!GraphData.stopRequested) {
                return;
            }
        }

        this.top = defaultInsets.top;
        this.bottom = defaultInsets.bottom;
        this.left = defaultInsets.left;
        this.right = defaultInsets.right;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getFixed() {
        return this.fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean getAutoInsets() {
        return this.autoInsets;
    }

    public void setAutoInsets(boolean autoInsets) {
        this.autoInsets = autoInsets;
    }

    @Override
    public Rectangle placeLabel(GraphData gd, Node node, NodeStack frontierNodes) {
        // The box is computed over the nodes in frontierNodes, with their labels when enabled;
        // node only selects which insets apply.
        Rectangle group = BoundsCalculator.calculateBounds(gd, frontierNodes.cursor(), null, this.getEnabled());
        return this.placeLabelWithInsets(gd, node, frontierNodes, group);
    }

    protected Rectangle placeLabelWithInsets(GraphData gd, Node node, NodeStack frontierNodes, Rectangle effectiveBox) {
        double t = this.top;
        double b = this.bottom;
        double r = this.right;
        double l = this.left;
        // With dataKey null, or no entry for the node, the defaults are kept. A found entry
        // replaces all four sides together.
        if(this.dataKey != null) {
            EdgeMap2 insetsMap = gd.getDataProvider(this.dataKey);
            if(insetsMap != null) {
                Insets insets = (Insets)insetsMap.getObject(node);
                if(insets != null) {
                    t = insets.top;
                    b = insets.bottom;
                    l = insets.left;
                    r = insets.right;
                }
            }
        }

        Rectangle r1 = new Rectangle();
        // Each side moves outward by its inset. Box (10, 20, 100, 50) with top and bottom 5 and
        // left and right 15 becomes (-5, 15, 130, 60).
        r1.setFrame(effectiveBox.getX() - l, effectiveBox.getY() - t, effectiveBox.getWidth() + l + r, effectiveBox.getHeight() + t + b);
        return r1;
    }

    /**
     * Returns the union of the node rectangles in group, or an all-zero rectangle for an empty
     * stack. The first node seeds the bounds and the cursor skips past it, relying on firstNode
     * being where the cursor starts. One scratch rectangle is refilled for each later node.
     */
    Rectangle computeBounds(GraphData gd, NodeStack group) {
        boolean stopRequested = GraphData.stopRequested;
        if(group.isEmpty()) {
            return new Rectangle(0.0D, 0.0D, 0.0D, 0.0D);
        } else {
            NodeCursor nc = group.cursor();
            Node node = group.firstNode();
            Rectangle n = new Rectangle(gd.getX(node), gd.getY(node), gd.getWidth(node), gd.getHeight(node));
            Rectangle bounds = new Rectangle(n.x, n.y, n.width, n.height);
            nc.next();

            do {
                if(!nc.ok()) {
                    return bounds;
                }

                node = nc.node();
                n.x = gd.getX(node);
                n.y = gd.getY(node);
                n.width = gd.getWidth(node);
                n.height = gd.getHeight(node);
                if(stopRequested) {
                    return bounds;
                }

                bounds.add(n);
                nc.next();
            } while(!stopRequested);

            return bounds;
        }
    }

    public Insets getInsets() {
        // The arguments go in top, left, bottom, right order.
        return Insets.fromEdges(this.top, this.left, this.bottom, this.right);
    }

    public void setInsets(Insets insets) {
        this.top = insets.top;
        this.left = insets.left;
        this.bottom = insets.bottom;
        this.right = insets.right;
    }

    public Object getDataKey() {
        return this.dataKey;
    }

    public void setDataKey(Object dataKey) {
        this.dataKey = dataKey;
    }
}
