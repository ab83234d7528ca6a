/*
 * Does the host's part for the plug-in, from the command line: reads a small network file, builds
 * its views, starts the plug-in's activator in an OSGi framework, runs the named layout through the
 * registered algorithm's task and prints each node's box and each edge's bends.
 *
 * Arguments: LAYOUT FILE. LAYOUT is a registered algorithm's name after its prefix, e.g.
 * TreeLayout (an unknown one lists them). In FILE a line "id x y w h [selected] [hidden] [shape]"
 * is a node (box top-left corner and size; shape e.g. ellipse), a line "source target" an edge;
 * "#" starts a comment.
 */
package org.cytoscape.stub;

import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import com.syvoto.cytoscape.contrib.layout.internal.CyActivator;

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
import org.cytoscape.view.presentation.property.values.NodeShape;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class Runner
{
  private static final NodeShape[] SHAPES = { NodeShapeVisualProperty.RECTANGLE, NodeShapeVisualProperty.ELLIPSE,
      NodeShapeVisualProperty.DIAMOND, NodeShapeVisualProperty.HEXAGON, NodeShapeVisualProperty.OCTAGON,
      NodeShapeVisualProperty.PARALLELOGRAM, NodeShapeVisualProperty.TRIANGLE };

  public static void main( String[] args ) throws Exception
  {
    if ( args.length != 2 )
    {
      System.err.println( "usage: Runner LAYOUT FILE" );
      System.exit( 2 );
    }
    final CyNetworkView view = new CyNetworkView();
    final Map<String, View<CyNode>> nodeViews = new LinkedHashMap<>();
    final Map<View<CyEdge>, String> edgeViews = new LinkedHashMap<>();
    read( args[1], view, nodeViews, edgeViews );

    final Map<String, String> config = new HashMap<>();
    config.put( Constants.FRAMEWORK_STORAGE, new File( System.getProperty( "java.io.tmpdir" ), "cytoscape-stand-in" ).getPath() );
    config.put( Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT );
    final Framework framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework( config );
    framework.start();
    try
    {
      final BundleContext bc = framework.getBundleContext();
      bc.registerService( UndoSupport.class, new UndoSupport() {}, null );
      bc.registerService( BendFactory.class, new BendFactory(), null );
      bc.registerService( HandleFactory.class, new HandleFactory(), null );
      final BundleActivator activator = new CyActivator();
      activator.start( bc );

      CyLayoutAlgorithm algorithm = null;
      final StringBuilder names = new StringBuilder();
      for ( ServiceReference<CyLayoutAlgorithm> ref : bc.getServiceReferences( CyLayoutAlgorithm.class, null ) )
      {
        final CyLayoutAlgorithm candidate = bc.getService( ref );
        final String name = candidate.getName().substring( candidate.getName().indexOf( '.' ) + 1 );
        if ( name.equals( args[0] ) )
        {
          algorithm = candidate;
        }
        names.append( ' ' ).append( name );
      }
      if ( algorithm == null )
      {
        throw new IllegalArgumentException( "no layout " + args[0] + "; there are:" + names );
      }

      // Cytoscape hands in the context made by the algorithm's createLayoutContext, whereas this
      // runner passes null for the context and for the layout attribute.
      final TaskIterator tasks = algorithm.createTaskIterator( view, null, Collections.emptySet(), null );
      while ( tasks.hasNext() )
      {
        tasks.next().run( new TaskMonitor() {} );
      }
      activator.stop( bc );
      print( view, nodeViews, edgeViews );
    }
    finally
    {
      framework.stop();
      framework.waitForStop( 0 );
    }
  }

  private static void read( String file, CyNetworkView view, Map<String, View<CyNode>> nodeViews,
      Map<View<CyEdge>, String> edgeViews ) throws Exception
  {
    for ( String line : Files.readAllLines( Paths.get( file ) ) )
    {
      final String[] t = line.replaceAll( "#.*", "" ).trim().split( "\\s+" );
      if ( t.length == 2 )
      {
        final CyEdge edge = new CyEdge( node( nodeViews, t[0] ), node( nodeViews, t[1] ) );
        edgeViews.put( view.addEdgeView( edge ), t[0] + " -> " + t[1] );
      }
      else if ( t.length >= 5 )
      {
        final View<CyNode> nv = view.addNodeView( new CyNode() );
        final double w = Double.parseDouble( t[3] );
        final double h = Double.parseDouble( t[4] );
        nv.setVisualProperty( BasicVisualLexicon.NODE_X_LOCATION, Double.parseDouble( t[1] ) + w / 2 );
        nv.setVisualProperty( BasicVisualLexicon.NODE_Y_LOCATION, Double.parseDouble( t[2] ) + h / 2 );
        nv.setVisualProperty( BasicVisualLexicon.NODE_WIDTH, w );
        nv.setVisualProperty( BasicVisualLexicon.NODE_HEIGHT, h );
        for ( int i = 5; i < t.length; i++ )
        {
          flag( nv, t[i] );
        }
        nodeViews.put( t[0], nv );
      }
      else if ( !t[0].isEmpty() )
      {
        throw new IllegalArgumentException( "bad line: " + line );
      }
    }
  }

  private static CyNode node( Map<String, View<CyNode>> nodeViews, String id )
  {
    if ( !nodeViews.containsKey( id ) )
    {
      throw new IllegalArgumentException( "edge to unknown node " + id );
    }
    return nodeViews.get( id ).getModel();
  }

  private static void flag( View<CyNode> nv, String word )
  {
    if ( word.equals( "selected" ) )
    {
      nv.setVisualProperty( BasicVisualLexicon.NODE_SELECTED, true );
      return;
    }
    if ( word.equals( "hidden" ) )
    {
      nv.setVisualProperty( BasicVisualLexicon.NODE_VISIBLE, false );
      return;
    }
    for ( NodeShape shape : SHAPES )
    {
      if ( shape.getDisplayName().equals( word ) )
      {
        nv.setVisualProperty( BasicVisualLexicon.NODE_SHAPE, shape );
        return;
      }
    }
    throw new IllegalArgumentException( "unknown node flag: " + word );
  }

  private static void print( CyNetworkView view, Map<String, View<CyNode>> nodeViews,
      Map<View<CyEdge>, String> edgeViews )
  {
    for ( Map.Entry<String, View<CyNode>> e : nodeViews.entrySet() )
    {
      final View<CyNode> nv = e.getValue();
      final double w = nv.getVisualProperty( BasicVisualLexicon.NODE_WIDTH );
      final double h = nv.getVisualProperty( BasicVisualLexicon.NODE_HEIGHT );
      System.out.println( String.format( Locale.ROOT, "node %s: x=%.1f y=%.1f w=%.1f h=%.1f", e.getKey(),
          nv.getVisualProperty( BasicVisualLexicon.NODE_X_LOCATION ) - w / 2,
          nv.getVisualProperty( BasicVisualLexicon.NODE_Y_LOCATION ) - h / 2, w, h ) );
    }
    for ( Map.Entry<View<CyEdge>, String> e : edgeViews.entrySet() )
    {
      final StringBuilder line = new StringBuilder( "edge " + e.getValue() + ":" );
      final Bend bend = e.getKey().getVisualProperty( BasicVisualLexicon.EDGE_BEND );
      if ( bend == null || bend.getAllHandles().isEmpty() )
      {
        line.append( " straight" );
      }
      else
      {
        for ( Handle handle : bend.getAllHandles() )
        {
          final Point2D p = handle.calculateHandleLocation( view, e.getKey() );
          line.append( String.format( Locale.ROOT, " (%.1f, %.1f)", p.getX(), p.getY() ) );
        }
      }
      System.out.println( line );
    }
  }
}
