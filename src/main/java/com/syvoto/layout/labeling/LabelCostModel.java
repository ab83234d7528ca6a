/*
 * Keeps edge labels in step with a layout that splits edges into routes, then turns the labels
 * into dummy nodes and places them. start copies each edge's EdgeInfo array into a ranked list,
 * sets a per-label placement flag and registers the model as a listener. The route callbacks then
 * split those lists over the segments of a split edge or merge them for joined edges. While
 * updateLabelCounts runs, they instead turn each label into a sized dummy node owned through
 * labelOwners. placeLabels compacts those nodes against obstacles in four directional passes and
 * writes each label's location beside its edge. start must run first, since it creates the maps
 * the other methods read.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Bounds;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.Point;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.RectItem;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeLabel;
import com.syvoto.layout.core.EdgeRouter;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LabelCallback;
import com.syvoto.layout.core.LabelParams;
import com.syvoto.layout.core.LabelPosition;
import com.syvoto.layout.core.LabelSide;
import com.syvoto.layout.core.RoutingGraph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Listener on the layout graph that keeps per-edge label lists current as edges are split or
 * merged, and owns the label dummy nodes that result.
 */
class LabelCostModel implements LabelLayoutListener {

  /**
   * Key under which labelOwners is published on the graph in start and removed again in dispose,
   * so other stages can look up the label owned by a dummy node.
   */
  public static final TypedKey<EdgeInfo> edgeLabelRefKey = new TypedKey(LabelCostModel.class, "EdgeLabelRefDpKey");
  /**
   * Gap in layout units kept between a compacted label and the obstacle it stops at; expandBounds
   * also grows boxes by it.
   */
  private static final double margin = 5d;

  /**
   * Results of getRelativePosition; the switch in positionLabel tests the same values 0 to 3 as
   * literals, and 4 matches no case, so no offset is applied.
   */
  private static final int CASE_NONE = 0;
  private static final int CASE_FIRST = 1;
  private static final int CASE_SECOND = 2;
  private static final int CASE_THIRD = 3;
  private static final int CASE_FOURTH = 4;

  protected LabelLayoutContext labelContext;
  protected LabelLayoutGraph layoutContext;
  protected GraphData graph;
  /**
   * Maps an edge to an ArrayList of its EdgeInfo refs; start fills it, and the listener methods
   * pass lists on to split or merged edges.
   */
  protected EdgeMap labelsByEdge;
  /**
   * Maps a label dummy node to the EdgeInfo it stands for; a node without an entry is an ordinary
   * node.
   */
  protected DataMap labelOwners;
  /**
   * Routing graph of the first edge label met in start, or null if no labelled edge has an
   * EdgeLabel.
   */
  protected RoutingGraph labelStyle;
  /**
   * Optional map from edge to LabelMetrics holding the span reserved for its labels;
   * distributeAlongPath reads the whole edge's entry and writes one entry per split edge.
   */
  protected EdgeMap labelSpaces;
  /**
   * Per-label flag, false when the label's edge touches a node with a label-ref entry; the first
   * compaction pass in placeLabels skips labels whose flag is false.
   */
  protected GenericMap placementPolicy;
  /**
   * True only while updateLabelCounts runs; addRoute checks it to choose between distributing
   * labels and splitting lists.
   */
  protected boolean updatingCounts = false;
  /**
   * Grid step for label gaps; when positive, distributeAlongPath rounds each gap down to a
   * multiple of it.
   */
  protected int spacing;
  protected LabelCallback labelCallback;
  /**
   * Every label ref collected in start, in edge order, so applyPositions can reach each label
   * whichever edge now holds it.
   */
  protected List<Object> allLabels = new ArrayList<Object>();
  /**
   * Set by start so that finish does nothing on a model that was never set up.
   */
  private boolean initialized;

  
  /**
   * True only if the graph has a LABEL_REF provider and it holds a value for either end node of
   * the edge.
   */
  private static boolean hasLabelRef(Edge edge, GraphData graphData) {
    final EdgeMap2 labelRefMap = graphData.getDataProvider(EdgeKeys.LABEL_REF);
    return labelRefMap != null && (labelRefMap.getObject(edge.source()) != null || labelRefMap.getObject(edge.target()) != null);
  }

  /**
   * Sets up the model and registers it as listener of the layout graph.
   * @param labelLayoutContext the layout graph to register with
   * @param labelsByEdge maps the edge to the label refs for this edge
   * @param spacing  spacing
   */
  public void start(LabelLayoutGraph labelLayoutContext, EdgeMap2 labelsByEdge, int spacing) {
    // The labelsByEdge parameter holds an EdgeInfo array per edge and is read in the loop below;
    // the field of the same name is replaced by a fresh map of sorted ArrayLists, so the two must
    // not be confused.
    final LabelLayoutGraph labelLayoutGraph = labelLayoutContext;
    this.layoutContext = labelLayoutGraph;
    this.spacing = spacing;
    this.graph = (GraphData) labelLayoutGraph.getGraph();
    this.labelsByEdge = LabelMapFactory.newEdgeMap();
    this.labelOwners = graph.createNodeMap();
    this.labelStyle = null;
    this.placementPolicy = LabelMapFactory.newGenericMap();
    // The owner map is registered while still empty; entries added later by distributeAlongPath go
    // into this same map and so are visible through the key.
    this.graph.addDataProvider(edgeLabelRefKey, labelOwners);
    labelCallback = createCallback();
    labelCallback.init(graph);
    this.initialized = true;
    // Cleared so that calling start again does not make applyPositions visit labels twice.
    this.allLabels.clear();

    // find all edge labels
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      // onPath is computed once per edge and used for all of its labels; the loop below ends with
      // break, so its body runs at most once, and only when the edge has a label array.
      final boolean onPath = hasLabelRef(edge, graph);
      //noinspection unchecked
      for (EdgeInfo[] edgeLabels = (EdgeInfo[]) labelsByEdge.getObject(edge); edgeLabels != null;) {
        // collect refs to "add" their preferred position to the overall result
        final ArrayList<Object> work = new ArrayList<Object>(edgeLabels.length);

        for (int i = 0; i < edgeLabels.length; ++i) {
          // Labels on edges touching a label-ref node get false and keep their place in the first
          // compaction pass.
          this.placementPolicy.setBool(edgeLabels[i], !onPath);
          work.add(edgeLabels[i]);
        }
        // Added before sorting, so allLabels keeps the original array order.
        allLabels.addAll(work);

        // Ranking puts at-source labels first, centered ones next and the rest last; for example
        // [centered, at-target, at-source] becomes [at-source, centered, at-target].
        IntMath.sort(work, new LabelRankComparator());
        //noinspection unchecked
        this.labelsByEdge.set(edge, work);

        // Only the first labelled edge with a non-empty EdgeLabel array sets labelStyle; later
        // edges leave it unchanged.
        if (labelStyle == null) {
          EdgeLabel[] lbls = graph.getEdgeLabels((Object) edge);
          if (lbls != null && lbls.length > 0) {
            labelStyle = lbls[0].getRoutingGraph();
          }
        }
        break;
      }
    }

    // Registered last, so listener callbacks arrive only after the maps above are filled.
    labelLayoutGraph.addListener(this);
  }


  /**
   * Subclasses may return another callback; start calls init on it right after creating it.
   */
  protected LabelCallback createCallback() {
    return new ParameterAdjustingCallback();
  }

  public void setLabelSpaces(EdgeMap labelSpaces) {
    this.labelSpaces = labelSpaces;
  }

  public void setLabelContext(LabelLayoutContext labelContext) {
    this.labelContext = labelContext;
  }

  /**
   * Releases the data registered by {@link #start} and unregisters this model.
   * After this method has been called this model has to set up again.
   */
  public void dispose() {
    // Reverses what start registered: the provider, both maps, the policy and the listener;
    // labelCallback is disposed by finish instead.
    graph.removeDataProvider(edgeLabelRefKey);
    graph.disposeEdgeMap(this.labelsByEdge);
    graph.disposeNodeMap(labelOwners);
    placementPolicy = null;
    layoutContext.removeListener(this);
  }

  public void updateLabelCounts() {
    // While the flag is set, addRoute sends splits to distributeAlongPath; it is reset afterwards,
    // so later splits go back to list splitting.
    updatingCounts = true;
    for (Edge edge : graph.getEdgeArray()) {
      // Split edges are skipped, and an edge with no list or an empty list keeps whatever count it
      // had.
      if (! ((LabelLayoutGraphImpl) layoutContext).isSplitEdge(edge)) {
        final ArrayList<?> list = (ArrayList<?>) labelsByEdge.get(edge);
        if (list != null) {
          int numLabels = list.size();
          if (numLabels != 0) {
            labelContext.setLabelCount(edge, numLabels);
          }
        }
      }
    }
    updatingCounts = false;
  }


  /**
   * Grows the box by margin on every side, then stretches it to include the point; e.g. box
   * (10,20,30,40) and point (0,100) give (5,15,40,50) and then (0,15,45,85).
   */
  private static Bounds2 expandBounds(Bounds2 bounds, Point point) {
    double deltaP = margin;
    double deltaN = 2 * margin;
    double deltaR = margin;
    double deltaO = 2 * margin;
    Bounds2 nb = new Bounds2(bounds.getX() - deltaP, bounds.getY() - deltaR, bounds.getWidth() + deltaN, bounds.getHeight() + deltaO);
    double minX = Math.min(nb.getX(), point.getX());
    double minY = Math.min(nb.getY(), point.getY());
    double maxX = Math.max(nb.getX() + nb.getWidth(), point.getX());
    double maxY = Math.max(nb.getY() + nb.getHeight(), point.getY());
    return new Bounds2(minX, minY, (maxX - minX), (maxY - minY));
  }


  /**
   * Moves the labels away from the obstacles and assigns their final positions.
   */
   public void placeLabels(final LabelOrientation labelOrientation) {
    // collect the obstacle bounds of all nodes
    NodeStack left = new NodeStack(), right = new NodeStack();
    // Shared by all passes: a label's cell is removed while it moves and re-added at its new box,
    // so labels placed earlier block later ones.
    CoordinateList obstacles = new CoordinateList();
    // Holds each node's current cell in obstacles; if a node has several bounds, only the last
    // added cell is kept.
    DataMap rectsOfNodes = LabelMapFactory.newNodeMap();
    DataMap sortKeys = LabelMapFactory.newNodeMap();

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      CoordinateIterator ni = labelOrientation.getNodeBounds(graph, node).cursor();
      for (; ni.ok(); ni.next()) {
        rectsOfNodes.set(node, obstacles.addLast((Bounds2)ni.current()));
      }

      // Only label dummy nodes are queued; the port side of the first in-edge chooses the left
      // queue, keyed by x, or the right queue, keyed by y.
      EdgeInfo ei = getLabelNode(node);
      if (ei != null) {
        if (labelContext.getPortSide(node.firstInEdge()).isAtSource()) {
          // label is on path start
          left.add(node);
          sortKeys.setDouble(node, graph.getX(node));
        } else {
          // label at path end
          right.add(node);
          sortKeys.setDouble(node, graph.getY(node));
        }
      }
    }

    // With a halo provider, each non-reversed edge adds the box spanned by its two end points and
    // a corner set off from its source by the router insets on its port side.
    EdgeMap2 em2 = graph.getDataProvider(LayoutDataKeys.HALO_DP_KEY);
    if (em2 != null) {
      // add the areas spanned by the edges and their router insets as obstacles
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (! labelContext.isReversed(edge)) {
          Point edgeStart = graph.getSourcePoint(edge);
          Point edgeEnd = graph.getTargetPoint(edge);
          PortSide side = labelContext.getPortSide(edge);
          EdgeRouter router = (EdgeRouter) em2.getObject(edge);
          Bounds2 pb = null;
          if (router != null) {
            // Example: source (10,10), target (10,50), left inset 4, bottom inset 6 give corner
            // (6,16) and box (6,10,4,40).
            if (PortSide.SOUTH.matches(side)) {
              pb = rectFromPoints(edgeStart, edgeEnd, edgeStart.x - router.left, edgeStart.y + router.bottom);
            } else if (PortSide.WEST.matches(side)) {
              pb = rectFromPoints(edgeStart, edgeEnd, edgeStart.x - router.left, edgeStart.y - router.top);
            } else if (PortSide.NORTH.matches(side)) {
              pb = rectFromPoints(edgeStart, edgeEnd, edgeStart.x + router.right, edgeStart.y - router.top);
            } else if (PortSide.EAST.matches(side)) {
              pb = rectFromPoints(edgeStart, edgeEnd, edgeStart.x + router.right, edgeStart.y + router.bottom);
            }
          }

          // Boxes with zero width or height are dropped, so a straight edge with a zero inset adds
          // nothing.
          if (pb != null && pb.getHeight() > 0 && pb.getWidth() > 0) {
            obstacles.add(pb);
          }
        }
      }
    }

    // Ascending order of the sort key; missing or NaN values compare as equal.
    ValueComparator vc = new ValueComparator(sortKeys, false);

    // Pass 1: labels with ">" at the source or "<" at the target slide left toward the right side
    // of a neighbour node.
    left.sort(vc);
    for (NodeCursor nc = left.cursor(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      EdgeInfo ei = getLabelNode(curNode);
      // Only this pass consults placementPolicy; after dispose it is null, and no label is
      // skipped.
      if (placementPolicy != null && !placementPolicy.getBool(ei)) {
        continue;
      }

      LabelParams pos = ei.getParams();
      // In and out edges are swapped when the in-edge is reversed, so eL is always the edge whose
      // orientation is read.
      Edge eL = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstOutEdge() : curNode.firstInEdge();
      Edge eR = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstInEdge() : curNode.firstOutEdge();

      if (pos.isAtSource()) {
        String orientation = labelContext.getOrientation(eL);
        if (orientation.equals(">")) {
          // The label's own cell is taken out first so that it does not count as an obstacle to
          // itself.
          Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
          double xStart = graph.getX(eR.target()) + graph.getWidth(eR.target());
          Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
          // The work area runs from the neighbour's right side to the right end of the label box
          // expanded toward the edge's source point.
          Bounds2 workArea = new Bounds2(xStart, expandedBox.getY(),
              expandedBox.getX() + expandedBox.getWidth() - xStart, expandedBox.getHeight());

          CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
          //compute target coordinate
          double targetCoordinate = xStart;
          CoordinateIterator ri = intersectingRects.cursor();
          for (; ri.ok(); ri.next()) {
            Bounds2 obstacleRect = (Bounds2) ri.current();
            targetCoordinate = Math.max(targetCoordinate, obstacleRect.getX() + obstacleRect.getWidth());
          }
          // Example: xStart 100, obstacle right sides 120 and 140, label x 200 give 140 + 5 = 145;
          // a label at x 130 stays at 130, so a label never moves right here.
          double workAreaStart = Math.min(targetCoordinate + margin, labelBounds.getX());

          Bounds2 resultBox = new Bounds2(workAreaStart, labelBounds.getY(), labelBounds.getWidth(), labelBounds.getHeight());
          // Re-adding the moved box makes it an obstacle for labels handled later in this pass and
          // in the following ones.
          rectsOfNodes.set(curNode, obstacles.addLast(resultBox));

          graph.setLocation(
              curNode,
              resultBox.getX(), resultBox.getY()
              );
        }
      } else if (pos.isAtTarget() && labelContext.getOrientation(eL).equals("<")) {
        // Same steps as the at-source branch, but xStart comes from the target of eL instead of
        // eR.
        Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
        double xStart = graph.getX(eL.target()) + graph.getWidth(eL.target());
        Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
        Bounds2 workArea = new Bounds2(xStart, expandedBox.getY(), expandedBox.getX() + expandedBox.getWidth() - xStart, expandedBox.getHeight());
        CoordinateList intersectedRects = collectIntersecting(workArea, obstacles);

        //compute target coordinate
        double targetCoordinate = xStart;

        CoordinateIterator ri = intersectedRects.cursor();
        for (; ri.ok(); ri.next()) {
          Bounds2 obstacleRect = (Bounds2) ri.current();
          targetCoordinate = Math.max(targetCoordinate, obstacleRect.getX() + obstacleRect.getWidth());
        }
        double workAreaStart = Math.min(targetCoordinate + margin, labelBounds.getX());

        Bounds2 resultBox = new Bounds2(workAreaStart, labelBounds.getY(), labelBounds.getWidth(), labelBounds.getHeight());
        rectsOfNodes.set(curNode, obstacles.addLast(resultBox));
        graph.setLocation(
            curNode,
            resultBox.getX(), resultBox.getY()
            );
      }
    }

    // Pass 2: labels with "_" at the source or "^" at the target move up toward a node's bottom
    // side, stopping margin below the lowest obstacle bottom and never moving down.
    right.sort(vc);

    for (NodeCursor nc = right.cursor(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      Edge eL;
      Edge eR;
      LabelParams pos = getLabelNode(curNode).getParams();
      eL = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstOutEdge() : curNode.firstInEdge();
      eR = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstInEdge() : curNode.firstOutEdge();
      if (pos.isAtSource()) {
        String orientation = labelContext.getOrientation(eL);
        if (orientation.equals("_")) {
          Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
          double yStart = graph.getY(eR.target()) + graph.getHeight(eR.target());
          Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
          Bounds2 workArea = new Bounds2(expandedBox.getX(), yStart, expandedBox.getWidth(), expandedBox.getY() + expandedBox.getHeight() - yStart);
          CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
          //compute target coordinate
          double targetCoordinate = yStart;
          CoordinateIterator ri = intersectingRects.cursor();
          for (; ri.ok(); ri.next()) {
            Bounds2 obstacleRect = (Bounds2) ri.current();
            targetCoordinate = Math.max(targetCoordinate, obstacleRect.getY() + obstacleRect.getHeight());
          }
          double workAreaStart = Math.min(targetCoordinate + margin, labelBounds.getY());
          Bounds2 resultBox = new Bounds2(labelBounds.getX(), workAreaStart, labelBounds.getWidth(), labelBounds.getHeight());
          rectsOfNodes.set(curNode, obstacles.addLast(resultBox));

          graph.setLocation(
              curNode,
              resultBox.getX(), resultBox.getY()
              );
        }
      } else if (pos.isAtTarget() && labelContext.getOrientation(eL).equals("^")) {
        // Same steps as the at-source branch, with yStart taken from the target of eL.
        Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
        double yStart = graph.getY(eL.target()) + graph.getHeight(eL.target());
        Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
        Bounds2 workArea = new Bounds2(expandedBox.getX(), yStart, expandedBox.getWidth(), expandedBox.getY() + expandedBox.getHeight() - yStart);
        CoordinateList intersectedRects = collectIntersecting(workArea, obstacles);
        //compute target coordinate
        double targetCoordinate = yStart;

        CoordinateIterator ri = intersectedRects.cursor();
        for (; ri.ok(); ri.next()) {
          Bounds2 obstacleRect = (Bounds2) ri.current();
          targetCoordinate = Math.max(targetCoordinate, obstacleRect.getY() + obstacleRect.getHeight());
        }
        double workAreaStart = Math.min(targetCoordinate + margin, labelBounds.getY());

        Bounds2 resultBox = new Bounds2(labelBounds.getX(), workAreaStart, labelBounds.getWidth(), labelBounds.getHeight());
        rectsOfNodes.set(curNode, obstacles.addLast(resultBox));

        graph.setLocation(
            curNode,
            resultBox.getX(), resultBox.getY()
            );
      }
    }

    // Passes 3 and 4 push labels the other way and use descending order, so the label with the
    // largest key settles first.
    ValueComparator vcd = new ValueComparator(sortKeys, true);

    // Pass 3: labels with ">" at the target or "<" at the source move right toward the left side
    // of a node.
    left.sort(vcd);
    for (NodeCursor nc = left.cursor(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      LabelParams pos = getLabelNode(curNode).getParams();
      Edge eL = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstOutEdge() : curNode.firstInEdge();
      Edge eR = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstInEdge() : curNode.firstOutEdge();

      if (pos.isAtTarget()) {
        String orientation = labelContext.getOrientation(eL);
        if (orientation.equals(">")) {
          Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
          double yStart = graph.getX(eL.target());
          Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
          Bounds2 workArea = new Bounds2(expandedBox.getX(), expandedBox.getY(), yStart - expandedBox.getX(), expandedBox.getHeight());
          CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
          //compute target coordinate
          double targetCoordinate = yStart;
          CoordinateIterator ri = intersectingRects.cursor();
          for (; ri.ok(); ri.next()) {
            Bounds2 obstacleRect = (Bounds2) ri.current();
            targetCoordinate = Math.min(targetCoordinate, obstacleRect.getX());
          }
          // Example: node x 300, obstacle left side 260, label width 40 at x 150 give max(260 - 5
          // - 40, 150) = 215; a label at x 250 stays there, so a label never moves left here.
          double workAreaStart = Math.max(targetCoordinate - margin - labelBounds.getWidth(), labelBounds.getX());
          Bounds2 resultBox = new Bounds2(workAreaStart, labelBounds.getY(), labelBounds.getWidth(), labelBounds.getHeight());
          rectsOfNodes.set(curNode, obstacles.addLast(resultBox));
          graph.setLocation(
              curNode,
              resultBox.getX(), resultBox.getY()
              );
        }
      } else if (pos.isAtSource() && labelContext.getOrientation(eL).equals("<")) {
        Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
        // Same steps as the at-target branch, with the stop taken from the target of eR.
        double yStart = graph.getX(eR.target());
        Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
        Bounds2 workArea = new Bounds2(expandedBox.getX(), expandedBox.getY(), yStart - expandedBox.getX(), expandedBox.getHeight());
        CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
        //compute target coordinate
        double targetCoordinate = yStart;

        CoordinateIterator ri = intersectingRects.cursor();
        for (; ri.ok(); ri.next()) {
          Bounds2 obstacleRect = (Bounds2) ri.current();
          targetCoordinate = Math.min(targetCoordinate, obstacleRect.getX());
        }
        double workAreaStart = Math.max(targetCoordinate - margin - labelBounds.getWidth(), labelBounds.getX());

        Bounds2 resultBox = new Bounds2(workAreaStart, labelBounds.getY(), labelBounds.getWidth(), labelBounds.getHeight());
        rectsOfNodes.set(curNode, obstacles.addLast(resultBox));
        graph.setLocation(
            curNode,
            resultBox.getX(), resultBox.getY()
            );
      }
    }

    // Pass 4: labels with "^" at the source or "_" at the target move down toward a node's top
    // side, never moving up.
    right.sort(vcd);

    for (NodeCursor nc = right.cursor(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      LabelParams pos = getLabelNode(curNode).getParams();
      Edge eL;
      Edge eR;
      eL = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstOutEdge() : curNode.firstInEdge();
      eR = labelContext.isReversed(curNode.firstInEdge()) ? curNode.firstInEdge() : curNode.firstOutEdge();
      if (pos.isAtSource()) {
        String orientation = labelContext.getOrientation(eL);
        if (orientation.equals("^")) {
          Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
          double yStart = graph.getY(eR.target());
          Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
          Bounds2 workArea = new Bounds2(expandedBox.getX(), expandedBox.getY(), expandedBox.getWidth(), yStart - expandedBox.getY());
          CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
          double targetCoordinate = yStart;
          CoordinateIterator ri = intersectingRects.cursor();
          for (; ri.ok(); ri.next()) {
            Bounds2 obstacleRect = (Bounds2) ri.current();
            targetCoordinate = Math.min(targetCoordinate, obstacleRect.getY());
          }
          // The label's bottom stops margin above the highest obstacle top, unless the label
          // already sits lower.
          double workAreaStart = Math.max(targetCoordinate - margin - labelBounds.getHeight(), labelBounds.getY());

          Bounds2 resultBox = new Bounds2(labelBounds.getX(), workAreaStart, labelBounds.getWidth(), labelBounds.getHeight());
          rectsOfNodes.set(curNode, obstacles.addLast(resultBox));
          graph.setLocation(
              curNode,
              resultBox.getX(), resultBox.getY()
              );
        }
      } else if (pos.isAtTarget() && labelContext.getOrientation(eL).equals("_")) {
        // Same steps as the at-source branch, with the stop taken from the target of eL.
        Bounds2 labelBounds = (Bounds2) obstacles.removeCell((Bounds) rectsOfNodes.get(curNode));
        double yStart = graph.getY(eL.target());
        Bounds2 expandedBox = expandBounds(labelBounds, graph.getSourcePoint(eL));
        Bounds2 workArea = new Bounds2(expandedBox.getX(), expandedBox.getY(), expandedBox.getWidth(), yStart - expandedBox.getY());
        CoordinateList intersectingRects = collectIntersecting(workArea, obstacles);
        double targetCoordinate = yStart;
        CoordinateIterator ri = intersectingRects.cursor();
        for (; ri.ok(); ri.next()) {
          Bounds2 obstacleRect = (Bounds2) ri.current();
          targetCoordinate = Math.min(targetCoordinate, obstacleRect.getY());
        }
        double workAreaStart = Math.max(targetCoordinate - margin - labelBounds.getHeight(), labelBounds.getY());

        Bounds2 resultBox = new Bounds2(labelBounds.getX(), workAreaStart, labelBounds.getWidth(), labelBounds.getHeight());
        rectsOfNodes.set(curNode, obstacles.addLast(resultBox));

        graph.setLocation(
            curNode,
            resultBox.getX(), resultBox.getY()
            );
      }
    }

    // assign the final positions of all labels
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node curNode = nc.node();
      // Every label node gets a final position here, including those skipped in pass 1, and
      // labelContext is told about each one.
      EdgeInfo ei = getLabelNode(curNode);
      if (ei != null) {
        positionLabel(ei, curNode);
        labelContext.labelPlaced(curNode);
      }
    }
  }

  /**
   * Bounding box of both edge ends and the corner; e.g. (0,0), (10,0) and corner (5,-3) give
   * (0,-3,10,3).
   */
  private static Bounds2 rectFromPoints(Point start, Point end, double srcX, double srcY) {
    double xLow = Math.min(Math.min(start.x, end.x), srcX);
    double xHigh = Math.max(Math.max(start.x, end.x), srcX);
    double yLow = Math.min(Math.min(start.y, end.y), srcY);
    double yHigh = Math.max(Math.max(start.y, end.y), srcY);

    return new Bounds2(xLow, yLow, xHigh - xLow, yHigh - yLow);
  }

  /**
   * An item counts if it intersects the area or either box contains the other; items must be
   * RectItem, and their bounds, not the items, go into the result.
   */
  private CoordinateList collectIntersecting(Bounds2 bounds, CoordinateList boundsList) {
    CoordinateList result = new CoordinateList();
    CoordinateIterator iterator = boundsList.cursor();
    for (; iterator.ok(); iterator.next()) {
      Bounds2 c = ((RectItem) iterator.current()).getBounds();
      if (Bounds2.intersects(c, bounds) || c.containsRect(bounds) || bounds.containsRect(c)) {
        result.add(c);
      }
    }
    return result;
  }


  @Override
  public void addRoute(Edge edge, Edge[] split) {
    // Splits seen while label counts are updated turn labels into dummy nodes; all other splits
    // only move the lists.
    if(updatingCounts) {
      distributeAlongPath(edge, split);
      return;
    }
    splitLabelLists(edge, split);
  }

  public void splitLabelLists(Edge edge, Edge[] split) {

    ArrayList<?> edgeLabels = (ArrayList<?>) labelsByEdge.get(edge);
    // Nothing happens for edges without labels or for splits with fewer than two edges.
    if (edgeLabels == null || edgeLabels.isEmpty() || split.length < 2) {
      return;
    }

    // labels to the first edge
    ArrayList<Object> spl0Labels = new ArrayList<Object>();

    // labels to the last edge
    ArrayList<Object> splX1Labels = new ArrayList<Object>();
    // labels to the middle edge
    ArrayList<Object> splMLabels = new ArrayList<Object>();
    for(Iterator<?> j = edgeLabels.iterator(); j.hasNext();){
      EdgeInfo ref = (EdgeInfo) j.next();
      byte labelPos = (byte) ref.getParams().getPosition();
      LabelParams cParams = ref.getParams();
      boolean m = cParams.isCentered();

      // Centered labels are tested first, so the next branch gets only non-centered labels not at
      // the source, and the last branch gets at-source labels.
      if(m){
        // labels with middle position to middle edge
        splMLabels.add(ref);
      } else if(!cParams.isAtSource() && !cParams.isCentered()){
        splX1Labels.add(ref);
      } else {
        spl0Labels.add(ref);
      }
    }

    // With two segments, the second one takes the centered labels followed by the target-side
    // ones.
    if(split.length == 2){
      labelsByEdge.set(split[0], spl0Labels);
      splMLabels.addAll(splX1Labels);
      labelsByEdge.set(split[1], splMLabels);
      return;
    }

    Edge spl0 = split[0];
    Edge splX = split[split.length - 1];
    // Middle index: 3 edges give 1, 4 give 1, 5 give 2; for three or more edges it never equals
    // the first or last index, so the three lists land on different edges.
    Edge splM = split[(split.length+1)/2 - 1];

    labelsByEdge.set(spl0, spl0Labels);
    labelsByEdge.set(splX, splX1Labels);
    labelsByEdge.set(splM, splMLabels);

  }

  /**
   * Reserves the whole amount with no start or end part, which distributeAlongPath then reads back
   * through getTotal.
   */
  private static LabelMetrics createSpacing(double amount) {
    LabelMetrics labelSpacing = new LabelMetrics();
    labelSpacing.setStart(0);
    labelSpacing.setEnd(0);
    labelSpacing.setTotal(amount);
    return labelSpacing;
  }

  public void distributeAlongPath(Edge edge, Edge[] split) {
    ArrayList<EdgeInfo> edgeLabels = (ArrayList<EdgeInfo>) labelsByEdge.get(edge);
    LabelSide side = getSide(edge);
    // Space is reserved only when labelSpaces has an entry for the whole edge; otherwise the
    // labels just become dummy nodes.
    if(labelSpaces != null && labelSpaces.get(edge)!=null){
      LabelMetrics labelSpacing = (LabelMetrics) this.labelSpaces.get(edge);
      // space needed by the labels along the edge
      int requiredSpace = 0;
      for (int i = 0; i < edgeLabels.size(); i++) {
        EdgeInfo labelRef = edgeLabels.get(i);
        if(labelCallback != null)
          labelCallback.prepare(graph, labelRef, side);
        // prepare runs before the size is read; each label adds its height on a vertical side and
        // its width otherwise, floored to an int.
        requiredSpace += (int)Math.floor(side.isVertical() ? labelRef.getHeight() : labelRef.getWidth());
      }

      // The span is the larger of start plus end and the total, rounded up.
      int labelSpan = (int)Math.ceil(Math.max(labelSpacing.getStart() + labelSpacing.getEnd(), labelSpacing.getTotal()));
      int remainedSpace = labelSpan - requiredSpace;
      int gap = 0;
      if(remainedSpace> 0) {
        //divide into intervals
        gap = spacing > 0 ? spacing*(remainedSpace/(spacing*(edgeLabels.size() + 1))) : remainedSpace/(edgeLabels.size() + 1);
        // the first segment also gets what the gaps leave of the span
        remainedSpace = labelSpan - (edgeLabels.size() + 1) * gap;
        // reserved space for each segment
        for (int i = 0; i < split.length; i++) {
          int space = gap;
          if (i == 0){
            space += remainedSpace;
          }
          LabelMetrics spacing = createSpacing(space);
          labelSpaces.set(split[i], spacing);
        }
      }
    }

    // assign each label to the target node of the corresponding split edge
    for (int i = 0; i < edgeLabels.size(); i++) {
      // Label i goes to the target of split edge i, so the split must have at least as many edges
      // as the list has labels.
      Node labelNode = split[i].target();
      layoutContext.registerLabelNode(labelNode);

      final EdgeInfo ref = edgeLabels.get(i);
      // The owner entry makes the node visible through edgeLabelRefKey and marks it as a label
      // node for placeLabels.
      labelOwners.set(labelNode, ref);
      PortConstraint pc = computeLabelSize(ref, edge);
      // The node takes the label size plus its side distance from computeLabelSize.
      graph.setSizeFromDimension(labelNode, pc);
    }
  }

  /**
   * The mask is tested as SOUTH, WEST, NORTH, then EAST, so the first match wins; no match gives
   * null.
   */
  private LabelSide getSide(Edge edge) {
    LabelSide side;
    PortSide eSideMask = labelContext.getPortSide(edge);
    if (PortSide.SOUTH.matches(eSideMask))
      side = LabelSide.down;
    else if (PortSide.WEST.matches(eSideMask))
      side = LabelSide.left;
    else if (PortSide.NORTH.matches(eSideMask))
      side = LabelSide.up;
    else if (PortSide.EAST.matches(eSideMask))
      side = LabelSide.right;
    else
      side = null;
    return side;
  }

  private PortConstraint computeLabelSize(EdgeInfo ref, Edge edge) {

    LabelSide side = getSide(edge);
    LabelParams cParams = ref.getParams();

    double mWidth = ref.getWidth();
    double mHeight = ref.getHeight();
    // Non-centered labels grow across the edge by their distance, clamped at zero; e.g. a 40x12
    // label with distance 5 on an up edge becomes 45x12.
    if(!cParams.isCentered()){

      if(side == LabelSide.up || side == LabelSide.down){
        mWidth += Math.max(0,cParams.getDistance());
      }
      if(side == LabelSide.right || side == LabelSide.left){
        mHeight += Math.max(0,cParams.getDistance());
      }
    }
    return new PortConstraint(mWidth, mHeight);
  }

  /**
   * Sets the preferred position of the label to the ref bean.
   *
   */
  private void positionLabel(EdgeInfo ref, Node node) {
    // The label sits beside the source point of the node's edge; the node location fills whichever
    // coordinate the chosen case leaves unset.
    Edge edge = resolveEdgeEnd(node);
    double edX = graph.getSourcePoint(edge).getX(), edY = graph.getSourcePoint(edge).getY();
    LabelParams cParams = ref.getParams();
    int relPosition = getRelativePosition(edge, cParams);
    double mWidth = ref.getWidth();
    double mHeight = ref.getHeight();
    double boundX = graph.getX(node), boundY = graph.getY(node);
    // reserved spacing
    double spacing = Math.max(0,cParams.getDistance());
    // Example: edge source (100,50), distance 5, label 40x12, case 3 gives x = 100 - 5 - 40 = 55
    // and y from the node; case 4 keeps the node location.
    switch (relPosition) {
      case 0: {boundY = edY - spacing - mHeight;}
        break;
      case 1: {boundY = edY + spacing;}
        break;
      case 2:
        boundX = edX + spacing;
        break;
      case 3:
        boundX = edX - spacing - mWidth;
        break;
    }
    // The computed location goes to the label ref, not to the node.
    ref.setLocation(boundX, boundY);
  }

  private Edge resolveEdgeEnd(Node node) {
    // The out-edge is preferred and the in-edge is used only when there is none; a reversed edge
    // is replaced by its opposite.
    Edge edge = node.firstOutEdge() != null ? node.firstOutEdge() : node.firstInEdge();
    if (labelContext.isReversed(edge)) {
      edge = labelContext.getOpposite(edge);
    }
    return edge;
  }

  public void applyPositions() {

    // Hands every label collected in start to the callback, whichever edge it ended on.
    if (labelCallback != null) {
      // process all labels
      for (Iterator<Object> it = allLabels.iterator(); it.hasNext();) {
        EdgeInfo labelRef = (EdgeInfo) it.next();
        labelCallback.apply(graph, labelRef);
      }
    }
  }

  public void finish() {
    if (!initialized) {
      return;
    }

    // The callback created in start is disposed here, not in dispose.
    if (labelCallback != null) {
      labelCallback.dispose(graph);
    }
  }

  private int getRelativePosition(Edge edge, LabelParams cParams) {
    // 0: above, 1: below, 2: right, 3: left, 4: no offset
    byte labelPos = (byte) cParams.getPosition();
    // The checks run in order, so a label flagged both LEFT and RIGHT on a down edge gets the
    // first match, case 3.
    LabelSide side = getSide(edge);

    // centered labels get no side offset
    if(!cParams.isCentered()){
      // left position
      if(side == LabelSide.down && (labelPos & LabelParams.RIGHT) != 0 ||
              side == LabelSide.up && (labelPos & LabelParams.LEFT) != 0){
        return CASE_THIRD;
    }
    // right position
    if(side == LabelSide.down && (labelPos & LabelParams.LEFT) != 0 ||
            side == LabelSide.up && (labelPos & LabelParams.RIGHT) != 0){
      return CASE_SECOND;
    }
    if(side == LabelSide.right && (labelPos & LabelParams.LEFT) != 0 ||
            side == LabelSide.left && (labelPos & LabelParams.RIGHT) != 0){
      return CASE_NONE;
    }
    if(side == LabelSide.right && (labelPos & LabelParams.RIGHT) != 0 ||
            side == LabelSide.left && (labelPos & LabelParams.LEFT) != 0){
      return CASE_FIRST;
    } }
      // Centered labels, a null side and flags that match no check all end here.
      return CASE_FOURTH;
  }

  @Override
  public void addRouteReversed(Edge[] edges, Edge resultEdge) {
    // merge the label lists of all edges into one list
    ArrayList<Object> resultList = null;
    // Merges the label lists of the joined edges, in edge order, into one list for resultEdge.
    for (int i = 0; i < edges.length; i++) {
      ArrayList<?> labels = (ArrayList<?>) labelsByEdge.get(edges[i]);
      if (labels != null) {
        // use label-list of one of our input edges as list for the output edge
        if (resultList == null) {
          //noinspection unchecked
          resultList = (ArrayList<Object>) labels;
        } else {
          // The first list found is reused and extended, so the input edge it came from now shares
          // the merged list.
          resultList.addAll(labels);
        }
      }
    }
    // If no input edge has labels, resultEdge is mapped to null.
    labelsByEdge.set(resultEdge, resultList);
  }

  /**
   * Removing a route, like adding bends below, leaves the label lists unchanged.
   */
  @Override
  public void removeRoute(Edge edge, DummyNode[] before, DummyNode[] after) {
  }

  @Override
  public void addRouteBends(Edge edge, DummyNode[] before, DummyNode[] after) {
  }

  /**
   * Returns the label owned by a dummy node, or null for an ordinary node.
   */
  private EdgeInfo getLabelNode(Node dummy) {
    return (EdgeInfo) labelOwners.get(dummy);
  }


  /**
   * Re-creates the adjusted parameters with an explicit AT_SOURCE or AT_TARGET anchor, keeping
   * position and distance; the source test wins, and other parameters pass through unchanged.
   */
  private static class ParameterAdjustingCallback extends LabelCallback {
    @Override
    protected LabelParams adjust(LabelParams cParams) {
      LabelParams adjusted = super.adjust(cParams);
      if (adjusted.isAtSource()) {
        adjusted = new LabelParams(LabelParams.AT_SOURCE, adjusted.getPosition(), adjusted.getDistance());
        return adjusted;
      }
      if (adjusted.isAtTarget()) {
        adjusted = new LabelParams(LabelParams.AT_TARGET, adjusted.getPosition(), adjusted.getDistance());
      }
      return adjusted;
    }
  }


  /**
   * Orders labels by rank only: at-source 0, centered 1, all others 2; equal ranks compare as 0.
   */
  static class LabelRankComparator implements Comparator<Object> {
    private static final int RANK_OTHER = (byte)0;
    private static final int RANK_FLAGGED = (byte)1;
    private static final int RANK_PLAIN = (byte)2;

    @Override
    public int compare(Object obj1, Object obj2) {
      EdgeInfo ref1 = (EdgeInfo)obj1;
      EdgeInfo ref2 = (EdgeInfo)obj2;
      int r1 = rankOf(ref1.getParams());
      int r2 = rankOf(ref2.getParams());
      if (r1 < r2) {
        return -1;
      }else if (r1 > r2) {
        return 1;
      }

      return 0;
    }

    /**
     * The centered test comes first, so a label that is both centered and at the source ranks 1.
     */
    private int rankOf(LabelParams pi) {

      if (pi.isCentered()) {

        return RANK_FLAGGED;
      }

      if (pi.isAtSource() || pi.isCentered()) {

        return RANK_OTHER;
      }
      return RANK_PLAIN;
    }
  }

  /**
   * Orders objects by the double stored for them in a DataMap, ascending unless descending is set.
   */
  static class ValueComparator implements Comparator<Object> {

    private DataMap values;
    private boolean descending;

    ValueComparator(DataMap values, boolean descending) {
      this.values = values;
      this.descending = descending;
    }

    @Override
    public int compare(Object o1, Object o2) {
      // Values of NaN fail both tests below and compare as equal to anything.
      double value1 = values.getDouble(o1);
      double value2 = values.getDouble(o2);
      if (value1 < value2) {
        return descending ? 1 : -1;
      }
      else if (value1 > value2){
        return descending ? -1 : 1;
      }
      return 0;
    }
  }


  }
