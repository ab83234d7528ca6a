/*
 * Turns graph change events into work for a Layouter, deferred as Runnables passed to the
 * LayoutModel's enqueue. Creation and reinsertion events queue a task that attaches the element.
 * Post-removal events queue a restore task. That task looks the element up in the Layouter and, if
 * a counterpart exists (and, for edges, is valid), detaches it and resets the push weights of
 * nodes next to the removed element. The nested tasks keep the handler as owner to reach its
 * private graph field when they run.
 */
package com.syvoto.layout.force;

import com.syvoto.annotations.ArgumentExceptions;
import com.syvoto.geom.Edge;
import com.syvoto.geom.SelectionEvent;
import com.syvoto.geom.GraphEventType;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.SelectionListener;
import com.syvoto.layout.core.Layouter;

class LayoutEventHandler implements SelectionListener
{
    /**
     * layouter queues the tasks and holds the layout nodes and per-node weights; graph is where
     * nodes and edges are attached and detached.
     */
    private LayoutModel layouter;
    private Layouter graph;

    public LayoutEventHandler( LayoutModel layouter, Layouter graph )
    {
        // Both collaborators are checked up front, so event handling never meets a null one.
        if( layouter == null )
        {
            throw ArgumentExceptions.parameterError( "layouter", "layouter must not be null" );
        }
        if( graph == null )
        {
            throw ArgumentExceptions.parameterError( "graph", "graph must not be null" );
        }
        this.layouter = layouter;
        this.graph = graph;
    }

    /**
     * Type values are compared after casting to byte. The checks are independent ifs, so each
     * matching handler runs. Reinsertion events are treated as creations; onNodeReinsertion and
     * onEdgeReinsertion are reached only from the restore tasks.
     */
    @Override
    public void onSelectionChanged( SelectionEvent event )
    {
        if( (byte)event.getType().getValue() == (byte)GraphEventType.NODE_CREATION.getValue()
                || (byte)event.getType().getValue() == (byte)GraphEventType.NODE_REINSERTION.getValue() )
        {
            onNodeCreation( (Node)event.getData() );
        }
        if( (byte)event.getType().getValue() == (byte)GraphEventType.EDGE_CREATION.getValue()
                || (byte)event.getType().getValue() == (byte)GraphEventType.EDGE_REINSERTION.getValue() )
        {
            onEdgeCreation( (Edge)event.getData() );
        }
        if( (byte)event.getType().getValue() == (byte)GraphEventType.POST_NODE_REMOVAL.getValue() )
        {
            onPostNodeRemoval( (Node)event.getData() );
        }
        if( (byte)event.getType().getValue() == (byte)GraphEventType.POST_EDGE_REMOVAL.getValue() )
        {
            onPostEdgeRemoval( (Edge)event.getData() );
        }
    }

    /**
     * Only queues the work; the lookup and detach happen when the task runs.
     */
    protected void onPostEdgeRemoval( final Edge edge )
    {
        final Runnable run = new EdgeRestoreTask( this, edge );
        layouter.enqueue( run );
    }

    /**
     * newEdge is the counterpart found by EdgeRestoreTask; after detaching it, the neighbours of
     * both endpoints of the removed edge get new weights.
     */
    protected void onEdgeReinsertion( final Edge newEdge, final Edge oldEdge )
    {
        graph.detachEdge( newEdge );

        updateAdjacentWeights( oldEdge.source() );
        updateAdjacentWeights( oldEdge.target() );
    }

    protected void onPostNodeRemoval( final Node node )
    {
        final Runnable run = new NodeRestoreTask( this, node );
        layouter.enqueue( run );
    }

    /**
     * newNode is the counterpart found by NodeRestoreTask; after detaching it, the removed node's
     * neighbours get new weights.
     */
    protected void onNodeReinsertion( final Node newNode, final Node oldNode )
    {
        graph.detachNode( newNode );

        updateAdjacentWeights( oldNode );
    }

    protected void onEdgeCreation( final Edge edge )
    {
        final Runnable run = new EdgeCreationTask( this, edge );
        layouter.enqueue( run );
    }

    protected void onNodeCreation( final Node node )
    {
        final Runnable run = new NodeCreationTask( this, node );
        layouter.enqueue( run );
    }

    /**
     * Each neighbour gets its layout node's total weight plus 0.5, capped at 1, and 0.5 if it has
     * no layout node: a total of 0.3 gives 0.8, and 0.7 gives 1.0.
     */
    protected void updateAdjacentWeights( final Node node )
    {
        final int flag = Constants.FLAG;
        final NodeCursor nc = node.neighbors();
        for( ; nc.ok(); nc.next() )
        {
            final Node neighbour = nc.node();
            double weight = 0d;
            final ForceNode tmp = layouter.getLayoutNode( neighbour );
            if( tmp != null )
            {
                weight = tmp.getWeight();
            }
            final double delta = 0.5d;
            final double pushWeight = Math.min( 1.0d, weight + delta );

            layouter.getWeights().setDouble( neighbour, pushWeight );
            // With Constants.FLAG nonzero only the first neighbour is updated.
            if( flag != 0 )
            {
                break;
            }
        }
    }

    /**
     * Does nothing if the Layouter has no node matching the removed one.
     */
    private static final class NodeRestoreTask implements Runnable
    {
        private final Node node;
        private final LayoutEventHandler owner;

        public NodeRestoreTask( LayoutEventHandler owner, final Node node )
        {
            this.owner = owner;
            this.node = node;
        }

        @Override
        public final void run()
        {
            final Node tmp = owner.graph.findNode( (Object)node );
            if( tmp == null )
            {
                return;
            }
            owner.onNodeReinsertion( tmp, node );
        }

    }

    /**
     * Skips the detach when no counterpart is found or the Layouter reports it as not valid.
     */
    private static final class EdgeRestoreTask implements Runnable
    {
        private final Edge edge;
        private final LayoutEventHandler owner;

        public EdgeRestoreTask( LayoutEventHandler owner, final Edge edge )
        {
            this.owner = owner;
            this.edge = edge;
        }

        @Override
        public final void run()
        {
            final Edge tmp = owner.graph.findEdge( (Object)edge );
            if( tmp == null )
            {
                return;
            }
            if( !owner.graph.isValidEdge( tmp ) )
            {
                return;
            }
            owner.onEdgeReinsertion( tmp, edge );
        }
    }

    /**
     * Attaches the created node to the Layouter when the queued task runs.
     */
    private static final class NodeCreationTask implements Runnable
    {
        private final Node node;
        private final LayoutEventHandler owner;

        public NodeCreationTask( LayoutEventHandler owner, final Node node )
        {
            this.owner = owner;
            this.node = node;
        }

        @Override
        public final void run()
        {
            owner.graph.attachNode( (Object)node );
        }
    }

    /**
     * Attaches the created edge to the Layouter when the queued task runs.
     */
    private static final class EdgeCreationTask implements Runnable
    {
        private final Edge edge;
        private final LayoutEventHandler owner;

        public EdgeCreationTask( LayoutEventHandler owner, final Edge edge )
        {
            this.owner = owner;
            this.edge = edge;
        }

        @Override
        public final void run()
        {
            owner.graph.attachEdge( (Object)edge );
        }
    }
}
