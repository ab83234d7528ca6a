/*
 * Callback declaring placeNodes over branch, small and large maps, and finish.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.GenericMap;

public interface PathVisitor {
  void placeNodes(GenericMap branch, GenericMap small, GenericMap large);

  void finish();
}
