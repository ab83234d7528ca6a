/*
 * Splits every edge that spans more than one layer into a chain of dummy nodes, one per
 * intermediate layer, and later turns such chains back into single edges. routeLongEdges scans the
 * edges and hands long ones to insertDummyNodes, which first picks one owner span for the whole
 * chain through selectDummyPlacement and then hides the original edge. collapseBendChains walks
 * each chain back to its first bend node, reinserts the original edge, gives it the points
 * gathered along the chain and finally deletes all bend nodes. mergeDummyNodes folds a single
 * dummy into its incoming edge. Layer positions are always read from NodeLayerInfo.getWidth.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.Row;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;

/**
 * Routes long edges through virtual bend nodes.
 */
final class LongEdgeRouter {

	/**
	 * Inserts dummy nodes for every edge that spans more than one layer.
	 * @param graph data object
	 * @param ctx the layout context
	 * @param info layer-info for this layout run
	 * @param sideCallback creates the dummy nodes and their edges
	 */
	public final void routeLongEdges( final GraphData graph, final LayoutContext ctx,
			final LayerContext info, final SideCallback sideCallback )
	{		
		Edge [] edges = graph.getEdgeArray();
		for( int i = 0; i < edges.length; ++i ) {
			Edge e = edges[i];
			NodeLayerInfo sourceInfo = info.getNodeInfo( e.source() );
			NodeLayerInfo targetInfo = info.getNodeInfo( e.target() );
			
			// Only a gap of at least two layers needs dummies, e.g. widths 2 and 5 give a
			// difference of 3; the same bound is checked again inside insertDummyNodes.
			if( targetInfo.getWidth() - sourceInfo.getWidth() > 1 ) {
				insertDummyNodes( graph, e, ctx, info, sideCallback, false );
			}
		}
	}

	/**
	 * Restores the points of each original edge from its chain of bend nodes and
	 * afterwards removes all bend nodes.
	 * @param graph data object
	 * @param info layer-info for this layout run
	 */
	public final void collapseBendChains( final GraphData graph, final LayerContext info ) {
		NodeCursor nc = graph.nodes();
		boolean isBend = false;
		byte bendNodeType = (byte)NodeType.BEND.getValue();
		byte nodeType = (byte)0;
		while( nc.ok() ) {
			Node n = nc.node();
			NodeLayerInfo lt = info.getNodeInfo( n );
			nodeType = (byte)lt.getKind().getValue();
			isBend = (nodeType == bendNodeType); 
			// Only bend nodes whose listener edge is currently absent from the graph start a
			// collapse.
			if( isBend && !graph.contains(lt.getListener()) ) {
				//trace back to the start of the bend-chain 
				Node m = n;
				// Walks back along first in-edges while the source is still a bend node, so m ends
				// on the bend node directly after the real source.
				n = m.firstInEdge().source();
				while( (byte)info.getNodeInfo(n).getKind().getValue() == bendNodeType  ) {
					m = n;
					n = n.firstInEdge().source();
				} 				
				graph.restoreEdge( lt.getListener() );
				
				//m now represents the first node in the bend chain
				//collect the points of all edges along the chain
				CoordinateList cl = new CoordinateList();
				Edge e = m.firstInEdge();
				// Walks forward along first out-edges until an edge reaches a node that is not a
				// bend node; that last edge is handled after the loop.
				while( (byte)info.getNodeInfo(e.target()).getKind().getValue() == bendNodeType ) {
					Point p1 = graph.getSourcePosition( e ),
						  p2 = graph.getTargetPosition( e );	
					
					cl.add( p1 );
					cl.addAll( graph.getPathPointSet(e) );
					// The target point is skipped when it equals the source point, so a
					// zero-length segment does not put the same coordinate into the list twice.
					boolean atSource = p2.equals( p1 );
					if( !atSource ) {
						cl.add( p2 );
					}
					e = e.target().firstOutEdge();
				}
				Point p1 = graph.getSourcePosition( e ),
					  p2 = graph.getTargetPosition( e );	
				cl.add( p1 );
				cl.addAll( graph.getPathPointSet( e ) );
				boolean atSource = p2.equals( p1 );
				if( !atSource ) {
					cl.add( p2 );
				}
				
				//now set the data
				graph.setPathFromSet( lt.getListener(), cl );
			}
			nc.next();
		}
		//remove all bend nodes
		nc = graph.nodes();
		// Bend nodes are removed only after every chain has been read, because the walks above
		// need the chain edges to still exist.
		while( nc.ok() ) {
			nodeType = (byte)info.getNodeInfo(nc.node()).getKind().getValue();
			if( nodeType == bendNodeType )
				graph.removeNode( nc.node() );
			nc.next();
		}
	}
	
	
	/**
	 * Merges a dummy node with its successor. The bends of the incoming and the outgoing edge
	 * are joined into the incoming edge, which is then redirected to the target of the outgoing
	 * edge. Afterwards the outgoing edge and the dummy node are removed.
	 * @param dummy the dummy node to merge
	 */
	public final void mergeDummyNodes( final GraphData graph, final LayoutContext ctx, final Node dummy,
			final LayerContext info, final SideCallback sideCallback )	
	{
		// The dummy is expected to have exactly one incoming edge e1 and one outgoing edge e2.
		Edge e1 = dummy.firstInEdge(),
			 e2 = dummy.firstOutEdge();
		BendList bl1 = graph.getEdgeLabelModel((Object)e1), 
				 bl2 = graph.getEdgeLabelModel((Object)e2);
		//set first bend-point
		Point end = graph.getTargetPosition(e1);
		bl1.addPoint( end.x, end.y );
		Point start = graph.getSourcePosition( e2 );
		// The source point of e2 is added only when it differs from the target point of e1,
		// avoiding a duplicate bend at the dummy.
		if(  start.x != end.x
			 ||
			 start.y != end.y )
		{
			bl1.addPoint( start.x, start.y );
		}
		//set middle bend-points
		for( int i = 0; i < bl2.size(); ++i ) {
			Point y = bl2.getPoint( i );
			bl1.addPoint( y.x, y.y );
		}
		//also last bend-point
		bl1.insertPoint( bl2.getLast() );
		
		//now merge the edges -- note that there is a fixed order that must not be overruled
		graph.changeEdge( e1, e1.source(), e2.target() );
		//remove old edge and dummy-node
		graph.removeEdge( e2 );
		// e2.target() is read while e2 still exists; the edge and the dummy are removed only after
		// e1 has been redirected.
		graph.removeNode( dummy );
	}
	
	/**
	 * Selects the side/node to which a long edge should be routed
	 * @param e the edge
	 * @param graph the graph data object
	 * @param info the layer data object
	 * @param ctx the layout context
	 * @return the side/node to which a long edge should be routed
	 */
	static final SpanInfo selectDummyPlacement( Edge e, final GraphData graph, final LayerContext info, final LayoutContext ctx )
	{
		if( e == null )
			return null;
		
		// A missing data provider disables the source-lane rule and leaves the decision to
		// choosePortNode.
		final EdgeMap2 assignToSourceLaneEnabled = graph.getDataProvider("com.syvoto.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");
		final PortGroupLookup portGroupLookup = PortGroupLookup.of(graph);

		// start at anchor edge if edge is a port group edge
		Edge fictiveEdge = info.getEdgeInfo(e).getAnchorNode();
		boolean isPortGroupEdge = portGroupLookup != null && portGroupLookup.contains(fictiveEdge);
		// For port group edges a recursive-edge dummy owner takes priority; a null result falls
		// through to the later rules.
		if(isPortGroupEdge){
			final SpanInfo recursiveSpanInfo = selectRecursiveSide(e, info);
			if(recursiveSpanInfo != null){
				return recursiveSpanInfo;
			}
		}
		
		//check if we should assign this dummy node to the source lane
		if( assignToSourceLaneEnabled != null) {
			PortSideInfo psi_e = info.getEdgeInfo(e);
			NodeLayerInfo sourceNodeInfo = info.getNodeInfo( e.source() );
			NodeLayerInfo targetNodeInfo = info.getNodeInfo( e.target() );
			if(assignToSourceLaneEnabled.asBoolean(e)){
				// With the flag set, the source owner is used unless the edge info is fixed, in
				// which case the choice flips to the target owner; without the flag the roles are
				// reversed.
				return psi_e.isFixed() ? targetNodeInfo.getOwner() : sourceNodeInfo.getOwner();
			}
			return psi_e.isFixed() ? sourceNodeInfo.getOwner() : targetNodeInfo.getOwner();
		}
		
		return choosePortNode( e, ctx, info );
	}
	
	/**
	 * Selects the side/node to which a (recursive) long edge should be routed.
	 * @param e the edge
	 * @param info the layer data object
	 * @return the side/node to which a (recursive) long edge should be routed or null if 
	 * neither end node is a recursive edge dummy or no owner is set
	 */
	private static SpanInfo selectRecursiveSide( Edge e, LayerContext info )
	{
		Node source = e.source();
		Node target = e.target();
		NodeLayerInfo nli_src = info.getNodeInfo( source );
		NodeLayerInfo nli_trg = info.getNodeInfo( target );

		SpanInfo result = null;
		// The source wins when both ends are recursive-edge dummies; null is returned if the
		// chosen end has no owner, without trying the other end.
		if( (byte)nli_src.getKind().getValue() == (byte)NodeType.RECURSIVE_EDGE_DUMMY.getValue()
				|| (byte)nli_trg.getKind().getValue() == (byte)NodeType.RECURSIVE_EDGE_DUMMY.getValue() ) {
			//prefer the source if it is the recursive edge dummy
			if( (byte)nli_src.getKind().getValue() == (byte)NodeType.RECURSIVE_EDGE_DUMMY.getValue() )
				result = nli_src.getOwner();
			else
				result = nli_trg.getOwner();
					
			if( result != null )
				return result;
		}
		return null;
	}
    
	/**
	 * Returns a value {@code true} if the specified span is 'out of bounds' meaning
	 * that it is greater than the base-unit. This is used in choosePortNode to give 
	 * a bias to bend-points with a certain span.
	 * @param s the span
	 * @return see description
	 */
	private static boolean isOutOfBounds( final SpanInfo.Span s ) {
		return s.getLength() > s.getBaseUnit();
	}
	
	/**
	 * Locates the span of a node using the provided layer data object.
	 * @param ld the layer data of the node
	 * @param ctx the layout context
	 * @return the span or null if it cannot be determined
	 */
	private static SpanInfo.Span locateNodeSpan( final NodeLayerInfo ld, final LayoutContext ctx ) {
		if( ld != null && ld.getOwner() != null ) {
			// The node's width is used as its layer index in the context; a layer without an index
			// yields null.
			Row index = ctx.getLayer( ld.getWidth() ).getHeight();
			if( index != null )
				return ld.getOwner().getSpan( index );	
		}
		return null;
	}
	
	/**
	 * Replaces an edge that spans several layers by a chain of dummy nodes, one
	 * for each intermediate layer.
	 * @return the newly created edges if returnEdgeList is set, otherwise null
	 */
	public final EdgeList insertDummyNodes( final GraphData graph, final Edge e, 
											final LayoutContext ctx, final LayerContext info, 
											final SideCallback sideCallback,
											boolean returnEdgeList )
	{
		NodeLayerInfo sourceInfo = info.getNodeInfo( e.source() );
		NodeLayerInfo targetInfo = info.getNodeInfo( e.target() );
		// Example: widths 2 and 5 pass, and the loop below creates dummies in layers 3 and 4 plus
		// three edges: source to d3, d3 to d4, d4 to target.
		if ( sourceInfo.getWidth() + 1 >= targetInfo.getWidth() )
			return null;

		EdgeList edgeList = null;
		if (returnEdgeList) {
			edgeList = new EdgeList();
		}

		Node prevNode = e.source(), newNode;
		Edge newEdge;

		// One owner span is chosen once and shared by every dummy of this chain.
		SpanInfo sideSpanInfo = selectDummyPlacement(e, graph, info, ctx);

		int layerIndex = sourceInfo.getWidth() + 1;
		// create bend-nodes for all layers the edge spans but the last one
		while (layerIndex < targetInfo.getWidth()) {
			// create dummy-node
			newNode = sideCallback.createDummyNode(ctx.getLayer(layerIndex), e, sideSpanInfo);
			// The fourth argument is true only for the first edge, which leaves the original
			// source.
			newEdge = sideCallback.createEdge(prevNode, newNode, e, e.source() == prevNode, false);
			if (edgeList != null) {
				edgeList.add(newEdge);
			}
			prevNode = newNode;
			layerIndex++;
		}
		
		//connect the last dummy-node to the original target
		newNode = e.target();		 
		// The last edge is flagged as the one that reaches the original target.
		newEdge = sideCallback.createEdge( prevNode, newNode, e, false, true );
		if (edgeList != null) {
			edgeList.add(newEdge);
		}
		// The original edge is hidden rather than removed, so its data stays available for later
		// restoration.
		if( graph.contains(e) )
			graph.hideEdge(e);
		return edgeList;
	}
	
	/**
	 * Helper method to select the long-edge's side and node. If the span of the source or
	 * the target node is out of bounds, the long edge is assigned to the node whose span
	 * has the bigger base-unit: to the target if the source's base-unit is smaller,
	 * otherwise to the source.
	 * @param e the edge
	 * @param ctx the layout context
	 * @param info the layer data
	 * @return the side/node to which a long edge should be routed
	 */
	private static SpanInfo choosePortNode( Edge e, LayoutContext ctx, 
			LayerContext info )
	{
		NodeLayerInfo sourceInfo = info.getNodeInfo( e.source() );
		NodeLayerInfo targetInfo = info.getNodeInfo( e.target() );
    	SpanInfo.Span sourceSpan = locateNodeSpan( sourceInfo, ctx ),
    		 targetSpan = locateNodeSpan( targetInfo, ctx );
    	
    	// Null is returned when either span is missing or neither span is longer than its base
    	// unit.
    	if( sourceSpan != null && targetSpan != null ) {	
			if( isOutOfBounds( sourceSpan ) || isOutOfBounds( targetSpan ) ) {
				// Example: source span length 30 with base unit 20 is out of bounds; with a target
				// base unit of 10 the source owner is chosen, and equal base units also pick the
				// source.
				return sourceSpan.getBaseUnit() < targetSpan.getBaseUnit() ? targetInfo.getOwner() : sourceInfo.getOwner();
			}        			
    	}
		return null;
		
	}

}
