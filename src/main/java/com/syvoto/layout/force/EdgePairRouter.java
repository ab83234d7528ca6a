/*
 * When the graph is a tree, links every node to the node whose id equals its parent id, lets the
 * next stage run on the enlarged graph, then deletes exactly the edges it added. Node ids and
 * parent ids come from the graph's data maps keyed by PortAssignment.nodeId and
 * PortAssignment.parentNodeId. Any other graph goes to the next stage untouched, and with no next
 * stage nothing runs.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * For trees, temporarily connects each node to the node whose id equals its parent id
 * while the next stage runs.
 */
class EdgePairRouter extends LayoutStage {

    /**
     * Creates a new router.
     */
    public EdgePairRouter() {
        // Starts without a host; the next stage is read through getNext each time a graph is
        // visited.
        super((LayoutHost) null);
    }

    /**
     * Adds the temporary parent edges, runs the next stage and removes the edges again.
     */
    @Override
    public void visitGraph(final GraphData graph) {

        if(SpanningTree.isGrouped(graph)) {
            LayoutHost next = getNext();
            if(next != null) {
                EdgeMap2 nodeIdMap = graph.getDataProvider(PortAssignment.nodeId);
                EdgeMap2 parentIdMap = graph.getDataProvider(PortAssignment.parentNodeId);
                Map nodeMap = new HashMap();

                // create a map in which we can look up nodes by node id
                NodeCursor nc = graph.nodes();
                for (; nc.ok(); nc.next()) {
                    // If two nodes share an id, the later one in cursor order replaces the earlier
                    // one in the lookup.
                    nodeMap.put(nodeIdMap.getObject(nc.current()), nc.current());
                } 

                // now, add all new parent edges
                ArrayList edges = new ArrayList(graph.edgeCount());
                for (nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node source = nc.node();
                    Object parentId = parentIdMap.getObject(source);
                    if(parentId != null) {
                        Node target = (Node)nodeMap.get(parentId);
                        // A parent id that matches no node adds no edge; a node whose parent id is
                        // its own id gets a self edge.
                        if(target != null) {
                            // Each added edge is kept so that afterwards only these edges are
                            // removed, never the graph's own edges.
                            edges.add(graph.createEdge(source, target));
                        }
                    }
                }

                // run the next stage with the temporary edges
                next.visitGraph(graph);

                // now remove all new edges again
                final int len = edges.size();
                for (int i = 0; i < len; i++) {
                    graph.removeEdge((Edge)edges.get(i));
                }
                // Returning here keeps the fallback below from running the next stage a second
                // time.
                return;
            }
        }
        
        // Reached for graphs that are not trees, and for a tree with no next stage, in which case
        // nothing runs.
        LayoutHost next = getNext();
        if(next != null) {
            next.visitGraph(graph);
        }
    }

}
