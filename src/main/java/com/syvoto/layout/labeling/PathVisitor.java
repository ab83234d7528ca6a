/*
 * Callback receiving a layout context and the route points that bound a path.
 */
package com.syvoto.layout.labeling;

interface PathVisitor<T> {

  void process(LabelLayoutContext context, T start, T end);
  
}
