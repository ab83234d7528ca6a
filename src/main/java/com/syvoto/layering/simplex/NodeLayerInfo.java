/*
 * Declares only getters, exposing nodes, indexed node entries with or without a BoundingBox, int
 * sizes, and associated objects such as a renderer and an owner. Nothing can be set through this
 * type itself.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Node;
import com.syvoto.geom.Interval;
import com.syvoto.layout.core.BoundingBox;

public interface NodeLayerInfo {
    Node getSourceNode();
    Interval getNodeAt(int i);
    Interval getNodeAtWith(int i, Interval nullO);
    Bounds getNodeList();
    int getCount();
    NodeType getKind();
    Object getData();
    Node getTargetNode();
    Edge getListener();
    int getWidth();
    int getHeight();

    Node getAnchorNode();

    LayoutContext getSelection();

    Object getTag();
    Renderer getRenderer();

    SpanInfo getOwner();

    /** The grid line the node is bound to, or null. */
    GridLine getGridLine();
}
