/*
 * A pair of path ends of an edge between two search nodes: its id, its source node and the
 * index there, and whether it is frozen.
 */
package com.syvoto.layout.labeling;

abstract class EdgePairBase {
  abstract String getId();

  abstract SearchNode getSource();

  abstract int getSourceIndex();

  abstract boolean isFrozen();
}
