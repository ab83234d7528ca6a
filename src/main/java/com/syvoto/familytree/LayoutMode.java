/*
 * Whether SimplexLayouter orders each layer from scratch or keeps the left-to-right order the nodes
 * already have (INCREMENTAL).
 */
package com.syvoto.familytree;

public enum LayoutMode {
  FROM_SCRATCH,
  INCREMENTAL
}
