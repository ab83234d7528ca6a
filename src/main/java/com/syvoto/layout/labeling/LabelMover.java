/*
 * A stage that changes an embedding before it gets its shape: given the embedding with
 * setLayerContext, run with layout, undone or released with cleanup.
 */
package com.syvoto.layout.labeling;

interface LabelMover {
  void setLayerContext(LabelLayoutGraph graph);

  void layout();

  void cleanup();

  /** Whether the node is one of the mover's own input nodes; none by default. */
  default boolean holds(com.syvoto.geom.Node node) {
    return false;
  }
}
