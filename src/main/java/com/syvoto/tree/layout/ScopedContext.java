/*
 * Read-only view of an edge selection scoped to one graph: an edge is in scope when the edge map
 * marks it, a node when any of its edges is in scope. CONTEXT_KEY is the graph data key under
 * which the per-edge layout context is published.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.GraphData;

public class ScopedContext extends DataProvider {
	public static final TypedKey<Object> CONTEXT_KEY = new TypedKey<Object>(ScopedContext.class,
			"ScopedContextDpKey");

	private EdgeMap2 edgeMap;

	private GraphData graph;

	public ScopedContext() {
	}

	public void setEdgeMap(EdgeMap2 edgeMap) {
		this.edgeMap = edgeMap;
	}

	public void setGraph(GraphData graph) {
		this.graph = graph;
	}

	@Override
	public boolean asBoolean(Object key) {
		if (edgeMap == null) {
			return false;
		}
		if (key instanceof Edge) {
			return edgeMap.asBoolean(key);
		}
		if (key instanceof Node && graph != null && graph.contains((Node) key)) {
			for (EdgeCursor ec = ((Node) key).edges(); ec.ok(); ec.next()) {
				if (edgeMap.asBoolean(ec.edge())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Object getObject(Object key) {
		return Boolean.valueOf(asBoolean(key));
	}
}
