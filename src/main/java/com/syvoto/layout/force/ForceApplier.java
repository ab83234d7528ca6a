/*
 * A strategy for computing one node's force in a layout context; implementations write the outcome
 * into the supplied ForceResult rather than returning it.
 */
package com.syvoto.layout.force;

interface ForceApplier {
  /**
   * Apply a force to the given node in the given context and store it
   * in the given force result.
   *
   * @param node the node that shall be updated
   * @param ctx the current layout context
   * @param result the force result, which is updated.
   */
  void apply(LayoutData.NodeState node, LayoutContext ctx, ForceResult result);
}
