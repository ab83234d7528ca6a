/*
 * Builds a separate routing graph from the attached graph and, once that graph has a layout,
 * copies node boxes and edge paths back into the attached graph. route must run before
 * computeLayout, because route fills valueMap, startMap, endMap and edgeMap, and computeLayout
 * reads them. A node of degree below five gets one copy node, and all its incident edges start
 * there. A node of degree five or more gets a fresh endpoint node per incident edge; these are
 * chained by connecting edges and later grouped under a DummyNode. computeLayout gathers the
 * centers belonging to each original node, sizes and places the node around them according to
 * mode, and rebuilds each edge path from its copy.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.Position;
import com.syvoto.layout.core.DefaultGraph;
import com.syvoto.layout.core.GraphData;
import java.util.Comparator;
import java.util.List;

/**
  * Builds a routing graph for a labeled graph and maps its layout back.
  */

class BendRouter implements LabelOptimizer {

  public static final short MODE_NONE         = 0;
  public static final short MODE_ORTHOGONAL   = 1;


  private GraphData graph;
  private LabelAware pathModel;
  private GraphData factory;
  private LabelLayoutGraph result;

  /**
   * Starts as 0, so MODE_NONE applies unless setMode is called; any other value leaves node sizes
   * and edge paths unchanged in computeLayout.
   */
  private short mode;
  private int spacing;

  /**
   * Holds one entry per original node. For degree below five it is the copy node. For higher
   * degree it first holds the last connecting edge of the walk, then the DummyNode built from that
   * edge.
   */
  private DataMap valueMap;

  /**
   * Maps each original edge to its copy in the routing graph.
   */
  private EdgeMap edgeMap;
  /**
   * Maps each original edge to the routing node it starts at; endMap holds the start node of its
   * mirror edge.
   */
  private EdgeMap startMap;
  private EdgeMap endMap;

  public BendRouter() {
  }

  @Override
  public void attach(LabelLayoutGraph model) {
    // attach must be called before route, since route reads graph and pathModel.
    graph = (GraphData) model.getGraph();
    pathModel = model;
  }

  public void setMode(short aMode) {
    this.mode = aMode;
  }

  @Override
  public void setSpacing(int space) {
    this.spacing = space;
  }

  @Override
  public LabelLayoutGraph getResult() {
    return result;
  }

  /** The copy of an edge of the attached graph in the routing graph (after route). */
  Edge copyOf(Edge edge) {
    return (Edge) edgeMap.get(edge);
  }

  @Override
  public void route() {
    Edge mirror = ((LabelLayoutGraph) pathModel).getSentinel().firstEdge();
    factory = new DefaultGraph();
    result = new LabelLayoutGraph(factory);

    valueMap = LabelMapFactory.nodeMapOf(new Object[graph.nodeCount()]);
    edgeMap = LabelMapFactory.edgeMapOf(new Object[graph.edgeCount()]);

    // Copy nodes must exist before mirrorMaps runs, because endpointNode looks them up in
    // valueMap.
    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      Node node = nc.node();
      if (LabelLayoutGraph.flag)
        break;
      if (node.outDegree() < 5) {
        Node copy = factory.createNode();
        valueMap.put(node, copy);
      }
    }

    startMap = LabelMapFactory.edgeMapOf(new Object[graph.edgeCount()]);
    endMap = LabelMapFactory.edgeMapOf(new Object[graph.edgeCount()]);

    mirrorMaps(startMap, endMap);

    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      Node node = nc.node();
      if (node.degree() != 0) {
        EdgeCursor ec = node.outEdges((Edge) null);
        Edge first = node.lastOutEdge();
        // Starting from the first edge's endpoint lets the walk close its cycle back to where it
        // began.
        Node previous = (Node)startMap.get(first);

        // cyclic walk around the node that ends with the first edge
        for (ec.toFirst();ec.ok();ec.next()) {
          Edge scout = ec.edge();
          Node source = (Node)startMap.get(scout);
          Node target = (Node)endMap.get(scout);

          // For a low-degree node, previous and source are the same copy node, so connectNodes
          // returns null and adds nothing.
          Edge via = connectNodes(previous, source);

          // Each pass overwrites the entry, so only the last connecting edge of the walk is kept.
          if (node.outDegree() > 4)
            valueMap.put(node, via);

          previous = (Node)startMap.get(scout);
          // Runs from this edge's start node to the start node of its mirror edge.
          Edge copy = factory.createEdge(source, target);
          edgeMap.put(scout, copy);

          if (scout == first)
            break;

          if (LabelLayoutGraph.flag)
            break;
        }
      }
    }

    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      if (LabelLayoutGraph.flag)
        break;
      if (pathModel.isLabeled(edge)) {
        result.addLabelSegment((Edge)edgeMap.get(edge));
        if(LabelLayoutGraph.flag){
          result.addEdge((Edge)edgeMap.get(edge));
        }
      }
      else {
        result.addEdge((Edge)edgeMap.get(edge));
      }
      Edge mark = pathModel.getReverse(edge);
      // Pairs each copy with the copy of its mirror, so both directions stay linked in the result.
      result.connect((Edge)edgeMap.get(edge), (Edge)edgeMap.get(mark));
      ec.next();
    }

    DummyNodeMap info = result.createMap();
    // Stores the RouteInfo in the routing graph's data so that code working on factory can reach
    // it.
    factory.addDataProvider(LayoutKeys.ROUTE_INFO, info);

    result.finish();

    Edge origin = (Edge)edgeMap.get(mirror);
    // Adds a dummy for the copy of the routing source's edge.
    result.addNode(result.createDummy(origin));

    EdgeRouteCursor label = result.routeCursor();
    while (label.ok()) {
      // Every route edge is registered with false; the high-degree dummies added below use true.
      info.put(label.current(), false);
      label.next();
      if (LabelLayoutGraph.flag)
        break;
    }

    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      Node node = nc.node();
      if (node.outDegree() > 4) {
        Edge edge = (Edge) valueMap.get(node);
        // Replaces the stored connecting edge with a DummyNode, so computeLayout can cast valueMap
        // entries of high-degree nodes to DummyNode.
        DummyNode dummy = result.createDummy(edge);
        valueMap.put(node, dummy);
        info.put(dummy, true);
      }
      if (LabelLayoutGraph.flag)
        break;
    }

    label = result.routeCursor();
    while (label.ok()) {
      if (info.contains(label.current())) {
        ec = label.current().edges();
        while (ec.ok()) {
          Edge edge = ec.edge();
          // Each edge of a registered dummy is added as an edge, and its mirror is added as a
          // label segment.
          result.addLabelSegment(result.getReverse(edge));
          result.addEdge(edge);
          ec.next();
          if (LabelLayoutGraph.flag)
            break;
        }
      }
      label.next();

      if (LabelLayoutGraph.flag)
        break;
    }

  }

  /**
    Connects two given nodes.
   */
  private Edge connectNodes(Node source, Node target) {
    // Returns null for equal nodes; this happens for low-degree nodes, whose incident edges all
    // share one copy node.
    if (source.equals(target))
      return null;

    Edge link = factory.createEdge(source, target);
    Edge copy;
    EdgeCursor ec = target.outEdges((Edge) null);
    // When target already has edges, the return edge is created with the positioned overload
    // relative to the edge the cursor reaches after one step; otherwise a plain reverse edge is
    // made.
    if (ec.ok()) {
      ec.next();
      Edge neighbour = ec.edge();
      copy = factory.createEdge(target, neighbour,
          source, null, Position.AFTER, Position.fromValue(0));
    }
    else {
      copy = factory.createEdge(target, source);

      if(LabelLayoutGraph.flag){
        ec.next();
        Edge neighbour = ec.edge();
        copy = factory.createEdge(target, neighbour,
            source, null, Position.BEFORE, Position.fromValue(0));
      }
    }

    // link and its reverse copy are paired, but only the reverse edge is returned to the caller.
    result.connect(link, copy);

    return copy;
  }

  /**
   * Start nodes are filled in a first pass so the second pass can read them for both an edge and
   * its mirror. For example, for edge e with mirror m, endMap(e) = startMap(m) and endMap(m) =
   * startMap(e).
   */
  private void mirrorMaps(EdgeMap sourceMap, EdgeMap targetMap) {
    EdgeCursor ec = null;
    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      ec = nc.node().outEdges((Edge) null);

      for (EdgeCursor pos = ec;pos.ok();pos.next()) {
        Edge edge = pos.edge();
        sourceMap.put(edge, endpointNode(edge));

        if (LabelLayoutGraph.flag)
          break;
      }
      if (LabelLayoutGraph.flag)
        break;
    }

    for (ec = graph.edges();ec.ok();ec.next()) {
      Edge edge = ec.edge();
      Edge mirror = pathModel.getReverse(edge);
      Node target = (Node) sourceMap.get(mirror);
      targetMap.put(edge, target);
      target = (Node) sourceMap.get(edge);
      targetMap.put(mirror, target);

      if (LabelLayoutGraph.flag)
        break;
    }
  }

  /**
    Returns the node the given edge starts at in the routing graph. This is
    either the copy of its source or, for sources of higher degree, a new node.
   */
  private Node endpointNode(Edge edge) {
    // Uses the same degree threshold of five as route; higher-degree sources get a new node per
    // edge.
    if (edge.source().outDegree() < 5) {
      Node result = (Node)valueMap.get(edge.source());
      if (LabelLayoutGraph.flag)
        ;
      else
        return result;
    }
    return factory.createNode();
  }

  @Override
  public void computeLayout() {
    // Reuses the graph's node data map to keep each node's collected centers; it is written back
    // at the end.
    DataMap nodeMap = graph.createNodeMap();

    // collect the centers belonging to each node

    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      Node node = nc.node();
      CoordinateList coords = new CoordinateList();
      // The centers of a high-degree node are the sources of its dummy's edges, which are the
      // per-edge endpoint nodes.
      if (node.outDegree() > 4) {
        EdgeCursor ec = ((DummyNode)valueMap.get(node)).edges();
        for (;ec.ok();ec.next()) {
          Edge edge = ec.edge();
          coords.add(factory.getCenter(edge.source()));
          if (LabelLayoutGraph.flag)
            break;
        }

        if (LabelLayoutGraph.flag) {
          Node source = (Node)valueMap.get(node);
          coords.add(factory.getCenter(source));
        }
      }
      else {
        Node source = (Node)valueMap.get(node);
        coords.add(factory.getCenter(source));
      }

      nodeMap.put(node, coords);
    }

    // bounds of the collected centers, then place each node

    for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
      Node node = nc.node();
      // With a single center, as for every low-degree node, the box collapses to that point, so
      // left equals right and top equals bottom.
      int left = Integer.MAX_VALUE;
      int right = Integer.MIN_VALUE;
      int top = Integer.MAX_VALUE;
      int bottom = Integer.MIN_VALUE;

      CoordinateList coords = (CoordinateList)nodeMap.get(node);
      for (CoordinateIterator ci = coords.cursor();ci.ok();ci.next()) {
        Point coord = (Point)ci.current();
        if (coord.x < left)
          left = (int)coord.x;
        if (coord.y < top)
          top = (int)coord.y;
        if (coord.x > right)
          right = (int)coord.x;
        if (coord.y > bottom)
          bottom = (int)coord.y;
      }

      if (mode == MODE_ORTHOGONAL) {
        graph.setSize(node, spacing*0.5, spacing*0.5);
        NodeStack xMax = new NodeStack();
        NodeStack xMin = new NodeStack();
        NodeStack yMax = new NodeStack();
        NodeStack yMin = new NodeStack();
        if (node.outDegree() > 4) {
          EdgeCursor adj = ((DummyNode)valueMap.get(node)).edges();
          for (;adj.ok();adj.next()) {
            Edge edge = adj.edge();
            Point coord = factory.getCenter(edge.source());
            if (LabelLayoutGraph.flag)
              break;
            // Strict bounds leave out corners. Points on the top or bottom side give x values, and
            // points on the left or right side give y values.
            if (coord.x > left && coord.x < right) {
              if (coord.y == top)
                xMax.add(Integer.valueOf((int)coord.x));
              if (coord.y == bottom)
                xMin.add(Integer.valueOf((int)coord.x));
            }

            if (coord.y > top && coord.y < bottom) {
              if (coord.x == left)
                yMax.add(Integer.valueOf((int)coord.y));
              if (coord.x == right)
                yMin.add(Integer.valueOf((int)coord.y));
            }
          }

          // For example, xMax = [4, 10] and xMin = [7] merge to [4, 7, 10], so midX is 7. With
          // both stacks empty, left 0 and right 20 give 10.
          int midX = mergedMedian(xMax, xMin, left, right);
          int midY = mergedMedian(yMax, yMin, top, bottom);

          graph.setCenterXY(node, midX, midY);
        }
        else {
          // For a low-degree node, (left, top) is its single center.
          graph.setCenterXY(node, left, top);
        }
      }

      // resize and move nodes to their bounds

      if (mode == MODE_NONE) {
        // The box is padded by half the spacing and shifted by a quarter of it on each side. For
        // example, x 10..30, y 0..20 and spacing 8 give a size of 24 by 24 at location (8, -2).
        graph.setSize(node, (right - left) + (spacing *0.5), (bottom - top) + (spacing *0.5));
        graph.setLocation(node, left - (spacing*0.25), top - (spacing*0.25));
      }
    }

    result.finishLayout();

    if (mode == MODE_ORTHOGONAL) {

      // extend edge paths to the centers at ends of higher degree

      for (EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
        Edge edge = ec.edge();
        List path = factory.getPathPoints((Edge)edgeMap.get(edge)).toList();
        // The copy path only reaches the per-edge endpoint node, so it is extended to that node's
        // center at any high-degree end.
        if (edge.source().outDegree() > 4) {
          path.add(0, factory.getCenter((Node)startMap.get(edge)));
        }

        if (edge.target().outDegree() > 4) {
          path.add(factory.getCenter((Node)endMap.get(edge)));
        }
        graph.setPath(edge, new PointPath(path));
        // Both end points are set to (0, 0), so the path alone carries the route.
        graph.setSourcePoint(edge, new Point(0.0, 0.0));
        graph.setTargetPoint(edge, new Point(0.0, 0.0));
        if (LabelLayoutGraph.flag)
          break;
      }
    }

    // take edge ends and paths from the routing graph

   if (mode == MODE_NONE) {
      for (EdgeCursor ec = graph.edges();ec.ok();ec.next()) {
        Edge edge = ec.edge();
        // In this mode the edge ends come from the centers of the routing endpoint nodes.
        graph.setSourcePosition(edge, factory.getCenter((Node) startMap.get(edge)));
        graph.setTargetPosition(edge, factory.getCenter((Node) endMap.get(edge)));
        graph.setPath(edge, factory.getFullPath((Edge)edgeMap.get(edge)));
        if (LabelLayoutGraph.flag)
          return;
      }
    }

    graph.disposeNodeMap(nodeMap);
  }

  /**
   * Falls back to the midpoint of the bounds when both lists are empty, and to the other list when
   * one is empty. Otherwise it takes the median of both lists combined.
   */
  private int mergedMedian(CoordinateList a, CoordinateList b, int lower, int upper) {
    CoordinateList result = new CoordinateList();
    if (a.size() == 0 && b.size() == 0) {
      return (upper + lower)/2;
    } else if (a.size() > 0 && b.size() == 0) {
      return median(a);
    } else if (a.size() == 0 && b.size() > 0) {
      return median(b);
    }

    for (CoordinateIterator ci = a.cursor();ci.ok();ci.next()) {
      Integer value = (Integer)ci.current();
      result.add(value);
      if (LabelLayoutGraph.flag)
        break;
    }
    for (CoordinateIterator ci = b.cursor();ci.ok();ci.next()) {
      Integer value = (Integer)ci.current();
      result.add(value);
      if (LabelLayoutGraph.flag)
        break;
    }

    return median(result);
  }

  // value in the middle of the sorted list
  private int median(CoordinateList coords) {
    // Sorts the given list in place, so the caller's list is reordered. From the iterator's start,
    // it steps size/2 times. For example, [3, 7, 9, 12] steps twice and returns 9, the upper
    // middle value for even sizes.
    coords.sort(new AscendingIntComparator());
    CoordinateIterator ci = coords.cursor();
    for (int i = 0; i < coords.size()/2;i++) {
      ci.next();
      if (LabelLayoutGraph.flag)
        break;
    }
    return ((Number)ci.current()).intValue();
  }

  /**
   * Orders Integer elements by int value; any other element type fails the cast.
   */
  private static final class AscendingIntComparator implements Comparator<Object> {
    public AscendingIntComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
      Integer out = (Integer)o1;
      int origin = out.intValue();
      Integer target = (Integer)o2;
      int result = target.intValue();
      return IntMath.compareInts(origin, result);
    }
  }

}
