/*
 * Base of the routers that lay out a node's children in a frame set by a RouterOption. visitNode
 * records sideOf for every child; createContext stores the maps and graph, hands the node to
 * layoutNode and returns its route as a RoutingResult. The first map holds each node's own result,
 * the second the result of each laid-out subtree. Routes fetched for children with getRoute are
 * registered as children of the route created for their parent in the same call.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.GenericMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractPathRouter implements LayoutComparable {
  /** Always false; read by loops that stop early when it is set. */
  public static final boolean LOOP_FLAG = false;

  /** When set, the loops that read it stop after their first step. */
  public static boolean debugEnabled;

  /** Key of the data provider that marks nodes whose edges run along a bus. */
  public static final TypedKey<Boolean> ROUTING_KEY =
      new TypedKey<Boolean>(AbstractPathRouter.class, "RoutingDpKey");

  /**
   * Frame in which a router works: DEFAULT keeps the graph axes, ORTHOGONAL swaps them, so that
   * rows placed top to bottom come out left to right.
   */
  public enum RouterOption {
    DEFAULT(false),
    ORTHOGONAL(true);

    final boolean transposed;

    private RouterOption(boolean transposed) {
      this.transposed = transposed;
    }
  }

  /** A pair of values in the graph frame or in a router's frame. */
  public static final class Coordinate {
    public static final Coordinate TOP = of(0, -1);
    public static final Coordinate BOTTOM = of(0, 1);
    public static final Coordinate LEFT = of(-1, 0);
    public static final Coordinate RIGHT = of(1, 0);

    private final double x, y;

    private Coordinate(double x, double y) {
      this.x = x;
      this.y = y;
    }

    public static Coordinate of(double x, double y) {
      return new Coordinate(x, y);
    }

    /** The pair seen in the frame of option; the frames are their own inverses. */
    public Coordinate oriented(RouterOption option) {
      return option.transposed ? of(y, x) : this;
    }

    public double get(int index) {
      return index == 0 ? x : y;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Coordinate && ((Coordinate) o).x == x && ((Coordinate) o).y == y;
    }

    @Override
    public int hashCode() {
      return Double.valueOf(x).hashCode() * 31 + Double.valueOf(y).hashCode();
    }

    @Override
    public String toString() {
      return "(" + x + ", " + y + ")";
    }
  }

  protected RouterOption context;

  /** Distance between siblings and between a node and its children. */
  protected double SPACING = 20;

  /** Room kept around a laid-out subtree. */
  protected double MARGIN = 0;

  protected EdgeMap2 primaryMap;

  protected EdgeMap2 secondaryMap;

  protected GraphData graphData;

  /** Routes created with createRoute during the current createContext call. */
  protected List<EdgeRoute> pending;

  protected AbstractPathRouter(RouterOption context) {
    this.context = context;
  }

  public RouterOption getLayout() {
    return context;
  }

  public void setDistance(double d) {
    this.SPACING = d;
  }

  /** The vector p seen in the frame of option. */
  public static Point project(RouterOption option, Point p) {
    Coordinate c = Coordinate.of(p.getX(), p.getY()).oriented(option);
    return new Point(c.get(0), c.get(1));
  }

  @Override
  public void visitNode(Node node, GenericMap sides) {
    graphData = (GraphData) node.getGraph();
    try {
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        sides.put(e.target(), (byte) sideOf(e.target()).getValue());
      }
    } finally {
      graphData = null;
    }
  }

  @Override
  public RoutingStrategy.RoutingResult createContext(EdgeMap2 primaryMap, EdgeMap2 secondaryMap,
      GraphData graph, Node node, PortSide side) {
    this.primaryMap = primaryMap;
    this.secondaryMap = secondaryMap;
    this.graphData = graph;
    this.pending = new ArrayList<EdgeRoute>();
    return layoutNode(node, side).toResult();
  }

  @Override
  public PathVisitor createCallback(RoutingStrategy strategy, GraphData graph, Node root) {
    return null;
  }

  /** Orders out-edges by the position of their targets' centres along this router's rows. */
  @Override
  public Comparator<Object> getComparator() {
    return new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        Node n1 = ((Edge) o1).target();
        Node n2 = ((Edge) o2).target();
        GraphData g = (GraphData) n1.getGraph();
        Point p1 = project(context, new Point(g.getCenterX(n1), g.getCenterY(n1)));
        Point p2 = project(context, new Point(g.getCenterX(n2), g.getCenterY(n2)));
        return Double.compare(p1.getX(), p2.getX());
      }
    };
  }

  /** The side of its parent at which the edge to child is attached. */
  protected abstract PortSide sideOf(Node child);

  /** Lays out node over its laid-out children; side is where its own in-edge attaches. */
  protected abstract EdgeRoute layoutNode(Node node, PortSide side);

  /** A route over the node's own result. */
  protected EdgeRoute createRoute(Node node) {
    EdgeRoute route = new EdgeRoute(context, (RoutingStrategy.RoutingResult) primaryMap.getObject(node));
    pending.add(route);
    return route;
  }

  /** A route over the laid-out subtree of child, registered with its parent's route. */
  protected EdgeRoute getRoute(Node child) {
    EdgeRoute route = new EdgeRoute(context, (RoutingStrategy.RoutingResult) secondaryMap.getObject(child));
    Edge in = child.firstInEdge();
    if (in != null && pending != null) {
      for (EdgeRoute parent : pending) {
        if (parent.getNode() == in.source()) {
          parent.addChild(route);
          break;
        }
      }
    }
    return route;
  }

  protected PortPathFactory.SegmentBuilder createSegmentBuilder(Edge edge, EdgeRoute childRoute) {
    return new PortPathFactory.SegmentBuilder(childRoute);
  }

  /** A builder for the path from node's port to the connector of route, node's route. */
  protected PortPathFactory.OrientedPathBuilder createBuilder(Node node, EdgeRoute route) {
    return new PortPathFactory.OrientedPathBuilder(route, route);
  }

  /** The port location of node's in-edge at node, or any side when none is set. */
  protected PortLocation getPortLocation(Node node) {
    Edge in = node.firstInEdge();
    PortLocation location = in == null ? null : PortLocation.targetLocation(graphData, in);
    return location != null ? location : PortLocation.create(PortSide2.ANY, false);
  }

  /** The source port of edge in this router's frame. */
  protected Point pointOf(Edge edge) {
    return project(context, graphData.getSourcePosition(edge));
  }
}
