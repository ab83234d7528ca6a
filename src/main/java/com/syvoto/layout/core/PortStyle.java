/*
 * Copy factory that creates a DefaultGraph as target. For nodes and edges whose source graph is a
 * GraphData, it also copies node bounds, edge points, and the Anchorable and EdgeLabel arrays.
 * Elements from other graphs get bare new nodes and edges. preCopy and postCopy do nothing, so all
 * work happens per element in copyNode and copyEdge.
 */
package com.syvoto.layout.core;

import com.syvoto.annotations.Internal;
import com.syvoto.geom.Edge;
import com.syvoto.geom.GraphCopier;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Point;

import java.util.Map;

/**
 * CopyFactory implementation that also copies node and edge layouts and their labels.
 */
@Internal
@Deprecated
public class PortStyle implements GraphCopier.CopyFactory
{
  
  @Override
  public void preCopy(NodeComparator sourceGraph, NodeComparator targetGraph) {
  }

  @Override
  public void postCopy(NodeComparator sourceGraph, NodeComparator targetGraph, Map<Object, Object> portMap, Map<Object, Object> copiedNodes) {
  }

  @Override
  public NodeComparator getTargetGraph() {
    return new DefaultGraph();
  }

  @Override
  public Node copyNode(NodeComparator targetGraph, Node nodeHandle) {
    NodeComparator sourceGraph = nodeHandle.getGraph();
    if (sourceGraph instanceof GraphData) {
      //copy local node
      GraphData sourceGraphData = (GraphData) sourceGraph;
      // Location and size are copied as values onto the layout that the target returns for the new
      // node.
      BoundingBox localNode = sourceGraphData.getLayout(nodeHandle);
      
      Node node = targetGraph.createNode();
      // targetGraph must be a GraphData here, or the cast throws ClassCastException.
      GraphData target = (GraphData) targetGraph;
      BoundingBox copyLocalNode = target.getLayout(node);
      copyLocalNode.setLocation(localNode.getX(), localNode.getY());
      copyLocalNode.setSize(localNode.getWidth(), localNode.getHeight());

      copyBends(sourceGraphData, nodeHandle, target, node);

      return node;
    } else {
      //ignore other nodes
      return targetGraph.createNode();
    }
  }

  protected void copyBends(GraphData sourceGraphData, Node nodeHandle, GraphData target, Node node) {
    if (target instanceof DefaultGraph) {
      DefaultGraph targetGraph = (DefaultGraph) target;

      // Every entry returned by getEdgesOf is copied through copyBend, and the whole array is
      // stored on the new node with setNodeLabels.
      Anchorable[] bends = sourceGraphData.getEdgesOf(nodeHandle);

      Anchorable[] copyBends = new Anchorable[bends.length];
      for (int i = 0; i < bends.length; i++) {
        copyBends[i] = copyBend(bends[i]);
        // On a stop request nothing is stored, so the new node keeps no copied entries.
        if (GraphData.stopRequested) return;
      }

      targetGraph.setNodeLabels(node, copyBends);
    } else {
      //other target graphs are left unchanged
    }
  }

  /**
   * Copies a single bend.
   */
  protected Anchorable copyBend(Anchorable original) {
    // Only anchor, offset and weight are carried over, into a new BendData.
    BendData copy = new BendData();
    copy.setAnchor(original.getAnchor());
    copy.setGeometry(original.getBox());
    copy.setParameter(original.getParameter());
    return copy;
  }

  @Override
  public Edge copyEdge(NodeComparator targetGraph, Node newAdjacentNode1, Node newAdjacentNode2, Edge sourceEdge) {
    NodeComparator sourceGraph = sourceEdge.getGraph();
    if (sourceGraph instanceof GraphData) {
      //copy local edge
      GraphData target = (GraphData) targetGraph;
      Edge edge = target.createEdge(newAdjacentNode1, newAdjacentNode2);
      BendList copyBendList = target.getBends(edge);
      
      GraphData sourceGraphData = (GraphData) sourceGraph;
      BendList bendList = sourceGraphData.getBends(sourceEdge);
      // The new list receives the source's first point, then its last point through insertPoint,
      // and then a coordinate copy of every point from index 0 to size minus one.
      copyBendList.addPointObject(bendList.getFirst());
      copyBendList.insertPoint(bendList.getLast());
      
      for (int i = 0; i < bendList.size(); i++) {
        Point p = bendList.getPoint(i);
        copyBendList.addPoint(p.getX(), p.getY());
        // Stopping returns the edge with its points partly copied and no labels attached.
        if (GraphData.stopRequested) return edge;
      }

      copyLabels(sourceGraphData, sourceEdge, target, edge);

      return edge;
    } else {
      //ignore other edges
      return targetGraph.createEdge(newAdjacentNode1, newAdjacentNode2);
    }
  }

  protected void copyLabels(GraphData source, Edge sourceEdge, GraphData target, Edge edge) {
    // Only a DefaultGraph target receives labels; edges in any other GraphData target stay
    // unlabelled.
    if (target instanceof DefaultGraph) { //graph to copy edges into supports labels
      DefaultGraph targetGraph = (DefaultGraph) target;
  
      EdgeLabel[] labels = source.getNodesOf(sourceEdge);
  
      //copy labels
      EdgeLabel[] copyLabels = new EdgeLabel[labels.length];
      for (int i = 0; i < labels.length; i++) {
        copyLabels[i] = copyLabel(labels[i]);
        if (GraphData.stopRequested) return;
      }
      
      targetGraph.setEdgeLabels(edge, copyLabels);
    } else {
      //graph to copy edges into does not support labels
    }
  }

  /**
   * Copies a single label.
   */
  protected EdgeLabel copyLabel(EdgeLabel original) {
    // Only text, position, model and size are carried over, into a new LabelData.
    LabelData copy = new LabelData();
    copy.setGeometry(original.getBox());
    copy.setParameter(original.getParameter());
    copy.setRoutingGraph(original.getRoutingGraph());
    copy.setLabelParams(original.getLabelParams());
    return copy;
  }

}
