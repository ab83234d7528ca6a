/*
 * A partition grid over the nodes of a GraphData: rows and columns in order, and under KEY each
 * node's cell id, a LabelLayoutSet of the rows and columns the node spans. The grid itself is
 * registered on the graph under GRID_KEY and found with getLayout.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey3;

public class GridLayout {
  /** Graph-level key of the grid. */
  public static final TypedKey3<GridLayout> GRID_KEY = new TypedKey3<>(GridLayout.class, "PartitionGridDpKey");
  /** Node key of the cell id (a LabelLayoutSet) of each node. */
  public static final TypedKey<LabelLayoutSet> KEY = new TypedKey<>(GridLayout.class, "PartitionCellIdDpKey");

  private final CoordinateList rows = new CoordinateList();
  private final CoordinateList columns = new CoordinateList();

  public GridLayout(int rowCount, int columnCount) {
    for (int i = 0; i < rowCount; i++) {
      rows.add(new Row(i));
    }
    for (int i = 0; i < columnCount; i++) {
      columns.add(new Column(i));
    }
  }

  /**
   * Returns the grid registered on the graph, or null.
   */
  public static GridLayout getLayout(GraphData graph) {
    EdgeMap2 provider = graph.getDataProvider(GRID_KEY);
    return provider == null ? null : (GridLayout) provider.getObject(graph);
  }

  /** The rows in index order. */
  public CoordinateList getRows() {
    return rows;
  }

  /** The columns in index order. */
  public CoordinateList getColumns() {
    return columns;
  }

  public Row getRow(int index) {
    return (Row) rows.get(index);
  }

  public Column getColumn(int index) {
    return (Column) columns.get(index);
  }

  /**
   * The cell id of a node placed in one cell.
   */
  public LabelLayoutSet createCellId(Row row, Column column) {
    return new LabelLayoutSet(row, column);
  }
}
