/*
 * Places the nodes of each layer along the layer (their x centers), keeping the layer order and the
 * least distances the LayoutVisitor measures between neighbours. Starting from packed layers (or
 * from the drawing in from-sketch mode), alternating downward and upward passes move each node
 * towards the barycenter (or median) of its neighbours in the layer just placed, solved per layer
 * as a least-squares fit under the distance constraints. Under MAXIMAL bend reduction the dummies
 * of a long edge pull each other hard, so that long edges run straight.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.GraphData;

import java.util.Arrays;

public class LayerNodePlacer implements PlacementStrategy {
  private static final int PASSES = 8;
  private static final double STRAIGHTEN_WEIGHT = 8;

  private boolean barycenterMode = true;
  private boolean fromSketchMode = false;
  private boolean compaction = false;
  private ReductionLevel bendReduction = ReductionLevel.MAXIMAL;

  /**
   * True: a node moves towards the mean of its neighbours' positions; false: towards their median.
   */
  public void setBarycenterMode(boolean barycenterMode) {
    this.barycenterMode = barycenterMode;
  }

  /**
   * True: the nodes start from their x in the drawing instead of packed to the left.
   */
  public void setFromSketchMode(boolean fromSketchMode) {
    this.fromSketchMode = fromSketchMode;
  }

  /**
   * True: the start positions are kept, i.e. the layers stay packed (or as in the drawing).
   */
  public void setCompaction(boolean compaction) {
    this.compaction = compaction;
  }

  public void setBendReduction(ReductionLevel bendReduction) {
    this.bendReduction = bendReduction;
  }

  @Override
  public void place(GraphData graph, LayerContext layerContext, LayoutContext layers) {
    placeWithKeys(graph, layerContext, layers, new BorderDistanceCalculator());
  }

  @Override
  public void placeWithKeys(GraphData graph, LayerContext layerContext, LayoutContext layers, LayoutVisitor distances) {
    distances.applyLayout(graph, layers, layerContext);
    final int count = layers.getLayerCount();
    final Node[][] nodes = new Node[count][];
    final double[][] gaps = new double[count][];
    for (int i = 0; i < count; i++) {
      final NodeStack layer = layers.getLayer(i).getKind();
      nodes[i] = layer.toArray(new Node[layer.size()]);
      gaps[i] = new double[Math.max(0, nodes[i].length - 1)];
      for (int j = 0; j + 1 < nodes[i].length; j++) {
        gaps[i][j] = (graph.getWidth(nodes[i][j]) + graph.getWidth(nodes[i][j + 1])) / 2
            + distances.measureSpan(graph, layers.getLayer(i), layerContext, nodes[i][j], nodes[i][j + 1]);
      }
    }
    for (int i = 0; i < count; i++) {
      final double[] wanted = new double[nodes[i].length];
      for (int j = 0; j < wanted.length; j++) {
        wanted[j] = fromSketchMode ? graph.getCenterX(nodes[i][j]) : 0;
      }
      final double[] weights = new double[wanted.length];
      Arrays.fill(weights, 1);
      setCenters(graph, nodes[i], fit(wanted, weights, gaps[i]));
    }
    for (int pass = 0; pass < PASSES && !compaction; pass++) {
      final boolean down = pass % 2 == 0;
      for (int i = down ? 1 : count - 2; down ? i < count : i >= 0; i += down ? 1 : -1) {
        final double[] wanted = new double[nodes[i].length];
        final double[] weights = new double[wanted.length];
        for (int j = 0; j < wanted.length; j++) {
          weigh(graph, layerContext, nodes[i][j], down, wanted, weights, j);
        }
        setCenters(graph, nodes[i], fit(wanted, weights, gaps[i]));
      }
    }
    distances.prepareLayout(graph, layers, layerContext);
  }

  /**
   * Where the node wants to be by its neighbours in the layer above (down) or below, and how much.
   */
  private void weigh(GraphData graph, LayerContext layerContext, Node node, boolean down, double[] wanted,
                     double[] weights, int j) {
    final double[] xs = new double[down ? node.inDegree() : node.outDegree()];
    int k = 0;
    boolean chain = false;
    for (EdgeCursor ec = down ? node.inEdges() : node.outEdges(); ec.ok(); ec.next()) {
      final Node other = ec.edge().opposite(node);
      xs[k++] = graph.getCenterX(other);
      chain |= isDummy(layerContext, node) && isDummy(layerContext, other);
    }
    if (xs.length == 0) {
      wanted[j] = graph.getCenterX(node);
      weights[j] = 0.01;
      return;
    }
    if (barycenterMode) {
      double sum = 0;
      for (double x : xs) {
        sum += x;
      }
      wanted[j] = sum / xs.length;
    } else {
      Arrays.sort(xs);
      wanted[j] = xs.length % 2 == 1 ? xs[xs.length / 2] : (xs[xs.length / 2 - 1] + xs[xs.length / 2]) / 2;
    }
    weights[j] = xs.length * (chain && bendReduction == ReductionLevel.MAXIMAL ? STRAIGHTEN_WEIGHT : 1);
  }

  static boolean isDummy(LayerContext layerContext, Node node) {
    return layerContext.getNodeInfo(node).getKind() == NodeType.BEND;
  }

  private static void setCenters(GraphData graph, Node[] nodes, double[] xs) {
    for (int j = 0; j < nodes.length; j++) {
      graph.setCenterXY(nodes[j], xs[j], graph.getCenterY(nodes[j]));
    }
  }

  /**
   * The positions closest to the wanted ones (weighted least squares) with x[j+1] - x[j] >= gaps[j]:
   * shifting by the summed gaps makes it an isotonic regression, solved by pooling adjacent blocks.
   */
  static double[] fit(double[] wanted, double[] weights, double[] gaps) {
    final int n = wanted.length;
    final double[] offset = new double[n];
    for (int j = 1; j < n; j++) {
      offset[j] = offset[j - 1] + gaps[j - 1];
    }
    final double[] mean = new double[n];
    final double[] weight = new double[n];
    final int[] size = new int[n];
    int blocks = 0;
    for (int j = 0; j < n; j++) {
      mean[blocks] = wanted[j] - offset[j];
      weight[blocks] = weights[j];
      size[blocks] = 1;
      blocks++;
      while (blocks > 1 && mean[blocks - 2] > mean[blocks - 1]) {
        final double w = weight[blocks - 2] + weight[blocks - 1];
        mean[blocks - 2] = (mean[blocks - 2] * weight[blocks - 2] + mean[blocks - 1] * weight[blocks - 1]) / w;
        weight[blocks - 2] = w;
        size[blocks - 2] += size[blocks - 1];
        blocks--;
      }
    }
    final double[] result = new double[n];
    for (int b = 0, j = 0; b < blocks; b++) {
      for (int s = 0; s < size[b]; s++, j++) {
        result[j] = mean[b] + offset[j];
      }
    }
    return result;
  }
}
