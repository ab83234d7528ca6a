/*
 * The grid settings a layout left on a graph: whether fixed nodes took part and the row and
 * column tracks it used.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;

import java.util.Map;
import java.util.WeakHashMap;

final class GraphSettings {
    private static final Map<GraphData, GraphSettings> SETTINGS = new WeakHashMap<>();

    private final boolean fixedNodes;
    private final Object rows;
    private final Object columns;

    private GraphSettings(boolean fixedNodes, Object rows, Object columns) {
        this.fixedNodes = fixedNodes;
        this.rows = rows;
        this.columns = columns;
    }

    /** Records the settings for the graph; with neither rows nor columns only the flag is kept. */
    static synchronized void settingsUpdate(GraphData graph, boolean fixedNodes, Object rows, Object columns) {
        SETTINGS.put(graph, new GraphSettings(fixedNodes, rows, columns));
    }

    static synchronized GraphSettings of(GraphData graph) {
        return SETTINGS.get(graph);
    }

    boolean hasFixedNodes() {
        return fixedNodes;
    }

    Object getRows() {
        return rows;
    }

    Object getColumns() {
        return columns;
    }
}
