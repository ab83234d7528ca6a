/*
 * Groups pairs that each join a Row owner with a Column. A set is either unsealed with
 * a single pair, or sealed with every combination of the given owners and layouts, sorted.
 * getOwner and getLayout report only the first pair. Equality compares the sealed flag and the
 * ordered list of pairs.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.IntMath;

import java.util.ArrayList;
import java.util.Collection;

public class LabelLayoutSet
{

    public static final class LayoutPair implements Comparable
    {
        final Row owner;
        final Column layout;

        LayoutPair(Row owner, Column layout)
        {
            this.owner = owner;
            this.layout = layout;
        }

        public final Row getOwner()
        {
            return owner;
        }

        public final Column getLayout()
        {
            return layout;
        }

        /**
         * Orders by owner index first, then by layout index: owner 2 with layout 5 comes before
         * owner 2 with layout 7.
         */
        @Override
        public final int compareTo( Object o )
        {
            LayoutPair other = (LayoutPair)o;
            int res = IntMath.compareInts(owner.getIndex(), other.owner.getIndex());
            if(res != 0){
                return res;
            }
            return IntMath.compareInts(layout.getIndex(), other.layout.getIndex());
        }

        /**
         * Equality uses the equals of owner and layout, not the indices that compareTo reads.
         * Either field may be null.
         */
        @Override
        public boolean equals( Object o )
        {
            if ( this == o ) return true;
            if ( o == null || getClass() != o.getClass() ) return false;

            LayoutPair that = ( LayoutPair ) o;

            if ( layout != null ? !layout.equals( that.layout ) : that.layout != null ) return false;
            if ( owner != null ? !owner.equals( that.owner ) : that.owner != null ) return false;

            return true;
        }

        /**
         * Computes 31 times the owner hash plus the layout hash, using 0 for null, so equal pairs
         * hash alike.
         */
        @Override
        public int hashCode()
        {
            int result = owner != null ? owner.hashCode() : 0;
            result = 31 * result + ( layout != null ? layout.hashCode() : 0 );
            return result;
        }
    }

    /**
     * Raw list of LayoutPair, so every accessor casts its elements.
     */
    private ArrayList layouts;
    private boolean sealed;

    LabelLayoutSet(Row owner, Column layout)
    {
        layouts = new ArrayList();
        layouts.add( new LayoutPair( owner, layout ) );
        sealed = false;
    }

    /**
     * Builds the product with layouts in the outer loop and owners in the inner one: owners a, b
     * and layouts x, y give four pairs before sorting. If either collection is empty, the list
     * stays empty, and getOwner and getLayout then throw IndexOutOfBoundsException.
     */
    LabelLayoutSet(Collection<Object> owners, Collection<Object> layouts)
    {
        this.layouts = new ArrayList();
        for(Column lyt: (Collection<Column>)(Collection<?>)layouts){
            for(Row ni: (Collection<Row>)(Collection<?>)owners){
                this.layouts.add(new LayoutPair(ni, lyt));
            }
        }
        IntMath.sort(this.layouts);
        sealed = true;
    }

    public Iterable<LayoutPair> getEntries()
    {
        return layouts;
    }

    public boolean isSealed()
    {
        return sealed;
    }

    /**
     * Reads the first pair only; for a sealed set that is the first entry after sorting.
     */
    public Row getOwner()
    {
        return ((LayoutPair)layouts.get(0)).owner;
    }

    public Column getLayout()
    {
        return (((LayoutPair)layouts.get(0)).layout);
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        LabelLayoutSet that = ( LabelLayoutSet ) o;

        if ( sealed != that.sealed ) return false;
        if ( layouts != null ? !layouts.equals( that.layouts ) : that.layouts != null ) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = layouts != null ? layouts.hashCode() : 0;
        result = 31 * result + ( sealed ? 1 : 0 );
        return result;
    }
}
