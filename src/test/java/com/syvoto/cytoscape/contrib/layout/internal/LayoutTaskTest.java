/*
 * Tests of the plug-in's layout task through the host stand-in: the activator starts in an OSGi
 * framework, and the tree layout's registered algorithm runs its task on a network view. The laid
 * out nodes move (children below their parent), a hidden node and its edge keep their views, and
 * old edge bends are reset. Also checks the node shapes' outlines.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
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
    left.setVisualProperty( BasicVisualLexicon.NODE_SHAPE, NodeShapeVisualProperty.ELLIPSE );
    final View<CyNode> hidden = node( view, 300, 300 );
    hidden.setVisualProperty( BasicVisualLexicon.NODE_VISIBLE, false );
    final View<CyEdge> toLeft = edge( view, root, left );
    edge( view, root, right );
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
    // the tree edge is straight now; the hidden node and its edge are untouched
    assertNull( toLeft.getVisualProperty( BasicVisualLexicon.EDGE_BEND ) );
    assertEquals( 300, hidden.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ), 0 );
    assertEquals( 300, y( hidden ), 0 );
    assertSame( hiddenBend, toHidden.getVisualProperty( BasicVisualLexicon.EDGE_BEND ) );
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

  private static void assertPoint( final double x, final double y, final Point p )
  {
    assertNotNull( p );
    assertEquals( x, p.getX(), 1e-9 );
    assertEquals( y, p.getY(), 1e-9 );
  }
}
