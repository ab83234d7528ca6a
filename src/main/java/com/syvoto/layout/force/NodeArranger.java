/*
 * Arranges connected components in two phases, and relaxPositions must run after layoutGroups.
 * layoutGroups rebuilds the graph one component at a time from its edge list and runs a tree
 * layout on it. It stores each component's bounds keyed by the component's first node, resizes
 * that node to those bounds, and then empties the graph again; afterwards all other nodes of each
 * component are buffered. relaxPositions flushes the buffer, rotates each component toward the
 * components it links to, and moves it by the offset between its representative's placed position
 * and its recorded box.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.geom.ConnectivityCheck;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntRectangle;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;

/**
 * Lays out each connected component of the graph with a tree layouter
 * and records its bounds. Later, the components are rotated towards the
 * components they are linked to and moved to their recorded positions.
 */
class NodeArranger {

  GraphData graph;
  DataMap boxes;
  EdgeList[] edgeLists;
  NodeStack[] groups;
  ElementBuffer buffer;
  boolean finished = false;

  NodeArranger(GraphData graph) {
    this.graph = graph;
  }

  void layoutGroups() {
    boxes = graph.createNodeMap();
    buffer = new ElementBuffer(graph);
    groups = ConnectivityCheck.components(graph);
    edgeLists = ConnectivityCheck.edgeListsOf(graph, groups);
    TreeLayouter treeLayouter = new TreeLayouter();
    if (groups.length == 1 && groups[0].size() == graph.nodeCount()) {
      // exactly one big component
      treeLayouter.setAngleRange(360);
    } else {
      treeLayouter.setAngleRange(360);
    }
    buffer.add(graph.nodes());
    for (int j = 0; j < edgeLists.length; ++j) {
      // register all edges in this subgraph
      registerEdges(edgeLists[j].cursor());

      // lay out tree
      treeLayouter.layout(graph);

      // store the bounds of the subgraph for its first node
      NodeStack subGraphNodes = groups[j];
      Node firstNode = subGraphNodes.firstNode();

      PortConstraint oSize = graph.getSize(firstNode);
      IntRectangle rect = graph.computeBounds();
      // The representative temporarily takes the component's full extent; the stored rectangle
      // keeps the component's corner with the node's original size, which relaxPositions restores.
      graph.setSize(firstNode, rect.width, rect.height);
      rect.resize((int) oSize.getWidth(), (int) oSize.getHeight());

      this.boxes.set(firstNode, rect);

      // remove the subgraph again
      while (!graph.isEmpty()) {
        graph.hideNode(graph.firstNode());
      }
    }
    this.buffer.flush();
    // buffer all nodes of each component except its first one
    for (int i = 0; i < groups.length; ++i) {
      NodeCursor cursor = groups[i].cursor();
      if (cursor.ok()) {
        cursor.node();
        cursor.next();
        while (cursor.ok()) {
          this.buffer.add(cursor.node());
          cursor.next();
        }
      }
    }
  }

  void dispose() {
    if (this.buffer != null) {
      this.buffer.flush();
    }
  }

  void relaxPositions() {
    // The buffer is flushed before compMap is sized by the current node count.
    dispose();
    int[] compMap = new int[graph.nodeCount()];
    NodeStack subgraph;
    // associate nodes with component numbers
    for (int i = 0, n = groups.length; i < n; ++i) {
      subgraph = groups[i];
      NodeCursor nc = subgraph.cursor();
      while (nc.ok()) {
        // Components are numbered from 1, so an entry of 0 marks a node that belongs to no
        // component.
        compMap[nc.node().index()] = i + 1;
        nc.next();
      }
    }
    for (int i = 0, n = groups.length; i < n; ++i) {
      subgraph = groups[i];
      Node rep = subgraph.firstNode();
      Point c = graph.getCenter(rep);

      IntRectangle r = (IntRectangle) boxes.get(rep);
      PortConstraint s = graph.getSize(rep);

      double l = c.getX() - s.getWidth() / 2.0;
      double t = c.getY() - s.getHeight() / 2.0;
      // The shift runs from the recorded box corner to the representative's current top-left.
      // Example: a centre of (100,50) for a 20x10 node gives the corner (90,45); with a box at
      // (30,40) the shift is (60,5).
      double dx = l - r.minX;
      double dy = t - r.minY;

      graph.setSize(rep, r.width, r.height);
      graph.setCenterXY(rep, 0d, 0d);

      // rotate the tree so it's aligned with the
      // links to other components, if any.
      int active = compMap[rep.index()];
      double adx = 0.0d;
      double ady = 0.0d;
      for (EdgeCursor ec = rep.edges(); ec.ok(); ec.next()) {
        Edge ed = ec.edge();
        Node opp = ed.opposite(rep);
        int tgt = compMap[opp.index()];
        // Only edges leaving the component contribute, and each adds a unit vector pointing from
        // the neighbour toward the representative.
        if (tgt != active) {
          double diffX = c.getX() - graph.getCenterX(opp);
          double diffY = c.getY() - graph.getCenterY(opp);
          double dist = Math.sqrt(diffX * diffX + diffY * diffY);
          adx += diffX / dist;
          ady += diffY / dist;
        }
      }

      if (adx != 0.0d || ady != 0.0d) {
        double length = Math.sqrt(adx * adx + ady * ady);
        adx /= length;
        ady /= length;
        // The normalised sum is used as cosine and sine, rotating every node centre of the
        // component about the origin.
        rotateGroup(subgraph.cursor(), adx, ady);
      }

      for (NodeCursor nc = subgraph.cursor(); nc.ok(); nc.next()) {
        Node n2 = nc.node();
        graph.moveNode(n2, dx, dy);
      }
    }

    graph.disposeNodeMap(boxes);

    edgeLists = null;
    groups = null;
    buffer = null;
  }

  void rotateGroup(NodeCursor nc, double ca, double sa) {
    nc.toFirst();
    while (nc.ok()) {
      Node n = nc.node();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      // This is a plain 2D rotation: with ca 0 and sa 1, the point (1,0) goes to (0,1).
      graph.setCenterXY(nc.node(), x * ca - y * sa, x * sa + y * ca);
      nc.next();
    }
  }

  // Adds all the edges in the EdgeCursor supplied to the graph,
  // together with their end nodes
  void registerEdges(EdgeCursor ec) {
    // The hasNodeSet and hasEdge checks keep shared end nodes and repeated edges from being added
    // twice.
    for (ec.toFirst(); ec.ok(); ec.next()) {
      Edge curEdge = ec.edge();
      if (!graph.contains(curEdge.source())) {
        graph.restoreNode(curEdge.source());
      }
      if (!graph.contains(curEdge.target())) {
        graph.restoreNode(curEdge.target());
      }
      if (!graph.contains(curEdge)) {
        graph.restoreEdge(curEdge);
      }
    }
  }
}
