/*
 * Called for each item (GraphView) of a tree walked by TraversalUtils.
 */
package com.syvoto.layout.labeling;

interface RouteVisitor {
  void visit(GraphView view);
}
