/*
 * Keys of the data the partition attaches to each routing cell: the graph nodes near it (within
 * the margin), the nodes inside it, the blocking nodes and label owners, the label costs, the
 * obstacle ports with their penalties, and the cell's column and row in the grid.
 */
package com.syvoto.layout.portgroups;

/**
 * Keys of routing cell data.
 */
public final class PenaltyKeys {

  private PenaltyKeys() {
  }

  /** Graph nodes whose box grown by the margin reaches into the cell (List). */
  public static final Object PATH_KEY = "PenaltyKeys.PATH_KEY";
  /** Graph nodes whose box reaches into the cell (List). */
  public static final Object TARGET_KEY = "PenaltyKeys.TARGET_KEY";
  /** Owners of label boxes in the cell that are not in it themselves (List). */
  public static final Object BLOCKING_NODES = "PenaltyKeys.BLOCKING_NODES";
  /** Graph nodes whose box reaches into the cell, as seen by the edge checks (List). */
  public static final Object BLOCKING_EDGES = "PenaltyKeys.BLOCKING_EDGES";
  /** Costs of node labels in the cell (List of Double). */
  public static final Object LABEL_KEY = "PenaltyKeys.LABEL_KEY";
  /** Obstacle ports in the cell (List). */
  public static final Object obstaclePorts = "PenaltyKeys.obstaclePorts";
  /** Penalties of the obstacle ports, index-aligned (List of Double). */
  public static final Object obstaclePenalties = "PenaltyKeys.obstaclePenalties";
  /** Column of the cell in the grid (Integer). */
  public static final Object GRID_X = "PenaltyKeys.GRID_X";
  /** Row of the cell in the grid (Integer). */
  public static final Object GRID_Y = "PenaltyKeys.GRID_Y";
}
