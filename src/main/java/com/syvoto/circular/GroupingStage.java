/*
 * Wraps a delegate layouter so that nodes sharing a group key are tied together by temporary edges
 * while the delegate runs. visitGraph links every further node of a group to the first node seen
 * with that key, marks these edges in an edge map, and installs a GroupingStageFilter as the
 * delegate's next stage. When grouping is enabled, the filter hides the marked edges before the
 * following stage runs and restores them afterward. After the delegate returns, the temporary
 * edges are removed and the delegate's original next stage is put back.
 */
package com.syvoto.circular;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.HashMap;

/**
 * This stage adds temporary edges between nodes that share a group key, so that
 * the delegate takes the groups into account.
 */
class GroupingStage extends LayoutStage {

	
	public GroupingStage(ChainedLayouter delegate) {
		super((LayoutHost) null);
		this.delegate = delegate;
	}

	boolean isGroupingEnabled() {
		return groupingEnabled;
	}

	void setGroupingEnabled(boolean groupingEnabled) {
		this.groupingEnabled = groupingEnabled;
	}

	// the layout stage to use as a delegate
    ChainedLayouter delegate;

    private final static class GroupingStageFilter extends LayoutStage {

        private final GroupingStage outer;
        private final EdgeMap filter;
        private final LayoutHost filteredDelegate;


        public GroupingStageFilter(GroupingStage outer, EdgeMap filter, LayoutHost filteredDelegate) {
            super((LayoutHost) null);
            this.outer = outer;
            this.filter = filter;
            this.filteredDelegate = filteredDelegate;
        }

        @Override
        public void visitGraph(GraphData graph) {

            EdgeList temporaryEdges = new EdgeList();
            // Hiding only happens when grouping is enabled; otherwise the following stage also
            // sees the temporary edges.
            if (outer.groupingEnabled) {
                for(EdgeCursor ec = graph.edges(); ec.ok();) {
                	Edge e = ec.edge();
                	
                	if (filter.getBool(e)) {
                        temporaryEdges.add(e);
                        graph.hideEdge(e);
                    }
                    ec.next();
                }
            }

            filteredDelegate.visitGraph(graph);

            if (outer.groupingEnabled) {
                for(EdgeCursor ec = temporaryEdges.cursor(); ec.ok(); ec.next()) {
                	 graph.restoreEdge(ec.edge());
                }
      
            }
        }
    }

    private boolean groupingEnabled = false;

    @Override
    public void visitGraph(GraphData graph) {

        EdgeMap groupings = graph.createEdgeMap();
        EdgeList temporaryEdges = new EdgeList();

        // First, create new temporary edges if necessary.
        EdgeMap2 groupingMap = graph.getDataProvider(CircularUtil.groupKey);
        // Without a group-key map no edges are created and the delegate runs on the graph
        // unchanged.
        if (groupingMap != null) {
            HashMap groups = new HashMap();
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            	Node node = nc.node();

                Object key = groupingMap.getObject(node);
                // Example: nodes a, b, c with key K in cursor order make a the representative and
                // create edges b to a and c to a, a star rather than a chain; an existing edge
                // from the node to the representative is left as is and not marked.
                if (key != null) {
                    if (groups.containsKey(key)) {
                        Node other = (Node) groups.get(key);
                        if (node.getEdgeTo(other) == null) {
                            Edge g = graph.createEdge(node, other);
                            groupings.set(g, true);
                            temporaryEdges.add(g);
                        }
                    } else {
                        groups.put(key, node);
                    }
                }
            }
        }

        LayoutHost next = getNext();
        GroupingStageFilter filter = new GroupingStageFilter(this, groupings, next);

        // The filter must be the delegate's next stage for this run so it can hide the marked
        // edges around the real next stage; the original next is restored afterward.
        delegate.setNext(filter);
        delegate.visitGraph(graph);

        // Finally, remove temporary edges, if any.
        for(EdgeCursor ec = temporaryEdges.cursor(); ec.ok(); ec.next()) {
        	 graph.removeEdge(ec.edge());
        }
        graph.disposeEdgeMap(groupings);

        // Clean up 
        
        delegate.setNext(next);
    }
}
