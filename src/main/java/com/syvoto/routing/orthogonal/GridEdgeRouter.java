package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.LayoutSession;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.ChainedLayouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Device for coordinating the clustered routing of edges with the
 * model of an orthogonal router.
 */
class GridEdgeRouter extends LayoutStage {
  /**
   * Holds the current threshold value.
   */
  private int threshold = 1000;

  /**
   * Creates a new instance.
   * @param layouter the layouter to use for routing the edges for each
   *        layer.
   */
  public GridEdgeRouter(LayoutHost layouter) {
    // The core layouter is set after construction rather than passed to the super constructor, so
    // the super constructor always receives null.
    super((LayoutHost) null);
    this.setNext(layouter);
  }

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  /**
   * Routes the edges in the given GraphData by using the given coreLayouter
   * for routing the edges of every layer.
   *
   * @param gd the GraphData that describes the graph to be routed
   */
  @Override
  public void visitGraph(GraphData gd) {
    OrthogonalEdgeRouter orthRouter = findOrthogonalRouter();
    if (orthRouter == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    }

    // if no clustered edge routing is needed, delegate to core coreLayouter
    if (!isGridRoutingApplicable(gd, orthRouter)) {
      getNext().visitGraph(gd);
      return;
    }

    // find the layers that would be generated for different grid sizes
    DataMap nodeLayers = gd.createNodeMap();

    int bestNodeCellsCount = Integer.MAX_VALUE;
    // The smallest layer grid size is a quarter of the threshold, at least 2 and capped at 200. With
    // the default threshold of 1000 this is 200, so the loop below tries the sizes 200, 400, 800 and
    // 1600 and stops once the size would exceed 2000.
    final int minSize = Math.max(2, Math.min(getThreshold() / 4, 200));
    int bestCellSize = minSize;

    Set<Object> nodeCells;
    LayoutSession session = LayoutSession.forGraph(gd);
    int size = minSize;
    while (size <= Math.max(minSize, 2000)) {
      session.checkCancelled();

      // figure out the layer assignment and the average number of nodes
      // per layer at this cell size
      final int layerCount = countLayers(gd, nodeLayers, size);
      // countLayers always returns at least 1, even for an empty graph, so this division cannot
      // divide by zero.
      final int averageNodeCellsPerLayer = gd.nodeCount() / layerCount;

      nodeCells = selectCellSet(gd, nodeLayers);

      // keep the cell size that yields the fewest cells
      if ((nodeCells != null) && (nodeCells.size() < bestNodeCellsCount)
          && (averageNodeCellsPerLayer < bestNodeCellsCount)
      ) {
        bestNodeCellsCount = nodeCells.size();
        bestCellSize = size;
      }
      size *= 2;
    }

    // recompute the layers and cells for the best cell size
    final int layerCount = countLayers(gd, nodeLayers, bestCellSize);
    nodeCells = selectCellSet(gd, nodeLayers);

    DataMap awoken = gd.createNodeMap();
    EdgeMap awokenEdges = gd.createEdgeMap();

    // figure out which edges and nodes must be routed separately by the
    // coreLayouter.
    EdgeList hiddenEdges = new EdgeList();
    NodeStack hiddenNodes = new NodeStack();
    EdgeCursor ec = gd.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      // An edge whose end nodes lie in different layers is routed in the layered passes, so it and
      // both of its end nodes are marked as awoken.
      if (nodeLayers.get(e.source()) != nodeLayers.get(e.target())) {
        awokenEdges.set(e, true);
        hiddenEdges.add(e);
        awoken.set(e.source(), true);
        awoken.set(e.target(), true);
      }
      ec.next();
    }

    // hide all edges and nodes which are not to be awoken again during the
    // layered routing process
    ElementBuffer edges = new ElementBuffer(gd);
    // Every element that is not awoken goes into a buffer and stays out of the first routing pass
    // until the buffers are flushed.
    for (ec = gd.edges(); ec.ok(); ec.next()) {
      if (!awokenEdges.getBool(ec.edge())) {
        edges.add(ec.edge());
      }
    }
    ElementBuffer nodes = new ElementBuffer(gd);
    for (NodeCursor nc = gd.nodes(); nc.ok(); nc.next()) {
      if (!awoken.getBool(nc.node())) {
        nodes.add(nc.node());
      }
    }

    // create temporary nodes covering the selected cells
    ArrayList<Node> createdNodes = null;
    // Each merged cell becomes a temporary node of the same bounds. It acts as an obstacle in the
    // first pass and is removed again right after that pass.
    if (nodeCells != null) {
      createdNodes = new ArrayList<>(nodeCells.size());
      for (Iterator<Object> it = nodeCells.iterator(); it.hasNext();) {
        Rectangle r = (Rectangle) it.next();
        Node un = gd.createNode();
        createdNodes.add(un);
        gd.setSize(un, r.getWidth(), r.getHeight());
        gd.setLocation(un, r.getX(), r.getY());
      }
    }
    getNext().visitGraph(gd);

    // remove the temporary nodes again
    if (createdNodes != null) {
      for (Iterator<Node> createdIt = createdNodes.iterator(); createdIt.hasNext();) {
        gd.removeNode(createdIt.next());
      }
    }

    // show the formerly hidden edges and nodes again
    nodes.flush();
    edges.flush();

    // set the routing strategy of the orthogonal router to ROUTE_AFFECTED_EDGES
    // and store the awoken edges in the gd
    byte oldMode = (byte) orthRouter.getRouteMode().getValue();
    Object orthRouterRoutingKey = orthRouter.getEdgeKey();
    EdgeMap2 oldSelectedEdgesProperty = gd.getDataProvider(orthRouterRoutingKey);
    orthRouter.setRouteMode(RoutingConstants.ROUTE_AFFECTED_EDGES);
    // From now on the orthogonal router routes only the edges that cross layers.
    gd.addDataProvider(orthRouterRoutingKey, awokenEdges);

    // instantiate a new RouteBuilder
    RouteBuilder rb = new RouteBuilder(gd, nodeLayers);
    NodeStack blockingNodes = new NodeStack();
    EdgeList blockingEdges = new EdgeList();

    // now route the edges of all layers
    for (int i = 0; i < layerCount; i++) {
      Integer columnIndex = i;
      rb.add(columnIndex);

      // the edges that are to be routed in the current layer must be
      // visible, the other edges must be hidden. For routing a node
      // usually also has to be visible in order to prevent other edges
      // from being routed in the way.
      collectBlockingElements(blockingEdges, blockingNodes, hiddenEdges, gd);
      getNext().visitGraph(gd);
      releaseRoutedElements(blockingEdges, blockingNodes, gd);
    }
    rb.finish();

    // restore the previous property and edge selection of the
    // OrthogonalEdgeRouter and dispose the temporary maps
    if (oldSelectedEdgesProperty != null) {
      gd.addDataProvider(orthRouterRoutingKey, oldSelectedEdgesProperty);
    } else {
      gd.removeDataProvider(orthRouterRoutingKey);
    }
    orthRouter.setRouteMode(RoutingConstants.fromValue(oldMode));

    // nodeLayers is disposed only here, after rb.finish(), because the RouteBuilder was created
    // with this map.
    gd.disposeEdgeMap(awokenEdges);
    gd.disposeNodeMap(awoken);
    gd.disposeNodeMap(nodeLayers);

  }

  /**
   * Locate an orthogonal router in the layouter chain.
   * @return the router or null.
   */
  OrthogonalEdgeRouter findOrthogonalRouter() {
    // Only layouters that are ChainedLayouter instances are inspected. The first
    // OrthogonalEdgeRouter along the chain is returned.
    for (LayoutHost layouter = getNext();
         layouter instanceof ChainedLayouter;
         layouter = ((ChainedLayouter) layouter).getNext()
    ) {
      if (layouter instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) layouter;
      }
    }
    return null;
  }

  /**
   * Unhide the edges and nodes one was hiding for the last routing phase.
   * @param blockingEdges the edges to unhide
   * @param blockingNodes the nodes to unhide
   * @param gd the graph that contains the elements
   */
  void releaseRoutedElements(EdgeList blockingEdges, NodeStack blockingNodes, GraphData gd) {
    // Nodes are shown before edges. Nodes come back in reverse order of hiding because they are
    // popped from a stack.
    while (!blockingNodes.isEmpty()) {
      gd.restoreNode((Node) blockingNodes.pop());
    }
    while (!blockingEdges.isEmpty()) {
      gd.restoreEdge(blockingEdges.pollEdge());
    }
  }

  /**
   * Hide the edges and nodes that are to be routed by the next routing phase.
   * @param blockingEdges outparameter representing the hidden edges
   * @param blockingNodes outparameter representing the hidden nodes
   * @param hiddenEdges the candidate edges
   * @param gd the graph that contains the elements
   */
  void collectBlockingElements(
      EdgeList blockingEdges,
      NodeStack blockingNodes,
      EdgeList hiddenEdges,
      GraphData gd) {
    Rectangle tempRect = new Rectangle();
    // The out lists are cleared first, so they hold only the elements hidden for this pass.
    blockingEdges.clear();
    blockingNodes.clear();

    Rectangle bb = BoundsCalculator.calculateBounds(gd, gd.nodes());
    // The node bounds are widened by 10 on every side, so a bend lying just outside a node still
    // counts as inside.
    bb.setFrame(bb.getX() - 10,
        bb.getY() - 10,
        bb.getWidth() + 20,
        bb.getHeight() + 20);

    for (EdgeCursor ec = hiddenEdges.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      boolean edgeIntersects = false;
      for (CoordinateIterator ic = gd.getPathPointSet(e).cursor(); ic.ok(); ic.next()) {
        Point p = (Point) ic.current();
        if (bb.contains(p.x, p.y)) {
          edgeIntersects = true;
          break;
        }
      }

      if (edgeIntersects) {
        blockingEdges.add(e);
        // Only end nodes without an owner are hidden and recorded. A node can be recorded
        // more than once if several edges share it.
        if (e.source().getGraph() != null) {
          gd.hideNode(e.source());
          blockingNodes.add(e.source());
        }
        if(e.target().getGraph() != null) {
          gd.hideNode(e.target());
          blockingNodes.add(e.target());
        }
        gd.hideEdge(e);
      }

      // end nodes whose bounds intersect the bounding box
      BoundingBox nbb;
      nbb = gd.getLayout(e.source());
      tempRect.setFrame(nbb.getX(), nbb.getY(), nbb.getWidth(), nbb.getHeight());
      if(e.source().getGraph() != null
         && bb.intersects(tempRect)) {
        gd.hideNode(e.source());
        blockingNodes.add(e.source());
      }
      nbb = gd.getLayout(e.target());
      tempRect.setFrame(nbb.getX(), nbb.getY(), nbb.getWidth(), nbb.getHeight());
      if(e.target().getGraph() != null
         && bb.intersects(tempRect)) {
        gd.hideNode(e.target());
        blockingNodes.add(e.target());
      }
    }
  }

  /**
   * Determines the layers for the given graph and a given grid size.
   *
   * @param gd the GraphData object that describes the graph for the layout
   * @param layerIndices a DataMap for storing the values
   * @param gridSize the maximum number of nodes in one layer
   * @return the number of layers
   */
  int countLayers(GraphData gd, DataMap layerIndices, int gridSize) {
    Comparator<Object> osc;
    Comparator<Object> asc;

    // nodeArray is sorted in place by the recursion, segment by segment.
    Node[] n = gd.getNodeArray();
    int layer = 0;
    osc = new AxisComparator(gd, true);
    asc = new AxisComparator(gd, false);
    layer = assignLayersRecursively(layerIndices, gridSize, n, 0, n.length, osc,
        asc, true, layer);
    return layer;
  }

  /**
   * Assigns a layer index to each node in the given node array according to the
   * given comparators, bundle size and layer index. Sorts the array segment
   * with the currently active comparator, splits it in the middle and
   * recurses into both halves with the other comparator. A segment that is
   * smaller than the bundle size gets the current layer index.
   *
   * @param layerIndices the out parameter returning the layer indices
   * @param gridSize the bundle size
   * @param n the sub array to partition and assign
   * @param startIndex the start index in the array
   * @param endIndex the end index in the array
   * @param predominantComparator the comparator for sorting the
   *        main axis of the area
   * @param secondaryComparator the comparator for sorting the second
   *        axis of the area
   * @param primary determines if the predominant comparator is the
   *        primary for the current array segment
   * @param layer the current layer index
   * @return the layer index for the next layer
   */
  int assignLayersRecursively(
                   DataMap layerIndices,
                   int gridSize,
                                       Node[] n,
                                       int startIndex,
                   int endIndex,
                                       Comparator<Object> predominantComparator,
                                       Comparator<Object> secondaryComparator,
                                       boolean primary,
                   int layer) {
    // length is one less than the segment size. For example, 5 nodes with gridSize 3 give length
    // 4, which is not below 3. The split point is startIndex + 2, so the halves hold 2 and 3
    // nodes. A segment becomes a layer once it has at most gridSize nodes.
    int length = endIndex - startIndex - 1;
    if (length < gridSize) {
      // we are at the base line, so assign the current layer to the node
      // segment
      for (int i = startIndex; i < endIndex; i++) {
        layerIndices.set(n[i], layer);
      }
      // advance the layer index and return the advanced index
      layer++;
      return layer;
    } else {
      // sort the region according to the active axis and split in the
      // center
      IntMath.sort(n, startIndex, endIndex,
           primary ? predominantComparator : secondaryComparator);

      // Layers are numbered in depth-first order. The left half is numbered first and its result
      // is passed on to the right half.
      layer =
        assignLayersRecursively(layerIndices, gridSize, n, startIndex,
                                startIndex + length / 2, predominantComparator,
                                secondaryComparator, !primary, layer);

      layer =
        assignLayersRecursively(layerIndices, gridSize, n,
                                startIndex + length / 2, endIndex,
                                predominantComparator, secondaryComparator,
                                !primary, layer);

    }
    return layer;
  }

  /**
   * Computes the average of the node widths and heights.
   *
   * @param gd the graph
   * @return the average node side length, or 0 for an empty graph
   */
  double averageNodeWeight(GraphData gd) {
    double weight = 0;
    if (gd.isEmpty()) {
      return 0;
    }

    for (NodeCursor nc = gd.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      weight += gd.getWidth(node) + gd.getHeight(node);
    }

    // Each node contributes both its width and its height, so the sum is divided by twice the node
    // count. For example, nodes of 30x10 and 50x30 give 120 / 4 = 30.
    weight = weight / (2 * gd.nodeCount());
    return weight;
  }

  /**
   * Determines a set of cells for the nodes of the graph. Several cell sizes
   * are tried and the size that yields the fewest cells is used.
   */
  Set<Object> selectCellSet(GraphData gd, EdgeMap2 groupMap) {
    double avg = averageNodeWeight(gd);

    // mark the end nodes of edges that connect different layers
    DataMap hitList = LabelMapFactory.nodeMapOf(new boolean[gd.nodeCount()]);
    for (EdgeCursor ec = gd.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (groupMap.getObject(e.source()) != groupMap.getObject(e.target())) {
        hitList.set(e.source(), true);
        hitList.set(e.target(), true);
      }
    }

    Set<Object> cells = collectOccupiedCells(gd, hitList, avg);

    // If no cells are occupied at the average size, the search stops and no cells are used at all.
    if (cells == null) {
      return null;
    }
    
    double optimalCellSize = avg;
    double optimalMargin = cells.size();
    // With an average of 80, the smaller sizes tried are 40 and 20, because the halving stops at
    // 10 or below. The larger sizes tried are 160, 320 and 640, because the doubling stops at
    // 1000. On a tie the earlier size is kept.
    double size = avg / 2;

    //check smaller cell sizes
    while (size > 10) {
      cells = collectOccupiedCells(gd, hitList, size);
      if ((cells != null) && (cells.size() < optimalMargin)) {
        optimalMargin = cells.size();
        optimalCellSize = size;
      }
      size = size / 2;
    }

    size = avg * 2;
    // check bigger cell sizes
    while (size < 1000) {
      cells = collectOccupiedCells(gd, hitList, size);
      if ((cells != null) && (cells.size() < optimalMargin)) {
        optimalMargin = cells.size();
        optimalCellSize = size;
      }
      size = size * 2;
    }

    // construct optimal cells for optimal size
    return collectOccupiedCells(gd, hitList, optimalCellSize);
  }



  /**
   * Computes a set of cells of given size that are occupied by the nodes of the
   * given graph. The cells covered by marked nodes are reserved; an unmarked
   * node touching a reserved cell is represented by its own bounds.
   * Adjacent cells are merged afterwards.
   *
   * @param gd the graph to compute the cells from
   * @param hitList marks the nodes whose cells are reserved
   * @param size the size of a cell
   *
   * @return a set of rectangles representing the occupied cells, or null if
   *         there are none
   */
  Set<Object> collectOccupiedCells(GraphData gd, EdgeMap2 hitList, double size) {
    // use hash sets for determining duplicate cells
    HashSet<Object> cells = new HashSet<>();
    Set<Object> reservedCells = new HashSet<>();
    Rectangle region = new Rectangle();

    // collect the cells covered by the marked nodes
    for (NodeCursor nc = gd.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();

      if (!hitList.asBoolean(n)) {
        continue;
      }
      double x = gd.getX(n);
      double y = gd.getY(n);
      double width = gd.getWidth(n);
      double height = gd.getHeight(n);

      // Cells are aligned to multiples of size. For example, x = 130, width = 100 and size = 50
      // cover the columns starting at 100, 150 and 200.
      for (double i = (int) (x / size) * size; i < x + width; i = i + size) {
        for (double t = (int) (y / size) * size; t < y + height; t = t + size) {
          region.setFrame(i, t, size, size);
          // region is reused for every cell, so only copies go into the set. The lookups compare
          // cells by their frame.
          if (!reservedCells.contains(region)) {
            reservedCells.add(region.clone());
          }
        }
      }
    }

    // collect the cells covered by the unmarked nodes
    for (NodeCursor nc = gd.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();

      if (hitList.asBoolean(n)) {
        continue;
      }
      double x = gd.getX(n);
      double y = gd.getY(n);
      double width = gd.getWidth(n);
      double height = gd.getHeight(n);

      cellLoop:
      for (double i = (int) (x / size) * size; i < x + width; i = i + size) {
        for (double t = (int) (y / size) * size; t < y + height; t = t + size) {
          region.setFrame(i, t, size, size);
          // An unmarked node that touches any reserved cell is added once with its own bounds, and
          // scanning of that node stops. Cells already added for it before the hit are kept.
          if (reservedCells.contains(region)) {
            region.setFrame(x, y, width, height);
            cells.add(region.clone());
            break cellLoop;
          }
          if (!cells.contains(region)) {
            cells.add(region.clone());
          }
        }
      }
    }
    // A null result means there are no cells. Below this point sorted[0] requires at least one
    // cell.
    if (cells.isEmpty()) {
      return null;
    }

    // merge horizontally adjacent cells
    Rectangle[] sorted;

    Rectangle lastCell;
    Rectangle cell;
    sorted = cells.toArray(new Rectangle[cells.size()]);
    IntMath.sort(sorted, new YThenXComparator());

    lastCell = sorted[0];
    for (int i = 1; i < sorted.length; i++) {
      cell = sorted[i];
      // Cells are merged only if they share the same top and height and touch edge to edge. In
      // y-then-x order a row merges left to right into one growing cell.
      if (lastCell.getMaxX() == cell.getX()
          && lastCell.getY() == cell.getY()
          && lastCell.getHeight() == cell.getHeight()) {
        // A cell must be taken out of the set before its frame changes and added back afterwards,
        // because set membership depends on the frame.
        cells.remove(lastCell);
        cells.remove(cell);
        lastCell.setFrame(lastCell.x, lastCell.y,
                          lastCell.width + cell.width, lastCell.height);
        cells.add(lastCell);
      } else {
        lastCell = cell;
      }
    }
    sorted = cells.toArray(new Rectangle[cells.size()]);
    IntMath.sort(sorted, new XThenYComparator());

    // merge vertically adjacent cells of the same horizontal extent
    lastCell = sorted[0];
    for (int i = 1; i < sorted.length; i++) {
      cell = sorted[i];
      // Vertical merging also requires equal left and right edges, so the merged cells stay
      // rectangles.
      if (lastCell.getMaxY() == cell.getY() &&
          lastCell.getX() == cell.getX() &&
          lastCell.getMaxX() == cell.getMaxX()) {
        cells.remove(lastCell);
        cells.remove(cell);
        lastCell.setFrame(lastCell.x, lastCell.y,
                          lastCell.width, lastCell.height + cell.height);
        cells.add(lastCell);
      } else {
        lastCell = cell;
      }
    }
    return cells;
  }

  /**
   * Helper method that determines if the graph is to be routed with this edge
   * router or if the layouter should be used directly.
   *
   * @param gd the graph structure
   * @param orthRouter the orthogonal router of the layouter chain
   * @return true if the orthogonal edge router has been set to
   *         ROUTE_ALL_EDGES and the graph contains at least as many
   *         elements as the threshold
   */
  boolean isGridRoutingApplicable(GraphData gd, OrthogonalEdgeRouter orthRouter) {
    // if clustered routing is generally not requested, leave it as it is
    if ((byte)orthRouter.getRouteMode().getValue() !=
        (byte) RoutingConstants.ROUTE_ALL_EDGES.getValue()) {
      return false;
    }
    // skip graphs with fewer elements than the threshold
    if (gd.nodeCount() + gd.edgeCount() < getThreshold()) {
      return false;
    }
    return true;
  }

  static class AxisComparator implements Comparator<Object> {
    /**
     * The graph data model.
     */
    GraphData gd;

    /**
     * Determines the base usage of the comparator: compare the x-axis first
     * and then the y-axis ( if true); otherwise, compare the y-axis first and
     * then the x-axis.
     */
    boolean horizontalFirst;

    AxisComparator(GraphData gd, boolean horizontalFirst) {
      this.gd = gd;
      this.horizontalFirst = horizontalFirst;
    }

    /**
     * Compares two nodes of the graph by their x- and y-coordinates, in the
     * order given by horizontalFirst.
     */
    @Override
    public int compare(Object o1, Object o2) {
      int comp = 0;

      // Nodes with equal coordinates on the first axis are ordered by the other axis. Nodes equal
      // on both axes compare as 0.
      comp = horizontalFirst
      ? IntMath.compare(gd.getX((Node) o1), gd.getX((Node) o2))
        : IntMath.compare(gd.getY((Node) o1), gd.getY((Node) o2));
      if (comp != 0) {
        return comp;
      }
      comp = !horizontalFirst
      ? IntMath.compare(gd.getX((Node) o1), gd.getX((Node) o2))
        : IntMath.compare(gd.getY((Node) o1), gd.getY((Node) o2));

      return comp;
    }

  }

  /**
   * Orders rectangles by their y-coordinate and then by their x-coordinate.
   */
  private static final class YThenXComparator
    implements Comparator<Object> {
    public YThenXComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
      final Rectangle rectangle1 = (Rectangle) o1;
      final Rectangle rectangle2 = (Rectangle) o2;
      final int yc = IntMath.compare(rectangle1.y, rectangle2.y);
      if (yc != 0) {
        return yc;
      }
      return IntMath.compare(rectangle1.x, rectangle2.x);
    }
  }

  /**
   * Orders rectangles by their x-coordinate and then by their y-coordinate.
   */
  private static final class XThenYComparator
      implements Comparator<Object> {
    public XThenYComparator() {
    }

    @Override
    public final int compare(Object o1, Object o2) {
      final Rectangle rectangle1 = (Rectangle) o1;
      final Rectangle rectangle2 = (Rectangle) o2;
      final int xc = IntMath.compare(rectangle1.x, rectangle2.x);
      if (xc != 0) {
        return xc;
      }
      return IntMath.compare(rectangle1.y, rectangle2.y);
    }
  }

}
