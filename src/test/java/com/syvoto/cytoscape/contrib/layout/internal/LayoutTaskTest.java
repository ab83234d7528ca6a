/*
 * Tests of the plug-in's layout task through the host stand-in: the activator starts in an OSGi
 * framework, and the tree layout's registered algorithm runs its task on a network view. The laid
 * out nodes move (children below their parent), a hidden node and its edge keep their views, and
 * old edge bends are reset. Also checks the node shapes' outlines, and for each of the other layouts
 * the rule its drawing keeps (read from the views it writes; the selected-nodes layout also takes an
 * edge inside a layer around the nodes between its ends), and that every layout leaves an empty
 * network and a hidden node as they are.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.syvoto.geom.Point;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.DefaultBoundingBox;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.Handle;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class LayoutTaskTest
{
  private static View<CyNode> node( final CyNetworkView view, final double x, final double y )
  {
    final View<CyNode> nv = view.addNodeView( new CyNode() );
    nv.setVisualProperty( BasicVisualLexicon.NODE_X_LOCATION, x );
    nv.setVisualProperty( BasicVisualLexicon.NODE_Y_LOCATION, y );
    nv.setVisualProperty( BasicVisualLexicon.NODE_WIDTH, 40.0 );
    nv.setVisualProperty( BasicVisualLexicon.NODE_HEIGHT, 30.0 );
    return nv;
  }

  private static View<CyEdge> edge( final CyNetworkView view, final View<CyNode> s, final View<CyNode> t )
  {
    return view.addEdgeView( new CyEdge( s.getModel(), t.getModel() ) );
  }

  private static Bend oneHandleBend( final CyNetworkView view, final View<CyEdge> ev )
  {
    final Bend bend = new BendFactory().createBend();
    bend.insertHandleAt( 0, new HandleFactory().createHandle( view, ev, 500, 500 ) );
    return bend;
  }

  private static double y( final View<CyNode> nv )
  {
    return nv.getVisualProperty( BasicVisualLexicon.NODE_Y_LOCATION );
  }

  /** Starts the activator in a framework and runs the layout whose name ends in "." + name. */
  private static void runLayout( final String name, final CyNetworkView view ) throws Exception
  {
    final Map<String, String> config = new HashMap<>();
    config.put( Constants.FRAMEWORK_STORAGE, new File( System.getProperty( "java.io.tmpdir" ), "layout-task-test" ).getPath() );
    config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
    final Framework framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework( config );
    framework.start();
    try
    {
      final BundleContext bc = framework.getBundleContext();
      bc.registerService( UndoSupport.class, new UndoSupport() {}, null );
      bc.registerService( BendFactory.class, new BendFactory(), null );
      bc.registerService( HandleFactory.class, new HandleFactory(), null );
      final CyActivator activator = new CyActivator();
      activator.start( bc );
      CyLayoutAlgorithm algorithm = null;
      for ( ServiceReference<CyLayoutAlgorithm> ref : bc.getServiceReferences( CyLayoutAlgorithm.class, null ) )
      {
        if ( bc.getService( ref ).getName().endsWith( "." + name ) )
        {
          algorithm = bc.getService( ref );
        }
      }
      assertNotNull( algorithm, name );
      final TaskIterator tasks = algorithm.createTaskIterator( view, null, Collections.emptySet(), null );
      while ( tasks.hasNext() )
      {
        tasks.next().run( new TaskMonitor() {} );
      }
      activator.stop( bc );
    }
    finally
    {
      framework.stop();
      framework.waitForStop( 0 );
    }
  }

  @Test
  void treeLayoutMovesVisibleNodesAndLeavesHiddenOnes() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> root = node( view, 0, 0 );
    final View<CyNode> left = node( view, 0, 0 );
    final View<CyNode> right = node( view, 0, 0 );
    final View<CyNode> grandchild = node( view, 0, 0 );
    left.setVisualProperty( BasicVisualLexicon.NODE_SHAPE, NodeShapeVisualProperty.ELLIPSE );
    final View<CyNode> hidden = node( view, 300, 300 );
    hidden.setVisualProperty( BasicVisualLexicon.NODE_VISIBLE, false );
    final View<CyEdge> toLeft = edge( view, root, left );
    edge( view, root, right );
    edge( view, right, grandchild );
    final View<CyEdge> toHidden = edge( view, root, hidden );
    toLeft.setVisualProperty( BasicVisualLexicon.EDGE_BEND, oneHandleBend( view, toLeft ) );
    final Bend hiddenBend = oneHandleBend( view, toHidden );
    toHidden.setVisualProperty( BasicVisualLexicon.EDGE_BEND, hiddenBend );

    runLayout( "TreeLayout", view );

    // children a layer below the root, side by side
    assertTrue( y( left ) > y( root ) + 30 );
    assertEquals( y( left ), y( right ), 1e-9 );
    assertTrue( Math.abs( left.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION )
        - right.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ) ) >= 40 );
    assertTrue( box( grandchild ).getMinY() > box( right ).getMaxY() );
    // the tree edge is straight now; the hidden node and its edge are untouched
    assertNull( toLeft.getVisualProperty( BasicVisualLexicon.EDGE_BEND ) );
    assertEquals( 300, hidden.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ), 0 );
    assertEquals( 300, y( hidden ), 0 );
    assertSame( hiddenBend, toHidden.getVisualProperty( BasicVisualLexicon.EDGE_BEND ) );
  }

  @Test
  void hierarchicEdgesPointDownButOneOfTheCycleAndRunOrthogonally() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 0, 0 ), b = node( view, 0, 0 ), c = node( view, 0, 0 );
    final View<CyNode> d = node( view, 0, 0 ), e = node( view, 0, 0 );
    final List<View<CyEdge>> cycle = List.of( edge( view, a, b ), edge( view, b, c ), edge( view, c, a ) );
    final List<View<CyEdge>> acyclic = List.of( edge( view, a, d ), edge( view, d, e ), edge( view, b, e ) );

    runLayout( "HierarchicLayout", view );

    for ( View<CyEdge> ev : acyclic )
    {
      assertTrue( pointsDown( view, ev ) );
    }
    assertEquals( 2, cycle.stream().filter( ev -> pointsDown( view, ev ) ).count() );
    for ( View<CyEdge> ev : view.getEdgeViews() )
    {
      assertOrthogonal( view, ev );
    }
  }

  @Test
  void circularPutsACyclesNodesOnOneCircle() throws Exception
  {
    // the cycle alone: the layout gives an articulation point a partition apart from the cycle's
    final CyNetworkView view = new CyNetworkView();
    final List<View<CyNode>> cycle = new ArrayList<>();
    for ( int i = 0; i < 5; i++ )
    {
      cycle.add( node( view, 0, 0 ) );
      if ( i > 0 )
      {
        edge( view, cycle.get( i - 1 ), cycle.get( i ) );
      }
    }
    edge( view, cycle.get( 4 ), cycle.get( 0 ) );

    runLayout( "CircularLayout", view );

    // the circle through the first three centres holds the other two
    final Point2D p = centre( cycle.get( 0 ) ), q = centre( cycle.get( 1 ) ), r = centre( cycle.get( 2 ) );
    final double d = 2 * ( p.getX() * ( q.getY() - r.getY() ) + q.getX() * ( r.getY() - p.getY() )
        + r.getX() * ( p.getY() - q.getY() ) );
    final double pp = p.distanceSq( 0, 0 ), qq = q.distanceSq( 0, 0 ), rr = r.distanceSq( 0, 0 );
    final Point2D m = new Point2D.Double( ( pp * ( q.getY() - r.getY() ) + qq * ( r.getY() - p.getY() )
        + rr * ( p.getY() - q.getY() ) ) / d, ( pp * ( r.getX() - q.getX() ) + qq * ( p.getX() - r.getX() )
        + rr * ( q.getX() - p.getX() ) ) / d );
    for ( View<CyNode> nv : cycle )
    {
      assertEquals( m.distance( p ), m.distance( centre( nv ) ), 1e-6 );
    }
  }

  @Test
  void circularDrawsATriangleWithHangingNodesAsATriangle() throws Exception
  {
    // c joins the triangle to a fourth node: c gets a partition apart, a and b one of two nodes
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 0, 0 ), b = node( view, 0, 0 ), c = node( view, 0, 0 );
    edge( view, a, b );
    edge( view, b, c );
    edge( view, c, a );
    edge( view, c, node( view, 0, 0 ) );

    for ( int round = 0; round < 2; round++ )
    {
      runLayout( "CircularLayout", view );

      // no edge, drawn straight between the centres, passes through a third node's box, so the
      // triangle is not flat
      for ( View<CyEdge> ev : view.getEdgeViews() )
      {
        final View<CyNode> s = nodeView( view, ev.getModel().getSource() ), t = nodeView( view, ev.getModel().getTarget() );
        for ( View<CyNode> nv : view.getNodeViews() )
        {
          assertTrue( nv == s || nv == t || !new Line2D.Double( centre( s ), centre( t ) ).intersects( box( nv ) ) );
        }
      }
      // then a and b hang a node each too: every node of the triangle has a partition apart, and
      // the triangle's own partition is empty
      edge( view, a, node( view, 0, 0 ) );
      edge( view, b, node( view, 0, 0 ) );
    }
  }

  @Test
  void orthogonalLayoutAndRouterDrawEverySegmentAxisParallel() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 0, 0 ), b = node( view, 0, 0 ), c = node( view, 0, 0 );
    final View<CyNode> d = node( view, 0, 0 );
    edge( view, a, b );
    edge( view, a, c );
    edge( view, a, d );
    edge( view, b, c );
    edge( view, c, d );
    edge( view, d, b );
    edge( view, a, node( view, 0, 0 ) );
    runLayout( "OrthogonalLayout", view );
    assertOrthogonal( view );

    // the router keeps the nodes where they are
    final CyNetworkView routed = new CyNetworkView();
    final View<CyNode> p = node( routed, 20, 15 ), q = node( routed, 170, 135 ), r = node( routed, 320, 55 );
    edge( routed, p, q );
    edge( routed, p, r );
    edge( routed, q, r );
    edge( routed, node( routed, 120, 15 ), q );
    runLayout( "OrthogonalEdgeRouter", routed );
    assertEquals( 170, q.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ), 0 );
    assertOrthogonal( routed );
  }

  @Test
  void organicLayoutLeavesNoNodesOverlapping() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final List<View<CyNode>> nodes = new ArrayList<>();
    for ( int i = 0; i < 6; i++ )
    {
      nodes.add( node( view, 0, 0 ) );
      for ( int j = 0; j < i && j < 3; j++ )
      {
        edge( view, nodes.get( j ), nodes.get( i ) );
      }
    }

    runLayout( "OrganicLayout", view );

    for ( int i = 0; i < nodes.size(); i++ )
    {
      for ( int j = 0; j < i; j++ )
      {
        assertFalse( box( nodes.get( i ) ).intersects( box( nodes.get( j ) ) ), i + " overlaps " + j );
      }
    }
  }

  @Test
  void radialPutsEachLayerOnACircleAroundTheRoot() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> root = node( view, 0, 0 );
    final List<View<CyNode>> first = new ArrayList<>(), second = new ArrayList<>();
    for ( int i = 0; i < 3; i++ )
    {
      first.add( node( view, 0, 0 ) );
      edge( view, root, first.get( i ) );
      for ( int j = 0; j <= i % 2; j++ )
      {
        second.add( node( view, 0, 0 ) );
        edge( view, first.get( i ), second.get( second.size() - 1 ) );
      }
    }

    runLayout( "RadialLayout", view );

    final Point2D c = centre( root );
    final double r1 = c.distance( centre( first.get( 0 ) ) ), r2 = c.distance( centre( second.get( 0 ) ) );
    assertTrue( r1 > 0 && r2 > r1 );
    first.forEach( nv -> assertEquals( r1, c.distance( centre( nv ) ), 1e-6 ) );
    second.forEach( nv -> assertEquals( r2, c.distance( centre( nv ) ), 1e-6 ) );
  }

  @Test
  void organicRouterTakesAnEdgeAroundANodeInItsWay() throws Exception
  {
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 20, 15 ), b = node( view, 100, 15 ), c = node( view, 180, 15 );
    final View<CyEdge> ac = edge( view, a, c );

    runLayout( "OrganicEdgeRouter", view );

    // the line the host draws: from a's centre through the bends to c's centre
    final List<Point2D> path = new ArrayList<>( bends( view, ac ) );
    path.add( 0, centre( a ) );
    path.add( centre( c ) );
    for ( int i = 1; i < path.size(); i++ )
    {
      assertFalse( new Line2D.Double( path.get( i - 1 ), path.get( i ) ).intersects( box( b ) ) );
    }
    assertEquals( 100, b.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ), 0 );
  }

  @Test
  void selectedNodesLayoutKeepsTheOrderOfTheUnselectedNodes() throws Exception
  {
    // a and b above c and d, with crossing edges b->c and a->d (the from-scratch layout puts b left of a)
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 20, 15 ), b = node( view, 120, 15 );
    final View<CyNode> c = node( view, 20, 115 ), d = node( view, 120, 115 );
    final View<CyNode> e = node( view, 320, 315 );
    e.setVisualProperty( BasicVisualLexicon.NODE_SELECTED, true );
    edge( view, b, c );
    edge( view, a, d );
    edge( view, e, a );

    runLayout( "HierarchicLayoutSelectedNodes", view );

    assertTrue( x( a ) < x( b ) && x( c ) < x( d ) );
    assertEquals( y( a ), y( b ), 1e-9 );
    assertEquals( y( c ), y( d ), 1e-9 );
    assertTrue( y( b ) < y( c ) );
    assertTrue( y( e ) < y( a ) );
  }

  @Test
  void selectedNodesLayoutTakesAnEdgeInsideALayerAroundTheNodesBetween() throws Exception
  {
    // nothing selected: a, b and c keep their layer, d the one below
    final CyNetworkView view = new CyNetworkView();
    final View<CyNode> a = node( view, 20, 15 ), b = node( view, 120, 15 ), c = node( view, 220, 15 );
    final View<CyNode> d = node( view, 120, 115 );
    final View<CyEdge> ac = edge( view, a, c );
    edge( view, b, d );

    runLayout( "HierarchicLayoutSelectedNodes", view );

    final List<Point2D> path = new ArrayList<>( bends( view, ac ) );
    path.add( 0, centre( a ) );
    path.add( centre( c ) );
    for ( int i = 1; i < path.size(); i++ )
    {
      final Line2D segment = new Line2D.Double( path.get( i - 1 ), path.get( i ) );
      assertFalse( segment.intersects( box( b ) ) || segment.intersects( box( d ) ), "segment " + i );
    }
    assertOrthogonal( view, ac );
  }

  @Test
  void everyLayoutLeavesAnEmptyNetworkAndAHiddenNodeAsTheyAre() throws Exception
  {
    for ( LayoutType type : LayoutType.values() )
    {
      final String name = type.getYfilesName().substring( type.getYfilesName().indexOf( '.' ) + 1 );
      final CyNetworkView empty = new CyNetworkView();
      runLayout( name, empty );
      assertTrue( empty.getNodeViews().isEmpty() && empty.getEdgeViews().isEmpty() );

      final CyNetworkView view = new CyNetworkView();
      final View<CyNode> shown = node( view, 0, 0 );
      final View<CyNode> hidden = node( view, 300, 300 );
      hidden.setVisualProperty( BasicVisualLexicon.NODE_VISIBLE, false );
      final View<CyEdge> toHidden = edge( view, shown, hidden );
      final Bend bend = oneHandleBend( view, toHidden );
      toHidden.setVisualProperty( BasicVisualLexicon.EDGE_BEND, bend );
      runLayout( name, view );
      assertEquals( new Rectangle2D.Double( 280, 285, 40, 30 ), box( hidden ), name );
      assertSame( bend, toHidden.getVisualProperty( BasicVisualLexicon.EDGE_BEND ), name );
    }
  }

  @Test
  void shapesGiveWhereALineFromTheCentreLeavesTheOutline()
  {
    final BoundingBox box = new DefaultBoundingBox();
    box.setSize( 40, 20 );
    assertPoint( 20, 0, NodeShapes.ELLIPSE.calculateIntersectionPoint( box, 0, 0, 1, 0 ) );
    final double r = 1 / Math.sqrt( 1 / 400.0 + 1 / 100.0 );
    assertPoint( r, r, NodeShapes.ELLIPSE.calculateIntersectionPoint( box, 0, 0, 1, 1 ) );
    assertPoint( 0, -10, NodeShapes.DIAMOND.calculateIntersectionPoint( box, 0, 0, 0, -1 ) );
    // the diamond's side from (20, 0) to (0, 10) meets the diagonal at x = y = 20 / 3
    assertPoint( 20 / 3.0, 20 / 3.0, NodeShapes.DIAMOND.calculateIntersectionPoint( box, 0, 0, 1, 1 ) );
    assertPoint( 20, 0, NodeShapes.HEXAGON.calculateIntersectionPoint( box, 0, 0, 1, 0 ) );
    assertPoint( 0, 10, NodeShapes.OCTAGON.calculateIntersectionPoint( box, 0, 0, 0, 1 ) );
    assertPoint( 15, 0, NodeShapes.PARALLELOGRAM.calculateIntersectionPoint( box, 0, 0, 1, 0 ) );
    // the triangle's right side from (0, -10) to (20, 10) meets y = 0 at x = 10
    assertPoint( 10, 0, NodeShapes.TRIANGLE.calculateIntersectionPoint( box, 0, 0, 1, 0 ) );
    assertPoint( 20, 10, NodeShapes.RECTANGLE.calculateIntersectionPoint( box, 0, 0, 2, 1 ) );
  }

  private static double x( final View<CyNode> nv )
  {
    return nv.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION );
  }

  private static Point2D centre( final View<CyNode> nv )
  {
    return new Point2D.Double( x( nv ), y( nv ) );
  }

  private static Rectangle2D box( final View<CyNode> nv )
  {
    final double w = nv.getVisualProperty( BasicVisualLexicon.NODE_WIDTH );
    final double h = nv.getVisualProperty( BasicVisualLexicon.NODE_HEIGHT );
    return new Rectangle2D.Double( x( nv ) - w / 2, y( nv ) - h / 2, w, h );
  }

  private static View<CyNode> nodeView( final CyNetworkView view, final CyNode node )
  {
    return view.getNodeViews().stream().filter( nv -> nv.getModel() == node ).findFirst().get();
  }

  private static List<Point2D> bends( final CyNetworkView view, final View<CyEdge> ev )
  {
    final List<Point2D> points = new ArrayList<>();
    final Bend bend = ev.getVisualProperty( BasicVisualLexicon.EDGE_BEND );
    if ( bend != null )
    {
      for ( Handle handle : bend.getAllHandles() )
      {
        points.add( handle.calculateHandleLocation( view, ev ) );
      }
    }
    return points;
  }

  private static boolean pointsDown( final CyNetworkView view, final View<CyEdge> ev )
  {
    return y( nodeView( view, ev.getModel().getTarget() ) ) > y( nodeView( view, ev.getModel().getSource() ) );
  }

  /** assertOrthogonal for every edge, at least one of them bent. */
  private static void assertOrthogonal( final CyNetworkView view )
  {
    assertTrue( view.getEdgeViews().stream().anyMatch( ev -> !bends( view, ev ).isEmpty() ) );
    view.getEdgeViews().forEach( ev -> assertOrthogonal( view, ev ) );
  }

  /**
   * What the host draws, from the source's centre through the bends to the target's centre: every
   * segment is axis-parallel but the first and the last where they stay within their end's box.
   */
  private static void assertOrthogonal( final CyNetworkView view, final View<CyEdge> ev )
  {
    final Rectangle2D source = box( nodeView( view, ev.getModel().getSource() ) );
    final Rectangle2D target = box( nodeView( view, ev.getModel().getTarget() ) );
    final List<Point2D> path = new ArrayList<>( bends( view, ev ) );
    path.add( 0, new Point2D.Double( source.getCenterX(), source.getCenterY() ) );
    path.add( new Point2D.Double( target.getCenterX(), target.getCenterY() ) );
    for ( int i = 1; i < path.size(); i++ )
    {
      final Point2D p = path.get( i - 1 ), q = path.get( i );
      final double eps = 1e-6;
      assertTrue( Math.abs( p.getX() - q.getX() ) < eps || Math.abs( p.getY() - q.getY() ) < eps
          || i == 1 && grown( source ).contains( q ) || i == path.size() - 1 && grown( target ).contains( p ),
          "segment " + i + " " + p + q );
    }
  }

  private static Rectangle2D grown( final Rectangle2D box )
  {
    return new Rectangle2D.Double( box.getX() - 1e-6, box.getY() - 1e-6, box.getWidth() + 2e-6, box.getHeight() + 2e-6 );
  }

  private static void assertPoint( final double x, final double y, final Point p )
  {
    assertNotNull( p );
    assertEquals( x, p.getX(), 1e-9 );
    assertEquals( y, p.getY(), 1e-9 );
  }
}
