/*
 * Refines SequencerBase's topological sequencing with a second per-node count: pendingCounts holds
 * each node's unvisited incoming edges whose edgeTypes value is 1. Only nodes with no pending
 * edges are eligible, and among them those with the lowest remaining in-degree are chosen;
 * removing a node decrements both counts on its unvisited successors. setGraph sizes the array,
 * and setEdgeTypes must be called before initCounts reads the types.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeStack;
import java.util.ArrayList;

/**
 * Implementation of an algorithm for topologically sequencing a directed acyclic graph.
 */
class TopologicalSequencer extends SequencerBase {
  protected EdgeMap2 edgeTypes;
  protected int[] pendingCounts;

  @Override
  public void setGraph(final NodeComparator graph) {
    super.setGraph(graph);

    // Indexed by node.index(), so node indices must lie below nodeCount.
    pendingCounts = new int[graph.nodeCount()];
  }

  public void setEdgeTypes(EdgeMap2 edgeTypes) {
    this.edgeTypes = edgeTypes;
  }

  @Override
  protected void initCounts() {
    super.initCounts();

    for (int i = 0; i < graph.nodeCount(); i++) {
      pendingCounts[i] = 0;
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      if (edgeTypes.asInt(e) == 1) {
        pendingCounts[e.target().index()] += 1;
      }
    }
  }

  @Override
  protected void selectMinimalNodes(final ArrayList source, final ArrayList target) {
    target.clear();

    //  Initialize local variables as they are needed in each iteration
    int size = source.size();
    int indegree = Integer.MAX_VALUE;

    // Example: candidates with in-degrees 3, 1, 1 and no pending edges yield both nodes of degree
    // 1; a candidate with two pending edges is skipped even at in-degree 0; an empty source leaves
    // target empty.
    for (int i = 0; i < size; i++) {
      Node v = (Node) source.get(i);
      int indeg = inDegrees[v.index()];

      // skip nodes with pending counts
      if (pendingCounts[v.index()] <= 0) {
        if (indeg < indegree) {
          indegree = indeg;
          target.clear();
        }

        if (indeg == indegree) {
          target.add(v);
        }
      }
    }
  }

  @Override
  public void removeAndDecrement(final ArrayList queue, final ArrayList deleted, final ArrayList updated,
                                 final NodeStack keepDuringRemoval) {
    Node v;

    if (randomize) /* pick a random node */ {
      v = pickRandom(deleted);
    } else /*dump the first one*/ {
      v = (Node) deleted.get(0);
    }

    // The chosen node comes from deleted and is taken out of queue only if it is present there.
    int found = queue.indexOf(v);

    if (found >= 0) {
      queue.remove(found);
    }

    keepDuringRemoval.add(v);
    updated.clear();

    // mark node as visited
    visited[v.index()] = true;

    // for all outgoing edges of this node
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();

      // get other endpoint
      Node s = e.opposite(v);
      int index = s.index();

      // Visited successors keep their counts; each unvisited one is reported in updated.
      if (!visited[index]) {
        if (edgeTypes.asInt(e) == 1) // decrement child count
        {
          pendingCounts[index] = pendingCounts[index] - 1;
        }

        // decrement incoming
        inDegrees[index] = inDegrees[index] - 1;
        updated.add(s);
      }
    }
  }
}
