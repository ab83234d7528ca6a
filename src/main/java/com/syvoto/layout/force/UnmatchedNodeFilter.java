/*
 * Pins every node not marked true in the data map under nodeKey by setting its weight to 1 and
 * speed to 0. The number of marked nodes is recorded as the layout count, and with no map under
 * that key nothing changes.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

class UnmatchedNodeFilter implements LayoutStage
{
    private Object nodeKey;

    /**
     * Creates a new instance of UnmatchedNodeFilter
     */
    public UnmatchedNodeFilter(Object nodeKey)
    {
        this.nodeKey = nodeKey;
    }

    @Override
    public void process(LayoutContext context, LayoutData data)
    {
        final int flag = Constants.FLAG;
        final GraphData graph = data.getGraph();
        final EdgeMap2 map = graph.getDataProvider(nodeKey);
        if (map == null)
        {
            return;
        }

        // Starts from all nodes and drops one per unmatched node: 5 nodes with 2 marked give a
        // count of 2.
        int count = graph.nodeCount();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
            final Node currNode = nc.node();
            // With Constants.FLAG nonzero the method returns before setCount.
            if (flag != 0)
            {
                return;
            }

            if (map.asBoolean(currNode))
            {
                continue;
            }

            final LayoutData.NodeState state = data.getState(currNode);
            state.setWeight(1d);
            state.setSpeed(0);
            --count;
        }
        data.setCount(count);
    }
}
