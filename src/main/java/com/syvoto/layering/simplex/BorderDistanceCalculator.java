/*
 * Computes the gap needed between two neighbouring nodes from up to four per-node double maps held
 * by the graph. applyLayout fetches the maps by their keys and sets a flag when at least one of
 * them exists. prepareLayout drops all four maps and clears the flag, so measureSpan returns 0.0
 * until applyLayout runs again. measureSpan adds the right border of the first node to the left
 * border of the second, then raises that sum to the larger of the two minimum distances.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.GraphData;

/**
 * Computes the minimal distance between two consecutive nodes.
 * <p/>
 * The distance is the larger one of the sum of the border distances of both nodes
 * and the specific minimum distances of both nodes.
 */

class BorderDistanceCalculator implements LayoutVisitor {
  /**
   * Used for specialized border distances of each node.
   * <p/>
   * This constant denotes a constant storing the left border distance used for each node. The distance denotes the distance from the
   * node to its left border.
   */
  public static final TypedKey<Double> LEFT_BORDER_KEY = new  TypedKey<Double>(BorderDistanceCalculator.class,"LeftBorderDpKey");


  /**
   * Used for specialized border distances of each node.
   * <p/>
   * This constant denotes a constant storing the right border distance used for each node. The distance denotes the distance from the
   * node to its right border.
   */
  public static final TypedKey<Double> RIGHT_BORDER_KEY = new  TypedKey<Double>(BorderDistanceCalculator.class,"RightBorderDpKey");

  /**
   * Used for specialized minimum distance left of each node.
   * <p/>
   * This constant denotes a constant storing the specific minimum distance independent of the border distances of each node.
   * This distance is interpreted as the distance to the other node.
   */
  public static final TypedKey<Double> LEFT_MIN_DISTANCE_KEY = new  TypedKey<Double>(BorderDistanceCalculator.class,"LeftMinDistanceDpKey");

  /**
   * Used for specialized minimum distance right of each node.
   * <p/>
   * This constant denotes a constant storing the specific minimum distance independent of the border distances of each node.
   * This distance is interpreted as the distance to the other node.
   */
  public static final TypedKey<Double> RIGHT_MIN_DISTANCE_KEY = new  TypedKey<Double>(BorderDistanceCalculator.class,"RightMinDistanceDpKey");


  /**
   * Filled by applyLayout. Each map may be null when the graph holds nothing under its key, and a
   * null map then contributes 0.
   */
  private  EdgeMap2 leftBorder;
  private  EdgeMap2 rightBorder;
  private  EdgeMap2 leftMinDistance;
  private  EdgeMap2 rightMinDistance;
  /**
   * True only when at least one of the four maps was found; otherwise measureSpan skips every
   * lookup and returns 0.0.
   */
  private boolean active;

  
  public  BorderDistanceCalculator() {
  }

  
  @Override
  public void applyLayout(GraphData graph, LayoutContext context, LayerContext layerContext) {
    leftBorder = graph.getDataProvider(LEFT_BORDER_KEY);
    rightBorder = graph.getDataProvider(RIGHT_BORDER_KEY);

    leftMinDistance = graph.getDataProvider(LEFT_MIN_DISTANCE_KEY);
    rightMinDistance = graph.getDataProvider(RIGHT_MIN_DISTANCE_KEY);

    // The flag depends only on whether a map is present, not on its values. A graph whose maps
    // hold only zeros still runs the full computation and gets 0.
    active = leftMinDistance != null || rightMinDistance != null || leftBorder != null || rightBorder != null;
  }

  
  @Override
  public void prepareLayout(GraphData graph, LayoutContext context, LayerContext layerContext) {
    // Clearing here keeps maps from an earlier graph from being used; the calculator stays
    // inactive until applyLayout fetches new maps.
    leftMinDistance = null;
    rightMinDistance = null;
    leftBorder = null;
    rightBorder = null;
    active = false;
  }

  
  @Override
  public double measureSpan(GraphData graph, PlacementCallbacks callback, LayerContext final_context, Node node, Node node1) {
    if (active) {
      // Border part is node1's left border plus node's right border; a null node or an absent map
      // adds 0.0. Example: a right border of 5 on node and a left border of 3 on node1 give 8.
      double actualDistance = ((leftBorder != null && node1 != null) ? leftBorder.asDouble(node1) : 0.0) +
              ((rightBorder != null && node != null) ? rightBorder.asDouble(node) : 0.0);
      // Minimum part is the larger of node1's left minimum and node's right minimum, each 0 when
      // absent. The result is the larger of that and the border sum: with a sum of 8, minima 4 and
      // 10 yield 10, while minima 4 and 6 leave 8.
      actualDistance = Math.max(actualDistance,
              Math.max(leftMinDistance != null && node1 != null ? leftMinDistance.asDouble(node1) : 0,
                      rightMinDistance != null && node != null ? rightMinDistance.asDouble(node) : 0));
      return actualDistance;
    }
    return 0.0;
  }
}
