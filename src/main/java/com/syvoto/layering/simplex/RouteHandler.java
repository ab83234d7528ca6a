/*
 * Contract for a handler driven by a NodeComparator: it checks and rebuilds node order, supplies a
 * comparator over coordinate lists, is told when a layer is entered and left, lays out a layer,
 * and can be reset.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.CoordinateList;

import java.util.Comparator;

interface RouteHandler {

    boolean isOrdered(NodeComparator comparator, Node node, Node pred);

    void reorder(NodeComparator comparator, int[] src, int[] dest);

    Comparator<Object> createComparator(NodeComparator nodeComparator, CoordinateList[] coords, int[] sibling);

    void enterLayer(NodeComparator nodeComparator, LayerContext layer, boolean upper);

    void exitLayer(NodeComparator nodeComparator, LayerContext layer, boolean upper);

    void layout(NodeComparator nodeComparator, LayoutContext layout, LayerContext layer);

    void reset();
}
