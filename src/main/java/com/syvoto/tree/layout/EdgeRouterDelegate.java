package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Node;
import com.syvoto.geom.GenericMap;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.EdgeKeys;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.NodeInsets;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.tree.layout.RoutingStrategy.RoutingResult;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link EdgeRouter} that lets a delegate route the edges and then adjusts the bounds of the route
 * to the nodes of the graph and, if enabled, to their labels.
 */
class EdgeRouterDelegate implements EdgeRouter {
  private EdgeRouter delegate;
  private EdgeRouter innermostDelegate;
  private Node node;
  private NodeStack graph;
  private DataMap edgeMap;
  private DataMap parentMap;
  private Insets insets;
  private final SubtreePlacer hook;
  private HashSet excludedNodes;
  private boolean bendsEnabled;
  private boolean labelsEnabled;

  public EdgeRouterDelegate(EdgeRouter delegate,
		  Node node,
		  NodeStack graph,
		  DataMap edgeMap,
		  DataMap parentMap,
		  Insets insets,
		  HashSet excludedNodes) {
    this(delegate, node, graph, edgeMap, parentMap, insets, false, false, null, excludedNodes);
  }

  public EdgeRouterDelegate(EdgeRouter delegate,
		  Node node,
          NodeStack graph,
          DataMap edgeMap,
          DataMap parentMap,
          Insets insets,
          boolean labelsEnabled,
          boolean bendsEnabled,
          SubtreePlacer hook, HashSet excludedNodes) {
    this.delegate = delegate;
    this.node = node;
    this.edgeMap = edgeMap;
    this.graph = graph;
    this.parentMap = parentMap;
    this.hook = hook;
    this.excludedNodes = excludedNodes;

    // For chained wrappers the innermost router is taken from the wrapped wrapper, so a chain of
    // any depth resolves to the first router that is not an EdgeRouterDelegate.
    if (delegate instanceof EdgeRouterDelegate) {
      innermostDelegate = ((EdgeRouterDelegate) delegate).getInnermostDelegate();
    } else {
      innermostDelegate = delegate;
    }
    // Null insets become zero insets so computeObstacleBounds can read them without a null check.
    if (insets == null) {
      this.insets = Insets.fromEdges(0, 0, 0, 0);
    } else {
      this.insets = insets;
    }

    this.bendsEnabled = bendsEnabled;
    this.labelsEnabled = labelsEnabled;
  }

  public EdgeRouter getInnermostDelegate() {
    return innermostDelegate;
  }

  @Override
  public void visitNode(Node rootNode, GenericMap layers) {
    this.delegate.visitNode(rootNode, layers);
  }

  @Override
  public RoutingResult createContext(final EdgeMap2 combinedRelativeBendsMap, final EdgeMap2 combinedRelativeLabelsMap,
		  final GraphData graphData, Node currentNode, PortSide sharedPortSide) {
    // The delegate routes first because the bounds below depend on the route position. The node's
    // location is then stored relative to the route origin and its size set to the grown bounds.
    final RoutingResult route = delegate.createContext(combinedRelativeBendsMap, combinedRelativeLabelsMap, graphData, currentNode, sharedPortSide);

    // determine the bounds of the local graph
    final Bounds2 routeBounds = computeObstacleBounds(graphData, currentNode, route);

    // set the bounds of the route
    route.setBounds(routeBounds.getX(), routeBounds.getY(), routeBounds.getWidth(),
    		routeBounds.getHeight());

    // map the node to the current node
    parentMap.set(node, currentNode);

    // update the size of the node
    graphData.setSize(node, routeBounds.width, routeBounds.height);

    // update the location of the node relative to the route
    graphData.setLocation(node, routeBounds.x - route.getX(), routeBounds.y - route.getY());
    return route;
  }

  /**
   * Compute the actual bounding box of the graph represented by the specified
   * <code>backboneNode</code>, grown by the node labels and edge labels if enabled,
   * the insets and the margins of the node.
   *
   * @param graphData               the current input graph
   * @param backboneNode            the current backbone node
   * @param route                   the computed route for <code>backboneNode</code>
   * @return the actual bounds of the local graph
   */
  private Bounds2 computeObstacleBounds(final GraphData graphData, final Node backboneNode, final RoutingResult route) {
    final EdgeMap2 nodeLabelsMap = graphData.getDataProvider(EdgeKeys.nodeLabelLayout);
    final EdgeMap2 edgeLabelsMap = graphData.getDataProvider(EdgeKeys.edgeLabelLayout);
    // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive
    // double.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    // we only consider those edges whose target nodes are part of the subgraph
    final Set nodeSet = collectIncludedNodes();

    // grow the bounds by all nodes of the graph except the node itself
    for (NodeCursor nc = graph.cursor(); nc.ok(); nc.next()) {
      // This loop also visits the out-neighbours that collectIncludedNodes just added to graph.
      final Node topLevelHullNode = nc.node();
      // The wrapper node itself is skipped here; only its margins are applied, after the insets.
      if (topLevelHullNode != node) {
        // figure out the offset of the node 
        final Point pos;
        // A node without a graph has no position of its own here; it is placed at the offset of
        // the node it is mapped to in parentMap plus its own location.
        if (topLevelHullNode.getGraph() == null) {
          // offset of the mapped node plus the location of the node
          final Node parentNode = (Node) parentMap.getObject(topLevelHullNode);
          pos = Point.add(computeOffset(parentNode, backboneNode, graphData, route, edgeMap), graphData.getLocation(topLevelHullNode));
        } else {
          pos = computeOffset(topLevelHullNode, backboneNode, graphData, route, edgeMap);
        }
        // Bounds from the hook replace margins, node labels and edge labels for this node
        // entirely; pos is not used on this path.
        if (hook != null && hook.providesBounds(topLevelHullNode)) {
          final Bounds2 b = hook.computeBounds(graphData, topLevelHullNode,
          backboneNode, route, isLabelsEnabled(), isBendsEnabled(), nodeSet, edgeMap);
          minX = Math.min(minX, b.getX());
          maxX = Math.max(maxX, b.getX() + b.getWidth());
          minY = Math.min(minY, b.getY());
          maxY = Math.max(maxY, b.getY() + b.getHeight());
          continue;
        }

        // compute the absolute bounds for the top level hull node
        final NodeInsets nodeInfo = NodeInsets.getInsets(graphData, topLevelHullNode);
        // Margins extend the box outward. Example: x 10, width 30 and left and right margins of 5
        // span 5 to 45.
        double topXPos = pos.getX() - nodeInfo.left;
        double topYPos = pos.getY() - nodeInfo.top;
        minX = Math.min(minX, topXPos);
        maxX = Math.max(maxX, pos.getX() + graphData.getWidth(topLevelHullNode) + nodeInfo.right);
        minY = Math.min(minY, topYPos);
        maxY = Math.max(maxY, pos.getY() + graphData.getHeight(topLevelHullNode) + nodeInfo.bottom);

        // grow absolute bounds by node labels, if required
        if (isLabelsEnabled() && nodeLabelsMap != null) {
          EdgeInfo[] labels = (EdgeInfo[]) nodeLabelsMap.getObject(topLevelHullNode);
          if (labels != null) {
            for (int i = 0; i < labels.length; ++i) {
              EdgeInfo label = labels[i];
              // Label boxes with zero or negative width or height never grow the bounds.
              if (label.getBox().getWidth() > 0 && label.getBox().getHeight() > 0) {
                Bounds2 bounds = label.getBox().getBounds();
                BoundingBox nodeBox = graphData.getLayout(topLevelHullNode);
                // Node label boxes are relative to the node centre. Example: position (10, 20) and
                // box 40 by 20 give a centre of (30, 30).
                topXPos = pos.getX() + nodeBox.getWidth() * 0.5d;
                topYPos = pos.getY() + nodeBox.getHeight() * 0.5d;

                minX = Math.min(minX, bounds.getX() + topXPos);
                maxX = Math.max(maxX, bounds.getX() + topXPos + bounds.getWidth());
                minY = Math.min(minY, bounds.getY() + topYPos);
                maxY = Math.max(maxY, bounds.getY() + topYPos + bounds.getHeight());
              }
            }
          }
        }

        // grow absolute bounds by edge labels, if required
        if (isBendsEnabled() && edgeLabelsMap != null) {
          // Edge labels are gated by the bends flag. Only edges whose target is in nodeSet count,
          // and their label boxes are placed at the target's offset plus the hook's offset for
          // that target.
          for (EdgeCursor ec = topLevelHullNode.outEdges((Edge) null); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            // we only consider those edges whose target node belongs to the subgraph
            if (nodeSet.contains(edge.target())) {
              Node targetNode = edge.target();
              EdgeInfo[] labels = (EdgeInfo[]) edgeLabelsMap.getObject(edge);
              if (labels != null) {
                for (int i = 0; i < labels.length; ++i) {
                  EdgeInfo label = labels[i];
                  if (label.getBox().getWidth() > 0 && label.getBox().getHeight() > 0) {
                    Bounds2 bounds = label.getBox().getBounds();
                    Point targetPos = computeOffset(targetNode, backboneNode, graphData, route, edgeMap);

                    // compute the precise offset of the node
                    final Point delta;
                    // Without a hook the target gets no extra offset.
                    if (hook == null) {
                      delta = Point.ORIGIN;
                    } else {
                      delta = hook.getOffset(targetNode);
                    }

                    targetPos = new Point(targetPos.getX() + delta.getX(), targetPos.getY() + delta.getY());
                    topXPos = targetPos.getX();
                    topYPos = targetPos.getY();

                    minX = Math.min(minX, bounds.getX() + topXPos);
                    maxX = Math.max(maxX, bounds.getX() + topXPos + bounds.getWidth());
                    minY = Math.min(minY, bounds.getY() + topYPos);
                    maxY = Math.max(maxY, bounds.getY() + topYPos + bounds.getHeight());
                  }
                }
              }
            }
          }
        }
      }
    }

    // margins of the node itself
    final NodeInsets nodeInfo = NodeInsets.getInsets(graphData,   node);

    // grow the bounds by the insets; from here on maxX and maxY hold width and height
    maxX = maxX  - minX + insets.left  + insets.right;
    maxY = maxY - minY + insets.top + insets.bottom;
    // The left shift must follow the width computation, which uses the unshifted minX. Example: x
    // range 10 to 50 with insets 2 and 3 gives width 45 and minX 8.
    minX = minX - insets.left;
    minY = minY - insets.top;

    final EdgeMap2 portAssignments = graphData.getDataProvider(PortAssignment.minimumNodeSize);
    if (portAssignments != null) {
      // if the node has a port constraint, the bounds are grown symmetrically
      // to its width and height
      final PortConstraint portConstraint = (PortConstraint) portAssignments.getObject(node);
      if (portConstraint != null) {
        double newMinX = minX;
        double newMinY = minY;
        double newMaxX = maxX;
        double newMaxY = maxY;
        double newWidth = portConstraint.width;
        double newHeight = portConstraint.height;
        // The bounds only grow, never shrink, and they stay centred. Example: width 20 with a
        // constraint width of 30 gives dx 5, minX moved left by 5 and width 30.
        if (newMaxX < newWidth) {
          double dx = 0.5d * (newWidth - newMaxX);
          newMinX -= dx;
          newMaxX = newWidth;
        }
        if (newMaxY < newHeight) {
          double dy = 0.5d * (newHeight - newMaxY);
          newMinY -= dy;
          newMaxY = newHeight;
        }
        if (newMaxX != maxX || newMaxY != maxY) {
          minX = newMinX;
          minY = newMinY;
          maxX = newMaxX;
          maxY = newMaxY;
        }
      }
    }

    // grow the bounds by the margins of the node
    minX = minX - nodeInfo.left;
    minY = minY - nodeInfo.top;
    // Both margins are added because minX has already moved left by the left margin. Example:
    // width 45 with margins 5 and 5 gives 55.
    maxX = maxX + (nodeInfo.left + nodeInfo.right);
    maxY = maxY + (nodeInfo.top + nodeInfo.bottom);
    // maxX and maxY hold the width and height here, not right and bottom coordinates.
    return new Bounds2(minX, minY, maxX, maxY);
  }

  /**
   * Compute the offset of the node <code>child</code> relative to the hull node <code>node</code>.
   * @param child the child node
   * @param node the hull node
   * @param graphData the current graph data
   * @param route the routing result of the hull node
   * @param edgeMap the edge map containing the routing results for the child nodes of the hull node
   * @return the offset
   */
  Point computeOffset(final Node child, final Node node, final GraphData graphData, final RoutingResult route, final EdgeMap2 edgeMap) {
    return computeOffsetWithHook(child, node, graphData, route, edgeMap, hook);
  }

  private static Edge findFirstEdge(Node node, SubtreePlacer hook) {
    return hook == null ? node.firstInEdge() : hook.getParentEdge(node);
  }

  /**
   * Walks up the parent edges from child until reaching node. Child must lie below node on that
   * chain, because the loop has no other exit. Inner ancestors add their offset, and the ancestor
   * directly below node adds its route position minus its offset. Example: for child, p, node, the
   * result is child's box x plus p.getX() minus p.offsetX. If node is child's direct parent, only
   * child's own box position is returned.
   */
  static final Point computeOffsetWithHook(final Node child, final Node node, final GraphData graphData,
                                           final RoutingResult route, final EdgeMap2 edgeMap, SubtreePlacer hook) {
    // The hull node itself is located at the route position.
    if (child == node) {
      return new Point(route.getX(), route.getY());
    }

    Node node2 = child;
    Edge edge = findFirstEdge(node2, hook);
    double relX = 0;
    double relY = 0;
    node2 = edge.source();
    while (node2 != node) {
      edge = findFirstEdge(node2, hook);

      // routing result of node2
      Node targetNode = edge.source();
      final RoutingResult edgeInfo = getRoutedEdge(node2, edgeMap);
      // the last step is taken relative to the hull node
      if (targetNode == node) {
        relX += edgeInfo.getX() - edgeInfo.offsetX;
        relY += edgeInfo.getY() - edgeInfo.offsetY;
      } else {
        relX += edgeInfo.offsetX;
        relY += edgeInfo.offsetY;
      }
      // advance to the next level
      node2 = targetNode;
    }
    final BoundingBox bounds = graphData.getLayout(child);
    return new Point(bounds.getX() + relX, bounds.getY() + relY);
  }

  private static RoutingResult getRoutedEdge(final Node currentNode, final EdgeMap2 edgeMap) {
    // The map is keyed by node, not by edge.
    return (RoutingResult) edgeMap.getObject(currentNode);
  }

  /**
   * Returns the nodes of graph plus their direct out-neighbours that are not excluded. Those
   * neighbours are also added to graph, so the call changes graph. Only one level is added,
   * because the array is taken before any additions.
   */
  private HashSet collectIncludedNodes() {
    final Set set = new HashSet(graph);
    if (!graph.isEmpty()) {
      final Node[] nodes = graph.toNodeArray();
      for (int i = 0; i < nodes.length; ++i) {
        EdgeCursor ec = nodes[i].outEdges((Edge) null);
        while (ec.ok()) {
          Edge edge = ec.edge();
          Node targetNode = edge.target();
          if (isNotExcluded(targetNode)) {
            if (!set.contains(targetNode)) {
              graph.add(targetNode);
              set.add(targetNode);
            }
          }
          ec.next();
        }
      }
    }

    return (HashSet) set;
  }

  /**
   * excludedNodes must be non-null once any node in graph has an outgoing edge.
   */
  private boolean isNotExcluded(Node targetNode) {
    return !excludedNodes.contains(targetNode);
  }

  public boolean isBendsEnabled()
  {
    return bendsEnabled;
  }

  public void setBendsEnabled(boolean bendsEnabled)
  {
    this.bendsEnabled = bendsEnabled;
  }

  public boolean isLabelsEnabled()
  {
    return labelsEnabled;
  }

  public void setLabelsEnabled(boolean labelsEnabled)
  {
    this.labelsEnabled = labelsEnabled;
  }

  @Override
  public PathVisitor createCallback(final RoutingStrategy routingStrategy,
                                   final GraphData graphData, final Node root) {
    return delegate.createCallback(routingStrategy, graphData, root);
  }

}
