/*
 * Switches the router's edge selection so that bulk routing always runs in ROUTE_AFFECTED_EDGES
 * mode, then restores the original mode and provider afterwards. prepare records the current mode
 * and the provider under the edge key, then installs a filter that selects either all edges or the
 * edges at affected nodes. backupEdgeValues calls prepare and then replaces the selection with a
 * frozen boolean snapshot. restore depends on the fields set by prepare, so it must follow prepare
 * or backupEdgeValues on the same instance.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.DataProvider;
import com.syvoto.layout.core.GraphData;

/**
 * Helper for saving / restoring and modifying edge filter data providers for
 * bulk routing.
 */
class EdgeDataBackup {
    private GraphData graph;
    private OrthogonalEdgeRouter config;
    
    /**
     * Route mode code from before prepare ran, compared as a byte against the RoutingConstants
     * codes and used by restore to reset the mode.
     */
    private byte savedMode;
    private EdgeMap2 savedProvider;
    private EdgeMap backup;
    
    /** Creates a new EdgeDataBackup for the given configuration and layout graph. */
    public EdgeDataBackup(GraphData graph, OrthogonalEdgeRouter config) {
        this.graph = graph;
        this.config = config;
    }
    
    EdgeMap getBackup() {
        return backup;
    }
    
    /**
     * Fails early when the configured mode needs a selection provider that the graph lacks. The
     * edge key is needed for affected edges and the node key for edges at affected nodes, while
     * ROUTE_ALL_EDGES needs neither.
     */
    public void validate() {
        if ((byte)config.getRouteMode().getValue() == (byte)RoutingConstants.ROUTE_AFFECTED_EDGES.getValue()){
            Object key =    config.getEdgeKey();
            EdgeMap2 dp =    graph.getDataProvider(key);
            if (dp == null){
                throw new IllegalStateException("No DataProvider "+key+" registered with graph!");
            }
        }
        if ((byte)config.getRouteMode().getValue() == (byte)RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES.getValue()){
            Object key =    config.getAffectedNodesKey();
            EdgeMap2 dp =    graph.getDataProvider(key);
            if (dp == null){
                throw new IllegalStateException("No DataProvider "+key+" registered with graph!");
            }
        }
    }

    /** Create a backup copy of the edge selection data. */
    public void backupEdgeValues() {
        // prepare runs first, so the snapshot reads any filter it installed. The snapshot then
        // replaces that filter under the same key.
        prepare();
        Object key = config.getEdgeKey();
        EdgeMap2 dp = graph.getDataProvider(key);
        if (dp != null){
            backup = com.syvoto.geom.LabelMapFactory.newEdgeMap();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
                backup.put(ec.edge(), dp.asBoolean(ec.edge()));
            }
            graph.addDataProvider(key, backup);
        }
    }
    
    /**
     * To be called before the graph is routed, temporarily replaces the edge and port filter
     * data providers to match the given configuration.
     */
    public void prepare() {
        savedMode    = (byte)config.getRouteMode().getValue();
        // The mode is overwritten here, so the branch below and restore rely on savedMode for the
        // original value.
        config.setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);
        Object edgeKey = config.getEdgeKey();
        savedProvider = graph.getDataProvider(edgeKey);
        EdgeMap2 portDP = graph.getDataProvider(config.getAffectedNodesKey());
        DataProvider temp = null;
        // In ROUTE_AFFECTED_EDGES mode, temp stays null and the provider already registered under
        // the edge key is left in place.
        if (savedMode == (byte) RoutingConstants.ROUTE_ALL_EDGES.getValue()) {
            temp = new AllEdgesFilter();
        } else if (savedMode ==(byte) RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES.getValue()) {
            temp = new EndpointEdgeFilter(portDP);
        } 
        if (temp != null) {
            config.setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);
            graph.addDataProvider(edgeKey, temp);
        }
    }
    
    /** Restores the selection data providers to the previous state. */
    public void restore() {
        // Nothing is undone when the mode was already affected-edges and no snapshot was taken.
        // Otherwise the saved provider is re-registered, or the key is cleared if there was none,
        // and the mode is rebuilt from savedMode.
        if (backup != null || savedMode != (byte)RoutingConstants.ROUTE_AFFECTED_EDGES.getValue()) {
            Object edgeKey = config.getEdgeKey();
            //restore the saved edge DP
            if (savedProvider != null) {
                graph.addDataProvider(edgeKey, savedProvider);
            } else {
                graph.removeDataProvider(edgeKey);
            }
            config.setRouteMode(RoutingConstants.fromValue(savedMode));
        }
        backup = null;
    }
    
    
    /**
     * Filter installed for ROUTE_EDGES_AT_AFFECTED_NODES that wraps the node selection provider
     * read under the router's node key.
     */
    private static final class EndpointEdgeFilter extends DataProvider {
        private final EdgeMap2 endpointProvider;
        public EndpointEdgeFilter(EdgeMap2 endpointProvider) {
            this.endpointProvider = endpointProvider;
        }
        /**
         * Returns true if the source or target of the given edge is marked by the
         * endpoint provider, or if there is no endpoint provider.
         */
        @Override
        public boolean asBoolean(Object item) {
            Edge e = (Edge) item;
            if (endpointProvider == null) {
                return true;
            } else {
                return endpointProvider.asBoolean(e.source()) ||
                       endpointProvider.asBoolean(e.target());
            }
        }
    }
    
    private static final class AllEdgesFilter extends DataProvider {
        /**
         * Returns true for every edge.
         */
        @Override
        public boolean asBoolean(Object item) {
            return true;
        }
    }
}
