/*
 * Declares a single callback that receives the GraphData to process.
 */
package com.syvoto.layout.core;

public interface LayoutHost {
    void visitGraph(GraphData layout);
}
