/*
 * Builds a configured layout or edge-routing algorithm object for each supported layout kind,
 * together with two names and a directed flag. Each constant pairs a base name with a factory
 * method reference, and createLayout calls that factory. The hierarchic and incremental hierarchic
 * constants share one configuration routine and differ only in the mode they pass. Some factories
 * return their algorithm inside a new GraphCopyLayouter through wrapInLayout, while others return it bare.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.A.C.A.CycleStyle;
import com.syvoto.A.C.A.StarStyle;
import com.syvoto.A.C.B.OrthogonalDistances;
import com.syvoto.layout.labeling.GroupLayoutStyle;
import com.syvoto.layout.core.CompositeLayoutStep;
import com.syvoto.layering.simplex.LayeringStrategy;
import com.syvoto.layering.simplex.EdgeDirectedness;
import com.syvoto.layering.simplex.EdgeRouterSettings;
import com.syvoto.layering.simplex.SimplexLayouter;
import com.syvoto.layering.simplex.VerticalAlignment;
import com.syvoto.layering.simplex.RoutingStyleSet;
import com.syvoto.layering.simplex.ReductionLevel;
import com.syvoto.layering.simplex.RoutingStyle;
import com.syvoto.layering.simplex.LayoutMode;
import com.syvoto.routing.orthogonal.OrthogonalEdgeRouter;
import com.syvoto.tree.layout.PathStyle;
import com.syvoto.tree.layout.LeafStackingMode;
import com.syvoto.tree.layout.TreeLayouter3;
import com.syvoto.tree.layout.LeafStacker;
import com.syvoto.tree.layout.ChildAlignment;
import com.syvoto.layout.core.ComponentLayoutStage;
import com.syvoto.layout.core.ComponentArrangement;
import com.syvoto.layout.core.PortNodeStore;
import com.syvoto.layout.core.GraphCopyLayouter;
import com.syvoto.A.C.PartitionArrangement;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutChain;
import com.syvoto.A.C.ChildOrder;

/**
 * All layout types the algorithm library is able to provide. Provides all necessary information for
 * creating and configuring such a layouter.
 */
@SuppressWarnings("nls")
enum LayoutType
{
  CIRCULAR("Circular Layout", LayoutType::createCircular, false),
  HIERARCHIC("Hierarchic Layout", LayoutType::createHierarchic, true),
  INCREMENTAL_HIERARCHIC("Hierarchic Layout Selected Nodes", LayoutType::createIncrementalHierarchic, true),
  ORGANIC("Organic Layout", LayoutType::createOrganic, false),
  ORTHOGONAL("Orthogonal Layout", LayoutType::createOrthogonal, true),
  RADIAL("Radial Layout", LayoutType::createRadial, false),
  TREE("Tree Layout", LayoutType::createTree, false),
  ORTHOGONAL_ROUTER("Orthogonal Edge Router", LayoutType::createOrthogonalRouter, true),
  ORGANIC_ROUTER("Organic Edge Router", LayoutType::createOrganicRouter, false);

  private final String yfilesName;
  private final String displayName;
  private final LayoutFactory factory;
  /**
   * True only for the hierarchic, incremental hierarchic, orthogonal and orthogonal router
   * constants; it is only stored here and returned by isDirected.
   */
  private final boolean directed;

  LayoutType( final String baseName, final LayoutFactory factory, final boolean isDirected )
  {
    // For example "Hierarchic Layout Selected Nodes" becomes
    // "yfiles.HierarchicLayoutSelectedNodes", while the display name keeps the spaces: "yFiles
    // Hierarchic Layout Selected Nodes".
    this.yfilesName = "yfiles." + removeNonWordChars( baseName );
    this.displayName = "yFiles " + baseName;
    this.factory = factory;
    this.directed = isDirected;
  }

  String getYfilesName()
  {
    return this.yfilesName;
  }

  String getDisplayName()
  {
    return this.displayName;
  }

  boolean isDirected()
  {
    return this.directed;
  }

  /**
   * Every shown factory builds its objects with new, so each call returns a separately configured
   * instance and repeated runs share no algorithm state.
   */
  LayoutHost createLayout()
  {
    return this.factory.create();
  }

  private static LayoutHost createCircular()
  {
    final com.syvoto.A.C.J.CircularLayout circular = new com.syvoto.A.C.J.CircularLayout();
    final ComponentLayoutStage ws = ( ComponentLayoutStage ) circular.getComponentStage();
    ws.setArrangement( ComponentArrangement.ROWS );

    final PartitionArrangement defaults = circular.getPartitionArrangement();
    final ChildOrder b = new ChildOrder();
    b.setSizeOrder( false );
    defaults.setChildOrder( b );
    defaults.setTurnShare( 0.95 );

    return circular;
  }

  // settings shared by the from-scratch and the incremental hierarchic layout
  private static SimplexLayouter configureHierarchic( final LayoutMode rMode )
  {
    final SimplexLayouter h = new SimplexLayouter();

    final com.syvoto.layering.simplex.LayerNodePlacer ps = ( com.syvoto.layering.simplex.LayerNodePlacer ) h.getNodePlacer();
    ps.setBarycenterMode( true );
    ps.setFromSketchMode( false );
    ps.setBendReduction( ReductionLevel.MAXIMAL );
    ps.setCompaction( false );

    h.setLayoutMode( rMode );
    h.setComponentStageEnabled( false );
    h.setNodeToNodeDistance( 30 );
    h.setNodeToEdgeDistance( 15 );
    h.setEdgeToEdgeDistance( 15 );
    h.setMinimumLayerDistance( 10 );
    h.setOrientation( PortNodeStore.TOP_TO_BOTTOM );

    h.setOrientationStageEnabled( true );
    h.setLayeringStrategy( LayeringStrategy.HIERARCHICAL_OPTIMAL );
    h.setRouteMode( com.syvoto.layering.simplex.RouteMode.TOPMOST );
    h.setGroupingEnabled( false );
    h.setLabelingEnabled( false );
    h.setSelfLoopStageEnabled( false );
    h.setParallelEdgeStageEnabled( false );

    final EdgeRouterSettings esr = h.getLayeringConfig();
    esr.setLineType( new RoutingStyleSet( RoutingStyle.ORTHOGONAL ) );
    esr.setMinLength( 30 );
    esr.setMinSegmentLength( 30 );
    esr.setMinFirstSegmentLength( 15 );
    esr.setMinLastSegmentLength( 20 );
    esr.setMinSlope( 0.25 );
    esr.setAlternating( false );
    esr.setDirected( false );
    esr.setRecursiveEdgeStyle( EdgeDirectedness.OFF );

    final VerticalAlignment config = h.getVerticalAlignment();
    // Reads two values back from h after all the setters above have run, so this step depends on
    // coming after them in this method.
    final double p = Math.min( h.getNodeToNodeDistance(), h.getNodeToEdgeDistance() );
    config.setMinimumDistance( p );
    config.setMinimumLayerHeight( 0.0 );
    config.setAlignment( 0.5 );
    config.setLabelMode( com.syvoto.layering.simplex.ConsiderationMode.CONSIDER_FOR_DRAWING );

    return h;
  }

  private static LayoutHost createHierarchic()
  {
    // Runs from-scratch mode and wraps the result once in a GraphCopyLayouter.
    return wrapInLayout( configureHierarchic( LayoutMode.FROM_SCRATCH ) );
  }

  private static LayoutHost createIncrementalHierarchic()
  {
    // Uses incremental mode and places an IncrementalSelectionLayout between the configured
    // algorithm and the outer GraphCopyLayouter.
    return wrapInLayout( new IncrementalSelectionLayout( configureHierarchic( LayoutMode.INCREMENTAL ) ) );
  }

  private static LayoutHost createOrganic()
  {
    final com.syvoto.A.C.A.OrganicLayout o = new com.syvoto.A.C.A.OrganicLayout();
    final ComponentLayoutStage ws = ( ComponentLayoutStage ) o.getComponentStage();
    ws.setArrangement( ComponentArrangement.ROWS );

    o.setCycleStyle( CycleStyle.CIRCULAR );
    o.setChainStyle( com.syvoto.layout.force.RoutingStyle.NONE );
    o.setStarStyle( StarStyle.RADIAL );
    o.setParallelStyle( com.syvoto.layout.force.NodeShape.RADIAL );
    o.setComponentStageEnabled( true );
    return o;
  }

  private static LayoutHost createOrthogonal()
  {
    final com.syvoto.A.C.B.OrthogonalLayout o = new com.syvoto.A.C.B.OrthogonalLayout();
    final ComponentLayoutStage ws = ( ComponentLayoutStage ) o.getComponentStage();
    ws.setArrangement( ComponentArrangement.ROWS );

    o.setStyle( GroupLayoutStyle.NORMAL );
    final OrthogonalDistances m = o.getDistances();
    m.setNodeDistance( 30 );
    m.setNodeEdgeDistance( 30 );
    m.setEdgeDistance( 10 );

    o.setGridSize( 25 );
    o.Á( true );
    o.Â( true );
    o.ª( true );
    o.À( true );
    o.º( true );
    o.¤( false );
    o.£( false );
    o.T( false );
    o.¥( false );
    o.µ( false );

    return wrapInLayout( o );
  }

  private static LayoutHost createRadial()
  {
    // Returned with its default settings and, unlike the hierarchic, orthogonal and orthogonal
    // router results, not wrapped in a GraphCopyLayouter.
    return new com.syvoto.A.C.H.RadialLayout();
  }

  private static LayoutHost createTree()
  {
    final TreeLayouter3 o = new TreeLayouter3();
    final ComponentLayoutStage ws = ( ComponentLayoutStage ) o.getComponentStage();
    ws.setArrangement( ComponentArrangement.ROWS );

    o.setLevelDistance( 20 );
    o.setSiblingDistance( 40 );
    o.setPathStyle( PathStyle.PLAIN );
    o.setOrientation( PortNodeStore.TOP_TO_BOTTOM );
    o.setLeafStackingMode( LeafStackingMode.SIBLINGS_ON_SAME_LAYER );
    o.setChildAlignment( ChildAlignment.NODE_CENTER );
    o.setParentAlignment( 0.5 );
    o.setVerticalAlignment( 0.5 );

    // The configured o is handed to the LeafStacker constructor, and that LeafStacker, not o, is
    // what this factory returns.
    final LeafStacker s = new LeafStacker( o );
    s.setTreeMode( true );
    s.setCoreLayouter( new com.syvoto.A.C.K.OrganicEdgeRouter() );
    s.setSelectionKey( com.syvoto.A.C.K.OrganicEdgeRouter.AFFECTED_EDGES_KEY );
    return s;
  }

  private static LayoutHost createOrthogonalRouter()
  {
    final OrthogonalEdgeRouter o = new OrthogonalEdgeRouter();
    o.setRigModification( false );
    o.setRouteMode( com.syvoto.routing.orthogonal.RoutingConstants.ROUTE_ALL_EDGES );
    final com.syvoto.layout.portgroups.PenaltySettingsBase pen = o.getPenaltySettings().getPenaltySettings();
    pen.setBendCost( 3. );
    pen.setMaxIntersectionPenalty( 1. );

    return wrapInLayout( o );
  }

  private static LayoutHost createOrganicRouter()
  {
    final com.syvoto.A.C.K.OrganicEdgeRouter or = new com.syvoto.A.C.K.OrganicEdgeRouter();
    or.setRouteAll( true );
    final LayoutChain lc = new LayoutChain();
    lc.append( or.createSpacingStage() );
    lc.append( new com.syvoto.A.C.A.OverlapRemovalStage( 0 ) );

    final CompositeLayoutStep cls = new CompositeLayoutStep();
    cls.addStep( lc );
    cls.addStep( or );
    return cls;
  }

  /**
   * The pattern \W matches every character other than letters, digits and underscore, so spaces
   * and punctuation are dropped, e.g. "Tree Layout" becomes "TreeLayout".
   */
  private static String removeNonWordChars( final String layoutName )
  {
    return layoutName.replaceAll( "\\W", "" );
  }

  /**
   * Creates a new GraphCopyLayouter on each call and hands it the given algorithm through setNext.
   */
  private static GraphCopyLayouter wrapInLayout( final LayoutHost algorithm )
  {
    final GraphCopyLayouter layout = new GraphCopyLayouter();
    layout.setNext( algorithm );
    return layout;
  }

  /**
   * A single-method interface, so the enum constants can pass the static factory methods as method
   * references.
   */
  private static interface LayoutFactory
  {
    LayoutHost create();
  }
}
