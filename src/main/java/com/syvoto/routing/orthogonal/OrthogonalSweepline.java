package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.ObjectStack;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.BoxIntersection;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.PortSide3;
import com.syvoto.layout.core.PortSide;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.BoundsCalculator;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

class OrthogonalSweepline {

  private static final int SCALE_FACTOR = 5;

  //The sweep modes: vertical pass, horizontal pass, or both passes
  public static final byte DIR_EAST = 2;
  public static final byte DIR_SOUTH = 4;
  public static final byte DIR_NORTH = 8;

  private static final byte FLAG_EAST = 1;
  private static final byte FLAG_SOUTH = 2;
  private static final byte FLAG_WEST = 4;
  private static final byte FLAG_NORTH = 8;

  /**
   * The graph for which to compute the sight patches
   */
  private GraphData graph;
  /**
   * The sweep mode:
   * Either horizontal, i.e, search for nearest objects horizontally
   * or vertical, i.e, search for nearest objects vertically
   * or both.
   */
  private byte sweepMode;
  /**
   * The halo added around the edge segment obstacles
   */
  private double halo;

  /**
   * Whether segment sight patches are created
   */
  private boolean useSegments;
  /**
   * Whether edge sight patches are created
   */
  private boolean useEdges;

  /**
   * The boundingbox to contain the patches.
   */
  private Rectangle boundingBox;

  /**
   * Whether the boundingbox is set by a user
   */
  private boolean boundingBoxSet;

  /**
   * A user given margin between the graph bounds and the boundingbox.
   */
  private double fixedSize;

  /**
   * Whether the fixedSize is set
   */
  private boolean fixedSizeSet;

  /**
   * A running sequence id for events
   */
  private long sequenceId;

  /**
   * The equality object used for comparing tree nodes
   */
  private IdentityEquality identityEquality;

  /**
   * The trees of the open events and of the active obstacles, and the events of the current slice
   */
  private SweepTree verticalTree;
  private SweepTree horizontalTree;
  private CoordinateList openEvents;
  private CoordinateList closeEvents;
  private EventDataMap nodeToState;

  /**
   * The events of the vertical and the horizontal sight patches
   * and the list of all node and edge events
   */
  private CoordinateList verticalSegments;
  private CoordinateList horizontalSegments;
  private CoordinateList sortedEvents;

  /**
   * The tree used when linking sight patches
   */
  private SweepTree sweepTree;

  /**
   * The nodes and edges to consider
   */
  private NodeStack nodeSet;
  private EdgeList nodes;

  /**
   * The result of the computation, i.e. the possibly intersecting horizontal, or vertical, sight patches
   */
  private CoordinateList verticalSightPatches;
  private CoordinateList horizontalSightPatches;

  /**
   * Maps each sight patch to the data of its start event,
   * each sight patch to the list of intersecting patches,
   * and each node to its node data.
   */
  private ObjectMap intersections;
  private ObjectMap segmentMap;
  private NodeDataMap nodeMap;
  private int additionalObstacleCount = 0;
  private int intersectionCount = 0;

  /**
   * The epsilon value used during the intersection tests
   */
  private static final double EPSILON = 0.01;

  private boolean vertical;

  /**
   * @param graph The graph to use.
   */
  public OrthogonalSweepline( GraphData graph ) {
    this.graph = graph;
    nodeSet = new NodeStack( graph.nodes() );
    nodes = graph.getNodeSet();
    reset();
  }

   /**
    * @param graph The graph to use.
    * @param edges The edges to consider
    */
   public OrthogonalSweepline( GraphData graph, EdgeList edges ) {
     this.graph = graph;
     nodeSet = new NodeStack( graph.nodes() );
     nodes = edges;
     reset();
   }

  /**
   * Instantiates a new sight patch calculator
   * @param graph The graph to use.
   * @param nodeSelectionMap The key of the data provider which determines which node should be used
   * for computation. If <code>nodeSelectionMap</code> is <code>null</code>, all nodes are used.
   * @param edgeSelectionMap The key of the data provider which determines which edges should be
   * used for computation. If <code>edgeSelectionMap</code> is <code>null</code>, all edges are used.
   */
  public OrthogonalSweepline( GraphData graph, Object nodeSelectionMap, Object edgeSelectionMap ) {
    this.graph = graph;
    EdgeMap2 map = null;

    //configure the nodes to use
    if ( nodeSelectionMap != null ) {
      // Only nodes for which the provider returns true are swept; likewise nodes receives only the
      // selected edges.
      map = graph.getDataProvider( nodeSelectionMap );
      nodeSet = new NodeStack();
      for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
        if ( map.asBoolean( nc.node() ) ) {
          nodeSet.add( nc.node() );
        }
      }
    } else {
      nodeSet = new NodeStack( graph.nodes() );
    }

    //configure the edges to use
    if ( edgeSelectionMap != null ) {
      map = graph.getDataProvider( edgeSelectionMap );
      nodes = new EdgeList();
      for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
        if ( map.asBoolean( ec.edge() ) ) {
          nodes.add( ec.edge() );
        }
      }
    } else {
      nodes = graph.getNodeSet();
    }
    //set the default values
    reset();
  }

  /**
   * Set the default values
   */
  private void reset() {
    this.sequenceId = 0;
    this.sweepMode = DIR_EAST;
    this.halo = 3.0d;
    this.fixedSizeSet = false;
    this.boundingBoxSet = false;
    this.useSegments = false;
    this.useEdges = false;
  }


  /**
   * Creates a SightPatch segment from the given coordinates.
   * @param minX the x-coordinate of the upper left corner
   * @param minY the y-coordinate of the upper left corner
   * @param width the width
   * @param height the height
   * @return the created SightPatch segment
   */
  private SightPatch createSegment( double minX, double minY, double width, double height ) {
    SightPatch patch;
    //create the segment ...
    if ( vertical ) {
      if ( useEdges ) {
        patch = new EdgeSightPatch( minX, minY, minX + width, minY + height, true );
      } else if ( useSegments ) {
        patch = new SegmentSightPatch( minX, minY, minX + width, minY + height, true );
      } else {
        patch = new SightPatch( minX, minY, minX + width, minY + height, true );
      }
      verticalSightPatches.add( patch );
    } else {
      if ( useEdges ) {
        // During the horizontal pass the graph is transposed, so x and y are passed swapped. This
        // puts horizontal patches in the same coordinates as vertical ones, which
        // computeIntersections relies on.
        patch = new EdgeSightPatch( minY, minX, minY + height, minX + width, false );
      } else if ( useSegments ) {
        patch = new SegmentSightPatch( minY, minX, minY + height, minX + width, false );
      } else {
        patch = new SightPatch( minY, minX, minY + height, minX + width, false );
      }
      horizontalSightPatches.add( patch );
    }
    return patch;
  }

  /**
   * Records the patches of both events as intersecting each other
   */
  private void joinEvents( SweepEvent start, SweepEvent end ) {
    // Both patches list each other, and the pair counts once toward intersectionCount.
    SightPatch sa = (SightPatch)start.data();
    SightPatch sb = (SightPatch)end.data();
    CoordinateList a = (CoordinateList)segmentMap.get( sa );
    a.add( sb );
    CoordinateList b = (CoordinateList)segmentMap.get( sb );
    b.add( sa );
    intersectionCount += 1;
  }

  /**
   * Links the node of the start event with the end event in the respective node data,
   * depending on the pass and on the given direction.
   */
  private void linkEvents( SweepEvent start, SweepEvent end, byte sweep ) {
    //get the node first
    Node startNode = (Node)start.data();

    //get the two nodedata first
    SweepNodeData ds = (SweepNodeData)nodeToState.get( end );
    // start.data() is a Node here, since linkIfVisible2 never passes edge obstacles. nodeMap has
    // data for it because node events come only from nodeSet.
    SweepNodeData de = (SweepNodeData)nodeMap.getObject( startNode );

    //do the update for ...
    if ( vertical ) {
      switch ( sweep ) {
        case FLAG_EAST:
          de.addNorthNear( end );
          ds.setWestFarNode( startNode );
          break;
        case FLAG_SOUTH:
          de.addWestFar( end );
          ds.setNorthNearNode( startNode );
          break;
      }
    } else {
      switch ( sweep ) {
        case FLAG_EAST:
          de.addWestNear( end );
          ds.setNorthFarNode( startNode );
          break;
        case FLAG_SOUTH:
          de.addNorthFar( end );
          ds.setWestNearNode( startNode );
          break;
      }
    }
  }

  /**
   * Links the node of the start event with the end event in the respective node data
   * for directly adjacent events, unless the node is already linked.
   */
  private void linkEventsOpposite( SweepEvent start, SweepEvent end, byte sweep ) {
    //get the node first
    Node startNode = (Node)start.data();

    //get the two nodedata first
    SweepNodeData ds = (SweepNodeData)nodeToState.get( end );
    SweepNodeData de = (SweepNodeData)nodeMap.getObject( startNode );

    //do the update for ...
    if ( vertical ) {
      // linkIfVisible2 runs after every slice, so the same pair can arrive here many times. The
      // update is skipped when the checked field of ds already holds startNode.
      switch ( sweep ) {
        case FLAG_EAST:
          if ( ds.southFarNode() != startNode ) {
            de.addEastNear( end );
            ds.setSouthFarNode( startNode );
          }
          break;
        case FLAG_SOUTH:
          if ( ds.westNearNode() != startNode ) {
            de.addSouthFar( end );
            ds.setEastNearNode( startNode );
          }
          break;
      }
    } else {
      switch ( sweep ) {
        case FLAG_EAST:
          if ( ds.eastFarNode() != startNode ) {
            de.addSouthNear( end );
            ds.setEastFarNode( startNode );
          }
          break;
        case FLAG_SOUTH:
          if ( ds.eastNearNode() != startNode ) {
            de.addEastFar( end );
            ds.setSouthNearNode( startNode );
          }
          break;
      }
    }
  }

  /**
   * Swaps the x and y coordinates of all edge points and nodes.
   **/
  private void transposeGraph() {
    for ( EdgeCursor ec = graph.edges(); ec.ok(); ec.next() ) {
      Edge edge = ec.edge();
      // Source and target points are relative and are swapped as such; bend points are swapped in
      // place.
      graph.setSourcePoint( edge, Point.swapped( graph.getSourcePoint( edge ) ) );
      graph.setTargetPoint( edge, Point.swapped( graph.getTargetPoint( edge ) ) );
      BendList bends = graph.getBends( edge );
      for ( int i = 0; i < bends.size(); i++ ) {
        Point p = bends.getPoint( i );
        bends.setPoint( i, p.y, p.x );
      }
    }
    for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      double x = graph.getX( node );
      double y = graph.getY( node );
      double width = graph.getWidth( node );
      double height = graph.getHeight( node );
      // Width and height are swapped too, so each node covers the mirrored rectangle.
      graph.setSize( node, height, width );
      graph.setLocation( node, y, x );
    }
  }

  /**
   * Swaps the x and y coordinates of the bounding box
   */
  private void normalizeBox() {
    boundingBox.setFrame( boundingBox.getY(), boundingBox.getX(),
        boundingBox.getHeight(), boundingBox.getWidth() );
  }

  /**
   * Set the mode of the sweepline: DIR_EAST for the vertical pass, DIR_SOUTH for the
   * horizontal pass, DIR_NORTH for both passes and the intersections of their patches.
   */
  public void setSweepMode( byte mode ) {
    this.sweepMode = mode;
  }

  /**
   * Set a fixed bounding box for the search
   */
  public void setBoundingBox( Rectangle box ) {
    // Only the values are copied, so later changes to box do not affect the sweep, and
    // normalizeBox does not alter the caller's rectangle.
    if ( boundingBox != null ) {
      boundingBox.setFrame( box.getX(), box.getY(),
          box.getWidth(), box.getHeight() );
      boundingBoxSet = true;
      return;
    }
    this.boundingBox = new Rectangle( box.getX(), box.getY(),
        box.getWidth(), box.getHeight() );
    boundingBoxSet = true;
  }

  /**
   * Set a fixed margin between the graph bounds and the bounding box.
   */
  public void setFixedSize( double mm ) {
    this.fixedSize = mm;
    fixedSizeSet = true;
  }

  /**
   * Set the halo. Its absolute value is used, zero selects 0.5.
   */
  public void setHalo( double halo ) {
    // A negative halo is used by its absolute value. Zero and NaN both fail this test and give
    // 0.5.
    if ( Math.abs( halo ) > 0 ) {
      this.halo = Math.abs( halo );
    } else {
      this.halo = 0.5d;
    }
  }

  /**
   * Sets whether segment sight patches are created, which keep track of their crossings.
   */
  public void setUseSegments( boolean value ) {
    this.useSegments = value;
  }

  /**
   * Sets whether edge sight patches are created. This also enables segment sight patches.
   */
  public void setUseEdges( boolean value ) {
    useEdges = value;
  }

  /**
   * Returns all vertical sight patches or <code>null</code> if no vertical computation took place
   */
  public CoordinateList getVerticalSightPatches() {
    return verticalSightPatches;
  }

  /**
   * Returns all horizontal sight patches or <code>null</code> if no horizontal computation took place
   */
  public CoordinateList getHorizontalSightPatches() {
    return horizontalSightPatches;
  }

  /**
   * Returns the map from each sight patch to the list of its intersecting patches
   */
  public EdgeMap2 getSegmentMap() {
    return segmentMap;
  }

  /**
   * Returns the map from each node to its node data
   */
  public EdgeMap2 getNodeMap() {
    return nodeMap;
  }

  /**
   * Returns the map from each sight patch to the data of its start event
   */
  public EdgeMap2 getIntersections() {
    return intersections;
  }

  /**
   * Returns a string that describes this sweep algorithm
   */
  public String describe() {
    return "\n" +
        "===Orthogonal Sweepline===\n" +
        "Number of obstacles (nodes) = " + graph.nodeCount() + "\n" +
        "Number of additional obstacles (edge segments) = " + additionalObstacleCount + "\n" +
        "BoundingBox = " + boundingBox + "\n" +
        "Halo = " + halo + "\n" +
        "Number of vertical sight patches = " + ( verticalSightPatches == null ? 0 : verticalSightPatches.size() ) + "\n" +
        "Number of horizontal sight patches = " + ( horizontalSightPatches == null ? 0 : horizontalSightPatches.size() ) + "\n" +
        "Number of sight patch intersections = " + intersectionCount + "\n" +
        "===Orthogonal Sweepline===\n";
  }


  /**
   * Compute the bounding box of the underlying graph
   **/
  private void computeBounds() {

    // A box given by setBoundingBox is used as is, without any margin.
    if ( boundingBoxSet ) {
      return;
    }

    boundingBox = computeGraphBounds();

    //the margin is either set by the user or derived from the halo
    int amount;

    // The margin is truncated to an int. With the default halo of 3 it is 30, so the box grows by
    // 30 on every side and by 60 in width and height.
    if ( fixedSizeSet ) {
      amount = (int)fixedSize;
    } else {
      amount = (int)( 10.0 * halo );
    }

    boundingBox.setFrame( boundingBox.getX() - amount, boundingBox.getY() - amount,
        boundingBox.getWidth() + 2 * amount, boundingBox.getHeight() + 2 * amount );

  }

  private Rectangle computeGraphBounds() {
    // An empty graph gives an empty box at the origin, which the margin then widens.
    if ( graph.isEmpty() ) {
      return new Rectangle( 0, 0, 0, 0 );
    } else {
      Rectangle r = BoundsCalculator.calculateBounds( graph, nodeSet.cursor(), nodes.cursor() );
      // Bounds are truncated toward zero to whole numbers; for example, x 12.7 becomes 12.
      return new Rectangle( (int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight() );
    }
  }

  /**
   * Init structures
   */
  private void initStructures() {
    // Trees and slice lists are rebuilt for each pass; nodeToState and nodeMap are not.
    this.identityEquality = new IdentityEquality();
    this.sortedEvents = new CoordinateList();
    this.verticalTree = new SweepTree( identityEquality );
    this.horizontalTree = new SweepTree( identityEquality );
    this.openEvents = new CoordinateList();
    this.closeEvents = new CoordinateList();
  }

  /**
   * Fills the nodeMap with a default node data object. The latter is a carrier for informations
   * added during the horizontal and vertical pass.
   */
  private void initNodeData() {
    //initialize all maps
    this.nodeToState = new EventDataMap();
    this.intersections = new ObjectMap();
    this.nodeMap = new NodeDataMap();
    //build an entry for each node ...
    for ( NodeCursor nc = nodeSet.cursor(); nc.ok(); nc.next() ) {
      nodeMap.putNodeData( (Node)nc.current(), new SweepNodeData() );
    }
  }

  /**
   * Creates an empty list of intersecting patches for each sight patch.
   */
  private void initIntersections() {
    //initialize all maps
    this.segmentMap = new ObjectMap();
    //build an entry for each found sight patch
    for ( CoordinateIterator iter = horizontalSightPatches.cursor(); iter.ok(); iter.next() ) {
      segmentMap.put( (SightPatch)iter.current(), new CoordinateList() );
    }
    for ( CoordinateIterator iter = verticalSightPatches.cursor(); iter.ok(); iter.next() ) {
      segmentMap.put( (SightPatch)iter.current(), new CoordinateList() );
    }
  }

  /**
   * Maps each patch of the last pass to the data of its start event and replaces the
   * events in the node data by their patches.
   */
  private void assignPatchNodes() {

    CoordinateList patches = vertical ? verticalSightPatches : horizontalSightPatches;

    //get the list
    for ( CoordinateIterator listIter = patches.cursor(); listIter.ok(); listIter.next() ) {
      SightPatch sp = (SightPatch)listIter.current();

      //this is the event we care about for associating sp with
      SweepEvent spSourceEvent = sp.startEvent();
      SweepNodeData data = (SweepNodeData)nodeToState.get( spSourceEvent );
      intersections.put( sp, data );
    }

    // The two passes convert disjoint sets of lists. dedupe expects events, so a list already
    // turned into patches by one pass must not be converted again.
    if ( vertical ) {
      //Remove duplicate patches, if any ...
      for ( NodeCursor nodeIter = nodeSet.cursor(); nodeIter.ok(); nodeIter.next() ) {
        SweepNodeData nodeData = (SweepNodeData)nodeMap.getObject( (Node)nodeIter.current() );
        nodeData.westFar = dedupe( nodeData.westFar );
        nodeData.northNear = dedupe( nodeData.northNear );
        nodeData.eastNear = dedupe( nodeData.eastNear );
        nodeData.southFar = dedupe( nodeData.southFar );
      }
      return;
    }
    //Remove duplicate patches, if any ...
    for ( NodeCursor nodeIter = nodeSet.cursor(); nodeIter.ok(); nodeIter.next() ) {
      SweepNodeData nodeData = (SweepNodeData)nodeMap.getObject( (Node)nodeIter.current() );
      nodeData.westNear = dedupe( nodeData.westNear );
      nodeData.eastFar = dedupe( nodeData.eastFar );
      nodeData.southNear = dedupe( nodeData.southNear );
      nodeData.northFar = dedupe( nodeData.northFar );
    }

  }

  /**
   * Maps the sweep events of the given list to their patches and drops adjacent duplicates
   * and <code>null</code> patches.
   * @param list CoordinateList of sweep events
   * @return CoordinateList of patches without duplicates
   */
  private CoordinateList dedupe( CoordinateList list ) {
    CoordinateList result = new CoordinateList();
    SightPatch lastPatch = null;
    for ( CoordinateIterator iter = list.cursor(); iter.ok(); iter.next() ) {
      SightPatch patch = (SightPatch)( (SweepEvent)iter.current() ).data();
      if ( ( patch != lastPatch ) && ( patch != null ) ) {
        result.add( patch );
      }
      lastPatch = patch;
    }
    return result;
  }

  /**
   * Removes each segment patch of the last pass from the crossing lists of the patches it crosses.
   */
  private void removeLinks() {

    // Runs only with segments on; each patch of this pass is taken out of the crossing lists of
    // the patches it crosses.
    if ( vertical ) {
      for ( CoordinateIterator iter = verticalSightPatches.cursor(); iter.ok(); iter.next() ) {
        SightPatch sp = (SightPatch)iter.current();
        for ( CoordinateIterator innerIter = ( (SegmentSightPatch)sp ).crossings.cursor(); innerIter.ok(); innerIter.next() ) {
          SightPatch rsp = (SightPatch)innerIter.current();
          ( (SegmentSightPatch)rsp ).removeCrossing( false, (SegmentSightPatch)sp );
        }
      }
      return;
    }

    for ( CoordinateIterator iter = horizontalSightPatches.cursor(); iter.ok(); iter.next() ) {
      SightPatch sp = (SightPatch)iter.current();
      for ( CoordinateIterator innerIter = ( (SegmentSightPatch)sp ).crossings.cursor(); innerIter.ok(); innerIter.next() ) {
        SightPatch rsp = (SightPatch)innerIter.current();
        ( (SegmentSightPatch)rsp ).removeCrossing( false, (SegmentSightPatch)sp );
      }
    }
  }


  /**
   * Cleanup structures
   */
  private void clearStructures() {
    this.identityEquality = null;
    this.sortedEvents = null;
    this.verticalTree = null;
    this.horizontalTree = null;
    this.openEvents = null;
    this.closeEvents = null;
  }

  /**
   * Performs the algorithm's core. This calculates the set of all sight patches.
   */
  public void run() {
    //compute the bounding box
    computeBounds();

    //init the map for holding the data
    initNodeData();
    //edge patches are segment patches
    if ( useEdges ) {
      useSegments = true;
    }


    // DIR_NORTH runs both passes before initIntersections, which reads both patch lists, and
    // before computeIntersections, which fills the lists in segmentMap. Any mode other than
    // DIR_NORTH and DIR_SOUTH runs only the vertical pass. In single-pass modes the other patch
    // list and segmentMap keep their earlier values, null on a first run.
    if ( sweepMode == DIR_NORTH ) {
      sweepVerticalPass();
      sweepHorizontalPass2();
      initIntersections();
      computeIntersections();
      return;
    }

    if ( sweepMode == DIR_SOUTH ) {
      sweepHorizontalPass2();
      return;
    }

    sweepVerticalPass();
  }

  /**
   * Computes all intersections over all found sight patches.
   * Intersections are accounted if the horizontal and vertical patches collide
   * and are larger than epsilon in both directions.
   */
  void computeIntersections() {
    CoordinateList boxes = new CoordinateList();
    for ( CoordinateIterator iter = horizontalSightPatches.cursor(); iter.ok(); iter.next() ) {
      boxes.add( new SegmentRect( (SightPatch)iter.current() ) );
    }
    for ( CoordinateIterator iter = verticalSightPatches.cursor(); iter.ok(); iter.next() ) {
      boxes.add( new SegmentRect( (SightPatch)iter.current() ) );
    }
    Rectangle r1 = new Rectangle();
    Rectangle r2 = new Rectangle();
    Rectangle r3 = new Rectangle();
    BoxIntersection.findIntersections( boxes, new IntersectionListener( r1, r2, r3, EPSILON ) );
  }


  private void sweepVerticalPass() {
    vertical = true;
    verticalSightPatches = new CoordinateList();
    sweep();
  }

  private void sweepHorizontalPass2() {
    vertical = false;
    horizontalSightPatches = new CoordinateList();
    normalizeBox();
    // The horizontal pass reuses the vertical sweep on the transposed graph and box. normalizeBox
    // must come before the sweep so the box matches the swapped coordinates, and both are swapped
    // back after it.
    transposeGraph();
    try {
      sweep();
    } finally {
      transposeGraph();
      normalizeBox();
    }
  }

  /**
   * The sentinel is the first free event. It spans the full box height from the box's left side,
   * so the first obstacles split it.
   */
  private void addSentinel() {
    //add an open event spanning the bounding box
    sequenceId++;
    SweepEvent sentinel = new SweepEvent(
        boundingBox.getX(), boundingBox.getY(), boundingBox.getY() + boundingBox.getHeight(),
        (byte)8, sequenceId
    );
    verticalTree.insert( boundingBox.getY(), sentinel );
  }

  private void createSegments() {
    //create a segment for each remaining opened event ..
    for ( CoordinateIterator bulkIter = verticalTree.toList().cursor(); bulkIter.ok(); bulkIter.next() ) {
      SweepEvent end = (SweepEvent)bulkIter.current();
      double minX = end.x();
      double minY = end.low();
      SweepEvent start = (SweepEvent)verticalTree.remove( minY, end );
      SightPatch sp = createSegment(
          minX, minY,
          (boundingBox.getX() + boundingBox.getWidth() - minX),
          (end.high() - minY)
      );
      //make visibility links ...
      start.setData( sp );
      end.setData( sp );
      sp.link( start, end );
      if ( useSegments ) {
        ( (SegmentSightPatch)sp ).attachSegments( true, start.segments );
      }
    }
  }

  private void sweep() {
    //Init
    initStructures();

    //Add the node obstacles
    addNodeRects();

    //Add the edge segment obstacles
    addEdgeSegments();

    //Sort the sweep-events
    sortedEvents.sort( new EventComparator() );

    CoordinateList toSweep = sortedEvents;

    if ( toSweep.isEmpty() ) {
      clearStructures();
      return;
    }

    //open the whole bounding box
    addSentinel();

    //iterator over the event
    CoordinateIterator sweepIter = toSweep.cursor();
    SweepEvent firstEvent = (SweepEvent)sweepIter.current();
    // x starts at the first event's x, so the first event does not trigger the handling of an
    // empty slice.
    double x = firstEvent.x();
    LayoutSession session = LayoutSession.forGraph( graph );

    // Events are grouped into slices of equal x. A slice is handled only when the first event of a
    // larger x arrives, and the last slice after the loop. Within a slice all closes are handled
    // before all opens, so ranges freed by an ending obstacle can be split by one starting at the
    // same x.
    for ( ; sweepIter.ok(); sweepIter.next() ) {
      session.checkCancelled();
      SweepEvent event = (SweepEvent)sweepIter.current();
      if ( event.x() > x ) {
        //new slice ahead
        x = event.x();
        processEvents();
        splitOpenEvents();
        openEvents.clear();
        closeEvents.clear();
      }
      //open event
      if ( event.type() == 8 ) {
        openEvents.add( event );
      }
      //close event
      if ( event.type() == -8 ) {
        closeEvents.add( event );
      }
    }

    //final
    processEvents();
    splitOpenEvents();


    //emit the remaining open events ...
    openEvents.clear();
    closeEvents.clear();

    //create the remaining segments
    createSegments();

    //assign the patches to the node data
    assignPatchNodes();

    if ( useSegments ) {
      removeLinks();
    }

    //Free the datastructures
    clearStructures();
  }

  private void sweepAll() {
    //the events of the current slice
    openEvents = new CoordinateList();
    closeEvents = new CoordinateList();
    identityEquality = new IdentityEquality();

    //events of the horizontal patches
    horizontalSegments = new CoordinateList();
    buildHorizontalEvents();
    CoordinateList horizontals = horizontalSegments;

    //events of the vertical patches
    verticalSegments = new CoordinateList();
    buildVerticalEvents();
    CoordinateList verticals = verticalSegments;

    sweepTree = new SweepTree( identityEquality );

    //Merge the two sorted lists
    CoordinateIterator rIter = horizontals.cursor();
    CoordinateIterator pIter = verticals.cursor();

    SweepEvent init = (SweepEvent)rIter.current();
    double x = init.x();

    for ( ; rIter.ok(); rIter.next() ) {
      SweepEvent event = (SweepEvent)rIter.current();

      if ( event.x() > x ) {
        //new slice ahead
        x = event.x();
        closeSegments( pIter );
        flushOpenEvents();
        openEvents.clear();
        closeEvents.clear();
      }
      if ( event.type() == 8 ) {
        openEvents.add( event );
      }
      if ( event.type() == -8 ) {
        closeEvents.add( event );
      }
    }

    //final
    closeSegments( pIter );
    flushOpenEvents();

    //emit the remaining open events ...
    openEvents.clear();
    closeEvents.clear();

    //free memory
    identityEquality = null;
    horizontalSegments = null;
    verticalSegments = null;
    sweepTree = null;
    openEvents = null;
    closeEvents = null;
  }

  private void flushOpenEvents() {
    if ( openEvents.isEmpty() ) {
      return;
    }
    for ( CoordinateIterator sliceIter = openEvents.cursor(); sliceIter.ok(); sliceIter.next() ) {
      SweepEvent e = (SweepEvent)sliceIter.current();
      sweepTree.insert( e.low(), e );
    }
  }

  private void closeSegments( CoordinateIterator iter ) {
    if ( closeEvents.isEmpty() ) {
      return;
    }
    CoordinateIterator otherIter = closeEvents.cursor();
    double xs = ( (SweepEvent)otherIter.current() ).x();
    double xe = 0;
    if ( iter.ok() ) {
      xe = ( (SweepEvent)iter.current() ).x();
    }
    //xe is the x of the last handled event
    while ( iter.ok() && xe <= xs ) {
      SweepEvent event = (SweepEvent)iter.current();
      xe = event.x();
      if ( event.type() == -8 ) {
        double ylow = event.low();
        double yhigh = event.high();
        for ( CoordinateIterator iter2 = sweepTree.toList().cursor(); iter2.ok(); iter2.next() ) {
          SweepEvent se = (SweepEvent)iter2.current();
          double lowy = se.low();
          double highy = se.high();
          if ( ylow <= lowy && yhigh >= highy && se.x() <= xe ) {
            joinEvents( event, se );
          }
        }
      }
      iter.next();
    }
    for ( ; otherIter.ok(); otherIter.next() ) {
      SweepEvent event = (SweepEvent)otherIter.current();
      sweepTree.remove( event.low(), event );
    }
  }

  private void processEvents() {
    if ( closeEvents.isEmpty() ) {
      return;
    }
    SweepEvent currentSlice = null;
    CoordinateList sightPatches = null;
    if ( useSegments ) {
      sightPatches = new CoordinateList();
    }
    // currentSlice is left at the last close event. All close events of a slice share its x, which
    // becomes the start of the free events opened below.
    for ( CoordinateIterator sliceIter = closeEvents.cursor(); sliceIter.ok(); sliceIter.next() ) {
      currentSlice = (SweepEvent)sliceIter.current();
      double minY = currentSlice.low();
      double maxY = currentSlice.high();
      // The snapshot lets the loop remove events from verticalTree while walking it.
      CoordinateList allSlices = verticalTree.toList();
      boolean containsHigh = false;
      //close the open events that the obstacle overlaps
      for ( CoordinateIterator treeIter = allSlices.cursor(); treeIter.ok() && !containsHigh; treeIter.next() ) {
        SweepEvent se = (SweepEvent)treeIter.current();
        double minT = se.low();
        double maxT = se.high();
        // Free events ending before minY are skipped, and the first one whose low exceeds maxY
        // ends the scan, since the list is in low-y order. Touching ranges count as overlapping.
        if ( !( maxT < minY ) ) {
          if ( minT > maxY ) {
            containsHigh = true;
          } else {
            SweepEvent remove = (SweepEvent)verticalTree.remove( minT, se );
            //calc sight:
            if ( currentSlice.x() > se.x() ) {
              SightPatch sp = createSegment(
                  se.x(), minT,
                  ( currentSlice.x() - se.x() ),
                  ( maxT - minT )
              );
              if ( remove.data() instanceof Edge ) {
                sp.markBlocked();
              }
              //make visibility links ...
              remove.setData( sp );
              se.setData( sp );
              sp.link( remove, se );

              if ( useSegments ) {
                sightPatches.add( sp );
                ( (SegmentSightPatch)sp ).attachSegments( true, remove.segments );
              }
            }
          }
        }
      }
      //the obstacle is no longer active
      horizontalTree.remove( currentSlice.low(), currentSlice );
    }

    //open new events in the free ranges between the active obstacles
    double x = currentSlice.x();
    double minY = 0;
    double maxY = 0;
    double highY = boundingBox.getY();

    CoordinateIterator closeIter = horizontalTree.toList().cursor();
    CoordinateIterator insertIter = verticalTree.toList().cursor();
    // No active obstacle remains, so a single free event spans the full box height.
    if ( closeIter.size() == 0 ) {
      //no active obstacle, the whole range is free
      sequenceId++;
      SweepEvent se = new SweepEvent(
          x, boundingBox.getY(), boundingBox.getY() + boundingBox.getHeight(),
          (byte)8, sequenceId
      );
      verticalTree.insert( boundingBox.getY(), se );
      // With segments, each free event opened in this slice records the patches closed in it as
      // crossings, since they end where the new event starts.
      if ( useSegments ) {
        for ( CoordinateIterator iter = sightPatches.cursor(); iter.ok(); iter.next() ) {
          se.addCrossing( true, (SightPatch)iter.current() );
        }
      }
      linkIfVisible2();
      return;
    }
    if ( insertIter.size() == 0 ) {
      //no open event left, open an event in each gap between the obstacles
      double lastHigh = 0;
      // Overlapping or touching obstacles are merged by advancing highY, and a free event is
      // opened for each gap. Example: box y 0 to 100 with obstacles [10,20], [15,30], [50,60]
      // gives free events [0,10] and [30,50] here and [60,100] after the loop.
      for ( ; closeIter.ok(); closeIter.next() ) {
        SweepEvent se = (SweepEvent)closeIter.current();
        double lowY = se.low();
        lastHigh = se.high();
        if ( lowY <= highY ) {
          if ( lastHigh > highY ) {
            highY = lastHigh;
          }
        } else {
          sequenceId++;
          SweepEvent se2 = new SweepEvent(
              x, highY, lowY,
              (byte)8, sequenceId
          );
          verticalTree.insert( highY, se2 );
          if ( useSegments ) {
            for ( CoordinateIterator iter = sightPatches.cursor(); iter.ok(); iter.next() ) {
              se2.addCrossing( true, (SightPatch)iter.current() );
            }
          }
          highY = lastHigh;
        }
      }
      sequenceId++;
      SweepEvent se = new SweepEvent(
          x, highY, boundingBox.getY() + boundingBox.getHeight(),
          (byte)8, sequenceId
      );
      verticalTree.insert( highY, se );
      if ( useSegments ) {
        for ( CoordinateIterator iter = sightPatches.cursor(); iter.ok(); iter.next() ) {
          se.addCrossing( true, (SightPatch)iter.current() );
        }
      }
      linkIfVisible2();
      return;
    }
    //both trees are filled
    while ( highY < boundingBox.getY() + boundingBox.getHeight() ) {
      //find the next gap between the obstacles
      boolean goNext = false;
      // After goNext is set, the loop's next() still runs before the condition is tested. So the
      // obstacle that closes the gap is consumed, and the next search starts behind it with highY
      // already at its high.
      for ( ; !goNext && closeIter.ok(); closeIter.next() ) {
        SweepEvent se = (SweepEvent)closeIter.current();
        double lowY = se.low();
        double hiY = se.high();
        if ( lowY <= highY ) {
          if ( hiY > highY ) {
            highY = hiY;
          }
        } else {
          goNext = true;
          minY = highY;
          maxY = lowY;
          highY = hiY;
        }
      }
      if ( !goNext ) {
        //the gap reaches to the end of the bounding box
        minY = highY;
        maxY = boundingBox.getY() + boundingBox.getHeight();
        highY = maxY;
      }
      if ( insertIter.ok() ) {
        SweepEvent se = (SweepEvent)insertIter.current();
        double smallestEnd = se.low();
        se.high();
        // A gap gets a new free event only when the next remaining free event starts after maxY.
        // Otherwise that free event is taken to cover the gap, no event is added and insertIter
        // moves on.
        if ( smallestEnd > maxY ) {
          sequenceId++;
          SweepEvent se2 = new SweepEvent(
              x, minY, maxY,
              (byte)8, sequenceId
          );
          verticalTree.insert( minY, se2 );
          if ( useSegments ) {
            for ( CoordinateIterator iter = sightPatches.cursor(); iter.ok(); iter.next() ) {
              se2.addCrossing( true, (SightPatch)iter.current() );
            }
          }
        } else {
          insertIter.next();
        }
      } else {
        sequenceId++;
        SweepEvent se2 = new SweepEvent(
            x, minY, maxY,
            (byte)8, sequenceId
        );
        verticalTree.insert( minY, se2 );
        if ( useSegments ) {
          for ( CoordinateIterator iter = sightPatches.cursor(); iter.ok(); iter.next() ) {
            se2.addCrossing( true, (SightPatch)iter.current() );
          }
        }
      }
    }
    linkIfVisible2();
  }

  private void splitOpenEvents() {
    if ( openEvents.isEmpty() ) {
      return;
    }
    for ( CoordinateIterator openSlicesIter = openEvents.cursor(); openSlicesIter.ok(); openSlicesIter.next() ) {
      SweepEvent open = (SweepEvent)openSlicesIter.current();
      double minY = open.low();
      double maxY = open.high();
      // The snapshot is taken anew for each opening obstacle, so free events split by an earlier
      // obstacle of the same slice are seen. Stopping at the first event whose low exceeds maxY
      // relies on the low-y order of toList.
      CoordinateIterator openItr = verticalTree.toList().cursor();
      for ( boolean stop = false; !stop && openItr.ok(); openItr.next() ) {
        SweepEvent current = (SweepEvent)openItr.current();
        double minT = current.low();
        double maxT = current.high();
        if ( !( maxT < minY ) ) {
          if ( minT > maxY ) {
            stop = true;
          } else {
            //split the open event around the new obstacle
            SweepEvent remove = (SweepEvent)verticalTree.remove( minT, current );
            // The parts of the free event outside [minY, maxY] are reinserted with the obstacle's
            // x as their new start. Example: a free event [0,100] opened at x 0 and a node from y
            // 30 to 50 opening at x 40 give a patch from x 0 to 40, y 0 to 100, and free events
            // [0,30] and [50,100] starting at x 40.
            SweepEvent before = null;
            if ( minT < minY ) {
              sequenceId++;
              before = new SweepEvent(
                  open.x(), minT, minY,
                  (byte)8, sequenceId
              );
              verticalTree.insert( minT, before );
            }
            SweepEvent after = null;
            if ( maxT > maxY ) {
              sequenceId++;
              after = new SweepEvent(
                  open.x(), maxY, maxT,
                  (byte)8, sequenceId
              );
              verticalTree.insert( maxY, after );
            }
            SweepEvent replace = null;
            // Zero width means the free event was opened at this same x. It is dropped without a
            // patch, and with segments the parts before and after inherit its crossings instead.
            if ( open.x() > current.x() ) {
              SightPatch sp = createSegment(
                  current.x(), minT,
                  ( open.x() - current.x() ),
                  ( maxT - minT )
              );
              if ( remove.data() instanceof Edge ) {
                sp.markBlocked();
              }
              //make visibility links ...
              remove.setData( sp );
              current.setData( sp );
              sp.link( remove, current );

              if ( useSegments ) {
                if ( before != null ) {
                  before.addCrossing( true, sp );
                }
                if ( after != null ) {
                  after.addCrossing( true, sp );
                }
                if ( replace != null ) {
                  replace.addCrossing( true, sp );
                }
                ( (SegmentSightPatch)sp ).attachSegments( true, remove.segments );
              }
            } else if ( useSegments ) {
              //the split events inherit the crossings
              if ( before != null ) {
                for ( CoordinateIterator iter = current.segments.cursor(); iter.ok(); iter.next() ) {
                  SightPatch sp = (SightPatch)iter.current();
                  before.addCrossing( true, sp );
                }
              }
              if ( after != null ) {
                for ( CoordinateIterator iter = current.segments.cursor(); iter.ok(); iter.next() ) {
                  SightPatch sp = (SightPatch)iter.current();
                  after.addCrossing( true, sp );
                }
              }
            }
          }
        }
      }
      // The obstacle is keyed by its low y, the same key its close event uses. Together with the
      // shared sequence id, this lets horizontalTree.remove in processEvents find this open event
      // when given the close event.
      horizontalTree.insert( open.low(), open );
    }
    linkIfVisible2();
  }

  /**
   * Merges the free events and the active obstacles, both in low-y order, and links each node
   * obstacle to the free events next to it. An obstacle ending at or before a free event's low is
   * linked with FLAG_SOUTH, and one starting at or after its high with FLAG_EAST. Touching ranges
   * go to linkEventsOpposite, others to linkIfVisible. Edge obstacles are never linked; they only
   * block.
   */
  private void linkIfVisible2() {
    CoordinateIterator iter = horizontalTree.toList().cursor();
    CoordinateIterator iter2 = verticalTree.toList().cursor();

    if ( iter.size() == 0 ) {
      return;
    }
    if ( iter2.size() == 0 ) {
      return;
    }

    //collect the edge obstacles
    CoordinateList added = new CoordinateList();
    for ( iter.toFirst(); iter.ok(); iter.next() ) {
      SweepEvent obstacle = (SweepEvent)iter.current();
      if ( obstacle.data() instanceof Edge ) {
        added.add( obstacle );
      }
    }
    // Rewinds after collecting the edge obstacles, for the merge below.
    iter.toFirst();

    SweepEvent node = (SweepEvent)iter2.current();
    double nlowy = node.low();
    double nhighy = node.high();

    // Every free event gets a SweepNodeData here, so linkEvents and linkEventsOpposite find ds for
    // it.
    if ( nodeToState.get( node ) == null ) {
      nodeToState.put( node, new SweepNodeData() );
    }

    iter2.next();

    for ( ; iter2.ok(); iter2.next() ) {
      SweepEvent current = (SweepEvent)iter2.current();
      double lowy = current.low();
      double highy = current.high();
      if ( nodeToState.get( current ) == null ) {
        nodeToState.put( current, new SweepNodeData() );
      }
      boolean stop = false;
      while ( iter.ok() && !stop ) {
        SweepEvent obstacle = (SweepEvent)iter.current();
        double y3 = obstacle.low();
        double y4 = obstacle.high();

        if ( obstacle.data() instanceof Edge ) {
          //edge obstacles are only used to test the visibility
          iter.next();
        } else if ( y4 <= nlowy ) {
          if ( y4 == nlowy ) {
            linkEventsOpposite( obstacle, node, FLAG_SOUTH );
          } else {
            linkIfVisible( added, obstacle, node, FLAG_SOUTH );
          }
          iter.next();
        } else if ( ( y3 >= nhighy ) && ( y4 <= lowy ) ) {
          //the obstacle lies between the two open events
          if ( y3 == nhighy ) {
            linkEventsOpposite( obstacle, node, FLAG_EAST );
          }
          if ( y3 > nhighy ) {
            linkIfVisible( added, obstacle, node, FLAG_EAST );
          }
          if ( y4 == lowy ) {
            linkEventsOpposite( obstacle, current, FLAG_SOUTH );
          }
          if ( y4 < lowy ) {
            linkIfVisible( added, obstacle, current, FLAG_SOUTH );
          }
          iter.next();
        } else {
          stop = true;
        }
      }
      node = current;
      nlowy = lowy;
      nhighy = highy;
    }

    //the obstacles after the last open event
    for ( ; iter.ok(); iter.next() ) {
      SweepEvent obstacle = (SweepEvent)iter.current();
      double y1 = obstacle.low();
      double y2 = obstacle.high();
      if ( !( obstacle.data() instanceof Edge ) ) {
        if ( y1 >= nhighy ) {
          if ( y1 == nhighy ) {
            linkEventsOpposite( obstacle, node, FLAG_EAST );
          } else {
            linkIfVisible( added, obstacle, node, FLAG_EAST );
          }
        }
        if ( y2 <= nlowy ) {
          if ( y2 == nlowy ) {
            linkEventsOpposite( obstacle, node, FLAG_SOUTH );
          } else {
            linkIfVisible( added, obstacle, node, FLAG_SOUTH );
          }
        }
      }
    }
  }

  /**
   * Links the two events unless one of the edge obstacles in temp lies between them.
   */
  private void linkIfVisible( CoordinateList temp, SweepEvent src, SweepEvent dest, byte dir ) {
    //check if intersection exists
    boolean foundAnyIntersection = false;
    double y1 = src.low();
    double y2 = src.high();
    double y3 = dest.low();
    double y4 = dest.high();

    // For FLAG_SOUTH, src ends at y2 before dest starts at y3, and an edge obstacle whose high
    // lies in [y2, y3] blocks. For FLAG_EAST, src starts at y1 after dest ends at y4, and an edge
    // obstacle whose low lies in [y4, y1] blocks. All edge obstacles in temp are active at the
    // current x.
    if ( dir == FLAG_SOUTH ) {
      for ( CoordinateIterator iter = temp.cursor(); iter.ok() && !foundAnyIntersection; iter.next() ) {
        SweepEvent tempEvent = (SweepEvent)iter.current();
        tempEvent.low();
        double highy = tempEvent.high();
        if ( ( highy >= y2 ) && ( highy <= y3 ) ) {
          foundAnyIntersection = true;
        }
      }
    } else {
      for ( CoordinateIterator iter = temp.cursor(); iter.ok() && !foundAnyIntersection; iter.next() ) {
        SweepEvent tempEvent = (SweepEvent)iter.current();
        double lowy = tempEvent.low();
        tempEvent.high();
        if ( ( lowy <= y1 ) && ( lowy >= y4 ) ) {
          foundAnyIntersection = true;
        }
      }
    }

    if ( !foundAnyIntersection ) {
      linkEvents( src, dest, dir );
    }
  }

  /**
   * Adds an open and a close event for each node.
   */
  private void addNodeRects() {
    EdgeMap2 pointNodes = graph.getDataProvider( RoutingConstants.ANYPLACEHOLDER );
    for ( NodeCursor nc = nodeSet.cursor(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      Bounds2 rect = graph.getBounds( node );
      //marked nodes are reduced to a small square around their center
      if ( pointNodes != null && pointNodes.asBoolean( node ) ) {
        // A marked node becomes a 1 by 1 square around its center; for example, center (10,20)
        // gives x 9.5 to 10.5 and y 19.5 to 20.5.
        rect = new Bounds2( graph.getCenterX( node ) - 0.5, graph.getCenterY( node ) - 0.5, 1.0, 1.0 );
      }
      double minX = rect.getX();
      double maxX = minX + rect.getWidth();
      double minY = rect.getY();
      double maxY = minY + rect.getHeight();
      // sequenceId is reset only in the constructor, so ids stay unique across both passes and
      // repeated runs.
      sequenceId++;
      SweepEvent open = addOpenEvent2( sortedEvents, minX, minY, maxY, sequenceId, node );
      nodeToState.put( open, new SweepNodeData() );
      // The close event reuses the open event's sequence id. IdentityEquality compares only ids,
      // so passing this close event to horizontalTree.remove takes the node's open event out of
      // the tree.
      addCloseEvent( sortedEvents, maxX, minY, maxY, sequenceId, node );
    }
  }

  /**
   * Returns whether the segment from p to q at the given node ends at a strong port constraint
   * or a fixed port candidate of an edge that is not routed.
   */
  boolean isBlockedBetween( Node node, Point p, Point q, EdgeMap2 routedEdges ) {
    // p is the end at the node, and the side the segment leaves by follows its direction. In the
    // transposed pass the same direction maps to the rotated side, so the side always refers to
    // the untransposed graph. Segments that are not axis-parallel keep ANY.
    byte side = (byte)PortSide.ANY.getValue();
    if ( vertical ) {
      if ( p.x == q.x && p.y < q.y ) {
        side = (byte)PortSide.SOUTH.getValue();
      } else if ( p.x == q.x && p.y > q.y ) {
        side = (byte)PortSide.NORTH.getValue();
      } else if ( p.y == q.y && p.x < q.x ) {
        side = (byte)PortSide.EAST.getValue();
      } else if ( p.y == q.y && p.x > q.x ) {
        side = (byte)PortSide.WEST.getValue();
      }
    } else {
      if ( p.x == q.x && p.y < q.y ) {
        side = (byte)PortSide.EAST.getValue();
      } else if ( p.x == q.x && p.y > q.y ) {
        side = (byte)PortSide.WEST.getValue();
      } else if ( p.y == q.y && p.x < q.x ) {
        side = (byte)PortSide.SOUTH.getValue();
      } else if ( p.y == q.y && p.x > q.x ) {
        side = (byte)PortSide.NORTH.getValue();
      }
    }
    int mask = side == PortSide.ANY.getValue() ? PortSide3.ANY.getValue() : side;
    graph.getDataProvider( GraphKeys.SOURCE_PORT_CONSTRAINT_KEY );
    graph.getDataProvider( GraphKeys.TARGET_PORT_CONSTRAINT_KEY );
    for ( EdgeCursor ec = node.edges(); ec.ok(); ec.next() ) {
      Edge edge = ec.edge();
      // Only edges outside the routed set keep their ports, so only they can block.
      if ( !routedEdges.asBoolean( edge ) ) {
        if ( edge.source() == node ) {
          PortLocation constraint = PortLocation.sourceLocation( graph, edge );
          if ( constraint != null && constraint.isFixed()
              && ( constraint.isAnySide() || (byte)constraint.getSide().getCode() == side ) ) {
            Point port = graph.getSourcePosition( edge );
            // A port blocks when it lies within 1 of the segment's line: the x of a vertical
            // segment or the y of a horizontal one. Only strong constraints on the derived side,
            // or at any side, count.
            if ( p.x == q.x && Math.abs( p.x - port.x ) < 1.0 ) {
              return true;
            }
            if ( p.y == q.y && Math.abs( p.y - port.y ) < 1.0 ) {
              return true;
            }
          }
        }
        if ( edge.target() == node ) {
          PortLocation constraint = PortLocation.targetLocation( graph, edge );
          if ( constraint != null && constraint.isFixed()
              && ( constraint.isAnySide() || (byte)constraint.getSide().getCode() == side ) ) {
            Point port = graph.getTargetPosition( edge );
            if ( p.x == q.x && Math.abs( p.x - port.x ) < 1.0 ) {
              return true;
            }
            if ( p.y == q.y && Math.abs( p.y - port.y ) < 1.0 ) {
              return true;
            }
          }
        }
        if ( isBlockedByPortCandidate( edge, true, mask, node, p, q ) ) {
          return true;
        }
        if ( isBlockedByPortCandidate( edge, false, mask, node, p, q ) ) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isBlockedByPortCandidate( Edge edge, boolean source, int mask, Node node, Point p, Point q ) {
    Iterable candidates = PortConstraintUtils.getPortConstraints( graph, edge, source );
    if ( candidates != null && !( (Collection)candidates ).isEmpty() ) {
      for ( Iterator iterator = candidates.iterator(); iterator.hasNext(); ) {
        PortConstraint candidate = (PortConstraint)iterator.next();
        // Only fixed candidates allowing the derived direction count. Their position is the node
        // center plus the candidate offset.
        if ( candidate.isFixed() && candidate.hasSide( PortSide3.fromValue( mask ) ) ) {
          Point port = Point.add( graph.getCenter( node ), new Point( candidate.getX(), candidate.getY() ) );
          if ( p.x == q.x && Math.abs( p.x - port.x ) < 1.0 ) {
            return true;
          }
          if ( p.y == q.y && Math.abs( p.y - port.y ) < 1.0 ) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Adds an open and a close event for each vertical segment of the edges.
   */
  private void addEdgeSegments() {
    // Marks the edges being routed; only the other edges at a node can block in isBlockedBetween.
    EdgeMap routedEdges = LabelMapFactory.edgeMapOf( new boolean[ graph.edgeCount() ] );
    for ( EdgeCursor ec = nodes.cursor(); ec.ok(); ec.next() ) {
      routedEdges.setBool( ec.edge(), true );
    }
    EdgeMap2 pointNodes = graph.getDataProvider( RoutingConstants.ANYPLACEHOLDER );

    for ( EdgeCursor ec = nodes.cursor(); ec.ok(); ec.next() ) {
      Edge edge = ec.edge();

      double haloY = this.halo;
      double haloX = this.halo;
      //edges at marked nodes only get a small extension
      if ( ( pointNodes != null ) && pointNodes.asBoolean( edge.source() ) ) {
        haloX = 1d;
        haloY = 1d;
      }

      CoordinateList path = graph.getFullPathSet( edge );
      if ( !path.isEmpty() ) {
        Bounds first = path.firstCell();
        Point p = (Point)first.value();
        int pos = 0;
        for ( Bounds cell = first.next(); cell != null; cell = cell.next(), pos++ ) {
          Point q = (Point)cell.value();
          // Only vertical segments, equal in x within EPSILON, become obstacles here. Horizontal
          // segments are handled in the other pass, where the graph is transposed.
          if ( Math.abs( p.x - q.x ) < EPSILON ) {
            // pos counts segments from 0, so pos 0 is the first segment and path.size() - 2 the
            // last. A first or last segment that ends at a blocking port adds no obstacle.
            if ( ( pos == 0 ) && isBlockedBetween( edge.source(), p, q, routedEdges ) ) {
              //the first segment is blocked by its port
            } else if ( ( pos == path.size() - 2 ) && isBlockedBetween( edge.target(), q, p, routedEdges ) ) {
              //the last segment is blocked by its port
            } else {
              double lowY = Math.min( p.y, q.y );
              double highY = Math.max( p.y, q.y );
              //shrink the extension if the last segment is blocked
              if ( pos == path.size() - 3 ) {
                Point last = (Point)cell.next().value();
                if ( isBlockedBetween( edge.target(), last, q, routedEdges ) ) {
                  haloY = Math.max( -haloY, 0.5d * ( lowY - highY ) );
                }
              }
              sequenceId++;
              // The obstacle is the segment widened by haloX on both sides and extended by haloY
              // at both ends. Example: halo 3 and a segment at x 50 from y 10 to 40 give x 47 to
              // 53, y 7 to 43.
              addOpenEvent2(
                  sortedEvents,
                  p.x - haloX, lowY - haloY, highY + haloY, sequenceId, edge
              );
              addCloseEvent(
                  sortedEvents,
                  p.x + haloX, lowY - haloY, highY + haloY, sequenceId, edge
              );
              additionalObstacleCount++;
            }
          }
          p = q;
        }
      }
    }
  }

  /**
   * Builds the open and closing events for the vertical patches.
   */
  private void buildVerticalEvents() {
    for ( CoordinateIterator iter = verticalSightPatches.cursor(); iter.ok(); iter.next() ) {
      //this is the patch
      SightPatch sp = (SightPatch)iter.current();

      sequenceId++;
      //create the events
      addOpenEvent2(
          verticalSegments,
          sp.start.x, sp.start.y, sp.end.y, sequenceId, sp
      );
      addCloseEvent(
          verticalSegments,
          sp.end.x, sp.start.y, sp.end.y, sequenceId, sp
      );
    }


    //sort all
    verticalSegments.sort( new EventComparator() );
  }

  /**
   * Builds the open and closing events for the horizontal patches.
   */
  private void buildHorizontalEvents() {
    for ( CoordinateIterator iter = horizontalSightPatches.cursor(); iter.ok(); iter.next() ) {
      //this is the patch
      SightPatch sp = (SightPatch)iter.current();

      sequenceId++;
      //create the events
      addOpenEvent2(
          horizontalSegments,
          sp.start.x, sp.start.y, sp.end.y, sequenceId, sp
      );
      addCloseEvent(
          horizontalSegments,
          sp.end.x, sp.start.y, sp.end.y, sequenceId, sp
      );
    }


    //sort all
    horizontalSegments.sort( new EventComparator() );
  }

  /**
   * Creates an open event, adds it to the list and returns it.
   */
  private SweepEvent addOpenEvent2( CoordinateList work, double x1, double lowY, double highY, long sequenceId, Object data ) {
    SweepEvent open = new SweepEvent(
        x1, lowY, highY,
        (byte)8, sequenceId
    );
    open.setData( data );
    work.add( open );
    return open;
  }

  /**
   * Creates a close event, adds it to the list and returns it.
   */
  private SweepEvent addCloseEvent( CoordinateList work, double x1, double lowY, double highY, long sequenceId, Object data ) {
    SweepEvent close = new SweepEvent(
        x1, lowY, highY,
        (byte)-8, sequenceId
    );
    close.setData( data );
    work.add( close );
    return close;
  }

  /**
   * Orders events by x, then by their low and high y.
   */
  static class EventComparator implements Comparator<Object> {
    @Override
    public int compare( Object a, Object b ) {
      int r = IntMath.compare( ( (SweepEvent)a ).x(), ( (SweepEvent)b ).x() );
      if ( r != 0 ) {
        return r;
      }
      r = IntMath.compare( ( (SweepEvent)a ).low(), ( (SweepEvent)b ).low() );
      if ( r != 0 ) {
        return r;
      }
      return IntMath.compare( ( (SweepEvent)a ).high(), ( (SweepEvent)b ).high() );
    }
  }

  /**
   * Compares sweep events by their id.
   */
  static class IdentityEquality extends Equality {
    @Override
    public boolean equal( Object a, Object b ) {
      SweepEvent aNode = (SweepEvent)a;
      SweepEvent bNode = (SweepEvent)b;
      // Ids come from sequenceId: a node's open and close events share one, and every free event
      // gets its own.
      return ( aNode.id() == bNode.id() );
    }
  }

  static abstract class Equality {
    abstract public boolean equal( Object a, Object b );
  }


  class TreeNode {
    TreeNode left;
    TreeNode right;
    double key;
    Object value;

    public TreeNode( double key, Object value ) {
      left = null;
      right = null;
      this.key = key;
      this.value = value;
    }
  }

  class SweepTree {
    /**
     * Unbalanced binary search tree keyed by low y. Equal keys go to the right subtree, so events
     * with the same low keep insertion order in toList. No rebalancing is done, so depth depends
     * on insertion order.
     */
    private TreeNode root;
    private int size;
    private Equality equality;

    public SweepTree( Equality equality ) {
      this.equality = equality;
      this.root = null;
      this.size = 0;
    }

    /**
     * Inserts the value under the given key. Equal keys are inserted to the right.
     */
    public boolean insert( double key, Object value ) {
      boolean success = false;
      if ( size == 0 ) {
        this.root = new TreeNode( key, value );
        if ( root != null ) {
          success = true;
          this.size++;
        }
        return success;
      }
      TreeNode current = root;
      TreeNode parent = root;
      while ( current != null ) {
        parent = current;
        if ( key < current.key ) {
          current = current.left;
        } else {
          current = current.right;
        }
      }
      current = new TreeNode( key, value );
      if ( current != null ) {
        success = true;
        if ( key < parent.key ) {
          parent.left = current;
        } else {
          parent.right = current;
        }
      }
      this.size++;
      return success;
    }

    private TreeNode[] neighbors( TreeNode node, double key ) {
      boolean stop = false;
      TreeNode[] result = new TreeNode[2];
      TreeNode current = node;
      TreeNode last = current;

      while ( current != null && !stop ) {
        if ( key == current.key ) {
          stop = true;
          break;
        }
        last = current;
        if ( key < current.key ) {
          current = current.left;
        } else {
          current = current.right;
        }
      }
      if ( !stop ) {
        result[ 0 ] = null;
        result[ 1 ] = null;
      } else {
        result[ 0 ] = last;
        result[ 1 ] = current;
      }
      return result;
    }

    /**
     * Removes the element with the given key that is equal to the given value according
     * to the equality predicate. Returns the stored value, or <code>null</code> if there is none.
     */
    public Object remove( double key, Object value ) {
      if ( size == 0 ) {
        return null;
      }

      boolean stop = false;
      TreeNode last = root;
      TreeNode current = root;

      // neighbors finds the first node with the key below current, together with its parent. When
      // current itself has the key, both are current and last keeps the earlier parent. If the
      // id differs, the search continues in the right subtree, where further equal keys lie.
      while ( current != null && !stop ) {
        TreeNode neighbors[] = neighbors( current, key );
        if ( neighbors[ 0 ] != null || neighbors[ 1 ] != null ) {
          if ( neighbors[ 0 ] != neighbors[ 1 ] ) {
            last = neighbors[ 0 ];
          }
          current = neighbors[ 1 ];
          // Nodes are matched by equality, i.e. by event id for IdentityEquality, not by key
          // alone.
          if ( equality.equal( value, current.value ) ) {
            stop = true;
            break;
          }
          last = current;
          current = current.right;
          continue;
        }
        break;
      }

      if ( stop ) {
        TreeNode rem = current;
        TreeNode next = null;
        if ( rem.right == null ) {
          //take the left child ...
          next = current.left;
        } else if ( rem.right.left == null ) {
          // The right child has no left subtree, so it takes the place of the removed node and
          // adopts its left subtree.
          next = current.right;
          next.left = rem.left;
        } else {
          //the leftmost node of the right subtree replaces the removed node
          TreeNode from = current.right;
          while ( true ) {
            if ( from.left.left != null ) {
              from = from.left;
            } else {
              break;
            }
          }
          next = from.left;
          from.left = next.right;
          next.left = rem.left;
          next.right = rem.right;
        }

        // last equals rem only when the removed node is the root, because last starts at root and
        // otherwise holds the parent.
        if ( last == rem ) {
          root = next;
          size--;
          return rem.value;
        }
        //rewire ...
        boolean left = ( rem.key < last.key ? true : false );
        if ( left ) {
          last.left = next;
        } else {
          last.right = next;
        }
        size--;
        return rem.value;
      }
      return null;
    }

    /**
     * Returns the stored values in key order as a coordinate list
     */
    public CoordinateList toList() {
      // Returns a fresh list, so callers walk a snapshot and may insert into or remove from the
      // tree meanwhile, as processEvents and splitOpenEvents do. Events inserted during such a
      // walk are not visited.
      CoordinateList result = new CoordinateList();
      ObjectStack stack = new ObjectStack( size );
      TreeNode pos;
      for ( pos = root; pos != null; pos = pos.left ) {
        stack.push( pos );
      }
      while ( !stack.isEmpty() ) {
        TreeNode current = (TreeNode)stack.pop();
        result.add( current.value );
        for ( pos = current.right; pos != null; pos = pos.left ) {
          stack.push( pos );
        }
      }
      return result;
    }

    private CoordinateList collectInOrder( TreeNode node, CoordinateList list ) {
      if ( node != null ) {
        collectInOrder( node.left, list );
        list.add( node.value );
        collectInOrder( node.right, list );
      }
      return list;
    }
  }

  /**
   * Records pairs of crossing patches of different kinds whose common area exceeds epsilon in both directions.
   */
  private final class IntersectionListener implements BoxIntersection.PairHandler {
    private final Rectangle r1;
    private final Rectangle r2;
    private final Rectangle r3;
    private final double epsilon;

    public IntersectionListener( Rectangle r1, Rectangle r2, Rectangle r3, double epsilon ) {
      this.r1 = r1;
      this.r2 = r2;
      this.r3 = r3;
      this.epsilon = epsilon;
    }

    @Override
    public final void handle( Object a, Object b ) {
      SegmentRect ar = (SegmentRect)a;
      SegmentRect br = (SegmentRect)b;
      //segments do not intersect if parallel
      if ( ar.segment.kind() != br.segment.kind() ) {
        r1.setFrame( ar.x, ar.y, ar.width, ar.height );
        r2.setFrame( br.x, br.y, br.width, br.height );
        Rectangle.intersect( r1, r2, r3 );
        // Touching patches share only an edge and give zero width or height, so they are not
        // counted; only overlaps over EPSILON in both directions are.
        if ( r3.width > epsilon && r3.height > epsilon ) {
          CoordinateList la = (CoordinateList)segmentMap.get( ar.segment );
          la.add( br.segment );
          CoordinateList lb = (CoordinateList)segmentMap.get( br.segment );
          lb.add( ar.segment );

          intersectionCount += 1;
        }
      }
    }
  }

  /**
   * Sight patch geometry wrapper
   */
  static class SegmentRect extends Bounds2 {
    SightPatch segment;

    SegmentRect( SightPatch sp ) {
      super( sp.start.x, sp.start.y,
          sp.end.x - sp.start.x,
          sp.end.y - sp.start.y );
      this.segment = sp;
    }

    @Override
    public Bounds2 getBounds() {
      return this;
    }
  }
}
