/*
 * Relaxes the node positions of a graph so that every edge gets close to its target length (the
 * value the given edge map holds, else the scale). In each iteration every node moves by the sum
 * of the spring forces of its edges, at most step far; symmetric springs move both ends, otherwise
 * only the target. Compact adds a pull of each node towards the barycenter of all nodes. A relaxed
 * solver stops as soon as no node moves more than a hundredth of the step.
 */
package com.syvoto.layout.core.energy;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

public class EnergySolver {
  private double scale = 1;
  private double iterations = 10;
  private double step = 1;
  private boolean compact;
  private boolean symmetric = true;
  private boolean relaxed;

  public EnergySolver() {
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  public void setIterations(double iterations) {
    this.iterations = iterations;
  }

  public void setStep(double step) {
    this.step = step;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  public void setRelaxed(boolean relaxed) {
    this.relaxed = relaxed;
  }

  public void solve(GraphData graph, EdgeMap2 lengths) {
    Node[] nodes = graph.getNodeArray();
    int n = nodes.length;
    if (n == 0) {
      return;
    }
    for (int iteration = 0; iteration < iterations; iteration++) {
      double[] dx = new double[n];
      double[] dy = new double[n];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.isSelfLoop()) {
          continue;
        }
        double target = lengths == null ? 0 : lengths.asDouble(edge);
        if (target <= 0) {
          target = scale;
        }
        int s = edge.source().index();
        int t = edge.target().index();
        double vx = graph.getCenterX(edge.target()) - graph.getCenterX(edge.source());
        double vy = graph.getCenterY(edge.target()) - graph.getCenterY(edge.source());
        double length = Math.max(1e-9, Math.sqrt(vx * vx + vy * vy));
        double force = (length - target) / length;
        if (symmetric) {
          dx[s] += force * vx / 2;
          dy[s] += force * vy / 2;
          dx[t] -= force * vx / 2;
          dy[t] -= force * vy / 2;
        } else {
          dx[t] -= force * vx;
          dy[t] -= force * vy;
        }
      }
      if (compact) {
        double cx = 0;
        double cy = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          cx += graph.getCenterX(nc.node()) / n;
          cy += graph.getCenterY(nc.node()) / n;
        }
        for (int i = 0; i < n; i++) {
          dx[i] += (cx - graph.getCenterX(nodes[i])) * 0.1;
          dy[i] += (cy - graph.getCenterY(nodes[i])) * 0.1;
        }
      }
      double largest = 0;
      for (int i = 0; i < n; i++) {
        double move = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
        if (move > step) {
          dx[i] *= step / move;
          dy[i] *= step / move;
          move = step;
        }
        largest = Math.max(largest, move);
        graph.moveNode(nodes[i], dx[i], dy[i]);
      }
      if (relaxed && largest < step / 100) {
        return;
      }
    }
  }
}
