/*
 * Declares the operations on a single layer: adding and removing nodes, adding edges, and reading
 * the layer's nodes and its other properties. IncrementalLayerer calls getKind and addNodeToLayer
 * on the layers it gets from layerAt, reading a layer's nodes through getKind and placing new
 * nodes with addNodeToLayer.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.Row;

public interface PlacementCallbacks {
    /**
     * Adds the given <code>node</code> to the layer that is managed by this instance.
     */
    void addNodeToLayer(Node node);

    /**
     * Adds the given <code>edge</code> to the layer that is managed by this instance.
     */
    void addEdgeToLayer(Edge edge);

    CoordinateList getTargetNode();

    /**
     * Removes the given <code>node</code> from the layer that is managed by this instance.
     */
    void removeNodeFromLayer(Node node);

    void getData();

    /**
     * Returns the nodes of the layer that is managed by this instance.
     */
    NodeStack getKind();

    void setEdgeSet(CoordinateList edgeSet);

    PlacementMode getAnchorNode();

    int getCount();

    Row getHeight();

    void setSequence(Row sequence);
}
