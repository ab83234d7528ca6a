/*
 * Reorders the nodes within every layer of a layout context by a configurable comparator.
 * sortEdgeLists goes through the layers one at a time, copying each layer's nodes into a
 * CoordinateList, sorting that list and installing it as the layer's new order.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.layout.core.GraphData;

import java.util.Comparator;

/**
 * A routing callback that reorders the edge lists on the layers according to a given comparator.
 */
public class EdgeListSorter implements RouteCallback {
    
    /**
     * May be null, since the no-argument constructor leaves it unset; it is passed unchanged to
     * CoordinateList.sort.
     */
    private Comparator<Object> comparator;
    
    /**
     * Creates a new edge list sorter.
     */
    public EdgeListSorter() {
        this((Comparator<Object>) null);
    }
    
    /**
     * Creates a new edge list sorter.
     * @param comparator The comparator used for ordering the edge list on each layer.
     */
    public EdgeListSorter(final Comparator<Object> comparator) {
        setComparator(comparator);
    }

    /**
     * The comparator used for ordering the edge list on each layer.
     */
    public Comparator<Object> getComparator() {
        return comparator;
    }

    /**
     * The comparator used for ordering the edge list on each layer.
     * @param comparator The comparator used for ordering the edge list on each layer.
     */
    public void setComparator(final Comparator<Object> comparator) {
        this.comparator = comparator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void route(
        final GraphData gd, 
        final LayoutContext layoutContext, 
        final LayerContext layerContext,
        final SideCallback sideCallback) {
        final boolean TERMINATE = LayoutFlags.FLAG;
        // for all layers
        for(int i = 0; i < layoutContext.getLayerCount(); i++) {
            // sort
            final CoordinateList list =
                    new CoordinateList(layoutContext.getLayer(i).getKind().cursor());
            // The sort works on a copy of the layer's nodes, so the layer changes only when
            // setOrder installs the sorted list; nodes only change position within their own
            // layer, never between layers.
            list.sort(comparator);
            layoutContext.getLayer(i).setEdgeSet(list);
            if (TERMINATE) break;
        }
    }

}
