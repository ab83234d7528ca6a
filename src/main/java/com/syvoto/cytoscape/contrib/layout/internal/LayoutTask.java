/*
 * One run of a LayoutType on a network view: builds the library's layout graph from the visible
 * node and edge views (node boxes from their centre and size, the selected nodes marked under
 * SELECTED_NODES_KEY for the selected-nodes layout), runs the type's layout on it and writes the
 * node boxes and edge bends back. Hidden nodes and edges, and edges with a hidden end, are left out
 * and keep their views as they are.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.DefaultGraph;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.AbstractLayoutTask;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;

class LayoutTask extends AbstractLayoutTask
{
  /**
   * Node data on the layout graph: true for the nodes selected in the view.
   */
  static final TypedKey<Boolean> SELECTED_NODES_KEY = new TypedKey<>( LayoutTask.class, "SelectedNodesDpKey" );

  private final LayoutType type;
  private final BendFactory bendFactory;
  private final HandleFactory handleFactory;

  LayoutTask( final String name, final LayoutType type, final CyNetworkView networkView,
      final Set<View<CyNode>> nodesToLayOut, final String layoutAttribute, final UndoSupport undoSupport,
      final BendFactory bendFactory, final HandleFactory handleFactory )
  {
    super( name, networkView, nodesToLayOut, layoutAttribute, undoSupport );
    this.type = type;
    this.bendFactory = bendFactory;
    this.handleFactory = handleFactory;
  }

  @Override
  protected void doLayout( final TaskMonitor taskMonitor )
  {
    final DefaultGraph graph = new DefaultGraph();
    final DataMap selected = graph.createNodeMap();
    final Map<CyNode, Node> nodes = new HashMap<>();
    final Map<Node, View<CyNode>> nodeViews = new LinkedHashMap<>();
    for ( View<CyNode> nodeView : networkView.getNodeViews() )
    {
      if ( !CyViewUtils.isNodeVisible( nodeView ) )
      {
        continue;
      }
      final Node node = graph.createNode();
      final double w = CyViewUtils.getNodeWidth( nodeView );
      final double h = CyViewUtils.getNodeHeight( nodeView );
      graph.setSize( node, w, h );
      graph.setLocation( node, CyViewUtils.getNodeX( nodeView ) - w * 0.5, CyViewUtils.getNodeY( nodeView ) - h * 0.5 );
      selected.setBool( node, CyViewUtils.isNodeSelected( nodeView ) );
      nodes.put( nodeView.getModel(), node );
      nodeViews.put( node, nodeView );
    }

    final Map<Edge, View<CyEdge>> edgeViews = new LinkedHashMap<>();
    for ( View<CyEdge> edgeView : networkView.getEdgeViews() )
    {
      final Node source = nodes.get( edgeView.getModel().getSource() );
      final Node target = nodes.get( edgeView.getModel().getTarget() );
      if ( CyViewUtils.isEdgeVisible( edgeView ) && source != null && target != null )
      {
        edgeViews.put( graph.createEdge( source, target ), edgeView );
      }
    }

    graph.addDataProvider( SELECTED_NODES_KEY, selected );
    type.createLayout().visitGraph( graph );

    for ( Map.Entry<Node, View<CyNode>> entry : nodeViews.entrySet() )
    {
      final BoundingBox box = graph.getLayout( entry.getKey() );
      CyViewUtils.setNodeBounds( entry.getValue(), box.getX(), box.getY(), box.getWidth(), box.getHeight() );
    }
    for ( Map.Entry<Edge, View<CyEdge>> entry : edgeViews.entrySet() )
    {
      final BendList bends = graph.getBends( entry.getKey() );
      if ( bends.size() == 0 )
      {
        CyViewUtils.resetEdgeBend( entry.getValue() );
        continue;
      }
      final List<Point> points = new ArrayList<>( bends.size() );
      for ( int i = 0; i < bends.size(); i++ )
      {
        points.add( bends.getPoint( i ) );
      }
      CyViewUtils.setEdgeBend( entry.getValue(), new EdgeBend( points, networkView, entry.getValue(), bendFactory,
          handleFactory ) );
    }
  }
}
