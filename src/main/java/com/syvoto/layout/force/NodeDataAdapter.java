/*
 * Resolves an item to its node or edge state in the layout data by casting it to Node or Edge. Any
 * other type throws ClassCastException.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;

class NodeDataAdapter extends LayoutDataAccessor {
    NodeDataAdapter() {
    }

    @Override
    public LayoutData.NodeState getNodeData(LayoutData info, Object item) {
        return info.getState((Node) item);
    }

    @Override
    public LayoutData.EdgeState getEdgeData(LayoutData info, Object item) {
        return info.getState((Edge) item);
    }
}
