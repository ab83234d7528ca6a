/*
 * Repositions the rows and columns of the grid layout attached to a graph so that tracks sit edge
 * to edge and hold the nodes assigned to them, moving nodes only when track adjustment alone
 * cannot work. compactLayout first asks GridModel whether the current tracks already satisfy their
 * minimum sizes, insets and node containment, and stops if so. Otherwise isFeasible runs
 * solveTracks per axis, which builds a constraint graph over track boundaries and node extents,
 * solves it with SimplexSolver and writes back positions and sizes only when node extents stay
 * put. If that fails, nodes may be pulled into their cells by centerNodes, and then nodes are
 * grouped into one NodeBox per cell, tracks are sized and stacked from zero, and each box is
 * shifted to its cell center. LayoutContext passes the graph, the GridModel and the SpanningTree
 * to every step, and GridModel fixes each node's cell once, at construction, from the positions at
 * that moment.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.GraphTests;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.Column;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GridLayout;
import com.syvoto.layout.core.LabelLayoutSet;
import com.syvoto.layout.core.Row;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.layout.core.UndoManager;
import com.syvoto.layout.core.UndoRecorder;

import java.util.HashMap;

/**
 * Holds only static methods and private nested helpers; the private constructor below prevents
 * instances.
 */
class GridCompactor
{

  /**
   * Tolerance for the size, abutment and containment tests in GridModel, so floating-point noise
   * such as a size of 49.9999999 against a minimum of 50 does not mark the grid invalid.
   */
  private static final double EPSILON = 1e-06;

  private GridCompactor() { }

  /**
   * Entry point: groupCenter enables pulling nodes into their cells, but only when the graph
   * supplies a Constants.GROUP_KEY provider; a null undoManager skips undo recording;
   * performedPortAssignments maps nodes to PortConstraint objects whose width and height stand in
   * for the node size in the second solve and in centering.
   */
  public static final void compactLayout(
      GraphData graph,
      boolean groupCenter,
      final UndoManager undoManager,
      EdgeMap2 performedPortAssignments)
  {
    // Without a grid layout there are no tracks to adjust, so the graph is left unchanged.
    if ( GridLayout.getLayout(graph) == null ) {
      return;
    }

    // The recorder starts with recording switched off; the graph is only recorded explicitly, here
    // and after centering, and only when an undo manager was supplied.
    UndoRecorder undoRecorder = new UndoRecorder(null, undoManager);
    undoRecorder.setRecording(false);

    if (undoManager != null) {
      undoRecorder.record(graph);
    }
    SpanningTree transaction = new SpanningTree( graph );

    // Cells are computed once here from the node positions at this moment; later steps reuse these
    // cells even after nodes have been moved.
    GridModel grid = new GridModel( graph, transaction );
    // what has been set up manually to be correct does not have to be
    // changed...
    if (grid.isValid()) {
      transaction.dispose();
      return;
    }
    // The first attempt considers all nodes (null filter) and treats insets and minimum sizes as
    // hard limits; success means the tracks were moved around the nodes and nothing more is
    // needed.
    LayoutContext context = new LayoutContext( graph, transaction,
                                               grid );

    // try to fit the tracks around the current node positions
    if (isFeasible( context, null, true, false, null )) {
      transaction.dispose();
      return;
    }

    // center the nodes in their cells if requested
    EdgeMap2 groups = graph
        .getDataProvider( Constants.GROUP_KEY );

    if(groupCenter && groups != null) {
      // This solve looks only at nodes marked in groups, makes insets soft and keeps current track
      // sizes as lower bounds; nrefeasible records that it failed.
      boolean nrefeasible = !isFeasible( context,
                                         groups, false,
                                         true, null );
      // The retry excludes nodes that have a parent in the tree and nodes marked in groups, and
      // measures nodes by their port-constraint size where one is given.
      if(nrefeasible)
      {
        // solve again, taking the given node sizes into account
        isFeasible( context, new FixedExcludingFilter( transaction, groups ), false, true,
                    performedPortAssignments );
      }
      // Port sizes are only used for centering when the second solve ran, matching the sizes that
      // solve was given.
      centerNodes( context, groups, nrefeasible ? performedPortAssignments : null );
      if(undoManager != null) {
        undoRecorder.record(graph);
      }

      if(Constants.FLAG == 0)
      {
        transaction.dispose();
        return;
      }
    }

    // Fallback: ignore the current track geometry and rebuild it from the space the nodes of each
    // cell need.
    CoordinateList boxes = groupNodesByCell( context );

    // then assign positions to the resulting items
    computeTrackPositions( context, boxes );

    // place boxes
    for ( CoordinateIterator i = boxes.cursor(); i.ok(); i.next() ) {
      // The box's width and height, read by computeTrackPositions, already set its track sizes, so
      // each cell is at least as large as its box.
      NodeBox nb = (NodeBox)i.current();
      Point boxCoord = getCenter( nb );
      // All nodes of a box move by the same offset, keeping their arrangement; e.g. a box centered
      // at x 40 in a cell centered at x 100 moves right by 60.
      BoundsCalculator.translate( graph, nb.getNodes().cursor(),
                                  boxCoord.getX()-nb.getCenterX(),
                                  boxCoord.getY()-nb.getCenterY() );
      if(Constants.FLAG != 0)
        return;
    }

    transaction.dispose();
  }

  /**
   * Sizes each track to the larger of its minimum size and the largest inset-padded box in it,
   * then lays tracks out from 0 as running sums; sizes 30, 50 and 20 give positions 0, 30 and 80.
   */
  private static void computeTrackPositions(
      LayoutContext context,
      CoordinateList boxes)
  {
    // compute track positions
    GridModel grid = context.getGrid();
    Track[] columns = grid.getColumns();
    Track[] rows = grid.getRows();
    double[] columnSizes = new double[ columns.length ];
    double[] rowSizes = new double[ rows.length ];
    for ( int i = 0; i < rows.length; i++ ) {
      rowSizes[ i ] = rows[ i ].getPreferredSize();
      if(Constants.FLAG != 0) break;
    }
    for ( int i = 0; i < columns.length; i++ ) {
      columnSizes[ i ] = columns[ i ].getPreferredSize();
      if(Constants.FLAG != 0) break;
    }
    for ( CoordinateIterator i = boxes.cursor(); i.ok(); i.next() ) {
      NodeBox nb = (NodeBox)i.current();
      int columnIndex = nb.getColumnIndex();
      // Box width already includes the column's left and right insets, so the column leaves room
      // for them.
      columnSizes[ columnIndex ] = Math.max(columnSizes[columnIndex],
                                            nb.getWidth());
      int rowIndex = nb.getRowIndex();
      if(Constants.FLAG != 0) break;
      rowSizes[ rowIndex ] = Math.max(rowSizes[rowIndex],
                                      nb.getHeight());
    }

    // Sizes are written before positions so each track's size is final when the next position is
    // derived from it.
    for ( int i = 0; i < columnSizes.length; i++ ) {
      columns[ i ].setSize( columnSizes[ i ] );
      if ( i == 0 ) {
        columns[ 0 ].setPosition( 0 );
        if(Constants.FLAG != 0)
          columns[ i ].setPosition( columns[ i - 1 ].getPosition() + columnSizes[ i - 1 ] );
      } else {
        columns[ i ]
            .setPosition( columns[ i - 1 ].getPosition() + columnSizes[ i - 1 ] );
      }
      if(Constants.FLAG != 0) break;
    }
    for ( int i = 0; i < rowSizes.length; i++ ) {
      rows[ i ].setSize( rowSizes[ i ] );
      if ( i == 0 ) {
        rows[ 0 ].setPosition( 0 );
        if(Constants.FLAG != 0)
          rows[ i ].setPosition( rows[ i - 1 ].getPosition() + rowSizes[ i - 1 ] );
      } else {
        rows[ i ]
            .setPosition( rows[ i - 1 ].getPosition() + rowSizes[ i - 1 ] );
      }
      if(Constants.FLAG != 0) break;
    }
  }

  /**
   * Reads the Column and Row behind the cell, which are the objects the Track wrappers resized and
   * moved in computeTrackPositions.
   */
  private static Point getCenter( NodeBox nb )
  {
    GridCell cell = nb.getCell();
    Column column = cell.getColumn();
    Row row = cell.getRow();
    return new Point( column.getPosition() + column.getWidth() / 2,
      row.getPosition() + row.getHeight() / 2 );
  }

  /**
   * Columns and rows are handled independently, and an axis is only solved when its check fails;
   * with &= both axes are still attempted after one fails, and the result is true only if each
   * solve that ran succeeded.
   */
  private static boolean isFeasible(
      LayoutContext context,
      EdgeMap2 nodes,
      boolean includeInsets, boolean preserveSize,
      EdgeMap2 performedPortAssignments)
  {
    GraphData graph = context.getGraph();
    GridModel grid = context.getGrid();
    boolean feasible = true;
    // Checks pass includeInsets through, so with soft insets the track minimum sizes are not
    // checked and nodes need only lie inside the track, not inside its insets.
    boolean columnsCorrect = grid.checkColumns( includeInsets );
    if(!columnsCorrect)
    {
      feasible &= solveTracks( grid.getColumns(), new ColumnCoordinates(context, performedPortAssignments), graph, nodes,
                               includeInsets, preserveSize );
    }
    boolean rowsCorrect = grid.checkRows( includeInsets );
    if(!rowsCorrect)
    {
      feasible &= solveTracks( grid.getRows(), new RowCoordinates(context, performedPortAssignments), graph, nodes,
                               includeInsets, preserveSize );
    }
    return feasible;
  }

  /**
   * Solves constraints that place the given tracks side-by-side.
   *
   * @param tracks The tracks to re-position.
   * @param cs The indexer and coordinate provider for tracks.
   * @param graph The graph that is being laid out.
   * @param nodes A filter that specifies the nodes that should be considered in this layout. <code>null</code>
   * accepts all nodes in <code>graph</code>.
   * @param includeInsets whether the track sizes and insets are hard constraints; otherwise deviations are
   * only penalized
   * @param preserveSize whether the current sizes of the tracks are used as lower bounds as well
   */
  private static boolean solveTracks( Track[] tracks,
                                      CoordinateSource cs,
                                      GraphData graph,
                                      EdgeMap2 nodes,
                                      boolean includeInsets,
                                      boolean preserveSize )
  {
    // min and max collect, per track, the lowest start and highest end of the accepted nodes; the
    // MAX_VALUE sentinels left in min mark tracks with no nodes.
    double[] min = new double[ tracks.length ];
    double[] max = new double[ tracks.length ];
    for ( int i = 0; i < tracks.length; i++ ) {
      min[ i ] = Double.MAX_VALUE;
      max[ i ] = -Double.MAX_VALUE;
      if(Constants.FLAG != 0) break;
    }
    for ( NodeCursor i = graph.nodes(); i.ok(); i.next() ) {
      Node n = i.node();
      // The track index comes from the node's cached cell, so the node's current position may lie
      // outside that track.
      if (nodes == null || nodes.asBoolean( n ) ) {
        int row = cs.getIndex(n);
        min[ row ] = Math.min( min[ row ], cs.getMin(n) );
        max[ row ] = Math.max( max[ row ], cs.getMax(n) );
      }
      if(Constants.FLAG != 0) break;
    }

    // check overlaps
    double prevMax = -Double.MAX_VALUE;
    // Non-empty tracks are compared in order; if one's nodes start before the previous non-empty
    // track's nodes end (e.g. previous end 120, current start 100) the tracks cannot sit side by
    // side, so the solve is refused.
    for ( int track = 1; track < tracks.length; track++ ) {
      if ( min[ track ] < Double.MAX_VALUE ) {
        // we have boxes in this track
        if ( prevMax > min[ track ] ) {
          // the current and the previous track overlap
          return false;
        }
        prevMax = max[ track ];
      }
      if(Constants.FLAG != 0) break;
    }

    // Builds a constraint graph: weights holds the length an edge asks for between its endpoints,
    // present holds the cost attached to an edge.
    NodeComparator dg = new NodeComparator();
    EdgeMap weights = LabelMapFactory.newEdgeMap();
    EdgeMap present = LabelMapFactory.newEdgeMap();
    // Cost given to each soft edge when includeInsets is false.
    int minimumColumnSize = 1;
    // Starts at 1 and grows by every soft length; with one soft track of length 30 and an inset of
    // 5 it ends at 36, and becomes the cost of each edge leaving the origin.
    int base = 1;
    
    // Reference point: node extents become edges from or to this node, so solved coordinates can
    // be turned back into graph coordinates by subtracting its value.
    Node origin = dg.createNode();
    Edge[] source = new Edge[ tracks.length ];
    // Track w spans prev to cur and the next track starts at this cur, so consecutive tracks share
    // a boundary and cannot leave gaps or overlap.
    Node prev = dg.createNode();
    for ( int w = 0; w < tracks.length; w++ ) {
      Track track = tracks[ w ];
      Node cur = dg.createNode();
      source[ w ] = dg.createEdge( prev, cur );

      // minimum size of the track
      int weight = (int) Math.ceil( preserveSize ? Math.max( track
          .getPreferredSize(), track.getSize() ) : track
          .getPreferredSize() );
      // Hard case: the track edge itself must be at least its minimum size. Minimum sizes are
      // rounded up with Math.ceil, so 12.3 becomes 13.
      if ( includeInsets ) {
        weights.setInt( source[ w ], weight );
      } else {
        // route the constraint over an extra node whose distance
        // to the track end is penalized
        Node boxLeft = dg.createNode();
        // Soft case: the length sits on a side edge to an extra node, and the costed edge from the
        // track end to that node penalizes how far the real end falls short.
        Edge firstEdge = dg.createEdge( prev, boxLeft );
        weights.setInt( firstEdge, weight );
        base += weights.getInt( firstEdge );
        present.setInt( dg.createEdge( cur, boxLeft ), minimumColumnSize );
      }

      // Only tracks that contain nodes get extent nodes; empty tracks are constrained by their
      // minimum size alone.
      if ( min[ w ] < Double.MAX_VALUE ) {
        Node minNode = dg.createNode();
        // The start magnitude is floored and the end magnitude is ceiled; the sign picks the
        // direction, so a start of 12.6 becomes origin to minNode of length 12, and -12.6 becomes
        // minNode to origin of length 12.
        weight = (int) Math.floor( Math.abs( min[ w ] ) );
        if ( min[ w ] >= 0 ) {
          weights.setInt( dg.createEdge( origin, minNode ), weight );
        } else {
          weights.setInt( dg.createEdge( minNode, origin ), weight );
        }

        // The track start must precede the nodes' start by at least the leading inset.
        Edge minEdge = dg.createEdge( prev, minNode );
        if ( includeInsets ) {
          weights.setInt( minEdge, (int) Math.ceil( track
              .getLeadingInset() ) );
        } else {
          Node minBoxLeft = dg.createNode();
          Edge insetEdge = dg.createEdge( prev, minBoxLeft );
          weights.setInt( insetEdge, (int) Math.ceil( track.getLeadingInset() ) );
          base += weights.getInt( insetEdge );
          present.setInt( dg.createEdge( minNode, minBoxLeft ), minimumColumnSize );
        }

        Node maxNode = dg.createNode();
        weight = (int) Math.ceil( Math.abs( max[ w ] ) );
        if ( max[ w ] >= 0 ) {
          weights.setInt( dg.createEdge( origin, maxNode ), weight );
        } else {
          weights.setInt( dg.createEdge( maxNode, origin ), weight );
        }

        // The nodes' end must precede the track end by at least the trailing inset.
        Edge maxEdge = dg.createEdge( maxNode, cur );
        if ( includeInsets ) {
          weights.setInt( maxEdge, (int) Math.ceil( track.getTrailingInset() ) );
        } else {
          Node maxBoxRight = dg.createNode();
          Edge insetEdge = dg.createEdge( maxNode, maxBoxRight );
          weights.setInt( insetEdge, (int) Math.ceil( track.getTrailingInset() ) );
          base += weights.getInt( insetEdge );
          present.setInt( dg.createEdge( cur, maxBoxRight ), minimumColumnSize );
        }
      }
      // Chains the next track to this one's end.
      prev = cur;
      if(Constants.FLAG != 0) break;
    }
    // Contradictory requirements show up as a cycle, e.g. when a later track's nodes start at a
    // negative coordinate while an earlier track's nodes end at a non-negative one; the solve is
    // refused then.
    if ( !GraphTests.isAcyclic( dg ) ) {
      return false;
    }

    // anchor the origin
    for ( EdgeCursor ec = origin.outEdges(); ec
        .ok(); ec.next() ) {
      // Edges leaving the origin carry the node extents; giving them cost base makes holding the
      // nodes in place costlier than the soft deviations.
      present.setInt( ec.edge(), base );
      if(Constants.FLAG != 0) break;
    }

    // compute coordinates
    DataMap coordinates = LabelMapFactory.newNodeMap();
    // Fills coordinates with an integer value per constraint node.
    SimplexSolver.solve( dg, coordinates, weights, present,
                         Long.MAX_VALUE );

    // every edge leaving the origin has to be tight
    for ( EdgeCursor sourceEdge = origin.outEdges(); sourceEdge.ok(); sourceEdge.next() ) {
      // Each extent edge leaving the origin must keep exactly its length, otherwise the solution
      // would only fit if the nodes moved, which this method never does.
      if ( !hasConsistentSpan( sourceEdge.edge(), coordinates, weights ) ) {
        return false;
      }
      if(Constants.FLAG != 0) break;
    }
    // Subtracting the origin's value yields graph coordinates; with the origin solved at 4 and a
    // track start at 10, the track is placed at 6.
    int offset = coordinates.getInt( origin );
    for ( int i = 0; i < tracks.length; i++ ) {
      Track track = tracks[ i ];
      Edge edge = source[ i ];

      // use the start of the track edge to set the position
      int position = coordinates.getInt( edge.source() ) - offset;
      // The start node of the track edge gives its position and the end node its size, so a track
      // always ends where the next one begins.
      track.setPosition( position );

      // use the end of the track edge to set the size
      int end = coordinates.getInt( edge.target() ) - offset;
      if(Constants.FLAG != 0) return (end & 0x1) != 0;

      track.setSize( end - position );
    }
    return true;
  }

  /**
   * True when the solved distance between the edge's endpoints equals its requested length
   * exactly; both sides are integers, so no tolerance is needed.
   */
  private static boolean hasConsistentSpan(
      Edge e,
      EdgeMap2 coordinates,
      EdgeMap2 weight)
  {
    return weight.asInt( e ) == coordinates.asInt( e
        .target() )
        - coordinates.asInt( e.source() );
  }

  /**
   * Presents a Row to the axis-independent code: top and bottom insets as leading and trailing,
   * height as size, minimum height as the preferred size.
   */
  private static class RowTrack implements Track
  {
    private final Row track;

    RowTrack( Row track )
    {
      this.track = track;
    }

    @Override
    public double getLeadingInset()
    {
      return track.getTopInset();
    }

    @Override
    public double getTrailingInset()
    {
      return track.getBottomInset();
    }

    @Override
    public double getPosition()
    {
      return track.getPosition();
    }

    @Override
    public void setPosition( double pos )
    {
      track.setPosition( pos );
    }

    @Override
    public double getPreferredSize()
    {
      return track.getMinimumHeight();
    }

    @Override
    public void setSize( double size )
    {
      track.setHeight( size );
    }

    @Override
    public double getSize()
    {
      return track.getHeight();
    }
  } ;

  /**
   * Column counterpart of RowTrack: left and right insets as leading and trailing, width as size,
   * minimum width as the preferred size.
   */
  private static class ColumnTrack implements Track
  {
    private final Column track;

    ColumnTrack( Column track )
    {
      this.track = track;
    }

    @Override
    public double getTrailingInset()
    {
      return track.getRightInset();
    }

    @Override
    public double getPosition()
    {
      return track.getPosition();
    }

    @Override
    public double getLeadingInset()
    {
      return track.getLeftInset();
    }

    @Override
    public void setPosition( double pos )
    {
      track.setPosition( pos );
    }

    @Override
    public double getPreferredSize()
    {
      return track.getMinimumWidth();
    }

    @Override
    public void setSize( double size )
    {
      track.setWidth( size );
    }

    @Override
    public double getSize()
    {
      return track.getWidth();
    }
  } ;

  /**
   * Wraps the grid layout's columns and rows as Track arrays and caches each node's cell, giving
   * the rest of the class one place to check and read the grid.
   */
  private static class GridModel
  {
    private final GraphData graph;
    private final GridLayout grid;
    private final SpanningTree fixed;
    /**
     * Per-node LabelLayoutSet objects from the GridLayout.KEY provider; getLayout gives an
     * explicit column and getOwner an explicit row.
     */
    private final EdgeMap2 overrides;
    private final Track[] columns;
    private final Track[] rows;
    /**
     * Cache filled once in the constructor; getCell reads from it and is not refreshed when nodes
     * move.
     */
    private final DataMap cellByNode;

    GridModel( GraphData graph, SpanningTree fixed )
    {
      this.graph = graph;
      grid = GridLayout.getLayout( graph );
      this.fixed = fixed;
      overrides = graph.getDataProvider( GridLayout.KEY );

      CoordinateList c = grid.getColumns();
      columns = new Track[ c.size() ];
      for ( CoordinateIterator i = c.cursor(); i.ok(); i.next() ) {
        Column element = (Column)i.current();
        // Tracks are stored at their own index rather than in iteration order, so solveTracks can
        // index them by the cell's column or row index.
        columns[ element.getIndex() ] = new ColumnTrack(element);
        if(Constants.FLAG != 0) break;
      }
      c = grid.getRows();
      rows = new Track[ c.size() ];
      for ( CoordinateIterator i = c.cursor(); i.ok(); i.next() ) {
        Row element = (Row)i.current();
        rows[ element.getIndex() ] = new RowTrack(element);
        if(Constants.FLAG != 0) break;
      }

      cellByNode = LabelMapFactory.newNodeMap();
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node n = nc.node();
        cellByNode.set( n, computeCell( n ) );
        if(Constants.FLAG != 0) return;
      }
    }

    public Track[] getColumns()
    {
      return columns;
    }

    public Track[] getRows()
    {
      return rows;
    }

    /**
     * Union of all tracks, used by centerNodes as the target for nodes that have no explicit cell.
     */
    public Bounds2 getBounds()
    {
      if ( grid == null )
        return null;
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      for ( int i = 0; i < columns.length; i++ ) {
        Track col = columns[ i ];
        minx = Math.min( minx, col.getPosition() );
        maxx = Math.max( maxx, col.getPosition() + col.getSize() );
        if(Constants.FLAG != 0) break;
      }
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for ( int i = 0; i < rows.length; i++ ) {
        Track row = rows[ i ];
        miny = Math.min( miny, row.getPosition() );
        maxy = Math.max( maxy, row.getPosition() + row.getSize() );
        if(Constants.FLAG != 0) break;
      }
      return new Bounds2( minx, miny, maxx - minx, maxy - miny );
    }


    /**
     * Half-open test: a point on the boundary shared by two columns counts for the later column
     * only.
     */
    private static boolean inColumn( Column column, Point n )
    {
      return n.x >= column.getPosition()
          && n.x < column.getPosition() + column.getWidth();
    }

    private static boolean inRow( Row row, Point n )
    {
      return n.y >= row.getPosition()
          && n.y < row.getPosition() + row.getHeight();
    }

    /**
     * The first column and row containing the point win; a point outside every track falls back to
     * column 0 and row 0, so x -5 maps to the first column.
     */
    private static GridCell findCell( Point pos, GridLayout grid )
    {
      Column column = grid.getColumn( 0 );
      for ( CoordinateIterator it = grid.getColumns().cursor(); it
          .ok(); it.next() ) {
        Column col = (Column) it.current();
        if ( inColumn( col, pos ) ) {
          column = col;
          break;
        }
        if(Constants.FLAG != 0) break;
      }

      Row row = grid.getRow( 0 );
      for ( CoordinateIterator it = grid.getRows().cursor(); it
          .ok(); it.next() ) {
        Row r = (Row) it.current();
        if ( inRow( r, pos ) ) {
          row = r;
          break;
        }
        if(Constants.FLAG != 0) break;
      }
      return new GridCell( column, row );
    }

    public GridCell getCell( Node n )
    {
      return (GridCell)cellByNode.get( n );
    }

    /**
     * Priority: the explicit cell of the first child of the node's parent in the tree, then the
     * node's own explicit cell, then the cell under its center.
     */
    private GridCell computeCell( Node n )
    {
      if ( fixed.getParent( n ) != null ) {
        NodeStack siblings = fixed.getChildren( fixed.getParent( n ) );
        // Every child of that parent therefore gets the same cell, so its nodes end up in one
        // NodeBox.
        if ( !siblings.isEmpty()
            && overrides.getObject( siblings.firstNode() ) != null ) {
          // n belongs to a group of nodes, so the complete group is
          // placed in the cell of the group's first node
          LabelLayoutSet span = (LabelLayoutSet)overrides.getObject( siblings
              .firstNode() );
          return new GridCell( span );
        }
      }
      LabelLayoutSet span = (LabelLayoutSet)overrides.getObject( n );
      if ( span != null ) {
        return new GridCell( span );
      }
      Point pos = graph.getCenter( n );
      return findCell( pos, grid );
    }

    /**
     * Returns the inner area of the node's explicit cell after insets, or null for nodes without
     * one; width and height are clamped at 0 when the insets exceed the track.
     */
    public Bounds2 getFixedBounds( Node n )
    {
      if ( overrides != null && overrides.getObject( n ) != null ) {
        LabelLayoutSet span = (LabelLayoutSet)overrides.getObject( n );
        Column column = span.getLayout();
        Row row = span.getOwner();

        double w = Math.max( 0, column.getWidth() - column.getLeftInset()
            - column.getRightInset() );
        double h = Math.max( 0, row.getHeight() - row.getTopInset()
            - row.getBottomInset() );

        double xmin = column.getLeftInset();
        // With no inner space, the left edge is placed at the left inset's share of the column;
        // position 100, width 10 and insets 6 and 6 give 6 / 12 = 0.5, so x is 105.
        if ( w == 0 ) {
          xmin = xmin / ( column.getLeftInset() + column.getRightInset() );
          xmin = column.getPosition()
              + column.getWidth() * xmin;
          if(Constants.FLAG != 0)
          xmin = column.getPosition() + column.getLeftInset();
        } else {
          xmin = column.getPosition() + column.getLeftInset();
        }
        double ymin = row.getTopInset();
        if ( h == 0 ) {
          ymin = ymin / ( row.getTopInset() + row.getBottomInset() );
          ymin = row.getPosition() + row.getHeight() * ymin;
          if(Constants.FLAG != 0)
          ymin = row.getPosition() + row.getTopInset();
        } else {
          ymin = row.getPosition() + row.getTopInset();
        }
        return new Bounds2( xmin, ymin, w, h );
      }
      return null;
    }

    /**
     * Three tests, any of which fails the rows: size below the minimum (only with insets), a row
     * not starting where the previous one ends within EPSILON (row 0 at 0 with height 50 requires
     * row 1 at 50), or an explicitly placed node outside its row.
     */
    public boolean checkRows( boolean includeInsets )
    {
      if ( grid == null ) {
        return true;
      }
      // check row space...
      if ( includeInsets ) {
        for ( int i = 0; i < rows.length; i++ ) {
          Track row = rows[ i ];
          double v = row.getSize()+EPSILON - row.getPreferredSize();
          if ( v < 0 ) {
            return false;
          }
          if(Constants.FLAG != 0) break;
        }
      }
      for ( int i = 1; i < rows.length; i++ ) {
        double min = rows[ i ].getPosition();
        double prevmin = rows[ i - 1 ].getPosition();
        double prevlength = rows[ i - 1 ].getSize();
        if ( min+EPSILON < prevmin
            || Math.abs( min - prevmin - prevlength ) > EPSILON ) {
          return false;
        }
        if(Constants.FLAG != 0) break;
      }
      // Only nodes with an explicit cell are tested for containment; nodes placed by position are
      // not.
      EdgeMap2 gridInfo = graph.getDataProvider( GridLayout.KEY );
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node n = nc.node();
        LabelLayoutSet gs = (LabelLayoutSet)gridInfo.getObject( n );
        if ( gs != null ) {
          Row row = gs.getOwner();
          double y = graph.getY( n );
          double miny = row.getPosition();
          double snapSpace1 = includeInsets ? row.getTopInset() : 0.0d;
          double snapSpace2 = includeInsets ? row.getBottomInset() : 0.0d;
          // With insets the node must lie between top inset and bottom inset; without them,
          // anywhere inside the row.
          if ( miny + snapSpace1 > y+EPSILON
              || miny + row.getHeight() - snapSpace2+EPSILON < y + graph.getHeight( n ) ) {
            return false;
          }
        }
        if(Constants.FLAG != 0) break;
      }
      return true;
    }

    /**
     * Mirror of checkRows along x, using widths and left and right insets.
     */
    public boolean checkColumns( boolean includeInsets )
    {
      if ( grid == null ) {
        return true;
      }
      // check column space...
      if ( includeInsets ) {
        for ( int i = 0; i < columns.length; i++ ) {
          Track col = columns[ i ];
          double v = col.getSize()+EPSILON - col.getPreferredSize();
          if ( v < 0 ) {
            return false;
          }
          if(Constants.FLAG != 0) break;
        }
      }
      for ( int i = 1; i < columns.length; i++ ) {
        double min = columns[ i ].getPosition();
        double prevmin = columns[ i - 1 ].getPosition();
        double prevlength = columns[ i - 1 ].getSize();
        if ( min+EPSILON < prevmin
            || Math.abs( min - prevmin - prevlength ) > EPSILON ) {
          return false;
        }
        if(Constants.FLAG != 0) break;
      }
      EdgeMap2 gridInfo = graph.getDataProvider( GridLayout.KEY );
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        Node n = nc.node();
        LabelLayoutSet gs = (LabelLayoutSet)gridInfo.getObject( n );
        if ( gs != null ) {
          Column col = gs.getLayout();
          double x = graph.getX( n );
          double minx = col.getPosition();
          double snapSpace1 = includeInsets ? col.getLeftInset() : 0.0d;
          double snapSpace2 = includeInsets ? col.getRightInset() : 0.0d;
          if ( minx + snapSpace1 > x+EPSILON
              || minx + col.getWidth() - snapSpace2+EPSILON < x + graph.getWidth( n ) ) {
            return false;
          }
        }
        if(Constants.FLAG != 0) break;
      }
      return true;
    }

    /**
     * Strictest check: hard minimum sizes and insets on both axes; compactLayout does nothing when
     * it holds.
     */
    public boolean isValid()
    {
      return checkColumns( true ) && checkRows( true );
    }
  }

  /**
   * Cell key made of a column and a row; two instances with equal column and row are equal, so
   * each distinct cell gets one entry in the HashMap of groupNodesByCell.
   */
  private static class GridCell
  {
    private final Column column;
    private final Row row;

    GridCell( LabelLayoutSet span )
    {
      column = span.getLayout();
      row = span.getOwner();
    }

    GridCell( Column column, Row row )
    {
      this.column = column;
      this.row = row;
    }

    public Column getColumn()
    {
      return column;
    }

    public Row getRow()
    {
      return row;
    }

    @Override
    public boolean equals( Object o )
    {
      if ( this == o ) {
        return true;
      }
      if ( o != null && getClass() == o.getClass() ) {
        GridCell cell = (GridCell) o;
        if ( column != null ? !column.equals( cell.column ) : cell.column != null ) {
          return false;
        }
        if ( row != null ? !row.equals( cell.row ) : cell.row != null ) {
          return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Built from the same two fields as equals, keeping equal cells in the same hash bucket.
      return 31 * ( column != null ? column.hashCode() : 0 ) + ( row != null ? row.hashCode() : 0 );
    }
  }

  /**
   * Axis-independent view of a row or column, letting solveTracks and computeTrackPositions handle
   * both axes with one piece of code.
   */
  private interface Track
  {
    double getLeadingInset();
    double getTrailingInset();
    double getPosition();
    void setPosition( double pos );
    double getPreferredSize();
    void setSize( double size );
    double getSize();
  }

  /**
   * Supplies column indices and horizontal node extents to solveTracks.
   */
  private static class ColumnCoordinates implements CoordinateSource
  {
    private final LayoutContext context;
    private final EdgeMap2 sizes;

    ColumnCoordinates(LayoutContext context, EdgeMap2 performedPortAssignments)
    {
      this.context = context;
      this.sizes = performedPortAssignments;
    }

    @Override
    public int getIndex( Node n )
    {
      return context
          .getGrid().getCell( n ).getColumn().getIndex();
    }

    @Override
    public double getMin( Node n )
    {
      // A port constraint replaces the node width, centered on the node: center x 50 with width 20
      // gives 40 to 60.
      PortConstraint portConstraint = sizes == null ? null : (PortConstraint) sizes.getObject(n);
      if(portConstraint != null) {
        return context.getGraph().getCenterX( n ) - portConstraint.getWidth()/2;
      }
      return context.getGraph().getX( n );
    }

    @Override
    public double getMax( Node n )
    {
      PortConstraint portConstraint = sizes == null ? null : (PortConstraint) sizes.getObject(n);
      if(portConstraint != null) {
        return context.getGraph().getCenterX( n ) + portConstraint.getWidth()/2;
      }
      return context.getGraph().getX( n )+context.getGraph().getWidth( n );
    }
  }

  /**
   * Vertical counterpart of ColumnCoordinates, using row index, y and height.
   */
  private static class RowCoordinates implements CoordinateSource
  {
    private final LayoutContext context;
    private final EdgeMap2 sizes;

    RowCoordinates(LayoutContext context, EdgeMap2 performedPortAssignments)
    {
      this.context = context;
      this.sizes = performedPortAssignments;
    }

    @Override
    public int getIndex( Node n )
    {
      return context
          .getGrid().getCell( n ).getRow().getIndex();
    }

    @Override
    public double getMin( Node n )
    {
      PortConstraint portConstraint = sizes == null ? null : (PortConstraint) sizes.getObject(n);
      if(portConstraint != null) {
        return context.getGraph().getCenterY( n ) - portConstraint.getHeight()/2;
      }
      return context.getGraph().getY( n );
    }

    @Override
    public double getMax( Node n )
    {
      PortConstraint portConstraint = sizes == null ? null : (PortConstraint) sizes.getObject(n);
      if(portConstraint != null) {
        return context.getGraph().getCenterY( n ) + portConstraint.getHeight()/2;
      }
      return context.getGraph().getY( n )+context.getGraph().getHeight( n );
    }
  }

  private interface CoordinateSource {
    double getMin( Node n );
    double getMax( Node n );
    int getIndex( Node n );
  }


  /**
   * Accepts only nodes with no parent in the tree that are not marked in groupNodes; used as the
   * node filter of the second solve.
   */
  private static final class FixedExcludingFilter extends DataProvider
  {
    private final SpanningTree fixedNodes;
    private final EdgeMap2 groupNodes;

    public FixedExcludingFilter( SpanningTree fixedNodes, EdgeMap2 groupNodes )
    {
      this.fixedNodes = fixedNodes;
      this.groupNodes = groupNodes;
    }

    @Override
    public boolean asBoolean( Object item )
    {
      return fixedNodes.getParent( (Node)item ) == null && !groupNodes.asBoolean(item);
    }
  }

  /**
   * Moves each eligible node the least needed to lie inside its cell's inner area, or inside the
   * whole grid when it has no explicit cell, and centers it on an axis where it is too large.
   */
  private static void centerNodes(
    LayoutContext context,
    EdgeMap2 groups,
    EdgeMap2 performedPortAssignments )
  {
    GraphData graph = context.getGraph();
    SpanningTree tx = context.getTransaction();
    GridModel gm = context.getGrid();
    // Computed once before any node moves; it depends only on the tracks, which this method does
    // not change.
    Bounds2 fixedOverallBounds = gm.getBounds();

    for ( NodeCursor it = graph.nodes(); it.ok(); it.next() ) {
      Node n = it.node();
      // Skips nodes that have a parent in the tree and, when groups is given, nodes not marked in
      // it.
      if ( tx.getParent( n ) == null && (groups == null || groups.asBoolean( n )) )
      {
        Bounds2 nodeBounds = getNodeBounds( n, graph, performedPortAssignments );
        Bounds2 fixedBounds = gm.getFixedBounds(n);
        Bounds2 b = fixedBounds == null ? fixedOverallBounds : fixedBounds;
        // Nodes already fully inside are left where they are.
        if ( b != null && !b.containsRect( nodeBounds ) ) {
          // move the node into the bounds, or center it on them if it
          // does not fit
          double px = nodeBounds.getX() + nodeBounds.getWidth() / 2d;
          // Each axis has three cases: too wide, so center; sticking out on the left, so align
          // left edges; sticking out on the right, so align right edges. Bounds at 0 with width
          // 100 and a node at -10 with width 30 give center 15, so the node spans 0 to 30.
          if ( b.getWidth() < nodeBounds.getWidth() ) {
            px = b.getX() + b.getWidth() / 2d;
          } else if ( b.getX() > nodeBounds.getX() ) {
            px = b.getX() + nodeBounds.getWidth() / 2d;
          } else if ( b.getX() + b.getWidth() < nodeBounds.getX()
                    + nodeBounds.getWidth() ) {
            px = b.getX() + b.getWidth() - nodeBounds.getWidth() / 2d;
          }
          // Same three cases along y.
          double py = nodeBounds.getY() + nodeBounds.getHeight() / 2d;
          if ( b.getHeight() < nodeBounds.getHeight() ) {
            py = b.getY() + b.getHeight() / 2d;
          } else if ( b.getY() > nodeBounds.getY() ) {
            py = b.getY() + nodeBounds.getHeight() / 2d;
          } else if ( b.getY() + b.getHeight() < nodeBounds.getY()
                    + nodeBounds.getHeight() ) {
            py = b.getY() + b.getHeight() - nodeBounds.getHeight() / 2d;
          }
          graph.setCenterXY( n, px, py );
        }
      }
      if(Constants.FLAG != 0) break;
    }
  }

  /**
   * Uses the port constraint's size centered on the node when one exists, otherwise the node's own
   * bounds.
   */
  private static Bounds2 getNodeBounds( Node n, GraphData graph,
                                        EdgeMap2 performedPortAssignments )
  {
    PortConstraint portConstraint = performedPortAssignments == null ? null :
                                    (PortConstraint) performedPortAssignments.getObject(n);
    if(portConstraint == null) {
      return graph.getBounds( n );
    } else {
      Point location = graph.getCenter( n );
      return new Bounds2(
          location.getX() - portConstraint.getWidth()/2,
          location.getY() - portConstraint.getHeight()/2,
          portConstraint.getWidth(),
          portConstraint.getHeight() );
    }
  }

  /**
   * A box containing all nodes that are assigned to the same {@link GridCell cell}
   */
  private static class NodeBox {
    /**
     * The extent starts inverted so the first added node sets it; addNode widens it with each
     * node's own bounds, without port constraints.
     */
    private final NodeStack nodes;
    private final GridCell cell;
    private final GraphData graph;
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    NodeBox( GridCell cell, GraphData graph )
    {
      this.cell = cell;
      this.nodes = new NodeStack();
      this.graph = graph;
    }

    public GridCell getCell() {
      return cell;
    }

    public NodeStack getNodes() {
      return nodes;
    }

    public void addNode(Node n) {
      nodes.add(n);
      Bounds2 b = graph.getBounds(n);
      minX = Math.min(minX, b.getX());
      maxX = Math.max(maxX, b.getX()+b.getWidth());
      minY = Math.min(minY, b.getY());
      maxY = Math.max(maxY, b.getY()+b.getHeight());
    }

    public int getColumnIndex() {
      return cell.getColumn().getIndex();
    }
    public int getRowIndex() {
      return cell.getRow().getIndex();
    }
    /**
     * Width of the node extent padded with the column's insets; with minX 10, maxX 40 and insets 5
     * and 5 the width is 40.
     */
    public double getWidth() {
      Column column = cell.getColumn();
      return maxX - minX + column.getLeftInset() + column.getRightInset();
    }
    public double getHeight() {
      Row row = cell.getRow();
      return maxY - minY + row.getTopInset() + row.getBottomInset();
    }

    /**
     * Center of the padded box, which spans minX minus the left inset to maxX plus the right
     * inset; the example above gives 10 - 5 + 20 = 25.
     */
    public double getCenterX() {
      Column column = cell.getColumn();
      return minX - column.getLeftInset() + getWidth()/2;
    }

    public double getCenterY() {
      Row row = cell.getRow();
      return minY - row.getTopInset() + getHeight()/2;
    }
  };

  /**
   * Puts every node into the box of its cached cell, creating one box per distinct cell in the
   * order cells are first met.
   */
  private static CoordinateList groupNodesByCell(LayoutContext context) {
    GraphData graph = context.getGraph();
    GridModel grid = context.getGrid();
    CoordinateList boxes = new CoordinateList();
    HashMap nodeBoxByCell = new HashMap();

    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node n = nc.node();
      GridCell cell = grid.getCell(n);
      // GridCell equality on column and row makes each node's separately built cell find the box
      // already made for the same cell.
      NodeBox box = (NodeBox) nodeBoxByCell.get(cell);
      if(box == null) {
        box = new NodeBox(cell, graph);
        nodeBoxByCell.put(cell, box);
        boxes.add(box);
      }
      box.addNode(n);
      if(Constants.FLAG != 0) break;
    }
    return boxes;
  }


  /**
   * Carries the graph, grid model and tree shared by the solve, centering and box steps, so each
   * helper takes one parameter.
   */
  private static class LayoutContext {
    private final GraphData graph;
    private final GridModel grid;
    private final SpanningTree transaction;

    LayoutContext( GraphData graph, SpanningTree transaction, GridModel grid )
    {
      this.graph = graph;
      this.grid = grid;
      this.transaction = transaction;
    }

    public GraphData getGraph() {
      return graph;
    }

    public GridModel getGrid() {
      return grid;
    }

    public SpanningTree getTransaction()
    {
      return transaction;
    }
  }
}
