/*
 * Finds the node or edge state that the layout data holds for an item.
 */
package com.syvoto.layout.force;

abstract class LayoutDataAccessor {
    public abstract LayoutData.NodeState getNodeData(LayoutData info, Object item);

    public abstract LayoutData.EdgeState getEdgeData(LayoutData info, Object item);
}
