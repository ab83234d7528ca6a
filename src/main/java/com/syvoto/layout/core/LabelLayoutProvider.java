/*
 * Read-only access, keyed by plain objects, to a node label's bounding box, an edge label's bend
 * list, the labels of a node or edge, and one rectangle of parameters.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.Internal;
import com.syvoto.geom.Rectangle;

/**
 * Provides the label models and label layouts of the items of a graph.
 */
@Internal
@Deprecated
public interface LabelLayoutProvider
{
    BoundingBox getNodeLabelModel( Object label );

    BendList getEdgeLabelModel( Object label );

    Anchorable[] getNodeLabels( Object node );

    EdgeLabel[] getEdgeLabels( Object edge );

    Rectangle getParameters();
}
