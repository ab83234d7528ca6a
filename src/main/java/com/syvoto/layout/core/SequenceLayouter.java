/*
 * Hides every element that is not marked in the node map under the root key, lets the next stage
 * lay out the remaining graph, and then restores the hidden elements. detachEdges removes and
 * records edges with an unmarked endpoint, then unmarked nodes. reattachDetached restores nodes
 * before edges, so each restored edge finds its endpoints present again.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

/**
 * Layout stage that hides every node not marked in the map registered under the
 * root key, as well as every edge that does not connect two marked nodes, runs
 * the next layouter on the remaining graph and restores the hidden elements afterwards.
 **/
public class SequenceLayouter extends LayoutStage {

  /**
   * The default key can be replaced through setRootKey, which rejects null.
   */
  Object rootKey = DpKeys.affectedNodesKey;

  EdgeList detachedEdges = new EdgeList();
  NodeStack detachedNodes = new NodeStack();

  public SequenceLayouter() {
    this((LayoutHost) null);
  }

  /**
   * Creates a new instance that delegates to the given layouter.
   *
   * @param host the next layouter
   */
  public SequenceLayouter(LayoutHost host) {
    super((LayoutHost) null);
    // The next layouter is installed through setNext rather than through the super constructor.
    setNext(host);
  }

  /**
   * Returns the key of the node map that marks the nodes to be laid out.
   *
   * @return the key of the node map that marks the nodes to be laid out.
   */
  public Object getRootKey() {

    return rootKey;
  }

  /**
   * 
   * @param key the key of the node map that marks the nodes to be laid out.
   */
  public void setRootKey(Object key) {

    if (key == null)
      throw new IllegalArgumentException("null");
    rootKey = key;
  }

  /**
   * Hides the unmarked part of the graph, runs the next layouter and restores
   * the hidden nodes and edges.
   * 
   * @param graph the graph to lay out
   */
  @Override
  public void visitGraph(GraphData graph) {

    // Without a next layouter, nothing is hidden and the graph is left unchanged.
    if (getNext() != null) {
      detachEdges(graph);
      notifyNext(graph);
      reattachDetached(graph);
    }
  }

  private void detachEdges(NodeComparator graph) {
            boolean stopRequested = GraphData.stopRequested;
    // nothing to do without a registered root map
    EdgeMap2 root = graph.getDataProvider(getRootKey());
    // With no map registered under the key, nothing is hidden, and reattachDetached later finds
    // both stacks empty.
    if (root == null)
          return;

    // hide all edges that do not connect two root nodes
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
                        if(stopRequested){
                          return;
                        }
      // An edge stays only when both endpoints are marked. Edges are handled before nodes, so
      // every edge touching an unmarked node is already recorded before that node is hidden.
      if (!(root.asBoolean(e.source()) 
            && root.asBoolean(e.target()))) 
      {
        detachedEdges.push(e);
        graph.hideEdge(e);
      }
                        if(stopRequested){
                          break;
                        }
    }
    // hide all nodes outside the root map
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (root.asBoolean(nc.current()))
          continue;
      detachedNodes.push(nc.node());
      graph.hideNode(nc.node());
                        if(stopRequested){
                          break;
                        }
    }
  }

  private void reattachDetached(NodeComparator graph) {
            boolean stopRequested = GraphData.stopRequested;
  // Every detached edge has at least one detached endpoint, so the nodes must come back first.
  while (!detachedNodes.isEmpty()) {
      graph.restoreNode(detachedNodes.pollNode());
                        if(stopRequested){
                          return;
                        }
    }

    while (!detachedEdges.isEmpty()) {
      graph.restoreEdge(detachedEdges.pollEdge());
                        if(stopRequested){
                          break;
                        }
    }
  }

}
