/*
 * Declares a single callback that receives a GraphList.
 */
package com.syvoto.graph.mapping;

public interface GraphVisitor
{
  void visit(GraphList graphs);
}
