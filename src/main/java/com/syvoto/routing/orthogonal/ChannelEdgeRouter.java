/*
 * Routes edges in two passes: a pre-router computes the routes and a post-router assigns the
 * ports, and by default both read the edge selection from AFFECTED_EDGES_KEY. visitGraph computes
 * node sizes once per outermost run, marks the graph with a private flag provider, notifies the
 * next stage, then runs both routers with a session refresh before each. ChannelRouterConfig is an
 * OrthogonalEdgeRouter that chooses its route mode from whether that key has a provider.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.annotations.Internal;
import com.syvoto.geom.GraphKey;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.GraphData;

/**
 * Layout stage that uses the edge data bits for selecting which edges to route
 * and generating unique port assignments for adjacent edges.<br>
 * The edge routes are determined by calling the <b>preRouter</b>
 * (by default an {@link EdgeDataPreRouter}), while the port assignment is done
 * by the <b>postRouter</b> (by default an {@link EdgeDataPostRouter}).
 */
public class ChannelEdgeRouter extends LayoutStage {
    /**
     * A data provider key for edge data bits that identify the edges
     * affected by the channel-based edge router.
     * @see EdgeDataPostRouter
     */
    public static final TypedKey<Boolean> AFFECTED_EDGES_KEY = new TypedKey<Boolean>(ChannelEdgeRouter.class, "AffectedEdgesDpKey");
    /**
     * Marker registered for the duration of visitGraph. While it is present, a nested visitGraph
     * call skips ensureNodeSizes.
     */
    private static final GraphKey<Boolean> NODE_SIZE_CHECKED_KEY =
        new GraphKey<Boolean>(ChannelEdgeRouter.class, "ChannelEdgeRouterNodeSizeCheckedDpKey"); 

    private LayoutHost preRouter;
    private LayoutHost postRouter;

    /** 
     * Creates a new ChannelEdgeRouter with an EdgeDataPreRouter as pre-router
     * and an EdgeDataPostRouter as post-router, both using AFFECTED_EDGES_KEY.
     */
    public ChannelEdgeRouter() {
        // Built without an owner host, because this stage runs its two routers itself.
        super((LayoutHost) null);
        ChannelRouterConfig pr = new ChannelRouterConfig();
        pr.setEdgeKey(AFFECTED_EDGES_KEY);
        preRouter = pr;
        EdgeDataPostRouter po = new EdgeDataPostRouter();
        po.setDataKey(AFFECTED_EDGES_KEY);
        postRouter = po;
    }

    /**
     * Implementation of the public method of this stage.
     */
    @Override
    public void visitGraph(GraphData graph) {
        // Only the call that registered the marker removes it, so an outer call's marker survives
        // any nested calls.
        boolean removeNodeSizeDP = false;
        if (graph.getDataProvider(NODE_SIZE_CHECKED_KEY) == null) {
            ensureNodeSizes(graph);
            graph.addDataProvider(NODE_SIZE_CHECKED_KEY, SelectionHelper.constant(true));
            removeNodeSizeDP = true;
        }

        notifyNext(graph);
        
        LayoutSession session = LayoutSession.forGraph(graph);
        session.checkCancelled();
        // With no edges, neither router runs.
        if (graph.edgeCount() > 0) {
            if (preRouter != null) {
                // An OrthogonalEdgeRouter used as pre-router is run through PreRouterWrapper
                // rather than called directly.
                if (preRouter instanceof OrthogonalEdgeRouter) {
                    new PreRouterWrapper(preRouter).visitGraph(graph);
                } else {
                    preRouter.visitGraph(graph);
                }
            }
            // The session is refreshed between the two passes as well as before the pre-router.
            session.checkCancelled();
            if (postRouter != null) {
                postRouter.visitGraph(graph);
            }
        }
        if(removeNodeSizeDP) {
            graph.removeDataProvider(NODE_SIZE_CHECKED_KEY);
        }
    }

    /**
     * Called from {@link #visitGraph(GraphData)} this verifies that node sizes are
     * known for the complete graph. This implementation delegates to
     * {@link BoundsCalculator}.
     * @param graph the layout graph model
     */
    protected void ensureNodeSizes(GraphData graph) {
        // Subclasses overriding this are called only when the size marker is absent, so at most
        // once per outermost run.
        BoundsCalculator.calculateBounds(graph, graph.nodes());
    }

    /**
     * Getter of the property <tt>preRouter</tt>.
     * By default, this is an {@link EdgeDataPreRouter}.
     */
    public LayoutHost getPreRouter() {
        return preRouter;
    }
    
    /**
     * Setter of the property <tt>preRouter</tt>.
     */
    public void setPreRouter(LayoutHost preRouter) {
        // A null pre-router makes visitGraph skip the routing pass.
        this.preRouter = preRouter;
    }

    /**
     * Getter of the property <tt>postRouter</tt>.
     * By default, this is an {@link EdgeDataPostRouter}.
     */
    public LayoutHost getPostRouter() {
        return postRouter;
    }
    
    /**
     * Setter of the property <tt>postRouter</tt>.
     */
    public void setPostRouter(LayoutHost postRouter) {
        // A null post-router makes visitGraph skip the port assignment pass.
        this.postRouter = postRouter;
    }

    /**
     * @deprecated for internal use only
     */    
    @Deprecated
    @Internal
    public static class ChannelRouterConfig extends OrthogonalEdgeRouter {
        public ChannelRouterConfig() {
            super();
            // Fixes the selection key so that the mode check in visitGraph looks up
            // AFFECTED_EDGES_KEY.
            setEdgeKey(AFFECTED_EDGES_KEY);
        }
        
        @Override
        public void visitGraph(GraphData graph) {
            notifyNext(graph);
            // Routes only the selected edges when a selection provider exists, and every edge
            // otherwise. Rig modification is switched off both as a parameter and through the
            // setter before the base routing runs.
            if (graph.getDataProvider(getEdgeKey()) != null) {
                setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);
            } else {
                setRouteMode(RoutingConstants.ROUTE_ALL_EDGES);
            }
            setParameter("AllowRigModification", false);
            setRigModification(false);    
            super.visitGraph(graph);
        }
        
    }
}
