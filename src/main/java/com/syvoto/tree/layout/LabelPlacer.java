/*
 * Builds the route for a tree node from a routing result stored for that node in the source port
 * map. It adds turns chosen by the given port side and by the side where the node's first incoming
 * edge ends, then adds an end step whose direction depends only on the given side. createCallback
 * returns null and visitNode does nothing, so createContext does all the work.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;

/**
 * Edge router that builds the route of the edge ending at a tree node from the given
 * port side and the side of the edge's port.
 */
public class LabelPlacer implements EdgeRouter {

    @Override
    public PathVisitor createCallback(final RoutingStrategy strategy, final GraphData graph, final Node r) {
        return null;
    }

    @Override
    public void visitNode(final Node n, final GenericMap results) {
    }

    @Override
    public RoutingStrategy.RoutingResult createContext(final EdgeMap2 sourcePorts, final EdgeMap2 targetPorts, final GraphData graph,
            final Node n, final PortSide sourcePort0) {
        // The value stored for n must be a RoutingResult; a value of any other type makes this
        // cast throw ClassCastException.
        final RoutingStrategy.RoutingResult results = (RoutingStrategy.RoutingResult) sourcePorts.getObject(n);
        final EdgeRoute route = new EdgeRoute(AbstractPathRouter.RouterOption.DEFAULT, results);
        final PortPathFactory.OrientedPathBuilder path = new PortPathFactory.OrientedPathBuilder(route, route);

        // Bounds are refreshed here, before any turn, and again after the turns, together with the
        // connector, before the result is built.
        route.updateBounds();

        // Only the first incoming edge is read.
        final Edge edge = n.firstInEdge();
        PortLocation targetPort = edge == null ? null : PortLocation.targetLocation(graph, edge);
        // If there is no incoming edge, or no target location can be read, the side falls back to
        // ANY. Every inner switch sends ANY to its default branch, so no turns are added.
        if (targetPort == null) {
            targetPort = PortLocation.create(PortSide2.ANY, false);
        }

        // A null side counts as NORTH.
        PortSide sourcePort = sourcePort0 == null ? PortSide.NORTH : sourcePort0;
        // Each outer case fixes the end direction: NORTH ends south, EAST ends east, SOUTH ends
        // west and WEST ends north. The inner switch first adds up to two turns, each with
        // distance 0 and flag true.
        switch (sourcePort) {

            case NORTH:
                switch (targetPort.getSide()) {
                    case EAST:
                        path.turnWest(0, true);
                        break;

                    case WEST:
                        path.turnEast(0, true);
                        break;

                    // Example: with side NORTH and target side SOUTH, the path turns south, then
                    // west, then ends south with 1.
                    case SOUTH:
                        path.turnSouth(0, true);
                        path.turnWest(0, true);
                        break;

                    default:
                        break;
                }

                path.endSouth(1);
                break;

            case EAST:
                switch (targetPort.getSide()) {
                    case NORTH:
                        path.turnNorth(0, true);
                        break;

                    case WEST:
                        path.turnEast(0, true);
                        path.turnNorth(0, true);
                        break;

                    case SOUTH:
                        path.turnSouth(0, true);
                        break;

                    default:
                        break;
                }

                path.endEast(1);
                break;

            case SOUTH:
                switch (targetPort.getSide()) {
                    case NORTH:
                        path.turnNorth(0, true);
                        path.turnEast(0, true);
                        break;

                    case EAST:
                        path.turnWest(0, true);
                        break;

                    case WEST:
                        path.turnEast(0, true);
                        break;

                    default:
                        break;
                }

                path.endWest(1);
                break;

            case WEST:
                switch (targetPort.getSide()) {
                    case NORTH:
                        path.turnNorth(0, true);
                        break;

                    case EAST:
                        path.turnWest(0, true);
                        path.turnNorth(0, true);
                        break;

                    case SOUTH:
                        path.turnSouth(0, true);
                        break;

                    default:
                        break;
                }

                path.endNorth(1);
                break;

            // Any other side adds no turns and no end step, so only the two updates below change
            // the route.
            default:
                break;
        }

        route.updateBounds();
        route.updateConnector();

        return route.toResult();
    }

}
