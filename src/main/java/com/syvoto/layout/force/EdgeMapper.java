/*
 * Supplies a composite force's terms for a node from a per-node list stored in a data map of the
 * target graph, which the subclass picks. A missing map or a node with no entry yields an empty
 * list.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.EdgeMap2;

import java.util.Collections;
import java.util.List;

/**
 * Reads the terms of a node from a data map supplied by the subclass.
 */
abstract class EdgeMapper extends CompositeForce {

    @Override
    protected List<Object> collectTerms(ForceNode node, LayoutContext context) {
        EdgeMap2 dataMap = getDataMap(context.getStatistics().getGraph());
        if (dataMap == null) {
            return Collections.EMPTY_LIST;
        }
        // The stored value is cast to List, so an entry of another type fails here.
        List forces = (List) dataMap.getObject(node.getNode());
        return forces == null ? Collections.EMPTY_LIST : forces;
    }

    protected abstract EdgeMap2 getDataMap(GraphData graph);

}
