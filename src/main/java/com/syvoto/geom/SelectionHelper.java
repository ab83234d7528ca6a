/*
 * Factories for EdgeMap2 lookups. There are array-backed lookups indexed by an edge's or a node's
 * index(), a constant, an adapter that reads an edge's source or target node from another lookup,
 * and a boolean negation. UndoRecorder registers lookups on a graph and later puts back the ones
 * it replaced. The array providers keep the caller's arrays by reference, so changes to an array
 * after creation show up in later lookups.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects some often used {@link EdgeMap2} implementations.
 */
public final class SelectionHelper
{
    private SelectionHelper() {
    }

    /**
     * Only the double array is set, so asInt, asBoolean or getObject on the result hit a null
     * array and throw NullPointerException. The other single-type factories behave the same way
     * for their own types.
     */
    public static final EdgeMap2 edgeDoubles( double[] data) {
        return new EdgeArrayProvider( data, null, null, null);
    }
    
    public static final EdgeMap2 edgeInts( int[] data) {
        return new EdgeArrayProvider( null, data, null, null);
    }
    
    public static final EdgeMap2 edgeBooleans( boolean[] data) {
        return new EdgeArrayProvider( null, null, data, null);
    }
    
    public static final EdgeMap2 edgeObjects( Object[] data) {
        return new EdgeArrayProvider( null, null, null, data);
    }

    public static final EdgeMap2 edgeValues( 
        double[] d, int[] i, boolean[] b, Object[] o) {
        return new EdgeArrayProvider( d, i, b, o);
    }
    
    public static final EdgeMap2 nodeDoubles( double[] data) {
        return new NodeArrayProvider( data, null, null, null);
    }
    
    public static final EdgeMap2 nodeInts( int[] data) {
        return new NodeArrayProvider( null, data, null, null);
    }
    
    public static final EdgeMap2 nodeBooleans( boolean[] data) {
        return new NodeArrayProvider( null, null, data, null);
    }
    
    public static final EdgeMap2 nodeObjects( Object[] data) {
        return new NodeArrayProvider( null, null, null, data);
    }

    public static final EdgeMap2 nodeValues( 
        double[] d, int[] i, boolean[] b, Object[] o) {
        return new NodeArrayProvider( d, i, b, o);
    }
    
    public static final EdgeMap2 constant( Object value) {
        return new ConstantProvider( value);
    }
    
    /**
     * Combines with the node lookups: sourceOf(nodeInts(a)).asInt(e) returns
     * a[e.source().index()].
     */
    public static final EdgeMap2 sourceOf( EdgeMap2 source) {
        return new EndpointAdapter( source, true);
    }
    
    public static final EdgeMap2 targetOf( EdgeMap2 source) {
        return new EndpointAdapter( source, false);
    }
    
    public static final EdgeMap2 negate( EdgeMap2 subject) {
        return new NegatedPredicate( subject);
    }    


    /**
     * Looks up values at the key's edge index. A key that is not an Edge throws
     * ClassCastException, and an index beyond the array throws ArrayIndexOutOfBoundsException.
     * Example: ints {4, 7} and an edge with index 1 give asInt 7.
     */
    static class EdgeArrayProvider implements EdgeMap2
    {
        double[] doubles;
        
        int[] ints;
        
        boolean[] booleans;
        
        Object[] objects;
        
        EdgeArrayProvider( 
            double[] _doubles, int[] _ints, boolean[] _booleans, Object[] _objects) 
        {
            this.doubles = _doubles;
            this.ints = _ints;
            this.booleans = _booleans;
            this.objects = _objects;
        }
        
        public double asDouble( Object key) {
            return this.doubles[((Edge)key).index()];
        }
        
        public int asInt( Object key) {
            return this.ints[((Edge)key).index()];
        }
        
        public boolean asBoolean( Object key) {
            return this.booleans[((Edge)key).index()];
        }

        public Object getObject( Object key) {
            return this.objects[((Edge)key).index()];
        }
    }
    
    /**
     * Ignores the key. The numeric accessors need a Number value and asBoolean needs a Boolean;
     * any other value throws ClassCastException.
     */
    static class ConstantProvider extends DataProvider
    {
        private Object value;
        
        ConstantProvider( Object value) {
            this.value = value;
        }
        
        public Object getObject( Object key) {
            return this.value;
        }
        
        public double asDouble( Object key) {
            return ((Number)this.value).doubleValue();
        }
        
        public int asInt( Object key) {
            // intValue truncates a Double, so a constant 2.7 gives 2.
            return ((Number)this.value).intValue();
        }
        
        public boolean asBoolean( Object key) {
            return ((Boolean)this.value).booleanValue();
        }
    }
    
    /**
     * Works like EdgeArrayProvider but casts keys to Node, so passing an edge here throws
     * ClassCastException.
     */
    static class NodeArrayProvider implements EdgeMap2
    {
        double[] doubles;
        
        int[] ints;
        
        boolean[] booleans;
        
        Object[] objects;
        
        NodeArrayProvider( 
            double[] _doubles, int[] _ints, boolean[] _booleans, Object[] _objects) 
        {
            this.doubles = _doubles;
            this.ints = _ints;
            this.booleans = _booleans;
            this.objects = _objects;
        }
        
        public double asDouble( Object key) {
            return this.doubles[((Node)key).index()];
        }
        
        public int asInt( Object key) {
            return this.ints[((Node)key).index()];
        }
        
        public boolean asBoolean( Object key) {
            return this.booleans[((Node)key).index()];
        }

        public Object getObject( Object key) {
            return this.objects[((Node)key).index()];
        }
    }

    /**
     * Only asBoolean is overridden here. The other accessors come from DataProvider.
     */
    static class NegatedPredicate extends DataProvider
    {
        EdgeMap2 inner;
        
        NegatedPredicate( EdgeMap2 inner) {
            this.inner = inner;
        }

        public boolean asBoolean( Object key) {
            return !this.inner.asBoolean( key);
        }
    }

    static class EndpointAdapter implements EdgeMap2
    {
        EdgeMap2 inner;
        boolean useSource;
        
        EndpointAdapter( EdgeMap2 inner, boolean useSource) {
            this.inner = inner;
            this.useSource = useSource;
        }
        
        /**
         * The edge key is replaced by its source or target node, chosen by useSource, before the
         * inner lookup. Every accessor applies the same switch.
         */
        public Object getObject( Object key) {
            return this.inner.getObject( this.useSource? 
                ((Edge)key).source() : ((Edge)key).target());
        }
        
        public boolean asBoolean( Object key) {
            return this.inner.asBoolean( this.useSource? 
                ((Edge)key).source() : ((Edge)key).target());
        }
        
        public int asInt( Object key) {
            return this.inner.asInt( this.useSource? 
                ((Edge)key).source() : ((Edge)key).target());
        }
        
        public double asDouble( Object key) {
            return this.inner.asDouble( this.useSource? 
                ((Edge)key).source() : ((Edge)key).target());
        }
    }
    
    /**
     * This utility will set data providers on a graph and restore the
     * previous ones later.
     */
    public static class UndoRecorder
    {
        /**
         * provider is whatever was registered for key before assign; null means no provider was
         * registered.
         */
        static class SavedValue
        {
            Object key;
            
            EdgeMap2 provider;
            
            SavedValue( Object key, EdgeMap2 provider) {
                this.key = key;
                this.provider = provider;
            }
        }
        
        private final NodeComparator graph;
        
        /**
         * Holds one SavedValue per assign call, in call order, until restore clears the list.
         */
        CoordinateList savedValues;
        
        /**
         * Constructs a recorder that records data provider changes on the
         * given graph.
         * @param target the graph whose data providers are changed.
         */
        public UndoRecorder( NodeComparator target) {
            this.graph = target;
            this.savedValues = new CoordinateList();
        }
        
        /**
         * Registers a data provider for the given key and records the
         * previously registered one for later undo.
         * @param node the key the data provider is registered for.
         * @param value the data provider that will be registered.
         */
        public void assign( Object node, EdgeMap2 value) {
            // The old provider is read before the new one is added, so the earlier registration is
            // what gets saved.
            savedValues.add( new SavedValue( node, graph.getDataProvider( node)));
            graph.addDataProvider( node, value);
        }
        
        /**
         * Removes the assigned data providers and registers the previous
         * ones again.
         */
        public void restore() {
            final boolean stopRequested = CoordinateList.stopRequested;
            // The cast through the raw type lets the for-each loop read the list's entries as
            // SavedValue.
            List<SavedValue> order = new ArrayList<SavedValue>();
            for( SavedValue s : (Iterable<SavedValue>) (Iterable) savedValues ){
                order.add( s);
            }
            // Newest first, so a key assigned several times ends with its original provider.
            Collections.reverse( order);
            for( SavedValue sv : order ){
                // Removing first and re-adding only a non-null earlier provider leaves a key that
                // had no provider before with none afterwards.
                graph.removeDataProvider( sv.key);
                if(stopRequested) return;
                if( sv.provider != null ) {
                    graph.addDataProvider( sv.key, sv.provider);
                }
                if(stopRequested) break;
            }
            // Clearing the list makes the recorder reusable for a new round of assign calls.
            savedValues.clear();
        }
    }
    
    

}
