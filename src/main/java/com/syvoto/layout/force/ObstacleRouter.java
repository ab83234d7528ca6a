/*
 * Turns group nodes into obstacles for edge routing and registers them with the routing context.
 * For each selected group node, process builds an inner rectangle from its insets and a rounded
 * boundary around its full bounds. Each node is then mapped to the obstacle list of its nearest
 * selected group ancestor, or to the top-level list. Edges that are not spanning-tree edges may
 * also get preferred lengths from the groups holding their endpoints. The node-to-obstacles map
 * and the provider exposing it outlive process and are released only by cleanup, which must run
 * before the next process call.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.DataProvider;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Insets;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.SelectionHelper;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortAssignment;
import com.syvoto.layout.core.SpanningTree;

import java.util.ArrayList;

/**
 * Stage that routes edges around contents.
 */
class ObstacleRouter implements LayoutStage {
  /**
   * Maps each node to the list of obstacles it must respect; it is kept from process to cleanup
   * because the registered provider reads it.
   */
  private DataMap bendMap;
  private ConstantEdgeProvider pathProvider;
  private final RoutingContext context;

  ObstacleRouter(final RoutingContext context) {
    this.context = context;
  }

  /**
   * Returns the SELECTION data provider, or a constant-true one when none is registered, in which
   * case every group node counts as selected.
   */
  private EdgeMap2 selectionFilter(final GraphData gd) {
    EdgeMap2 filter = gd.getDataProvider(EdgeKeys.SELECTION);
    if(filter == null) {
      filter = SelectionHelper.constant(Boolean.TRUE);
    }
    return filter;
  }

  @Override
  public void process(final LayoutContext ctx, final LayoutData data) {

    final GraphData graph = data.getGraph();
    // A graph without grouping data gets no obstacles and no path provider, so cleanup then only
    // disposes an earlier bend map.
    if(!SpanningTree.isGrouped(graph)) {
      return;
    }

    // Optional per-group insets; groups without an entry use the default of 5 on every side.
    final EdgeMap2 ports = graph.getDataProvider(PortAssignment.groupNodeInsets);
    bendMap = graph.createNodeMap();
    final SpanningTree bfs = new SpanningTree(graph);
    final DataMap containerObstacleMap = graph.createNodeMap();
    final DataMap containedObstacleMap = graph.createNodeMap();
    // Boundaries of selected groups whose tree parent is the root; nodes with no selected ancestor
    // get this list.
    final ArrayList rootList = new ArrayList();
    int cnt = 0;
    final Insets defaultInsets = Insets.fromEdges(5.0, 5.0, 5.0, 5.0);
    final EdgeMap2 selection = selectionFilter(graph);
    // loop over all nodes to collect insets and setup obstacles
    for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      Node v = nodes.node();
      boolean reachable = bfs.isGroupNode(v);
      if(reachable && selection.asBoolean(v)) {
        cnt++;
        Insets insets = defaultInsets;
        if(ports != null) {
          Insets portInsets = (Insets)ports.getObject(v);
          if(portInsets != null) {
            insets = portInsets;
          }
        }
        double x = graph.getX(v) + insets.left;
        double y = graph.getY(v) + insets.top;
        double w = graph.getWidth(v) - insets.left - insets.right;
        double h = graph.getHeight(v) - insets.top - insets.bottom;
        // Example: a 100 by 60 group at (0, 0) with default insets gives the inner rectangle (5,
        // 5, 90, 50) and corner radius 5; its boundary below becomes (-5, -5, 110, 70).
        double cornerRadius = Math.min(w, h) / 10;
        // define obstacle shape
        final EdgeObstacle obstacle = new EdgeObstacle(
            new Rectangle(x, y, w, h, cornerRadius),
            EdgeObstacle.RECT_SHAPE,
            0.0d,
            1.0d);
        obstacle.setThreshold(10.0d);
        // The list starts with the group's own inner rectangle; the next loop appends the
        // boundaries of nested selected groups.
        ArrayList containerList = new ArrayList(1);
        containerList.add(obstacle);
        containerObstacleMap.set(v, containerList);

        // define force - around original size
        final EdgeObstacle boundaryObstacle = new EdgeObstacle(
            new RoundedRectObstacle(
                graph.getX(v) - cornerRadius,
                graph.getY(v) - cornerRadius,
                graph.getWidth(v) + 2 * cornerRadius,
                graph.getHeight(v) + 2 * cornerRadius,
                cornerRadius),
            EdgeObstacle.ROUNDED_SHAPE,
            0.0d,
            1.0d);
        boundaryObstacle.setSide(EdgeObstacle.SIDE_BOTH);
        boundaryObstacle.setThreshold(10.0d);
        // Only groups whose tree parent is the root join rootList.
        if(bfs.getParent(v) == bfs.root()) {
          rootList.add(boundaryObstacle);
        }
        containedObstacleMap.set(v, boundaryObstacle);
        // take care of fixed state
        data.getState(v).setWeight(1.0);
        data.getState(v).setFixed(true);
      }
    }
    // With no selected group there is nothing to link, so no bends are set and no provider is
    // registered.
    if(cnt > 0) {
      for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node v = nodes.node();
        boolean reachable = bfs.isGroupNode(v);
        if(reachable && selection.asBoolean(v)) {
          // search container;
          Node parent = bfs.getParent(v);
          // Climbs past unselected ancestors to the nearest selected one; reaching the root means
          // the group has no selected container.
          while(parent != bfs.root() && !selection.asBoolean(parent)) {
            parent = bfs.getParent(parent);
          }
          if(parent != bfs.root()) {
            ((ArrayList)containerObstacleMap.get(parent)).add(containedObstacleMap.get(v));
          }
        }
      }
    }
    // every node that is no obstacle itself gets the obstacles of its nearest selected ancestor
    if(cnt > 0) {
      for(NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
        Node v = nodes.node();
        final LayoutData.NodeState nodeState = data.getState(v);
        // Every group handled above is fixed and selected, so it is skipped; every other node,
        // unselected groups included, gets an obstacle list.
        if(nodeState.isFixed() && selection.asBoolean(v)) {
          continue;
        }
        Node parent = bfs.getParent(v);
        while(parent != bfs.root() && !selection.asBoolean(parent)) {
          parent = bfs.getParent(parent);
        }
        if(parent != bfs.root()) {
          // The list is shared, not copied, so all members of one group see the same obstacles.
          bendMap.set(v, containerObstacleMap.get(parent));
        } else {
          bendMap.set(v, rootList);
        }
      }
      // adjust the preferred length of all non-tree edges
      for(EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
        final Edge e = edges.edge();
        // Tree edges keep their length; only other edges are adjusted.
        if(!bfs.isTreeEdge(e)) {
          final Node s = e.source();
          final Node t = e.target();
          final Node spP = bfs.getParent(s);
          final Node tpP = bfs.getParent(t);
          // try the parent chain
          boolean validS = (spP != bfs.root()) && selection.asBoolean(spP);
          boolean validT = (tpP != bfs.root()) && selection.asBoolean(tpP);
          // Endpoints in two different selected groups get the distance between the group centers,
          // for example centers (0, 0) and (30, 40) give length 50.
          if(validS && validT && tpP != spP) { // compute length for real
            // compute length
            double xs = graph.getCenterX(spP);
            double ys = graph.getCenterY(spP);
            double xt = graph.getCenterX(tpP);
            double yt = graph.getCenterY(tpP);
            double length = Math.sqrt((xt - xs) * (xt - xs) + (yt - ys) * (yt - ys));
            data.getState(e).setLength(length);
          } else if(validT && spP == bfs.root()) {
            // compute radius
            double dx = graph.getWidth(tpP) / 2;
            double dy = graph.getHeight(tpP) / 2;
            double length = Math.sqrt(dx * dx + dy * dy);
            data.getState(e).setLength(0.3d * length);
          } else if(tpP == bfs.root() && validS) {
            // compute radius
            double dx = graph.getWidth(spP) / 2;
            double dy = graph.getHeight(spP) / 2;
            double length = Math.sqrt(dx * dx + dy * dy);
            data.getState(e).setLength(0.3d * length);
          }
        }
      }
      // register edge provider
      pathProvider = new ConstantEdgeProvider(bendMap);
      // The provider reads bendMap directly, so bendMap must not be disposed while the provider is
      // registered.
      context.addObstacle(pathProvider);
    }
    // clean up temp data until next call
    graph.disposeNodeMap(containerObstacleMap);
    graph.disposeNodeMap(containedObstacleMap);
    bfs.dispose();
  }

  /**
   * Each step is guarded and clears its field, so a repeated call does nothing.
   */
  void cleanup(final LayoutData data) {
    if(bendMap != null) {
      data.getGraph().disposeNodeMap(bendMap);
      bendMap = null;
    }
    if(pathProvider != null) {
      context.removeObstacle(pathProvider);
      pathProvider = null;
    }
  }

  /**
   * Returns the same node map for any graph passed in, exposing the bend map to the routing
   * context.
   */
  static class ConstantEdgeProvider extends EdgeMapper {
    private EdgeMap2 mapping;

    ConstantEdgeProvider(final EdgeMap2 mapping) {
      this.mapping = mapping;
    }

    @Override
    protected EdgeMap2 getDataMap(GraphData gd) {
      return mapping;
    }
  }


  /**
   * Displacement force bounded by a rectangle with rounded corners: nodes outside the bounds or
   * beyond a corner arc are marked invalid.
   */
  static class RoundedRectObstacle implements Force {
    /**
     * Default for the no-argument constructor; the five-argument constructor overrides it.
     */
    private double cornerRadius = 50; // obstacle corner
    private double width; // bounding box
    private double height;
    private double x;
    private double y;
    /**
     * Field initializers run while x, y, width and height are still 0, so the center starts at (0,
     * 0); setBounds and each position or size setter recompute it.
     */
    private double centerX = x + width / 2;
    private double centerY = y + height / 2;

    public void setBounds(double x, double y, double w, double h) { //NOPMD
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      centerX = x + width / 2;
      centerY = y + height / 2;
    }

    public double getCornerRadius() {
      return cornerRadius;
    }

    public void setCornerRadius(double cornerRadius) {
      this.cornerRadius = cornerRadius;
    }

    public double getHeight() {
      return height;
    }

    public void setHeight(double height) { //NOPMD
      this.height = height;
      centerY = y + height / 2;
    }

    public double getWidth() {
      return width;
    }

    public void setWidth(double width) { //NOPMD
      this.width = width;
      centerX = x + width / 2;
    }

    public double getX() {
      return x;
    }

    public void setX(double x) { //NOPMD
      this.x = x;
      centerX = x + width / 2;
    }

    public double getY() {
      return y;
    }

    public void setY(double y) { //NOPMD
      this.y = y;
      centerY = y + height / 2;
    }

    public RoundedRectObstacle() {
    }

    public RoundedRectObstacle(double x, double y, double width, double height, double cornerRadius) {
      this.setBounds(x, y, width, height);
      this.cornerRadius = cornerRadius;
    }


    @Override
    public Vector2 computeDisplacement(ForceNode v, LayoutContext ctx, ForceResult ef) {
      Vector2 pos = v.getPosition();
      // A box with no positive width or height returns the result object unchanged.
      if(width <= 0 || height <= 0) {
        return ef;
      }
      // sw2 and sh2 give the inner box left after removing one corner radius from each side; they
      // turn negative when the radius exceeds half a side.
      double cr2 = 2 * cornerRadius;
      double sw2 = width - cr2;
      double sh2 = height - cr2;
      double dx = pos.getX() - centerX;
      double dy = pos.getY() - centerY;

      // node has no relation
      if(Math.abs(dx) > width / 2 || Math.abs(dy) > height / 2) {
        ef.setInvalid();
        return ef;
      }

      // node inside safety box and thus accepted
      if(Math.abs(dx) <= sw2 / 2 && Math.abs(dy) <= sh2 / 2) {
        // Inside the inner box the result is the offset from the center, unscaled.
        ef.set(dx, dy, 0);
        ef.setValid();
        return ef;
      }
      // just compute force in main direction
      double mx = 0;
      double my = 0;
      if(dx > sw2 / 2) {
        // mx is the signed gap from the node to the nearer vertical side; in the straight side
        // strip, dividing it by the radius gives 1 at the inner box border and 0 on the outline.
        mx = width / 2 - dx;
        if(Math.abs(dy) <= sh2 / 2) {
          ef.set(mx / cornerRadius, 0, 0);
          return ef;
        }
      } else if(dx < -sw2 / 2) {
        mx = -width / 2 - dx;
        if(Math.abs(dy) <= sh2 / 2) {
          ef.set(mx / cornerRadius, 0, 0);
          return ef;
        }
      }
      if(dy > sh2 / 2) {
        my = height / 2 - dy;
        if(Math.abs(dx) <= sw2 / 2) {
          ef.set(0, my / cornerRadius, 0);
          return ef;
        }
      } else if(dy < -sh2 / 2) {
        my = -height / 2 - dy;
        if(Math.abs(dx) <= sw2 / 2) {
          ef.set(0, my / cornerRadius, 0);
          return ef;
        }
      }

      // ncx and ncy are the offsets from the corner circle's center, which sits one radius inside
      // both sides.
      double ncx = cornerRadius - Math.abs(mx);
      double ncy = cornerRadius - Math.abs(my);

      double dist = Math.sqrt(ncx * ncx + ncy * ncy);
      if(dist > cornerRadius) {
        ef.setInvalid();
        return ef;
      }

      // Example: width 100, height 60, radius 10, center (50, 30), node (95, 55): mx = my = 5,
      // dist about 7.07, factor about 0.29, result about (1.46, 1.46); a node at (99, 59) gives
      // dist about 12.7 > 10 and is invalid.
      dist = 1 - dist / cornerRadius;
      ef.set(mx, my, 0);
      ef.setValid();
      ef.scale(dist);
      return ef;
    }
  }
}
