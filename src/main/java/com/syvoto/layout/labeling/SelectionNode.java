/*
 * Runs a layout pass over the layer graph. It picks an edge source (chain or alternate) and lets
 * it fill a result bundle. It then prepares the environment, swaps edges, reorders subgraphs and,
 * if enabled, reroutes the edges of multi-edge components as a fallback. Finally it finishes the
 * labels and spreads label metrics over each edge's bends. setLayerContext must be called before
 * layout or cleanup, since both use the layer context. Unless the ordering is trivial, the
 * alternate algorithm switches this object to the chain algorithm.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.ConnectivityCheck;

/**
 * Handles selection and application of a layout for an edge subbundle on the
 * edge level.
 */
class SelectionNode implements LabelMover
{
  private NodeComparator graphModel;
  private NodeOrdering layoutOptions;
  private LabelLayoutGraph layerContext;
  private LabelEnvironment mainGraph;
  private EdgeList inputNodes;
  /**
   * The bundle filled by the chosen edge source and handed to the SubgraphReorderer.
   */
  private EdgeList resultNodes;
  /**
   * Either ALGORITHM_CHAIN or ALGORITHM_ALTERNATE; any other value makes createAlgorithm throw.
   */
  private int algorithm = 0;
  private boolean keepEmpty = true;
  private boolean fallbackEnabled = false;
  public static final int ALGORITHM_CHAIN = 0;
  public static final int ALGORITHM_ALTERNATE = 1;


  /** Initialize this algorithm. */
  public SelectionNode( LabelEnvironment mainGraph, EdgeList inputNodes )
  {
    setGraph( mainGraph );
    this.inputNodes = inputNodes;
  }


  /**
   * @see LabelMover#cleanup()
   */
  @Override
  public void cleanup( )
  {
    // Throws NullPointerException if no layer context has been set.
    layerContext.dispose( );
  }


  /** Whether the node is an end of one of the edges given to the constructor. */
  @Override
  public boolean holds( com.syvoto.geom.Node node )
  {
    for ( EdgeCursor ec = nodes( ).cursor( ); ec.ok( ); ec.next( ) )
    {
      if ( ec.edge( ).source( ) == node || ec.edge( ).target( ) == node )
        return true;
    }
    return false;
  }

  /** The edges given to the constructor. */
  public EdgeList nodes( )
  {
    return inputNodes;
  }


  public LabelEnvironment getMainGraph( )
  {
    return mainGraph;
  }


  /**
   * Set the environment. This method does not set a layer context.
   */
  public void setGraph( LabelEnvironment mainGraph )
  {
    this.mainGraph = mainGraph;
    this.graphModel = mainGraph.getGraph( );
    this.layoutOptions = mainGraph.getOrdering( );
  }


  @Override
  public void setLayerContext( LabelLayoutGraph layoutGraph )
  {
    this.layerContext = layoutGraph;
  }


  public int getAlgorithm( )
  {
    return algorithm;
  }


  /** Select the algorithm used for making the selection. */
  public void setAlgorithm( int algorithm )
  {
    this.algorithm = algorithm;
  }


  public boolean getKeepEmpty( )
  {
    return keepEmpty;
  }


  public void setKeepEmpty( boolean keepEmpty )
  {
    this.keepEmpty = keepEmpty;
  }


  public boolean getFallbackEnabled( )
  {
    return fallbackEnabled;
  }


  public void setFallbackEnabled( boolean fallbackEnabled )
  {
    this.fallbackEnabled = fallbackEnabled;
  }


  /**
   * Collects the edges of all components of the graph that have more than one
   * edge.
   */
  private EdgeList collectSubgraphs( )
  {
    // Components with a single edge are dropped. Example: components of sizes 1, 3 and 2 yield a
    // list of 5 edges.
    EdgeList result = new EdgeList( );
    EdgeList[] components = ConnectivityCheck.edgeListsOf( graphModel, ConnectivityCheck.components( graphModel ) );
    for ( int i = 0; i < components.length; i++ )
    {
      EdgeList part = components[i];
      if ( part.size( ) > 1 )
      {
        result.addAll( part );
      }
    }
    return result;
  }


  /**
   * Layout the selected graph fragment.
   */
  @Override
  public void layout( )
  {
    // The edge array is taken before any step changes the graph, so the spacing at the end covers
    // the edges present at the start.
    Edge[] elist = layerContext.getGraph( ).getEdgeArray( );
    mainGraph.setLayout( layerContext );
    LayoutSession session = LayoutSession.forGraph( layerContext.getGraph( ) );
    session.isCancelled( );
    // Components are collected before the algorithm and the reordering run; the fallback reroutes
    // this earlier set.
    EdgeList specialEdges = collectSubgraphs( );
    session.isCancelled( );
    EdgeSource algorithm = createAlgorithm( );
    try
    {
      algorithm.init( mainGraph );
      resultNodes = algorithm.getBundle( );
      if ( this.algorithm == ALGORITHM_ALTERNATE )
      {
        // The alternate result is reworked at once, and the chain algorithm may be run again; see
        // prepareSubgraph.
        prepareSubgraph( this.resultNodes );
      }
    }
    catch ( RuntimeException ex )
    {
      throw ex;
    }
    session.isCancelled( );
    // Preparation, swapping, node setup and reordering run in this fixed order.
    EnvironmentSetup.prepare( mainGraph );
    session.isCancelled( );
    EdgeSwapper.apply( mainGraph );
    session.isCancelled( );
    mainGraph.initAllNodes( );
    session.isCancelled( );
    SubgraphReorderer reorderer = new SubgraphReorderer( mainGraph );
    reorderer.setKeepEmpty( keepEmpty );
    reorderer.setResultNodes( resultNodes );
    reorderer.run( );
    // The fallback runs only when the session is not cancelled and the fallback is enabled.
    if ( !session.isCancelled( ) && fallbackEnabled )
    {
      EdgeReorderer fallbackLayout = new EdgeReorderer( mainGraph );
      fallbackLayout.reroute( specialEdges );
    }
    // Nodes are computed before the labels of the input edges are finished.
    mainGraph.computeAllNodes( );
    LabelFinalizer.finish( mainGraph, inputNodes );
    for ( int i = 0; i < elist.length; ++i )
    {
      // Each starting edge's label metrics are copied onto its bend edges.
      assignPortSpacing( elist[i], mainGraph.getBends( elist[i] ) );
    }
  }


  /**
   * Returns a new list without locked edges; a null list gives null, which callers must check.
   */
  private EdgeList withoutIgnored( EdgeList bundle )
  {
    if ( bundle == null )
    {
      return null;
    }
    EdgeList result = new EdgeList( );
    for ( EdgeCursor cursor = bundle.cursor( ); cursor.ok( ); cursor.next( ) )
    {
      Edge edge = cursor.edge();
      if ( !mainGraph.isLocked( edge ) )
      {
        result.add( edge );
      }
    }
    return result;
  }


  /**
   * Gives each unlocked part of the edge its own copy of the edge's metrics. Only the first part
   * keeps left space and only the last keeps right space. Example: three parts get (L,0), (0,0)
   * and (0,R), while a single part keeps both.
   */
  private void assignPortSpacing( Edge edge, EdgeList featlist )
  {
    // The metrics for the parts are written back into this same map, keyed by the part edges.
    EdgeMap halfLabelSize = ( EdgeMap ) graphModel.getDataProvider( LayoutKeys.EDGE_MAP_KEY );
    LabelMetrics baseSize = ( LabelMetrics ) halfLabelSize.get( edge );
    featlist = withoutIgnored( featlist );
    // Edges with no metrics or no bend list are left unchanged.
    if ( ( baseSize == null ) || ( featlist == null ) )
    {
      return;
    }
    int index = 0;
    for ( EdgeCursor cursor = featlist.cursor( ); cursor.ok( ); cursor.next( ), ++index )
    {
      LabelMetrics labelSize = baseSize.copy( );
      if ( index > 0 )
      {
        labelSize.setLeft( 0.0 );
      }
      if ( index < featlist.size( ) - 1 )
      {
        labelSize.setRight( 0.0 );
      }
      halfLabelSize.put( cursor.current( ), labelSize );
    }
  }


  private EdgeSource createAlgorithm( )
  {
    switch ( algorithm )
    {
    case ALGORITHM_CHAIN:
      return new ChainEdgeSource( );
    case ALGORITHM_ALTERNATE:
      return new ParallelEdgeRouter( );
    }
    // Reached only for an unknown algorithm value.
    throw new RuntimeException( "Bad subgraph algorithm!" );
  }


  /**
   * Removes redirected edges, restores the result edges and computes the
   * result again with the chain algorithm.
   */
  private void prepareSubgraph( EdgeList resultNodes )
  {
    this.mainGraph.initAllNodes( );
    // For a trivial ordering, only the nodes are computed and the alternate result is kept.
    if ( OrderingChecks.isTrivial( this.graphModel, layoutOptions ) )
    {
      this.mainGraph.computeAllNodes( );
      return;
    }
    // The loop runs over an array, so removing edges from the graph inside it does not disturb the
    // iteration.
    Edge[] edges = this.graphModel.getEdgeArray( );
    for ( int i = 0; i < edges.length; ++i )
    {
      Edge edge = edges[i];
      if ( this.mainGraph.isRedirected( edge ) )
      {
        this.graphModel.removeEdge( edge );
      }
    }
    // Reads the field, which equals the argument here because layout passes the field.
    for ( EdgeCursor cursor = this.resultNodes.cursor( ); cursor.ok( ); cursor.next( ) )
    {
      this.graphModel.restoreEdge( cursor.edge() );
    }
    this.resultNodes = null;
    // Changing the field also makes later layout calls use the chain algorithm.
    setAlgorithm( ALGORITHM_CHAIN );
    EdgeSource algorithm = createAlgorithm( );
    algorithm.init( this.mainGraph );
    this.resultNodes = algorithm.getBundle( );
  }
}
