/*
 * Ranks the nodes of a graph: breaks cycles by reversing the back edges a depth-first search finds,
 * gives each node its longest-path rank from the sources, and then, per ranking strategy, keeps
 * that (NO_RERANKING), shifts every node down as far as its successors allow (DOWN_SHIFT) or
 * minimises the total edge length with the network simplex solver (TIGHT_TREE).
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.SimplexSolver;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

class SimplexRankAssigner implements RankAssigner {
  private RerankingMode rankingStrategy = RerankingMode.TIGHT_TREE;

  SimplexRankAssigner() {
  }

  void setRankingStrategy(RerankingMode rankingStrategy) {
    this.rankingStrategy = rankingStrategy;
  }

  @Override
  public int assignRanks(GraphData graph, DataMap ranks, EdgeList reversedEdges) {
    if (graph.isEmpty()) {
      return -1;
    }
    // Cycles must be broken first, because topologicalOrder leaves out any node on a cycle and
    // such a node would get no rank.
    breakCycles(graph, reversedEdges);
    final List<Node> order = topologicalOrder(graph);
    // Gives each node its longest-path rank: one more than the highest rank among its
    // predecessors, or 0 for a source. The order is topological, so every predecessor is ranked
    // before the node; for a->b, a->c and b->c this gives a=0, b=1, c=2.
    for (Node node : order) {
      int rank = 0;
      for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          rank = Math.max(rank, ranks.asInt(ec.edge().source()) + 1);
        }
      }
      ranks.setInt(node, rank);
    }
    if (rankingStrategy == RerankingMode.DOWN_SHIFT) {
      // Walks the order backwards so every successor's rank is final first, then lifts the node to
      // one less than its lowest successor. For x->z, y->w and w->z, the ranks x=0, w=1, z=2
      // become x=1, because x only has to stay above z; sinks keep their rank.
      for (int i = order.size() - 1; i >= 0; i--) {
        final Node node = order.get(i);
        int limit = Integer.MAX_VALUE;
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          if (!ec.edge().isSelfLoop()) {
            limit = Math.min(limit, ranks.asInt(ec.edge().target()) - 1);
          }
        }
        if (limit != Integer.MAX_VALUE) {
          ranks.setInt(node, limit);
        }
      }
    } else if (rankingStrategy == RerankingMode.TIGHT_TREE && graph.edgeCount() > 0) {
      final EdgeMap minLengths = graph.createEdgeMap();
      final EdgeMap costs = graph.createEdgeMap();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        // Self-loops get length 0 and cost 0, so they neither constrain nor weigh in the solution,
        // while every other edge must span at least one rank at unit cost.
        minLengths.setInt(ec.edge(), ec.edge().isSelfLoop() ? 0 : 1);
        costs.setInt(ec.edge(), ec.edge().isSelfLoop() ? 0 : 1);
      }
      SimplexSolver.solve(graph, ranks, minLengths, costs, Long.MAX_VALUE);
      graph.disposeEdgeMap(costs);
      graph.disposeEdgeMap(minLengths);
    }
    return new RankNormalizer().normalize(graph, ranks, ranks);
  }

  /**
   * Reverses every edge that closes a cycle in a depth-first search and records it.
   */
  private static void breakCycles(GraphData graph, EdgeList reversedEdges) {
    // Node states are 0 for unvisited, 1 for on the current search path and 2 for finished; the
    // search keeps its own stacks of nodes and their edge cursors instead of recursing.
    final DataMap state = graph.createNodeMap();
    final List<Edge> backEdges = new ArrayList<Edge>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (state.asInt(nc.node()) != 0) {
        continue;
      }
      final Deque<Node> nodes = new ArrayDeque<Node>();
      final Deque<EdgeCursor> cursors = new ArrayDeque<EdgeCursor>();
      nodes.push(nc.node());
      cursors.push(nc.node().outEdges());
      state.setInt(nc.node(), 1);
      while (!nodes.isEmpty()) {
        final EdgeCursor ec = cursors.peek();
        if (!ec.ok()) {
          state.setInt(nodes.pop(), 2);
          cursors.pop();
          continue;
        }
        final Edge edge = ec.edge();
        // The cursor moves on before the target is pushed, so when this node is resumed its next
        // edge is examined.
        ec.next();
        final Node target = edge.target();
        final int targetState = state.asInt(target);
        // A target still on the search path means this edge closes a cycle. Self-loops are
        // skipped, since the ranking ignores them anyway.
        if (targetState == 1) {
          if (!edge.isSelfLoop()) {
            backEdges.add(edge);
          }
        } else if (targetState == 0) {
          state.setInt(target, 1);
          nodes.push(target);
          cursors.push(target.outEdges());
        }
      }
    }
    // Edges are reversed only after the search has finished, so the cursors still in use are not
    // disturbed.
    graph.disposeNodeMap(state);
    for (Edge edge : backEdges) {
      graph.reverseEdge(edge);
      reversedEdges.add(edge);
    }
  }

  private static List<Node> topologicalOrder(GraphData graph) {
    final DataMap pending = graph.createNodeMap();
    final List<Node> order = new ArrayList<Node>(graph.nodeCount());
    final Deque<Node> ready = new ArrayDeque<Node>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int in = 0;
      // Counts only non-self-loop in-edges, matching the decrement below; nodes on a cycle never
      // reach zero and stay out of the order.
      for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
        if (!ec.edge().isSelfLoop()) {
          in++;
        }
      }
      pending.setInt(nc.node(), in);
      if (in == 0) {
        ready.add(nc.node());
      }
    }
    while (!ready.isEmpty()) {
      final Node node = ready.poll();
      order.add(node);
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        final Node target = ec.edge().target();
        if (target != node) {
          final int left = pending.asInt(target) - 1;
          pending.setInt(target, left);
          if (left == 0) {
            ready.add(target);
          }
        }
      }
    }
    graph.disposeNodeMap(pending);
    return order;
  }
}
