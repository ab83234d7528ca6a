/*
 * Callback receiving a layout context and the route points that bound a path.
 */
package com.syvoto.layout.labeling;

interface PathVisitor {

  void visit(LabelLayoutContext context, RoutePoint start, RoutePoint end);
  
}
