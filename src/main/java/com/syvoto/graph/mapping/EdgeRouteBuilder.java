/*
 * Builds the helper nodes and edges of the mapped graph. Connector, proxy-reference and proxy
 * nodes are created through the GraphMapper and sized by getNodeSize from their node type.
 * Connectors and proxies also receive copies of the original node's labels through arrange, which
 * can grow them to fit. Edges are created in a direction taken from a flag, the original node's
 * degree or an existing edge, and copied edges take the original's data through
 * MappingSupport.copyEdgeData.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.PortConstraint;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.layout.core.BendData;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortCandidateProvider;

/**
 * Default {@link EdgeRouteFactory} implementation.
 */
public class EdgeRouteBuilder implements EdgeRouteFactory
{
  /**
   * Connector, proxy-reference and proxy nodes all default to 40 by 30; other node types get 30 by
   * 30.
   */
  private static final PortConstraint CONNECTOR_SIZE = new PortConstraint(40, 30);
  private static final PortConstraint PROXY_REFERENCE_SIZE = new PortConstraint(40, 30);
  private static final PortConstraint PROXY_SIZE = new PortConstraint(40, 30);
  /**
   * Five units on each side are added around the largest label when a node grows.
   */
  private static final Insets GROUP_PADDING = Insets.fromEdges(5, 5, 5, 5);

  /**
   * Creates a new proxy edge between the nodes.
   */
  @Override
  public Edge createEdge( GraphMapper context, Node source, Node target, Object key, boolean incoming )
  {
    Edge edge = null;
    // incoming keeps source to target; otherwise the endpoints are swapped, and the new edge still
    // copies the data of the edge stored under key.
    if ( incoming ) {
      edge = context.createEdge( source, target, key );
    } else {
      edge = context.createEdge( target, source, key );
    }
    MappingSupport.copyEdgeData(context.getEdgeByKey( key ), edge, context);
    return edge;
  }
  
  /**
   * Creates a connector node and moves the labels of the key's node to it.
   */
  @Override
  public Node createConnector( GraphMapper context, CoordinateList points, Object key )
  {
    // The connector is registered with no key; only the label copies in arrange tie it to the
    // key's node.
    Node config = context.createNode( null );
    context.getGraph().setSizeFromDimension(
      config, getNodeSize( context, key, (byte)NodeType.CONNECTOR.getValue() )
    );

    arrange( context.getNodeByKey( key ), config, context, true );  
    return config;
  }

  /**
   * Creates a proxy reference node for the given key.
   */
  @Override
  public Node createProxyReference( GraphMapper context, Object key )
  {
    // Unlike connectors and proxies, proxy references get no labels and keep their default size.
    Node proxyRef = context.createNode( null );
    context.getGraph().setSizeFromDimension(
      proxyRef, getNodeSize( context, key, (byte)NodeType.PROXY_REFERENCE.getValue() )
    );

    return proxyRef;
  }

  /**
   * Creates a proxy node for a certain intermediate bend.
   */
  @Override
  public Node createProxy( GraphMapper context, Object key )
  {
    // The proxy is created with the key itself, unlike the connector and proxy reference.
    Node edgeGroup = context.createNode( key );
    context.getGraph().setSizeFromDimension(
      edgeGroup, getNodeSize( context, key, (byte)NodeType.PROXY.getValue() )
    );
    arrange( context.getNodeByKey( key ), edgeGroup, context, true );
    return edgeGroup;
  }

  /**
   * Creates an edge depending on the degree of the original node.
   */
  @Override
  public Edge createEdgeByDegree( GraphMapper context, Node node, Node otherNode, Object key )
  {
    // The original node is looked up by data first and by key second; if both lookups fail,
    // getDegree throws NullPointerException.
    Node orgNode = context.getNodeByData( key );
    if ( orgNode == null ) {
      orgNode = context.getNodeByKey( key );
    }
    // A node with any incident edges gets the edge from otherNode to node; an isolated node gets
    // node to otherNode, and neither edge has a key.
    if ( orgNode.degree() > 0 ) {
      return context.createEdge( otherNode, node, null );
    } else {
      return context.createEdge( node, otherNode, null );
    }
  }

  /**
   * Creates an edge copied from an existing edge between two other objects.
   */
  @Override
  public Edge createEdgeFromExisting( GraphMapper context, Node source, Node target, Object originalSource, Object originalTarget )
  {
    Edge orgEdge = context.getEdgeByData( originalSource );
    if ( orgEdge == null ) {
      orgEdge = context.getEdgeByKey( originalSource );
    }

    // find out if we are an incoming or an outgoing edge here.
    Edge currentEdge;
    // If the original edge ends at target, the new edge keeps the given direction; otherwise
    // source and target are swapped so the new edge matches the original.
    if ( orgEdge.target() == target ) {
      currentEdge = context.createEdge( source, target, originalSource );
    } else {
      currentEdge = context.createEdge( target, source, originalSource );
    }

    MappingSupport.copyEdgeData(orgEdge, currentEdge, context);
    return currentEdge;
  }

  /**
   * Returns the size for the generated node.
   */
  protected PortConstraint getNodeSize( GraphMapper mapping, Object key, byte styleType )
  {
    // The byte is compared with the int codes, so CONNECTOR is 4, PROXY_REFERENCE 3 and PROXY 2.
    // Any other value, such as NORMAL or GROUP, gets a new 30 by 30 instance on each call.
    if ( styleType == NodeType.CONNECTOR.getValue() ) {
      return CONNECTOR_SIZE;
    } else if ( styleType == NodeType.PROXY_REFERENCE.getValue() ) {
      return PROXY_REFERENCE_SIZE;
    } else if ( styleType == NodeType.PROXY.getValue() ) {
      return PROXY_SIZE;
    }
    return new PortConstraint( 30, 30 );
  }

  /**
   * Arranges the labels for the group node.
   */
  static final void arrange( final Node original, final Node nodeConfig, GraphMapper mapping, boolean grow )
  {
    // Labels are read from the original node's graph, but sizing and placement use the graph of
    // nodeConfig.
    GraphData graph = (GraphData)original.getGraph();

    Anchorable[] layoutLabels = graph.getNodeLabels( (Object)original );

    if ( layoutLabels != null && layoutLabels.length != 0 ) {
      if ( grow ) {
        // Only the largest label width and height count. A 50 by 12 label on a 40 by 30 node gives
        // max(40, 60) by max(30, 22), which is 60 by 30, so the node never shrinks.
        double maxWidth = 0.0d;
        double maxHeight = 0.0d;
        for ( int i = 0; i < layoutLabels.length; i++ ) {
          Bounds2 bounds = layoutLabels[i].getBox().getBounds();
          maxHeight = Math.max( maxHeight, bounds.getHeight() );
          maxWidth = Math.max( maxWidth, bounds.getWidth() );
        }

        graph = (GraphData)nodeConfig.getGraph();
        PortConstraint size = graph.getSize( nodeConfig );
        graph.setSize(
          nodeConfig,
          Math.max( size.width, maxWidth + GROUP_PADDING.left + GROUP_PADDING.right ),
          Math.max( size.height, maxHeight + GROUP_PADDING.bottom + GROUP_PADDING.top ) );
      }
      
      // set all the labels.
      BoundingBox model = ( (GraphData)nodeConfig.getGraph() ).getNodeLabelModel( nodeConfig );

      // make sure all labels are moved to the parent group.
      for ( int i = 0; i < layoutLabels.length; i++ ) {
        // Each label is copied onto nodeConfig and added to its group before it is placed.
        BendData bend = copyBend( layoutLabels[i], nodeConfig, mapping );

        BoxPlacement newPlacement = layoutLabels[i].getBox();
        // Centres the label's placement on the centre of the target node's label model before the
        // anchor picks a candidate for that spot.
        newPlacement.setCenter( model.getX() + model.getWidth() * 0.5d, model.getY() + model.getHeight() * 0.5d );

        PortCandidateProvider anchor = bend.getAnchor();
        Object newCandidate = anchor.getKey( newPlacement, model );
        BoxPlacement placement = anchor.createPlacement( newPlacement.getGeometry(), model, newCandidate );
        // The chosen candidate and the placement built from it go on the copy, which leaves the
        // original label's anchor and side unchanged.
        bend.setParameter( newCandidate );
        bend.setGeometry( placement );
      }
    }
  }

  /**
   * Makes a new BendData carrying the original's placement, side and anchor, registers it in the
   * node's group and returns it.
   */
  static final BendData copyBend( Anchorable original, Node node, GraphMapper mapping )
  {
    BendData bend = new BendData( );

    bend.setGeometry( original.getBox() );
    bend.setParameter( original.getParameter() );
    bend.setAnchor( original.getAnchor() );

    DataProvider dataProvider = mapping.getNodeLabelProvider( original );
    // A data provider is attached only when the original has element data, wrapped so that it
    // refers to the new bend.
    if ( dataProvider != null ) {
      mapping.putNodeLabelProvider( bend, new MappingSupport.LabelDataProvider( bend, dataProvider ) );
    }

    mapping.addToGroup( bend, node );
    return bend;
  }

}
