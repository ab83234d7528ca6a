/*
 * Reroutes one edge through its face. It builds a local graph of the face, finds a shortest path
 * between two sentinel nodes and reroutes the edge along the mirrored label-graph edges of that
 * path. The constructor fixes the graph, the sequencer and the two nodes that bound the outer-face
 * path, and setStartInfo and setEndInfo supply the left and right filters that planarizeEdge
 * passes to OrthogonalPortLayout. When the path starts or ends on the outer face, planarizeEdge
 * also updates the first outgoing or incoming edge of those nodes in the EdgeSequencer. It then
 * refreshes the graph and finishes the layout.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.graph.algo.ShortestPaths;
import java.util.List;

/**
 * Planarize the face described by the given edge.
 */
class EdgePlanarizer
{
  /**
   * The current graph of labels
   */
  private LabelLayoutGraph graph;
  /**
   * The current EdgeSequencer instance
   */
  private EdgeSequencer nodeHelper;

  /**
   * The node which starts the OuterFace-Path
   */
  private Node sourceNode;

  /**
   * The node which finishes the OuterFace-Path
   */
  private Node targetNode;
  
  /**
   * Passed to the face layout as its left filter; it stays null until setStartInfo is called.
   */
  private EdgeMap startInfo = null;
  
  /**
   * Passed to the face layout as its right filter; it stays null until setEndInfo is called.
   */
  private EdgeMap endInfo = null;

  /**
   * Creates an new EdgePlanarizer-Instance to reroute the given face (described by the <i>edge</i>-parameter).
   * Call the {@link #planarizeEdge(Edge, EdgeList, EdgeList)}-method to reroute the given edge.
   * 
   * @param graph The current GraphObject
   * @param nodeHelper The current EdgeSequencer-Instance
   * @param sourceNode the source node on the outerface path
   * @param targetNode the target node on the outerface path
   */
  public EdgePlanarizer(LabelLayoutGraph graph,
                        EdgeSequencer nodeHelper,
                        Node sourceNode,
                        Node targetNode)
  {
    this.graph = graph;
    this.nodeHelper = nodeHelper;
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
  }

  /**
   * @param startInfo the map used as left filter of the layout
   */
  public void setStartInfo(EdgeMap startInfo)
  {
    this.startInfo = startInfo;
  }
  
  /**
   * @param endInfo the map used as right filter of the layout
   */
  public void setEndInfo(EdgeMap endInfo)
  {
    this.endInfo = endInfo;
  }
  
  /**
   * Finds a path for the given edge through its face, reroutes the edge along it
   * and returns the mirrored edges of that path.
   *
   * @param edge the edge to be rerouted
   */
  protected EdgeList planarizeEdge(Edge edge, EdgeList startList, EdgeList endList)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    Edge mirrorStartEdge = null;
    Edge mirrorEndEdge = null;
    OrthogonalPortLayout layout = new OrthogonalPortLayout(graph, nodeHelper);
    layout.setLeftFilter(startInfo);
    layout.setRightFilter(endInfo);
    layout.layoutFace(edge, startList);
    
    // create the local layout graph
    NodeComparator outerFaceGraph = layout.getGraph();
    int startIndex = layout.getIndex(edge.source());
    // The end index is one less than the target's index; each index selects which entry of an
    // edge's vector is joined to a sentinel.
    int endIndex = layout.getIndex(edge.target()) - 1;

    // The sentinels give the shortest-path search a single start and a single end, and their
    // labels carry the index, so start index 2 gives the label S2.
    Node startSentinel = outerFaceGraph.createNode();
    layout.setLabel(startSentinel, "S" + startIndex);
    Node endSentinel = outerFaceGraph.createNode();
    layout.setLabel(endSentinel, "E" + endIndex);

    // maps the labeled edges back to their origins
    EdgeMap labeledEdgeToOrigin = outerFaceGraph.createEdgeMap();
    EdgeCursor outEdges;
    
    // add the start connections
    outEdges = edge.source().outEdges(null);
    while(outEdges.ok()) {
      Edge oldEdge = (Edge)outEdges.current();
      DummyNode dummy = ((LabelAware)graph).getDummy(oldEdge);
      List vector = layout.getVectorsFor(oldEdge);
      // Only edges whose vector spans the index take part: with rank 3 and vector size 2, ranks 3
      // and 4 are covered, so start index 4 picks the vector entry at offset 1.
      if (layout.getRank(dummy) <= startIndex && layout.getRank(dummy) + vector.size() > startIndex) {
        int offset = startIndex - layout.getRank(dummy);
        Node pseudoNode = (Node)vector.get(offset);
        Edge newEdge = outerFaceGraph.createEdge(startSentinel, pseudoNode);
        // Sentinel edges weigh 0, so they add nothing to the path length.
        layout.setWeight(newEdge, 0.0);
        labeledEdgeToOrigin.put(newEdge, oldEdge);
        // At the outer-face source, the opposite vector also gets a sentinel edge, so the path may
        // leave on either side; mirrorStartEdge records one of the two so the code can later tell
        // whether the path began there.
        if (edge.source() == sourceNode && layout.isOuterFaceVector(vector)) {
          mirrorStartEdge = newEdge;
           
            Edge newOppoEdge = outerFaceGraph.createEdge(startSentinel, (Node) layout.getOppositeVector(vector).get(offset));
          layout.setWeight(newOppoEdge, 0.0);
          labeledEdgeToOrigin.put(newOppoEdge, oldEdge);
        }
      }
      outEdges.next();
      if(interrupt) break;
    }
    
    // add the end connections
    outEdges = edge.target().outEdges(null);
    while(outEdges.ok()) {
      Edge oldEdge = (Edge)outEdges.current();
      DummyNode dummy = ((LabelAware)graph).getDummy(oldEdge);
      List vector = layout.getVectorsFor(oldEdge);
      if (layout.getRank(dummy) <= endIndex && layout.getRank(dummy) + vector.size() > endIndex) {
        int offset = endIndex - layout.getRank(dummy);
        Node pseudoNode = (Node)vector.get(offset);
        Edge newEdge = outerFaceGraph.createEdge(pseudoNode, endSentinel);
        layout.setWeight(newEdge, 0.0);
        labeledEdgeToOrigin.put(newEdge, oldEdge);
        // Mirrors the start case: at the outer-face target, both vector sides are connected to the
        // end sentinel.
        if (edge.target() == targetNode && layout.isOuterFaceVector(vector)) {
          mirrorEndEdge = newEdge;
            Edge newOppoEdge = outerFaceGraph.createEdge((Node) layout.getOppositeVector(vector).get(offset), endSentinel);
            layout.setWeight(newOppoEdge, 0.0);
            labeledEdgeToOrigin.put(newOppoEdge, oldEdge);
        }
      }

      outEdges.next();
      
      if(interrupt) break;
    }

    EdgeList path = ShortestPaths.shortestPath(outerFaceGraph, startSentinel, endSentinel, true,
                                    (EdgeMap2) layout.getEdgeValues());

    EdgeList mirroredPath = new EdgeList();
    EdgeCursor pathList = path.cursor();
    while(pathList.ok()) {
      Edge ll = (Edge)pathList.current();
      Edge label = layout.getMirroredEdge(ll);
      // Only path edges that have a mirrored edge enter the returned list.
      if(label != null) {
        Edge pseudo = label;
        mirroredPath.add(pseudo);
      }
      pathList.next();
      if(interrupt) break;
    }
    

    PathRerouter pathFinder = new PathRerouter(graph);

    
      // begin set new sources
      Edge oldConnection = (Edge)labeledEdgeToOrigin.get(path.firstEdge());
      // The source insertion point is the first edge of the cursor that edgesAfter gives for the
      // original edge behind the first path edge, taken in its mirrored form; the target is
      // handled the same way with the last path edge.
      EdgeCursor eac = edge.source().outEdges(oldConnection);
      eac.toFirst();
      Edge sourceInsertPoint = ((LabelAware)graph).getReverse((Edge)eac.current());
      // begin set new targets
      oldConnection = (Edge)labeledEdgeToOrigin.get(path.lastEdge());
      eac = edge.target().outEdges(oldConnection);
      eac.toFirst();
      Edge targetInsertPoint = ((LabelAware)graph).getReverse((Edge)eac.current());
      
    EdgeList labelEdgePath = pathFinder.reroute(mirroredPath, 
        sourceInsertPoint, targetInsertPoint, edge);

    // The map is released right after its last use, before the sequencer updates.
    outerFaceGraph.disposeEdgeMap(labeledEdgeToOrigin);

    // The source's first outgoing edge changes only when the path begins with the recorded
    // outer-face sentinel edge; the new first path edge is used if it starts at sourceNode, and
    // otherwise its mirrored edge is used.
    if (path.firstEdge() == mirrorStartEdge) { 
      Edge newEdge = labelEdgePath.firstEdge();
      if (newEdge.source() == sourceNode) {
        nodeHelper.setFirstOutgoing(sourceNode, newEdge);
        if(interrupt)
          nodeHelper.setFirstOutgoing(sourceNode, ((LabelAware)graph).getReverse(newEdge));
      } else {
        nodeHelper.setFirstOutgoing(sourceNode, ((LabelAware)graph).getReverse(newEdge));
      }
    }
    // Same rule at the target: the new last path edge becomes the first incoming edge if its
    // source is targetNode, and otherwise its mirrored edge does.
    if (path.lastEdge() == mirrorEndEdge) {
      Edge newEdge = labelEdgePath.lastEdge();
      if (newEdge.source() == targetNode) {
        nodeHelper.setFirstIncoming(targetNode, newEdge);
        if(interrupt)
          nodeHelper.setFirstIncoming(targetNode, ((LabelAware)graph).getReverse(newEdge));
      } else {
        nodeHelper.setFirstIncoming(targetNode, ((LabelAware)graph).getReverse(newEdge));
      }
    }
    
    // all local modifications done
    // register the dummy of the first outgoing edge at the source node
    // and clear out temporary information
    graph.update();
    ((LabelAware)graph).registerDummy(((LabelAware)graph).getDummy(nodeHelper.getFirstOutgoing(sourceNode)));
    // finishLayout runs last, after every other use of the layout.
    layout.finishLayout();

    return mirroredPath;
    }
}
