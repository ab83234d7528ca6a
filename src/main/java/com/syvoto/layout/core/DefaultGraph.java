/*
 * Graph model that keeps label data in side tables instead of in the items. Label models are
 * created on first read for each node or edge and then kept. Label arrays are stored per owner,
 * and reverse maps from label to owner are updated whenever labels are set, so finding an owner
 * takes a single hash lookup. Label edits through the cache go through an inner registrar that
 * writes the same tables.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the <code>GraphData</code> layout graph that keeps
 * label models, labels and label owners in maps.
 */
public class DefaultGraph extends com.syvoto.layout.core.GraphData
{
    /**
     * node label models by node
     */
    private DataMap nodeLabelModels;
    /**
     * edge label models by edge
     */
    private EdgeMap edgeLabelModels;

    /**
     * Forward tables that map an owner to its label array.
     */
    protected DataMap nodeLabelsByOwner;
    protected EdgeMap edgeLabelsByOwner;
    /**
     * Reverse tables from label to owner. They are set at declaration so every constructor has
     * them, and setNodeLabels, setEdgeLabels and the registrar fill them.
     */
    protected Map nodeOwners = new HashMap();
    protected Map edgeOwners = new HashMap();

    public DefaultGraph()
    {
        this.nodeLabelModels = createNodeMap();
        this.nodeLabelsByOwner = createNodeMap();
        this.edgeLabelModels = createEdgeMap();
        this.edgeLabelsByOwner = createEdgeMap();

    }

    /**
     * Builds through the superclass from the source graph's own coordinates. This class's label
     * tables are created fresh.
     */
    public DefaultGraph( GraphData graph ){
        this(graph, graph.nodes());
    }

    public DefaultGraph( GraphData graph, CoordinateIterator coords)
    {
        super(graph, coords);
        this.nodeLabelModels = createNodeMap();
        this.edgeLabelModels = createEdgeMap();

        this.nodeLabelsByOwner = createNodeMap();
        this.edgeLabelsByOwner = createEdgeMap();
    }

    /**
     * Delegates to the public copy constructor. The cast is needed, or the call would resolve to
     * this same constructor.
     */
    DefaultGraph(DefaultGraph graph, CoordinateIterator coords)
    {
        this((GraphData)graph, coords);
    }

    /**
     * Never returns null: a missing model is made by createNodeLabelModel and stored, so later
     * calls get the same object.
     */
    @Override
    public BoundingBox getLayout( Node labeledItem )
    {
        BoundingBox nodeLabelModel = ( BoundingBox ) this.nodeLabelModels.getObject( labeledItem );
        if ( nodeLabelModel == null )
        {
            nodeLabelModel = createNodeLabelModel();
            nodeLabelModels.set( labeledItem, nodeLabelModel );
        }
        return nodeLabelModel;
    }

    /**
     * Replaces whatever model getLayout would create, or has already created, for the node.
     */
    public void setNodeLabelModel( Node node, BoundingBox model )
    {
        nodeLabelModels.set( node, model );
    }

    public void setEdgeLabelModel( Edge edge, BendList model )
    {
        edgeLabelModels.set( edge, model );
    }

    /**
     * Same lazy pattern as getLayout, with the model made by createEdgeLabelModel.
     */
    @Override
    public BendList getBends( Edge e )
    {
        BendList edgeLabelModel = ( BendList ) this.edgeLabelModels.getObject( e );
        if ( edgeLabelModel == null )
        {
            edgeLabelModel = createEdgeLabelModel();
            edgeLabelModels.set( e, edgeLabelModel );
        }
        return edgeLabelModel;
    }

    /**
     * Returns the node's label array. On the first request it stores an empty array, so the table
     * has an entry for the node afterwards.
     */
    @Override
    public Anchorable[] getEdgesOf( Node node )
    {
        Anchorable[] result = (Anchorable[])nodeLabelsByOwner.getObject(node);
        if(result == null){
            result = new Anchorable[0];
            nodeLabelsByOwner.set(node, result);
        }
        return result;
    }


    /**
     * Replaces all current labels of the node with this single label.
     */
    public void addNodeLabel( Node node, Anchorable label)
    {
        setNodeLabels( node, new Anchorable[]{label});
    }


    /**
     * Removes the reverse entries of the previous labels before storing the new array, so a
     * dropped label no longer reports this node as its owner. A label set on two nodes keeps only
     * the latest owner. labels must not be null.
     */
    public void setNodeLabels( Node node, Anchorable[] labels)
    {
        Object oldLabels = nodeLabelsByOwner.getObject(node);
        // The instanceof test also skips a node that has no entry.
        if(oldLabels instanceof Anchorable[]){
            Anchorable[] old = (Anchorable[])oldLabels;
            for ( int i = 0; i < old.length; i++ ) {
                Anchorable node_label = old[i];
                nodeOwners.remove(node_label);
            }
        }
        nodeLabelsByOwner.set(node, labels);
        for ( int i = 0; i < labels.length; i++ ) {
            Anchorable label = labels[i];
            nodeOwners.put(label, node);
        }
    }

    /**
     * Same bookkeeping as setNodeLabels, using the edge tables and edgeOwners.
     */
    public void setEdgeLabels( Edge edge, EdgeLabel[] labels)
    {
        Object oldLabels = edgeLabelsByOwner.getObject(edge);
        if(oldLabels instanceof EdgeLabel[]){
            EdgeLabel[] old = (EdgeLabel[])oldLabels;
            for ( int i = 0; i < old.length; i++ ) {
                EdgeLabel edgeLabel = old[i];
                edgeOwners.remove(edgeLabel);
            }
        }
        edgeLabelsByOwner.set(edge, labels);
        for ( int i = 0; i < labels.length; i++ ) {
            EdgeLabel label = labels[i];
            edgeOwners.put(label, edge);
        }
    }

    /**
     * Edge counterpart of getEdgesOf: an edge without labels gets an empty array, which is stored
     * and returned.
     */
    @Override
    public EdgeLabel[] getNodesOf( Edge edge )
    {
        EdgeLabel[] result = (EdgeLabel[])edgeLabelsByOwner.getObject(edge);
        if(result == null){
            result = new EdgeLabel[0];
            edgeLabelsByOwner.set(edge, result);
        }
        return result;
    }

    /**
     * Returns the owning node, or null for a label never registered.
     */
    @Override
    public Node getSourceNode(Anchorable label){
        return (Node)nodeOwners.get(label);
    }

    @Override
    public Edge getEdgeFor( EdgeLabel label)
    {
        return (Edge)edgeOwners.get(label);
    }

    /**
     * Factory hooks for the models created on first read; subclasses can return other
     * implementations.
     */
    protected BendList createEdgeLabelModel()
    {
        return new PointPath();
    }

    protected BoundingBox createNodeLabelModel()
    {
        return new DefaultBoundingBox();
    }

    /**
     * Each call returns a new registrar bound to this graph.
     */
    @Override
    protected LabelLayoutHandler createCache()
    {
        return new LabelRegistrar(this);
    }


    /**
     * Implements the label-editing hooks of ItemCollectionHelper directly on the tables of the
     * owning DefaultGraph, casting the model to reach its fields.
     */
    private static class LabelRegistrar extends ItemCollectionHelper
    {
        private final DefaultGraph graph;

        @Override
        public GraphData getModel()
        {
            return graph;
        }

        /**
         * Rejects a label that any node already owns. Otherwise it builds an array one longer than
         * before, so two existing labels give three, with the new label last.
         */
        @Override
        public void addNodeLabel( Node n, Anchorable model )
        {
            GraphData graph = getModel();
            if( hasNodeLabel( graph, model))
                throw new IllegalArgumentException("NodeLabelLayout already added!");

            Anchorable[] old = getEdgesForNode( graph, n);
            // A node with no entry counts as having no labels.
            if(old == null) old = new Anchorable[0];

            Anchorable[] result = new Anchorable[old.length + 1];
            setEdgesOf( graph, n, result );
            System.arraycopy(old, 0, result, 0, old.length);
            result[old.length] = model;
            putNodeOwner( graph, n, model);
        }

        @Override
        public void removeEdgeLabel( Edge edge, EdgeLabel model )
        {
            GraphData graph = getModel();
            if( hasEdgeLabel( graph, model))
                throw new IllegalArgumentException("EdgeLabelLayout already added!");

            EdgeLabel[] old = getNodesForEdge( graph, edge);
            if(old == null) old = new EdgeLabel[0];

            EdgeLabel[] result = new EdgeLabel[old.length + 1];
            setNodesOf( graph, edge, result );
            System.arraycopy(old, 0, result, 0, old.length);
            result[old.length] = model;
            putEdgeOwner( graph, edge, model);
        }

        private void putNodeOwner( GraphData model, Node node, Anchorable label ) {
            ((DefaultGraph)model).nodeOwners.put( label, node );
        }

        private boolean hasNodeLabel( GraphData model, Anchorable label ) {
            return ((DefaultGraph)model).nodeOwners.containsKey( label );
        }

        private void putEdgeOwner( GraphData model, Edge edge, EdgeLabel label ) {
            ((DefaultGraph)model).edgeOwners.put( label, edge );
        }

        private boolean hasEdgeLabel( GraphData model, EdgeLabel label ) {
            return ((DefaultGraph)model).edgeOwners.containsKey( label );
        }

        @Override
        void setEdgesOf( GraphData model, Node n, Anchorable[] result )
        {
            ((DefaultGraph)model).nodeLabelsByOwner.set(n, result);
        }

        @Override
        Anchorable[] getEdgesForNode( GraphData model, Node n )
        {
            return (Anchorable[])((DefaultGraph)model).nodeLabelsByOwner.getObject(n);
        }

        /**
         * Only forgets the label's owner; the node's label array stays unchanged.
         */
        @Override
        void setSourceOfEdge( GraphData model, Anchorable item )
        {
            ((DefaultGraph)model).nodeOwners.remove( item );
        }

        @Override
        void setNodesOf( GraphData model, Edge e, EdgeLabel[] result )
        {
            ((DefaultGraph)model).edgeLabelsByOwner.set(e, result);
        }

        @Override
        EdgeLabel[] getNodesForEdge( GraphData model, Edge e )
        {
            return (EdgeLabel[])((DefaultGraph)model).edgeLabelsByOwner.getObject(e);
        }

        /**
         * Only forgets the edge label's owner; the edge's label array stays unchanged.
         */
        @Override
        void attachEdgeLabel( GraphData model, EdgeLabel label )
        {
            ((DefaultGraph)model).edgeOwners.remove( label );
        }

        LabelRegistrar(DefaultGraph graph){
            this.graph = graph;
        }
    }
}
