/*
 * Builds an orthogonal route for each tree node and orients its connector toward the parent.
 * layoutNode creates the node's route, attaches each child's existing route, and joins the two
 * with a single segment. It then turns and ends the connector according to the parent's port side
 * and the node's own port location. The nested visitor walks the subtree depth first and maps
 * every descendant to this router in the layer map. sideOf puts no side constraint on any node.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.geom.Node;
import com.syvoto.geom.GenericMap;

/**
 * The port router that assigns the port sides of edges in a tree - orthogonally.
 */
public class OrthogonalPortRouter extends AbstractPathRouter {


  public OrthogonalPortRouter() {
    super(RouterOption.ORTHOGONAL);
  }

  @Override
  protected PortSide sideOf(final Node node) {
    // no constraint
    return PortSide.NONE;
  }

  @Override
  protected EdgeRoute layoutNode(final Node currentNode, final PortSide parentPortSide) {
   EdgeRoute route = createRoute(currentNode);


    if (currentNode.outDegree() > 0) {
      // route the child subpaths first
      for (EdgeCursor children = currentNode.outEdges((Edge) null); children.ok(); children.next()) {
        final Edge directed = children.edge();
        // The child's route is looked up here, not built, so the children's routes must exist
        // before their parent is laid out.
        final EdgeRoute childRoute = getRoute(directed.target());
        route.addChild(childRoute);

        PortPathFactory.SegmentBuilder sb = createSegmentBuilder(directed, childRoute);
        // One segment at index 0 joins the child route. The child's bounds are refreshed after the
        // segment is added and before it is built, and each child follows this order.
        sb.addSegment(0);

        childRoute.updateBounds();
        sb.build();
      }
    }

    // now assign the port side
    assignPortSides(currentNode, parentPortSide, route);
    return route;
  }

  /**
   * Assign the port side and orientation of segments at the source and target port.
   * @param node the subpath rooted at this node
   * @param parentPortSide the side of the parent node to which this path is connected
   * @param route the path
   */
  private void assignPortSides(final Node node, final PortSide parentPortSide, final EdgeRoute route) {
    // A node without an incoming edge has no parent connector. Its route is returned with no port
    // side assigned, and updateConnector is not called.
    if (node.firstInEdge() == null) {
      return;
    }
    // port location of the node
    final PortLocation nodePort = getPortLocation(node);
    final PortPathFactory.OrientedPathBuilder ob = createBuilder(node, route);

    // Each parent side adds turns chosen by the node's port side and then ends on the parent side.
    // For example, parent EAST with node port WEST turns west at 0, turns north at 1, then ends
    // east at 1. A node port on the parent's own side adds no turn.
    switch (parentPortSide) {
      case EAST:
        switch (nodePort.getSide()) {
          case NORTH:
            ob.turnNorth(1, true);
            break;
          case SOUTH:
            ob.turnSouth(0, true);
            break;
          case WEST:
            ob.turnWest(0, true);
            ob.turnNorth(1, true);
            break;
        }
        ob.endEast(1);
        route.updateConnector();
        break;
      case WEST:
        switch (nodePort.getSide()) {
          case NORTH:
            ob.turnNorth(0, true);
            break;
          case SOUTH:
            ob.turnSouth(0, true);
            break;
          case EAST:
            ob.turnEast(0, true);
            ob.turnNorth(1, true);
            break;
          case WEST:
            break;
        }
        ob.endWest(1);
        route.updateConnector();
        break;
      case NORTH:
        switch (nodePort.getSide()) {
          case SOUTH:
            ob.turnSouth(0, true);
            ob.turnWest(1, true);
            break;
          case EAST:
            ob.turnEast(0, true);
            break;
          case WEST:
            ob.turnWest(0, true);
            break;
        }
        ob.endNorth(1);
        route.updateConnector();
        break;
      case SOUTH:
        switch (nodePort.getSide()) {
          case NORTH:
            ob.turnNorth(0, true);
            ob.turnWest(1, true);
            break;
          case WEST:
            ob.turnWest(1, true);
            break;
          case EAST:
            ob.turnEast(0, true);
            break;
        }
        ob.endSouth(1);
        route.updateConnector();
        break;
      // With no parent side, no turn or end segment is added; only the connector is refreshed.
      case NONE:
      default:
        route.updateConnector();
        break;
    }
  }


  @Override
  public PathVisitor createCallback(final RoutingStrategy routingStrategy,
                                   final GraphData graphData, final Node root) {
    // The strategy and the graph data are not used; the visitor needs only this router and the
    // root.
    return new NodeEdgeVisitor(this, root);
  }

  private static final class NodeEdgeVisitor implements PathVisitor {
    private final Node node;
    private final OrthogonalPortRouter router;

    public NodeEdgeVisitor(OrthogonalPortRouter router, final Node node) {
      this.router = router;
      this.node = node;
    }

    @Override
    public final void placeNodes(final GenericMap layerMap, final GenericMap predecessorIndex, final GenericMap successorIndex) {
      // The index maps are ignored. Every descendant of the root is mapped to this router, but the
      // root itself gets no entry.
      visitEdges(node, layerMap);
    }

    final void visitEdges(final Node currentNode, final GenericMap layerMap) {
      Edge edge = currentNode.firstOutEdge();
      // visit the outgoing edges
      while (edge != null) {
        layerMap.put(edge.target(), router);
        visitEdges(edge.target(), layerMap);
        edge = edge.nextOutEdge();
      }
    }

    @Override
    public final void finish() {
    }
  }
}
