/*
 * Keys of the group data the partition attaches to each routing cell.
 */
package com.syvoto.layout.portgroups;

/**
 * Keys of the group data of routing cells.
 */
public final class NodeDataKeys {

  private NodeDataKeys() {
  }

  /** Graph nodes whose box reaches into the cell (List). */
  public static final Object GROUP_NODES = "NodeDataKeys.GROUP_NODES";
  /** Graph nodes whose box holds the whole cell (List). */
  public static final Object GROUP_PARENTS = "NodeDataKeys.GROUP_PARENTS";
}
