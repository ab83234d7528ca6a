/*
 * Flags, keys and small nested types shared by the layering steps. FLAG is the always-false switch
 * the steps test inside their loops; the keys name the graph-level data they exchange.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.GraphKey;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;

public final class LayoutFlags {
  static boolean FLAG = false;

  /** Graph key of the PortRouteMap of the group nodes. */
  static final GraphKey<Object> ROUTE_KEY = new GraphKey<Object>(LayoutFlags.class, "ROUTE_KEY");
  /** Graph key of the GridSnapper in use. */
  static final GraphKey<Object> GRID_SNAPPER_KEY = new GraphKey<Object>(LayoutFlags.class, "GRID_SNAPPER_KEY");
  /** Node key of the EdgeGridInfo of a node. */
  static final TypedKey<Object> EDGE_GRID_INFO_KEY = new TypedKey<Object>(LayoutFlags.class, "EDGE_GRID_INFO_KEY");
  /** Node key that marks the nodes to insert incrementally. */
  public static final TypedKey<Object> selectorKey = new TypedKey<Object>(LayoutFlags.class, "selectorKey");

  private LayoutFlags() {
  }

  /** The port kind of a node of a layering. */
  public enum Kind {
    DEFAULT,
    GROUP
  }

  /** The tag of a layer node; NONE when it has none. */
  enum NodeTag {
    NONE,
    SOURCE,
    TARGET
  }

  /** A node layer info whose data and owner span can be replaced. */
  interface MutableNodeLayerInfo extends NodeLayerInfo {
    void update(Object data);

    void update(SpanInfo owner);
  }

  /**
   * A side callback that can also build the route segments between two layers; getRoutes lists the
   * RouteEntry objects of the last build.
   */
  interface RouteBuilder extends SideCallback {
    RouteBuilder buildRoute(PlacementCallbacks from, boolean upward, PlacementCallbacks to, DataProvider filter);

    CoordinateIterator getRoutes();

    /** One segment of a route: the edge, its ports, the dummy node and the end point to keep. */
    final class RouteEntry {
      private final Edge edge;
      private final Node sourcePort;
      private final Node targetPort;
      private final Node node;
      private final Point point;
      private final EdgeMap portMap;

      RouteEntry(Edge edge, Node sourcePort, Node targetPort, Node node, Point point, EdgeMap portMap) {
        this.edge = edge;
        this.sourcePort = sourcePort;
        this.targetPort = targetPort;
        this.node = node;
        this.point = point;
        this.portMap = portMap;
      }

      Edge getEdge() {
        return edge;
      }

      Node getSourcePort() {
        return sourcePort;
      }

      Node getTargetPort() {
        return targetPort;
      }

      Node getNode() {
        return node;
      }

      Point getPoint() {
        return point;
      }

      EdgeMap getPortMap() {
        return portMap;
      }
    }
  }
}
