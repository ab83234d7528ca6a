/*
 * Groups the typed keys for node data: identifiers, parent identifiers, group marks, group insets
 * and minimum sizes, each named by this class and a string.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Insets;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.TypedKey;

/**
 * Keys for node related data.
 */
public final class PortAssignment {

    /**
     * LabelLayoutStage compares these ids with parentNodeId values to find which group nodes have
     * children.
     */
    public static final TypedKey<Object> nodeId = new TypedKey<Object>(PortAssignment.class, "NodeIdDpKey");
    public static final TypedKey<Object> parentNodeId = new TypedKey<Object>(PortAssignment.class, "ParentNodeIdDpKey");
    /**
     * Marks group nodes.
     */
    public static final TypedKey<Boolean> group = new TypedKey<Boolean>(PortAssignment.class, "GroupDpKey");
    /**
     * Key for group node insets.
     */
    public static final TypedKey<Insets> groupNodeInsets = new TypedKey<Insets>(PortAssignment.class, "GroupNodeInsetsDpKey");
    /** Key for the minimum node size. */
    public static final TypedKey<PortConstraint> minimumNodeSize = new TypedKey<PortConstraint>(PortAssignment.class,"MinimumNodeSizeDpKey");

    /** Key for a per-node quad (an EdgeRouter of four side values) that turns with the layout orientation. */
    public static final TypedKey<EdgeRouter> POINT_DP_KEY = new TypedKey<EdgeRouter>(PortAssignment.class, "PointDpKey");

    private PortAssignment() {
    }
}
