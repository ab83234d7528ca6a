/*
 * Callback receiving a layout context and the route points that bound a path.
 */
package com.syvoto.layout.labeling;

interface PathVisitor {

  void process(LabelLayoutContext context, LabelEnvironment start, LabelEnvironment end);
  
}
