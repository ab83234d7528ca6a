/*
 * Takes marked edges out of a LabelLayoutGraph's graph and later puts them back as chain links.
 * removeFlagged must run first, since mergeChains reinserts only the edges it collected, and
 * mergeChains expects the graph to be a LabelChainGraph.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.NodeComparator;

class GraphCleaner
{

	private EdgeList markedEdges = new EdgeList( );

	private LabelLayoutGraph graph;

	public GraphCleaner (LabelLayoutGraph graph)
	{
		this.graph = graph;
	}

	public void removeFlagged ()
	{
		NodeComparator nc = graph.getGraph( );
		EdgeCursor ec = nc.edges( );
		while (ec.ok( ))
		{
			if (graph.isLabeled( ec.edge( ) ))
			{
				markedEdges.add( ec.edge( ) );
				nc.removeEdge( ec.edge( ) );
			}
			ec.next( );
			if (LabelLayoutGraph.flowFlag)
				break;
		}
	}

	public void mergeChains ()
	{
		NodeComparator nc = graph.getGraph( );
		EdgeCursor ec = markedEdges.cursor( );
		while (ec.ok( ))
		{
			Edge chain = ec.edge( );

			// A chain whose source has no incoming edge starts the path: it is reinserted and
			// attached, and after update the path's first edge becomes the chain's first edge.
			if (chain.source( ).inDegree( ) == 0)
			{
				nc.restoreEdge( chain );
				((LabelChainGraph) graph).attachEdge( chain );
				graph.update( );
				((LabelChainGraph) graph).setFirstEdge( graph.getPath( ).firstEdge( ) );
			}
			else
			{
				// take the first incoming edge unless a later one has type 1
				Edge lastEdge = null;
				EdgeCursor ec2 = chain.source( ).inEdges( (Edge) null );
				while (ec2.ok( ))
				{
					if (lastEdge == null)
						lastEdge = ec2.edge( );

					// When several incoming edges have type 1, the last of them is chosen.
					if (graph.isLabeled( ec2.edge( ) ))
						lastEdge = ec2.edge( );

					ec2.next( );
					if (LabelLayoutGraph.flowFlag)
						break;
				}

				// The chain is reinserted and merged into the chosen incoming edge, then the graph
				// is rebuilt.
				nc.restoreEdge( chain );
				graph.mergeEdges( lastEdge, chain );
				graph.update( );
			}
			ec.next( );
			if (LabelLayoutGraph.flowFlag)
				return;
		}
	}

}
