/*
 * A stage that changes an embedding before it gets its shape: given the embedding with
 * setLayerContext, run with layout, undone or released with cleanup.
 */
package com.syvoto.layout.labeling;

interface LabelMover {
  void setLayerContext(LabelLayoutGraph graph);

  void layout();

  void cleanup();
}
